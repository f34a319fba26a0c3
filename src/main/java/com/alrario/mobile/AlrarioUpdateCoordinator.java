/*
 * Runs the app's self-update flow: it asks an HTTPS endpoint whether a newer build is offered,
 * downloads that APK through DownloadManager, verifies it, and hands it to PackageInstaller. State
 * that must outlive the process (pending download id, target file, artifact JSON, immediate flag,
 * deferral and install-in-flight markers) lives in one SharedPreferences file, and the check and
 * resume paths first run reconcileInstalledState so entries for an already installed version are
 * dropped. The network fetch and APK hashing run on short-lived threads whose results are posted
 * to the main Handler, where every dialog is built and dismissed. The host activity must forward
 * onResume, onPause and destroy. Mandatory updates block the screen and poll download status every
 * 1.2 s, while flexible ones can be postponed for six hours per version.
 */
package com.alrario.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each instance is bound to one Activity. Its constructor registers a broadcast receiver, so
 * destroy must be called to unregister it and drop any dialogs.
 */
public final class AlrarioUpdateCoordinator {
    /**
     * Keys without the private modifier can be read by other classes in this package.
     */
    static final String PREFS = "alrario_self_update";
    /**
     * The download id, file path, artifact JSON and immediate flag are written together in
     * startDownload and removed together in clearPending.
     */
    static final String KEY_DOWNLOAD_ID = "download_id";
    static final String KEY_FILE = "download_file";
    static final String KEY_ARTIFACT = "artifact_json";
    static final String KEY_IMMEDIATE = "immediate";
    /**
     * The deferral keys hold one version code and the wall-clock epoch millis until which flexible
     * prompts for that version are suppressed.
     */
    private static final String KEY_DEFERRED_VERSION = "deferred_version";
    private static final String KEY_DEFERRED_UNTIL = "deferred_until";
    /**
     * The in-flight install markers hold the version being installed and when the session was
     * committed. They are written with commit() before the session is handed to PackageInstaller.
     */
    static final String KEY_INSTALLING_VERSION = "installing_version";
    static final String KEY_INSTALLING_SINCE = "installing_since";

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so "later" postpones one version for six hours.
     */
    private static final long FLEXIBLE_DEFER_MS = 6L * 60L * 60L * 1000L;
    /**
     * 15 × 60 × 1000 = 900,000 ms. An install marker older than this is treated as stale and
     * removed.
     */
    private static final long INSTALL_RESULT_TIMEOUT_MS = 15L * 60L * 1000L;

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final SharedPreferences prefs;
    /**
     * Background threads post their results here, so every dialog and field write below happens on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AlertDialog policyDialog;
    private AlertDialog flexibleInstallDialog;
    private AlertDialog immediateProgressDialog;
    /**
     * Kept in memory so Retry can restart a mandatory download even after the pending entries in
     * prefs have been cleared.
     */
    private UpdateArtifact immediateArtifact;
    /**
     * Set before a fetch thread starts and cleared in its posted result, so overlapping calls to
     * requestPolicyCheck return early instead of fetching twice.
     */
    private boolean checkingPolicy = false;
    private boolean receiverRegistered = false;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so the next onResume can
     * resume the install if permission was granted.
     */
    private boolean waitingUnknownSourcePermission = false;
    /**
     * True only while the pre-install re-verification thread runs, so a second tap cannot start a
     * parallel install session.
     */
    private boolean installInProgress = false;
    private boolean foreground = false;
    /**
     * 120,000 ms, so a policy check runs every two minutes while in the foreground.
     */
    private static final long POLICY_POLL_MS = 120_000L;
    /**
     * Non-forced checks closer than 10 s to the previous one are skipped.
     */
    private static final long MIN_POLICY_GAP_MS = 10_000L;
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not affect throttling. A value of 0
     * means no check has run yet.
     */
    private long lastPolicyCheckElapsed = 0L;
    /**
     * Version code of the artifact shown in each dialog, or 0 when none is showing. A later poll
     * compares against it and leaves an identical dialog in place.
     */
    private int policyDialogVersionCode = 0;
    private int flexibleDialogVersionCode = 0;

    /**
     * Re-posts itself every POLL interval. The foreground check stops a run that was already
     * queued when onPause removed the callbacks.
     */
    private final Runnable policyPollRunnable = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            requestPolicyCheck(false);
            mainHandler.postDelayed(this, POLICY_POLL_MS);
        }
    };

    /**
     * One-shot status check for mandatory downloads. handlePendingDownload re-posts it while the
     * download is still running, which forms the 1.2 s polling loop.
     */
    private final Runnable immediatePollRunnable = new Runnable() {
        @Override public void run() {
            if (!prefs.getBoolean(KEY_IMMEDIATE, false) || !hasPendingDownload() || isInstallAwaitingResult()) return;
            handlePendingDownload();
        }
    };

    /**
     * Completions of unrelated downloads are ignored. The stored id defaults to -2 so that a
     * missing extra, which defaults to -1, never matches.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (completedId == prefs.getLong(KEY_DOWNLOAD_ID, -2L)) handlePendingDownload();
        }
    };

    public AlrarioUpdateCoordinator(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        registerDownloadReceiver();
    }

    /**
     * Forced, so it bypasses the 10 s gap but not an in-flight fetch, a pending download or an
     * install awaiting its result.
     */
    public void checkOnLaunch() {
        reconcileInstalledState();
        requestPolicyCheck(true);
    }

    public void checkNow() {
        reconcileInstalledState();
        requestPolicyCheck(true);
    }

    /**
     * The order matters here. An install awaiting its result suppresses every prompt. Returning
     * from settings with permission granted goes straight to install. Otherwise an existing
     * download is resumed, or a throttled policy check runs. In every path the poll is
     * rescheduled.
     */
    public void onResume() {
        foreground = true;
        reconcileInstalledState();
        if (isInstallAwaitingResult()) {
            dismissAllUpdateDialogs();
            schedulePolicyPoll();
            return;
        }
        if (waitingUnknownSourcePermission) {
            waitingUnknownSourcePermission = false;
            if (canRequestInstalls()) {
                installVerifiedPendingFile();
                schedulePolicyPoll();
                return;
            }
        }
        if (hasPendingDownload()) handlePendingDownload();
        else requestPolicyCheck(false);
        schedulePolicyPoll();
    }

    /**
     * Stops periodic checks while in the background. The immediate poll is left scheduled, and it
     * only reads prefs and the download status.
     */
    public void onPause() {
        foreground = false;
        mainHandler.removeCallbacks(policyPollRunnable);
    }

    /**
     * The callback is removed first, so repeated onResume calls never stack several poll loops.
     */
    private void schedulePolicyPoll() {
        mainHandler.removeCallbacks(policyPollRunnable);
        if (foreground) mainHandler.postDelayed(policyPollRunnable, POLICY_POLL_MS);
    }

    /**
     * A known download or a pending install result takes precedence over asking the server again,
     * so no new artifact replaces one that is mid-flight.
     */
    private void requestPolicyCheck(boolean force) {
        if (checkingPolicy) return;
        reconcileInstalledState();
        if (isInstallAwaitingResult()) return;
        if (hasPendingDownload()) {
            handlePendingDownload();
            return;
        }
        long nowElapsed = SystemClock.elapsedRealtime();
        // Example: last check at 50,000 ms elapsed and now 55,000 ms gives a gap of 5,000 <
        // 10,000, so a non-forced check is skipped.
        if (!force && lastPolicyCheckElapsed > 0L && nowElapsed - lastPolicyCheckElapsed < MIN_POLICY_GAP_MS) {
            return;
        }
        // The timestamp is recorded before fetching, so a failed fetch still counts toward the 10
        // s throttle.
        lastPolicyCheckElapsed = nowElapsed;
        checkingPolicy = true;
        new Thread(() -> {
            final UpdatePolicy policy = fetchPolicy();
            // The result is applied on the main thread because it shows and dismisses dialogs. A
            // null policy, or an activity that finished meanwhile, leaves the dialogs untouched.
            mainHandler.post(() -> {
                checkingPolicy = false;
                if (policy != null && !activity.isFinishing()) applyPolicy(policy);
            });
        }, "alrario-self-update-policy").start();
    }

    /**
     * Unregisters the receiver and removes both runnables so nothing touches the activity after it
     * is gone. Prefs are kept, so a pending download survives.
     */
    public void destroy() {
        mainHandler.removeCallbacks(immediatePollRunnable);
        mainHandler.removeCallbacks(policyPollRunnable);
        if (receiverRegistered) {
            // A failure to unregister is swallowed. The flag is reset either way, so a second
            // destroy does nothing.
            try { activity.unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
        dismissAllUpdateDialogs();
    }

    /**
     * Always returns false, so the host treats no request code as handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode) { return false; }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From TIRAMISU on, the overload that takes an explicit export flag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(downloadReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * Runs on a background thread. It returns null on a non-2xx status, unparsable JSON, a missing
     * decision or policy object, or any exception, and the caller treats null as "leave the UI as
     * it is".
     */
    private UpdatePolicy fetchPolicy() {
        HttpURLConnection connection = null;
        try {
            String role = roleKey();
            long version = installedVersionCode();
            // The changing _ts value, together with setUseCaches(false) and the no-cache headers,
            // keeps intermediaries from serving an old decision.
            String query = "role=" + enc(role)
                    + "&platform=android"
                    + "&versionCode=" + version
                    + "&versionName=" + enc(installedVersionName())
                    + "&_ts=" + System.currentTimeMillis();
            connection = (HttpURLConnection) new URL("https://app.rider-updates.example/api/mobile/version?" + query).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ALRARIO-Android/" + BuildConfig.VERSION_NAME);
            // The tenant header is sent only when the build value is non-empty.
            if (!BuildConfig.TENANT_KEY.isEmpty()) connection.setRequestProperty("X-AlraRio-Tenant-Key", BuildConfig.TENANT_KEY);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            JSONObject body = new JSONObject(read(connection.getInputStream()));
            JSONObject decision = body.optJSONObject("decision");
            JSONObject policy = body.optJSONObject("policy");
            JSONObject artifactJson = body.optJSONObject("artifact");
            if (decision == null || policy == null) return null;
            boolean updateAvailable = decision.optBoolean("updateRecommended", false);
            boolean unsupported = decision.optBoolean("unsupported", false);
            // No update and still supported: updateRecommended is false, so applyPolicy only
            // dismisses its dialog.
            if (!updateAvailable && !unsupported) return new UpdatePolicy(false, false, "none", policy.optString("message", ""), null);
            // An unsupported decision without an artifact also carries updateRecommended false,
            // because there is nothing to download.
            if (artifactJson == null) return new UpdatePolicy(unsupported, false, "none", policy.optString("message", ""), null);
            UpdateArtifact artifact = UpdateArtifact.fromJson(artifactJson);
            // When the server omits updateType, it defaults to flexible. The UpdatePolicy
            // constructor lowercases it.
            String updateType = decision.optString("updateType", "flexible");
            return new UpdatePolicy(unsupported, true, updateType, policy.optString("message", "Hay una nueva versión de MOTOYAA disponible."), artifact);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Turns a fetched policy into UI. It dismisses stale prompts, starts a mandatory download
     * without asking, or shows a flexible prompt unless the same version is deferred or already on
     * screen.
     */
    private void applyPolicy(UpdatePolicy policy) {
        long currentVersion = installedVersionCode();
        if (!policy.updateRecommended || policy.artifact == null) {
            dismissPolicyDialog();
            return;
        }
        // An offered version that is not newer than the installed one also clears leftover pending
        // state through reconcileInstalledState.
        if (policy.artifact.versionCode <= currentVersion) {
            reconcileInstalledState();
            dismissPolicyDialog();
            dismissFlexibleInstallDialog();
            return;
        }
        // Unsupported forces the immediate path whatever updateType says.
        boolean immediate = policy.unsupported || "immediate".equals(policy.updateType);
        // A deferral only silences flexible updates. A mandatory update for a deferred version
        // still proceeds.
        if (!immediate && isDeferred(policy.artifact.versionCode)) return;
        // Without this, each two-minute poll would close and reopen the same flexible dialog.
        if (!immediate && policyDialog != null && policyDialog.isShowing() && policyDialogVersionCode == policy.artifact.versionCode) return;
        dismissPolicyDialog(); dismissFlexibleInstallDialog();
        // Example: unsupported=false and updateType "none" means dialogs are dismissed and nothing
        // new is shown.
        if (!policy.unsupported && "none".equals(policy.updateType)) return;

        if (immediate) {
            immediateArtifact = policy.artifact;
            startDownload(policy.artifact, true);
            return;
        }
        String body = clean(policy.message, "Hay una nueva versión de MOTOYAA disponible.")
                + "\n\nVersión: " + policy.artifact.versionName
                + "\nTamaño: " + humanSize(policy.artifact.sizeBytes);
        // Recorded before show so the next poll's comparison finds this version.
        policyDialogVersionCode = policy.artifact.versionCode;
        policyDialog = new AlertDialog.Builder(activity)
                .setTitle("Nueva versión disponible")
                .setMessage(body)
                .setNegativeButton("Más tarde", (dialog, which) -> {
                    // "Later" stores a six-hour deferral for this version only, replacing any
                    // other deferral.
                    deferFlexible(policy.artifact.versionCode);
                    dialog.dismiss();
                    policyDialog = null;
                    policyDialogVersionCode = 0;
                })
                .setPositiveButton("Descargar", (dialog, which) -> {
                    // "Download" cancels a deferral for this version, so the completed download is
                    // not held back by handlePendingDownload.
                    clearDeferred(policy.artifact.versionCode);
                    dialog.dismiss(); policyDialog = null;
                    policyDialogVersionCode = 0;
                    startDownload(policy.artifact, false);
                })
                .create();
        policyDialog.show();
    }

    /**
     * Validates the artifact, enqueues it with DownloadManager and persists the pending entries.
     * For an immediate download it starts the progress dialog and polling. Any failure becomes an
     * error dialog, and for mandatory updates that dialog offers Retry.
     */
    private void startDownload(UpdateArtifact artifact, boolean immediate) {
        dismissPolicyDialog(); dismissFlexibleInstallDialog();
        if (immediate) immediateArtifact = artifact;
        try {
            long currentVersion = installedVersionCode();
            // Rejects an artifact that is not newer, is for another role's package, has malformed
            // hashes or points outside the release path.
            if (!artifact.isValidFor(roleKey(), currentVersion)) throw new IllegalStateException("Metadatos de actualización inválidos");
            Uri downloadUri = Uri.parse("https://app.rider-updates.example" + artifact.downloadPath);
            Uri apiUri = Uri.parse("https://app.rider-updates.example");
            // The download path is appended to the fixed base, and the parsed URI must still use
            // https and have the same host as the base.
            if (!"https".equalsIgnoreCase(downloadUri.getScheme()) || apiUri.getHost() == null || !apiUri.getHost().equalsIgnoreCase(downloadUri.getHost())) throw new IllegalStateException("Origen de actualización no autorizado");

            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IllegalStateException("Almacenamiento temporal no disponible");
            // The name includes role and version code. An existing file of that name is deleted so
            // the stored path refers to this download.
            File target = new File(dir, "alrario-" + roleKey() + "-" + artifact.versionCode + ".apk");
            if (target.exists()) target.delete();

            DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                    .setTitle("Actualizando MOTOYAA Rider")
                    .setDescription("Descargando versión " + artifact.versionName)
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(target));
            // Prefs are written only after enqueue succeeds. apply() is asynchronous, but later
            // reads in this process already see the values.
            long downloadId = downloadManager.enqueue(request);
            prefs.edit()
                    .putLong(KEY_DOWNLOAD_ID, downloadId)
                    .putString(KEY_FILE, target.getAbsolutePath())
                    .putString(KEY_ARTIFACT, artifact.toJson().toString())
                    .putBoolean(KEY_IMMEDIATE, immediate)
                    .apply();
            if (immediate) {
                showImmediateProgress();
                mainHandler.removeCallbacks(immediatePollRunnable);
                // The first status poll runs 1.2 s after enqueue. The completion broadcast can
                // also arrive first.
                mainHandler.postDelayed(immediatePollRunnable, 1200);
            } else {
                Toast.makeText(activity, "Descarga iniciada. Puedes seguir usando MOTOYAA.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception error) {
            // Exception messages are shown to the user as they are.
            if (immediate) showImmediateFailure("No se pudo iniciar la actualización: " + error.getMessage(), immediateArtifact);
            else showError("No se pudo iniciar la actualización: " + error.getMessage());
        }
    }

    /**
     * Runs three independent clean-ups. Example: with a pending artifact for version 42 and
     * version 42 now installed, the pending entries and APK are removed and dialogs are closed.
     */
    private void reconcileInstalledState() {
        long currentVersion = installedVersionCode();
        UpdateArtifact pending = pendingArtifact();
        if (pending != null && pending.versionCode <= currentVersion) {
            clearPending(true);
            dismissAllUpdateDialogs();
        }
        long installing = prefs.getLong(KEY_INSTALLING_VERSION, 0L);
        if (installing > 0L) {
            long since = prefs.getLong(KEY_INSTALLING_SINCE, 0L);
            boolean completed = currentVersion >= installing;
            // A missing start time counts as expired. Example: started 16 minutes ago gives
            // 960,000 > 900,000, so the markers are removed.
            boolean expired = since <= 0L || System.currentTimeMillis() - since > INSTALL_RESULT_TIMEOUT_MS;
            if (completed || expired) {
                prefs.edit().remove(KEY_INSTALLING_VERSION).remove(KEY_INSTALLING_SINCE).apply();
            }
        }
        long deferred = prefs.getLong(KEY_DEFERRED_VERSION, 0L);
        // A deferral for a version that is already installed is meaningless, so it is removed. The
        // cast back is exact because deferFlexible stores an int.
        if (deferred > 0L && deferred <= currentVersion) clearDeferred((int) deferred);
    }

    /**
     * True only when the stored version matches and the six-hour window has not passed, so a newer
     * version is never treated as deferred.
     */
    private boolean isDeferred(int versionCode) {
        return prefs.getLong(KEY_DEFERRED_VERSION, 0L) == versionCode && prefs.getLong(KEY_DEFERRED_UNTIL, 0L) > System.currentTimeMillis();
    }

    /**
     * Overwrites any previous deferral, so at most one version is deferred at a time.
     */
    private void deferFlexible(int versionCode) {
        prefs.edit().putLong(KEY_DEFERRED_VERSION, versionCode).putLong(KEY_DEFERRED_UNTIL, System.currentTimeMillis() + FLEXIBLE_DEFER_MS).apply();
    }

    /**
     * Removes only a deferral for this exact version, so clearing one version leaves another's
     * deferral intact.
     */
    private void clearDeferred(int versionCode) {
        if (prefs.getLong(KEY_DEFERRED_VERSION, 0L) == versionCode) {
            prefs.edit().remove(KEY_DEFERRED_VERSION).remove(KEY_DEFERRED_UNTIL).apply();
        }
    }

    /**
     * Needs both a positive id and a non-empty path. A half-written entry counts as no download.
     */
    private boolean hasPendingDownload() {
        return prefs.getLong(KEY_DOWNLOAD_ID, -1L) > 0L && !prefs.getString(KEY_FILE, "").isEmpty();
    }

    /**
     * Also cleans up as a side effect. The markers are removed once the installed version reaches
     * the target, or once they are older than 15 minutes. In both cases it returns false.
     */
    private boolean isInstallAwaitingResult() {
        long version = prefs.getLong(KEY_INSTALLING_VERSION, 0L);
        if (version <= 0L) return false;
        if (installedVersionCode() >= version) {
            prefs.edit().remove(KEY_INSTALLING_VERSION).remove(KEY_INSTALLING_SINCE).apply();
            return false;
        }
        long startedAt = prefs.getLong(KEY_INSTALLING_SINCE, 0L);
        // Example: started 10 minutes ago gives 600,000 ≤ 900,000, so the install still counts as
        // awaiting its result.
        boolean stillFresh = startedAt > 0L && System.currentTimeMillis() - startedAt <= INSTALL_RESULT_TIMEOUT_MS;
        if (!stillFresh) {
            prefs.edit().remove(KEY_INSTALLING_VERSION).remove(KEY_INSTALLING_SINCE).apply();
        }
        return stillFresh;
    }

    /**
     * Reads the download status from DownloadManager. Success leads to verification, unless a
     * flexible update is deferred. Failure clears state and reports it. Any other status in
     * immediate mode keeps the 1.2 s poll alive, while a flexible download waits for the
     * completion broadcast.
     */
    private void handlePendingDownload() {
        if (isInstallAwaitingResult()) return;
        long downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        if (downloadId <= 0L) return;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            // An id that DownloadManager no longer knows leaves prefs unchanged and shows nothing.
            if (cursor == null || !cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                boolean immediate = prefs.getBoolean(KEY_IMMEDIATE, false);
                UpdateArtifact artifact = pendingArtifact();
                dismissImmediateProgress();
                if (!immediate && artifact != null && isDeferred(artifact.versionCode)) {
                    // Conserva el APK descargado sin ofrecer la instalación;
                    // el usuario pospuso esta actualización flexible.
                    return;
                }
                verifyAndOfferInstall();
            } else if (status == DownloadManager.STATUS_FAILED) {
                boolean wasImmediate = prefs.getBoolean(KEY_IMMEDIATE, false);
                UpdateArtifact failedArtifact = pendingArtifact();
                dismissImmediateProgress();
                // Removes the pending entries and deletes the partial file, so the next check can
                // offer the update afresh.
                clearPending(true);
                // Falls back to the in-memory artifact when the stored JSON is gone, so Retry
                // still has something to download.
                if (wasImmediate) showImmediateFailure("La descarga de la actualización falló.", failedArtifact == null ? immediateArtifact : failedArtifact);
                else showError("La descarga de la actualización falló. Inténtalo nuevamente.");
            } else if (prefs.getBoolean(KEY_IMMEDIATE, false)) {
                showImmediateProgress();
                mainHandler.removeCallbacks(immediatePollRunnable);
                mainHandler.postDelayed(immediatePollRunnable, 1200);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Idempotent while the dialog is up. It cannot be cancelled, and its only button quits the
     * task.
     */
    private void showImmediateProgress() {
        if (activity.isFinishing()) return;
        if (immediateProgressDialog != null && immediateProgressDialog.isShowing()) return;
        ProgressBar progress = new ProgressBar(activity);
        // 24 dp converted to pixels. Example: density 2.0 gives 48 px of padding on each side.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        progress.setPadding(padding, padding, padding, padding);
        immediateProgressDialog = new AlertDialog.Builder(activity)
                .setTitle("Actualización obligatoria")
                .setMessage("Descargando la versión requerida. MOTOYAA continuará cuando Android complete la actualización.")
                .setView(progress)
                .setCancelable(false)
                .setNegativeButton("Salir", (dialog, which) -> activity.finishAndRemoveTask())
                .create();
        immediateProgressDialog.show();
    }


    private void dismissImmediateProgress() {
        // Removing the poll here ends the 1.2 s loop whenever the progress dialog goes away.
        mainHandler.removeCallbacks(immediatePollRunnable);
        if (immediateProgressDialog != null) {
            try { immediateProgressDialog.dismiss(); } catch (Exception ignored) {}
            immediateProgressDialog = null;
        }
    }

    private void dismissPolicyDialog() {
        if (policyDialog != null) {
            try { policyDialog.dismiss(); } catch (Exception ignored) {}
            policyDialog = null;
        }
        // The version code is reset even when no dialog exists, so a later comparison never
        // matches a dialog that is already gone.
        policyDialogVersionCode = 0;
    }

    private void dismissFlexibleInstallDialog() {
        if (flexibleInstallDialog != null) {
            try { flexibleInstallDialog.dismiss(); } catch (Exception ignored) {}
            flexibleInstallDialog = null;
        }
        flexibleDialogVersionCode = 0;
    }

    private void dismissAllUpdateDialogs() {
        dismissImmediateProgress();
        dismissPolicyDialog();
        dismissFlexibleInstallDialog();
    }

    /**
     * Replaces every update dialog with a blocking one. Retry prefers resuming an existing
     * download, then re-downloading the remembered artifact, and finally runs a fresh forced
     * check.
     */
    private void showImmediateFailure(String reason, UpdateArtifact artifact) {
        dismissAllUpdateDialogs();
        if (activity.isFinishing()) return;
        // A null argument keeps the previously remembered artifact.
        immediateArtifact = artifact == null ? immediateArtifact : artifact;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Actualización obligatoria")
                .setMessage(reason + "\n\nMOTOYAA necesita completar esta actualización antes de continuar.")
                .setCancelable(false)
                .setNegativeButton("Salir", (d, w) -> activity.finishAndRemoveTask())
                .setPositiveButton("Reintentar", (d, w) -> {
                    d.dismiss();
                    if (hasPendingDownload()) handlePendingDownload();
                    else if (immediateArtifact != null) startDownload(immediateArtifact, true);
                    else checkOnLaunch();
                })
                .create();
        dialog.show();
    }

    /**
     * Hashing runs off the main thread. The result either fails the update, installs at once for a
     * mandatory one, or shows a flexible "ready" dialog with Install and Later.
     */
    private void verifyAndOfferInstall() {
        if (isInstallAwaitingResult()) return;
        File file = new File(prefs.getString(KEY_FILE, ""));
        UpdateArtifact artifact = pendingArtifact();
        // A missing file or unreadable artifact JSON leaves nothing to verify, so the pending
        // state is cleared.
        if (!file.isFile() || artifact == null) {
            clearPending(true);
            return;
        }
        boolean immediate = prefs.getBoolean(KEY_IMMEDIATE, false);
        // The dialog for this version is already showing, so hashing again is skipped.
        if (!immediate && flexibleInstallDialog != null && flexibleInstallDialog.isShowing() && flexibleDialogVersionCode == artifact.versionCode) {
            return;
        }
        new Thread(() -> {
            String error = verifyApk(file, artifact);
            mainHandler.post(() -> {
                // Read again instead of captured, so the decision uses prefs as they are when the
                // result arrives.
                boolean immediateNow = prefs.getBoolean(KEY_IMMEDIATE, false);
                if (error != null) {
                    clearPending(true);
                    if (immediateNow) showImmediateFailure("Actualización rechazada por seguridad: " + error, artifact);
                    else showError("Actualización rechazada por seguridad: " + error);
                    return;
                }
                // Mandatory updates skip the confirmation dialog and go straight to the installer.
                if (immediateNow) {
                    installVerifiedPendingFile();
                    return;
                }
                if (activity.isFinishing()) return;
                dismissFlexibleInstallDialog();
                flexibleDialogVersionCode = artifact.versionCode;
                flexibleInstallDialog = new AlertDialog.Builder(activity)
                        .setTitle("Actualización lista")
                        .setMessage("La versión " + artifact.versionName + " fue verificada correctamente. Android te pedirá confirmar la actualización.")
                        .setNegativeButton("Más tarde", (d, w) -> {
                            // Postpones only the install offer. The verified APK and pending
                            // entries stay in place for a later resume.
                            deferFlexible(artifact.versionCode);
                            d.dismiss();
                            flexibleInstallDialog = null;
                            flexibleDialogVersionCode = 0;
                        })
                        .setPositiveButton("Instalar", (d, w) -> {
                            clearDeferred(artifact.versionCode);
                            d.dismiss(); flexibleInstallDialog = null;
                            flexibleDialogVersionCode = 0;
                            installVerifiedPendingFile();
                        })
                        .create();
                flexibleInstallDialog.show();
            });
        }, "alrario-verify-apk").start();
    }

    /**
     * Returns null when every check passes, otherwise a short reason. Cheap checks run first:
     * size, then full-file SHA-256, then package, versionCode and signer. A declared size of 0 or
     * less skips the size check.
     */
    private String verifyApk(File file, UpdateArtifact artifact) {
        try {
            if (artifact.sizeBytes > 0 && file.length() != artifact.sizeBytes) return "tamano de APK no coincide";
            String actualHash = sha256(file);
            if (!actualHash.equalsIgnoreCase(artifact.sha256)) return "SHA-256 no coincide";

            PackageManager pm = activity.getPackageManager();
            PackageInfo archiveInfo = packageInfoArchive(pm, file.getAbsolutePath());
            if (archiveInfo == null) return "APK ilegible";
            // The archive's package must equal both the running app's package and the one the
            // artifact declares.
            if (!activity.getPackageName().equals(archiveInfo.packageName) || !artifact.packageName.equals(archiveInfo.packageName)) return "package distinto";

            long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode;
            // Must equal the advertised version and be newer than the installed one, so a
            // downgrade or a mislabeled build fails.
            if (archiveVersion != artifact.versionCode || archiveVersion <= installedVersionCode()) return "versionCode inválido";

            String archiveSigner = signerSha256(archiveInfo);
            PackageInfo installedInfo = packageInfoInstalled(pm, activity.getPackageName());
            String installedSigner = signerSha256(installedInfo);
            // Both sides must have a signer. The first signer must match the installed app, then
            // the release's published certificate digest, all as lowercase hex.
            if (archiveSigner.isEmpty() || installedSigner.isEmpty() || !archiveSigner.equalsIgnoreCase(installedSigner)) return "firma distinta a la aplicación instalada";
            if (!archiveSigner.equalsIgnoreCase(artifact.signerSha256)) return "certificado no coincide con el release publicado";
            return null;
        } catch (Exception error) {
            // Exceptions become reasons, with a generic text when the message is null.
            return error.getMessage() == null ? "verificación fallida" : error.getMessage();
        }
    }

    /**
     * Checks install permission first, then hashes the file again just before writing it into a
     * session. This keeps the gap between checking and installing short, because the APK has been
     * sitting on disk since the first check.
     */
    private void installVerifiedPendingFile() {
        File file = new File(prefs.getString(KEY_FILE, ""));
        UpdateArtifact artifact = pendingArtifact();
        if (!file.isFile() || artifact == null || installInProgress || isInstallAwaitingResult()) return;
        if (!canRequestInstalls()) {
            // Lets the next onResume call this method again once the user comes back from
            // Settings.
            waitingUnknownSourcePermission = true;
            boolean immediate = prefs.getBoolean(KEY_IMMEDIATE, false);
            if (!activity.isFinishing()) new AlertDialog.Builder(activity)
                    .setTitle("Autorizar actualizaciones MOTOYAA")
                    .setMessage("Android necesita que autorices a MOTOYAA como fuente de actualización. Esta autorización se puede revocar en cualquier momento desde Ajustes.")
                    .setCancelable(!immediate)
                    .setNegativeButton(immediate ? "Salir" : "Ahora no", (dialog, which) -> {
                        if (immediate) activity.finishAndRemoveTask();
                    })
                    .setPositiveButton("Abrir Ajustes", (dialog, which) -> openUnknownSourcesSettings())
                    .show();
            return;
        }
        // Set and cleared on the main thread, which blocks duplicate calls while the
        // re-verification thread runs.
        installInProgress = true;
        new Thread(() -> {
            String reverificationError = verifyApk(file, artifact);
            mainHandler.post(() -> {
                installInProgress = false;
                if (reverificationError != null) {
                    boolean immediate = prefs.getBoolean(KEY_IMMEDIATE, false);
                    clearPending(true);
                    if (immediate) showImmediateFailure("Actualización rechazada por seguridad: " + reverificationError, artifact);
                    else showError("Actualización rechazada por seguridad: " + reverificationError);
                    return;
                }
                dismissAllUpdateDialogs();
                commitVerifiedInstall(file, artifact);
            });
        }, "alrario-preinstall-verify").start();
    }

    /**
     * Writes the in-flight markers synchronously before creating the session, so a restart during
     * install still knows an install is pending. If that write fails, nothing is installed.
     */
    private void commitVerifiedInstall(File file, UpdateArtifact artifact) {
        boolean submitted = false;
        int sessionId = -1;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        if (!prefs.edit()
                .putLong(KEY_INSTALLING_VERSION, artifact.versionCode)
                .putLong(KEY_INSTALLING_SINCE, System.currentTimeMillis())
                .commit()) {
            showError("No se pudo registrar el estado de la actualización. Inténtalo nuevamente.");
            return;
        }
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            // Passes the byte length as the expected session size. The same length bounds the
            // single stream written below.
            params.setSize(file.length());
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(file); OutputStream output = session.openWrite("alrario-update.apk", 0, file.length())) {
                    // Copies in 1 MiB chunks. fsync makes sure the bytes are persisted before
                    // commit.
                    byte[] buffer = new byte[1024 * 1024]; int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    session.fsync(output);
                }
                // The install outcome is delivered as a broadcast carrying the file path and
                // version code.
                Intent intent = new Intent(activity, AlrarioInstallResultReceiver.class)
                        .setAction("com.alrario.mobile.UPDATE_INSTALL_RESULT")
                        .putExtra("update_file", file.getAbsolutePath())
                        .putExtra("update_version_code", artifact.versionCode);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From S on, the PendingIntent must be mutable so the system can add its status
                // extras to the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                // The version code is used as the request code, so each version gets its own
                // PendingIntent.
                PendingIntent pending = PendingIntent.getBroadcast(activity, artifact.versionCode, intent, flags);
                session.commit(pending.getIntentSender());
                submitted = true;
            }
        } catch (Exception error) {
            // The markers are removed on failure, so isInstallAwaitingResult does not suppress the
            // update for 15 minutes.
            prefs.edit().remove(KEY_INSTALLING_VERSION).remove(KEY_INSTALLING_SINCE).apply();
            if (prefs.getBoolean(KEY_IMMEDIATE, false)) showImmediateFailure("Android no pudo iniciar la instalación: " + error.getMessage(), artifact);
            else showError("Android no pudo iniciar la instalación: " + error.getMessage());
        } finally {
            // A session that was created but never committed is abandoned so it does not linger.
            if (sessionId >= 0 && !submitted) {
                try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Falls back to the build-time version code when the package lookup fails.
     */
    private long installedVersionCode() {
        try {
            PackageInfo info = packageInfoInstalled(activity.getPackageManager(), activity.getPackageName());
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { return BuildConfig.VERSION_CODE; }
    }

    private String installedVersionName() {
        try { return clean(packageInfoInstalled(activity.getPackageManager(), activity.getPackageName()).versionName, BuildConfig.VERSION_NAME); }
        catch (Exception e) { return BuildConfig.VERSION_NAME; }
    }

    private boolean canRequestInstalls() {
        // Below O there is no per-app install permission, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * If the per-app unknown-sources screen cannot be opened, the general security settings screen
     * is opened instead.
     */
    private void openUnknownSourcesSettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed.
     */
    private UpdateArtifact pendingArtifact() {
        try {
            String raw = prefs.getString(KEY_ARTIFACT, "");
            return raw.isEmpty() ? null : UpdateArtifact.fromJson(new JSONObject(raw));
        } catch (Exception e) { return null; }
    }

    /**
     * Also removes the install markers. The path is read before the removal, because the file may
     * be deleted afterwards.
     */
    private void clearPending(boolean deleteFile) {
        String file = prefs.getString(KEY_FILE, "");
        prefs.edit()
                .remove(KEY_DOWNLOAD_ID).remove(KEY_FILE).remove(KEY_ARTIFACT)
                .remove(KEY_IMMEDIATE).remove(KEY_INSTALLING_VERSION).remove(KEY_INSTALLING_SINCE).apply();
        if (deleteFile && !file.isEmpty()) try { new File(file).delete(); } catch (Exception ignored) {}
    }

    /**
     * Closes the policy and flexible dialogs but leaves the immediate progress dialog alone.
     */
    private void showError(String message) {
        dismissPolicyDialog(); dismissFlexibleInstallDialog();
        if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("Actualización MOTOYAA").setMessage(message).setPositiveButton("Aceptar", null).show();
    }

    /**
     * GET_SIGNING_CERTIFICATES is requested from P on and typed flags from TIRAMISU on. Older
     * releases use GET_SIGNATURES.
     */
    private static PackageInfo packageInfoArchive(PackageManager pm, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
        return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    }

    private static PackageInfo packageInfoInstalled(PackageManager pm, String packageName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    /**
     * Hashes the first signer only. It returns an empty string when the info or signer list is
     * missing, which verifyApk rejects.
     */
    private static String signerSha256(PackageInfo info) throws Exception {
        if (info == null) return "";
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) return "";
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024]; int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Writes two lowercase hex digits per byte. %02x formats a byte as unsigned, so -1 becomes
     * "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }

    /**
     * Case-insensitive match on the build role. Any unrecognised value maps to "cliente".
     */
    private static String roleKey() {
        String role = BuildConfig.ROLE_NAME;
        if ("Rider".equalsIgnoreCase(role)) return "rider";
        if ("Admin".equalsIgnoreCase(role)) return "admin";
        return "cliente";
    }

    private static String expectedPackage(String roleKey) {
        if ("rider".equals(roleKey)) return "com.alrario.rider";
        if ("admin".equals(roleKey)) return "com.alrario.admin";
        return "com.alrario.cliente";
    }

    /**
     * A null value is encoded as an empty string.
     */
    private static String enc(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()); }

    /**
     * Line breaks are dropped, which does not change a JSON body.
     */
    private static String read(InputStream input) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line; while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    /**
     * Returns the fallback for null, empty or whitespace-only input, and otherwise the trimmed
     * value.
     */
    private static String clean(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Example: 15,728,640 bytes / 1024 / 1024 = 15.0, giving "15.0 MB". Zero or negative gives the
     * "unknown" label.
     */
    private static String humanSize(long bytes) {
        if (bytes <= 0) return "desconocido";
        return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    private static final class UpdatePolicy {
        final boolean unsupported;
        final boolean updateRecommended;
        final String updateType;
        final String message;
        final UpdateArtifact artifact;

        UpdatePolicy(boolean unsupported, boolean updateRecommended, String updateType, String message, UpdateArtifact artifact) {
            this.unsupported = unsupported;
            this.updateRecommended = updateRecommended;
            // Lowercased with a null default of "none", so "IMMEDIATE" matches the "immediate"
            // comparison in applyPolicy.
            this.updateType = updateType == null ? "none" : updateType.toLowerCase(Locale.US);
            this.message = message;
            this.artifact = artifact;
        }
    }

    /**
     * Round-trips through toJson and fromJson to be stored under KEY_ARTIFACT, so both methods
     * must handle the same fields.
     */
    private static final class UpdateArtifact {
        final int versionCode;
        final String versionName;
        final String packageName;
        final String sha256;
        final String signerSha256;
        final long sizeBytes;
        final String downloadPath;

        UpdateArtifact(int versionCode, String versionName, String packageName, String sha256, String signerSha256, long sizeBytes, String downloadPath) {
            this.versionCode = versionCode; this.versionName = versionName; this.packageName = packageName;
            this.sha256 = sha256; this.signerSha256 = signerSha256; this.sizeBytes = sizeBytes; this.downloadPath = downloadPath;
        }

        /**
         * Missing fields become 0 or an empty string. The hashes are lowercased and colons are
         * stripped from the signer, so "AB:CD…" becomes "abcd…" and compares against hex output.
         */
        static UpdateArtifact fromJson(JSONObject value) {
            return new UpdateArtifact(
                    value.optInt("versionCode"), value.optString("versionName"), value.optString("packageName"),
                    value.optString("sha256").toLowerCase(Locale.US),
                    value.optString("signerSha256").replace(":", "").toLowerCase(Locale.US),
                    value.optLong("sizeBytes"), value.optString("downloadPath"));
        }

        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("versionCode", versionCode); value.put("versionName", versionName);
                value.put("packageName", packageName); value.put("sha256", sha256);
                value.put("signerSha256", signerSha256); value.put("sizeBytes", sizeBytes);
                value.put("downloadPath", downloadPath);
            } catch (Exception ignored) {}
            return value;
        }

        /**
         * Requires a newer version, the role's package, 64-hex-digit digests, and a path under the
         * release prefix with no backslash or leading double slash.
         */
        boolean isValidFor(String role, long currentVersion) {
            return versionCode > currentVersion && expectedPackage(role).equals(packageName)
                    && sha256.matches("[a-f0-9]{64}") && signerSha256.matches("[a-f0-9]{64}")
                    && downloadPath.startsWith("/api/mobile/releases/") && !downloadPath.contains("\\") && !downloadPath.startsWith("//");
        }
    }
}
