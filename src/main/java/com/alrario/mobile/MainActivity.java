/*
 * Hosts the role-specific web app in one full-screen WebView and adds the native features that
 * page relies on. Window insets become CSS variables and a window event. A message channel limited
 * to one origin answers page actions such as push setup, ride-safety tracking, update checks and
 * Google sign-in. Navigation keeps trusted-origin pages in the WebView and sends a short list of
 * other schemes to outside apps. Launch, referral and push intents are turned into same-origin
 * URLs before loading. After a main-frame failure a native overlay replaces the WebView, and a
 * crashed renderer is rebuilt at most twice in each 30-second window.
 */
package com.alrario.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All state lives in this one activity and is touched from the UI thread, either directly from
 * framework callbacks or through runOnUiThread and View.post. The fields below hold the pending
 * work that a later callback must finish: a geolocation or file-chooser callback, a camera output
 * URI, a sign-in cancellation signal, a deferred tracking start.
 */
public class MainActivity extends Activity {

    /**
     * The activity's own permission request code; onRequestPermissionsResult handles it only after
     * the permission coordinator has declined the result.
     */
    private static final int REQUEST_LOCATION = 2001;
    private static final int REQUEST_NOTIFICATIONS = 2002;
    /**
     * onActivityResult matches this code to hand the picked or captured file back to the WebView's
     * file chooser callback.
     */
    private static final int REQUEST_FILE = 2003;
    /**
     * Two unhandled back presses at most this many milliseconds apart send the task to the
     * background.
     */
    private static final long DOUBLE_BACK_EXIT_WINDOW_MS = 2000L;
    /**
     * Renderer crashes are counted within a rolling window of this length; recoverWebView resets
     * the count when a crash comes after the window has ended.
     */
    private static final long RENDERER_RECOVERY_WINDOW_MS = 30_000L;
    /**
     * Number of WebView rebuilds allowed inside one recovery window; the next crash in the same
     * window shows the error overlay instead.
     */
    private static final int MAX_RENDERER_RECOVERIES = 2;
    /**
     * SharedPreferences file for this activity's flags and IDs: push_prompt_seen,
     * notification_permission_requested_once, location_permission_requested_once and
     * installation_id. It is package-private, so other classes in the package can use the same
     * file.
     */
    static final String PREFS = "alrario_native";
    /**
     * The Google sign-in action and the bootstrap's auth.googleSignIn capability both depend on
     * whether this ID is empty.
     */
    private static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The one origin the activity trusts. It decides which navigations stay in the WebView, which
     * bridge messages are accepted and which pages may get geolocation.
     */
    private final AlrarioWebOrigin webOrigin = AlrarioWebOrigin.from("https://app.ridehail.example");

    private WebView webView;
    private FrameLayout rootContainer;
    private View errorOverlay;
    /**
     * Holds at most one pending chooser callback. onShowFileChooser answers any older one with
     * null before replacing it, and onActivityResult clears it after answering.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Output URI given to the camera app. It is returned only when the chooser result carries no
     * data URI of its own.
     */
    private Uri pendingCameraUri;
    /**
     * Set together with pendingGeoOrigin by requestLocationInContext. Cleared after it has been
     * answered, either by denyPendingLocation or by the REQUEST_LOCATION result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * Signal for the one sign-in request in flight. A new request cancels the old one, and the
     * callbacks clear this field only if it still points at their own signal.
     */
    private CancellationSignal activeGoogleCancellationSignal;
    private OnBackInvokedCallback backInvokedCallback;
    /**
     * Set by the page's start-tracking action and cleared only when the service start call returns
     * without an exception. A location grant and every onResume retry the start while it stays
     * set.
     */
    private boolean pendingSafetyTrackingStart = false;
    /**
     * Only written to the warning logs when a foreground-service start is rejected.
     */
    private boolean activityResumed = false;
    /**
     * Set when the app-settings screen is opened from showPermissionSettingsDialog, so that
     * onResume re-reads the notification permission once on return.
     */
    private boolean permissionSettingsOpened = false;
    /**
     * Elapsed-realtime time of the last back press the page did not handle. Zero means no first
     * press is waiting.
     */
    private long lastUnhandledBackAt = 0L;
    private long rendererRecoveryWindowStartedAt = 0L;
    private int rendererRecoveryCount = 0;
    /**
     * Background for the root, the WebView and the error overlay. It is white for the Cliente role
     * and dark navy otherwise, so no contrasting flash shows behind the page.
     */
    private int nativeSurfaceColor = Color.WHITE;
    /**
     * Inset values are stored in CSS pixels (device pixels divided by density) because they are
     * written straight into CSS custom properties.
     */
    private float safeInsetTopCssPx = 0f;
    private float safeInsetRightCssPx = 0f;
    private float safeInsetBottomCssPx = 0f;
    private float safeInsetLeftCssPx = 0f;
    /**
     * Last URL on the trusted origin that started or finished loading. It is the retry and
     * recovery target, and it starts empty so the first retry falls back to the start page.
     */
    private String lastTrustedUrl = "";
    /**
     * True between a main-frame failure and the next trusted navigation. While set, onPageFinished
     * does not hide the overlay for the load that failed.
     */
    private boolean mainFrameLoadFailed = false;
    private AlrarioUpdateCoordinator updateCoordinator;
    private AlrarioPermissionCoordinator permissionCoordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be called before super.onCreate().
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // System-bar icons are dark only for the Cliente role, matching its white surface; every
        // other role gets light icons over the navy color.
        boolean lightSystemBars = "Cliente".equalsIgnoreCase(BuildConfig.ROLE_NAME);
        nativeSurfaceColor = lightSystemBars ? Color.WHITE : 0xFF0B2D5B;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Turning off the forced contrast scrim (API 29+) keeps the transparent bars fully
        // transparent over the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(lightSystemBars);
            insetsController.setAppearanceLightNavigationBars(lightSystemBars);
        }
        // The notification channel is ensured before anything in this activity can start the
        // foreground service or show a notification.
        AlrarioMessagingService.ensureServiceChannel(this);
        // The listener routes the coordinator's own permission results into the same paths this
        // activity uses. A location grant resumes any pending safety tracking, and a notification
        // result is reported to the page, with a token sync on grant.
        permissionCoordinator = new AlrarioPermissionCoordinator(
                this,
                BuildConfig.ROLE_NAME,
                BuildConfig.FCM_CONFIGURED,
                new AlrarioPermissionCoordinator.Listener() {
                    @Override
                    public void onLocationResolved(boolean granted) {
                        if (granted) startPendingSafetyTrackingIfNeeded();
                    }

                    @Override
                    public void onNotificationResolved(boolean granted) {
                        dispatchPushStatus(granted ? "granted" : "denied");
                        if (granted) syncPushToken();
                    }
                }
        );

        // Content draws behind the system bars, so the listener below must pass the bar and cutout
        // sizes to the page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(nativeSurfaceColor);

        // Insets are tracked on the root container before the WebView is
        // created or attached.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (view, windowInsets) -> {
            // System bars and the display cutout are combined so that a notch wider than the
            // status bar still counts, since each edge takes the larger of the two.
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Device pixels become CSS pixels by dividing by density. For example, a 72 px status
            // bar at density 3.0 gives 24 CSS px. The floor of 1 means low-density screens never
            // get values larger than the raw pixels.
            float cssDensity = Math.max(1f, getResources().getDisplayMetrics().density);
            safeInsetTopCssPx = bars.top / cssDensity;
            safeInsetRightCssPx = bars.right / cssDensity;
            safeInsetBottomCssPx = bars.bottom / cssDensity;
            safeInsetLeftCssPx = bars.left / cssDensity;
            // The WebView stays edge-to-edge; the page consumes the safe
            // insets through CSS variables instead of native padding.
            view.setPadding(0, 0, 0, 0);
            applySystemInsetsToWebPage();
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });

        setContentView(rootContainer);
        // The WebView is created after setContentView so that it goes in at index 0 of a root that
        // is already attached.
        createAndAttachWebView();

        // Show the startup motion when the splash exits, and again after a
        // short delay as a fallback.
        splashScreen.setOnExitAnimationListener(provider -> {
            provider.remove();
            AlrarioStartupMotion.showIfNeeded(this, rootContainer);
        });
        // Both the splash exit listener and this delayed call invoke the same startup-motion
        // method, covering the case where the exit listener does not run.
        rootContainer.postDelayed(
                () -> AlrarioStartupMotion.showIfNeeded(this, rootContainer),
                700L);

        // Asks for a fresh inset pass so the listener runs at least once with the current bar
        // sizes.
        ViewCompat.requestApplyInsets(rootContainer);
        registerSystemBackHandler();
        updateCoordinator = new AlrarioUpdateCoordinator(this);
        updateCoordinator.checkOnLaunch();

        // On a fresh launch the URL comes from a referral link first, then from a push path, then
        // from the role's start page. On restore, the saved WebView history is kept, and a
        // referral or push intent replaces the page only if the intent carries one.
        if (savedInstanceState == null) {
            webView.loadUrl(resolveLaunchUrl(getIntent()));
        } else {
            webView.restoreState(savedInstanceState);
            String restoredUrl = resolveReferralUrl(getIntent());
            if (restoredUrl == null) restoredUrl = resolvePushUrl(getIntent());
            if (restoredUrl != null) webView.loadUrl(restoredUrl);
        }
    }

    private void registerSystemBackHandler() {
        // Android 13+ predictive back support. Android 12 and earlier continue
        // to use the framework's onBackPressed path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The callback is kept in a field so onDestroy can unregister it. Below API 33 the
            // same handler is reached through onBackPressed.
            backInvokedCallback = this::handleSystemBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backInvokedCallback
            );
        }
    }

    /**
     * The page gets the first chance to consume back through window.__alrarioHandleNativeBack. Only
     * a false, missing or throwing handler counts toward the double-press exit.
     */
    private void handleSystemBack() {
        WebView currentWebView = webView;
        if (currentWebView == null) {
            // Without a WebView, send the task to the background.
            moveTaskToBack(true);
            return;
        }
        // The script returns a boolean, so the callback receives the JSON text true or false. A
        // handler that is missing, returns a falsy value or throws yields false.
        currentWebView.evaluateJavascript(
                "(function(){try{return !!(window.__alrarioHandleNativeBack"
                        + "&&window.__alrarioHandleNativeBack());}catch(e){return false;}})();",
                result -> {
                    // Quotes are stripped, so a handler that returns the string "true" also counts
                    // as handled.
                    String normalized = String.valueOf(result).replace("\"", "").trim();
                    if ("true".equalsIgnoreCase(normalized)) {
                        lastUnhandledBackAt = 0L;
                        return;
                    }
                    // Worked example: an unhandled press at 10000 ms stores that time and shows a
                    // toast. A second press at 11500 ms is 1500 ms later, within 2000, so the task
                    // moves back. A press at 12500 ms instead starts a new first press.
                    long now = SystemClock.elapsedRealtime();
                    if (lastUnhandledBackAt > 0L
                            && now - lastUnhandledBackAt <= DOUBLE_BACK_EXIT_WINDOW_MS) {
                        lastUnhandledBackAt = 0L;
                        // Move to background instead of finishing the activity.
                        moveTaskToBack(true);
                    } else {
                        lastUnhandledBackAt = now;
                        Toast.makeText(this,
                                "Presiona Atrás nuevamente para salir de ViaRapida",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        // Unlike launch, no start-page fallback applies here, so an intent with neither a referral
        // nor a push path leaves the current page alone.
        String target = resolveReferralUrl(intent);
        if (target == null) target = resolvePushUrl(intent);
        if (target != null && webView != null) webView.loadUrl(target);
    }

    // Role-specific entry page.
    private String startUrl() {
        // The Rider role opens on the captain login path; every other role opens on the web app's
        // root.
        return "https://app.ridehail.example/" + ("Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME) ? "captain/login" : "");
    }

    private String resolveLaunchUrl(Intent intent) {
        String referral = resolveReferralUrl(intent);
        if (referral != null) return referral;
        String push = resolvePushUrl(intent);
        return push != null ? push : startUrl();
    }

    private String resolveReferralUrl(Intent intent) {
        // Referral links are honored only in the Cliente role.
        if (!"Cliente".equalsIgnoreCase(BuildConfig.ROLE_NAME) || intent == null) return null;
        Uri uri = intent.getData();
        // The link must be https on the exact expected host, with no user info and either no port
        // or 443. Anything else returns null, and the caller moves on to the push path or the
        // start page.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || !"ridehail.example".equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return null;
        }
        String path = uri.getPath();
        // The path must be exactly /r/ followed by 16 uppercase letters or digits. For example,
        // /r/ABCD1234EFGH5678 is accepted, while lowercase codes or extra segments are rejected.
        // Only the path is copied onto the app origin, so any query or fragment in the link is
        // dropped.
        return path != null && path.matches("/r/[A-Z0-9]{16}")
                ? "https://app.ridehail.example" + path
                : null;
    }

    /**
     * Builds an app URL from the "alrario_path" extra. The path must be absolute and same-host:
     * leading "/", not "//" (which would name another host), and no backslashes.
     */
    private String resolvePushUrl(Intent intent) {
        if (intent == null) return null;
        // A missing extra is treated as empty, which is rejected below.
        String requestedPath = (intent.getStringExtra("alrario_path") == null
                ? "" : intent.getStringExtra("alrario_path")).trim();
        // Example: "/user/trips" passes these checks, while "user/trips", "//other.host/x" and
        // "/a\b" all return null.
        if (requestedPath.isEmpty()
                || !requestedPath.startsWith("/")
                || requestedPath.startsWith("//")
                || requestedPath.contains("\\")) {
            return null;
        }
        boolean rider = "Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME);
        // Each role may only be sent into its own section: Rider paths must start with /captain/,
        // and every other role is limited to paths starting with /home or /user/.
        boolean allowed = rider
                ? requestedPath.startsWith("/captain/")
                : requestedPath.startsWith("/home") || requestedPath.startsWith("/user/");
        if (!allowed) return null;
        return "https://app.ridehail.example" + requestedPath;
    }

    /**
     * A null or unparsable URL throws inside parse or match and counts as untrusted.
     */
    private boolean isAlrarioUrl(String url) {
        try {
            return webOrigin.matches(Uri.parse(url));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void createAndAttachWebView() {
        if (rootContainer == null) return;
        WebView created = new WebView(this);
        created.setBackgroundColor(nativeSurfaceColor);
        webView = created;
        // Index 0 keeps a recreated WebView below the error overlay if the overlay already exists.
        rootContainer.addView(created, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // configureWebView reads the webView field, so the field must be assigned first.
        configureWebView();
    }

    private void destroyWebView(WebView victim) {
        if (victim == null) return;
        // Both clients are detached before destroy, so callbacks from the dying view cannot reach
        // the activity.
        try { victim.stopLoading(); } catch (Exception ignored) { }
        victim.setWebChromeClient(null);
        victim.setWebViewClient(null);
        if (rootContainer != null) rootContainer.removeView(victim);
        try { victim.destroy(); } catch (Exception ignored) { }
        // The field is cleared only when the destroyed view is the current one.
        if (victim == webView) webView = null;
    }

    private int dp(int value) {
        // Rounded to the nearest pixel; for example 28 dp at density 2.75 gives 77 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void ensureNativeErrorOverlay() {
        // The overlay is built once and reused; later failures only change its message and
        // visibility.
        if (errorOverlay != null || rootContainer == null) return;

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(dp(28), dp(28), dp(28), dp(28));
        overlay.setBackgroundColor(nativeSurfaceColor);

        TextView title = new TextView(this);
        title.setText("ViaRapida");
        title.setTextSize(22f);
        title.setGravity(Gravity.CENTER);
        title.setTextColor("Cliente".equalsIgnoreCase(BuildConfig.ROLE_NAME) ? 0xFF0B2D5B : Color.WHITE);
        overlay.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(this);
        // showNativeErrorState finds this view by its tag to change the text.
        message.setTag("alrario_native_error_message");
        message.setTextSize(15f);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(14), 0, dp(18));
        message.setTextColor("Cliente".equalsIgnoreCase(BuildConfig.ROLE_NAME) ? 0xFF374151 : 0xFFE2E8F0);
        overlay.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        retry.setText("Reintentar");
        retry.setOnClickListener(view -> retryFromNativeError());
        overlay.addView(retry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        errorOverlay = overlay;
        errorOverlay.setVisibility(View.GONE);
        // It is added after the WebView, so it draws on top. It starts hidden until a failure
        // shows it.
        rootContainer.addView(errorOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showNativeErrorState(String message) {
        ensureNativeErrorOverlay();
        // The flag stops onPageFinished from hiding the overlay when the failed load completes.
        mainFrameLoadFailed = true;
        if (webView != null) webView.setVisibility(View.GONE);
        if (errorOverlay instanceof LinearLayout) {
            LinearLayout overlay = (LinearLayout) errorOverlay;
            // Searches the overlay's children for the tagged message view and sets only that view.
            for (int index = 0; index < overlay.getChildCount(); index++) {
                View child = overlay.getChildAt(index);
                if (child instanceof TextView && "alrario_native_error_message".equals(child.getTag())) {
                    ((TextView) child).setText(message);
                    break;
                }
            }
        }
        if (errorOverlay != null) errorOverlay.setVisibility(View.VISIBLE);
    }

    private void hideNativeErrorState() {
        // mainFrameLoadFailed is left unchanged here; the callers and the next trusted page start
        // reset it.
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    private void retryFromNativeError() {
        // Retries the last trusted page, or the start page if none has loaded yet.
        String retryUrl = isAlrarioUrl(lastTrustedUrl) ? lastTrustedUrl : startUrl();
        mainFrameLoadFailed = false;
        // The WebView may be gone after recovery ran out of attempts, so a new one is built first.
        if (webView == null) createAndAttachWebView();
        hideNativeErrorState();
        if (webView != null) webView.loadUrl(retryUrl);
    }

    private void recoverWebView(String preferredUrl) {
        long now = SystemClock.elapsedRealtime();
        // Example: crashes at 0 s and 10 s each rebuild the WebView. A third at 20 s makes the
        // count 3, above the limit of 2, so the overlay is shown. A crash at 40 s opens a new
        // window with a count of 1.
        if (rendererRecoveryWindowStartedAt == 0L
                || now - rendererRecoveryWindowStartedAt > RENDERER_RECOVERY_WINDOW_MS) {
            rendererRecoveryWindowStartedAt = now;
            rendererRecoveryCount = 0;
        }
        rendererRecoveryCount++;
        // The crashed view is always destroyed, even when no new one will be built.
        destroyWebView(webView);
        if (rendererRecoveryCount > MAX_RENDERER_RECOVERIES) {
            showNativeErrorState(
                    "La aplicación necesita recargar su contenido. Pulsa Reintentar para continuar.");
            return;
        }
        // The URL to reload is checked again in order: the crashed page's URL, then the last
        // trusted URL, then the start page.
        String safeUrl = isAlrarioUrl(preferredUrl) ? preferredUrl
                : (isAlrarioUrl(lastTrustedUrl) ? lastTrustedUrl : startUrl());
        createAndAttachWebView();
        mainFrameLoadFailed = false;
        if (webView != null) webView.loadUrl(safeUrl);
    }

    private void configureWebView() {
        // This static call applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A wide viewport with overview mode off and text zoom fixed at 100 keeps the page's own
        // viewport and font sizes, unaffected by the system font scale.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(100);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Loading from file URLs is turned off, and so is cross-origin access from file pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // With multiple windows off, the page cannot open new windows; popups are not created.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // HTTPS pages never load insecure subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // The suffix carries the app version and role, so the server can tell app traffic apart
        // and know which role is asking.
        settings.setUserAgentString(settings.getUserAgentString() + " ALRARIO-APK/" + BuildConfig.VERSION_NAME + " " + BuildConfig.ROLE_NAME);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView, while first-party cookies keep the web
        // session.
        cookies.setAcceptThirdPartyCookies(webView, false);
        // The bridge and the document-start script are registered before any URL is loaded, so the
        // first page already has them.
        registerSecureNativeBridge();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // False lets the WebView load trusted-origin URLs itself; every other URL is
                // handled, or refused, by handleNavigation.
                return handleNavigation(request.getUrl().toString());
            }

            // Older WebView versions call only this string overload.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only trusted pages update the retry URL and clear the failure flag, so an
                // outside page never becomes the retry target.
                if (isAlrarioUrl(url)) {
                    lastTrustedUrl = url;
                    mainFrameLoadFailed = false;
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        // Without document-start script support, inject the
                        // bootstrap once navigation has started on a trusted
                        // origin.
                        view.evaluateJavascript(nativeBootstrapScript(), null);
                    }
                    applySystemInsetsToWebPage();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A load that failed is skipped, so the overlay stays up and lastTrustedUrl keeps
                // the previous page.
                if (isAlrarioUrl(url) && !mainFrameLoadFailed) {
                    lastTrustedUrl = url;
                    hideNativeErrorState();
                    // The same fallback injection as in onPageStarted, run again once the page has
                    // finished loading.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        view.evaluateJavascript(nativeBootstrapScript(), null);
                    }
                    applySystemInsetsToWebPage();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures such as images or scripts are ignored; only the top
                // document replaces the page with the overlay.
                if (request != null && request.isForMainFrame()) {
                    showNativeErrorState(
                            "No pudimos conectar con ViaRapida. Revisa tu conexión e inténtalo nuevamente.");
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Main-frame status codes of 400 and above show the overlay. For example, 503 does
                // and 302 does not.
                if (request != null
                        && request.isForMainFrame()
                        && errorResponse != null
                        && errorResponse.getStatusCode() >= 400) {
                    showNativeErrorState(
                            "ViaRapida no está disponible en este momento. Inténtalo nuevamente.");
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The crashed view's own URL is preferred; recoverWebView still checks whether it
                // is trusted before reloading it.
                String fallbackUrl = view == null ? lastTrustedUrl : view.getUrl();
                recoverWebView(fallbackUrl);
                // Returning true keeps the app process alive after the
                // renderer is gone.
                return true;
            }

            @Override
            public void onSafeBrowsingHit(
                    WebView view,
                    WebResourceRequest request,
                    int threatType,
                    SafeBrowsingResponse callback
            ) {
                // backToSafety(true) goes back from the blocked page and sends a report.
                if (callback != null) callback.backToSafety(true);
                if (request != null && request.isForMainFrame()) {
                    showNativeErrorState(
                            "Android bloqueó contenido no seguro. Pulsa Reintentar para volver a ViaRapida.");
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Untrusted origins are denied and the denial is not retained, so they get no
                // location.
                if (!isAlrarioUrl(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (hasLocationPermission()) {
                    // When Android permission is already granted, the trusted origin gets access,
                    // and retain=true lets the WebView remember it.
                    callback.invoke(origin, true, true);
                    return;
                }
                // Ask for Android location only when the trusted page requests it.
                requestLocationInContext(origin, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every other web permission request, such as camera or microphone, is denied on
                // the UI thread.
                runOnUiThread(request::deny);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still open is answered with null, so the earlier request resolves as
                // cancelled before the new callback replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                MainActivity.this.openFileChooser(params);
                return true;
            }
        });
    }

    private void registerSecureNativeBridge() {
        // One origin rule from webOrigin limits both the bootstrap script and the message channel.
        java.util.Set<String> allowedOrigins = java.util.Collections.singleton(webOrigin.originRule());
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The bootstrap string is built once here, so its pushPermissionState is the value at
            // registration time. The page can ask for the live state with getPushPermissionState.
            WebViewCompat.addDocumentStartJavaScript(webView, nativeBootstrapScript(), allowedOrigins);
        }
        // Without message-listener support no channel is created, and pages get no replies to any
        // action.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        WebViewCompat.addWebMessageListener(
                webView,
                "AlrarioNativeChannel",
                allowedOrigins,
                new WebViewCompat.WebMessageListener() {
                    @Override
                    public void onPostMessage(
                            WebView view,
                            WebMessageCompat message,
                            Uri sourceOrigin,
                            boolean isMainFrame,
                            JavaScriptReplyProxy replyProxy
                    ) {
                        // The frame and origin are checked again for each message. Subframes and
                        // other origins get UNTRUSTED_ORIGIN with an empty id.
                        if (!isMainFrame || !webOrigin.matches(sourceOrigin)) {
                            postNativeError(replyProxy, "", "UNTRUSTED_ORIGIN");
                            return;
                        }
                        if (message.getType() != WebMessageCompat.TYPE_STRING || message.getData() == null) {
                            postNativeError(replyProxy, "", "INVALID_MESSAGE");
                            return;
                        }
                        try {
                            // The expected envelope looks like
                            // {"id":"7","action":"getAppVersion","payload":{}}. A missing payload
                            // becomes an empty object.
                            JSONObject envelope = new JSONObject(message.getData());
                            String action = envelope.optString("action", "").trim();
                            String id = envelope.optString("id", "").trim();
                            JSONObject payload = envelope.optJSONObject("payload");
                            if (payload == null) payload = new JSONObject();
                            if (id.isEmpty() || action.isEmpty()) {
                                postNativeError(replyProxy, id, "INVALID_MESSAGE");
                                return;
                            }
                            dispatchNativeAction(action, payload, replyProxy, id);
                        } catch (Exception ignored) {
                            postNativeError(replyProxy, "", "INVALID_JSON");
                        }
                    }
                }
        );
    }

    private void applySystemInsetsToWebPage() {
        final WebView target = webView;
        // Nothing is done while no WebView exists; the listener's first run in onCreate comes
        // before the WebView is created.
        if (target == null) return;

        // Expose the current system-bar and display-cutout insets to the page
        // as CSS variables and a custom event.
        String topCssPx = String.format(java.util.Locale.US, "%.2fpx", safeInsetTopCssPx);
        String rightCssPx = String.format(java.util.Locale.US, "%.2fpx", safeInsetRightCssPx);
        String bottomCssPx = String.format(java.util.Locale.US, "%.2fpx", safeInsetBottomCssPx);
        String leftCssPx = String.format(java.util.Locale.US, "%.2fpx", safeInsetLeftCssPx);
        String inject = "(function(){var r=document.documentElement;if(!r)return;"
                + "r.style.setProperty('--alrario-safe-top','" + topCssPx + "');"
                + "r.style.setProperty('--alrario-safe-right','" + rightCssPx + "');"
                + "r.style.setProperty('--alrario-safe-bottom','" + bottomCssPx + "');"
                + "r.style.setProperty('--alrario-safe-left','" + leftCssPx + "');"
                + "window.__ALRARIO_SYSTEM_INSETS__={top:'" + topCssPx + "',"
                + "right:'" + rightCssPx + "',bottom:'" + bottomCssPx + "',"
                + "left:'" + leftCssPx + "'};"
                + "window.dispatchEvent(new CustomEvent('alrario:system-insets',"
                + "{detail:window.__ALRARIO_SYSTEM_INSETS__}));})();";
        // Posted to the view and checked against the current field, so a WebView replaced in the
        // meantime never runs the script.
        target.post(() -> {
            if (target == webView) target.evaluateJavascript(inject, null);
        });
    }

    private String nativeBootstrapScript() {
        try {
            JSONObject bootstrap = new JSONObject();
            // The capability map tells the page which actions dispatchNativeAction accepts.
            bootstrap.put("bridgeVersion", 1);
            JSONObject capabilities = new JSONObject();
            capabilities.put("push.prepare", true);
            capabilities.put("push.syncToken", true);
            capabilities.put("push.requestPermission", true);
            capabilities.put("rideSafety.start", true);
            capabilities.put("rideSafety.stop", true);
            capabilities.put("app.updateCheck", true);
            capabilities.put("external.open", true);
            capabilities.put("identity.appVersion", true);
            capabilities.put("identity.role", true);
            capabilities.put("identity.tenantKey", true);
            capabilities.put("startup.motion", true);
            capabilities.put("push.permissionState", true);
            capabilities.put("auth.googleSignIn",
                    !GOOGLE_SERVER_CLIENT_ID.isEmpty());
            bootstrap.put("capabilities", capabilities);
            bootstrap.put("appVersion", BuildConfig.VERSION_NAME);
            bootstrap.put("role", BuildConfig.ROLE_NAME);
            bootstrap.put("tenantKey", BuildConfig.TENANT_KEY);
            bootstrap.put("startupMotion",
                    AlrarioStartupMotion.isNativeMotionAvailable());
            bootstrap.put("pushPermissionState", currentPushPermissionState());
            // Native code provides the inset values; the page keeps ownership
            // of how they are applied.
            bootstrap.put("systemInsetsOwnedByNative", false);
            bootstrap.put("systemInsetsProvidedByNative", true);
            // Object.freeze stops the page from reassigning the bootstrap object's top-level
            // properties.
            return "window.__ALRARIO_NATIVE_BOOTSTRAP__=Object.freeze(" + bootstrap.toString() + ");";
        } catch (Exception ignored) {
            // Minimal valid bootstrap if the JSON cannot be built.
            return "window.__ALRARIO_NATIVE_BOOTSTRAP__=Object.freeze({bridgeVersion:1,capabilities:{}});";
        }
    }

    private void dispatchNativeAction(
            String action,
            JSONObject payload,
            JavaScriptReplyProxy replyProxy,
            String messageId
    ) {
        // Most actions schedule work on the UI thread and reply ok:true at once, so success means
        // the action was accepted, not that it finished. Results arrive later as window events
        // such as alrario-push-status. googleSignIn is the one case that replies only from its
        // completion callback.
        switch (action) {
            case "preparePush":
                runOnUiThread(() -> {
                    maybeAskNotificationPermission();
                    syncPushToken();
                });
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "syncPushToken":
                runOnUiThread(this::syncPushToken);
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "startRideSafetyTracking":
                // The flag is set first so that, if location is missing or the start is rejected,
                // a later grant or onResume can still start tracking.
                runOnUiThread(() -> {
                    pendingSafetyTrackingStart = true;
                    startPendingSafetyTrackingIfNeeded();
                });
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "stopRideSafetyTracking":
                runOnUiThread(() -> {
                    // Clearing the flag also stops a start that was still waiting from happening
                    // later.
                    pendingSafetyTrackingStart = false;
                    stopService(new Intent(this, RideSafetyLocationService.class));
                });
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "requestPushPermission":
                // true marks the request as coming from the page, which lets a permanently denied
                // state open the settings dialog.
                runOnUiThread(() -> requestNotificationPermission(true));
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "getPushPermissionState":
                postNativeSuccess(replyProxy, messageId, currentPushPermissionState());
                break;
            case "checkForAppUpdate":
                runOnUiThread(() -> {
                    if (updateCoordinator != null) updateCoordinator.checkNow();
                });
                postNativeSuccess(replyProxy, messageId, true);
                break;
            case "getAppVersion":
                postNativeSuccess(replyProxy, messageId, BuildConfig.VERSION_NAME);
                break;
            case "getNativeRole":
                postNativeSuccess(replyProxy, messageId, BuildConfig.ROLE_NAME);
                break;
            case "getTenantKey":
                postNativeSuccess(replyProxy, messageId, BuildConfig.TENANT_KEY);
                break;
            case "hasNativeStartupMotion":
                postNativeSuccess(replyProxy, messageId,
                        AlrarioStartupMotion.isNativeMotionAvailable());
                break;
            case "googleSignIn":
                // A nonce is required; the page supplies it so its server can check it against the
                // returned ID token.
                String nonce = payload.optString("nonce", "").trim();
                if (nonce.isEmpty()) {
                    postNativeError(replyProxy, messageId, "INVALID_PAYLOAD");
                    break;
                }
                if (GOOGLE_SERVER_CLIENT_ID.isEmpty()) {
                    postNativeError(replyProxy, messageId, "GOOGLE_AUTH_NOT_CONFIGURED");
                    break;
                }
                // No reply is posted here; startGoogleSignIn replies through the same proxy and id
                // when the credential flow ends.
                runOnUiThread(() -> startGoogleSignIn(nonce, replyProxy, messageId));
                break;
            case "openExternalUrl":
                String target = payload.optString("url", "").trim();
                if (target.isEmpty()) {
                    postNativeError(replyProxy, messageId, "INVALID_PAYLOAD");
                    break;
                }
                // The URL goes through the same scheme rules as page links. A trusted-origin URL
                // returns false there, so nothing is opened, yet the page still gets ok:true.
                runOnUiThread(() -> handleNavigation(target));
                postNativeSuccess(replyProxy, messageId, true);
                break;
            default:
                postNativeError(replyProxy, messageId, "UNSUPPORTED_ACTION");
        }
    }

    private void startGoogleSignIn(String nonce, JavaScriptReplyProxy replyProxy, String messageId) {
        try {
            // Any earlier request still running is cancelled, so only one sign-in is in flight at
            // a time.
            CancellationSignal previous = activeGoogleCancellationSignal;
            if (previous != null) {
                try {
                    previous.cancel();
                } catch (Exception ignored) {
                }
            }
            CancellationSignal cancellationSignal = new CancellationSignal();
            activeGoogleCancellationSignal = cancellationSignal;

            // All Google accounts on the device are offered, not only previously authorized ones,
            // and one is never picked automatically.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
                    .setNonce(nonce)
                    .setAutoSelectEnabled(false)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            CredentialManager credentialManager =
                    CredentialManager.create(this);
            // The main executor delivers the result and error callbacks on the UI thread.
            credentialManager.getCredentialAsync(
                    this,
                    request,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(this),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // The field is cleared only if no newer request has replaced this one.
                            if (activeGoogleCancellationSignal == cancellationSignal) {
                                activeGoogleCancellationSignal = null;
                            }
                            try {
                                Credential credential = result.getCredential();
                                // Only a Google ID token credential is accepted; the page receives
                                // {"idToken": "..."} as its result.
                                if (credential instanceof CustomCredential
                                        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                                    GoogleIdTokenCredential googleCredential =
                                            GoogleIdTokenCredential.createFrom(credential.getData());
                                    JSONObject tokenPayload = new JSONObject();
                                    tokenPayload.put("idToken", googleCredential.getIdToken());
                                    postNativeSuccess(replyProxy, messageId, tokenPayload);
                                    return;
                                }
                                postNativeError(replyProxy, messageId, "GOOGLE_CREDENTIAL_UNSUPPORTED");
                            } catch (Exception ignored) {
                                postNativeError(replyProxy, messageId, "GOOGLE_CREDENTIAL_INVALID");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            if (activeGoogleCancellationSignal == cancellationSignal) {
                                activeGoogleCancellationSignal = null;
                            }
                            Log.e("ALRARIO_AUTH", "Google CredentialManager error: " + error.getClass().getName() + " - " + error.getMessage(), error);
                            // Each error type maps to its own code the page can branch on. A
                            // request cancelled because a newer one started also reports
                            // GOOGLE_SIGN_IN_CANCELLED for its own id.
                            if (error instanceof GetCredentialCancellationException) {
                                postNativeError(replyProxy, messageId, "GOOGLE_SIGN_IN_CANCELLED");
                            } else if (error instanceof NoCredentialException) {
                                postNativeError(replyProxy, messageId, "GOOGLE_SIGN_IN_NO_CREDENTIALS");
                            } else if (error instanceof GetCredentialInterruptedException) {
                                postNativeError(replyProxy, messageId, "GOOGLE_SIGN_IN_INTERRUPTED");
                            } else {
                                postNativeError(replyProxy, messageId, "GOOGLE_SIGN_IN_CANCELLED_OR_FAILED");
                            }
                        }
                    }
            );
        } catch (Exception ignored) {
            // A failure while building or starting the request is reported as
            // GOOGLE_SIGN_IN_FAILED.
            postNativeError(replyProxy, messageId, "GOOGLE_SIGN_IN_FAILED");
        }
    }

    private String currentPushPermissionState() {
        // Before API 33 notifications need no runtime permission, so the state is always granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
    }


    private void postNativeSuccess(JavaScriptReplyProxy replyProxy, String messageId, Object result) {
        // Replies are always posted from the UI thread. The reply has the form
        // {"id":"7","ok":true,"result":...}, and a null result is sent as JSON null.
        runOnUiThread(() -> {
            try {
                JSONObject response = new JSONObject();
                response.put("id", messageId == null ? "" : messageId);
                response.put("ok", true);
                response.put("result", result == null ? JSONObject.NULL : result);
                replyProxy.postMessage(response.toString());
            } catch (Exception e) {
                Log.e("ALRARIO_AUTH", "Failed to postNativeSuccess for id: " + messageId, e);
            }
        });
    }

    /**
     * Error replies have the form {"id":"7","ok":false,"error":"CODE"}. A null id becomes "" and a
     * null code becomes NATIVE_ERROR.
     */
    private void postNativeError(JavaScriptReplyProxy replyProxy, String messageId, String errorCode) {
        runOnUiThread(() -> {
            try {
                JSONObject response = new JSONObject();
                response.put("id", messageId == null ? "" : messageId);
                response.put("ok", false);
                response.put("error", errorCode == null ? "NATIVE_ERROR" : errorCode);
                replyProxy.postMessage(response.toString());
            } catch (Exception e) {
                Log.e("ALRARIO_AUTH", "Failed to postNativeError for id: " + messageId + ", error: " + errorCode, e);
            }
        });
    }

    private void maybeAskNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The automatic prompt is shown at most once per install. The flag is saved before the
        // dialog, so dismissing it still counts.
        if (preferences.getBoolean("push_prompt_seen", false)) return;
        preferences.edit().putBoolean("push_prompt_seen", true).apply();
        // false keeps this automatic path away from the settings dialog; only page-initiated
        // requests can get it.
        requestNotificationPermission(false);
    }

    private void requestNotificationPermission(boolean fromSiteAction) {
        // Before API 33 there is nothing to ask for, so the page is told granted and the token is
        // synced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            dispatchPushStatus("granted");
            syncPushToken();
            return;
        }

        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            dispatchPushStatus("granted");
            syncPushToken();
            return;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Android shows no rationale either before the first request or after a permanent denial.
        // The saved flag tells these cases apart, so denial is assumed only after at least one
        // earlier request.
        boolean permanentlyDenied = preferences.getBoolean("notification_permission_requested_once", false)
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        if (fromSiteAction && permanentlyDenied) {
            showPermissionSettingsDialog(
                    "Notificaciones desactivadas",
                    "Android ya no mostrará el permiso automáticamente. Abre la configuración de ViaRapida y activa Notificaciones para recibir solicitudes, mensajes y cambios del servicio.",
                    () -> dispatchPushStatus("denied")
            );
            return;
        }

        String reason = "Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME)
                ? "ViaRapida puede avisarte cuando tengas un nuevo servicio o un mensaje de tu cliente, incluso si la app está en segundo plano."
                : "ViaRapida puede avisarte cuando un Rider sea asignado o te envíe un mensaje, incluso si la app está en segundo plano.";
        // The explanation dialog comes before the system prompt. "Ahora no" or cancelling reports
        // denied. "Activar" saves the request flag, then asks Android, and the answer arrives in
        // onRequestPermissionsResult.
        new AlertDialog.Builder(this)
                .setTitle("Activa las notificaciones")
                .setMessage(reason + " Puedes cambiar este permiso posteriormente desde Android.")
                .setNegativeButton("Ahora no", (dialog, which) -> dispatchPushStatus("denied"))
                .setPositiveButton("Activar", (dialog, which) -> {
                    preferences.edit().putBoolean("notification_permission_requested_once", true).apply();
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
                })
                .setOnCancelListener(dialog -> dispatchPushStatus("denied"))
                .show();
    }

    /**
     * A random UUID is created on first use and stored; it stays the same until the app's data is
     * cleared.
     */
    private String installationId() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        String existing = preferences.getString("installation_id", "");
        if (!existing.isEmpty()) return existing;
        String created = UUID.randomUUID().toString();
        preferences.edit().putString("installation_id", created).apply();
        return created;
    }

    private void syncPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task or a null or blank token is reported to the page as token_error, not
            // as a token.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().trim().isEmpty()) {
                dispatchPushStatus("token_error");
                return;
            }
            dispatchPushToken(task.getResult());
        });
    }

    /**
     * The push token is sent together with the app ID, version and installation ID, so the server
     * can tie the token to this install.
     */
    private void dispatchPushToken(String token) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("token", token);
            detail.put("appId", BuildConfig.APPLICATION_ID);
            detail.put("appVersion", BuildConfig.VERSION_NAME);
            detail.put("deviceId", installationId());
            evaluateEvent("alrario-push-token", detail);
        } catch (Exception ignored) {
        }
    }

    private void dispatchPushStatus(String state) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("state", state);
            detail.put("configured", BuildConfig.FCM_CONFIGURED);
            evaluateEvent("alrario-push-status", detail);
        } catch (Exception ignored) {
        }
    }

    /**
     * The event is dropped when no WebView exists.
     */
    private void evaluateEvent(String eventName, JSONObject detail) {
        WebView target = webView;
        if (target == null) return;
        // JSONObject.quote escapes the event name, and the JSON detail is also a valid JavaScript
        // object literal. Example: window.dispatchEvent(new
        // CustomEvent("alrario-push-status",{detail:{"state":"granted","configured":true}})).
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ",{detail:" + detail.toString() + "}));";
        target.post(() -> target.evaluateJavascript(script, null));
    }

    private void requestLocationInContext(String origin, GeolocationPermissions.Callback callback) {
        // The callback is stored before any dialog, so every way out of the flow can answer it
        // through denyPendingLocation or the permission result.
        pendingGeoOrigin = origin;
        pendingGeoCallback = callback;
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean askedOnce = preferences.getBoolean("location_permission_requested_once", false);
        boolean showCoarse = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean showFine = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same permanence rule as for notifications: asked before, no rationale for either
        // permission, and still no access. In that case only the settings dialog can help.
        if (askedOnce && !showCoarse && !showFine && !hasLocationPermission()) {
            showPermissionSettingsDialog(
                    "Ubicación desactivada",
                    "Android ya no mostrará el permiso automáticamente. Abre la configuración de ViaRapida y habilita Ubicación. Después vuelve a intentar esta función.",
                    this::denyPendingLocation
            );
            return;
        }

        String context = "Rider".equalsIgnoreCase(BuildConfig.ROLE_NAME)
                ? "ViaRapida Rider usa tu ubicación mientras la app está en uso para mostrarte en el mapa, calcular cercanía a solicitudes y acompañar un servicio activo. Android puede permitirte elegir ubicación aproximada o precisa. No solicitamos ubicación permanente en segundo plano en esta versión."
                : "ViaRapida Cliente usa tu ubicación cuando eliges funciones como usar mi ubicación para el punto de recojo o destino y durante funciones de seguridad del servicio. Puedes continuar sin otorgarla y escribir o seleccionar una dirección manualmente.";
        new AlertDialog.Builder(this)
                .setTitle("Permiso de ubicación")
                .setMessage(context)
                .setNegativeButton("Ahora no", (dialog, which) -> denyPendingLocation())
                .setPositiveButton("Continuar", (dialog, which) -> {
                    preferences.edit().putBoolean("location_permission_requested_once", true).apply();
                    // Coarse and fine are requested together, so Android can let the user choose
                    // approximate or precise location.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                })
                .setOnCancelListener(dialog -> denyPendingLocation())
                .show();
    }

    private void denyPendingLocation() {
        // The WebView callback is answered with a denial, without retaining it, and then both
        // pending fields are cleared so it is never answered twice.
        if (pendingGeoCallback != null && pendingGeoOrigin != null) {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private boolean handleNavigation(String url) {
        // Blank URLs are swallowed: true means the WebView does not load them.
        if (url == null || url.trim().isEmpty()) return true;

        Uri target = Uri.parse(url.trim());
        // False keeps trusted-origin pages inside the WebView; every later branch returns true, so
        // no other origin loads in it.
        if (webOrigin.matches(target)) return false;
        if (webOrigin.isBlockedScheme(target)) {
            Toast.makeText(this, "Este tipo de enlace fue bloqueado por seguridad.", Toast.LENGTH_SHORT).show();
            return true;
        }

        String scheme = target.getScheme();
        // A URL with no scheme, such as a bare relative path, is blocked without notice.
        if (scheme == null) return true;
        scheme = scheme.toLowerCase(java.util.Locale.US);

        // Only these schemes are handed to outside apps. For example, tel: opens the dialer, https
        // on another host opens the browser, and http: is blocked with a toast.
        if (!"https".equals(scheme)
                && !"geo".equals(scheme)
                && !"google.navigation".equals(scheme)
                && !"waze".equals(scheme)
                && !"market".equals(scheme)
                && !"mailto".equals(scheme)
                && !"tel".equals(scheme)) {
            Toast.makeText(this, "Este tipo de enlace fue bloqueado por seguridad.", Toast.LENGTH_SHORT).show();
            return true;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "No hay una aplicacion disponible para abrir este enlace.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Either precise or approximate access counts as having location.
     */
    boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startPendingSafetyTrackingIfNeeded() {
        // Both a pending request and some location access are required; otherwise the call does
        // nothing and the request, if any, stays pending.
        if (!pendingSafetyTrackingStart || !hasLocationPermission()) return;
        // Reads the cookies the WebView holds for the app origin; an absent cookie is sent as an
        // empty string.
        String cookie = CookieManager.getInstance().getCookie("https://app.ridehail.example");
        Intent intent = new Intent(this, RideSafetyLocationService.class);
        // Hand the web-session cookie to the tracking service.
        intent.putExtra(RideSafetyLocationService.EXTRA_COOKIE, cookie == null ? "" : cookie);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // The request is cleared only after the start call returned without an exception.
            pendingSafetyTrackingStart = false;
        } catch (SecurityException blocked) {
            // Keep the request pending so that onResume can retry it.
            pendingSafetyTrackingStart = true;
            Log.w("AlrarioSafety", "FGS_START_REJECTED: SecurityException, "
                    + "foreground=" + activityResumed);
            Toast.makeText(this,
                    "Activa la ubicación para usar el seguimiento de seguridad.",
                    Toast.LENGTH_LONG).show();
        } catch (IllegalStateException deferred) {
            pendingSafetyTrackingStart = true;
            String reason = deferred.getClass().getSimpleName();
            // The subclass is named only on API 31+, where that class exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && deferred instanceof ForegroundServiceStartNotAllowedException) {
                reason = "ForegroundServiceStartNotAllowedException";
            }
            Log.w("AlrarioSafety", "FGS_START_REJECTED: "
                    + reason + ", foreground=" + activityResumed);
        }
    }

    private void showPermissionSettingsDialog(String title, String message, Runnable onDismiss) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    // onDismiss runs on every way out of the dialog, including the positive button
                    // through finally. The caller's pending request is therefore always resolved,
                    // even when the settings screen opens.
                    if (onDismiss != null) onDismiss.run();
                })
                .setPositiveButton("Abrir configuración", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The flag is set before startActivity, so onResume knows to re-read the
                        // notification permission on return.
                        permissionSettingsOpened = true;
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(this, "No se pudo abrir la configuración de Android.", Toast.LENGTH_LONG).show();
                    } finally {
                        if (onDismiss != null) onDismiss.run();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    private void openFileChooser(WebChromeClient.FileChooserParams params) {
        // The intent from the WebView already carries the page's accept types; CATEGORY_OPENABLE
        // limits it to content that can be opened as a stream.
        Intent chooser = params.createIntent();
        chooser.addCategory(Intent.CATEGORY_OPENABLE);
        // Reset first so a stale camera URI from an earlier chooser can never be returned.
        pendingCameraUri = null;

        Intent camera = null;
        if (acceptsImages(params.getAcceptTypes())) {
            try {
                camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is offered only if an app can handle the capture intent. The photo
                // goes to a new app-owned file shared through this app's FileProvider authority
                // with read and write grants.
                if (camera.resolveActivity(getPackageManager()) != null) {
                    File imageFile = createImageFile();
                    pendingCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    camera = null;
                }
            } catch (Exception ignored) {
                // Any failure while creating the file or URI drops the camera option, and the
                // chooser still opens.
                camera = null;
                pendingCameraUri = null;
            }
        }

        Intent selector = Intent.createChooser(chooser, "Seleccionar archivo");
        // The camera appears as an extra option next to the content pickers.
        if (camera != null) selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        try {
            startActivityForResult(selector, REQUEST_FILE);
        } catch (ActivityNotFoundException ignored) {
            // With no app to handle the chooser, the WebView callback is answered with null, so
            // the page's file input does not wait forever.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = null;
            Toast.makeText(this, "No se encontro una aplicacion para seleccionar archivos.", Toast.LENGTH_LONG).show();
        }
    }

    private boolean acceptsImages(String[] types) {
        if (types == null || types.length == 0) return true;
        for (String type : types) {
            if (type == null || type.trim().isEmpty() || type.startsWith("image/") || "*/*".equals(type)) {
                return true;
            }
        }
        return false;
    }

    private File createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new Date());
        File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Falls back to internal cache when app-specific external storage is unavailable.
        if (directory == null) directory = getCacheDir();
        // createTempFile adds random characters to the name, so two photos taken in the same
        // second still get different files.
        return File.createTempFile("PHOTO_" + timestamp + "_", ".jpg", directory);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update coordinator gets the first look and consumes its own request codes.
        if (updateCoordinator != null && updateCoordinator.onActivityResult(requestCode, resultCode)) return;

        if (requestCode != REQUEST_FILE || fileCallback == null) return;
        Uri[] result = null;
        // A data URI from a picker wins; otherwise a successful result uses the camera file. A
        // cancelled chooser returns null.
        if (resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            } else if (pendingCameraUri != null) {
                result = new Uri[]{pendingCameraUri};
            }
        }
        // The callback is answered exactly once and both fields are cleared, ready for the next
        // chooser.
        fileCallback.onReceiveValue(result);
        fileCallback = null;
        pendingCameraUri = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission coordinator's own request codes end here.
        if (permissionCoordinator != null && permissionCoordinator.onRequestPermissionsResult(requestCode)) return;

        if (requestCode == REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // The grant is read from the current permission state rather than grantResults, so
            // approximate-only access counts as granted. The same value is used for allow and
            // retain.
            boolean granted = hasLocationPermission();
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, granted);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            if (granted) startPendingSafetyTrackingIfNeeded();
        } else if (requestCode == REQUEST_NOTIFICATIONS) {
            // The grant is read from the live permission, and the page receives the same status
            // event as the other notification paths.
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            dispatchPushStatus(granted ? "granted" : "denied");
            if (granted) syncPushToken();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || permissionCoordinator == null || webView == null) return;
        // Waits 900 ms and checks focus again, so the onboarding is shown only if the window still
        // has focus and no dialog or system prompt has taken it.
        webView.postDelayed(() -> {
            if (permissionCoordinator != null && hasWindowFocus()) {
                permissionCoordinator.maybeShowFirstRunOnboarding();
            }
        }, 900L);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history is saved before super, so onCreate can restore it from the same
        // bundle.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (webView != null) webView.onResume();
        if (updateCoordinator != null) updateCoordinator.onResume();
        // Retries a safety-tracking start deferred by a background-start or permission rejection,
        // now that the activity is in the foreground.
        if (hasLocationPermission()) startPendingSafetyTrackingIfNeeded();
        // The user may have come back from the settings screen, so the current notification state
        // is reported once and the token is synced if it is granted.
        if (permissionSettingsOpened) {
            permissionSettingsOpened = false;
            boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            dispatchPushStatus(granted ? "granted" : "denied");
            if (granted) syncPushToken();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the coordinator and the WebView's timers and media before super.
        activityResumed = false;
        if (updateCoordinator != null) updateCoordinator.onPause();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A sign-in still in flight is cancelled so its callback does not post into a destroyed
        // WebView.
        CancellationSignal googleCancellation = activeGoogleCancellationSignal;
        if (googleCancellation != null) {
            try {
                googleCancellation.cancel();
            } catch (Exception ignored) {
            }
            activeGoogleCancellationSignal = null;
        }
        if (updateCoordinator != null) {
            updateCoordinator.destroy();
            updateCoordinator = null;
        }
        permissionCoordinator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && backInvokedCallback != null) {
            // Unregistered so the dispatcher no longer holds the handler after destroy.
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        // Destroyed last, after its clients are detached, and then the view references are
        // dropped.
        destroyWebView(webView);
        errorOverlay = null;
        rootContainer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Before API 33, the back key arrives here and goes through the same page-first logic as
        // the predictive-back callback.
        handleSystemBack();
    }
}
