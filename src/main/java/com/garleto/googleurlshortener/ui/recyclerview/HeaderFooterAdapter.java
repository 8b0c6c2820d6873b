/*
 * Lays out an optional header row, the content rows and an optional footer row in one adapter.
 * Position 0 is the header when hasHeader is true and the last position is the footer when
 * hasFooter is true; getItemViewType tags rows from that, and view-holder creation and binding
 * dispatch on the tag to the subclass hooks. Content positions are shifted down by one when a
 * header is present, so subclasses bind by content index.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter extends GusRecyclerView.EmptyAwareAdapter<RecyclerView.ViewHolder> {
    /**
     * Header and footer types differ from each other and from the item type, so onCreateViewHolder
     * and onBindViewHolder can tell the three apart; any other type is treated as an item.
     */
    protected final static int ITEM_VIEW_TYPE_HEADER = 0x3e8;
    protected final static int ITEM_VIEW_TYPE_FOOTER = 0x3e9;
    protected final static int ITEM_VIEW_TYPE_ITEM = 0;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER: {
                return createHeaderViewHolder(parent);
            }

            case ITEM_VIEW_TYPE_FOOTER: {
                return createFooterViewHolder(parent);
            }

            default: {
                return createItemViewHolder(parent);
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        switch (holder.getItemViewType()) {
            case ITEM_VIEW_TYPE_HEADER: {
                onHeaderBound();
                break;
            }

            case ITEM_VIEW_TYPE_FOOTER: {
                break;
            }

            default: {
                // Example: with a header, adapter position 3 binds content index 2.
                if (hasHeader()) {
                    position--;
                }
                bindItemViewHolder(holder, position);
                break;
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Example: 5 content rows plus header and footer gives 7.
        int count = getContentCount();
        if (hasHeader()) {
            count++;
        }
        if (hasFooter()) {
            count++;
        }

        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return ITEM_VIEW_TYPE_ITEM;
        }
    }

    /**
     * Empty when there is no content; the header and footer rows do not count.
     */
    @Override
    public boolean isEmpty() {
        return getContentCount() == 0;
    }

    public final boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    public final boolean isFooterPosition(int position) {
        // Uses the full count, so with 3 content rows plus header and footer the footer sits at
        // position 4.
        return hasFooter() && position == getItemCount() - 1;
    }

    public abstract RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int index);

    protected abstract void onHeaderBound();

    protected abstract boolean hasHeader();

    protected abstract boolean hasFooter();

    public abstract int getContentCount();
}
