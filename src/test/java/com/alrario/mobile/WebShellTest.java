/*
 * Tests the shell's WebViewClient and activity behaviour. It checks which links load in the
 * WebView, go to another app or are blocked, and the error overlay with its retry. It also checks
 * renderer-crash recovery, the two-step back exit and inset injection into the page. Tests call
 * the client's callbacks directly with hand-built requests and errors, then read the overlay,
 * toasts, started intents and evaluated scripts. The overlay is found by its tag or by its
 * position in the root view.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 7: links, error overlay, renderer recovery, back and insets. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    static final String APP_PAGE = "https://app.ridehail.example/captain/trips";

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request is a GET with a gesture, no
        // redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure, the kind an offline device reports.
     */
    static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(LaunchTest.webView(activity)).getWebViewClient();
    }

    private static boolean navigate(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(LaunchTest.webView(activity), request(url, true));
    }

    private static String overlayMessage(MainActivity activity) {
        TextView message = LaunchTest.root(activity).findViewWithTag("alrario_native_error_message");
        // Returns null when the message view is absent or its container is not visible, so null
        // means the overlay is hidden.
        if (message == null || ((View) message.getParent()).getVisibility() != View.VISIBLE) return null;
        return message.getText().toString();
    }

    @Test
    public void linksStayInTheAppGoToAnotherAppOrAreBlocked() {
        MainActivity activity = LaunchTest.launch(null);
        // False means the WebView loads the app's own page itself.
        assertFalse(navigate(activity, APP_PAGE));
        // Other schemes and other hosts are handled by the app, which starts ACTION_VIEW with the
        // same URI.
        for (String external : new String[]{"tel:123", "mailto:a@b.example", "geo:0,0?q=x", "https://maps.example/x"}) {
            assertTrue(navigate(activity, external));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(external), started.getData());
        }
        // javascript: and ftp: links are consumed without starting anything and show the blocked
        // toast.
        for (String blocked : new String[]{"javascript:alert(1)", "ftp://files.example/x"}) {
            assertTrue(navigate(activity, blocked));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Este tipo de enlace fue bloqueado por seguridad.", ShadowToast.getTextOfLatestToast());
        }
        // The deprecated String overload also consumes a blank URL.
        assertTrue("a blank url is swallowed",
                client(activity).shouldOverrideUrlLoading(LaunchTest.webView(activity), " "));
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // market: link ends in the no-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(navigate(activity, "market://details?id=x"));
        assertEquals("No hay una aplicacion disponible para abrir este enlace.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheExactHttpsOriginStaysInTheWebView() {
        MainActivity activity = LaunchTest.launch(null);
        // Host case and the default port 443 do not matter.
        assertFalse(navigate(activity, "https://APP.ridehail.example:443/captain/x"));
        // Each of these is rejected: plain http, user info, another port, a subdomain and an
        // upper-case file scheme.
        for (String other : new String[]{"http://app.ridehail.example/", "https://user@app.ridehail.example/",
                "https://app.ridehail.example:8443/", "https://evil.app.ridehail.example/", "FILE:///etc/hosts"}) {
            assertTrue(other, navigate(activity, other));
        }
    }

    @Test
    public void mainFrameErrorsShowTheOverlayAndRetryReloadsTheLastTrustedUrl() {
        MainActivity activity = LaunchTest.launch(null);
        WebView webView = LaunchTest.webView(activity);
        WebViewClient client = client(activity);
        client.onPageStarted(webView, APP_PAGE, null);
        // Retry later loads APP_PAGE rather than this page, so only trusted URLs are remembered as
        // the last page.
        client.onPageStarted(webView, "https://evil.example/", null);
        // A subresource error, where mainFrame is false, leaves the page shown.
        client.onReceivedError(webView, request(APP_PAGE + ".png", false), OFFLINE);
        assertNull("a subresource error keeps the page", overlayMessage(activity));

        client.onReceivedError(webView, request(APP_PAGE, true), OFFLINE);
        assertEquals("No pudimos conectar con ViaRapida. Revisa tu conexión e inténtalo nuevamente.", overlayMessage(activity));
        // A page finishing after a main-frame error keeps the WebView hidden behind the overlay.
        client.onPageFinished(webView, APP_PAGE);
        assertEquals(View.GONE, webView.getVisibility());
        // Each later error replaces the overlay message.
        client.onReceivedHttpError(webView, request(APP_PAGE, true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals("ViaRapida no está disponible en este momento. Inténtalo nuevamente.", overlayMessage(activity));
        client.onSafeBrowsingHit(webView, request(APP_PAGE, true), 0, null);
        assertEquals("Android bloqueó contenido no seguro. Pulsa Reintentar para volver a ViaRapida.", overlayMessage(activity));

        // The overlay is the root's second child, after the WebView, and its third child is the
        // Retry button.
        ViewGroup overlay = (ViewGroup) LaunchTest.root(activity).getChildAt(1);
        overlay.getChildAt(2).performClick();
        assertNull(overlayMessage(activity));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(APP_PAGE, LaunchTest.loaded(activity));
    }

    @Test
    public void rendererCrashesRecreateTheWebViewTwiceIn30Seconds() {
        MainActivity activity = LaunchTest.launch(null);
        WebView first = LaunchTest.webView(activity);
        shadowOf(first).pushEntryToHistory(APP_PAGE);
        client(activity).onPageStarted(first, APP_PAGE, null);
        // Returning true tells the WebView that the app handled the crash. The app replaces the
        // WebView, and the new one reloads the last page.
        assertTrue(client(activity).onRenderProcessGone(first, null));
        WebView second = LaunchTest.webView(activity);
        assertNotSame(first, second);
        assertEquals(APP_PAGE, shadowOf(second).getLastLoadedUrl());
        client(activity).onRenderProcessGone(second, null);
        WebView third = LaunchTest.webView(activity);
        assertNotSame(second, third);
        // The third crash within 30 s creates no WebView, leaving the overlay as the root's only
        // child, so Retry is then found at index 0.
        client(activity).onRenderProcessGone(third, null);
        assertEquals("only the overlay is left", 1, LaunchTest.root(activity).getChildCount());
        assertEquals("La aplicación necesita recargar su contenido. Pulsa Reintentar para continuar.", overlayMessage(activity));

        ((ViewGroup) LaunchTest.root(activity).getChildAt(0)).getChildAt(2).performClick();
        // Retry builds a WebView again, loads the remembered page and hides the overlay.
        assertEquals(APP_PAGE, LaunchTest.loaded(activity));
        assertNull(overlayMessage(activity));
    }

    @Test
    public void backIsOfferedToThePageThenTwoPressesWithin2sLeave() {
        ShadowChoreographer.setPaused(true);
        MainActivity activity = LaunchTest.launch(null);
        WebView webView = LaunchTest.webView(activity);
        activity.onBackPressed();
        // Back is first offered to the page through evaluateJavascript. "true" means the page
        // handled it, so no toast is shown.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        activity.onBackPressed();
        // "false" on a first press shows the exit toast.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Presiona Atrás nuevamente para salir de ViaRapida", ShadowToast.getTextOfLatestToast());
        // The next press comes 2.5 s later, past the 2 s window, so it counts as a new first press
        // and the task stays.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse("presses 2.5 s apart don't leave", shadowOf(activity).isTaskMovedToBack());
        // A press 1.5 s after the previous one is inside the window, so the task moves to the
        // back.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void insetsReachThePageAsCssVariablesAndAnEvent() {
        MainActivity activity = LaunchTest.launch(null);
        WebView webView = LaunchTest.webView(activity);
        // Finishing the page posts the inset script, and idling runs it. It sets one CSS variable
        // per side, a window global, and an event carrying that global.
        client(activity).onPageFinished(webView, APP_PAGE);
        ShadowLooper.idleMainLooper();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        for (String side : new String[]{"top", "right", "bottom", "left"}) {
            assertTrue(side, script.contains("r.style.setProperty('--alrario-safe-" + side + "','"));
        }
        assertTrue(script.contains("window.__ALRARIO_SYSTEM_INSETS__={top:"));
        assertTrue(script.contains("new CustomEvent('alrario:system-insets',{detail:window.__ALRARIO_SYSTEM_INSETS__})"));
    }
}
