/*
 * Subclasses choose a raw HTML resource. onCreate inflates the WebView layout, turns off long
 * presses, reads the resource into one string and loads it, and onDestroy destroys the WebView.
 * The fixed overrides keep search and translucent decor off and tag analytics events with the
 * licence screen as their source.
 */
package com.garleto.googleurlshortener.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity for displaying a raw HTML resource, given by {@link #getContentResId()}.
 */
public abstract class BaseLicenseActivity extends BaseActivity {

  private final static String logTag = AppUtils.logTagOf(BaseLicenseActivity.class);

  private WebView webView;

  /**
   * The toolbar's action bar, set in onCreate after the layout is inflated.
   */
  protected ActionBar actionBar;

  /**
   * @return The raw HTML resource shown in the WebView.
   */
  protected abstract int getContentResId();

  @Override
  protected final AnalyticsEvent.EventSource getUiOrigin() {
    return AnalyticsEvent.EventSource.UI_FROM_LICENSE_ACTIVITY;
  }

  @Override
  public final boolean supportsSearch() {
    return false;
  }

  @Override
  protected final boolean wantsTranslucentDecor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    // getSupportActionBar returns null when the theme and layout give no action bar, so subclasses
    // reading this field after onCreate may find null.
    actionBar = getSupportActionBar();
    webView = (WebView) findViewById(R.id.content);
    // Long-clicks are consumed and disabled so the WebView starts no long-press handling of its
    // own.
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Consume long-clicks.
        return true;
      }
    });
    webView.setLongClickable(false);

    // Read licences.
    InputStream in = getResources().openRawResource(getContentResId());
    // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    try {
      StringBuilder html = new StringBuilder();
      // Lines are joined with their line breaks removed.
      String line = reader.readLine();
      while (line != null) {
        html.append(line);
        line = reader.readLine();
      }
      // The asset base URL lets relative references in the licenses HTML resolve against the app's
      // assets.
      webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", null, null);
    } catch (IOException e) {
      Log.e(logTag, "Error reading licence file");
      // A read failure closes the screen instead of showing a partial page.
      finish();
    } finally {
      try {
        // Closing the reader also closes the raw resource stream beneath it.
        reader.close();
      } catch (IOException e) {
        // Nothing more can be done here.
      }
    }
  }

  @Override
  public void onDestroy() {
    // webView is always set by now, because onCreate assigns it before the read that may fail and
    // finish the activity.
    super.onDestroy();
    // Releases the WebView together with the activity.
    webView.destroy();
  }
}
