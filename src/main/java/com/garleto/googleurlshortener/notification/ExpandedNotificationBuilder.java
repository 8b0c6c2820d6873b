package com.garleto.googleurlshortener.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;

/**
 * Builds expanded notification instances
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class ExpandedNotificationBuilder extends NotificationBuilder {
    public ExpandedNotificationBuilder(Context context) {
        super(context);
    }

    /**
     * From Jelly Bean on the expanded holo layout is used; the base class returns null here.
     */
    @Override
    protected RemoteViews createExpandedViews() {
        return new RemoteViews(context.getPackageName(), R.layout.notification_expanded_holo);
    }

    @Override
    protected void bindExpandedViews(RemoteViews contentView, UrlRecord url, long time) {
        // Share action
        PendingIntent shareAction = shareAction(context, url);
        // Copy action
        PendingIntent copyAction = copyAction(context, url);

        // Opens the long URL with whichever app handles ACTION_VIEW for it, so longUrl must be a
        // URI that some app can view.
        contentView.setOnClickPendingIntent(R.id.action_open, //
                PendingIntent.getActivity(context, -1, //
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url.longUrl)), //
                        PendingIntent.FLAG_UPDATE_CURRENT //
                ) //
        );

        contentView.setOnClickPendingIntent(R.id.action_share, shareAction);

        contentView.setOnClickPendingIntent(R.id.action_copy, copyAction);

        contentView.setTextViewText(R.id.short_url, url.title);
        // The expanded layout shows this text in long_url_expanded rather than in long_url.
        contentView.setTextViewText(R.id.long_url_expanded, url.created);

        setTime(contentView, time);
    }

    /**
     * Priority is set before delegating, so the signed-out notification is built with it.
     */
    @Override
    final Notification buildSignedOut(NotificationCompat.Builder builder) {
        //@formatter:off
        builder.setPriority(NotificationCompat.PRIORITY_HIGH); // High priority: placed above the other notifications
        //@formatter:on

        return super.buildSignedOut(builder);
    }

    /**
     * Sets the Bitmap on the image view in the remote views.
     *
     * @param views    Views to be edited.
     * @param preview Preview to show or {@code null} to clear the view.
     */
    @Override
    protected void bindExpandedThumbnail(RemoteViews views, Bitmap preview) {
        // A null preview shows the large placeholder drawable rather than an empty view.
        if (preview == null) {
            views.setImageViewResource(R.id.url_thumbnail, R.drawable.ic_notification_preview_large);
        } else {
            views.setImageViewBitmap(R.id.url_thumbnail, preview);
        }
    }
}
