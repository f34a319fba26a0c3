/*
 * Tests the ride-safety location service against a local server. The page starts tracking through
 * the bridge, simulated GPS fixes become heartbeats that the server records, and the service stops
 * itself when the ride ends or the session is unknown. It also stops itself at once without
 * location permission. The service sends from a network thread, so the tests poll with await while
 * idling the main looper. A new server is started before each test.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.alrario.stubs.StandInServer;
import com.alrario.stubs.StandInWebPage;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Job 11: ride-safety heartbeats. */
@RunWith(RobolectricTestRunner.class)
public class RideSafetyTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    /** Waits for the service's network thread, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, which is about 5 s. The main looper is idled on each
        // round so that callbacks posted back to the main thread run. The final assertion fails
        // the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("in time", condition.getAsBoolean());
    }

    private static void fix(double lat, double lng) {
        // Fixes are asked for every 3 s at most every 1.5 s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The fix carries a 6 m accuracy, checked later, and is stamped with the current wall
        // clock and elapsed-realtime clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(6f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the location callback queued on the main looper.
        ShadowLooper.idleMainLooper();
    }

    private List<StandInServer.Heartbeat> heartbeats(String cookie) {
        // A heartbeat belongs to a cookie when the cookie ends with its session id. For example,
        // "alrario_session=abc" matches session "abc".
        return server.heartbeats.stream().filter(h -> cookie.endsWith(h.session)).collect(Collectors.toList());
    }

    private static ServiceController<RideSafetyLocationService> service(String cookie) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideSafetyLocationService.class)
                .putExtra(RideSafetyLocationService.EXTRA_COOKIE, cookie);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(RideSafetyLocationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pageStartsTrackingAndFixesBecomeHeartbeatsUntilTheRideEnds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String cookie = server.openRide();
        CookieManager.getInstance().setCookie("https://app.ridehail.example", cookie);
        MainActivity activity = LaunchTest.launch(null);
        BridgeTest.action(StandInWebPage.of(LaunchTest.webView(activity)), "startRideSafetyTracking", "{}");
        // Robolectric records a started service but does not run it, so the recorded intent is
        // used below to build the service by hand.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RideSafetyLocationService.class.getName(), started.getComponent().getClassName());
        RideSafetyLocationService service = Robolectric.buildService(RideSafetyLocationService.class, started)
                .create().startCommand(0, 1).get();

        // Each fix is followed by a wait for exactly one more heartbeat for this session.
        fix(-12.0464, -77.0428);
        await(() -> heartbeats(cookie).size() == 1);
        fix(-12.0470, -77.0431);
        await(() -> heartbeats(cookie).size() == 2);
        StandInServer.Heartbeat second = heartbeats(cookie).get(1);
        assertEquals(-12.0470, second.lat, 1e-9);
        assertEquals(-77.0431, second.lng, 1e-9);
        assertEquals(6.0, second.accuracy, 1e-9);
        assertEquals("native", second.source);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once the server has ended the ride, the heartbeat for the next fix makes the service
        // stop itself.
        server.endRide(cookie);
        fix(-12.0480, -77.0440);
        await(() -> shadowOf(service).isStoppedBySelf());

        // The stop action from the page stops the same service class.
        BridgeTest.action(StandInWebPage.of(LaunchTest.webView(activity)), "stopRideSafetyTracking", "{}");
        assertEquals(RideSafetyLocationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownSessionsMissingCookiesAndMissingPermissionStopOrSendNothing() throws Exception {
        // No location permission has been granted yet in this test, so the service stops itself as
        // soon as it starts.
        RideSafetyLocationService noGrant = service(server.openRide()).get();
        assertTrue("no location permission", shadowOf(noGrant).isStoppedBySelf());

        // Coarse location is enough to pass the permission check. The expired session then stops
        // the service after its first heartbeat.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RideSafetyLocationService unknown = service("alrario_session=expired").get();
        fix(1, 1);
        await(() -> shadowOf(unknown).isStoppedBySelf());
        // Under Robolectric, stopSelf only marks the service stopped, so it is destroyed by hand
        // before the next case.
        unknown.onDestroy();

        // With an empty cookie, a fix sends nothing within 300 ms, yet the service keeps running.
        int before = server.heartbeats.size();
        RideSafetyLocationService noCookie = service("").get();
        fix(2, 2);
        Thread.sleep(300);
        assertEquals(before, server.heartbeats.size());
        assertFalse(shadowOf(noCookie).isStoppedBySelf());
    }
}
