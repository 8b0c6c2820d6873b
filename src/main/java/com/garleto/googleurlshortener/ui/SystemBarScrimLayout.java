/*
 * Frames its children and paints colored bands behind the system bars from the insets it receives.
 * fitSystemWindows stores a copy of the insets, consumes them and notifies an optional callback.
 * setColors builds the status and navigation bar drawables, and dispatchDraw paints them over the
 * top and bottom inset areas, with the transparent scrim over the side insets. The scrim exists
 * only from KitKat on, and painting is skipped until both it and the insets are set.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.widget.FrameLayout;

import com.garleto.googleurlshortener.R;

/**
 * A layout for modifying the status/navigation bar's background color.
 */
public final class SystemBarScrimLayout extends FrameLayout {

  private int colorMode;
  private int color;
  private Drawable scrimDrawable;
  private Drawable statusBarDrawable;
  private Drawable navigationBarDrawable;
  private InsetsCallback insetsCallback;
  private Rect drawingRect = new Rect();
  private Rect systemInsets;
  /**
   * Extra pixels added above the bottom inset when the navigation bar band is drawn; it is zero
   * before Lollipop.
   */
  private int navBarExtraInset = 0;

  public interface InsetsCallback {
    void onInsetsChanged();
  }

  /**
   * DO NOT USE TO INFLATE FROM XML.
   * @param context the activity context
   */
  private SystemBarScrimLayout(final Context context, final char ignored) {
    // The char and byte parameters only tell the two private constructors apart, and the public
    // one chains through both to reach this body.
    super(context, null, 0);
    TranslucentDecorUtil.getInstance();
    if (TranslucentDecorUtil.isKitKatOrLater()) {
      scrimDrawable = createColorDrawable(Color.TRANSPARENT);
    }
  }

  public SystemBarScrimLayout(Context context) {
    this(context, (byte)0);
  }

  private SystemBarScrimLayout(final Context context, final byte ignored) {
    this(context, '\0');
  }

  /**
   * Color the system bars.
   * @param primaryColor the primary color to use for the status bar.
   *                     If the color has not changed, the method will do nothing.
   */
  public final void setColors(final int primaryColor) {
    // A repeat call with the same color keeps the existing drawables and skips the redraw.
    if (statusBarDrawable != null && navigationBarDrawable != null
        && primaryColor == color && colorMode == 0) {
      return; // No change.
    }

    // From Lollipop on, the navigation bar band uses a drawable resource and a dimension for its
    // extra height; earlier releases get a transparent band with no extra height.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      statusBarDrawable = createColorDrawable(primaryColor);
      navigationBarDrawable = ContextCompat.getDrawable(getContext(), R.drawable.navigation_bar_background);
      navBarExtraInset = getResources().getDimensionPixelSize(R.dimen.navigation_bar_extra_inset);
    } else {
      statusBarDrawable = createColorDrawable(primaryColor);
      navigationBarDrawable = createColorDrawable(Color.TRANSPARENT);
      navBarExtraInset = 0;
    }

    color = primaryColor;
    colorMode = 0;
    // postInvalidate rather than invalidate, so this can be called from a thread other than the UI
    // thread.
    postInvalidate();
  }

  private static Drawable createColorDrawable(final int color) {
    // Integer.MAX_VALUE yields no drawable, and dispatchDraw then paints that bar with the scrim
    // instead.
    if (color == Integer.MAX_VALUE) {
      return (null);
    }
    return new ColorDrawable(color);
  }

  @Override
  protected final boolean fitSystemWindows(Rect insets) {
    // Copied because the Rect passed in is not owned by this view. Returning true marks the insets
    // as consumed, so children don't apply them as padding.
    systemInsets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);

    if (insetsCallback != null) {
      insetsCallback.onInsetsChanged();
    }

    return (true);
  }

  @TargetApi(21)
  @Override
  protected final void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Before the first fitSystemWindows, or below KitKat where there is no scrim, only the
    // children are drawn.
    if (systemInsets == null || scrimDrawable == null) {
      return;
    }

    final int w = getWidth();
    final int h = getHeight();

    Drawable barDrawable;

    barDrawable = statusBarDrawable != null ? statusBarDrawable : scrimDrawable;
    drawingRect.set(0, 0, w, systemInsets.top);
    barDrawable.setBounds(drawingRect);
    barDrawable.draw(canvas);

    barDrawable = navigationBarDrawable != null ? navigationBarDrawable : scrimDrawable;
    // The extra inset is added only when there is a bottom inset. For a 1080×1920 view with a
    // bottom inset of 126 and navBarExtraInset 8, the band runs from y 1786 to 1920; with a bottom
    // inset of 0 it is empty.
    drawingRect.set(0, h - (systemInsets.bottom > 0 ? (systemInsets.bottom + navBarExtraInset) : 0), w, h);
    barDrawable.setBounds(drawingRect);
    barDrawable.draw(canvas);

    // Side strips run between the top and bottom insets; with a left or right inset of 0 the strip
    // has zero width and paints nothing.
    drawingRect.set(0, systemInsets.top, systemInsets.left, h - systemInsets.bottom);
    scrimDrawable.setBounds(drawingRect);
    scrimDrawable.draw(canvas);

    drawingRect.set(w - systemInsets.right, systemInsets.top, w, h - systemInsets.bottom);
    scrimDrawable.setBounds(drawingRect);
    scrimDrawable.draw(canvas);

    // Set the window's navigation bar to transparent as soon as there is a non-empty bottom inset.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && systemInsets.bottom > 0) {
      final Context context = getContext();
      if (context instanceof Activity) {
        final Activity activity = Activity.class.cast(context);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
      }
    }
  }

  /**
   * Callbacks are attached only while in a window, so the drawables don't hold on to a detached
   * view.
   */
  @Override
  protected final void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (this.scrimDrawable != null) {
      this.scrimDrawable.setCallback(this);
    }
    if (this.navigationBarDrawable != null) {
      this.navigationBarDrawable.setCallback(this);
    }
    if (this.statusBarDrawable != null) {
      this.statusBarDrawable.setCallback(this);
    }
  }

  @Override
  protected final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.scrimDrawable != null) {
      this.scrimDrawable.setCallback(null);
    }
    if (this.navigationBarDrawable != null) {
      this.navigationBarDrawable.setCallback(null);
    }
    if (this.statusBarDrawable != null) {
      this.statusBarDrawable.setCallback(null);
    }
  }

  public final void setOnInsetsCallback(final InsetsCallback callback) {
    this.insetsCallback = callback;
  }

  /**
   * Null until fitSystemWindows has run once; otherwise the stored copy itself, which callers
   * share rather than receive as a copy.
   */
  public final Rect getInsets() {
    return systemInsets;
  }

}
