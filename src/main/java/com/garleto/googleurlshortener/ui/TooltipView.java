package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;

import java.security.InvalidParameterException;

/**
 * Tooltip view with optional arrow.
 * Comes in two configurations: arrow top or arrow bottom.
 * The horizontal position of the arrow is specified by {@link #setArrowPosition(int)}.
 */
public class TooltipView extends LinearLayout {

  /**
   * -1 means "not set yet"; updateArrowMargin leaves the margin alone until both values are
   * positive.
   */
  private int arrowPosition = -1;
  private int arrowCenterOffset = -1;

  @SuppressWarnings("UnusedDeclaration")
  public TooltipView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(LinearLayout.VERTICAL);
  }

  /*
   * Sets the right margin on the active arrow so that it points to the {posX} position
   * specified by {@link #setArrowPosition} (in absolute coordinates).
   */
  private void updateArrowMargin() {
    // A position or offset of 0 or less leaves the margin as it was, so an arrow position of 0 is
    // ignored. Before onFinishInflate the offset is still -1, so this guard also skips the not yet
    // assigned arrow image.
    if (arrowPosition > 0 && arrowCenterOffset > 0) {
      // Example: position 200 and a 24 px wide arrow give an offset of 12 and a right margin of
      // 188.
      final MarginLayoutParams layoutParams = (MarginLayoutParams)currentArrowImage.getLayoutParams();
      // We want the arrow's center X axis to match posX.
      layoutParams.rightMargin = arrowPosition - arrowCenterOffset;
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    arrowTopImage = (ImageView)findViewById(R.id.tooltip_arrow_top);
    arrowBottomImage = (ImageView)findViewById(R.id.tooltip_arrow_bottom);
    // Taken from the bottom arrow only and used for both arrows.
    arrowCenterOffset = arrowBottomImage.getDrawable().getIntrinsicWidth() / 2;

    titleView = (TextView)findViewById(R.id.tooltip_title);
    textView = (TextView)findViewById(R.id.tooltip_text);

    // arrowType is still null here, so the early return in setArrowType does not apply and both
    // visibilities get set.
    setArrowType(ArrowType.BOTTOM);
    updateArrowMargin();
  }

  public void setArrowPosition(final int absPosX) {
    this.arrowPosition = absPosX;
    updateArrowMargin();
  }

  public void setText(final String text) {
    textView.setText(text);
  }

  public void setTitle(final String title) {
    titleView.setText(title);
  }

  public void setArrowType(final ArrowType type) {
    // Setting the same type again does nothing, not even recomputing the margin.
    if (this.arrowType == type) {
      return;
    }
    this.arrowType = type;

    switch (type) {
      case BOTTOM:
        arrowBottomImage.setVisibility(VISIBLE);
        arrowTopImage.setVisibility(GONE);
        currentArrowImage = arrowBottomImage;
        break;
      case TOP:
        arrowBottomImage.setVisibility(GONE);
        arrowTopImage.setVisibility(VISIBLE);
        currentArrowImage = arrowTopImage;
        break;
      default:
        throw new InvalidParameterException("Unsupported type=" + type);
    }
    // The margin goes on the newly active arrow; the hidden one keeps whatever margin it had
    // before.
    updateArrowMargin();
  }

  public enum ArrowType {
    TOP, BOTTOM
  }

  private ImageView arrowTopImage;
  private ImageView arrowBottomImage;
  private ImageView currentArrowImage;
  private TextView titleView;
  private TextView textView;
  private ArrowType arrowType;

}
