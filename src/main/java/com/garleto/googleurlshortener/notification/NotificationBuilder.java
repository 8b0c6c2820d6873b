package com.garleto.googleurlshortener.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.ui.ActionReceiver;
import com.garleto.googleurlshortener.ui.ActionReceiverActivity;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.ui.home.HomeActivity;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Builds notification instances
 *
 */
class NotificationBuilder {

    private static final String TAG = AppUtils.logTagOf(NotificationBuilder.class);

    final Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * <p>Apply common notification setup.</p>
     *
     * @param builder The {@link NotificationCompat.Builder} to apply settings on.
     * @return {@code builder} once common settings have been applied.
     */
    final NotificationCompat.Builder applyCommonSettings(NotificationCompat.Builder builder) {
        Context context = this.context;

        Intent openHome = new Intent(context, HomeActivity.class);
        openHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP //
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // This PendingIntent carries no per-notification extras, so one request code (-1) serves
        // every notification. The per-URL ones below use their own request codes, because
        // intents that differ only in extras resolve to one PendingIntent.
        PendingIntent openAppIntent = PendingIntent.getActivity( //
                context, //
                -1, //
                openHome, //
                PendingIntent.FLAG_UPDATE_CURRENT //
        );

        //@formatter:off
        NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.drawable.ic_stat_notify_default);
        iconBuilder.setColor(ContextCompat.getColor(context, R.color.theme_notification_accent));
        iconBuilder.setWhen(new Date().getTime()) //
                .setAutoCancel(true) //
                .setOnlyAlertOnce(true) //
                .setContentIntent(openAppIntent); //
        //@formatter:on

        return builder;
    }

    /**
     * Only the three texts differ from the common settings.
     */
    Notification buildSignedOut(NotificationCompat.Builder builder) {
        Context context = this.context;

        //@formatter:off
        return applyCommonSettings(builder).setContentTitle(context.getString(R.string.notification_signed_out_title)) //
                .setContentText(context.getString(R.string.notification_signed_out_text)) //
                .setTicker(context.getString(R.string.notification_signed_out_ticker)) //
                .build();
        //@formatter:on
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final Notification buildShortUrlNotification(NotificationCompat.Builder builder, NotificationHelper.NotificationSource source,
            UrlRecord url, Context context, Bitmap thumbnail, Bitmap expandedThumbnail) {
        int notificationId;
        int defaultNotificationFlags = 0;
        int ledNotificationFlag = 0;

        int tickerStringNeeded;

        new StringBuilder("showShortUrlNotification: source=").append(source) //
                .append(" shortUrl=").append(url.title);

        //early exit if user doesn't want this notification
        if (source == NotificationHelper.NotificationSource.FROM_SYNC) {
            boolean configSet = PreferenceManager.getDefaultSharedPreferences(context) //
                    .getBoolean( //
                            context.getString(R.string.settings_notification_on_sync_key), //
                            true);

            if (!configSet) {
                //don't create a notification when fetched from sync
                return null;
            }
        }

        // Each source gets its own id, which goes to the details screen and to the dismissal
        // broadcast.
        switch (source) {
            case FROM_SYNC:
                notificationId = R.id.notification_short_url_from_sync;
                tickerStringNeeded = R.string.notification_ticker_from_sync;
                //no vibration nor sound if this short URL is already the one shown from sync
                if (!NotificationHelper.isCurrentFromSync(context, url.shortUrl)) {
                    //different from current shortUrl -> check if vibrate
                    boolean isVibrate = PreferenceManager.getDefaultSharedPreferences(context) //
                            .getBoolean( //
                                    context.getString(R.string.settings_notification_vibrate_key), //
                                    true);
                    if (isVibrate) {
                        //simply use default vibration setting, the user can change this behavior by using
                        //the system's notification features
                        defaultNotificationFlags = Notification.DEFAULT_VIBRATE;
                    }

                    //don't force any sound - use what's in the preferences
                    String userSound = PreferenceManager.getDefaultSharedPreferences(context) //
                            .getString( //
                                    context.getString(R.string.settings_notification_sound_key), //
                                    null);

                    // A missing or empty preference leaves the sound fields untouched, so no sound
                    // is forced.
                    if (!TextUtils.isEmpty(userSound)) {
                        Uri soundUri = Uri.parse(userSound);
                        
                        builder.setSound(soundUri);
                    }
                }
                //enable LED
                int userLightColor = AppUtils.notificationLightColor(context);
                // A color of 0 means the user wants no LED.
                if (userLightColor != 0) {
                    //@formatter:off
                    // 1_000 on and 10_000 off: this blinks for 1 s in every 11 s cycle.
                    builder.setLights(userLightColor, 1_000, 10_000);
                    // This bit is OR'ed into the built notification again below.
                    ledNotificationFlag = Notification.FLAG_SHOW_LIGHTS;
                    //@formatter:on
                }
                break;
            case FROM_USER_ACTION:
                notificationId = R.id.notification_short_url_from_user_action;
                tickerStringNeeded = R.string.notification_ticker_from_user_action;
                break;
            default:
                // Any new source needs its own id and ticker here, or building throws.
                throw new IllegalArgumentException("Unexpected source=" + source);
        }

        //Ticker configuration
        String tickerString = context.getString(tickerStringNeeded); //contains a %1$s placeholder
        // title must be non-null, because its length sets the end of the bold span.
        String tickerParam = url.title; //shown in bold in the ticker

        //@formatter:off
        String fullTickerString = context.getString(tickerStringNeeded, tickerParam); //contains both
        //@formatter:on
        int tickerBoldIndex = tickerString.indexOf("%1$s");
        // The span uses the placeholder's offset in the raw text. That offset matches the
        // formatted text only when nothing before the placeholder changes length. "New link: %1$s"
        // with title "Docs" gives offset 10 and bold 10..14.
        if (tickerBoldIndex < 0) {
            //the ticker string resource must contain the placeholder
            throw new InvalidParameterException("Can't find placeholder for tickerParam.");
        }

        Spannable tickerSpannable = new SpannableString(fullTickerString);
        
        tickerSpannable.setSpan( //
                new StyleSpan(Typeface.BOLD), //
                tickerBoldIndex, //
                tickerBoldIndex + tickerParam.length(), //
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE //
        );

        //Tap-> opens details

        Intent insight = new Intent(context, AnalyticsActivity.class);
        insight.putExtra("extra_short_url", url.shortUrl);
        insight.putExtra("extra_origin", AnalyticsActivity.Origin.NOTIFICATION);
        insight.putExtra("extra_notification_id", notificationId);

        insight.addFlags( //
                Intent.FLAG_ACTIVITY_CLEAR_TOP //
        );

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(new ComponentName(context, AnalyticsActivity.class));
        stackBuilder.addNextIntent(insight);

        // The root of the stack starts a new task. The notification id is the request code, so
        // each slot keeps its own extras.
        PendingIntent pIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        // One timestamp is shared by the builder and both layouts, so they all show the same time.
        long time = new Date().getTime();

        //@formatter:off
        NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.drawable.ic_stat_notify_default);
        iconBuilder.setColor(ContextCompat.getColor(context, R.color.theme_primary));
        iconBuilder.setWhen(time) //
                .setTicker(tickerSpannable) //
                .setOnlyAlertOnce(true) //
                .setAutoCancel(false) //
                .setContentIntent(pIntent); //
        //@formatter:on

        //Close -> notifies the dismissal of the notification
        PendingIntent dIntent = PendingIntent.getBroadcast( //
                context, //
                notificationId, //
                ActionReceiver.createNotificationClosedIntent( //
                        context, notificationId //
                ), //
                PendingIntent.FLAG_UPDATE_CURRENT //
        );

        // Swiping the notification away broadcasts its id to ActionReceiver.
        builder.setDeleteIntent(dIntent);

        // The views are attached first and filled afterwards. Both steps act on the same object,
        // so the content still ends up in the notification built below.
        RemoteViews contentView = createRemoteViews();
        builder.setContent(contentView);

        //fill main view with URL data
        fillShortUrlViews(contentView, url, time);

        bindThumbnail(contentView, thumbnail);

        // Everything set through builder must happen before this call; later changes go straight
        // onto the notification.
        Notification notification = builder.build();

        // OR'ed in after building, so the LED bit stays set whatever flags the build produced.
        notification.flags |= ledNotificationFlag;
        // This replaces any defaults set through the builder: vibration for a new sync URL when
        // the user allows it, 0 otherwise.
        notification.defaults = defaultNotificationFlags;

        //expanded notification
        RemoteViews expandedView = createExpandedViews();
        // The base builder returns null, so below Jelly Bean no expanded view is set.
        if (expandedView != null) {
            bindExpandedViews(expandedView, url, time);
            bindExpandedThumbnail(expandedView, expandedThumbnail);
            notification.bigContentView = expandedView;
        }

        return notification;
    }

    protected RemoteViews createRemoteViews() {
        return new RemoteViews(context.getPackageName(), R.layout.notification);
    }

    protected void fillShortUrlViews(RemoteViews contentView, UrlRecord url, long time) {
        // Share action
        PendingIntent shareAction = shareAction(context, url);
        // Copy action
        PendingIntent copyAction = copyAction(context, url);

        contentView.setOnClickPendingIntent(R.id.action_share, shareAction);

        contentView.setOnClickPendingIntent(R.id.action_copy, copyAction);

        contentView.setTextViewText(R.id.short_url, url.title);
        contentView.setTextViewText(R.id.long_url, url.created);

        setTime(contentView, time);
    }

    /**
     * Sets the Bitmap on the image view in the remote views.
     *
     * @param views     Views to be edited.
     * @param thumbnail The bitmap to show or {@code null} to clear the view.
     */
    protected void bindThumbnail(RemoteViews views, Bitmap thumbnail) {
        // Without a thumbnail the image is cleared and the generic icon is shown; a real thumbnail
        // hides the icon.
        if (thumbnail == null) {
            views.setImageViewResource(R.id.url_thumbnail, android.R.color.transparent);
            views.setViewVisibility(R.id.icon, View.VISIBLE);
        } else {
            views.setImageViewBitmap(R.id.url_thumbnail, thumbnail);
            views.setViewVisibility(R.id.icon, View.GONE);
        }
    }

    /**
     * time is in epoch milliseconds; the view's setTime is invoked by name.
     */
    protected static void setTime(RemoteViews contentView, long time) {
        try {
            contentView.setLong(R.id.time, "setTime", time);
        } catch (Exception e) {
            //setTime is called by reflection; if that fails, show no time instead of crashing
            contentView.setTextViewText(R.id.time, "");
        }
    }

    /**
     * Opens a share chooser for the short URL, titled with share_url_dialog_title. The request
     * code comes from the short URL, so notifications of different URLs keep their own extras.
     */
    protected static PendingIntent shareAction(Context context, UrlRecord url) {
        return PendingIntent.getActivity(context, url.shortUrl.hashCode(), //
                UrlActions.createShareIntent( //
                        context, //
                        url.shortUrl, //
                        R.string.share_url_dialog_title //
                ), //
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected static PendingIntent copyAction(Context context, UrlRecord url) {
        return PendingIntent.getActivity(context, url.shortUrl.hashCode(), //
                ActionReceiverActivity.createCopyIntent(context, url), //
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * These are no-ops in the base class; subclasses that support expanded views override all
     * three.
     */
    protected RemoteViews createExpandedViews() {
        return null;
    }

    protected void bindExpandedViews(RemoteViews expandedView, UrlRecord url, long time) {
    }

    protected void bindExpandedThumbnail(RemoteViews views, Bitmap expandedThumbnail) {
    }

}
