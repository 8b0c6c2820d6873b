/*
 * Posts notifications for short URL records in two fixed slots, one for sync and one for user
 * actions, and records in shared preferences which short URL each slot currently shows. A record
 * is first posted without images; when it has a preview URL, Glide loads the bitmap on the UI
 * thread and the notification is reposted with cropped images, but only in the slots whose
 * recorded short URL still matches. saveCurrentShortUrl runs after every post so that the
 * isCurrentFrom checks stay in step with what is on screen. Account and permission errors share
 * one separate id, so each replaces the other and cancelAccountError removes either one.
 */
package com.garleto.googleurlshortener.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.PrefsHelper;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.image.transform.BitmapCropper;

import java.security.InvalidParameterException;

public class NotificationHelper {

    private static final String TAG = AppUtils.logTagOf(NotificationHelper.class);

    /**
     * Channels exist only from Android O, so older versions return at once. The channel id
     * "general" is the same id passed to NotificationCompat.Builder in the error notifications, so
     * this must run before those are posted on O and later.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "general";
        // The user-visible name of the channel.
        CharSequence name = context.getString(R.string.notification_channel_general);
        // The importance of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(id, name, importance);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The record is looked up by its short URL; an unknown URL posts nothing.
     */
    public static void showShortUrlNotificationById(NotificationSource source, String shortUrl, Context context) {
        UrlRecord record = UrlActions.findByShortUrl(context, shortUrl);
        if (record == null) {
            // record is not existing, nothing to show
            return;
        }
        showShortUrlNotification(source, record, context);
    }

    /**
     * The first post uses null bitmaps so the notification appears without waiting for the image
     * download. A preview URL that is null or empty (TextUtils.isEmpty) skips the image load and
     * asks for an analytics refresh instead.
     */
    public static void showShortUrlNotification(final NotificationSource source, final UrlRecord record, final
            Context context) {
        // first, show the notification with default icon (no preview)
        showNotification(source, record, context, null, null);
        if (TextUtils.isEmpty(record.previewUrl)) {
            // there is no preview defined yet
            UrlActions.refreshAnalyticsIfStale(context, record);
        } else {
            // there is a preview image, refresh the notification when it is loaded
            final Context appContext = context.getApplicationContext();
            // Only the short URL is captured, because the callback reloads the record so that it
            // does not repost stale data from the original object.
            final String shortUrl = record.shortUrl;
            // Glide's into() must be called on the main thread, so the request is posted there
            // even when this method runs on a background thread.
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The application context ties the request to the application lifecycle and
                    // not to the caller's. DiskCacheStrategy.ALL keeps both the downloaded and the
                    // transformed image in the disk cache.
                    Glide.with(appContext)
                            .load(record.previewUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(
                                    new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap>
                                                glideAnimation) {
                                            // reload the record to ensure it is up to date
                                            UrlRecord latestRecord = UrlActions.findByShortUrl(appContext, shortUrl);
                                            // The record can be deleted while the image loads, and
                                            // then nothing is reposted.
                                            if (latestRecord == null) {
                                                // record is not existing anymore, abandon
                                                return;
                                            }

                                            // crop and resize the bitmap to small size and large size
                                            Bitmap bitmapSmall = BitmapCropper
                                                    .fitToSize(null, resource,
                                                            appContext.getResources().getDimensionPixelSize(R.dimen
                                                                    .notification_preview_small_width),
                                                            appContext.getResources().getDimensionPixelSize(R.dimen
                                                                    .notification_preview_small_height));

                                            // The same loaded bitmap is cropped twice, to the
                                            // small and large sizes taken from dimension
                                            // resources.
                                            Bitmap bitmapLarge = BitmapCropper
                                                    .fitToSize(null, resource,
                                                            appContext.getResources().getDimensionPixelSize(R.dimen
                                                                    .notification_preview_large_width),
                                                            appContext.getResources().getDimensionPixelSize(R.dimen
                                                                    .notification_preview_large_height));

                                            // update the notifications that still show this record
                                            if (isCurrentFromSync(appContext, latestRecord.shortUrl)) {
                                                // The slot is passed in place of the original
                                                // source, so both slots get the image if both
                                                // currently show this URL. If a newer URL was posted
                                                // to a slot in the meantime, that slot is left
                                                // alone. A FROM_SYNC repost still goes through the
                                                // sync preference check.
                                                showNotification(NotificationSource.FROM_SYNC, latestRecord,
                                                        appContext, bitmapSmall, bitmapLarge);
                                            }

                                            // This check is separate from the sync check above, so
                                            // both slots can be updated from one image load.
                                            if (isCurrentFromUserAction(appContext, latestRecord.shortUrl)) {
                                                showNotification(NotificationSource.FROM_USER_ACTION,
                                                        latestRecord, appContext, bitmapSmall, bitmapLarge);
                                            }
                                        }
                                    }
                            );
                }
            });
        }
    }

    /**
     * The sync preference applies only to FROM_SYNC; user-action notifications are always posted.
     * The chosen slot id is then saved as showing this record's short URL.
     */
    private static void showNotification(final NotificationSource source, UrlRecord record, Context context, Bitmap
            bitmapSmall, Bitmap bitmapLarge) {
        new StringBuilder("showShortUrlNotification: source=").append(source).append(" shortUrl=").append(record.title);

        // first check is notification needs to be shown for sync
        if (source == NotificationSource.FROM_SYNC) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The default of true means sync notifications are shown until the user turns the
            // setting off.
            boolean showNotifOnSync = prefs
                    .getBoolean(context.getString(R.string.settings_notification_on_sync_key), true);

            if (!showNotifOnSync) {
                return;
            }
        }

        int notifId;
        // Each source maps to one fixed id, so a new notification from the same source replaces
        // the earlier one. A null source passes the check above but makes this switch throw
        // NullPointerException.
        switch (source) {
            case FROM_SYNC:
                notifId = R.id.notification_short_url_from_sync;
                break;
            case FROM_USER_ACTION:
                notifId = R.id.notification_short_url_from_user_action;
                break;
            default:
                throw new IllegalArgumentException("Unexpected source=" + source);
        }

        NotificationFactory factory = new NotificationFactory(context);
        Notification notification = factory.buildNotification(source, record, context, bitmapSmall, bitmapLarge);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already shown replaces that notification in place.
        manager.notify(notifId, notification);

        // save this as the latest short url notified
        saveCurrentShortUrl(context, notifId, record.shortUrl);
    }

    /**
     * The value is written to the "SettingsActivity" preferences under a key for each slot; any
     * other id throws InvalidParameterException.
     */
    private static void saveCurrentShortUrl(Context context, int notifId, String shortUrl) {
        switch (notifId) {
            case R.id.notification_short_url_from_sync:
                PrefsHelper.putString(context, "SettingsActivity",
                        R.string.key_notification_current_short_url_from_sync, shortUrl);
                break;
            case R.id.notification_short_url_from_user_action:
                PrefsHelper.putString(context, "SettingsActivity",
                        R.string.key_notification_current_short_url_from_user_action, shortUrl);
                break;
            default:
                throw new InvalidParameterException("Unexpected notification Id=" + notifId);
        }
    }

    /**
     * Writing null makes both isCurrentFrom checks return false for every URL until the next post
     * to that slot.
     */
    public static void clearCurrentShortUrl(Context context, int notifId) {
        switch (notifId) {
            case R.id.notification_short_url_from_sync:
                PrefsHelper.putString(context, "SettingsActivity",
                        R.string.key_notification_current_short_url_from_sync, null);
                break;
            case R.id.notification_short_url_from_user_action:
                PrefsHelper.putString(context, "SettingsActivity",
                        R.string.key_notification_current_short_url_from_user_action, null);
                break;
            default:
                throw new InvalidParameterException("Unexpected notification Id=" + notifId);
        }
    }

    /**
     * A null argument gives false; otherwise the stored value is compared, and a stored null also
     * gives false because equals(null) is false.
     */
    public static boolean isCurrentFromUserAction(Context context, String shortUrl) {
        if (shortUrl == null) {
            return false;
        } else {
            String currentUrl = PrefsHelper.getString(
                    context,
                    "SettingsActivity",
                    R.string.key_notification_current_short_url_from_user_action);
            return shortUrl.equals(currentUrl);
        }
    }

    public static boolean isCurrentFromSync(Context context, String shortUrl) {
        if (shortUrl == null) {
            return false;
        } else {
            String currentUrl = PrefsHelper.getString(
                    context,
                    "SettingsActivity",
                    R.string.key_notification_current_short_url_from_sync);
            return shortUrl.equals(currentUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showAccountError(Context context) {
        // Only the factory's builder is used here; the signed-out content comes from
        // buildSignedOut.
        NotificationBuilder builder = new NotificationFactory(context).builder;
        Notification notification = builder.buildSignedOut(new NotificationCompat.Builder(context, "general"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id is shared with the missing-permission notification, so whichever is posted last
        // replaces the other.
        manager.notify(R.id.notification_account_error, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showMissingPermissionError(Context context) {
        NotificationBuilder builder = new NotificationFactory(context).builder;
        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context, "general");
        // The common settings are applied first, then the title, text and ticker come from string
        // resources through the builder's context.
        Notification notification = builder.applyCommonSettings(compatBuilder)
                .setContentTitle(builder.context.getString(R.string.notification_missing_permission_title))
                .setContentText(builder.context.getString(R.string.notification_missing_permission_text))
                .setTicker(builder.context.getString(R.string.notification_missing_permission_ticker))
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(R.id.notification_account_error, notification);

    }

    /**
     * Cancelling this id removes either the account error or the missing-permission notification.
     */
    public static void cancelAccountError(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.id.notification_account_error);
    }

    /**
     * The source chooses the notification slot and whether the sync preference applies.
     */
    public enum NotificationSource {
        FROM_SYNC,
        FROM_USER_ACTION
    }
}
