/*
 * Backs a HeaderFooterAdapter with a SortedList whose order and identity come from the subclass's
 * compare, areItemsTheSame and areContentsTheSame. The SortedList callback turns each list change
 * into the matching adapter notification, shifted one position down when a header is present, so
 * the RecyclerView accounts for the header row in front. getContentCount reads the list size, so
 * adding to or removing from sortedList is what changes the adapter's rows.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import com.garleto.googleurlshortener.util.AppUtils;

public abstract class SortedListAdapter<Item> extends HeaderFooterAdapter {
    private static final String adapterLogTag = AppUtils.logTagOf(SortedListAdapter.class);

    public final android.support.v7.util.SortedList<Item> sortedList;
    private final android.support.v7.util.SortedList.Callback<Item> sortCallback = new android.support.v7.util.SortedList.Callback<Item>() {
        @Override
        public int compare(Item o1, Item o2) {
            return SortedListAdapter.this.compare(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            String.format("onInserted: position=%d count=%d", position, count);
            // Example: with a header, an insert at list index 0 is reported at adapter position 1,
            // just below the header.
            int headerOffset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.notifyItemRangeInserted(position + headerOffset, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            String.format("onRemoved: position=%d count=%d", position, count);
            int headerOffset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.notifyItemRangeRemoved(position + headerOffset, count);
        }

        @Override
        public void onChanged(int position, int count) {
            String.format("onChanged: position=%d count=%d", position, count);
            int headerOffset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.notifyItemRangeChanged(position + headerOffset, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            int headerOffset = hasHeader() ? 1 : 0;
            // Both ends of a move get the same shift.
            SortedListAdapter.this.notifyItemMoved(fromPosition + headerOffset, toPosition + headerOffset);
        }

        @Override
        public boolean areItemsTheSame(Item oldItem, Item newItem) {
            return SortedListAdapter.this.areItemsTheSame(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(Item item1, Item item2) {
            return SortedListAdapter.this.areContentsTheSame(item1, item2);
        }
    };

    @Override
    public final int getContentCount() {
        return sortedList.size();
    }

    public SortedListAdapter(Class<Item> classOfItem) {
        // The callback field is already set here, since field initializers run before the
        // constructor body.
        sortedList = new android.support.v7.util.SortedList<>(classOfItem, sortCallback);
    }

    protected abstract int compare(Item item1, Item item2);

    protected abstract boolean areItemsTheSame(Item oldItem, Item newItem);

    protected abstract boolean areContentsTheSame(Item oldItem, Item newItem);
}
