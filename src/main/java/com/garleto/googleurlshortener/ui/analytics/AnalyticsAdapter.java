/*
 * Feeds the analytics RecyclerView with one cached ChartCard per group type, plus an optional "set
 * as default" card that sits at position 2. setData swaps in a new UrlAnalyticsData and closes the
 * previous one. refreshCards then creates or rebinds the cards in cardsByType, skipping any card
 * whose stored hash already matches the data's hash. onCreateViewHolder wraps those cached cards
 * instead of inflating new views, while the extra card is built fresh each time. A footer
 * expansion requested before any card exists is remembered and applied on the next refresh.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;
import com.garleto.googleurlshortener.util.AppUtils;

public final class AnalyticsAdapter extends RecyclerView.Adapter {

  private static final String TAG = AppUtils.logTagOf(AnalyticsAdapter.class);

  /**
   * View types double as the group type values stored in data.groups, so getItemViewType can
   * return a group's type directly.
   */
  private static final int TYPE_URL = 0;
  private static final int TYPE_PLATFORMS = 1;
  private static final int TYPE_COUNTRIES = 2;
  private static final int TYPE_BROWSERS = 3;
  private static final int TYPE_REFERRERS = 4;

  /**
   * No data group carries this type; it is produced only for adapter position 2 while
   * extraItemEnabled is set.
   */
  private static final int TYPE_EXTRA = 5;

  /**
   * Five group cards, plus one more when the extra item is shown.
   */
  private int cardCount() {
    return 5 + (extraItemEnabled ? 1 : 0);
  }

  // Flag to indicate whether the card footer (controls) should be expanded once the cards exist.
  private boolean footerExpanded = false;

  /**
   * "Set as default" card state.
   */
  private boolean extraItemEnabled = false;
  private boolean dontShowAgainEnabled = false;

  /**
   * Holds one card per view type and reuses it across binds; it is cleared whenever the data is
   * missing or not ready.
   */
  SparseArray<ChartCard> cardsByType;
  private UrlAnalyticsData data;

  private Context context;

  private TranslucentDecorUtil.InsetsProvider decorController;

  private final CardActionListener listener;

  /**
   * Provides callbacks to the activity.
   */
  public static interface CardActionListener
      extends UrlCard.UrlCardListener, SetAsDefaultCard.SetAsDefaultListener {
  }

  /**
   * Example with the extra item on: position 2 gives TYPE_EXTRA, position 3 maps to group 2 and
   * position 1 to group 1. An empty adapter or a negative position gives -1.
   */
  @Override
  public int getItemViewType(int position) {
    int dataCount = getItemCount();
    if (dataCount <= 0 || position < 0) return -1;

    if (extraItemEnabled) {
      // If enabled, extra item must be after URL card.
      if (position == 2) return TYPE_EXTRA;
      if (position > 2) --position;
    }

    if (position >= dataCount) {
      return -1;
    }

    return data.groups.get(position).type;
  }

  public AnalyticsAdapter(Context context, TranslucentDecorUtil.InsetsProvider decorController, CardActionListener listener) {
    super();
    this.context = context;
    cardsByType = new SparseArray<>(cardCount());
    this.decorController = decorController;
    this.listener = listener;
  }

  /**
   * Updates the data set.
   *
   * @return true if the data changed after the call, false if the same data is passed in.
   */
  public boolean setData(UrlAnalyticsData data) {
    if (this.data == data) return false; // ignore same data.

    UrlAnalyticsData oldData = this.data;

    this.data = data;

    // The old data is closed only after the new data is in place, and never when the same object
    // comes in again, because that case returned early.
    if (oldData != null) {
      oldData.closeAll();
    }

    refreshCards();
    notifyDataSetChanged();

    return true;
  }

  /**
   * Walks every adapter position, so with the extra item on, position i uses group i - 1 for i of
   * 2 or more, matching getItemViewType.
   */
  private void refreshCards() {
    if (data == null || !data.isReady()) {
      cardsByType.clear();
      return;
    }

    for (int i = 0; i < cardCount(); ++i) {
      int type = getItemViewType(i);

      ChartCard card = cardsByType.get(type);

      // The card's hash is compared with data.hashCode(), the same value bindCard passes to
      // updateData, so unchanged data causes no rebinding.
      if (card != null && card.getDataHashCode() == data.hashCode()) {
        // Card data is already up to date, skip.
        continue;
      }

      if (card == null) {
        card = createCardByType(type);
        if (card == null) {
          // The extra item has no cached card.
          continue;
        }
      }

      card.setDecorController(decorController);
      bindCard(card, extraItemEnabled && i >= 2 ? i - 1 : i);
      cardsByType.put(type, card);
    }

    // If the footer expansion was requested before data was ready, apply the request now.
    if (footerExpanded) setFooterExpanded(true);
  }

  /**
   * Returns null for TYPE_EXTRA because onCreateViewHolder builds that card itself; unknown types
   * such as -1 throw.
   */
  private ChartCard createCardByType(int type) {
    switch (type) {
      case TYPE_URL:
        UrlCard urlCard = new UrlCard(context);
        urlCard.setListener(listener);
        return urlCard;
      case TYPE_BROWSERS:
        return new BrowsersChartCard(context);
      case TYPE_COUNTRIES:
        return new CountriesCard(context);
      case TYPE_PLATFORMS:
        return new PlatformsCard(context);
      case TYPE_REFERRERS:
        return new ReferrersCard(context);
      case TYPE_EXTRA:
        return null;
      default:
        throw new IllegalArgumentException("Invalid type=" + type);
    }
  }

  /**
   * True when the other data is this very object or has the same partialHash, and false whenever
   * either side is null.
   */
  public boolean isSameData(UrlAnalyticsData other) {
    return data != null
        && (other != null && other instanceof UrlAnalyticsData)
        && (other == data || data.partialHash() == other.partialHash());
  }

  public boolean hasData() {
    return data != null && data.isReady();
  }

  @Override
  public int getItemCount() {
    if (data == null || !data.isReady()) return 0;

    return data.groups.size() + (extraItemEnabled ? 1 : 0);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Debug message, not logged.
    new StringBuilder("onCreateViewHolder: viewType=").append(viewType)
        .append(" cached views=").append(cardsByType == null ? 0 : cardsByType.size());

    // A holder can be requested before any refresh has built the cards, so they are built on
    // demand here.
    if (cardsByType.size() == 0) {
      refreshCards();
    }

    if (viewType == TYPE_EXTRA) {
      SetAsDefaultCard card = new SetAsDefaultCard(parent.getContext());
      card.setListener(listener);
      return new SetAsDefaultViewHolder(card);
    }

    return new AnalyticsViewHolder(cardsByType.get(viewType));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == TYPE_EXTRA) {
      ((SetAsDefaultCard) holder.itemView).setDontShowAgainEnabled(dontShowAgainEnabled);
      return;
    }

    ChartCard card = (ChartCard) holder.itemView;

    // Leaves the card alone when it already carries this data's hash.
    if (card.getDataHashCode() == data.hashCode()) {
      String.format(
          "onBindViewHolder: skipping refresh of item #%d, already up to date", position);
      return;
    }

    if (!hasData()) {
      Log.e(TAG, "onBindViewHolder: no data, aborting.");
      return;
    }

    String.format("onBindViewHolder: position=%d", position);

    bindCard(card, extraItemEnabled && position >= 2 ? position - 1 : position);
  }

  /**
   * Passes the group's own cursors together with the totals, hash, update time and timeframe,
   * which are the same for every card.
   */
  private void bindCard(final ChartCard card, int position) {
    card.updateData(
        data.getCursors(position),
        data.clicks,
        data.clicksSnapshot,
        data.hashCode(),
        data.lastUpdate,
        data.timeframe);
  }

  @Override
  public long getItemId(int position) { return position; }

  public void setFooterExpanded(boolean footerExpanded) {
    // Clearing the stored request first keeps the refreshCards call below from calling back into
    // this method. If the cards still cannot be built, the request is stored again for the next
    // refresh.
    this.footerExpanded = false;

    if (cardsByType.size() == 0) refreshCards();

    if (cardsByType.size() > 0) {
      ((UrlCard) cardsByType.get(TYPE_URL)).setFooterExpanded(footerExpanded);
    } else {
      // Initialize the request when creating cards instead.
      this.footerExpanded = footerExpanded;
    }
  }

  /**
   * Returns false, with no notification, when neither flag changes.
   */
  public boolean setHeaderFlags(boolean extraItemEnabled, boolean dontShowAgainEnabled) {
    if (this.extraItemEnabled == extraItemEnabled && this.dontShowAgainEnabled == dontShowAgainEnabled) {
      return false;
    }

    boolean oldEnabledValue = this.extraItemEnabled;

    this.extraItemEnabled = extraItemEnabled;
    this.dontShowAgainEnabled = dontShowAgainEnabled;

    // Turning the extra item off while data is shown is reported as a single removal at position
    // 2. Every other change, including turning it on, redraws the whole list.
    if (hasData() && oldEnabledValue && !extraItemEnabled) {
      notifyItemRangeRemoved(2, 1);
    } else {
      notifyDataSetChanged();
    }

    return true;
  }

  static final class AnalyticsViewHolder extends RecyclerView.ViewHolder {
    public AnalyticsViewHolder(ChartCard cardView) {
      super(cardView);
    }
  }

  static final class SetAsDefaultViewHolder extends RecyclerView.ViewHolder {
    public SetAsDefaultViewHolder(SetAsDefaultCard cardView) {
      super(cardView);
    }
  }
}
