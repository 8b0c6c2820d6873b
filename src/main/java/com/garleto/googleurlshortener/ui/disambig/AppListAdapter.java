/*
 * Keeps an ordered list of launch targets and binds each one to a row showing its label and icon.
 * After every change to the list, the adapter sends the matching range notification, so
 * RecyclerView updates only the rows affected. Click listeners use getItem to turn an adapter
 * position back into its target.
 */
package com.garleto.googleurlshortener.ui.disambig;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.ui.disambig.targets.Target;
import com.garleto.googleurlshortener.ui.recyclerview.GusRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter with apps suggested to open the shortUrl.
 */
public final class AppListAdapter extends GusRecyclerView.EmptyAwareAdapter<RecyclerView.ViewHolder> {

  /**
   * The only backing store; getItemCount reads its size, so adapter positions are list indexes.
   */
  private final List<Target> items = new ArrayList<>();

  public final class AppViewHolder extends RecyclerView.ViewHolder {
    private final ImageView iconView;
    private final TextView nameView;

    public AppViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.name);
      iconView = (ImageView) itemView.findViewById(R.id.icon);
    }
  }

  @Override
  public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    // Every holder comes from onCreateViewHolder, which only creates AppViewHolder, so the cast
    // holds for any position.
    final AppViewHolder appHolder = (AppViewHolder) holder;
    final Target item = items.get(position);
    appHolder.nameView.setText(item.getLabel());
    appHolder.iconView.setImageDrawable(item.getIcon());
  }

  public final void addItem(Target item) {
    items.add(item);
    // The index is taken after the add, so with 3 items already present the new one is at 4 - 1 =
    // 3.
    int index = getItemCount() - 1;
    notifyItemRangeInserted(index, 1 /* count */);
  }

  public final void addItems(List<? extends Target> toAdd) {
    // The start is captured before addAll. For example, 2 existing items plus 3 new ones notifies
    // positions 2 to 4. An empty list notifies a count of zero.
    int start = getItemCount();
    items.addAll(toAdd);
    notifyItemRangeInserted(start, toAdd.size());
  }

  public final void clearItems() {
    // Returns early so no empty removal range is sent.
    if (items.isEmpty()) {
      return;
    }

    // The count is read before clear, because afterwards the size is zero.
    int count = getItemCount();
    items.clear();
    notifyItemRangeRemoved(0 /* start */, count);
  }

  @Override
  public final int getItemCount() {
    return items.size();
  }

  public final Target getItem(int position) {
    return items.get(position);
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View itemView = inflater.inflate(R.layout.disambig_app_list_item, parent, false /* attachSelf */);
    return new AppViewHolder(itemView);
  }
}
