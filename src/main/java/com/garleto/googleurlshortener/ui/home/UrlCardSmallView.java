/*
 * Compact card for one URL record in a list. The private constructor, reached through create,
 * inflates url_card_small, looks up the child views and wires the star toggle. The adapter later
 * sets urlPojo and fills the children, and the star click, overflow menu and thumbnail error
 * handler all act on whatever record was last set. A static, lazily built pair of bitmap
 * transformations is shared by every card, and hashUrlPojo gives the adapter a six-field
 * fingerprint for deciding whether a card needs rebinding.
 */
package com.garleto.googleurlshortener.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.ui.CardOverflowView;
import com.garleto.googleurlshortener.ui.MaxSizeForegroundLayout;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.image.transform.CropHeightTransformation;
import com.garleto.googleurlshortener.image.transform.RoundedCornersTransformation;

public final class UrlCardSmallView extends MaxSizeForegroundLayout implements PopupMenu.OnMenuItemClickListener {
    ImageView thumbnail;
    TextView shortUrl;
    TextView longUrl;
    ImageView starredIcon;
    TextView createdText;
    TextView clicksText;
    CardOverflowView overflowView;
    /**
     * Null until the adapter binds a record; the click handlers read it at click time, so they
     * follow each rebinding.
     */
    UrlRecord urlPojo;
    com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable> glideListener = new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
        @Override
        public final boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
            UrlActions.refreshThumbnail(urlPojo, getContext(), false);
            return false;
        }

        @Override
        public final boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    static com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] thumbnailTransformations;

    public static com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] getThumbnailTransformations(Context context) {
        // Built once, with the first context passed in, and kept in a static field; contexts
        // passed later are ignored.
        if (thumbnailTransformations == null) {
            float radius = context.getResources().getDimensionPixelSize(R.dimen.card_corner_radius);
            thumbnailTransformations = new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                    new CropHeightTransformation(context),
                    new RoundedCornersTransformation(context, radius, 0, 0, radius)
            };
        }
        return thumbnailTransformations;
    }

    private UrlCardSmallView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.url_card_small, this, true);

        thumbnail = (ImageView) findViewById(R.id.url_thumbnail);
        shortUrl = (TextView) findViewById(R.id.short_url);
        longUrl = (TextView) findViewById(R.id.long_url);
        starredIcon = (ImageView) findViewById(R.id.starred);
        createdText = (TextView) findViewById(R.id.created);
        clicksText = (TextView) findViewById(R.id.clicks);
        overflowView = (CardOverflowView) findViewById(R.id.overflow);
        starredIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlActions.toggleStarView(getContext(), urlPojo, starredIcon);
            }
        });

        // Makes sure the static array exists before bindItemViewHolder reads
        // UrlCardSmallView.thumbnailTransformations directly; the returned value is not needed
        // here.
        getThumbnailTransformations(context);
    }

    @Override
    protected final LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LinearLayout.LayoutParams params = super.generateLayoutParams(p);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Only the context is taken from parent; the card is not added to it.
     */
    public static UrlCardSmallView create(ViewGroup parent) {
        Context context = parent.getContext();
        return new UrlCardSmallView(context);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return UrlActions.handleOverflowItem(getContext(), urlPojo, item);
    }

    public final UrlRecord getUrlPojo() {
        return urlPojo;
    }

    /**
     * Folds six fields with the multiply-by-31 pattern, where null and false count as 0 and true
     * counts as 1. Example: all nullable fields null, both flags false and syncState 2 gives 31*2
     * + 0 = 62. Fields left out, such as clicks or the URLs, do not change the result.
     */
    public static int hashUrlPojo(UrlRecord urlPojo) {
        int result = 0;
        result = 31 * result + (urlPojo.title != null ? urlPojo.title.hashCode() : 0);
        result = 31 * result + (urlPojo.created != null ? urlPojo.created.hashCode() : 0);
        result = 31 * result + (urlPojo.starred ? 1 : 0);
        result = 31 * result + (urlPojo.previewUrl != null ? urlPojo.previewUrl.hashCode() : 0);
        result = 31 * result + urlPojo.syncState;
        result = 31 * result + (urlPojo.archived ? 1 : 0);
        return result;
    }
}
