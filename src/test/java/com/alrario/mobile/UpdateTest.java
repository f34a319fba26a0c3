/*
 * Tests self-update end to end. The app fetches a release policy from the local server and offers
 * a dialog. It then downloads the APK through DownloadManager and checks the APK's SHA-256 and its
 * signing certificate against the installed app. Finally it installs through PackageInstaller and
 * reacts to the result broadcast, keeping its progress in the alrario_self_update preferences. The
 * tests act as Android's download service by hand, with fetch followed by download's completion
 * broadcast, and send installer results through the app's own PendingIntent. Because the policy
 * fetch and the checks run off the main thread, every dialog is awaited or given a fixed sleep.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.alrario.stubs.StandInServer;
import com.alrario.stubs.StandInWebPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: self-update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final File UPDATES = new File(StandInServer.stubsDir(), "updates");
    private StandInServer server;
    private Application app;
    private DownloadManager downloads;
    private MainActivity activity;

    @Before
    public void hostAndServer() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The installed app is signed with the release key.
        KeyStore release = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(StandInServer.stubsDir(), "release.p12"))) {
            release.load(in, "alrario".toCharArray());
        }
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(release.getCertificate("release").getEncoded())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.alrario.rider").signingInfo = signing;
        downloads = app.getSystemService(DownloadManager.class);
        // A device never hands out download id 0, which the app reads as "no download".
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://app.rider-updates.example/")));
    }

    @After
    public void resetServer() {
        // The server policy and the install permission are reset so that each test starts with no
        // release and no permission to install.
        server.releases.clear();
        server.minSupportedVersionCode = 0;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private static String shownTitle() throws InterruptedException {
        // The policy fetch runs on a worker thread, so this waits until a dialog is actually
        // showing.
        RideSafetyTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The old dialog is cleared before the click so that the next shownTitle waits for a new
        // dialog instead of returning this one.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Android's download service: fetches the request, optionally spoiling a byte, and reports it. */
    private File download(long id, boolean spoil) throws Exception {
        File target = fetch(id, spoil);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        return target;
    }

    /** The download itself, before Android reports it. */
    private File fetch(long id, boolean spoil) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        // Only requests to the update host are served. The bytes come from the URL the app asked
        // for and are written to the destination the app chose.
        assertEquals("app.rider-updates.example", request.getUri().getHost());
        File target = new File(request.getDestination().getPath());
        byte[] apk;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            apk = in.readAllBytes();
        }
        // Flipping the low bit of the last byte changes the file's SHA-256 but keeps its length.
        if (spoil) apk[apk.length - 1] ^= 1;
        Files.write(target.toPath(), apk);
        // Marking the request successful makes a later status query by the app see a finished
        // download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return target;
    }

    private void launchWith(String apk, String type) throws Exception {
        server.publish(new File(UPDATES, apk), type);
        activity = LaunchTest.launch(null);
    }

    private void checkAgain() throws Exception {
        ShadowAlertDialog.reset();
        BridgeTest.action(StandInWebPage.of(LaunchTest.webView(activity)), "checkForAppUpdate", "{}");
        // The fixed 800 ms sleep gives the worker time to fetch the policy before the looper runs
        // its callbacks.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
    }

    private void sendInstallResult(File apk, int status) throws Exception {
        sendInstallResult(apk, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
    }

    private void sendInstallResult(File apk, Intent fillIn) throws Exception {
        // Rebuilds the app's result intent with the same action, component and request code.
        // FLAG_NO_CREATE returns the app's existing PendingIntent, or null when the app never made
        // one. FLAG_MUTABLE lets the fill-in status extras reach the receiver.
        Intent same = new Intent(app, AlrarioInstallResultReceiver.class).setAction("com.alrario.mobile.UPDATE_INSTALL_RESULT")
                .putExtra("update_file", apk.getAbsolutePath()).putExtra("update_version_code", 900561);
        PendingIntent.getBroadcast(app, 900561, same, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, fillIn);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences state() {
        return app.getSharedPreferences("alrario_self_update", 0);
    }

    @Test
    public void flexibleUpdateDownloadsVerifiesAndInstalls() throws Exception {
        launchWith("alrario-rider-900561.apk", "flexible");
        assertEquals("Nueva versión disponible", shownTitle());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Versión: 9.0.57\nTamaño: 0.0 MB"));
        click(AlertDialog.BUTTON_POSITIVE);
        File apk = download(1, false);
        // The APK is written to the app's own external Download directory.
        assertEquals(app.getExternalFilesDir("Download"), apk.getParentFile());
        assertEquals("Actualización lista", shownTitle());

        // Install permission is granted before Install is pressed, so pressing it opens a session
        // straight away.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(AlertDialog.BUTTON_POSITIVE);
        RideSafetyTest.await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // When the user must confirm, the app starts the intent carried in EXTRA_INTENT.
        sendInstallResult(apk, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("Android asks the user to confirm", confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        sendInstallResult(apk, PackageInstaller.STATUS_SUCCESS);
        // A successful install clears all stored state and deletes the APK.
        assertTrue("the stored state is gone", state().getAll().isEmpty());
        assertFalse(apk.exists());
    }

    @Test
    public void laterKeepsTheVersionSilentAndFailedInstallsAreOfferedAgain() throws Exception {
        launchWith("alrario-rider-900561.apk", "flexible");
        shownTitle();
        // Later defers this version, so the next check shows nothing.
        click(AlertDialog.BUTTON_NEGATIVE);
        checkAgain();
        assertNull("deferred for 6 h", ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the state lifts the deferral. The download is still the first one, so it gets
        // id 1.
        state().edit().clear().commit();
        checkAgain();
        click(AlertDialog.BUTTON_POSITIVE);
        File apk = download(1, false);
        shownTitle();
        click(AlertDialog.BUTTON_POSITIVE);
        // Without install permission, the app first asks for authorisation and then opens
        // Android's unknown-sources settings.
        assertEquals("Autorizar actualizaciones MOTOYAA", shownTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted continues the pending install.
        activity.onResume();
        RideSafetyTest.await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        sendInstallResult(apk, PackageInstaller.STATUS_FAILURE);
        // A failed install removes installing_version, so the next check offers the file already
        // downloaded instead of a new download.
        assertFalse(state().contains("installing_version"));
        checkAgain();
        assertEquals("Actualización lista", shownTitle());
    }

    @Test
    public void tamperedOrForeignApksAreRefused() throws Exception {
        launchWith("alrario-rider-900561.apk", "flexible");
        shownTitle();
        click(AlertDialog.BUTTON_POSITIVE);
        // The spoiled download is refused because its hash does not match.
        download(1, true);
        assertEquals("Actualización rechazada por seguridad: SHA-256 no coincide",
                shadowOf(waitForDialog("Actualización MOTOYAA")).getMessage().toString());

        server.releases.clear();
        // The foreign APK is published in place of the genuine one and downloads as id 2. It is
        // refused because its certificate differs from the installed app's.
        server.publish(new File(UPDATES, "alrario-rider-900561-foreign.apk"), "flexible");
        checkAgain();
        shownTitle();
        click(AlertDialog.BUTTON_POSITIVE);
        download(2, false);
        assertEquals("Actualización rechazada por seguridad: firma distinta a la aplicación instalada",
                shadowOf(waitForDialog("Actualización MOTOYAA")).getMessage().toString());
    }

    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        RideSafetyTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unsupportedVersionsGetTheBlockingPathAndNoReleaseMeansNoDialog() throws Exception {
        activity = LaunchTest.launch(null);
        // With no release published, a check shows no dialog.
        checkAgain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With minSupportedVersionCode set, the same release takes the blocking path. It shows a
        // non-cancelable progress dialog and stores download id 1 and the immediate flag.
        server.minSupportedVersionCode = 900561;
        server.publish(new File(UPDATES, "alrario-rider-900561.apk"), "flexible");
        checkAgain();
        AlertDialog progress = waitForDialog("Actualización obligatoria");
        assertFalse("blocking", shadowOf(progress).isCancelable());
        assertEquals(1, state().getLong("download_id", 0));
        assertTrue(state().getBoolean("immediate", false));
    }

    /** The user leaves while the policy fetch or the APK check still runs: nothing shows on the gone window. */
    @Test
    public void noDialogAfterTheActivityFinishes() throws Exception {
        server.publish(new File(UPDATES, "alrario-rider-900561.apk"), "flexible");
        // Create alone starts the policy fetch, and the activity finishes before the fetch
        // answers.
        finishWhileWorkerRuns(Robolectric.buildActivity(MainActivity.class).create());

        ActivityController<MainActivity> flexible = Robolectric.buildActivity(MainActivity.class).setup();
        shownTitle();
        click(AlertDialog.BUTTON_POSITIVE);
        // The download is completed without a broadcast, so onResume is what picks it up and
        // starts the APK check that the finish then races.
        fetch(1, false);
        flexible.get().onResume();
        finishWhileWorkerRuns(flexible);

        // The blocking path, without permission to install, asks for it after the check.
        state().edit().clear().commit();
        server.minSupportedVersionCode = 900561;
        ActivityController<MainActivity> immediate = Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("Actualización obligatoria");
        fetch(2, false);
        immediate.get().onResume();
        finishWhileWorkerRuns(immediate);
    }

    /**
     * Resets the dialogs, finishes and destroys the activity, waits 800 ms for the worker and runs
     * the looper. No dialog may appear afterwards.
     */
    private static void finishWhileWorkerRuns(ActivityController<MainActivity> controller) throws InterruptedException {
        ShadowAlertDialog.reset();
        controller.get().finish();
        controller.destroy();
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
