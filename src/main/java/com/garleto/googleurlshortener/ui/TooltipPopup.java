/*
 * Holds a tooltip's text and hint along with a layout inflater taken from the given context; hide
 * dismisses the popup window, but only while the isShowing flag is set.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.PopupWindow;

/**
 * Helper class for showing a tooltip.
 */
public final class TooltipPopup {

  public TooltipView tooltipView;
  public LayoutInflater inflater;
  public PopupWindow popupWindow;
  public boolean isShowing;
  public String text;
  public String hint;

  public TooltipPopup(Context context, String text, String hint) {
    inflater = LayoutInflater.from(context);
    this.text = text;
    this.hint = hint;
  }

  public final void hide() {
    if (isShowing) {
      popupWindow.dismiss();
    }
  }
}
