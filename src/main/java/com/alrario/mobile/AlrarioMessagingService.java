/*
 * Turns Firebase Cloud Messaging data pushes into local notifications and saves each refreshed
 * registration token to private preferences. For each push, onMessageReceived registers the
 * notification channels, normalizes the payload with clean, then either cancels an earlier
 * new-ride notification or posts one that reopens MainActivity with the payload as extras. A hash
 * of type and key is both the PendingIntent request code and the notification id, so a repeat push
 * replaces the earlier one.
 */
package com.alrario.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AlrarioMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_SERVICES = "alrario_services";
    public static final String CHANNEL_COMMUNICATIONS = "alrario_communications";
    public static final String CHANNEL_MESSAGES = "alrario_messages";

    /**
     * onMessageReceived calls this for every push; re-creating a channel with an existing id does
     * not add a duplicate.
     */
    public static void ensureServiceChannel(Context context) {
        // Channels exist only from Android O (API 26), so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel services = new NotificationChannel(
                CHANNEL_SERVICES,
                "MOTO YA · Servicios",
                NotificationManager.IMPORTANCE_HIGH
        );
        services.setDescription("Nuevos servicios, asignaciones y cambios operativos importantes.");
        services.enableVibration(true);
        manager.createNotificationChannel(services);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "MOTO YA · Mensajes",
                NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Mensajes entre Cliente y Rider durante un servicio.");
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);

        // Default importance puts news and promotions below the two high-importance channels.
        NotificationChannel communications = new NotificationChannel(
                CHANNEL_COMMUNICATIONS,
                "MOTO YA · Novedades",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        communications.setDescription("Noticias, avisos y promociones de MOTO YA.");
        communications.enableVibration(true);
        manager.createNotificationChannel(communications);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences prefs = getSharedPreferences("alrario_native", MODE_PRIVATE);
        // A null token is stored as an empty string.
        prefs.edit().putString("last_fcm_token", token == null ? "" : token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        ensureServiceChannel(this);
        // Only the data payload is read; clean trims each field and substitutes a default when it
        // is absent or blank, so later code never sees null.
        Map<String, String> data = message.getData();
        String title = clean(data.get("title"), "MOTO YA");
        String body = clean(data.get("body"), "Tienes una actualización de servicio.");
        String path = clean(data.get("path"), BuildConfig.START_PATH);
        String rideId = clean(data.get("rideId"), "");
        String campaignId = clean(data.get("campaignId"), "");
        String type = clean(data.get("type"), "general");

        // The id rebuilt here equals the one a new_ride push for the same ride got below, because
        // type new_ride with key rideId hashes the same string (e.g. new_ride:42) and both paths
        // map zero to 8047; nothing new is posted.
        if ("ride_unavailable".equals(type) && !rideId.isEmpty()) {
            int cancelId = Math.abs(("new_ride:" + rideId).hashCode());
            NotificationManagerCompat.from(this).cancel(cancelId == 0 ? 8047 : cancelId);
            return;
        }

        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("alrario_path", path)
                .putExtra("alrario_ride_id", rideId)
                .putExtra("alrario_campaign_id", campaignId)
                .putExtra("alrario_push_type", type);
        // Key the request code by ride, then campaign, then path
        String key = !rideId.isEmpty() ? rideId : !campaignId.isEmpty() ? campaignId : path;
        // A later push with the same type and key reuses this code, replacing the shown
        // notification, and FLAG_UPDATE_CURRENT swaps in the new extras.
        int requestCode = Math.abs((type + ":" + key).hashCode());
        PendingIntent pending = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // ride_message goes to messages, campaign to communications, and every other type,
        // including the general default, to services; setCategory below follows the same split.
        String channelId;
        if ("ride_message".equals(type)) {
            channelId = CHANNEL_MESSAGES;
        } else if ("campaign".equals(type)) {
            channelId = CHANNEL_COMMUNICATIONS;
        } else {
            channelId = CHANNEL_SERVICES;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_alrario)
                .setColor(Color.rgb(255, 104, 0))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("ride_message".equals(type) ? NotificationCompat.CATEGORY_MESSAGE : "campaign".equals(type) ? NotificationCompat.CATEGORY_PROMO : NotificationCompat.CATEGORY_TRANSPORT)
                .setAutoCancel(true)
                .setContentIntent(pending);

        try {
            // Zero becomes 8047, matching the cancel branch above.
            NotificationManagerCompat.from(this).notify(requestCode == 0 ? 8047 : requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission was denied.
        }
    }

    /**
     * For example, "  hi " gives "hi", while null or "   " gives fallback.
     */
    private String clean(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }
}
