// Stand-in for the Android System WebView's support for androidx.webkit (a renderer, not rebuilt
// here): Robolectric's WebView has no provider, so this reports the two features that
// StandInWebPage supplies.
package com.alrario.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Every other feature reports false, even one that a real WebView supports.
        return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
