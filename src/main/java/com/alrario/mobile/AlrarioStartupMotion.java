/*
 * Shows a full-screen branded overlay inside a host FrameLayout at startup, then removes it after
 * a short animation. showIfNeeded checks a process-wide flag, so only the first accepted call in a
 * process shows anything. show then picks a client or rider variant from the build role. Each
 * variant either plays an animated layout whose staggered AnimatorSets all finish within TOTAL_MS,
 * ending in a fade that calls removeOverlay, or, when system animations are off, shows a static
 * layout that is removed after a short delay. The overlay field holds the one view that
 * removeOverlay detaches.
 */
package com.alrario.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class AlrarioStartupMotion {
    private static final int ORANGE = Color.rgb(0xFF, 0x68, 0x00);
    private static final int NAVY = Color.rgb(0x0B, 0x2D, 0x5B);
    /**
     * Total length of the animated variant: the fade-out starts at TOTAL_MS - 120 and lasts 120
     * ms, so the overlay is gone at 1700 ms. The reduced-motion path does not use this value.
     */
    private static final long TOTAL_MS = 1700L;
    /**
     * Static, so it survives activity recreation within the same process; it is read and written
     * only inside the synchronized showIfNeeded.
     */
    private static boolean shownThisProcess = false;

    private final Activity activity;
    private final FrameLayout host;
    /**
     * Set by whichever show path runs and cleared by removeOverlay, so a second removal request
     * finds null and does nothing.
     */
    private View overlay;

    private AlrarioStartupMotion(final Activity activity, final FrameLayout host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Synchronized on the class, so two callers cannot both see the flag as false. Adding views
     * means the call must come from the UI thread.
     */
    static synchronized void showIfNeeded(final Activity activity, final FrameLayout host) {
        if (activity == null || host == null || activity.isFinishing() || shownThisProcess) return;
        // The flag is set before show runs, so an exception during show still counts as shown and
        // is not retried.
        shownThisProcess = true;
        new AlrarioStartupMotion(activity, host).show();
    }

    private void show() {
        if (isClientRole()) {
            showClientBrandMotion();
        } else {
            showRiderBrandMotion();
        }
    }

    private boolean isClientRole() {
        // Case-insensitive match; any other role name, not only a rider one, gets the rider
        // variant.
        return "Cliente".equalsIgnoreCase(BuildConfig.ROLE_NAME);
    }

    private void showClientBrandMotion() {
        // The reduced-motion decision is made before any view is built, so only one of the two
        // layouts is ever attached.
        if (isAnimationDisabled()) {
            showReducedMotion(true);
            return;
        }
        showRoleBrandMotion(
            true,
            ORANGE,
            R.drawable.motoyaa_client_startup_symbol,
            "Cliente",
            "Pide. Compra. Envía."
        );
    }

    private void showRiderBrandMotion() {
        if (isAnimationDisabled()) {
            showReducedMotion(false);
            return;
        }
        showRoleBrandMotion(
            false,
            NAVY,
            R.drawable.motoyaa_rider_startup_symbol,
            "Rider",
            "Entrega, gana, avanza."
        );
    }

    private void showRoleBrandMotion(
        final boolean client,
        final int backgroundColor,
        final int symbolRes,
        final String title,
        final String tagline
    ) {
        final FrameLayout root = new FrameLayout(activity);
        // A clickable, focusable root swallows touches and focus, so the views underneath cannot
        // be used while the overlay is up; accessibility services skip the root and everything
        // inside it.
        root.setClickable(true);
        root.setFocusable(true);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.setBackgroundColor(backgroundColor);
        // Stored before the view is attached, so removeOverlay can find it as soon as the
        // animation listener fires.
        overlay = root;
        host.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        final FrameLayout card = new FrameLayout(activity);
        // Screen width minus 40 dp, clamped to 280–360 dp. At density 2 on a 720 px screen: 720 -
        // 80 = 640, max(560, 640) = 640, min(720, 640) = 640 px. On a 500 px screen: 500 - 80 =
        // 420 is raised to 560, so the card is wider than the screen margins.
        final int cardWidth = Math.min(dp(360), Math.max(dp(280), activity.getResources().getDisplayMetrics().widthPixels - dp(40)));
        final FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(cardWidth, dp(390), Gravity.CENTER);
        root.addView(card, cardParams);

        final ImageView symbol = image(symbolRes, ImageView.ScaleType.FIT_CENTER);
        final int symbolSize = dp(client ? 170 : 184);
        final FrameLayout.LayoutParams symbolParams = new FrameLayout.LayoutParams(symbolSize, symbolSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        symbolParams.topMargin = dp(32);
        card.addView(symbol, symbolParams);

        final ImageView wordmark = image(
            client ? R.drawable.motoyaa_wordmark_color : R.drawable.motoyaa_wordmark_inverse,
            ImageView.ScaleType.CENTER_INSIDE
        );
        wordmark.setContentDescription("MOTOYAA");
        // Only the client variant, on the orange background, gives the colour wordmark a nearly
        // opaque white rounded backing with padding.
        if (client) {
            final GradientDrawable wordmarkBg = new GradientDrawable();
            wordmarkBg.setColor(Color.argb(246, 255, 255, 255));
            wordmarkBg.setCornerRadius(dp(16));
            wordmark.setBackground(wordmarkBg);
            wordmark.setPadding(dp(16), dp(8), dp(16), dp(8));
        }
        final FrameLayout.LayoutParams wordmarkParams = new FrameLayout.LayoutParams(dp(292), dp(72), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wordmarkParams.topMargin = dp(210);
        card.addView(wordmark, wordmarkParams);

        // Sizes are dp() results passed as raw pixels, because label uses COMPLEX_UNIT_PX. Text
        // therefore scales with screen density but ignores the user's font-scale setting.
        final TextView titleView = label(title, dp(22), Typeface.BOLD, client ? NAVY : Color.WHITE);
        final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(38), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleParams.topMargin = dp(274);
        titleParams.leftMargin = dp(12);
        titleParams.rightMargin = dp(12);
        card.addView(titleView, titleParams);

        final TextView taglineView = label(tagline, dp(16), Typeface.NORMAL, Color.WHITE);
        // Matches the 0.94 end value of the tagline fade-in, so the resting alpha is the same
        // before and after the animation.
        taglineView.setAlpha(0.94f);
        final FrameLayout.LayoutParams taglineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        taglineParams.topMargin = dp(308);
        taglineParams.leftMargin = dp(12);
        taglineParams.rightMargin = dp(12);
        card.addView(taglineView, taglineParams);

        final View accent = new View(activity);
        final GradientDrawable accentBg = new GradientDrawable();
        accentBg.setColor(client ? Color.argb(230, 255, 255, 255) : ORANGE);
        accentBg.setCornerRadius(dp(4));
        accent.setBackground(accentBg);
        final FrameLayout.LayoutParams accentParams = new FrameLayout.LayoutParams(dp(112), dp(4), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        accentParams.topMargin = dp(354);
        card.addView(accent, accentParams);

        final View endpoint = new View(activity);
        final GradientDrawable endpointBg = new GradientDrawable();
        endpointBg.setShape(GradientDrawable.OVAL);
        endpointBg.setColor(client ? Color.WHITE : ORANGE);
        endpointBg.setStroke(dp(2), Color.argb(220, 255, 255, 255));
        endpoint.setBackground(endpointBg);
        final FrameLayout.LayoutParams endpointParams = new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // A 14 dp dot at 349 dp has its centre at 356 dp, the same as the 4 dp accent bar placed
        // at 354 dp. The 118 dp left margin moves it right of the horizontal centre.
        endpointParams.topMargin = dp(349);
        endpointParams.leftMargin = dp(118);
        card.addView(endpoint, endpointParams);

        // Three streaks that start 96, 78 and 60 dp left of centre; streak() makes them invisible
        // and attaches them to the card.
        final View streakA = streak(card, dp(88), dp(4), -dp(96), client ? Color.WHITE : ORANGE);
        final View streakB = streak(card, dp(62), dp(3), -dp(78), client ? Color.WHITE : ORANGE);
        final View streakC = streak(card, dp(42), dp(3), -dp(60), client ? Color.WHITE : ORANGE);

        // Every view starts at the first keyframe of its animator, so nothing shows before its
        // delayed set begins.
        symbol.setAlpha(0f);
        symbol.setTranslationX(-dp(44));
        symbol.setScaleX(0.92f);
        symbol.setScaleY(0.92f);
        wordmark.setAlpha(0f);
        wordmark.setTranslationY(dp(9));
        titleView.setAlpha(0f);
        titleView.setTranslationY(dp(7));
        taglineView.setAlpha(0f);
        taglineView.setTranslationY(dp(7));
        accent.setAlpha(0f);
        accent.setScaleX(0.05f);
        endpoint.setAlpha(0f);

        // A factor above 1 makes the slowdown stronger than the default deceleration.
        final DecelerateInterpolator outFast = new DecelerateInterpolator(1.55f);
        // The symbol scale goes 0.92 → 1.025 → 1, overshooting slightly before it settles.
        // setDuration on the set applies to every child, so the streaks share the symbol's 650/660
        // ms duration.
        final AnimatorSet symbolAnim = together(
            ObjectAnimator.ofFloat(symbol, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(symbol, View.TRANSLATION_X, -dp(44), 0f),
            ObjectAnimator.ofFloat(symbol, View.SCALE_X, 0.92f, 1.025f, 1f),
            ObjectAnimator.ofFloat(symbol, View.SCALE_Y, 0.92f, 1.025f, 1f),
            streakAnimator(streakA, -dp(110), dp(8), 0.76f),
            streakAnimator(streakB, -dp(92), dp(4), 0.55f),
            streakAnimator(streakC, -dp(74), 0f, 0.42f)
        );
        symbolAnim.setStartDelay(client ? 0L : 40L);
        symbolAnim.setDuration(client ? 650L : 660L);
        symbolAnim.setInterpolator(outFast);

        final AnimatorSet accentAnim = together(
            ObjectAnimator.ofFloat(accent, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(accent, View.SCALE_X, 0.05f, 1f),
            ObjectAnimator.ofFloat(endpoint, View.ALPHA, 0f, 1f)
        );
        // Timeline in ms. Client: symbol 0–650, accent 500–930, wordmark and title 600–1100,
        // tagline 1050–1450, fade 1580–1700. Rider: symbol 40–700, accent 550–980, wordmark
        // 850–1300, tagline 1200–1500.
        accentAnim.setStartDelay(client ? 500L : 550L);
        accentAnim.setDuration(430L);
        accentAnim.setInterpolator(outFast);

        final AnimatorSet wordmarkAnim = together(
            ObjectAnimator.ofFloat(wordmark, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(wordmark, View.TRANSLATION_Y, dp(9), 0f),
            ObjectAnimator.ofFloat(titleView, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(titleView, View.TRANSLATION_Y, dp(7), 0f)
        );
        wordmarkAnim.setStartDelay(client ? 600L : 850L);
        wordmarkAnim.setDuration(client ? 500L : 450L);
        wordmarkAnim.setInterpolator(outFast);

        final AnimatorSet taglineAnim = together(
            ObjectAnimator.ofFloat(taglineView, View.ALPHA, 0f, 0.94f),
            ObjectAnimator.ofFloat(taglineView, View.TRANSLATION_Y, dp(7), 0f)
        );
        taglineAnim.setStartDelay(client ? 1050L : 1200L);
        taglineAnim.setDuration(client ? 400L : 300L);
        taglineAnim.setInterpolator(outFast);

        // Fades the root, so every child disappears with it.
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0f);
        fadeOut.setStartDelay(TOTAL_MS - 120L);
        fadeOut.setDuration(120L);
        // onAnimationEnd also runs after a cancel, so the overlay is detached either way.
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                removeOverlay();
            }
        });

        final AnimatorSet sequence = new AnimatorSet();
        // Every group starts at once; the staggering comes only from each group's start delay.
        sequence.playTogether(symbolAnim, accentAnim, wordmarkAnim, taglineAnim, fadeOut);
        sequence.start();
    }

    private void showReducedMotion(final boolean client) {
        final FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(client ? ORANGE : NAVY);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        overlay = root;
        host.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        final ImageView symbol = image(
            client ? R.drawable.motoyaa_client_startup_symbol : R.drawable.motoyaa_rider_startup_symbol,
            ImageView.ScaleType.CENTER_INSIDE
        );
        final FrameLayout.LayoutParams symbolParams = new FrameLayout.LayoutParams(dp(164), dp(164), Gravity.CENTER);
        // With CENTER gravity a FrameLayout adds topMargin to the centred position. The symbol
        // sits 42 dp above centre, the wordmark 130 dp below and the title 210 dp below.
        symbolParams.topMargin = -dp(42);
        root.addView(symbol, symbolParams);

        final ImageView wordmark = image(
            client ? R.drawable.motoyaa_wordmark_color : R.drawable.motoyaa_wordmark_inverse,
            ImageView.ScaleType.CENTER_INSIDE
        );
        wordmark.setContentDescription("MOTOYAA");
        if (client) {
            final GradientDrawable wordmarkBg = new GradientDrawable();
            wordmarkBg.setColor(Color.argb(246, 255, 255, 255));
            wordmarkBg.setCornerRadius(dp(16));
            wordmark.setBackground(wordmarkBg);
            wordmark.setPadding(dp(14), dp(7), dp(14), dp(7));
        }
        final FrameLayout.LayoutParams wordmarkParams = new FrameLayout.LayoutParams(dp(300), dp(70), Gravity.CENTER);
        wordmarkParams.topMargin = dp(130);
        root.addView(wordmark, wordmarkParams);

        final TextView titleView = label(client ? "Cliente" : "Rider", dp(21), Typeface.BOLD, client ? NAVY : Color.WHITE);
        final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(dp(300), dp(42), Gravity.CENTER);
        titleParams.topMargin = dp(210);
        root.addView(titleView, titleParams);
        // A static layout needs no animation end, so a delayed post on the root removes it after
        // 360 ms.
        root.postDelayed(this::removeOverlay, 360L);
    }

    private ImageView image(final int resId, final ImageView.ScaleType scaleType) {
        final ImageView view = new ImageView(activity);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        // Lets the view shrink its bounds to the drawable's aspect ratio inside the fixed layout
        // size.
        view.setAdjustViewBounds(true);
        return view;
    }

    /**
     * sizePx is used as pixels; callers convert with dp() first.
     */
    private TextView label(final String text, final int sizePx, final int style, final int color) {
        final TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setTypeface(Typeface.create("sans-serif", style));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        return view;
    }

    private View streak(final FrameLayout parent, final int width, final int height, final int offsetX, final int color) {
        final View view = new View(activity);
        // Transparent at both ends with the colour at alpha 205 in the middle, giving a bar that
        // fades out toward its edges.
        final GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0, Color.argb(205, Color.red(color), Color.green(color), Color.blue(color)), 0 }
        );
        gradient.setCornerRadius(dp(4));
        view.setBackground(gradient);
        view.setAlpha(0f);
        view.setTranslationX(offsetX);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        // Centred in the card, then raised 54 dp by the negative margin.
        params.topMargin = -dp(54);
        parent.addView(view, params);
        return view;
    }

    /**
     * Alpha goes 0 → maxAlpha → 0 while the view slides right. For streakA: from -110 dp to 8 dp,
     * peaking at 0.76 halfway through the set's duration.
     */
    private Animator streakAnimator(final View view, final float fromX, final float toX, final float maxAlpha) {
        return together(
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX),
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, maxAlpha, 0f)
        );
    }

    private AnimatorSet together(final Animator... animators) {
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }

    private boolean isAnimationDisabled() {
        // From API 26 the system reports directly whether animators run. Older versions read the
        // global animator duration scale, where 0 means off. Any failure reading it counts as
        // animations enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return !ValueAnimator.areAnimatorsEnabled();
        try {
            return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void removeOverlay() {
        // The field is cleared before the view is removed, so a repeated or re-entrant call
        // returns early. The view is removed from whatever parent it currently has.
        final View current = overlay;
        if (current == null) return;
        overlay = null;
        if (current.getParent() instanceof ViewGroup) {
            ((ViewGroup) current.getParent()).removeView(current);
        }
    }

    private int dp(final int value) {
        // Rounds to the nearest pixel; at density 2.625, dp(44) = 115.5 → 116.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static boolean isNativeMotionAvailable() {
        return true;
    }
}
