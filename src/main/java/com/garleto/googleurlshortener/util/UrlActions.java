/*
 * Provides static helpers that UI code calls for a single UrlRecord: drawing and toggling its
 * star, copying or sharing its short URL, binding a list card with its overflow menu, and offering
 * the URL over NFC Beam. Short URL text for the clipboard and share sheet passes through
 * formatUrlForDisplay, which applies the user's remove-protocol setting. Refresh helpers send
 * requests to PublicAnalyticsRequester only when the network state and the record's last-check
 * timestamp allow it. Lookups query the UrlsTable content provider and turn the first matching row
 * into a UrlRecord.
 */
package com.garleto.googleurlshortener.util;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.service.PublicAnalyticsRequester;
import com.garleto.googleurlshortener.ui.CardOverflowView;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.util.Date;

/**
 * Small static utility class with common actions on UrlRecords.
 *
 */
public class UrlActions {
  private static final String logTag = AppUtils.logTagOf(UrlActions.class);
  private UrlActions() {
    // Prevent instantiation
  }

  /**
   * Picks a matching drawable, text colour and label from record.starred and applies all three, so
   * the button always reflects the record's current star state; the drawable is placed on top of
   * the text.
   */
  public static void updateStarButton(final UrlRecord record, final Button button) {
    int drawableId;
    int textColorId;
    int textId;

    if (record.starred) {
      drawableId = R.drawable.ic_actionbutton_star_on;
      textColorId = R.color.action_star_text_on;
      textId = R.string.action_star_on;
    } else {
      drawableId = R.drawable.ic_actionbutton_star_off;
      textColorId = R.color.action_star_text_off;
      textId = R.string.action_star_off;
    }

    button.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    button.setTextColor(ContextCompat.getColor(button.getContext(), textColorId));
    button.setText(textId);
  }

  /**
   * Formats the record's short URL with the protocol preference before copying it.
   */
  public static void copyShortUrl(UrlRecord record, Context context) {
    copyToClipboard(getDisplayUrl(record, context), context);
  }

  /**
   * Applies formatUrlForDisplay to the given text, then hands the clipboard label, text and
   * confirmation message to AppUtils.copyToClipboard.
   */
  public static void copyToClipboard(String displayUrl, Context context) {
    Resources res = context.getResources();
    AppUtils.copyToClipboard(res.getString(R.string.clipboard_label_short_url),
        formatUrlForDisplay(displayUrl, context),
        res.getString(R.string.clipboard_short_url_copied_message));
  }

  public static void shareUrl(UrlRecord record, Context context) {
    startShareActivity(context, getDisplayUrl(record, context),
        R.string.share_url_dialog_title);
  }

  public static void startShareActivity(Context context, String urlToShare, int titleRes) {
    context.startActivity(createShareIntent(context, urlToShare, titleRes));
  }

  /**
   * Builds a plain-text ACTION_SEND intent and wraps it in a chooser titled with titleRes, so the
   * user picks the target app each time.
   */
  public static Intent createShareIntent(Context context, String urlToShare, int titleRes) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
    sendIntent.setType("text/plain");
    return Intent.createChooser(sendIntent, context.getResources().getText(titleRes));
  }

  /**
   * A record with status -1 cannot be starred, so the user gets a toast and nothing changes;
   * otherwise the starred flag is flipped through setStarred and the button is redrawn from the
   * record.
   */
  public static void toggleStarButton(UrlRecord record, Button starButton) {
    if (record.status == -1) {
      AppUtils.showToast(starButton.getContext().getString(R.string.analytics_cant_save));
    } else {
      boolean newState = !record.starred;
      record.setStarred(newState);
      updateStarButton(record, starButton);
    }
  }

  private static String getDisplayUrl(UrlRecord record, Context context) {
    return formatUrlForDisplay(record.shortUrl, context);
  }

  /**
   * The preference defaults to false, so the URL is returned unchanged until the user turns on
   * protocol removal.
   */
  private static String formatUrlForDisplay(String url, Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean stripProtocol = preferences.getBoolean(
        context.getString(R.string.settings_remove_protocol_key),
        false);
    if (stripProtocol) {
      url = UrlTextUtils.stripProtocol(url);
    }
    return url;
  }

  /**
   * Requests the public analytics for this URL again when the network is connected and the last
   * check is missing or more than an hour old.
   *
   * @param record the record to refresh.
   */
  public static void refreshThumbnail(UrlRecord record,
                                      Context context,
                                      boolean prefetchPreview) {
    // 3,600,000 ms is one hour; for example, a record last checked 90 minutes ago (5,400,000 ms)
    // is requested again, and one checked 30 minutes ago is not. A lastVisited of zero or less
    // means it was never checked and always qualifies.
    if (AppUtils.isNetworkConnected(context) && record != null &&
        (record.lastVisited <= 0L ||
            (new Date().getTime() - record.lastVisited) > 3600000L)) {
      String msg = "getAnalyticsForThumbnailIfFailedRecently: Retry loading thumbnail for=" +
          record.title;
      PublicAnalyticsRequester.getInstance(context)
          .requestPublicAnalytics(record.shortUrl, prefetchPreview);
    }
  }

  /**
   * The id is bound as its decimal string, so the query compares it against shorten_request_id as
   * text; the result is null when no row matches.
   */
  public static UrlRecord findByRequestId(Context context, long requestId) {
    ContentResolver contentResolver = context.getContentResolver();
    String whereClause = "shorten_request_id LIKE ?";
    String[] whereValues = new String[]{Long.toString(requestId)};
    Cursor cursor = contentResolver.query(UrlsTable.CONTENT_URI,
        null,
        whereClause,
        whereValues,
        null);

    return readUrlFromCursor(context, cursor);
  }

  /**
   * The short URL is passed as a bound argument, not spliced into the clause; the result is null
   * when no row matches.
   */
  public static UrlRecord findByShortUrl(Context context, String shortUrl) {
    ContentResolver contentResolver = context.getContentResolver();
    String whereClause = "short_url LIKE ?";
    String[] whereValues = new String[]{shortUrl};
    Cursor cursor = contentResolver.query(UrlsTable.CONTENT_URI,
        null,
        whereClause,
        whereValues,
        null);

    return readUrlFromCursor(context, cursor);
  }

  /**
   * Returns null for a null cursor or an empty result and reads only the first row; the cursor is
   * always closed here, so callers never hold it open.
   */
  private static UrlRecord readUrlFromCursor(Context context, Cursor cursor) {
    UrlRecord record = null;
    if (cursor != null && cursor.moveToFirst()) {
      record = new UrlRecord(context, cursor);
    }
    if (cursor != null) {
      cursor.close();
    }
    return record;
  }

  /**
   * Fills one URL card: the top line shows record.title and the second line record.created.
   */
  public static void bindUrlCard(final UrlRecord record,
                                 final Context context,
                                 TextView shortUrlText,
                                 TextView longUrlText,
                                 final ImageView starButton,
                                 TextView date,
                                 TextView clicksText,
                                 CardOverflowView popupMenuButton,
                                 final PopupMenu.OnMenuItemClickListener menuItemClickListener,
                                 final int popupMenuResource) {
    shortUrlText.setText(record.title);
    longUrlText.setText(record.created);
    starButton.setSelected(record.starred);

    // In debug UI, when the record has been checked at least once, the date line also shows the
    // last-checked time next to the usual timestamp.
    boolean showDetailedLastChecked =
        GusApplication.getInstance().shouldShowDebugUi() && record.lastVisited > 0L;
    if (showDetailedLastChecked) {
      date.setText(
          context.getResources().getString(R.string.url_timestamp_format_debug,
              record.getFormattedTimestamp(),
              AppUtils.formatDate(record.context, record.lastVisited)));
    } else {
      date.setText(record.getFormattedTimestamp());
    }

    // A syncState of -1 hides the click count by making it fully transparent; otherwise the count
    // is shown with plural handling.
    if (record.syncState == -1) {
      clicksText.setAlpha(0.f);
    } else {
      clicksText.setText(context.getResources().getQuantityString(R.plurals.clicks_count,
          record.syncState, AppUtils.formatCount(context, record.syncState)));
      // The fade-in runs only when the text is still hidden, so rebinding a card whose count is
      // already visible does not replay the animation.
      if (clicksText.getAlpha() == 0.f) {
        // Fade the text in
        AnimatorSet animator =
            (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.fade_in);
        animator.setTarget(clicksText);
        animator.start();
      }
    }

    // A fresh PopupMenu is inflated from popupMenuResource on each tap, and the caller's listener
    // receives the chosen item.
    popupMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(popupMenuResource, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(menuItemClickListener);
      }
    });
  }

  /**
   * Unlike toggleStarButton, the new state comes from the view's selected flag, and the view
   * changes only when setStarred returns true, so the view does not change when setStarred returns
   * false.
   */
  public static void toggleStarView(
      Context context,
      UrlRecord record,
      ImageView starView) {
    if (record.status == -1) {
      AppUtils.showToast(context.getResources().getString(R.string.analytics_cant_save));
    } else {
      boolean newState = !starView.isSelected();
      if (record.setStarred(newState)) {
        starView.setSelected(newState);
      }
    }
  }

  /**
   * Returns true for the four menu items handled here and false for any other id, so the caller
   * can deal with the rest.
   */
  public static boolean handleOverflowItem(Context context, UrlRecord record, MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.popup_open:
        AppUtils.openLink(context, record.longUrl);
        return true;
      case R.id.popup_copy_short:
        UrlActions.copyShortUrl(record, context);
        return true;
      case R.id.popup_share_short:
        UrlActions.shareUrl(record, context);
        return true;
      case R.id.popup_show_notification:
        NotificationHelper.showShortUrlNotification(
            NotificationHelper.NotificationSource.FROM_USER_ACTION, record, context);
        return true;
    }
    return false;
  }

  /**
   * For example, a timestamp of 7 has bit 0x0001 set and uses reverseDrawableId, while 8 uses
   * drawableId.
   */
  public static Drawable resolvePlaceholderDrawable(Context context, UrlRecord record, @DrawableRes int drawableId, @DrawableRes int reverseDrawableId) {
    int resId = drawableId;
    // Bit 0x0001 of record.timestamp selects the reverse drawable. A null record gets the
    // plain one.
    if (record != null && (record.timestamp & 0x0001) != 0) {
      resId = reverseDrawableId;
    }
    return ContextCompat.getDrawable(context, resId);
  }

  /**
   * Returns true only when a request was sent. Records whose last public analytics fetch
   * succeeded (status 0) are never refreshed here. 60,000 ms is one minute. The preview is always
   * prefetched.
   */
  public static boolean refreshAnalyticsIfStale(Context context, UrlRecord record) {
    // The fetch status is read from record.clicks. Example: a failed record last checked 90,000 ms
    // ago passes the one-minute limit and triggers a request; one checked 30,000 ms ago does not.
    int publicAnalyticsStatus = record.clicks;
    long lastChecked = record.lastVisited;

    // Only refresh if the last fetch failed or never ran, and was not in the last minute.
    if (publicAnalyticsStatus != 0 &&
        (lastChecked <= 0L || (new Date().getTime() - lastChecked) > 60000L)) {
      String shortUrl = record.shortUrl;
      PublicAnalyticsRequester.getInstance(context).requestPublicAnalytics(shortUrl, true);
      return true;
    }
    return false;
  }

  /**
   * Returns false when the device has no NFC adapter. A null shortUrl clears any callback
   * registered for the activity and also returns false.
   */
  public static boolean setupNfcBeam(final String shortUrl, final Activity activity, final AnalyticsEvent.EventSource source) {
    final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    boolean supported = nfcAdapter != null;
    if (supported) {
      if (shortUrl == null) {
        nfcAdapter.setNdefPushMessageCallback(null, activity);
        return false;
      } else {
        // The NDEF message is built only when a beam actually starts, holding a single URI record,
        // and each beam is reported to analytics when a source is given.
        nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
          @Override
          public NdefMessage createNdefMessage(NfcEvent event) {
            NdefMessage msg = new NdefMessage(new NdefRecord[]{
                NdefRecord.createUri(shortUrl)
            });
            if (source != null) {
              AnalyticsReporter.getInstance()
                  .reportEvent(AnalyticsEvent.uiEvent(
                      AnalyticsEvent.EventAction.UI_BEAM_URL,source,null));
            }
            return msg;
          }
        }, activity);
      }
    }
    return supported;
  }
}
