/*
 * Handles the result broadcast of an Android PackageInstaller session. A pending-confirmation
 * status launches the system's confirm screen. Success clears every self-update key and deletes
 * the downloaded file. Any other status clears only the installing marker and shows a toast. The
 * receiver keeps no state of its own: it coordinates with AlrarioUpdateCoordinator only through
 * the shared preferences, so the key constants it removes must be the ones the coordinator writes.
 */
package com.alrario.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.io.File;

/**
 * Receives the PackageInstaller result of a self-update session committed by
 * AlrarioUpdateCoordinator. It shares the coordinator's "alrario_self_update" preferences: a final
 * result ends the installing marker that the coordinator waits on.
 */
public class AlrarioInstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns before the preferences are read or changed.
        if (!"com.alrario.mobile.UPDATE_INSTALL_RESULT".equals(intent.getAction())) return;
        // A result with no status extra counts as STATUS_FAILURE, so it takes the failure path at
        // the end: the marker is cleared and a toast is shown.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        SharedPreferences prefs = context.getSharedPreferences(AlrarioUpdateCoordinator.PREFS, Context.MODE_PRIVATE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android asks the user to confirm; the marker stays until the final result.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirmation intent nothing is shown, and the installing marker still stays
            // in place.
            if (confirm != null) {
                // The receiver's context is not an activity, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // The update is installed: the pending download, its stored artifact and the file go.
            prefs.edit()
                    .remove(AlrarioUpdateCoordinator.KEY_DOWNLOAD_ID).remove(AlrarioUpdateCoordinator.KEY_FILE)
                    .remove(AlrarioUpdateCoordinator.KEY_ARTIFACT).remove(AlrarioUpdateCoordinator.KEY_IMMEDIATE)
                    .remove(AlrarioUpdateCoordinator.KEY_INSTALLING_VERSION)
                    .remove(AlrarioUpdateCoordinator.KEY_INSTALLING_SINCE)
                    .apply();
            // The path comes from the result intent's update_file extra, not from the preferences
            // entry removed just above; without that extra the file stays on disk.
            String file = intent.getStringExtra("update_file");
            if (file != null) new File(file).delete();
            return;
        }
        // Dropping only the marker keeps the verified download, so the next check offers the
        // install again.
        prefs.edit()
                .remove(AlrarioUpdateCoordinator.KEY_INSTALLING_VERSION)
                .remove(AlrarioUpdateCoordinator.KEY_INSTALLING_SINCE)
                .apply();
        // The installer's own message is appended after a colon when present; otherwise the text
        // just ends with a period.
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Toast.makeText(context,
                "No se pudo instalar la actualización" + (message == null ? "." : ": " + message),
                Toast.LENGTH_LONG).show();
    }
}
