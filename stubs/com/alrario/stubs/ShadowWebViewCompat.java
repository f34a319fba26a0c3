// Stand-in for the Android System WebView's support for androidx.webkit (a renderer, not rebuilt
// here): document-start scripts and message listeners are kept on the WebView's StandInWebPage.
package com.alrario.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    /**
     * The origin rules are never checked here, while the real WebView support rejects a malformed
     * rule with IllegalArgumentException.
     */
    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        StandInWebPage page = StandInWebPage.of(webView);
        StandInWebPage.Script added = new StandInWebPage.Script(script, allowedOriginRules);
        page.scripts.add(added);
        return () -> page.scripts.remove(added);
    }

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebViewCompat.WebMessageListener listener) {
        StandInWebPage.of(webView).listeners.put(jsObjectName, listener);
    }
}
