/*
 * Picks a NotificationBuilder subclass once, by the running SDK level, and sends every short-URL
 * notification request through it.
 */
package com.garleto.googleurlshortener.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garleto.googleurlshortener.model.UrlRecord;

/**
 * Builds notification instances
 *
 */
final class NotificationFactory {
    
    final NotificationBuilder builder;

    public NotificationFactory(Context context) {
        NotificationBuilder builder;

        // Newest check first: Lollipop and up get Material layouts, Jelly Bean to KitKat get
        // expanded views, and older versions get the plain builder, which has no expanded view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new MaterialNotificationBuilder(context);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder = new ExpandedNotificationBuilder(context);
            } else {
                builder = new NotificationBuilder(context);
            }
        }

        this.builder = builder;
    }

    public Notification buildNotification(NotificationHelper.NotificationSource source, UrlRecord url,
            Context context, Bitmap thumbnail, Bitmap expandedThumbnail) {
        // Each call gets a fresh compat builder on the "general" channel, because
        // buildShortUrlNotification mutates it. The result is null for FROM_SYNC when the sync
        // notification setting is off.
        return builder.buildShortUrlNotification(new NotificationCompat.Builder(context, "general"), source, url, context, thumbnail,
                expandedThumbnail);
    }
}
