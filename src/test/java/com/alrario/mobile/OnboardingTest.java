/*
 * Robolectric tests of AlrarioPermissionCoordinator as MainActivity drives it. A fresh activity is
 * set up, window focus brings up the onboarding dialog, and Android's answers are replayed through
 * Activity's own result dispatch. Outcomes are observed as events the activity sends to the page,
 * read with PushTest.events, and as services it starts. The checks therefore cover the coordinator
 * and MainActivity's listener together.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.alrario.stubs.StandInWebPage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 16: first-run permission onboarding. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Both location permissions, in the order the coordinator requests them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The Firebase init provider is registered by hand before the activity is built, because
        // Robolectric does not start manifest providers.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alrario.rider.firebaseinitprovider");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void focus() {
        // Gaining focus is what shows the onboarding; a second of looper time lets the posted work
        // run.
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Answers the last request through Android's own dispatch, which also ends the pending request. */
    private List<String> androidAnswers(String[] permissions, boolean granted) throws Exception {
        // Only the first requested permission is compared, which is enough to tell the
        // notification request from the location request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permissions[0], request.requestedPermissions[0]);
        // The grant is applied before the dispatch because the coordinator rereads the permission
        // state instead of reading the result array.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Names and results go under PackageManager's request-permissions extra keys, the form
        // that dispatchRequestPermissionsResult reads.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        // Returns every event the page has received so far, not only those caused by this answer.
        return PushTest.events(LaunchTest.webView(activity));
    }

    @Test
    public void firstFocusExplainsThenAsksForNotificationsAndLocation() throws Exception {
        // The page asked for ride-safety tracking before location was granted.
        CookieManager.getInstance().setCookie("https://app.ridehail.example", "alrario_session=s1");
        // The service check at the end shows that this early tracking request is carried out once
        // location is granted.
        BridgeTest.action(StandInWebPage.of(LaunchTest.webView(activity)), "startRideSafetyTracking", "{}");
        focus();
        AlertDialog onboarding = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permisos de ViaRapida", shadowOf(onboarding).getTitle().toString());
        // Clearing the recorded dialog and focusing again shows that the seen flag blocks a second
        // showing.
        ShadowAlertDialog.reset();
        focus();
        assertNull("once per install", ShadowAlertDialog.getLatestAlertDialog());

        // The first dialog object is still clicked even after reset() cleared the shadow's record
        // of it.
        onboarding.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> events = androidAnswers(new String[]{Manifest.permission.POST_NOTIFICATIONS}, true);
        assertEquals("alrario-push-status granted", events.get(0));
        // The notification grant produces three page events; only the first one, the push status,
        // is checked.
        assertEquals(3, events.size());
        // No service yet: tracking waits for location, which is requested next.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Granting location through the coordinator's request starts RideSafetyLocationService for
        // the earlier tracking request.
        androidAnswers(LOCATION, true);
        assertEquals(RideSafetyLocationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationsRefusedAtAndroidsPromptMoveOnToLocation() throws Exception {
        focus();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A refusal at Android's prompt produces exactly one event, the denied push status.
        assertEquals("[alrario-push-status denied]",
                androidAnswers(new String[]{Manifest.permission.POST_NOTIFICATIONS}, false).toString());
        ShadowActivity.PermissionsRequest next = shadowOf(activity).getLastRequestedPermission();
        // 2102 is the onboarding's location code, so refusing notifications still chains on to
        // location through requestNext(false).
        assertEquals(2102, next.requestCode);
        assertArrayEquals(LOCATION, next.requestedPermissions);
    }

    @Test
    public void refusingReportsDeniedAndOtherResultsAreLeftToTheActivity() throws Exception {
        focus();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button reports the denial at once, without any request to Android.
        assertEquals("[alrario-push-status denied]", PushTest.events(LaunchTest.webView(activity)).toString());

        // REQUEST_NOTIFICATIONS (2002) belongs to MainActivity's own prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Called directly with 2002: the coordinator returns false for that code, so
        // MainActivity's own handling sends the granted status.
        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("alrario-push-status granted", PushTest.events(LaunchTest.webView(activity)).get(0));
    }
}
