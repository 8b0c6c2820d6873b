/*
 * A list view that works out an absolute vertical scroll offset from item top positions cached in
 * its public fields, and reports that offset to a ScrollListener on each scroll change.
 * setAllItemsAreSameHeight clears the cached-height flags so they are worked out again.
 */
package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QuickReturnListView extends UrlListView {
	public boolean positionsCached = false;
	public boolean allItemsAreSameHeight = true;

	public int[] itemTops;
	public int listHeight;
	public int headerHeight;
	public int cachedItemHeight = -1;
	
	private ScrollListener scrollListener;

	public QuickReturnListView(Context context) {
		this(context, null);
	}

	public QuickReturnListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickReturnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getListHeight() {
		return listHeight;
	}

	public int getComputedScrollY() {
		int pos = getFirstVisiblePosition();

		View firstChild = getChildAt(0);

		int scrollY = 0;

		if (firstChild != null && itemTops != null) {
			int top = firstChild.getTop();
			// The offset is the cached top of the first visible item minus how far its view is now
			// shifted. A cached top of 500 with the child's top at -20 gives 520.
			scrollY = itemTops[pos] - top;
		}

		return scrollY;
	}

	public void setAllItemsAreSameHeight(boolean newValue) {
		if (allItemsAreSameHeight != newValue) {
			allItemsAreSameHeight = newValue;
			// Changing the height mode makes the cached height and positions stale.
			cachedItemHeight = -1;
			positionsCached = false;
			invalidate();
		}
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Reports only when a listener is set, tops are cached and at least one child exists to
		// read from.
		if (scrollListener != null && itemTops != null && getChildCount() != 0) {
			int firstVisPos = getFirstVisiblePosition();
			int top = itemTops[firstVisPos] - getChildAt(0).getTop();
			scrollListener.onScrollYChanged(top);
		}
	}
}
