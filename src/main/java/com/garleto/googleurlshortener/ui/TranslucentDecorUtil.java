/*
 * Reports whether the platform enables translucent system bars by reading the framework boolean
 * resource config_enableTranslucentDecor through the application's Resources. getInstance lazily
 * creates one shared instance that holds the cached answer, so the lookup runs at most once per
 * instance. Releases before KitKat, a missing resource or any exception all give false. The two
 * nested interfaces only declare how inset values and the translucent state are passed around.
 */
package com.garleto.googleurlshortener.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.util.AppUtils;

/**
 * Utility class for the system's translucent decor setting.
 */
public class TranslucentDecorUtil {

  private static final String TAG = AppUtils.logTagOf(TranslucentDecorUtil.class);

  /**
   * Null means not looked up yet; after the first call it always holds true or false.
   */
  private Boolean translucentDecorCache = null;
  private static TranslucentDecorUtil instance;

  /**
   * Callback interface for inset changes.
   */
  public interface InsetsListener {
    void onInsetsChanged(int top, int bottom, int left, int right,
                         boolean translucentStateEnabled);

  }

  public interface InsetsProvider {
    boolean isTranslucent();

    int getTopInset();

    int getBottomInset();

    int getLeftInset();

    int getRightInset();
  }

  @SuppressWarnings("UnusedDeclaration")
  private TranslucentDecorUtil() {
  }

  public static TranslucentDecorUtil getInstance() {
    if (instance == null) {
      instance = new TranslucentDecorUtil();
    }
    return (instance);
  }

  public static boolean isKitKatOrLater() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
  }

  /*
   * Returns the value "config_enableTranslucentDecor" from the system's resources.
   */
  public final boolean isTranslucentDecorEnabled() {
    // Only looked up from KitKat on. Set to false on pre-KitKat APIs.
    if (translucentDecorCache == null) {
      if (isKitKatOrLater()) {
        try {
          final Context context = GusApplication.getInstance().getApplicationContext();
          final Resources res = context.getResources();
          // getIdentifier returns 0 when the framework has no such resource, which leaves the
          // cache null so the false default below applies.
          final int resId = res.getIdentifier("config_enableTranslucentDecor", "bool", "android");
          if (resId != 0) {
            translucentDecorCache = res.getBoolean(resId);
          }
        } catch (Exception e) {
          // Any failure, including the application not being ready, is logged and treated as not
          // translucent.
          Log.w(TAG, "isTranslucentDecorEnabled: could not find system value.", e);
        }
      }
      // Also reached on releases before KitKat, so every path caches a non-null value and later
      // calls return it without another lookup.
      if (translucentDecorCache == null) {
        translucentDecorCache = Boolean.valueOf(false);
      }
    }
    return (translucentDecorCache);
  }

}
