/*
 * Robolectric tests of MainActivity's WebChromeClient: geolocation prompts from the page, camera
 * and microphone requests, and the file chooser. Each test takes the chrome client from the
 * launched WebView and calls its callbacks as the web runtime would. It then plays the user's
 * dialog clicks and Android's permission answers. Geolocation answers are logged into answers as
 * "origin allow retain" strings and chooser results into files, so the order and count of those
 * lists is what the tests check.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the page's geolocation, camera and microphone requests, and file upload. */
@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    /**
     * The origin as the prompt receives it, with a trailing slash; it comes back unchanged in
     * answers.
     */
    private static final String ORIGIN = "https://app.ridehail.example/";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private MainActivity activity;
    private WebChromeClient chrome;
    /**
     * Every geolocation callback appends one entry, so an answer given twice would show up as an
     * extra entry.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void launch() {
        activity = LaunchTest.launch(null);
        chrome = shadowOf(LaunchTest.webView(activity)).getWebChromeClient();
    }

    private void prompt(String origin) {
        // The callback records its arguments instead of acting on them, so a prompt left
        // unanswered leaves answers unchanged.
        chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void androidAnswers(int requestCode, int result) {
        // The shadow permission state is set to match the result before the activity sees it,
        // since the activity may reread that state.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        else shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        // The same result is given for both location permissions.
        activity.onRequestPermissionsResult(requestCode, LOCATION, new int[]{result, result});
    }

    @Test
    public void geolocationIsRefusedToOtherOriginsAndAllowedWhenGranted() {
        // The foreign origin is refused with false false, before location is even granted.
        prompt("https://evil.example/");
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // With location already held, the trusted origin is answered at once with true true and no
        // dialog.
        prompt(ORIGIN);
        assertEquals(Arrays.asList("https://evil.example/ false false", ORIGIN + " true true"), answers);
    }

    @Test
    public void geolocationAsksAndroidAfterTheExplanation() {
        // Without the permission nothing is answered until the explanation dialog and Android's
        // prompt are both done.
        prompt(ORIGIN);
        assertTrue(answers.isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
        androidAnswers(2001, PackageManager.PERMISSION_GRANTED);
        // A second result for 2001 finds no prompt waiting, so answers still holds one entry.
        androidAnswers(2001, PackageManager.PERMISSION_GRANTED);
        assertEquals("answered once", Arrays.asList(ORIGIN + " true true"), answers);
    }

    @Test
    public void geolocationRefusalsAndPermanentDenial() {
        prompt(ORIGIN);
        // The negative button answers false false and asks Android nothing.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(ORIGIN + " false false"), answers);
        prompt(ORIGIN);
        click(AlertDialog.BUTTON_POSITIVE);
        androidAnswers(2001, PackageManager.PERMISSION_DENIED);
        // After Android's refusal, the next prompt shows the "Ubicación desactivada" dialog
        // instead of asking Android again.
        prompt(ORIGIN);
        assertEquals("Ubicación desactivada",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Three answers: the refused explanation, Android's denial, and the permanent-denial
        // dialog, which answers false while opening app settings.
        assertEquals(3, answers.size());
        assertEquals(ORIGIN + " false false", answers.get(2));
    }

    @Test
    public void cameraAndMicrophoneRequestsAreDenied() {
        boolean[] denied = {false};
        // Camera and microphone are denied even for the trusted origin; grant throws, so any grant
        // fails the test.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        // The looper is drained first, in case the denial is posted rather than given at once.
        ShadowLooper.idleMainLooper();
        assertTrue(denied[0]);
    }

    /**
     * One entry per chooser callback, in call order; a null entry means the callback was given
     * null.
     */
    private final List<Uri[]> files = new ArrayList<>();

    private Intent choose() {
        ValueCallback<Uri[]> callback = files::add;
        chrome.onShowFileChooser(LaunchTest.webView(activity), callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser is started as an activity, and its intent is returned so the test can answer
        // it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fileChooserOffersTheCameraAndHandsTheResultToThePage() {
        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser include a camera intent
        // among its initial intents.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        Intent chooser = choose();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent cameraIntent = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        Uri cameraUri = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://com.alrario.rider.fileprovider", cameraUri.toString().substring(0, 40));

        Uri picked = Uri.parse("content://media/external/images/1");
        // Trace: a picked uri gives files[0]; an OK result with no data gives the camera file as
        // files[1]; a cancel gives null as files[2]; then two choosers in a row give files[3] =
        // null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null);
        choose();
        choose();
        assertEquals(picked, files.get(0)[0]);
        assertEquals("without data, the camera's picture", 1, files.get(1).length);
        assertTrue(files.get(1)[0].toString().startsWith("content://com.alrario.rider.fileprovider/"));
        assertNull(files.get(2));
        // The second of those two choosers stays pending after this check.
        assertNull("a second chooser answers the first with null", files.get(3));

        // From here, starting an activity that nothing resolves fails. The next chooser first
        // answers the pending one with null (files[4]), then finds no app, shows a toast and
        // answers its own callback with null (files[5]).
        shadowOf(activity.getApplication()).checkActivities(true);
        choose();
        assertNull(files.get(5));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("No se encontro una aplicacion para seleccionar archivos.", ShadowToast.getTextOfLatestToast());
    }
}
