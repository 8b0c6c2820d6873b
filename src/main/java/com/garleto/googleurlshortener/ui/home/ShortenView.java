/*
 * A URL-entry widget that inflates its own layout of a text box, a shorten button, a clear button,
 * a progress indicator and a shadow, and drives them through a three-value state machine. A
 * submission from the button or the keyboard's send action goes through submitUrl. That call moves
 * the view to LOCKED_SHORTENING_IN_PROGRESS and passes the text to the registered listener, and
 * the host later calls setState with IDLE or LOCKED_SHORTENING_FAILED. The failed state plays a
 * horizontal shake and returns to IDLE when the shake ends. Most transitions are 200 ms slides and
 * fades, and progressVisible keeps each progress slide-in paired with one slide-back.
 */
package com.garleto.googleurlshortener.ui.home;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Property;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * The host drives this view through ShortenTarget. The child view fields below stay null until
 * onFinishInflate runs, so no method that touches them may be called before inflation finishes.
 */
@SuppressLint("ClickableViewAccessibility") public class ShortenView extends RelativeLayout implements ShortenTarget {

    /**
     * One shared instance serves both the progress fade-in and fade-out; the factor 1.5 gives a
     * steeper slowdown than the default of 1.0.
     */
    private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);

    private ImageButton shortenButton;
    private ShortenUrlEditText urlBox;
    /**
     * Built lazily on the first shake and reused afterwards; it animates translationX of this
     * whole view, not of a child.
     */
    private AnimatorSet shakeAnimator;

    private View clearButton;
    private View progressView;
    private View shadow;

    /**
     * IDLE accepts input; both LOCKED values block submission, because submitUrl returns early
     * unless the state is IDLE.
     */
    public enum ViewState {
        IDLE,
        LOCKED_SHORTENING_IN_PROGRESS,
        LOCKED_SHORTENING_FAILED
    }

    /**
     * True while the progress view is slid in; hideProgress checks it so the slide-back and fade
     * run only once per show.
     */
    private boolean progressVisible;
    private ViewState state = ViewState.IDLE;

    /**
     * Receives the text on submit; submitUrl calls it without a null check, so it must be set
     * before the user can submit.
     */
    private ShortenListener listener;

    public interface ShortenListener {
        void onSubmit(String longUrl);
    }

    public ShortenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this RelativeLayout,
     * so findViewById in onFinishInflate can reach them.
     */
    private ShortenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shorten_view, this, true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void setListener(ShortenListener listener) {
        this.listener = listener;
    }

    @Override
    public void setState(final ViewState state) {
        if (state == this.state) {
            return;
        }
        switch(state) {
            case IDLE:
                // Text is cleared only when coming straight from in-progress. An IDLE sent by the
                // host after shortening empties the box, while reaching IDLE through the failure
                // shake (FAILED to IDLE) keeps what the user typed so they can retry.
                if (this.state == ViewState.LOCKED_SHORTENING_IN_PROGRESS) {
                    urlBox.setText("");
                    resetShortenView();
                }
                shortenButton.setEnabled(true);
                clearButton.setEnabled(true);
                urlBox.setEnabled(true);
                // hideProgress returns at once when the progress view is not slid in, so this call
                // covers both paths into IDLE.
                hideProgress();
                break;
            case LOCKED_SHORTENING_FAILED:
                // The text box slides back into place before the shake starts. The shake's end
                // callback then unlocks input by moving to IDLE.
                hideProgress();
                shake(
                    new Runnable() {
                        @Override
                        public void run() {
                            setState(ViewState.IDLE);
                        }
                    }
                );
                break;
            case LOCKED_SHORTENING_IN_PROGRESS:
                shortenButton.setEnabled(false);
                urlBox.setEnabled(false);
                clearButton.setEnabled(false);
                urlBox.setSelection(0);
                resetShortenView();
                updateClearButton(false);
                if (!progressVisible) {
                    progressVisible = true;
                    // The progress view and the text box both slide right by the progress view's
                    // width; for example, a 300 px wide progress view moves both to translationX
                    // 300 until revealView brings them back to 0.
                    final int translationX = progressView.getWidth();
                    animateOut(progressView, translationX, false, null);
                    animateOut(urlBox, translationX, false, null);
                    final View target = progressView;
                    // A view that is already visible keeps its current alpha. One left INVISIBLE
                    // by fadeOutAndHide starts again from alpha 0 so the fade-in shows.
                    if (target.getVisibility() != VISIBLE) {
                        target.setVisibility(VISIBLE);
                        target.setAlpha(0.f);
                    }
                    target.animate()
                            .alpha(1.f)
                            .setDuration(200L)
                            .setInterpolator(decelerateInterpolator)
                            .setStartDelay(0)
                            .setListener(null);
                }
                break;
        }

        this.state = state;
    }

    @Override
    public final void resetShortenView() {
        AppUtils.hideKeyboard(getContext(), urlBox);
        urlBox.clearFocus();
        progressView.setFocusable(true);
        progressView.setFocusableInTouchMode(true);
        progressView.requestFocus();
        updateClearButton(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        shadow = findViewById(R.id.shadow);

        shortenButton = (ImageButton) findViewById(R.id.shorten_url_button);
        shortenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitUrl()) {
                    AnalyticsReporter.getInstance().reportEvent(
                            AnalyticsEvent.uiEvent(
                                    AnalyticsEvent.EventAction.UI_SHORTEN_URL,
                                    AnalyticsEvent.EventSource.UI_FROM_HOME_ACTIVITY,
                                    null
                            )
                    );
                }
            }
        });
        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                urlBox.setText("");
            }
        });

        progressView = findViewById(R.id.shorten_url_progress);

        urlBox = (ShortenUrlEditText) findViewById(R.id.shorten_url_box);
        urlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send action is consumed even when submitUrl refuses, so the keyboard does
                // not handle it further; every other action returns false and gets default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (submitUrl()) {
                        AnalyticsReporter.getInstance().reportEvent(
                                AnalyticsEvent.uiEvent(
                                        AnalyticsEvent.EventAction.UI_SHORTEN_URL,
                                        AnalyticsEvent.EventSource.UI_FROM_HOME_ACTIVITY,
                                        null
                                )
                        );
                    }
                    return true;
                }
                return false;
            }
        });
        urlBox.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the text box keeps its normal
                // touch handling.
                return false;
            }
        });
        urlBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the clear button appears only if there is text to clear; on
                // losing focus the whole view resets.
                if (hasFocus) {
                    updateClearButton(!TextUtils.isEmpty(urlBox.getText()));
                } else {
                    resetShortenView();
                }
            }
        });
        urlBox.setListener(new ShortenUrlEditText.ShortenUrlListener() {
            @Override
            public void onFocusGained() {
            }

            @Override
            public void onUrlTextChanged(String text) {
                // Keeps the clear button in step with the text: shown while it is non-empty,
                // hidden when it is empty.
                updateClearButton(!TextUtils.isEmpty(text));
            }
        });

        // Must run after every lookup above, since resetShortenView touches urlBox, progressView and
        // clearButton.
        resetShortenView();
    }

    // Starts shortening the entered URL; shakes the view when the box is empty.
    private boolean submitUrl() {
        // Rejects input while locked, so a second tap during shortening or during the failure
        // shake sends nothing.
        if (state != ViewState.IDLE) {
            return false;
        }
        if (urlBox.getText().length() == 0) {
            shake(null);
            return false;
        }
        setState(ViewState.LOCKED_SHORTENING_IN_PROGRESS);
        // The state changes before the listener runs, so a listener that answers synchronously
        // with setState sees LOCKED_SHORTENING_IN_PROGRESS as the prior state.
        listener.onSubmit(urlBox.getText().toString());
        return true;
    }

    /**
     * Also sets the shorten button's selected state, so its look follows whether there is text.
     * Showing slides the clear button back to translation 0 at full alpha. Hiding slides it right
     * by its own width while fading it, and sets it GONE only when that animation ends.
     */
    private void updateClearButton(boolean add) {
        shortenButton.setSelected(add);
        View v = clearButton;
        if (add) {
            v.setVisibility(VISIBLE);
            revealView(v);
        } else {
            // A button that is not on screen has nothing to animate, so no hide animation or GONE
            // callback is attached.
            if (!v.isShown()) {
                return;
            }
            int translationX = v.getWidth();
            animateOut(
                    v,
                    translationX,
                    true,
                    new Runnable() {
                        @Override
                        public void run() {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
            );
        }
    }

    /**
     * Returns a view to its resting place, translation 0 and alpha 1, over 200 ms. The null
     * listener drops any end callback left by an earlier animateOut or fadeOutAndHide on the same
     * view.
     */
    private static void revealView(View v){
        v.animate()
                .translationX(0)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .setStartDelay(0)
                .setListener(null)
                .alpha(1);
    }

    private void animateOut(View view, int translationX, boolean fadeOut, final Runnable listener) {
        ViewPropertyAnimator animator = view.animate()
                .translationX(translationX)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setStartDelay(0)
                .setListener(null);
        if (listener != null) {
            animator.setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            listener.run();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    }
            );
        }
        // The fade is added to the same animation, so the slide and the alpha change share
        // duration and interpolator.
        if (fadeOut) {
            animator.alpha(0);
        }
    }

    /**
     * Undoes the in-progress slide: both views return to translation 0, and the progress view
     * fades out to INVISIBLE.
     */
    private void hideProgress() {
        if (!progressVisible) {
            return;
        }
        progressVisible = false;
        resetPositions();
        fadeOutAndHide(progressView);
    }

    private void resetPositions() {
        revealView(progressView);
        revealView(urlBox);
    }

    /**
     * INVISIBLE rather than GONE keeps the view in layout, so its width stays available as the
     * slide distance the next time progress is shown.
     */
    private void fadeOutAndHide(final View view) {
        view.animate()
                .alpha(0.0f)
                .setDuration(200L)
                .setInterpolator(decelerateInterpolator)
                .setStartDelay(0L)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
    }

    /**
     * The shake lasts 40 + 80×5 + 40 = 480 ms: a 40 ms move from 0 to -d, then the oscillator
     * playing five times (repeat count 4) between -d and d, then a 40 ms return to 0. With reverse
     * repeat and an odd number of plays, the oscillator ends at d, which is where reverse1 starts.
     */
    private void shake(final Runnable listener) {
        if (shakeAnimator == null) {
            int d = getContext().getResources().getDimensionPixelSize(R.dimen.shorten_url_shake_translate_offset);
            Property<View, Float> property = View.TRANSLATION_X;
            ObjectAnimator forward1 = ObjectAnimator.ofFloat(
                    this,
                    property,
                    new float[]{
                            0.0F,
                            -d
                    });
            forward1.setDuration(40L);

            ObjectAnimator oscillator = ObjectAnimator.ofFloat(
                    this,
                    property,
                    new float[]{
                            -d,
                            d
                    });
            oscillator.setRepeatCount(4);
            oscillator.setRepeatMode(ObjectAnimator.REVERSE);
            oscillator.setDuration(80L);

            ObjectAnimator reverse1 = ObjectAnimator.ofFloat(
                    this,
                    property,
                    new float[]{
                            d,
                            0.0F
                    });
            reverse1.setDuration(40L);
            TimeInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
            shakeAnimator = new AnimatorSet();
            shakeAnimator.playSequentially(
                    forward1,
                    oscillator,
                    reverse1
            );
            shakeAnimator.setInterpolator(accelerateDecelerateInterpolator);
        }
        // A running shake is cancelled so this one starts from 0. Old listeners are then removed
        // so the end of this run calls back only to the caller that started it.
        if (shakeAnimator.isRunning()) {
            shakeAnimator.cancel();
        }
        shakeAnimator.removeAllListeners();
        if (listener != null) {
            shakeAnimator.addListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            listener.run();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    }
            );
        }
        shakeAnimator.start();
    }

    public void setShowShadow(boolean showShadow) {
        // GONE takes the shadow out of layout entirely; its alpha is kept and applies again once
        // it is shown.
        shadow.setVisibility(showShadow ? View.VISIBLE : View.GONE);
    }

    public void setShadowAlpha(float shadowAlpha) {
        shadow.setAlpha(shadowAlpha);
    }

    public float getShadowAlpha() {
        return shadow.getAlpha();
    }

    public void setLongUrl(String longUrl) {
        // Unlike setUrlText, this replaces the text without focusing the box or opening the
        // keyboard.
        urlBox.setText(longUrl);
    }

    @Override
    public final void setUrlText(String url) {
        urlBox.requestFocus();
        AppUtils.showKeyboard(getContext(), urlBox);
        if (url == null) {
            urlBox.selectAll();
        } else {
            urlBox.setText(url);
        }
    }

    public ViewState getState() {
        return state;
    }

    @Override
    public View getShortenView() {
        return shortenButton;
    }

}
