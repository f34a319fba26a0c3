/*
 * Tests the app's push-notification handling under Robolectric, both through the page bridge and
 * through the messaging service directly. The bridge tests post an action from the page, answer
 * the app's own dialog and then Android's permission prompt, and read back the custom events the
 * app dispatched into the WebView by draining the main looper with events. The last test calls the
 * messaging service directly and inspects the notifications it posts and the token it stores. Each
 * test starts from a freshly launched activity, and the static ShadowFirebaseMessaging flag is
 * always restored after use.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.alrario.stubs.ShadowFirebaseMessaging;
import com.alrario.stubs.StandInWebPage;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

/** Jobs 9 and 10: push permission and token, push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Group 1 captures the event name and group 2 the detail JSON. The greedy group and the end
     * anchor make group 2 run up to the final "}));". For example, a script ending in new
     * CustomEvent("alrario-push-status",{detail:{"state":"granted"}})); yields alrario-push-status
     * and {"state":"granted"}.
     */
    private static final Pattern EVENT = Pattern.compile("new CustomEvent\\(\"([^\"]+)\",\\{detail:(.*)\\}\\)\\);$");

    /** Runs the main looper's due tasks one at a time and returns the events dispatched to the page. */
    static List<String> events(WebView webView) throws Exception {
        List<String> events = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The script already shown before the loop is taken as seen, so an earlier dispatch is not
        // reported again.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Tasks run one at a time because the shadow keeps only the last evaluated script. Running
        // them all at once would keep only the final event.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Each dispatch builds a new string, even for an event equal to the one before.
            if (script == null || script == last) continue;
            last = script;
            Matcher event = EVENT.matcher(script);
            // Scripts that are not a CustomEvent dispatch, such as other injected code, are
            // skipped.
            if (!event.find()) continue;
            JSONObject detail = new JSONObject(event.group(2));
            // Each event becomes "name state", or "name token" when there is no state, or "name "
            // when there is neither. For example, {"token":"fcm-x",...} gives "alrario-push-token
            // fcm-x".
            events.add(event.group(1) + " " + detail.optString("state", detail.optString("token")));
            // A token event adds a second entry with the app id, version and device id. getString
            // throws if any of them is missing, which fails the test.
            if (detail.has("token")) events.add(detail.getString("appId") + " " + detail.getString("appVersion") + " " + detail.getString("deviceId"));
        }
        return events;
    }

    private MainActivity activity;
    private StandInWebPage page;

    @Before
    public void launch() {
        // Android starts the manifest's providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alrario.rider.firebaseinitprovider");
        activity = LaunchTest.launch(null);
        page = StandInWebPage.of(LaunchTest.webView(activity));
    }

    private List<String> act(String action) throws Exception {
        // Every message uses the id "p" and carries no payload, so an action that needs a payload
        // is not exercised here.
        page.post("AlrarioNativeChannel", BridgeTest.ORIGIN, true, "{\"id\":\"p\",\"action\":\"" + action + "\"}");
        return events(LaunchTest.webView(activity));
    }

    private List<String> click(int button) throws Exception {
        // The button is pressed on the latest dialog, so one must be showing, or this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return events(LaunchTest.webView(activity));
    }

    private List<String> androidAnswers(boolean granted) throws Exception {
        // The grant is recorded in the shadow first so that a later permission check agrees with
        // the result. The result is then delivered with request code 2002, the code the first test
        // sees requested.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return events(LaunchTest.webView(activity));
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void preparePushAsksOnceThenTheGrantSendsStatusAndToken() throws Exception {
        act("preparePush");
        assertEquals("Activa las notificaciones", title());
        // Declining the app's own prompt reports denied without any Android permission request.
        assertEquals("[alrario-push-status denied]", click(AlertDialog.BUTTON_NEGATIVE).toString());
        // Clearing the latest dialog makes the next assertion see only what the second preparePush
        // shows.
        ShadowAlertDialog.reset();
        act("preparePush");
        assertNull("asked once per install", ShadowAlertDialog.getLatestAlertDialog());

        act("requestPushPermission");
        // Accepting the app's prompt leads to Android's permission request. The granted answer
        // then yields three entries: status, token, and the token's app and device line.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2002, shadowOf(activity).getLastRequestedPermission().requestCode);
        List<String> events = androidAnswers(true);
        assertEquals(3, events.size());
        assertEquals("alrario-push-status granted", events.get(0));
        assertTrue(events.get(1).startsWith("alrario-push-token fcm-"));
        assertTrue(events.get(2).startsWith("com.alrario.rider 9.0.56 "));
        // syncPushToken yields exactly the token and device entries again, showing that neither
        // changed.
        assertEquals("the token and device id stay", events.subList(1, 3), act("syncPushToken"));
    }

    @Test
    public void permanentDenialLeadsToSettingsAndTokenFailuresAreReported() throws Exception {
        act("requestPushPermission");
        click(AlertDialog.BUTTON_POSITIVE);
        // After Android's prompt is denied, the next request shows a settings-oriented dialog
        // instead of asking again, and declining it still reports denied.
        assertEquals("[alrario-push-status denied]", androidAnswers(false).toString());
        act("requestPushPermission");
        assertEquals("Notificaciones desactivadas", title());
        assertEquals("[alrario-push-status denied]", click(AlertDialog.BUTTON_NEGATIVE).toString());

        // The static flag is shared by every test. The finally block resets it so that a failed
        // assertion cannot leave later tests without the service.
        ShadowFirebaseMessaging.serviceUnavailable = true;
        try {
            assertEquals("[alrario-push-status token_error]", act("syncPushToken").toString());
        } finally {
            ShadowFirebaseMessaging.serviceUnavailable = false;
        }
    }

    /**
     * Builds a data-only message. The path is derived from the ride id, so "42" gives
     * "/captain/rides/42".
     */
    private static RemoteMessage push(String type, String rideId, String title, String body) {
        return new RemoteMessage.Builder("sender@fcm").addData("type", type).addData("rideId", rideId)
                .addData("title", title).addData("body", body).addData("path", "/captain/rides/" + rideId).build();
    }

    /**
     * Returns the first posted notification on the channel, or null when there is none.
     */
    private static Notification onChannel(NotificationManager manager, String channel) {
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (channel.equals(posted.getChannelId())) return posted;
        }
        return null;
    }

    @Test
    public void messagesBecomeNotificationsOnTheirChannels() {
        AlrarioMessagingService service = Robolectric.setupService(AlrarioMessagingService.class);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A new_ride message goes to alrario_services with the transport category. Its tap intent
        // opens MainActivity carrying the path in the alrario_path extra.
        service.onMessageReceived(push("new_ride", "42", "Nuevo servicio", "Recojo en Av. Sol"));
        Notification ride = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("alrario_services", ride.getChannelId());
        assertEquals(Notification.CATEGORY_TRANSPORT, ride.category);
        assertEquals("Nuevo servicio", shadowOf(ride).getContentTitle().toString());
        assertEquals("Recojo en Av. Sol", shadowOf(ride).getContentText().toString());
        ShadowPendingIntent tap = shadowOf(ride.contentIntent);
        Intent opens = tap.getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("/captain/rides/42", opens.getStringExtra("alrario_path"));

        service.onMessageReceived(push("ride_message", "42", "Cliente", "Ya salgo"));
        // With a blank title and body, the campaign notification falls back to the default title
        // and text asserted below.
        service.onMessageReceived(push("campaign", "", " ", ""));
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        assertEquals("Ya salgo", shadowOf(onChannel(manager, "alrario_messages")).getContentText().toString());
        Notification campaign = onChannel(manager, "alrario_communications");
        assertEquals("MOTO YA", shadowOf(campaign).getContentTitle().toString());
        assertEquals("Tienes una actualización de servicio.", shadowOf(campaign).getContentText().toString());

        // ride_unavailable posts nothing and removes the ride's notification, so the count drops
        // from 3 to 2.
        service.onMessageReceived(push("ride_unavailable", "42", "", ""));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        assertNull("the ride's notification is gone", onChannel(manager, "alrario_services"));

        // A new token is written to the alrario_native preferences under last_fcm_token.
        service.onNewToken("fcm-next");
        assertEquals("fcm-next", service.getSharedPreferences("alrario_native", 0).getString("last_fcm_token", ""));
    }
}
