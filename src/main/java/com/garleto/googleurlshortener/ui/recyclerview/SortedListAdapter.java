package com.garleto.googleurlshortener.ui.recyclerview;

import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Keeps content in a sorted list and forwards its change callbacks as adapter notifications.
 */
public abstract class SortedListAdapter<Item> extends HeaderFooterAdapter {
    private static final String adapterLogTag = AppUtils.logTagOf(SortedListAdapter.class);

    public final android.support.v7.e.c<Item> sortedList;
    private final android.support.v7.e.c.b<Item> sortCallback = new android.support.v7.e.c.b<Item>() {
        @Override
        public int compare(Item o1, Item o2) {
            return SortedListAdapter.this.compare(o1, o2);
        }

        @Override
        public void a(int position, int count) {
            String.format("onInserted: position=%d count=%d", position, count);
            // Sorted list positions exclude the header. When a header is shown, one is added: an
            // insert at 0 notifies position 1.
            int _offset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.a(position + _offset, count);
        }

        @Override
        public void b(int position, int count) {
            String.format("onRemoved: position=%d count=%d", position, count);
            // Uses the same header offset as inserts, so removals hit the right adapter position.
            int _offset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.b(position + _offset, count);
        }

        @Override
        public void c(int position, int count) {
            String.format("onChanged: position=%d count=%d", position, count);
            int _offset = hasHeader() ? 1 : 0;
            SortedListAdapter.this.a_4.a(position + _offset, count);
        }

        @Override
        public boolean a(Item oldItem, Item newItem) {
            return areItemsTheSame(oldItem, newItem);
        }

        @Override
        public boolean b(Item item1, Item item2) {
            return areContentsTheSame(item1, item2);
        }
    };

    @Override
    public final int getContentCount() {
        return sortedList.f;
    }

    public SortedListAdapter(Class<Item> classOfItem) {
        sortedList = new android.support.v7.e.c<>(classOfItem, sortCallback);
    }

    protected abstract int compare(Item item1, Item item2);

    protected abstract boolean areItemsTheSame(Item oldItem, Item newItem);

    protected abstract boolean areContentsTheSame(Item oldItem, Item newItem);
}
