/*
 * A started foreground service that sends high-accuracy location fixes to a heartbeat endpoint,
 * using a cookie passed in the start intent. onStartCommand stores the cookie, promotes the
 * service to the foreground with an ongoing notification, and then registers a fused location
 * callback on the main looper. Each fix is posted as JSON on a single-thread executor. The service
 * stops itself when the foreground start fails, when no location permission is granted, when the
 * server answers 401 or 403, or when a 200 response has a ride-active header of "false".
 */
package com.alrario.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RideSafetyLocationService extends Service {
  public static final String EXTRA_COOKIE = "alrario_cookie";
  private static final String CHANNEL_ID = "alrario_ride_safety";
  /**
   * Every start command reuses this ID, so calling startForeground again updates the same
   * notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 29025;
  private FusedLocationProviderClient locationClient;
  private ExecutorService networkExecutor;
  private LocationCallback callback;
  /**
   * Written in onStartCommand and read on each fix. An empty value makes publish send nothing.
   */
  private volatile String cookie = "";

  @Override public void onCreate() {
    super.onCreate();
    networkExecutor = Executors.newSingleThreadExecutor();
    locationClient = LocationServices.getFusedLocationProviderClient(this);
    createChannel();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent leaves the earlier cookie in place; a missing extra resets it to empty.
    if (intent != null) cookie = intent.getStringExtra(EXTRA_COOKIE) == null ? "" : intent.getStringExtra(EXTRA_COOKIE);
    try {
      // From API 29 the location type is passed to startForeground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          buildNotification(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        );
      } else {
        startForeground(NOTIFICATION_ID, buildNotification());
      }
    } catch (SecurityException | IllegalStateException error) {
      Log.w("AlrarioSafety", "FGS_START_FOREGROUND_FAILED: " + error.getClass().getSimpleName());
      stopSelf();
      return START_NOT_STICKY;
    }
    startLocationUpdates();
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void createChannel() {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Seguridad de viaje",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Ubicación de seguridad durante un viaje activo");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    Intent launch = new Intent(this, MainActivity.class);
    // Tapping the notification reuses the activity if it is already on top instead of stacking a
    // new one.
    launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
      this,
      0,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    String text = "Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME)
      ? "Compartiendo ubicación de seguridad durante el servicio activo"
      : "Ubicación de seguridad activa durante tu viaje";
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_alrario)
      .setContentTitle("MOTOYAA · Viaje activo")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setContentIntent(pending)
      .build();
  }

  private void startLocationUpdates() {
    // A service cannot request permissions, so it stops without either location grant.
    boolean fine = ActivityCompat.checkSelfPermission(
      this, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ActivityCompat.checkSelfPermission(
      this, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED;
    if (!fine && !coarse) {
      stopSelf();
      return;
    }
    // Repeated start commands would otherwise register duplicate callbacks and post each fix more
    // than once.
    if (callback != null) locationClient.removeLocationUpdates(callback);
    // Fixes are requested about every 3 s, no faster than 1.5 s, and may be batched up to 4 s.
    // Only the last location in a batch is published.
    LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000L)
      .setMinUpdateIntervalMillis(1500L)
      .setMaxUpdateDelayMillis(4000L)
      .build();
    callback = new LocationCallback() {
      @Override public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        if (location != null) publish(location);
      }
    };
    // Callbacks arrive on the main thread; publish moves the network work to the executor.
    locationClient.requestLocationUpdates(request, callback, getMainLooper());
  }

  private void publish(Location location) {
    // The cookie is read once, so the queued request uses the value current when the fix arrived.
    final String authCookie = cookie;
    if (authCookie == null || authCookie.trim().isEmpty()) return;
    // A single thread sends requests one at a time in order. A slow request, with up to 8 s to
    // connect plus 8 s to read, holds back every later fix.
    networkExecutor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        URL url = new URL("https://app.ridehub.example/api/ride/location-heartbeat");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Cookie", authCookie);
        connection.setRequestProperty(
          "X-ALRARIO-Role",
          "Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME) ? "captain" : "user"
        );
        // The tenant header is added only when the build defines a non-empty key.
        if (!BuildConfig.TENANT_KEY.isEmpty()) {
          connection.setRequestProperty("X-AlraRio-Tenant-Key", BuildConfig.TENANT_KEY);
        }
        JSONObject payload = new JSONObject();
        payload.put("lat", location.getLatitude());
        payload.put("lng", location.getLongitude());
        // Accuracy is clamped to zero or more.
        payload.put("accuracy", Math.max(0f, location.getAccuracy()));
        payload.put("source", "native");
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Setting a fixed length sends the exact byte count instead of buffering or chunking the
        // body.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        int status = connection.getResponseCode();
        // Any other status, such as a server error, is ignored and updates continue.
        if (status == HttpURLConnection.HTTP_OK) {
          if ("false".equalsIgnoreCase(connection.getHeaderField("X-ALRARIO-Ride-Active"))) {
            stopSelf();
          }
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
          stopSelf();
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  @Override public void onDestroy() {
    if (callback != null && locationClient != null) locationClient.removeLocationUpdates(callback);
    // shutdownNow interrupts the request in progress and drops any fixes still queued.
    if (networkExecutor != null) networkExecutor.shutdownNow();
    super.onDestroy();
  }
}
