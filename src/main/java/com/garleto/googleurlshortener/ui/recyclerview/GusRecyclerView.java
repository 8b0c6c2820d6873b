/*
 * Extends RecyclerView with an optional empty view, staggered appear animations for children, and
 * per-item click and long-click callbacks by adapter position. An AdapterDataObserver registered
 * on the current adapter routes data changes to onDataSetChanged, which tracks the empty state,
 * toggles between the list and the empty view, and schedules appear animations when the list turns
 * non-empty. Each appear animator is stored on its child under a view tag so it can be canceled on
 * detach or restart. The click listeners are single shared instances attached to children as they
 * come onto the window.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

public class GusRecyclerView extends RecyclerView {
    private static final String logTag = AppUtils.logTagOf(GusRecyclerView.class);
    private static final String viewLogTag = AppUtils.logTagOf(GusRecyclerView.class);

    private AppearAnimatorFactory appearAnimatorFactory;

    /**
     * Starts true so that the first switch to a non-empty adapter counts as a change and plays
     * appear animations.
     */
    private boolean emptyState = true;
    private View emptyView;

    /**
     * Every overridden callback runs the same full recheck; the positions and counts are ignored.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onDataSetChanged();
        }
    };

    public GusRecyclerView(Context context, AttributeSet attrs, byte style) {
        super(context, attrs, 0);

        // Disable change animations on the item animator
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turning off change animations keeps a changed item from crossfading between two view
        // holders.
        itemAnimator.setSupportsChangeAnimations(false);
        setItemAnimator(itemAnimator);
    }

    public GusRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    public final void setChildAppearanceAnimatorFactory(AppearAnimatorFactory animatorFactory) {
        appearAnimatorFactory = animatorFactory;
        if (appearAnimatorFactory == null) {
            cancelAppearAnimations();
        }
    }

    @UiThread
    public final void setEmptyView(@Nullable View view) {
        if (emptyView == view) {
            return;
        }

        emptyView = view;
        updateEmptyViewVisibility();
    }

    @UiThread
    @Nullable
    public final View getEmptyView() {
        return emptyView;
    }

    @UiThread
    @CallSuper
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer leaves the old adapter before the new one gets it, so changes from a
        // replaced adapter no longer reach this view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        // Registering an observer reports nothing on its own, so the new adapter's empty state is
        // checked here.
        onDataSetChanged();
    }

    private void onDataSetChanged() {
        final boolean wasEmpty = this.emptyState;
        final boolean isEmpty = isAdapterEmpty();

        // Only a switch between empty and non-empty acts: turning empty cancels appear animations,
        // turning non-empty schedules them through runOnceAfterLayout so children are laid out
        // before their animators are built.
        if (wasEmpty != isEmpty) {
            this.emptyState = isEmpty;

            if (emptyState) {
                cancelAppearAnimations();
            } else if (hasAppearAnimatorFactory()) {
                AppUtils.runOnceAfterLayout(this, new Runnable() {
                    @Override
                    public void run() {
                        startAppearAnimations();
                    }
                });
            }
        }

        updateEmptyViewVisibility();
    }

    private boolean isAdapterEmpty() {
        Adapter adapter = getAdapter();
        if (adapter == null) {
            return true;
        } else if (adapter instanceof EmptyAwareAdapter) {
            // An EmptyAwareAdapter may leave rows such as a header or footer out of emptiness, so
            // its own isEmpty is asked instead of the item count.
            return EmptyAwareAdapter.class.cast(adapter).isEmpty();
        } else {
            return adapter.getItemCount() == 0;
        }
    }

    private void updateEmptyViewVisibility() {
        View emptyView = getEmptyView();
        // The empty view shows only when an adapter is present and empty; with no adapter or no
        // empty view the list itself stays visible.
        boolean showEmptyView = emptyView != null && getAdapter() != null && isAdapterEmpty();
        if (emptyView != null) {
            AppUtils.setVisible(emptyView, showEmptyView);
        }
        AppUtils.setVisible(this, !showEmptyView);
    }

    private void cancelAppearAnimations() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // The appear animator lives in the child's tag under item_appear_animation; each start
            // writes it and detach clears it.
            Animator animation = (Animator) child.getTag(R.id.item_appear_animation);
            if (animation != null) {
                animation.cancel();
            }
        }
    }

    /**
     * Replays the appear animations on demand by scheduling startAppearAnimations through
     * runOnceAfterLayout and requesting a layout; a factory must be set, or startAppearAnimations
     * throws.
     */
    public final void playAppearAnimations() {
        AppUtils.runOnceAfterLayout(this, new Runnable() {
            @Override
            public void run() {
                startAppearAnimations();
            }
        });
        requestLayout();
    }

    // Restarts the factory's appear animation on every child
    private void startAppearAnimations() {
        if (!hasAppearAnimatorFactory()) {
            throw new IllegalStateException("Should call method without setting a factory");
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            Animator animation = (Animator) child.getTag(R.id.item_appear_animation);
            // An animator from an earlier run is canceled before a fresh one replaces it in the
            // tag, so two never drive the same child.
            if (animation != null) {
                animation.cancel();
            }

            // The index is the child's place among attached children, not its adapter position, so
            // the stagger begins at the first visible child.
            animation = appearAnimatorFactory.createAnimator(child, i);
            child.setTag(R.id.item_appear_animation, animation);
            animation.start();
        }
    }

    @CallSuper
    @Override
    public final void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);

        // A recycled child leaves with its animator canceled and its tag cleared, so a reused view
        // carries no stale animation.
        Animator animation = (Animator) child.getTag(R.id.item_appear_animation);
        if (animation != null) {
            animation.cancel();
            child.setTag(R.id.item_appear_animation, null);
        }
    }

    private boolean hasAppearAnimatorFactory() {
        return appearAnimatorFactory != null;
    }

    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private OnClickListener childClickListener;
    private OnLongClickListener childLongClickListener;

    public void setOnItemClickListener(@Nullable ItemClickListener listener) {
        if (itemClickListener == listener) {
            return;
        }

        itemClickListener = listener;
        if (itemClickListener == null) {
            childClickListener = null;
        } else if (childClickListener == null) {
            childClickListener = new OnClickListener() {
                @Override
                public void onClick(View child) {
                    // Maps the clicked child to its current adapter position and drops clicks on
                    // children that have none, such as ones being removed.
                    ViewHolder viewHolder = getChildViewHolder(child);
                    if (viewHolder == null) {
                        return;
                    }

                    int position = viewHolder.getAdapterPosition();
                    if (position == NO_POSITION) {
                        return;
                    }

                    getAdapter();
                    itemClickListener.onItemClick(position);
                }
            };
        }

        // Applies to children already attached, and clears their listener when it was removed.
        // Later children get it in onChildAttachedToWindow.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setOnClickListener(childClickListener);
        }
    }

    public void setOnItemLongClickListener(@Nullable ItemLongClickListener listener) {
        if (itemLongClickListener == listener) {
            return;
        }

        itemLongClickListener = listener;
        if (itemLongClickListener == null) {
            childLongClickListener = null;
        } else if (childLongClickListener == null) {
            childLongClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View child) {
                    ViewHolder viewHolder = getChildViewHolder(child);
                    if (viewHolder == null) {
                        return false;
                    }

                    int position = viewHolder.getAdapterPosition();
                    if (position == NO_POSITION) {
                        return false;
                    }

                    getAdapter();
                    // Returning true marks the long click as consumed, so no click follows it.
                    return itemLongClickListener.onItemLongClick(position);
                }
            };
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setOnLongClickListener(childLongClickListener);
        }
    }

    @Override
    public final void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);

        if (childClickListener != null) {
            child.setOnClickListener(childClickListener);
        }
        if (childLongClickListener != null) {
            child.setOnLongClickListener(childLongClickListener);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        // Removed children drop the shared listeners so a view outside the list no longer reports
        // positions.
        if (childClickListener != null) {
            child.setOnClickListener(null);
        }
        if (childLongClickListener != null) {
            child.setOnLongClickListener(null);
        }
    }

    /**
     * Receives the adapter position, which counts any header row a HeaderFooterAdapter adds in
     * front.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    /**
     * Lets an adapter define emptiness apart from its item count, which the empty-view logic
     * checks in place of getItemCount.
     */
    public static abstract class EmptyAwareAdapter<VH extends RecyclerView.ViewHolder> extends Adapter<VH> {
        public boolean isEmpty() {
            return getItemCount() == 0;
        }
    }
}
