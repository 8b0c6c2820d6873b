/*
 * Shows one shortened URL at the top of the analytics list: its title, timestamps, click count,
 * thumbnail and star state, plus copy, open, share and footer menu actions. bindViews looks up the
 * child views and attaches the click handlers. updateData reads the URL record and its click count
 * from the cursors it receives and fills those views. The footer menu offers a notification and a
 * QR code; the QR request goes to the UrlCardListener, and getShowQrCodeAnchorView finds the
 * matching menu item view for a tooltip. Every handler acts on urlPojo, the record built by the
 * latest updateData call.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.model.UrlRecord;
import com.garleto.googleurlshortener.ui.CardFooterExpandCollapseView;
import com.garleto.googleurlshortener.ui.CardOverflowView;
import com.garleto.googleurlshortener.ui.RoundedCornerImageView;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.UrlActions;
import com.garleto.googleurlshortener.image.ImageLoader;
import com.garleto.googleurlshortener.image.transform.CropHeightTransformation;
import com.garleto.googleurlshortener.image.transform.RoundedCornersTransformation;
import com.garleto.googleurlshortener.notification.NotificationHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public final class UrlCard extends ChartCard {
  private CardOverflowView overflowView;
  /**
   * Both the overflow button and setFooterExpanded drive this footer's open or closed state.
   */
  CardFooterExpandCollapseView expandCollapseView;
  private TextView legendView;

  private TextView shortUrlView;
  private TextView longUrlView;
  private TextView clicksView;
  private TextView clicksIndicatorView;
  private TextView createdView;
  private RoundedCornerImageView thumbnailView;
  private Button starButton;
  private UrlCardListener listener;
  /**
   * Rebuilt on each updateData; the click handlers read it when a click happens, so they always
   * act on the latest bound record.
   */
  private UrlRecord urlPojo;

  // Storing these here so all the image loads can share the same instances.
  private com.bumptech.glide.load.Transformation[] transformations;

  public UrlCard(Context context) {
    super(context);
  }

  @Override
  protected void bindViews(View view) {
    super.bindViews(view);

    shortUrlView = (TextView) findViewById(R.id.short_url);
    longUrlView = (TextView) findViewById(R.id.long_url);
    clicksView = (TextView) findViewById(R.id.clicks);
    clicksIndicatorView = (TextView) findViewById(R.id.clicks_indicator);
    createdView = (TextView) findViewById(R.id.created);
    thumbnailView = (RoundedCornerImageView) findViewById(R.id.url_thumbnail);
    starButton = (Button) findViewById(R.id.action_star);
    legendView = (TextView) findViewById(R.id.legend);
    overflowView = (CardOverflowView) findViewById(R.id.overflow);

    expandCollapseView = (CardFooterExpandCollapseView)
        findViewById(R.id.expand_collapse_view);

    // populateMenu supplies the footer's two actions, each with its icon tinted in the action
    // sheet text color, and onMenuItemClicked handles them by id.
    expandCollapseView.setListener(new CardFooterExpandCollapseView.MenuListener() {
      @Override
      public void populateMenu(Menu menu) {
        int color = ContextCompat.getColor(getContext(), R.color.action_sheet_text_color);

        menu.add(0, R.id.menu_show_notification, 0,
            getResources().getString(R.string.action_show_notification_long))
            .setIcon(AppUtils.tintDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sheet_show_notification),
                color));

        menu.add(0, R.id.menu_show_qr_code, 0,
            getResources().getString(R.string.action_show_qr_code))
            .setIcon(AppUtils.tintDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sheet_show_qr_code),
                color));
      }

      @Override
      public boolean onMenuItemClicked(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_show_notification:
            NotificationHelper.showShortUrlNotification(
                NotificationHelper.NotificationSource.FROM_USER_ACTION,
                urlPojo,
                getContext());
            return true;

          // Counts as handled only when a listener exists and returns true.
          case R.id.menu_show_qr_code:
            if (listener != null) {
              return listener.onShowQrCodeRequested(UrlCard.this);
            }
            return false;

          default:
            // Any other id can only come from an item not added in populateMenu above.
            throw new InvalidParameterException("Invalid menu id=" + item.getItemId());
        }
      }
    });

    overflowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Switches a CLOSED footer to OPEN; any other state goes to CLOSED.
        expandCollapseView.setState(
            expandCollapseView.state == CardFooterExpandCollapseView.ViewState.CLOSED
            ? CardFooterExpandCollapseView.ViewState.OPEN
            : CardFooterExpandCollapseView.ViewState.CLOSED,
            CardFooterExpandCollapseView.AnimationSpeed.NORMAL);
      }
    });

    // The standalone notification button is hidden, and the footer menu offers that action
    // instead.
    findViewById(R.id.action_show_notification).setVisibility(View.GONE);

    // Tapping the long URL text opens the same link as the open action.
    longUrlView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.openLink(getContext(), urlPojo.longUrl);
      }
    });

    starButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UrlActions.toggleStarButton(urlPojo, starButton);
        dataHash = dataHash * 11 + (urlPojo.starred ? 1 : 0); // update hash to avoid refreshing
      }
    });

    findViewById(R.id.action_copy).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UrlActions.copyShortUrl(urlPojo, getContext());
      }
    });

    findViewById(R.id.action_open).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.openLink(getContext(), urlPojo.longUrl);
      }
    });

    findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UrlActions.shareUrl(urlPojo, getContext());
      }
    });
  }

  @Override
  public void updateData(ArrayList<Cursor> data, int totalClicks,
                         int totalClicksSnapshot,
                         int hashCode,
                         long lastUpdate,
                         int timeframe) {
    super.updateData(data, totalClicks, totalClicksSnapshot, hashCode,
        lastUpdate, timeframe);

    // Three cursors are required, but only the first two are read here: the URL row and its
    // analytics row.
    if (data.size() != 3) {
      throw new InvalidParameterException("Cursors should contain three cursors");
    }

    Cursor urlCursor = data.get(0);
    Cursor analyticsCursor = data.get(1);

    if (urlCursor.isClosed()) throw new IllegalStateException("Url cursor is already closed");
    if (analyticsCursor.isClosed())
      throw new IllegalStateException("Analytics cursor is already closed");

    // Both cursors are placed on their first row before reading; an empty analytics cursor is
    // handled when the click count is read.
    urlCursor.moveToFirst();
    analyticsCursor.moveToFirst();

    urlPojo = new UrlRecord(getContext(), urlCursor);

    shortUrlView.setText(urlPojo.title);
    longUrlView.setText(urlPojo.created);

    // The expiry time appears only in the debug UI, and only for a positive expiresAt.
    if (GusApplication.getInstance().shouldShowDebugUi() && urlPojo.expiresAt > 0) {
      // Show URL creation time and expiration time
      createdView.setText(getContext().getResources().getString(
              R.string.url_timestamp_format_debug,
              urlPojo.getFormattedTimestamp(), AppUtils.formatDate(urlPojo.context, urlPojo.expiresAt)));

    } else {
      // Show only URL creation time
      createdView.setText(urlPojo.getFormattedTimestamp());
    }

    // -1 stands for a missing analytics row and is passed as is to the count and legend
    // formatters.
    int urlClicks = analyticsCursor.getCount() == 0
        ? -1 : analyticsCursor.getInt(analyticsCursor.getColumnIndexOrThrow(
            "short_url_clicks"));

    // The indicator shows only when lastVisited is set (not -1), is later than lastUpdate, and
    // syncState exceeds totalClicksSnapshot. Timeframe 0 gets the plus string; any other timeframe
    // gets the plus-minus string.
    if (urlPojo.lastVisited != -1 && urlPojo.lastVisited > lastUpdate
            && urlPojo.syncState > totalClicksSnapshot) {
      clicksIndicatorView.setText(timeframe == 0
          // "+" for the all-time timeframe
          ? R.string.analytics_clicks_indicator_plus
          : R.string.analytics_clicks_indicator_plus_minus);

      clicksIndicatorView.setVisibility(View.VISIBLE);
    } else {
      clicksIndicatorView.setVisibility(View.GONE);
    }

    clicksView.setText(AppUtils.formatCount(getContext(), urlClicks));
    legendView.setText(AppUtils.formatClicksLegend(getContext(), urlClicks));

    // Reuse the current image as placeholder if it already shows this URL's preview.
    String lastPreviewUrl = (String) thumbnailView.getTag(R.id.short_url_tag);
    // When the view already shows this short URL's preview, its current drawable serves as both
    // placeholder and error image, so the old thumbnail stays visible during the reload. Otherwise
    // a placeholder is picked from the two card preview drawables.
    Drawable imageDrawable =
        !TextUtils.isEmpty(lastPreviewUrl)
            && lastPreviewUrl.equals(urlPojo.shortUrl)
            && thumbnailView.getDrawable() != null
        ? thumbnailView.getDrawable()
        : UrlActions.resolvePlaceholderDrawable(
            getContext(), urlPojo,
            R.drawable.card_url_preview_analytics,
            R.drawable.card_url_preview_analytics_reverse);

    DrawableRequestBuilder<String> loader = ImageLoader.loadImage(
        getContext(), urlPojo.previewUrl)
            .placeholder(imageDrawable)
            .error(imageDrawable);

    Context context = getContext();

    // Built on the first bind and kept for the card's lifetime. The large layout passes the corner
    // radius in two of the four corner arguments, the small layout in one.
    if (transformations == null) {
      float cornerRadius = getResources().getDimension(R.dimen.card_corner_radius);
      boolean isLarge = getResources().getBoolean(R.bool.analytics_card_url_large);

      RoundedCornersTransformation roundedCornersTransformation = isLarge
          ? new RoundedCornersTransformation(getContext(), 0, cornerRadius, cornerRadius, 0)
          : new RoundedCornersTransformation(getContext(), 0, cornerRadius, 0, 0);

      transformations = new com.bumptech.glide.load.Transformation[] {
          new CropHeightTransformation(context),
          roundedCornersTransformation
      };
    }

    // Crops by height, rounds the corners, and reports the load result to imageLoadListener.
    loader.bitmapTransform(transformations)
          .listener(imageLoadListener)
          .into(thumbnailView);

    // Store the URL whose preview is shown so that we can check if it's the same when
    // updating / showing the new data
    thumbnailView.setTag(R.id.short_url_tag, urlPojo.shortUrl);

    UrlActions.updateStarButton(urlPojo, starButton);
  }

  /**
   * onException asks for the thumbnail to be refreshed. Both callbacks return false, so Glide
   * still shows the error drawable or the loaded image as usual.
   */
  private final com.bumptech.glide.request.RequestListener imageLoadListener =
      new com.bumptech.glide.request.RequestListener() {
    @Override
    public boolean onException(Exception e, Object model,
        com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
      // Request thumbnail be refreshed again
      UrlActions.refreshThumbnail(urlPojo, getContext(), true);
      return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model,
        com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache,
        boolean isFirstResource) {
      return false;
    }
  };

  /**
   * Sets the footer state directly instead of toggling it, passing null as the animation speed.
   */
  public void setFooterExpanded(boolean footerExpanded) {
    expandCollapseView.setState(
        footerExpanded
            ? CardFooterExpandCollapseView.ViewState.OPEN
            : CardFooterExpandCollapseView.ViewState.CLOSED,
        null);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.analytics_card_url;
  }

  @Override
  public int getTooltipTitleResId() {
    return -1;
  }

  @Override
  public int getTooltipTextResId() {
    return -1;
  }

  /**
   * Gets the view that the "show qr code" popup tooltip should be anchored to.
   */
  public View getShowQrCodeAnchorView() {
    CardFooterExpandCollapseView actionItemsView = expandCollapseView;
    // Only a menu that has been inflated and opened to some level has item views to search. Each
    // item view is matched by the MenuItem stored in its tag.
    if (actionItemsView.menuInflated && actionItemsView.openLevel != 0) {
      int childCount = actionItemsView.itemsContainer.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        View child = actionItemsView.itemsContainer.getChildAt(i);
        if (child == null) continue;

        Object tag = child.getTag();
        if (!(tag instanceof MenuItem)) continue;

        MenuItem menuItem = MenuItem.class.cast(tag);
        if (menuItem.getItemId() == R.id.menu_show_qr_code) {
          return child;
        }
      }
    }
    // Default.
    return overflowView;
  }

  public UrlRecord getUrlPojo() {
    return urlPojo;
  }

  public void setListener(UrlCardListener listener) {
    this.listener = listener;
  }

  /**
   * Receives card action callbacks.
   */
  public static interface UrlCardListener {
    /**
     * The returned value becomes the result of the menu click, where true means the request was
     * handled.
     */
    boolean onShowQrCodeRequested(UrlCard card);
  }
}
