/*
 * Lays out children like a LinearLayout while capping its own measured width and height, and draws
 * a foreground drawable over them. The private constructor reads the foreground and both caps from
 * styled attributes, with defaults from urlCardSmallView. onMeasure shrinks the incoming measure
 * specs before handing them to LinearLayout. The foreground's bounds are updated lazily: size and
 * layout changes only set a dirty flag, and draw() resizes the drawable to the full view the next
 * time it paints.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import com.garleto.googleurlshortener.R;

/**
 * A LinearLayout with a foreground drawable and a maximum width/height.
 */
public class MaxSizeForegroundLayout extends LinearLayout {

  /**
   * Drawable painted after the children; this view is its callback while set, so it can request
   * redraws and animation frames.
   */
  private Drawable foreground;
  /**
   * True after a size or layout change until draw() has copied the new size into the foreground's
   * bounds.
   */
  private boolean foregroundBoundsDirty = false;
  /**
   * A value of zero or less means no cap, and -1 is the starting value.
   */
  private int maxWidth = -1;
  private int maxHeight = -1;

  /**
   * DO NOT USE TO INFLATE FROM XML.
   *
   * @param context the activity context
   */
  private MaxSizeForegroundLayout(final Context context, final byte ignored) {
    super(context, null, R.attr.urlCardSmallView);

    // The field initializers have already run here, so the defaults passed for the caps are -1 and
    // a missing attribute leaves the layout uncapped.
    final TypedArray attributes = context.obtainStyledAttributes( null, R.styleable.GusLinearLayout, R.attr.urlCardSmallView, 0 );
    setForeground(attributes.getDrawable(R.styleable.GusLinearLayout_gusForeground));
    this.setMaxWidth(attributes.getDimensionPixelSize(R.styleable.GusLinearLayout_gusMaxWidth, maxWidth));
    this.setMaxHeight(attributes.getDimensionPixelSize(R.styleable.GusLinearLayout_gusMaxHeight, maxHeight));
    attributes.recycle();
  }

  public MaxSizeForegroundLayout(Context context) {
    this(context, (byte) 0);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (this.foreground != null) {
      // Hiding stops the foreground's animations, and showing it again does not restart them.
      this.foreground.setVisible(visibility == VISIBLE, false);
    }
  }

  /**
   * Lets the foreground's invalidate and scheduled frames be accepted by this view, which would
   * otherwise ignore them as unknown drawables.
   */
  @Override
  protected boolean verifyDrawable(Drawable who) {
    return super.verifyDrawable(who) || who == this.foreground;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (this.foreground != null) {
      this.foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful drawables get the view's pressed and focused state, for example a selector
    // that tints the card when it is pressed.
    if ((this.foreground != null) && (this.foreground.isStateful())) {
      this.foreground.setState(getDrawableState());
    }
  }

  @TargetApi(21)
  @Override
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (this.foreground != null) {
      this.foreground.setHotspot(x, y);
    }
  }

  /**
   * The old drawable is detached first so it can no longer invalidate or schedule frames on this
   * view. setWillNotDraw(false) is needed so draw() runs and paints the foreground, and it turns
   * back to true when the foreground is cleared.
   */
  @Override
  public final void setForeground(Drawable drawable) {
    if (this.foreground != drawable) {
      if (this.foreground != null) {
        this.foreground.setCallback(null);
        unscheduleDrawable(this.foreground);
      }
      this.foreground = drawable;
      if (this.foreground != null) {
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  @Override
  public final Drawable getForeground() {
    return this.foreground;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.foregroundBoundsDirty = true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    this.foregroundBoundsDirty = true;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (this.foreground != null) {
      // Bounds cover the whole view, for example 0,0,480,200 for a 480×200 card, and are
      // recomputed only after a change flagged the size.
      if (this.foregroundBoundsDirty) {
        this.foregroundBoundsDirty = false;
        this.foreground.setBounds(0, 0, getWidth(), getHeight());
      }
      this.foreground.draw(canvas);
    }
  }

  public void setMaxWidth(final int width) {
    if (maxWidth != width) {
      maxWidth = width;
      requestLayout();
    }
  }

  public void setMaxHeight(final int height) {
    if (maxHeight != height) {
      maxHeight = height;
      requestLayout();
    }
  }

  /**
   * Only the size of each spec is capped; its mode is kept. With maxWidth 600 and a spec of
   * AT_MOST 1080, the children are measured against AT_MOST 600, and EXACTLY 1080 becomes EXACTLY
   * 600. An UNSPECIFIED spec usually carries size 0, so 600 < 0 fails and it passes through
   * uncapped.
   */
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
    int limitedWidthSpec;
    if (maxWidth > 0 && maxWidth < availableWidth) {
      limitedWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
    } else {
      limitedWidthSpec = widthMeasureSpec;
    }

    final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
    int limitedHeightSpec;
    if (maxHeight > 0 && maxHeight < availableHeight) {
      limitedHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
    } else {
      limitedHeightSpec = heightMeasureSpec;
    }

    super.onMeasure(limitedWidthSpec, limitedHeightSpec);

  }
}
