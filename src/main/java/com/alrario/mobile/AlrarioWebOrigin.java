/*
 * Holds one lowercased host taken from the configured origin. It answers three questions for the
 * WebView shell: whether a URI is on that origin, which allowed-origin rule string to hand the web
 * runtime, and whether a URI's scheme is on the block list.
 */
package com.alrario.mobile;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The one web origin that the shell trusts: https on exactly this host, with no user info and the
 * default port. Page navigation, the native bridge and geolocation prompts are judged by it.
 */
final class AlrarioWebOrigin {
    /**
     * Schemes that can run script or reach local or in-app content; they are refused before the
     * allow-list of external schemes.
     */
    private static final Set<String> BLOCKED_SCHEMES = new HashSet<>(Arrays.asList(
            "javascript", "file", "content", "data", "intent", "blob", "vbscript"));

    /**
     * Already lowercased in from(); matches() still compares without regard to case, because
     * incoming hosts may not be.
     */
    private final String host;

    private AlrarioWebOrigin(String host) {
        this.host = host;
    }

    static AlrarioWebOrigin from(String origin) {
        // Only the host is kept; the origin's scheme, port and path are dropped, and matches()
        // imposes https and the default port itself.
        return new AlrarioWebOrigin(Uri.parse(origin).getHost().toLowerCase(Locale.US));
    }

    /**
     * Example: https://APP.ridehail.example:443/x matches; http://, another host, user info or
     * port 8443 do not.
     */
    boolean matches(Uri uri) {
        // A null uri never matches. Port -1 means the uri named no port, and 443 is the https
        // default, so naming it explicitly is accepted.
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && host.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * The allowed-origin rule for the document-start script and the message listener.
     */
    String originRule() {
        // Rebuilt from the host alone, so the rule never carries a port or path.
        return "https://" + host;
    }

    /**
     * A uri without a scheme is not blocked here.
     */
    boolean isBlockedScheme(Uri uri) {
        // The scheme is lowercased before the lookup, so "JavaScript:" is blocked as well as
        // "javascript:".
        String scheme = uri == null ? null : uri.getScheme();
        return scheme != null && BLOCKED_SCHEMES.contains(scheme.toLowerCase(Locale.US));
    }
}
