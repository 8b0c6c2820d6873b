package com.garleto.googleurlshortener.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RemoteViews;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Builds Material-like notification instances
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class MaterialNotificationBuilder extends ExpandedNotificationBuilder {
    public MaterialNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    protected final RemoteViews createRemoteViews() {
        // Both layouts get the same font-scale-dependent top padding on line1.
        RemoteViews collapsedViews = new RemoteViews(context.getPackageName(), R.layout.notification_material);
        applyTextPadding(collapsedViews, context);
        return collapsedViews;
    }

    @Override
    protected final RemoteViews createExpandedViews() {
        RemoteViews expandedViews = new RemoteViews( //
                context.getPackageName(), //
                R.layout.notification_expanded_material //
        );
        applyTextPadding(expandedViews, context);
        return expandedViews;
    }

    /**
     * Sets the Bitmap on the image view in the remote views.
     *
     * @param views     Views to be edited.
     * @param thumbnail The bitmap to show or {@code null} to clear the view.
     */
    @Override
    protected final void bindThumbnail(RemoteViews views, Bitmap thumbnail) {
        // In the Material layouts the thumbnail replaces the icon view itself; null shows the
        // small placeholder there.
        if (thumbnail == null) {
            views.setImageViewResource(R.id.icon, R.drawable.ic_notification_preview_small_material);
        } else {
            views.setImageViewBitmap(R.id.icon, thumbnail);
        }

        // Tint buttons' icons
        setTintedIcon(context, views, R.id.action_copy, R.drawable.ic_notification_actionbutton_copy_material);
        // The tinted icons are rebuilt from their drawables on every bind.
        setTintedIcon(context, views, R.id.action_share, R.drawable.ic_notification_actionbutton_share_material);
    }

    @Override
    protected final void fillShortUrlViews(RemoteViews contentView, UrlRecord url, long time) {
        super.fillShortUrlViews(contentView, url, time);

        // The Material collapsed layout shows no time, although the parent sets it.
        contentView.setViewVisibility(R.id.time, View.GONE);
    }

    @Override
    protected final void bindExpandedViews(RemoteViews contentView, UrlRecord url, long time) {
        super.bindExpandedViews(contentView, url, time);

        // The expanded layout holds both text views; only long_url_expanded is shown.
        contentView.setViewVisibility(R.id.long_url, View.GONE);
        contentView.setViewVisibility(R.id.long_url_expanded, View.VISIBLE);
    }

    /**
     * Sets the Bitmap on the image view in the remote views.
     *
     * @param views     Views to be edited.
     * @param preview Preview to show or {@code null} to clear the view.
     */
    @Override
    protected final void bindExpandedThumbnail(RemoteViews views, Bitmap preview) {
        if (preview == null) {
            views.setImageViewResource(R.id.url_thumbnail, R.drawable.ic_notification_preview_large_material);
        } else {
            views.setImageViewBitmap(R.id.url_thumbnail, preview);
        }

        // Tint buttons' icons
        setTintedIcon(context, views, R.id.action_open, R.drawable.ic_notification_actionbutton_open_material);
        setTintedIcon(context, views, R.id.action_copy, R.drawable.ic_notification_actionbutton_copy_material);
        setTintedIcon(context, views, R.id.action_share, R.drawable.ic_notification_actionbutton_share_material);
    }

    /**
     * Set the Bitmap of an ImageView resource in a {@link RemoteViews}.
     * Tints the drawable associated to this resource.
     */
    private static void setTintedIcon(Context context, RemoteViews views, @IdRes int viewId,
            @DrawableRes int drawableId) {
        // Load icon and tint it
        Bitmap iconBitmap = AppUtils.tintBitmap( //
                context, //
                drawableId, //
                //@formatter:off
                android.support.v4.content.ContextCompat.getColor(context, R.color.notification_action_color_filter) //
                //@formatter:on
        );

        // Set the tinted icon on the view
        views.setImageViewBitmap(viewId, iconBitmap);
    }

    private static void applyTextPadding(RemoteViews views, Context context) {
        Resources resources = context.getResources();

        int paddingLarge = resources.getDimensionPixelSize(R.dimen.notification_top_padding);
        int paddingLargeText = resources.getDimensionPixelSize(R.dimen.notification_top_padding_large_text);
        Configuration configuration = resources.getConfiguration();

        // This blends linearly between the two paddings. fontScale 1.15 gives miniStep 0.5, so
        // paddings of 12 and 18 px give 15.
        float padding = paddingLarge;
        float miniStep = clampFontScale(configuration.fontScale);
        miniStep = miniStep - 1.0f;    // How far between min and max are we?
        // 1.3f and 1.0f must match the bounds in clampFontScale, or miniStep leaves 0..1 and the
        // blend overshoots either padding.
        miniStep = miniStep / (1.3f - 1.0f); // Range is max - min

        // Calculate a blend of the padding depending on font size.
        padding = (1.0f - miniStep) * padding + miniStep * paddingLargeText;

        // Only the top padding of line1 is set; the other three sides are forced to 0.
        views.setViewPadding(R.id.line1, 0, Math.round(padding), 0, 0);
    }

    /**
     * Keeps fontScale in 1.0..1.3. Smaller fonts get the base padding, and larger ones the
     * large-text padding.
     */
    private static float clampFontScale(float fontScale) {
        if (fontScale < 1.0f) {
            return 1.0f;
        } else if (fontScale > 1.3f) {
            return 1.3f;
        }

        return fontScale;
    }

}
