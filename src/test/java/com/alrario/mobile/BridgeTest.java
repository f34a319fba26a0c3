/*
 * Robolectric tests of the page's native message channel in MainActivity. Each test launches the
 * activity, wraps its WebView in StandInWebPage, posts messages on AlrarioNativeChannel and checks
 * the JSON replies. call and action are static so other tests can reuse them on their own
 * activity. Every post must produce exactly one reply, whether it succeeds or fails; each reply
 * carries id and ok, and then either result or error.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.alrario.stubs.StandInWebPage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 8: the page's native bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Must equal the rule AlrarioWebOrigin.originRule() gives for the configured host. Only
     * main-frame posts from this origin pass the origin check.
     */
    static final String ORIGIN = "https://app.ridehail.example";
    private MainActivity activity;
    private StandInWebPage page;

    @Before
    public void launch() {
        activity = LaunchTest.launch(null);
        page = StandInWebPage.of(LaunchTest.webView(activity));
    }

    /** The page posts a message and reads the app's reply. */
    static JSONObject call(StandInWebPage page, String origin, boolean mainFrame, String data) throws Exception {
        // Replies accumulate across calls, so the size before posting marks where this call's
        // reply will land.
        int before = page.replies.size();
        page.post("AlrarioNativeChannel", origin, mainFrame, data);
        // Queued main-thread work runs here, so the reply can arrive before it is counted.
        ShadowLooper.idleMainLooper();
        assertEquals("one reply", before + 1, page.replies.size());
        return new JSONObject(page.replies.get(before));
    }

    static JSONObject action(StandInWebPage page, String action, String payload) throws Exception {
        // The payload is spliced in raw, so it must already be JSON text such as {} or an object
        // literal; the id is always m1.
        return call(page, ORIGIN, true, "{\"id\":\"m1\",\"action\":\"" + action + "\",\"payload\":" + payload + "}");
    }

    private String error(String origin, boolean mainFrame, String data) throws Exception {
        JSONObject reply = call(page, origin, mainFrame, data);
        assertEquals(false, reply.getBoolean("ok"));
        return reply.getString("error");
    }

    @Test
    public void bootstrapScriptDescribesTheShellToTheTrustedOrigin() throws Exception {
        // Exactly one document-start script is installed, and it is limited to the single ORIGIN
        // rule.
        assertEquals(1, page.scripts.size());
        assertEquals(Collections.singleton(ORIGIN), page.scripts.get(0).allowedOriginRules);
        String source = page.scripts.get(0).source;
        assertTrue(source.startsWith("window.__ALRARIO_NATIVE_BOOTSTRAP__=Object.freeze({"));
        // The script assigns a frozen object literal. The text from the first { to the last } is
        // parsed as the bootstrap JSON.
        JSONObject bootstrap = new JSONObject(source.substring(source.indexOf('{'), source.lastIndexOf('}') + 1));
        assertEquals("9.0.56", bootstrap.getString("appVersion"));
        assertTrue(bootstrap.getJSONObject("capabilities").getBoolean("rideSafety.start"));
        assertTrue(bootstrap.getJSONObject("capabilities").getBoolean("auth.googleSignIn"));
    }

    @Test
    public void actionsReplyWithTheirResult() throws Exception {
        // Each row pairs an action with its expected result on a fresh launch without a push path.
        Object[][] expected = {
                {"getAppVersion", "9.0.56"}, {"getNativeRole", "Rider"}, {"getTenantKey", ""},
                {"hasNativeStartupMotion", true}, {"getPushPermissionState", "denied"},
                {"stopRideSafetyTracking", true}, {"checkForAppUpdate", true}};
        for (Object[] row : expected) {
            JSONObject reply = action(page, (String) row[0], "{}");
            assertEquals("m1", reply.getString("id"));
            assertTrue(reply.getBoolean("ok"));
            // The comparison uses equals, so a result must match in type as well as in value: a
            // Boolean true, not the string "true".
            assertEquals(row[0].toString(), row[1], reply.get("result"));
        }
    }

    @Test
    public void badMessagesGetErrorCodes() throws Exception {
        String valid = "{\"id\":\"m1\",\"action\":\"getAppVersion\"}";
        // The origin check comes first. A foreign origin, or a post from a subframe, is refused
        // even when the message itself is valid.
        assertEquals("UNTRUSTED_ORIGIN", error("https://evil.example", true, valid));
        assertEquals("UNTRUSTED_ORIGIN", error(ORIGIN, false, valid));
        // Text that is not JSON fails before any field is examined.
        assertEquals("INVALID_JSON", error(ORIGIN, true, "not json"));
        // A missing action and a missing id both give INVALID_MESSAGE.
        assertEquals("INVALID_MESSAGE", error(ORIGIN, true, "{\"id\":\"m1\"}"));
        assertEquals("INVALID_MESSAGE", error(ORIGIN, true, "{\"action\":\"getAppVersion\"}"));
        assertEquals("UNSUPPORTED_ACTION", error(ORIGIN, true, "{\"id\":\"m1\",\"action\":\"rootDevice\"}"));
        // openExternalUrl is a known action, so a missing url payload is reported as
        // INVALID_PAYLOAD, not as UNSUPPORTED_ACTION.
        assertEquals("INVALID_PAYLOAD", error(ORIGIN, true, "{\"id\":\"m1\",\"action\":\"openExternalUrl\"}"));
    }

    @Test
    public void openExternalUrlHandsTheLinkToAnotherApp() throws Exception {
        assertTrue(action(page, "openExternalUrl", "{\"url\":\"tel:123\"}").getBoolean("ok"));
        // tel is not a blocked scheme, so the link leaves as an ACTION_VIEW intent that carries
        // the uri unchanged.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:123"), started.getData());
    }
}
