/*
 * Robolectric tests of MainActivity start-up. They check which URL the WebView loads for a plain
 * launch or an alrario_path extra, that the startup motion overlay appears once and removes
 * itself, and that WebView history survives a save-and-restore cycle. The static helpers root,
 * webView, loaded and launch encode where MainActivity places its views, and the other test
 * classes use them too. A change to that layout must therefore be mirrored here.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2 and 17: launch, push target, history across re-creation. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String START = "https://app.ridehail.example/captain/login";
    static final String TRIPS = "https://app.ridehail.example/captain/trips";

    /**
     * The content root's first child is expected to be a ViewGroup holding the WebView at index 0;
     * the motion overlay is added to that same group.
     */
    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A null path launches
     * without the extra.
     */
    static MainActivity launch(String path) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (path != null) intent.putExtra("alrario_path", path);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchLoadsStartPageAndPlaysStartupMotionOnce() throws Exception {
        // shownThisProcess is static, so an earlier test in the same process may already have set
        // it. Clearing it by reflection makes the motion play in this test.
        Field shown = AlrarioStartupMotion.class.getDeclaredField("shownThisProcess");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        MainActivity activity = launch(null);
        assertEquals(START, loaded(activity));
        List<View> added = new ArrayList<>();
        List<View> removed = new ArrayList<>();
        // Registered after launch, so only views added or removed from this point on are recorded.
        root(activity).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { added.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) { removed.add(child); }
        });
        // Three seconds of main-looper time must cover the whole motion, from adding its overlay
        // to removing it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("the motion overlay is added once", 1, added.size());
        assertEquals("and removes itself", added, removed);
        // Once the overlay is gone, only the WebView remains in the root.
        assertEquals(1, root(activity).getChildCount());
    }

    @Test
    public void pushPathOpensOnlyCaptainPages() {
        assertEquals(TRIPS, loaded(launch("/captain/trips")));
        // Each rejected path falls back to the start page: a path outside /captain, a
        // protocol-relative host, a backslash traversal, and an empty string.
        for (String bad : new String[]{"/home", "//evil.example/captain/x", "/captain\\..\\x", ""}) {
            assertEquals(bad, START, loaded(launch(bad)));
        }
        MainActivity activity = launch(null);
        // onNewIntent applies the same path rule as a launch: a rejected path loads the start
        // page, and an accepted one loads its page.
        activity.onNewIntent(new Intent().putExtra("alrario_path", "/home"));
        assertEquals(START, loaded(activity));
        activity.onNewIntent(new Intent().putExtra("alrario_path", "/captain/trips"));
        assertEquals(TRIPS, loaded(activity));
    }

    @Test
    public void historyIsRestoredAfterRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The page navigates from the start page to the trips page.
        shadowOf(webView(controller.get())).pushEntryToHistory(START);
        shadowOf(webView(controller.get())).pushEntryToHistory(TRIPS);
        Bundle state = new Bundle();
        // The bundle is filled before the old activity is torn down, and the new activity is then
        // set up from it.
        controller.saveInstanceState(state).pause().stop().destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // Both history entries come back, and TRIPS, the last one pushed, is current.
        assertEquals(2, webView(restored).copyBackForwardList().getSize());
        assertEquals(TRIPS, webView(restored).copyBackForwardList().getCurrentItem().getUrl());
    }
}
