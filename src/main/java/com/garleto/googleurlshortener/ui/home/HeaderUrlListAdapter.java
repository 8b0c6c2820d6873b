/*
 * Turns on the header row of the URL list. hasHeader answers true, and createHeaderViewHolder
 * inflates url_list_header into a plain holder that needs no binding. For that reason
 * onHeaderBound does nothing here, where the base adapter throws.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;

public final class HeaderUrlListAdapter extends UrlListAdapter {
    public HeaderUrlListAdapter(Context context, ListType listType, ItemClickListener listener) {
        super(context, listType, listener);
    }

    @Override
    public final boolean hasHeader() {
        return true;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        // The inflated view is not attached here; parent only supplies layout params, and the list
        // attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.url_list_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public final void onHeaderBound() {
    }
}
