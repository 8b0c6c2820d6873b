/*
 * Shows the sign-in screen and decides where the user goes next. onCreate wires the sign-in and
 * privacy-policy buttons and prepares the logo. onResume then sends a signed-in user to the home
 * screen, starts sign-in when an account is already known, or otherwise plays the intro scene
 * through applyProgress. The animatedScene flag is saved with the instance state, so the scene
 * plays at most once per saved state and later resumes jump to its final frame. startSignIn runs
 * checkPlayServices only after the permission check passes, and onRequestPermissionsResult retries
 * it once permissions come back.
 */
package com.garleto.googleurlshortener.ui.login;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.ui.AlertDialogFragment;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.ui.home.HomeActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.permission.PermissionManager;

/**
 * A login screen that offers account sign in.
 */
public final class LoginActivity extends BaseActivity {
    /** Used for logging info. */
    private static final String TAG = AppUtils.logTagOf(LoginActivity.class);

    /** Animator of the login scene. */
    private ValueAnimator sceneAnimator;

    /** Dimension of the logo vertical translation. */
    private int logoTranslation;

    /** Dimension of the logo elevation. */
    private int logoElevation;

    /** The background view. */
    private View backgroundView;

    /** The logo image view. */
    private ImageView logoView;

    /** Layout containing the sign-in button and the privacy policy button. */
    private View signInContainer;

    /** Whether the scene has already been animated. */
    private boolean animatedScene = false;

    /**
     * Builds an explicit intent aimed at this activity, with no flags or extras; callers add any
     * they need.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The annotation only affects lint; the Lollipop-only outline calls below are still
        // guarded by a runtime SDK check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        signInContainer = findViewById(R.id.sign_in_button_and_policy_container);

        final SignInButton signInButton = (SignInButton)signInContainer.findViewById(R.id.sign_in_button);
        // Set the button size AND colour scheme.
        signInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_LIGHT);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });

        // Set the privacy policy button string, underlined.
        final TextView privacyPolicyButton = (TextView) signInContainer.findViewById(R.id.privacy_policy_button);
        final SpannableString span = new SpannableString(getString(R.string.privacy_policy_title));
        UnderlineSpan underline = new UnderlineSpan();
        // The span covers the whole title, from index 0 to its length, with no span flags.
        span.setSpan(underline, 0, span.length(), 0);
        privacyPolicyButton.setText(span);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is reported before the browser opens, so it is recorded even
                // if opening the link fails.
                AnalyticsReporter.getInstance().reportEvent(AnalyticsEvent.uiEvent(
                        AnalyticsEvent.EventAction.UI_OPEN_PRIVACY_POLICY,
                        AnalyticsEvent.EventSource.UI_FROM_LOGIN_ACTIVITY, null));
                AppUtils.openInBrowser(
                        LoginActivity.this, getString(R.string.settings_privacy_policy_url));
            }
        });

        // Set up the scene assets
        logoTranslation = getResources().getDimensionPixelSize(R.dimen.login_logo_translation);
        logoElevation = getResources().getDimensionPixelSize(R.dimen.login_logo_elevation);
        backgroundView = findViewById(R.id.background);
        logoView = (ImageView) findViewById(R.id.logo);

        // Round the logo outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline is inset by the padding on every side of the drawable. For example, an
            // intrinsic width of 96 px and a padding of 8 px give a rounded rect from (8, 8) to
            // (88, 88).
            final int padding = getResources().getDimensionPixelSize(R.dimen.login_logo_padding);
            final int radius = getResources().getDimensionPixelSize(R.dimen.login_logo_corner_radius);
            // The intrinsic width is used for both axes, so the outline is always square.
            final int width = logoView.getDrawable().getIntrinsicWidth();
            ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(padding, padding, width - padding, width - padding, radius);
                }
            };
            logoView.setOutlineProvider(outlineProvider);
        }

        // Restore state.
        this.animatedScene = savedInstanceState != null && savedInstanceState.getBoolean("extra_animated_scene");
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user is already signed in, go straight to the home screen.
        if (AuthManager.getInstance().getAccountStatus(this) == AuthManager.AuthStatus.TRUE) {
            // Already signed in: onAccountRefreshed opens the home screen and finishes this
            // activity, so the scene is never shown.
            onAccountRefreshed();
            return;
        }

        // Sign in immediately if an account is available.
        if (AuthManager.getInstance().getAccount(this) != null) {
            // A known account skips the intro animation and goes straight to the permission and
            // Play Services checks.
            startSignIn();
            return;
        }

        // The scene has already played, either earlier in this instance or in a restored state, so
        // it snaps to its end frame instead of replaying.
        if (animatedScene) {
            applyProgress(1);
            return;
        }
        // Set before the animator starts, so a later resume always jumps to the final frame.
        animatedScene = true;

        // Drops any earlier animator so two animators never drive the same views.
        if (sceneAnimator != null) {
            sceneAnimator.cancel();
            sceneAnimator = null;
        }

        // Shows frame 0 right away so the views do not sit in their layout positions during the
        // 500 ms start delay.
        applyProgress(0);

        sceneAnimator = ValueAnimator.ofFloat(0, 1);
        sceneAnimator.setStartDelay(500);
        sceneAnimator.setDuration(2000);
        sceneAnimator.setInterpolator(new FastOutSlowInInterpolator());
        sceneAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat animators report boxed Float values, so the cast cannot fail here.
                applyProgress((Float) animation.getAnimatedValue());
            }
        });
        sceneAnimator.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_animated_scene", animatedScene);
    }

    /**
     * Applies the current progress of the scene.
     * @param fraction progress of the animation
     */
    private void applyProgress(float fraction) {
        // The logo moves up in proportion to the fraction, reaching the full translation at 1.
        logoView.setTranslationY(-logoTranslation * fraction);

        // The scale grows linearly from 1.0 to 1.075; at fraction 0.5 it is 1.0375.
        float scale = 1 + fraction * 0.075f;
        logoView.setScaleX(scale);
        logoView.setScaleY(scale);

        ViewCompat.setElevation(logoView, logoElevation * fraction);

        backgroundView.setAlpha(fraction);

        float signInAlpha;
        if (fraction < 0.5f) {
            signInAlpha = 0;
        } else {
            // The container stays invisible for the first half of the scene and then fades in
            // twice as fast. For example, fraction 0.5 gives 0, 0.75 gives 0.5, and 1 gives 1.
            signInAlpha = 1 - (1 - fraction) * 2;
        }
        signInContainer.setAlpha(signInAlpha);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2 is handled; any other code is only logged.
        switch (requestCode) {
            case 2:
                // Sign-in resumes only when the re-check returns true; otherwise nothing happens
                // until the user retries.
                if (PermissionManager.getInstance().recordDeniedPermissions(this, AppConstants.REQUIRED_PERMISSIONS)) {
                    startSignIn();
                }
                break;

            default:
                Log.w(TAG, String.format("onRequestPermissionsResult: unhandled requestCode=%d", requestCode));
        }
    }

    /**
     * A wrapper to {@link #checkPlayServices()} that checks the permission state.
     */
    private void startSignIn() {
        // When the check returns false, a permission request or a rationale dialog is pending, and
        // Play Services is not checked yet.
        if (checkPermissionOrRequest()) {
            checkPlayServices();
        }
    }

    @Override
    public AlertDialogFragment createPermissionRationale() {
        return AlertDialogFragment.newInstance(getString(R.string.permission_rationale_dialog_title),
                getString(R.string.permission_rationale_dialog_message),
                getString(R.string.action_continue),
                getString(R.string.action_cancel),
                false);
    }

    /*
     * Checks the permission state and either:
     * - asks for the permissions,
     * - or shows a rationale dialog.
     * @return true if all required permissions have been granted, else false
     */
    private boolean checkPermissionOrRequest() {
        // A true result lets sign-in proceed immediately.
        if (PermissionManager.getInstance().recordDeniedPermissions(this, AppConstants.REQUIRED_PERMISSIONS)) {
            return true;
        }
        // A rationale is shown if either check reports denied permissions, and no new request is
        // made on this path.
        if (PermissionManager.hasDeniedPermissions(this, AppConstants.REQUIRED_PERMISSIONS)
                || PermissionManager.recordDeniedPermissionsForRationale(this, AppConstants.REQUIRED_PERMISSIONS)) {
            showPermissionRationale();
            return false;
        }

        // First time asking, hope the user will accept.
        PermissionManager.getInstance().requestPermissions(this, AppConstants.REQUIRED_PERMISSIONS);

        // The request is asynchronous, so sign-in is not ready yet; it continues from
        // onRequestPermissionsResult.
        return false;
    }

    public void onSignInStopped() {

    }

    public void onSignInStarted() {

    }

    @Override
    public void onAccountRefreshed() {
        super.onAccountRefreshed();
        Intent intent = HomeActivity.createLaunchIntent(this);
        // After starting the home screen, finish removes the login screen from the back stack, so
        // Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public AnalyticsEvent.EventSource getUiOrigin() {
        return AnalyticsEvent.EventSource.UI_FROM_LOGIN_ACTIVITY;
    }

    @Override
    public boolean showsActionBarTitle() {
        return false;
    }

    /**
     * This screen has no navigation drawer and no swipe-back, but it keeps transitions enabled.
     */
    public boolean hasNavigationDrawer() {
        return false;
    }

    public boolean isTransitionEnabled() {
        return true;
    }

    public boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Search and translucent system decor are turned off for the login screen.
     */
    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    protected boolean wantsTranslucentDecor() {
        return false;
    }

    @Override
    public ActivityManager.TaskDescription getTaskDescription() {
        return null;
    }
}
