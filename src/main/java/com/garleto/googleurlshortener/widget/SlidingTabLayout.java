package com.garleto.googleurlshortener.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.cc;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal tab strip with one tab per ViewPager page. It scrolls to keep the current tab
 * visible.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	final TabStrip tabStrip;

	private int titleOffset;

	public int tabLayoutResId;
	public int tabTitleResId;
	private boolean distributeEvenly;

	ViewPager viewPager;
	cc pageChangeListener;
	private SparseArray<String> tabContentDescriptions = new SparseArray<String>();

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);
		// 24 dp of the previous tab stays visible when scrolling, for example 48 px at density 2.
		titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Set the {@link TabColorizer} to be used when populating the tabs.
	 * 
	 * @param tabColorizer
	 *            TabColorizer to use.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.customColorizer = tabColorizer;
		tabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Sets the colors to be used for indicating the selected tab.
	 * 
	 * @param colors
	 *            colors to use for the tab indicators
	 */
	public void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		tabStrip.customColorizer = null;
		// The custom colorizer is dropped so these colors take effect.
		tabStrip.defaultColorizer.indicatorColors = colors;
		tabStrip.invalidate();
	}

	public void setOnPageChangeListener(cc listener) {
		this.pageChangeListener = listener;
	}

	/**
	 * Set the {@link ViewPager} to use as the data source for the tabs.
	 * 
	 * @param viewPager
	 *            ViewPager instance to get data from
	 */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are cleared even when the new pager is null.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			// This takes the pager's single listener slot. A listener set directly on the pager
			// later would replace it.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener(this));
			populateTabStrip();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * The pager must have an adapter. A custom layout needs tabTitleResId to name a TextView in
	 * it, or a TextView root.
	 */
	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener(this);

		for (int i = 0; i < adapter.getCount(); i++) {

			View tabView = null;
			TextView tabTitleView = null;

			if (tabLayoutResId != 0) {
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			// Width 0 with weight 1 splits the strip equally. This applies only to tabs built
			// after setDistributeEvenly.
			if (distributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			// Descriptions are keyed by page position.
			String desc = tabContentDescriptions.get(i, null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}

			tabStrip.addView(tabView);
			if (i == viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			}
		}
	}

	private TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		textView.setAllCaps(true);

		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	final void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Out-of-range indexes are ignored. positionOffset is in pixels and is added to the tab's
		// left edge.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// For example, tab 2 with left 400 and titleOffset 48 scrolls to 352. Only the first
			// tab at rest scrolls to its exact left edge.
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}
}
