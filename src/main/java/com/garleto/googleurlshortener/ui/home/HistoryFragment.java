package com.garleto.googleurlshortener.ui.home;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Displays the history of shortened URLs and allows to shorten new ones.
 */
public final class HistoryFragment extends UrlListFragment
        implements ShortenTarget, RefreshListener {
    /**
     * State values start at 1 and must stay in the same order as QUICK_RETURN_STATES, because the
     * saved index is the state value minus one.
     */
    static final class QuickReturnState {
        // If we don't scroll, we assume to be in the expanded state.
        public static final int EXPANDED = 1;
        // Collapsed
        public static final int COLLAPSED = 2;
        // Still in the scroll area, but gesture has been interrupted
        public static final int SCROLLING = 3;
        // Locked while a programmatic animation or reset is in progress.
        public static final int LOCKED = 4;

        protected QuickReturnState() {}
    }
    /**
     * Indexed by state - 1 when restoring, so COLLAPSED (2) is saved as 1 and read back as
     * QUICK_RETURN_STATES[1]. Reordering this array or renumbering the states changes the state
     * restored from a saved bundle.
     */
    private static final int[] QUICK_RETURN_STATES = {QuickReturnState.EXPANDED, QuickReturnState.COLLAPSED,
            QuickReturnState.SCROLLING, QuickReturnState.LOCKED};

    static final class ScrollSnap {
        public static final int SNAP = 1;
        public static final int HIDE = 2;
        public static final int SHOW = 3;

        protected ScrollSnap() {}
    }
    private static final int[] SCROLL_SNAPS = {ScrollSnap.SNAP, ScrollSnap.HIDE, ScrollSnap.SHOW};

    /**
     * An additional Y offset subtracted from the computed scroll Y, set after the quick return
     * view has been animated back to its resting position.
     */
    private int extraYOffset = 0;

    /** Last known item count as seen by the adapter. */
    private int itemCount = 0;

    /** Last known scroll state as listened to by the listener (0 is idle). */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    /** Current quick return state. */
    private int quickReturnState = QuickReturnState.EXPANDED;

    /**
     * The minimum raw Y reached by the quick return view, used to position it when scrolling back.
     */
    private int minRawY = 0;

    /** The scroll Y of the list, minus the extra Y offset. */
    private int scrollY;

    /** Height of the Quick Return List view. */
    private int listHeight;

    /** Height of the Quick Return view. */
    private int quickReturnHeight;

    /** Used to receive listener calls before the shorten view is available. */
    private ShortenView.ShortenListener pendingListener;

    /** The list header view. */
    private View headerView;

    /** The placeholder view in the list header. */
    private View placeholderView;

    /**
     * The quick return view used to scroll away the URL shortening panel.
     */
    private View quickReturnView;

    /**
     * Scroll threshold below which the shadow fades out.
     */
    private int shadowFadeThreshold;

    /** The shorten URL view. */
    private ShortenView shortenUrlView;

    /** Creates a new instance of the history fragment. */
    public static HistoryFragment newInstance(Context context) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(createArguments(UrlListAdapter.ListType.HISTORY, true,
                context.getResources().getDimensionPixelSize(R.dimen.shorten_url_progress_view_end_target)));
        return fragment;
    }

    @Override
    protected UrlListAdapter createAdapter() {
        return new HeaderUrlListAdapter(getActivity(), listType, this);
    }

    @Override
    protected void onAdapterReady(UrlListAdapter adapter) {
        super.onAdapterReady(adapter);

        // Listen to adapter changes to update the list height.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateListMetrics();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateListMetrics();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateListMetrics();
            }
        });
        // Also computes the metrics now, so listHeight is set without waiting for a change.
        updateListMetrics();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Initializing fields that depend on the view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the list header layout.
        headerView = inflater.inflate(R.layout.url_list_header, null);
        quickReturnView = rootView.findViewById(R.id.quick_return_view);
        shortenUrlView = (ShortenView)quickReturnView.findViewById(R.id.shorten_url);
        placeholderView = headerView.findViewById(R.id.placeholder);
        shadowFadeThreshold = getResources().getDimensionPixelSize(R.dimen.shadow_scroll_fade_threshold);
        shortenUrlView.setShowShadow(true);
        // Applies a listener received before the view existed; shortenUrlView is non-null from
        // here, so later calls go to it directly.
        setListener(pendingListener);

        // Restore saved instance state.
        if (savedInstanceState != null) {
            extraYOffset = savedInstanceState.getInt("EXTRA_EXTRA_Y_OFFSET");
            // The stored value is the state minus one, written in the save callback below.
            quickReturnState = QUICK_RETURN_STATES[savedInstanceState.getInt("EXTRA_STATE")];
            minRawY = savedInstanceState.getInt("EXTRA_MIN_RAW_Y");
            scrollY = savedInstanceState.getInt("EXTRA_SCROLL_Y");
        }
        // Set the initial shadow alpha value
        updateShadowAlpha(recyclerView.getScrollY());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("EXTRA_EXTRA_Y_OFFSET", extraYOffset);
        // Stored as an array index so it maps back through QUICK_RETURN_STATES on restore.
        outState.putInt("EXTRA_STATE", quickReturnState - 1);
        outState.putInt("EXTRA_MIN_RAW_Y", minRawY);
        outState.putInt("EXTRA_SCROLL_Y", scrollY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout must provide a QuickReturnListView here, or this cast throws.
        final QuickReturnListView list = (QuickReturnListView)recyclerView;

        // Listen to scroll to update the shadow alpha.
        list.setScrollListener(new QuickReturnListView.ScrollListener() {
            @Override
            public void onScrolled(int scrollY) {
                updateShadowAlpha(scrollY);
            }
        });

        // Read the quick return height once the list has been laid out.
        AppUtils.runOnceAfterLayout(list, new Runnable() {
            @Override
            public void run() {
                // The height is 0 until the list is laid out, so the collapse and snap thresholds
                // use 0 before this runs.
                quickReturnHeight = quickReturnView.getHeight();
                updateListMetrics();
            }
        });

        // Add an on scroll listener to provide Quick Return behaviour:
        // - EXPANDED: the view follows the list until it is scrolled out, then goes COLLAPSED.
        // - COLLAPSED: minRawY follows the lowest raw Y, scrolling back goes SCROLLING.
        // - SCROLLING: the view comes back relative to minRawY, goes EXPANDED at the top
        //   or COLLAPSED once hidden again.
        // - LOCKED: the view is left alone.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While locked or while the shorten view is not idle, scroll events leave the
                // panel where it is.
                if (quickReturnState == QuickReturnState.LOCKED
                        || shortenUrlView.getState() != ShortenView.ViewState.IDLE) {
                    return;
                }

                // Cancel any running animation.
                quickReturnView.animate().cancel();
                // Stays 0 unless list.heightComputed holds, which makes the handler return early
                // below.
                scrollY = 0;
                if (list.heightComputed) {
                    scrollY = list.getComputedScrollY();
                }
                // Apply the extra Y offset.
                scrollY = Math.max(0, scrollY - extraYOffset);
                // Near the top, within extraYOffset, the panel keeps its current translation.
                if (scrollY == 0) {
                    return;
                }
                // Compute the raw y. The list might be scrolled below the placeholder view
                // so we compensate any list height overflow (when the list is near the end).
                int rawQuickReturnY = placeholderView.getTop()
                        - Math.min(listHeight - list.getHeight(), scrollY);

                // Example: placeholder top 0, listHeight 2000, list height 1500, scrollY 800 gives
                // raw Y = 0 - min(500, 800) = -500.
                int newY = 0;
                switch (quickReturnState) {
                    case QuickReturnState.EXPANDED:
                        newY = rawQuickReturnY;
                        // The panel is fully out of view; record this raw Y as the lowest point
                        // reached.
                        if (rawQuickReturnY < -quickReturnHeight) {
                            quickReturnState = QuickReturnState.COLLAPSED;
                            minRawY = rawQuickReturnY;
                        }
                        break;

                    case QuickReturnState.COLLAPSED:
                        newY = rawQuickReturnY;
                        // Any upward move of the raw Y from its lowest point starts bringing the
                        // panel back.
                        if (rawQuickReturnY > minRawY) {
                            quickReturnState = QuickReturnState.SCROLLING;
                        } else {
                            // Keep track of the lowest raw Y.
                            minRawY = newY;
                        }
                        break;

                    case QuickReturnState.SCROLLING:
                        // Measured from the lowest point: height 100, minRawY -600, raw Y -550
                        // gives -550 + 600 - 100 = -50, half shown.
                        newY = rawQuickReturnY - minRawY - quickReturnHeight;
                        if (newY > 0) {
                            newY = 0;
                            // Rebase so the current raw Y maps to 0; scrolling down again then
                            // starts hiding the panel right away.
                            minRawY = rawQuickReturnY - quickReturnHeight;
                        }
                        // The placeholder is back in view, so the panel tracks the list again.
                        if (rawQuickReturnY >= 0) {
                            quickReturnState = QuickReturnState.EXPANDED;
                            newY = 0;
                        } else if (newY < -quickReturnHeight) {
                            quickReturnState = QuickReturnState.COLLAPSED;
                            minRawY = rawQuickReturnY;
                        }
                        break;

                    case QuickReturnState.LOCKED:
                        return;
                }
                // In COLLAPSED newY is the raw Y and can be far below -quickReturnHeight; clamp it
                // to fully hidden.
                newY = Math.max(newY, -quickReturnHeight);
                quickReturnView.setTranslationY(newY);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
                // 0 is idle. A lock set by an animation or reset is released only once scrolling
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (quickReturnState == QuickReturnState.LOCKED) {
                        // If the scroll was locked, return it to its normal scrolling state.
                        quickReturnState = QuickReturnState.SCROLLING;
                    } else {
                        // Snap the quick return view into place.
                        animateQuickReturn(ScrollSnap.SNAP, null);
                    }
                }
            }
        });
    }

    /**
     * Updates the list height based on adapter metrics.
     */
    private void updateListMetrics() {
        QuickReturnListView list = (QuickReturnListView)recyclerView;
        list.getAdapter();
        // Remembers the count so the next call can tell whether it changed.
        int prevItemCount = this.itemCount;
        this.itemCount = list.getAdapter().getItemCount();
        // The list height is recomputed only when the item count changes or when heights are not
        // computed yet.
        if (prevItemCount != this.itemCount || !list.heightComputed) {
            list.computeHeights();
            listHeight = list.getListHeight();
        }
    }

    /**
     * Update the shadow alpha from the current scroll y of the list (0-(threshold)px).
     * @param scrollY scroll y of the list
     */
    public void updateShadowAlpha(int scrollY) {
        // Only writes 1 when below it, to skip redundant updates. A threshold of 0 never reaches
        // the division: scrollY >= 0 takes this branch and negatives fall to 0.
        if (scrollY >= shadowFadeThreshold) {
            if (shortenUrlView.getShadowAlpha() < 1.f) {
                shortenUrlView.setShadowAlpha(1.f);
            }
        } else if (scrollY >= 0 && scrollY < shadowFadeThreshold) {
            // Linear fade: threshold 40 px and scrollY 10 give alpha 0.25.
            shortenUrlView.setShadowAlpha((float)scrollY / shadowFadeThreshold);
        } else {
            shortenUrlView.setShadowAlpha(0.f);
        }
    }

    /**
     * Uses the specific animation to show or hide the quick return view depending on the
     * current position of the quick return view.
     * @param animation animation flag
     * @param completion action run at the end of the animation, may be null
     */
    public void animateQuickReturn(int animation, final Runnable completion) {
        final float translation;

        // Skip any animation that is about to start with same effect.
        final float translationY = quickReturnView.getTranslationY();
        // At 0 only SHOW can move the panel, and at -quickReturnHeight only HIDE can; any other
        // request is dropped.
        if (translationY >= 0 && animation != ScrollSnap.SHOW) {
            return;
        }
        if (translationY <= -quickReturnHeight && animation != ScrollSnap.HIDE) {
            return;
        }
        // No animation while the list is scrolled less than one panel height; the completion
        // still runs.
        if (scrollY < quickReturnHeight) {
            if (completion != null) {
                completion.run();
            }
            return;
        }

        switch (animation) {
            case ScrollSnap.SHOW:
                // Slide the view up by its whole height.
                translation = -quickReturnHeight;
                break;

            case ScrollSnap.HIDE:
                // Lock the state and slide the view back to its resting position.
                quickReturnState = QuickReturnState.LOCKED;
                translation = 0;
                break;

            case ScrollSnap.SNAP:
            default:
                // Snap to whichever end is nearer: height 100 with translation -60 goes to -100,
                // -40 goes back to 0.
                if (-translationY > quickReturnHeight / 2) {
                    translation = -quickReturnHeight;
                } else {
                    translation = 0;
                }
                break;
        }

        quickReturnView.animate().translationY(translation)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If the list is still moving, the lock is released later by the idle
                        // scroll state instead.
                        if (quickReturnState == QuickReturnState.LOCKED && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                            quickReturnState = QuickReturnState.SCROLLING;
                        }
                        // Rebase the tracking on the position reached so the next scroll event
                        // continues from here without a jump.
                        scrollY = Math.max(0, ((QuickReturnListView)recyclerView).getComputedScrollY());
                        minRawY = placeholderView.getTop() - Math.min(listHeight - recyclerView.getHeight(), scrollY);
                        // After returning to 0, scroll positions are shifted by one panel height.
                        // Example: height 100 gives extraYOffset 100.
                        extraYOffset = translation == 0 ? quickReturnHeight : 0;
                        if (completion != null) {
                            completion.run();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    @Override
    public void setListener(ShortenView.ShortenListener shortenListener) {
        // Kept until onCreateView, which applies it.
        if (shortenUrlView == null) {
            pendingListener = shortenListener;
            return;
        }
        shortenUrlView.setListener(shortenListener);
    }

    @Override
    public void setState(ShortenView.ViewState state) {
        shortenUrlView.setState(state);
    }

    @Override
    public void setUrlText(final String url) {
        Runnable animCompletion = new Runnable() {
            @Override
            public void run() {
                shortenUrlView.setUrlText(url);
            }
        };

        // Animates only when the panel is off its resting position; otherwise the URL is set at
        // once.
        if (quickReturnState != QuickReturnState.EXPANDED && quickReturnView.getTranslationY() != 0f) {
            // Cancelling first makes the new animation start from the current translation.
            quickReturnView.animate().cancel();
            animateQuickReturn(ScrollSnap.HIDE, animCompletion);
        } else {
            animCompletion.run();
        }
    }

    @Override
    protected void scrollToTop() {
        super.scrollToTop();
        quickReturnView.animate().cancel();
        // Puts the panel at rest and locks it, so scroll events ignore it until the list next goes
        // idle and the state becomes SCROLLING.
        scrollY = extraYOffset = 0;
        scrollState = RecyclerView.SCROLL_STATE_IDLE;
        quickReturnState = QuickReturnState.LOCKED;
        quickReturnView.setTranslationY(0.f);
    }

    @Override
    public void resetShortenView() {
        shortenUrlView.resetShortenView();
    }

    @Override
    public View getShortenView() {
        return shortenUrlView.getShortenView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_url_list_and_shorten;
    }
}
