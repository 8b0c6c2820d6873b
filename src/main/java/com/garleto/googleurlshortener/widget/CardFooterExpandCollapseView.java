/*
 * Builds a collapsible footer whose rows come from a menu, and slides those rows open or closed.
 * Rows are created once by inflateMenuItems, either from a menu resource or from menu items the
 * listener adds. setState chooses the target state: without animation it jumps the open level to 0
 * or 1; with animation it first gets the rows' height, deferring to the next layout pass if
 * needed, then runs a ValueAnimator that feeds setOpenLevel. setOpenLevel hides the view at level
 * 0 and otherwise slides the rows with a negative top padding. Row clicks reach the listener only
 * while fully open.
 */
package com.garleto.googleurlshortener.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.Styleables;
import com.garleto.googleurlshortener.ui.AppUtils;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;

public final class CardFooterExpandCollapseView extends RelativeLayout {
	private static final String logTag = AppUtils.makeLogTag(CardFooterExpandCollapseView.class);

	/**
	 * Resid to menu inflate
	 */
	private int menuResId;
	private ExpandInterpolator interpolator;
	private ValueAnimator animator;
	/**
	 * Starts as null, so the constructor's setState call always passes the state-change check.
	 */
	CardState state;

	/**
	 * Starts at -1, outside the clamped range 0..1, so the first setOpenLevel call is never
	 * skipped as unchanged.
	 */
	float openLevel = -1;
	FooterMenuListener listener;
	private boolean menuInflated = false;

	/**
	 * Height of the rows container, used to compute the slide offset; 0 means not yet measured,
	 * and once set it is reused by later animations.
	 */
	int contentHeight = 0;
	LinearLayout itemsContainer;
	private LayoutInflater inflater;

	public CardFooterExpandCollapseView(Context context) {
		this(context, null);
	}

	public CardFooterExpandCollapseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardFooterExpandCollapseView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_footer_expand_collapse_view, this, true);

		itemsContainer = (LinearLayout) findViewById(R.id.items_container);

		// Retrieve extra attributes
		TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.CardFooterExpandCollapseView);
		// The first styleable attribute gives the menu resource; 0 means the rows must come from
		// the listener. The constructor's setState runs before setListener can be called, so
		// starting open needs a resource here or inflateMenuItems throws.
		menuResId = a.getResourceId(0, 0);
		boolean startOpen = a.getBoolean(1, false);
		a.recycle();

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		interpolator = new ExpandInterpolator();

		// The initial state is applied without animation.
		setState(startOpen ? CardState.OPEN : CardState.CLOSED, null);
	}

	/**
	 * Set content visibility
	 * 
	 * @param newState
	 *   state to switch to
	 * @param animationType
	 *   null to disable animation
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final void setState(final CardState newState, final AnimationType animationType) {
		if (state != newState) {
			new StringBuilder("setState=").append(state).append(" -> ").append(newState).append(" animationType=").append(animationType);

			if (animationType == null) {
				// No animation
				if (animator != null) {
					animator.cancel();
					animator = null;
				}
				
				switch(newState) {
				case CLOSED:
					setOpenLevel(0);
					break;
				case OPEN:
					// Rows must exist before the view is shown at full level.
					inflateMenuItems();
					setOpenLevel(1);
					break;
				default:
					throw new InvalidParameterException("Invalid state=" + newState);
				}
			} else {
				// Animate
				if (contentHeight == 0) {
					// Calculate final height
					inflateMenuItems();
					// An unspecified measure gives the rows' natural height without any limit from
					// the parent.
					itemsContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
					contentHeight = itemsContainer.getMeasuredHeight();
					if (contentHeight < 0) {
						contentHeight = 0;
					}

					// A zero height cannot drive the slide, so the view is made visible and the
					// rows' real height is read after the next layout. state is not updated before
					// the return, so the retried setState still sees a change and assigns it.
					if (contentHeight == 0) {
						// Can't measure menu size in that case, wait until the next layout pass
						setVisibility(VISIBLE);
						itemsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public final void onGlobalLayout() {
								// Restore visibility
								setVisibility(View.GONE);

								// If layout still gives 0, the retry is made without animation
								// rather than sliding over zero height.
								contentHeight = itemsContainer.getHeight();
								if (contentHeight > 0) {
									setState(newState, animationType);
								} else {
									// Can't make it work so go with no animation
									setState(newState, null);
								}

								// From API 16 on, removeOnGlobalLayoutListener replaces the older
								// removeGlobalOnLayoutListener.
								if (Build.VERSION.SDK_INT >= 16) {
									itemsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								} else {
									itemsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							}
						});

						return;
					}
				}

				// Finish or cancel previous animation
				float startValue, targetValue;

				targetValue = (newState == CardState.CLOSED) ? 0 : 1;

				// With no animator, the start is the current state's end level. Otherwise the
				// start is the level the animator has reached, so a reversal does not jump:
				// closing from 0.4 back to open animates 0.4 to 1.
				if (animator == null) {
					startValue = (state == CardState.CLOSED) ? 0 : 1;
				} else {
					startValue = (Float) animator.getAnimatedValue();
					animator.cancel();
				}

				new StringBuilder("setState: startValue=").append(startValue).append(" targetValue=").append(targetValue);

				animator = ValueAnimator.ofFloat(startValue, targetValue);
				animator.setInterpolator(new LinearInterpolator());
				// The duration is 150 ms per row for NORMAL and 100 ms per row otherwise, but
				// never under 500 ms. Five rows with NORMAL give 750 ms; three rows give 450 ms,
				// which becomes 500.
				animator.setDuration(Math.max(500, (animationType == AnimationType.NORMAL ? 150 : 100) * itemsContainer.getChildCount()));
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public final void onAnimationUpdate(ValueAnimator animation) {
						setOpenLevel((Float)animation.getAnimatedValue());
					}
				});
				// Applies the start level at once, before the first animation frame.
				setOpenLevel(startValue);
				animator.start();
			}

			// The state switches at the start of the animation. Clicks also check openLevel, so
			// rows do not respond until fully open.
			state = newState;
		}
	}

	public final CardState getState() {
		return state;
	}

	/**
	 * Clamps the level to 0..1 and does nothing if the level has not changed.
	 */
	final void setOpenLevel(float level) {
		if (level < 0) {
			level = 0;
		} else if (level > 1) {
			level = 1;
		}

		if (openLevel != level) {
			if (level == 0) {
				setVisibility(GONE);
			} else {
				setVisibility(VISIBLE);
				inflateMenuItems();
				// Offset is minus the height times one minus the interpolated level. With height
				// 300 and an interpolated 0.5 the padding is -150, which hides half the rows above
				// the top. A height of 0 gives no offset at any level.
				int y = (level == 1) ? 0 : (int)(-contentHeight * (1 - interpolator.getInterpolation(level)));
				itemsContainer.setPadding(0, y, 0, 0);
			}
			openLevel = level;
		}
	}

	@SuppressLint("InflateParams")
	private void inflateMenuItems() {
		// Rows are added only once per view; later calls return at once.
		if (menuInflated) {
			return;
		}
		
		// One listener is shared by every row and finds the clicked item through the MenuItem
		// stored in the view's tag. A true result from the listener closes the footer with NORMAL
		// animation.
		OnClickListener clickListener = new OnClickListener() {
			@Override 
			public final void onClick(View v) {
				if (listener == null) {
					return;
				} else if (state != CardState.OPEN) {
					return;
				} else if (openLevel < 1) {
					return;
				} else if (listener.onFooterItemClicked((MenuItem)v.getTag())) {
					setState(CardState.CLOSED, AnimationType.NORMAL);
				}
			}
		};

		Menu menu = createMenu(getContext());
		// Without a menu resource, the listener must exist and must add at least one item, or this
		// throws IllegalStateException.
		if (menuResId == 0) {
			if (listener == null) {
				throw new IllegalStateException("No menu to inflate. Either set it with style or use setMenuItemResid, or set listener and implement onFooterMoreViewPopulateMenuRequested.");
			}

			listener.onFooterMoreViewPopulateMenuRequested(menu);

			if (menu.size() == 0) {
				throw new IllegalStateException("No item in menu. Make sure onFooterMoreViewPopulateMenuRequested populates parameter.");
			}
		} else {
			new MenuInflater(getContext()).inflate(menuResId, menu);
		}

		int size = menu.size();
		for (int i=0; i < size; i++) {
			MenuItem menuItem = menu.getItem(i);

			View item = inflater.inflate(R.layout.card_footer_expand_collapse_view_item, null);
			TextView content = (TextView)item.findViewById(R.id.item);

			// The first row gets extra top padding from a dimension, added to its own padding.
			if (i == 0) {
				item.setPadding(item.getPaddingLeft(), 
						getResources().getDimensionPixelSize(R.dimen.card_expand_content_padding_top) + item.getPaddingTop(), 
						item.getPaddingRight(), 
						item.getPaddingBottom());
			}

			content.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon(), null, null, null);
			content.setText(menuItem.getTitle());

			item.setOnClickListener(clickListener);
			item.setTag(menuItem);

			// The last row's background comes from a theme attribute.
			if (i == size - 1) {
				final TypedArray a = item.getContext().obtainStyledAttributes(new int[] { R.attr.highlightOverlayCardFooter });
				final int drawableId = a.getResourceId(0, 0);
				item.setBackgroundResource(drawableId);
				a.recycle();
			}

			itemsContainer.addView(item);
		}
		menuInflated = true;
	}

	@SuppressWarnings("unchecked")
	private static Menu createMenu(Context context) {
		Class<Menu> clazz;
		try {
			clazz = (Class<Menu>) Class.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<Menu> menuCtor = clazz.getDeclaredConstructor(Context.class);
			return menuCtor.newInstance(context);
		} catch (Exception e) {
			throw new IllegalStateException("Can't instantiate Menu item");
		}
	}

	public final void setListener(FooterMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Plain click listeners are refused; clicks go through setListener.
	 */
	@Override
	public final void setOnClickListener(OnClickListener l) {
		throw new IllegalStateException("You can't use setOnClickListener. Use setListener instead");
	}
}
