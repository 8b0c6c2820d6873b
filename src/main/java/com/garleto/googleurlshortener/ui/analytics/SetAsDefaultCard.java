/*
 * Builds the "set as default" prompt card. It inflates its layout, fills the body text with the
 * app name in bold, and forwards clicks on its three buttons to a SetAsDefaultListener.
 * setDontShowAgainEnabled chooses which of the two dismiss buttons is visible, so the adapter can
 * switch between them when binding.
 */
package com.garleto.googleurlshortener.ui.analytics;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

import java.security.InvalidParameterException;

/**
 * Custom view, displayed in the analytics list, prompting the user to set the app as default.
 */
public final class SetAsDefaultCard extends LinearLayout {

  private SetAsDefaultListener listener;

  public SetAsDefaultCard(Context context) {
    super(context, null, 0);

    LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.analytics_set_as_default, this, true);

    String formatString = context.getString(R.string.analytics_set_as_default_body);
    // The placeholder's offset in the raw string is where the app name starts after formatting, as
    // long as nothing before %s changes length; a string without %s throws.
    int index = formatString.indexOf("%s");
    if (index < 0) {
      throw new InvalidParameterException(
          "Something's wrong with your string! LINT could have caught that.");
    }

    CharSequence appName = getResources().getString(R.string.config_app_name);
    String formatted = context.getString(R.string.analytics_set_as_default_body, appName);
    SpannableString boldedAppName = new SpannableString(formatted);

    // Bolds exactly the inserted name, from index to index plus the name's length.
    boldedAppName.setSpan(new StyleSpan(Typeface.BOLD),
                          index, index + appName.length(),
                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    ((TextView) findViewById(R.id.body)).setText(boldedAppName);

    dontShowAgainButton = findViewById(R.id.dont_show_again);
    notNowButton = findViewById(R.id.not_now);

    findViewById(R.id.setup).setOnClickListener(clickListener);
    dontShowAgainButton.setOnClickListener(clickListener);
    notNowButton.setOnClickListener(clickListener);
  }

  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * constructor attaches it. A click with no listener set does nothing.
   */
  private final OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.setup:
          if (listener != null) listener.onSetupClicked();
          break;
        case R.id.dont_show_again:
          if (listener != null) listener.onDontShowAgainClicked();
          break;
        case R.id.not_now:
          if (listener != null) listener.onNotNowClicked();
          break;
        default:
          throw new IllegalArgumentException();
      }
    }
  };

  private final View dontShowAgainButton;
  private final View notNowButton;

  public void setListener(SetAsDefaultListener listener) {
    this.listener = listener;
  }

  /**
   * Shows exactly one of the two dismiss buttons: don't-show-again when true, not-now when false.
   */
  public void setDontShowAgainEnabled(boolean dontShowAgain) {
    AppUtils.setVisible(dontShowAgainButton, dontShowAgain);
    AppUtils.setVisible(notNowButton, !dontShowAgain);
  }

  /**
   * Receives "set as default" action callbacks.
   */
  public static interface SetAsDefaultListener {
    void onSetupClicked();
    void onDontShowAgainClicked();
    void onNotNowClicked();
  }
}
