/*
 * Tests the bridge's googleSignIn action against a credential provider registered with the
 * application. A picked account yields an ID token whose claims carry the requested nonce. A
 * cancel, a missing account or a blank nonce map to error codes, and a second request cancels the
 * first. The provider's static mode and its list of signals are reset around each test so that one
 * test's setting cannot leak into the next.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alrario.stubs.StandInCredentialProvider;
import com.alrario.stubs.StandInWebPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: Google sign-in through the page's googleSignIn action. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInWebPage page;

    @Before
    public void launch() {
        StandInCredentialProvider.register(RuntimeEnvironment.getApplication());
        StandInCredentialProvider.signals.clear();
        page = StandInWebPage.of(LaunchTest.webView(LaunchTest.launch(null)));
    }

    @After
    public void reset() {
        StandInCredentialProvider.user = StandInCredentialProvider.User.PICKS_ACCOUNT;
    }

    private JSONObject signIn(String nonce) throws Exception {
        // The nonce is spliced into the payload JSON unescaped, so test nonces must not contain
        // quotes.
        return BridgeTest.action(page, "googleSignIn", "{\"nonce\":\"" + nonce + "\"}");
    }

    @Test
    public void signInRepliesWithAnIdTokenForTheNonce() throws Exception {
        JSONObject reply = signIn("n-0451");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // The ID token is split into its three dot-separated parts. The middle part holds the
        // claims and is decoded as URL-safe Base64.
        String[] jwt = reply.getJSONObject("result").getString("idToken").split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE)));
        assertEquals("n-0451", claims.getString("nonce"));
        assertEquals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", claims.getString("aud"));
    }

    @Test
    public void cancelsMissingAccountsAndBadPayloadsGetErrorCodes() throws Exception {
        StandInCredentialProvider.user = StandInCredentialProvider.User.CANCELS;
        // Each provider mode maps to its own error code. A whitespace-only nonce gives
        // INVALID_PAYLOAD.
        assertEquals("GOOGLE_SIGN_IN_CANCELLED", signIn("n1").getString("error"));
        StandInCredentialProvider.user = StandInCredentialProvider.User.HAS_NO_ACCOUNT;
        assertEquals("GOOGLE_SIGN_IN_NO_CREDENTIALS", signIn("n2").getString("error"));
        assertEquals("INVALID_PAYLOAD", signIn(" ").getString("error"));
    }

    @Test
    public void aSecondRequestCancelsTheFirst() throws Exception {
        // Both requests are posted before the looper runs, so the second arrives while the first
        // is still pending.
        page.post("AlrarioNativeChannel", BridgeTest.ORIGIN, true,
                "{\"id\":\"first\",\"action\":\"googleSignIn\",\"payload\":{\"nonce\":\"a\"}}");
        page.post("AlrarioNativeChannel", BridgeTest.ORIGIN, true,
                "{\"id\":\"second\",\"action\":\"googleSignIn\",\"payload\":{\"nonce\":\"b\"}}");
        ShadowLooper.idleMainLooper();
        // The provider received one cancellation signal per request. Only the first is cancelled,
        // and only the second request gets a reply.
        assertEquals(2, StandInCredentialProvider.signals.size());
        assertTrue(StandInCredentialProvider.signals.get(0).isCanceled());
        assertEquals(1, page.replies.size());
        assertEquals("second", new JSONObject(page.replies.get(0)).getString("id"));
    }
}
