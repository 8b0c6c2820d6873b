/*
 * Footer that expands and collapses a column of rows built from a menu. The menu comes once, from
 * either the footerMenu attribute or MenuListener.populateMenu, and each item becomes a clickable
 * row inside itemsContainer. setState switches between OPEN and CLOSED either instantly or through
 * a ValueAnimator that drives setOpenLevel. setOpenLevel maps a 0..1 level to visibility and a
 * negative top padding, so the rows slide in from above. Animated changes need the rows' height,
 * which is measured once and cached; when that first measure gives zero, the change waits until
 * after a layout pass.
 */
package com.garleto.googleurlshortener.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;

public final class CardFooterExpandCollapseView extends RelativeLayout {

    private static final String TAG = AppUtils.logTagOf(CardFooterExpandCollapseView.class);

    public LinearLayout itemsContainer;

    private LayoutInflater inflater;
    private CubicEaseInOutInterpolator interpolator;
    private MenuListener listener;
    private int menuResId;

    /**
     * Null until the constructor's setState call, so that first call never matches the same-state
     * check.
     */
    public ViewState state;
    private ValueAnimator animator;
    /**
     * Last applied level, kept in 0..1; -1 means none yet, so the first setOpenLevel always
     * applies.
     */
    public float openLevel = -1;
    /**
     * Keeps addMenuItems from adding the rows to itemsContainer more than once.
     */
    public boolean menuInflated = false;

    /**
     * Cached height of the rows, used to compute the sliding padding; 0 means not yet measured.
     */
    private int contentHeight = 0;

    public enum ViewState {
        OPEN,
        CLOSED
    }

    private CardFooterExpandCollapseView(Context context, AttributeSet attrs, byte dummy) {
        super(context, attrs, 0);

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_footer_expand_collapse_view, this, true);

        itemsContainer = (LinearLayout) findViewById(R.id.items_container);

        final TypedArray styles = getContext().obtainStyledAttributes(
                attrs, R.styleable.CardFooterExpandCollapseView);
        // 0 means no menu resource, in which case the listener must supply the items when they are
        // first needed.
        this.menuResId = styles.getResourceId(R.styleable.CardFooterExpandCollapseView_footerMenu, 0);
        final ViewState defaultState =
                styles.getBoolean(R.styleable.CardFooterExpandCollapseView_footerOpen, false) ? ViewState.OPEN : ViewState.CLOSED;
        styles.recycle();

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.interpolator = new CubicEaseInOutInterpolator();

        // For footerOpen=true this builds the rows at once, so such a view needs footerMenu; no
        // listener can be attached yet, and addMenuItems would throw.
        setState(defaultState, null);
    }

    public CardFooterExpandCollapseView(final Context context, final AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setState(final ViewState value, final AnimationSpeed animationType) {

        // Repeated requests are ignored, including one made while an animation toward that same
        // state is running.
        if (state == value) // Same state as current one
            return;

        new StringBuilder("setState=").append(state).append(" -> ").append(value)
                .append(" animationType=").append(animationType);

        if (animationType == null) { // Instant animation
            if (animator != null) {
                // Cancelling stops further update callbacks, so a running animation cannot
                // overwrite the level set below.
                animator.cancel();
                animator = null;
                // We don't check whether an animation was running or not.
            }

            // We don't need to measure since we're either Open or Closed
            switch (value) {
                case CLOSED:
                    setOpenLevel(0f);
                    break;
                case OPEN:
                    addMenuItems();
                    setOpenLevel(1f);
                    break;
                default:
                    throw new InvalidParameterException("Invalid state=" + value);
            }
        } else { // Animated change
            if (contentHeight == 0) { // View was never measured
                // Inflate menu
                addMenuItems();

                // Measure it
                itemsContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                contentHeight = itemsContainer.getMeasuredHeight();
                if (contentHeight < 0)
                    contentHeight = 0; // Can't be negative.

                // The footer is made visible so a layout pass sizes the container. The runnable
                // hides it again and retries: a positive height runs the animated change, while
                // zero falls back to an instant one. state is not updated before the return, so
                // the retry is not skipped as a duplicate.
                if (contentHeight == 0) { // Couldn't measure it so we'll have to wait until the
                    // ui thread has completed calling onMeasure
                    setVisibility(View.VISIBLE);
                    AppUtils.runOnceAfterLayout(itemsContainer, new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                            contentHeight = itemsContainer.getHeight();

                            if (contentHeight > 0) { // Measured, setState again
                                setState(value, animationType);
                            } else { // Couldn't measure => give up on the animation.
                                setState(value, null);
                            }
                        }
                    });
                    return;
                }
            }

            final float animationStart, animationEnd;

            if (value == ViewState.CLOSED)
                animationEnd = 0f;
            else
                animationEnd = 1f;

            // With no animator, the animation starts at the current state's end point; otherwise
            // it continues from the last animator's value. Example: closing while an opening
            // animation is at 0.4 animates from 0.4 down to 0.
            if (animator == null)
                animationStart = state == ViewState.CLOSED ? 0f : 1f;
            else {
                animationStart = (float) (animator.getAnimatedValue());
                animator.cancel();
            }

            new StringBuilder("setState: startValue=").append(animationStart)
                    .append(" targetValue=").append(animationEnd);

            animator = ValueAnimator.ofFloat(animationStart, animationEnd);
            animator.setInterpolator(new LinearInterpolator()); // The interpolation is actually
            // taken care of in setOpenLevel()
            animator.setDuration(Math.max(
                    500L,
                    itemsContainer.getChildCount() *
                            (animationType == AnimationSpeed.NORMAL ?
                                    150L :
                                    100L)));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOpenLevel((float) animation.getAnimatedValue());
                }
            });

            // Applies the start level before the first animation frame.
            setOpenLevel(animationStart);
            animator.start();
        }
        // state holds the target immediately, while openLevel follows the animation frame by
        // frame.
        this.state = value;
    }

    public ViewState getState() {
        return state;
    }

    /**
     * The eased level sets how much of the rows is hidden above. Example: contentHeight 200 with
     * an interpolated value of 0.25 gives padding -(200 * 0.75) = -150. At level 0 the footer is
     * only hidden, and at level 1 the padding is exactly 0.
     */
    private void setOpenLevel(float value) {
        if (value < 0)
            value = 0f;
        else if (value > 1)
            value = 1f;

        // Skips identical levels, avoiding redundant visibility and padding updates on every
        // frame.
        if (openLevel == value)
            return;

        if (value == 0f) {
            setVisibility(View.GONE);
            // We don't set padding since the view isn't visible.
        } else {
            setVisibility(View.VISIBLE);
            addMenuItems();
            final int padding = value == 1f ? 0 : (int) (-contentHeight *
                    (1f - interpolator.getInterpolation(value)));
            itemsContainer.setPadding(0, padding, 0, 0);
        }

        openLevel = value;
    }

    @SuppressLint("InflateParams")
    private void addMenuItems() {

        if (menuInflated) // We only need to do this once
            return;

        // createMenu fails with IllegalStateException if the internal MenuBuilder cannot be
        // created reflectively.
        final Menu menu = createMenu(getContext());

        // Inflate the menu from the style attribute or through the listener
        if (menuResId == 0) {
            if (listener == null) // View was inflated without a style and user didn't request for a
                // listener so we have to throw.
                throw new IllegalStateException("No menu to inflate. Either set it with style or use " +
                        "setMenuItemResid, or set listener and implement onFooterMoreViewPopulateMenuRequested.");
            else { // Use the listener to request a filling of the menu.
                // The listener must leave the menu non-empty, or the next line throws.
                listener.populateMenu(menu);
                if (menu.size() == 0)
                    throw new IllegalStateException("No item in menu. Make sure onFooterMoreViewPopulateMenuRequested populates parameter.");
            }
        } else // Menu was inflated via style
            new MenuInflater(getContext()).inflate(menuResId, menu);

        final int menuSize = menu.size();
        MenuItem item;
        View view;
        TextView itemView;

        for (int i = 0; i < menuSize; ++i) {

            item = menu.getItem(i);

            // With a null parent, the row's root layout params are not applied; addView gives it
            // the container's defaults.
            view = inflater.inflate(R.layout.card_footer_expand_collapse_view_item, null);
            itemView = (TextView) view.findViewById(R.id.item);

            if (i == 0) { // First item is taller than others.
                final Resources res = getResources();
                // The extra top padding is added on top of the row's own padding.
                view.setPadding(
                        view.getPaddingLeft(),
                        res.getDimensionPixelSize(R.dimen.card_expand_content_padding_top) + view.getPaddingTop(),
                        view.getPaddingRight(),
                        view.getPaddingBottom());
            }

            itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            itemView.setText(item.getTitle());

            view.setOnClickListener(onItemClickedListener);
            // Stores the MenuItem on the row so the shared click listener can tell which item was
            // clicked.
            view.setTag(item);

            if (i == menuSize - 1) { // Last item gets the card footer highlight overlay as background
                final TypedArray highlightStyles = view.getContext()
                        .obtainStyledAttributes(new int[]{R.attr.highlightOverlayCardFooter});
                // If the theme lacks the attribute, 0 is used, which leaves the row without a
                // background.
                view.setBackgroundResource(highlightStyles.getResourceId(0, 0));
                highlightStyles.recycle();
            }

            itemsContainer.addView(view);
        }

        menuInflated = true;
    }

    // Instantiates the internal MenuBuilder through reflection.
    private static Menu createMenu(final Context context) {
        try {
            final Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
            final Constructor<?> menuBuilderConstructor = menuBuilderClass.getDeclaredConstructor(Context.class);
            return (Menu) menuBuilderConstructor.newInstance(context);
        } catch (final Exception e) {
            throw new IllegalStateException("Can't instantiate Menu item");
        }
    }

    /**
     * Clicks are ignored without a listener, when not OPEN, or while an opening animation is still
     * below level 1. A true result from the listener collapses the footer at normal speed.
     */
    private final OnClickListener onItemClickedListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listener == null || state != ViewState.OPEN || openLevel < 1f)
                return;

            if (listener.onMenuItemClicked((MenuItem) view.getTag())) {
                // User clicked item and it caused this view to close => adjust the state
                setState(ViewState.CLOSED, AnimationSpeed.NORMAL);
            }
        }
    };

    /**
     * Without a footerMenu attribute, this must be called before the rows are first needed.
     */
    public void setListener(final MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Row clicks reach callers only through MenuListener; a click listener on the footer itself is
     * refused.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        throw new IllegalStateException("You can't use setOnClickListener. Use setListener" +
                " instead");
    }

    /**
     * NORMAL allows 150 ms per row and FAST 100 ms, both with a 500 ms minimum.
     */
    public enum AnimationSpeed {
        NORMAL,
        FAST
    }

    /**
     * populateMenu is used only when no footerMenu resource is set, and only once.
     * onMenuItemClicked returns true to collapse the footer.
     */
    public interface MenuListener {
        void populateMenu(final Menu menu);

        boolean onMenuItemClicked(final MenuItem item);
    }
}
