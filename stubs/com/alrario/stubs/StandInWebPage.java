// Stand-in for the page side of the Android System WebView (a renderer, not rebuilt here): what
// the app registered on a WebView through androidx.webkit, and a page that posts messages on a
// named channel and collects the replies the app sends back.
package com.alrario.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class StandInWebPage {
    private static final Map<WebView, StandInWebPage> PAGES = new WeakHashMap<>();

    public static final class Script {
        public final String source;
        public final Set<String> allowedOriginRules;

        Script(String source, Set<String> allowedOriginRules) {
            this.source = source;
            this.allowedOriginRules = allowedOriginRules;
        }
    }

    public final List<Script> scripts = new ArrayList<>();
    final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    /** Every reply the app posted to this page, in order. */
    public final List<String> replies = new ArrayList<>();
    private final WebView webView;

    private StandInWebPage(WebView webView) {
        this.webView = webView;
    }

    public static synchronized StandInWebPage of(WebView webView) {
        return PAGES.computeIfAbsent(webView, StandInWebPage::new);
    }

    /**
     * The page posts a string on the channel from a frame of the given origin. Replies arrive in
     * {@link #replies} once the main looper runs.
     */
    public void post(String channel, String origin, boolean mainFrame, String data) {
        WebViewCompat.WebMessageListener listener = listeners.get(channel);
        if (listener == null) throw new IllegalStateException("no listener on " + channel);
        // Any origin reaches the listener here, unlike WebView, which delivers only from frames
        // matching the listener's allowed origin rules.
        listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
                new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) {
                        replies.add(message);
                    }

                    @Override public void postMessage(byte[] message) {
                        // Bytes become UTF-8 text here, whereas WebView gives the page an
                        // ArrayBuffer.
                        replies.add(new String(message, StandardCharsets.UTF_8));
                    }
                });
    }
}
