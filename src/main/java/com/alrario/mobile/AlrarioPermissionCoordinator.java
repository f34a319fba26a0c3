/*
 * Runs a one-time permission onboarding for MainActivity. maybeShowFirstRunOnboarding checks what
 * is missing and not yet seen, then shows an explanation dialog. Continue hands off to
 * requestNext, which asks Android for notifications first and location after. MainActivity must
 * forward its permission results to onRequestPermissionsResult, which reports each outcome to the
 * Listener and, after the notification answer, chains the location request. The onboarding-seen
 * flag and the requested-once flags all live in MainActivity.PREFS, which the activity shares.
 * Refusing or cancelling the dialog reports a denial for every permission that was missing,
 * without asking Android.
 */
package com.alrario.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * First-run permission onboarding: once per install, a dialog explains why the app needs
 * notifications and location, then Android is asked for whichever is still missing, one request
 * at a time. Each outcome reaches the listener.
 */
final class AlrarioPermissionCoordinator {
    /**
     * Request codes owned by the onboarding. They must differ from MainActivity's own codes,
     * because onRequestPermissionsResult tells the two apart by code alone.
     */
    private static final int REQUEST_ONBOARDING_NOTIFICATIONS = 2101;
    private static final int REQUEST_ONBOARDING_LOCATION = 2102;

    /**
     * Told the outcome of each permission the onboarding covers, whether it comes from a dialog
     * refusal or from Android's answer.
     */
    interface Listener {
        void onLocationResolved(boolean granted);

        void onNotificationResolved(boolean granted);
    }

    private final MainActivity activity;
    private final String role;
    private final boolean pushConfigured;
    private final Listener listener;

    /**
     * pushConfigured is the build's FCM_CONFIGURED flag: without push there is no notification
     * permission to ask for.
     */
    AlrarioPermissionCoordinator(MainActivity activity, String role, boolean pushConfigured, Listener listener) {
        this.activity = activity;
        this.role = role;
        this.pushConfigured = pushConfigured;
        this.listener = listener;
    }

    /**
     * Shows at most once per install. The flag is written before the dialog shows, so dismissing
     * it also counts as seen. Nothing shows while everything it covers is granted.
     */
    void maybeShowFirstRunOnboarding() {
        // Returning here leaves the seen flag unwritten, so a later launch can still show the
        // onboarding.
        if (activity.isFinishing()) return;
        boolean askNotifications = needsNotificationPermission();
        boolean askLocation = !activity.hasLocationPermission();
        // This is checked before the seen flag, so an install that already holds everything never
        // spends its one showing; if a permission is revoked later, the dialog can still appear.
        if (!askNotifications && !askLocation) return;
        SharedPreferences preferences = activity.getSharedPreferences(MainActivity.PREFS, Activity.MODE_PRIVATE);
        if (preferences.getBoolean("permission_onboarding_seen", false)) return;
        preferences.edit().putBoolean("permission_onboarding_seen", true).apply();

        // Only "Rider", in any letter case, selects the rider text; any other role, including
        // null, gets the client text.
        String reason = "Rider".equalsIgnoreCase(role)
                ? "ViaRapida Rider necesita avisarte de nuevos servicios y mensajes de tus clientes, y usar tu ubicación mientras la app está en uso para mostrarte en el mapa y acompañar un servicio activo."
                : "ViaRapida Cliente necesita avisarte cuando un Rider sea asignado o te escriba, y usar tu ubicación para el punto de recojo y las funciones de seguridad del servicio.";
        // askNotifications and askLocation are captured when the dialog opens. A refusal therefore
        // reports the permissions that were missing at that moment.
        new AlertDialog.Builder(activity)
                .setTitle("Permisos de ViaRapida")
                .setMessage(reason + " Puedes cambiar estos permisos posteriormente desde Android.")
                .setNegativeButton("Ahora no", (dialog, which) -> reportRefused(askNotifications, askLocation))
                .setPositiveButton("Continuar", (dialog, which) -> requestNext(true))
                .setOnCancelListener(dialog -> reportRefused(askNotifications, askLocation))
                .show();
    }

    /**
     * Returns false for request codes that are not the onboarding's own, which MainActivity then
     * handles.
     */
    boolean onRequestPermissionsResult(int requestCode) {
        // The outcome is read back from the current permission state, because this method receives
        // no result arrays.
        if (requestCode == REQUEST_ONBOARDING_NOTIFICATIONS) {
            listener.onNotificationResolved(!needsNotificationPermission());
            // Passing false skips the notification branch, so the chain moves on to location, or
            // ends if location is already held.
            requestNext(false);
            return true;
        }
        if (requestCode == REQUEST_ONBOARDING_LOCATION) {
            // Location is the last step, so no further request follows.
            listener.onLocationResolved(activity.hasLocationPermission());
            return true;
        }
        return false;
    }

    /**
     * Notifications first (unless they were already asked for), then location. The "requested
     * once" flags are the ones MainActivity's own prompts use to tell a permanent denial apart.
     */
    private void requestNext(boolean notifications) {
        SharedPreferences preferences = activity.getSharedPreferences(MainActivity.PREFS, Activity.MODE_PRIVATE);
        // When notifications is true but there is nothing to ask (no push, Android before 13, or
        // already granted), the call falls through to location.
        if (notifications && needsNotificationPermission()) {
            // Set before Android is asked, so MainActivity's later prompts treat notifications as
            // already requested.
            preferences.edit().putBoolean("notification_permission_requested_once", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_ONBOARDING_NOTIFICATIONS);
        } else if (!activity.hasLocationPermission()) {
            preferences.edit().putBoolean("location_permission_requested_once", true).apply();
            // Both location permissions go in one request. The outcome is later judged by
            // hasLocationPermission, not by the individual results.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ONBOARDING_LOCATION);
        }
    }

    /**
     * Nothing is requested from Android here; only the permissions that were missing get a false.
     */
    private void reportRefused(boolean notifications, boolean location) {
        if (notifications) listener.onNotificationResolved(false);
        if (location) listener.onLocationResolved(false);
    }

    private boolean needsNotificationPermission() {
        // POST_NOTIFICATIONS became a runtime permission in Android 13 (TIRAMISU). On older
        // devices, or without push, this stays false and only location is asked.
        return pushConfigured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }
}
