/*
 * A URL entry bar that takes a long URL, asks a listener to shorten it and animates between three
 * states: idle, shortening in progress and shortening failed. The constructor inflates the child
 * views and onFinishInflate looks them up and wires the shorten button, the keyboard Done action,
 * focus changes and text changes. A request moves the view to LOCKED_SHORTENING_IN_PROGRESS before
 * the listener is told, and outside code reports the outcome back through setState. The
 * progressShown flag keeps the progress slide-out and its reverse paired, and all slides and fades
 * are 200 ms property animations on translationX and alpha.
 */
package com.garleto.googleurlshortener.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.analytics.ActionDispatcher;
import com.garleto.googleurlshortener.analytics.ActionFactory;
import com.garleto.googleurlshortener.analytics.ActionSource;
import com.garleto.googleurlshortener.analytics.ActionType;
import com.garleto.googleurlshortener.widget.ShortenWidget;

public class ShortenView extends RelativeLayout implements ShortenWidget {
    // View components
    private View shadowView;
    View clearButton;
    private ImageButton shortenButton;
    private View progressView;
    ShortenUrlEditText urlBox;

    // Other state
    private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
    private AnimatorSet shakeAnimator;
    private TimeInterpolator interpolator;
    /**
     * Starts IDLE; setState compares incoming states against this and only updates it after the
     * switch has run.
     */
    ShortenState2 state = ShortenState2.IDLE;
    ShortenListener listener;
    /**
     * True between a slide-out of the progress view and the matching hideProgress, so repeated
     * calls neither stack nor undo animations twice.
     */
    private boolean progressShown;

    public ShortenView(Context context) {
        this(context, null);
    }

    public ShortenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become direct children of this view and
        // findViewById in onFinishInflate can find them.
        inflater.inflate(R.layout.shorten_view, this, true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public void setListener(ShortenListener listener) {
        this.listener = listener;
    }

    @Override
    public void setState(ShortenState2 newState) {
        // Setting the current state again does nothing, so for example a second IDLE does not
        // replay the progress animation.
        if (newState != state) {
            switch (newState) {
                case IDLE:
                    // Here state still holds the old value, so the text is wiped only when going
                    // straight from in-progress to IDLE; after a failure the IDLE call comes from
                    // FAILED and the typed URL is kept.
                    if(state == ShortenState2.LOCKED_SHORTENING_IN_PROGRESS) {
                        // Clear text box
                        urlBox.setText("");

                        // Clear focus
                        clearUrlFocus();
                    }

                    // Re-enable input
                    shortenButton.setEnabled(true);
                    clearButton.setEnabled(true);
                    urlBox.setEnabled(true);
                    hideProgress();

                    break;
                case LOCKED_SHORTENING_IN_PROGRESS:
                    shortenButton.setEnabled(false);
                    urlBox.setEnabled(false);
                    clearButton.setEnabled(false);
                    // Moves the cursor to the start of the text before the box is disabled and
                    // loses focus.
                    urlBox.setSelection(0);
                    clearUrlFocus();
                    setClearButtonVisible(false);

                    if(!progressShown) {
                        progressShown = true;

                        // The progress view and the URL box both move right by the progress view's
                        // width, e.g. a 48 px wide progress view gives translationX 48 on both.
                        int slideDistance = progressView.getWidth();
                        slideOutView(progressView, slideDistance, false, null);
                        slideOutView(urlBox, slideDistance, false, null);
                        final View progress = progressView;
                        // On the first show the view is made visible at alpha 0 so the fade below
                        // starts from fully transparent.
                        if(progress.getVisibility() != View.VISIBLE) {
                            progress.setVisibility(View.VISIBLE);
                            progress.setAlpha(0f);
                        }

                        progress.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .setInterpolator(decelerateInterpolator)
                                .setStartDelay(0).setListener(null);
                    }

                    break;
                case LOCKED_SHORTENING_FAILED:
                    // Because state becomes FAILED right after the shake starts, the IDLE request
                    // from the shake's end passes the guard above and re-enables input.
                    hideProgress();

                    shakeUrlBox(new Runnable() {
                        @Override
                        public void run() {
                            setState(ShortenState2.IDLE);
                        }
                    });

                    break;
            }

            state = newState;
        }
    }

    @Override
    public final void clearUrlFocus() {
        AppUtils.hideKeyboard(getContext(), urlBox);
        urlBox.clearFocus();

        progressView.setFocusable(true);
        progressView.setFocusableInTouchMode(true);
        progressView.requestFocus();

        setClearButtonVisible(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        shadowView = findViewById(R.id.shadow);
        shortenButton = findViewById(R.id.shorten_url_button);
        shortenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean actionConsumed = false;
                if(state == ShortenState2.IDLE) {
                    // Only emptiness is checked; any non-empty text counts as a URL here.
                    boolean validUrl = urlBox.getText().length() > 0;
                    if (!validUrl) {
                        ShortenView.this.shakeUrlBox(null);
                    } else {
                        // The state is locked before the listener runs, so a listener that reports
                        // FAILED or IDLE back at once finds the view already in progress.
                        setState(ShortenState2.LOCKED_SHORTENING_IN_PROGRESS);
                        listener.onShortenRequested(urlBox.getText().toString());
                        actionConsumed = true;
                    }
                }

                // Analytics fire only when a request was sent; empty text or a non-IDLE state
                // dispatches nothing.
                if(actionConsumed) {
                    ActionDispatcher.getInstance().dispatch(ActionFactory.create(ActionType.UI_SHORTEN_URL,
                            ActionSource.UI_FROM_SHORTEN_ACTIVITY, null));
                }
            }
        });

        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urlBox.setText("");
            }
        });

        progressView = findViewById(R.id.shorten_url_progress);
        urlBox = findViewById(R.id.shorten_url_box);
        urlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done is reported as handled even when nothing is sent; other editor actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    boolean actionConsumed = false;
                    if(state == ShortenState2.IDLE) {
                        boolean validUrl = urlBox.getText().length() > 0;
                        if (!validUrl) {
                            ShortenView.this.shakeUrlBox(null);
                        } else {
                            setState(ShortenState2.LOCKED_SHORTENING_IN_PROGRESS);
                            listener.onShortenRequested(urlBox.getText().toString());
                            actionConsumed = true;
                        }
                    }

                    if(actionConsumed) {
                        ActionDispatcher.getInstance().dispatch(ActionFactory.create(ActionType.UI_SHORTEN_URL,
                                ActionSource.UI_FROM_HOME_ACTIVITY, null));
                    }

                    handled = true;
                }

                return handled;
            }

        });


        urlBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the text box's normal handling.
                return false;
            }
        });


        urlBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus runs the same teardown as clearUrlFocus; gaining focus shows the
                // clear button only if the box already holds text.
                if (!hasFocus) {
                    ShortenView.this.clearUrlFocus();
                } else {
                    boolean shownClearButton = !TextUtils.isEmpty(urlBox.getText());
                    ShortenView.this.setClearButtonVisible(shownClearButton);
                }
            }
        });

        urlBox.setListener(new TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                boolean showClearButton = !TextUtils.isEmpty(text);
                ShortenView.this.setClearButtonVisible(showClearButton);
            }
        });

        interpolator = null;

        // The bar starts unfocused with the keyboard hidden and the clear button hidden.
        clearUrlFocus();
    }

    private void setClearButtonVisible(boolean visible) {
        if(visible) {
            clearButton.setVisibility(VISIBLE);
            slideInView(clearButton);
        } else {
            // isShown also checks the parents, so an already hidden button skips the slide-out and
            // its GONE callback.
            if(clearButton.isShown()) {
                // The button slides right by its own width while fading, and becomes GONE only
                // once the animation ends.
                slideOutView(clearButton, clearButton.getWidth(), true, new Runnable() {
                    @Override
                    public void run() {
                        clearButton.setVisibility(GONE);
                    }
                });
            }
        }
    }

    /**
     * Undoes slideOutView by returning translationX to 0 and alpha to 1; clearing the listener
     * keeps an earlier end callback from firing on this animation.
     */
    private void slideInView(View c) {
        c.animate().translationX(0)
                .setDuration(200)
                .setInterpolator(interpolator)
                .setStartDelay(0).setListener(null).alpha(1);
    }

    private void slideOutView(View c, int distanceToScrollX, boolean fadeOut, final Runnable endRunnable) {
        // setListener(null) drops any listener left on this view's animator by an earlier call
        // before an optional new one is attached.
        ViewPropertyAnimator animator = c.animate()
                .translationX(distanceToScrollX)
                .setDuration(200)
                .setInterpolator(interpolator)
                .setStartDelay(0).setListener(null);

        if(endRunnable != null) {
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    endRunnable.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
        }

        if(fadeOut) {
            animator.alpha(0);
        }
    }

    /**
     * Reverses the slide-out from setState, then fades the progress view to 0 and makes it
     * INVISIBLE at the end so it still keeps its layout space.
     */
    private void hideProgress() {
        if(progressShown) {
            progressShown = false;

            slideInView(progressView);
            slideInView(urlBox);

            final View progress = progressView;
            progress.animate().alpha(0f)
                    .setDuration(200)
                    .setInterpolator(decelerateInterpolator)
                    .setStartDelay(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
        }
    }

    /**
     * Shakes the whole bar, not only the text box: 40 ms out, five 80 ms sweeps with REVERSE, 40
     * ms back, 480 ms in all. With an offset of 10 px it goes 0 to -10, swings between -10 and 10
     * ending at 10, then 10 to 0.
     */
    private void shakeUrlBox(final Runnable shakeEndRunnable) {
        // The animator set is built once and reused; the offset comes from a dimension resource.
        if (shakeAnimator == null) {
            int shakeTranslate = getContext().getResources().getDimensionPixelSize(R.dimen.shorten_url_shake_translate_offset);
            ObjectAnimator outwards = ObjectAnimator.ofFloat(this, TRANSLATION_X, 0f, -shakeTranslate);
            outwards.setDuration(40);
            ObjectAnimator shakeAnimator = ObjectAnimator.ofFloat(this, TRANSLATION_X, -shakeTranslate, shakeTranslate);
            shakeAnimator.setRepeatCount(4);
            shakeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            shakeAnimator.setDuration(80);
            ObjectAnimator backwards = ObjectAnimator.ofFloat(this, TRANSLATION_X, shakeTranslate, 0f);
            backwards.setDuration(40);

            this.shakeAnimator = new AnimatorSet();
            this.shakeAnimator.playSequentially(outwards, shakeAnimator, backwards);
            this.shakeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (this.shakeAnimator.isRunning()) {
            this.shakeAnimator.cancel();
        }

        // Listeners are cleared on each call so only this call's runnable is attached, and a
        // runnable from an earlier shake does not run again.
        shakeAnimator.removeAllListeners();
        if(shakeEndRunnable != null) {
            shakeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    shakeEndRunnable.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
        }

        this.shakeAnimator.start();
    }

    public void setShowShadow(boolean showShadow) {
        shadowView.setVisibility(showShadow ? VISIBLE : GONE);
    }

    public void setShadowAlpha(float alpha) {
        shadowView.setAlpha(alpha);
    }

    public float getShadowAlpha() {
        return shadowView.getAlpha();
    }

    public void setLongUrl(String longUrl) {
        urlBox.setText(longUrl);
    }

    @Override
    public final void focusUrlBox(String placeholder) {
        // Get focus
        urlBox.requestFocus();

        // Show keyboard
        AppUtils.showKeyboard(getContext(), urlBox);

        if(placeholder == null) {
            urlBox.selectAll();
        } else {
            urlBox.setText(placeholder);
        }
    }

    public ShortenState2 getState() {
        return state;
    }
}
