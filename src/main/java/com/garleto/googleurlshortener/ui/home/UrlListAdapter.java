/*
 * Sorted RecyclerView adapter for URL records, with an optional footer that shows the paging
 * state. Records are ordered by compareTimestamp and matched by id, and a record counts as changed
 * only when its hashUrlPojo fingerprint differs. setLoadState drives the footer: the footer
 * appears only while more records can load, cross-fades between its spinner and retry content, and
 * then notifies the list. Binding a card fills its fields, loads its thumbnail and may request
 * fresh click analytics. Near the end of the history list it also asks HistoryServiceHelper for
 * older records, the same request the retry button makes.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.service.HistoryServiceHelper;
import com.garleto.googleurlshortener.service.PublicAnalyticsRequester;
import com.garleto.googleurlshortener.util.AnimationUtils2;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.image.ImageLoader;

import java.util.Date;

public class UrlListAdapter extends com.garleto.googleurlshortener.ui.recyclerview.SortedListAdapter {
    public static final String TAG = AppUtils.logTagOf(UrlListAdapter.class);

    @Override
    public final boolean areItemsTheSame(Object oldItem, Object newItem) {
        UrlRecord oldUrl = (UrlRecord) oldItem;
        UrlRecord newUrl = (UrlRecord) newItem;
        return oldUrl.id == newUrl.id;
    }

    @Override
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        UrlRecord oldUrl = (UrlRecord) oldItem;
        UrlRecord newUrl = (UrlRecord) newItem;

        int oldHash = UrlCardSmallView.hashUrlPojo(oldUrl);
        int newHash = UrlCardSmallView.hashUrlPojo(newUrl);

        return oldHash == newHash;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return ((UrlRecord) o1).compareTimestamp((UrlRecord) o2);
    }

    Context context;
    /**
     * Starts null, but the constructor sets it to UNKNOWN.
     */
    LoadState loadState = null;
    private ListType listType;
    private View.OnClickListener clickListener;

    public UrlListAdapter(Context context, ListType listType, ItemClickListener listener) {
        super(UrlRecord.class);
        this.context = context;
        this.loadState = LoadState.UNKNOWN;
        this.listType = listType;

        // Without a listener, clickListener stays null and every card is given a null click
        // listener.
        if (listener != null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast holds because createItemViewHolder attaches this listener only to
                    // UrlCardSmallView cards.
                    listener.onItemClick(UrlCardSmallView.class.cast(v));
                }
            };
        }
    }

    public boolean hasHeader() {
        return false;
    }

    @Override
    public final boolean hasFooter() {
        // Both states in which more records exist show a footer; UNKNOWN and NO_MORE_TO_LOAD do
        // not.
        return loadState == LoadState.MORE_TO_LOAD || loadState == LoadState.MORE_TO_LOAD_FAILED;
    }

    public final void setLoadState(LoadState newState) {
        // A repeated state is ignored, except while the current state is UNKNOWN, so the first
        // state set after construction always goes through, even UNKNOWN again.
        if (this.loadState != LoadState.UNKNOWN) {
            if (newState == loadState) {
                return;
            }
        }

        new StringBuilder("setMode: mode=").append(newState);

        LoadState lastState = loadState;
        loadState = newState;
        // With no footer holder yet, only the field changes and notifyDataSetChanged is skipped;
        // createFooterViewHolder applies the state later through updateFooter.
        if (footer == null) {
            return;
        }

        if (lastState == null) {
            updateFooter();
        } else {
            // Fades out the view for the old state and fades in the view for the new one: progress
            // for MORE_TO_LOAD, content for any other state. Example: MORE_TO_LOAD to
            // MORE_TO_LOAD_FAILED fades progress out and content in.
            AnimationUtils2.crossFade(
                    lastState == LoadState.MORE_TO_LOAD ? footer.progress : footer.content,
                    newState == LoadState.MORE_TO_LOAD ? footer.progress : footer.content,
                    context
            );
        }

        // Rebinds the whole list, since hasFooter may have flipped and the footer row may need
        // adding or removing.
        notifyDataSetChanged();
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View content;
        public final View progress;
        public final View retry;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.content = itemView.findViewById(R.id.content);
            this.progress = itemView.findViewById(R.id.list_progress);
            this.retry = itemView.findViewById(R.id.retry);
            this.retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Retry dismisses any toast that is showing and asks again for the older page.
                    AppUtils.cancelToast();
                    HistoryServiceHelper.getInstance(context).requestLoadOlder();
                }
            });
        }
    }

    private FooterViewHolder footer;

    private void updateFooter() {
        if (footer == null) {
            return;
        }
        // Content, which holds the retry button, shows only after a failed load, and the spinner
        // only while loading; all other states hide both.
        AppUtils.setVisible(footer.content, loadState == LoadState.MORE_TO_LOAD_FAILED);
        AppUtils.setVisible(footer.progress, loadState == LoadState.MORE_TO_LOAD);
    }

    private class UrlViewHolder extends RecyclerView.ViewHolder {
        public UrlViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        throw new IllegalStateException("Header not supported");
    }

    @Override
    public final RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        UrlCardSmallView card = UrlCardSmallView.create(parent);
        card.setOnClickListener(clickListener);
        return new UrlViewHolder(card);
    }

    @Override
    public final RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.url_card_footer, parent, false);
        footer = new FooterViewHolder(view);
        updateFooter();
        return footer;
    }

    /**
     * QuickReturnListView also creates a footer holder, only to measure it, so the footer that is
     * shown is taken again when it is attached.
     */
    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            footer = (FooterViewHolder) holder;
            updateFooter();
        }
    }

    @Override
    public void onHeaderBound() {
        throw new IllegalStateException("Header not supported");
    }

    @Override
    public final void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        UrlCardSmallView card = (UrlCardSmallView) holder.itemView;

        // Positions outside 0 to size - 1 throw before the item is read.
        UrlRecord item = (UrlRecord) sortedList.get(position);
        card.urlPojo = item;

        UrlActions.bindUrlCard(card.urlPojo, card.getContext(), card.shortUrl, card.longUrl, card.starredIcon, card.createdText, card.clicksText, card.overflowView, card, R.menu.popup_url_card_small_view);

        Drawable placeholderDrawable = null;
        // The current drawable is reused as the placeholder only when the thumbnail's tag matches
        // this record's short URL, so rebinding the same record keeps its image while the load
        // runs. A recycled card that showed another record falls back to the resolved placeholder.
        boolean hasDrawable = !TextUtils.isEmpty((CharSequence) card.thumbnail.getTag(R.id.short_url_tag)) &&
                ((String) card.thumbnail.getTag(R.id.short_url_tag)).equals(card.urlPojo.shortUrl) && card.thumbnail.getDrawable() != null;
        if (hasDrawable) {
            placeholderDrawable = card.thumbnail.getDrawable();
        }
        if (placeholderDrawable == null) {
            placeholderDrawable = UrlActions.resolvePlaceholderDrawable(card.getContext(), card.urlPojo, R.drawable.ic_card_url_preview_list, R.drawable.ic_card_url_preview_list_reverse);
        }

        ImageLoader.loadImage(card.getContext(), card.urlPojo.previewUrl)
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .bitmapTransform(UrlCardSmallView.thumbnailTransformations)
                .listener(card.glideListener)
                .into(card.thumbnail);

        // The tag is set after the load starts, so the next bind can tell which record the current
        // drawable belongs to.
        card.thumbnail.setTag(R.id.short_url_tag, card.urlPojo.shortUrl);

        int adapterSize = sortedList.size();
        int clicks = item.clicks;
        long lastVisited = item.lastVisited;
        // Analytics are requested when the record has clicks and its last visit is unset or over a
        // minute old. Example: a visit 90000 ms ago passes because 90000 > 60000, while one 30000
        // ms ago does not.
        if (clicks != 0 && (lastVisited <= 0 || new Date().getTime() - lastVisited > 60000)) {
            PublicAnalyticsRequester.getInstance(card.getContext()).requestPublicAnalytics(item.shortUrl, true);
        }

        // Only the history list pages. With 20 records and foreLoad 3, binding position 17, 18 or
        // 19 requests older records.
        if (loadState == LoadState.MORE_TO_LOAD && listType == ListType.HISTORY) {
            if (adapterSize > 0) {
                int foreLoad = 3;
                if (position >= adapterSize - foreLoad) {
                    HistoryServiceHelper.getInstance(context).requestLoadOlder();
                }
            }
        }
    }

    public enum ListType {
        HISTORY,
        STARRED,
    }

    public enum LoadState {
        UNKNOWN,
        NO_MORE_TO_LOAD,
        MORE_TO_LOAD,
        MORE_TO_LOAD_FAILED
    }

    @Override
    public final boolean isEmpty() {
        // Counts records only; the header and footer rows are not included.
        return sortedList.size() == 0;
    }

    public interface ItemClickListener {
        void onItemClick(UrlCardSmallView item);
    }
}
