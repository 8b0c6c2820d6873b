/*
 * Static helpers for an Android app: display formatting of dates, percentages and counts; cleaning
 * and recognising URLs, especially goo.gl short links; a single shared toast; clipboard, keyboard,
 * browser and Custom Tabs link opening; colour and bitmap tinting; view layout and main-thread
 * helpers. The toast methods reuse one static Toast guarded by a lock, so a new message updates
 * that toast rather than building another. openLink reads a preference and the calling activity's
 * launcher to choose between Custom Tabs and a plain browser intent. formatPercent and formatCount
 * both round through toOneDecimal.
 */
package com.garleto.googleurlshortener.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.customtabs.CustomTabsLauncher;
import com.garleto.googleurlshortener.ui.BaseActivity;
import com.garleto.googleurlshortener.ui.SystemBarScrimLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract with only static members, so it is never instantiated directly.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AppUtils {
    private static final String logTag = logTagOf(AppUtils.class);

    /**
     * Prefixes the simple class name, e.g. AppUtils gives "Gus.AppUtils"; an anonymous class has
     * an empty simple name and gives just "Gus.".
     */
    public static String logTagOf(Class<?> clazz) {
        return "Gus." + clazz.getSimpleName();
    }

    /**
     * Created lazily by showToastAt and dropped by cancelToast; every read and write happens
     * inside a synchronized block on lock.
     */
    private static Toast toast;
    private static final Object lock = new Object();

    /**
     * Bounds for formatPercent: a rounded value below 0.1 or above 99.9 gets a special string
     * instead of a number.
     */
    private static final BigDecimal minPercent = BigDecimal.valueOf(0.1);
    private static final BigDecimal maxPercent = BigDecimal.valueOf(99.9);

    /**
     * Shows only the time for today, a date with an abbreviated month for earlier in this year,
     * and adds the year for any other year, all in the default time zone.
     */
    public static String formatDate(Context context, long when) {
        final Time dateTime = new Time();
        dateTime.set(when);
        final int dateTimeYear = dateTime.year;
        final int dateTimeMonth = dateTime.month;
        final int dateTimeMonthDay = dateTime.monthDay;

        final Time time = new Time();
        time.set(System.currentTimeMillis());

        final boolean showYear = dateTimeYear != time.year;
        int flags;
        if (showYear) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            // Month and day alone are enough here because this branch already has the same year.
            final boolean isToday =
                    dateTimeMonth == time.month && dateTimeMonthDay == time.monthDay;
            flags = isToday ? DateUtils.FORMAT_SHOW_TIME : (DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }

        return DateUtils.formatDateTime(context, when, flags);
    }

    /**
     * @return url without scheme, trailing slash and www prefix, e.g.
     * http://www.google.com -> google.com
     */
    public static String stripUrl(String url) {
        // Null or empty input is returned as is, so replaceFirst is never called on null.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url.replaceFirst("(^[a-zA-Z0-9]+://)(.*)", "$2")
                .replaceFirst("(/?$)", "")
                .replaceFirst("(^www\\.)(.*)", "$2");
    }

    public static boolean isGooGlUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.toLowerCase(Locale.getDefault())
                .matches("^(https://?|http://)?goo.gl/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
    }

    /**
     * If `shortUrl` is not a goo.gl URL, returns it unchanged.
     * If it is a goo.gl URL, returns URL without suffix (i.e. ".info" or "+").
     * <li>goo.gl/abcd+ > goo.gl/abcd</li>
     * <li>goo.gl/abcd.info > goo.gl/abcd</li>
     */
    public static String stripShortUrlSuffix(String shortUrl) {
        // isGooGlUrl is false for null or empty input, so that input comes back unchanged too.
        if (!isGooGlUrl(shortUrl)) {
            return shortUrl;
        }
        // Only one suffix at the very end is removed.
        return shortUrl.replaceFirst("(\\.info|\\+)$", "");
    }

    /**
     * Extracts first URL found in input 'text'
     *
     * @param text input text to search for URL
     * @return The found URL or the input text if no valid URL found
     */
    public static String extractUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        String url = null;
        try {
            Pattern regex = Pattern.compile("\\b((https?|ftp)://\\S+)");
            Matcher matcher = regex.matcher(text);
            if (matcher.find()) {
                url = matcher.group(0);
            }
        } catch (Exception e) {
            Log.e(logTag, "Failed!", e);
        }

        // When no URL is found, the whole input text is returned.
        return !TextUtils.isEmpty(url) ? url : text;
    }

    public static void hideKeyboard(Context context, EditText editText) {
        // isInEditMode is true in the layout editor preview, where there is no input method to
        // call.
        if (!editText.isInEditMode()) {
            final InputMethodManager imm
                    = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        if (!editText.isInEditMode()) {
            final InputMethodManager imm
                    = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    public static void showToast(CharSequence text) {
        showToastFor(text, Toast.LENGTH_LONG);
    }

    /**
     * Places the toast just below the action bar: the y offset is the resolved actionBarSize plus
     * the toast_padding dimension, e.g. a 112 px bar and 16 px padding give 128. If the theme has
     * no actionBarSize, the default position is used.
     */
    public static void showToastAboveActionBar(Context context, String text) {
        int toastMarginFromMarginTop;
        final TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
            final int extra = context.getResources().getDimensionPixelSize(
                    R.dimen.toast_padding);
            toastMarginFromMarginTop = actionBarHeight + extra;
        } else {
            toastMarginFromMarginTop = -1; // invalid
        }

        if (toastMarginFromMarginTop != -1) {
            showToastAt(text, Toast.LENGTH_LONG, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    toastMarginFromMarginTop);
        } else {
            showToastFor(text, Toast.LENGTH_LONG);
        }
    }

    public static void showShortToast(String text) {
        showToastFor(text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        showToastFor(text, Toast.LENGTH_LONG);
    }

    /**
     * Dropping the toast makes the next call build a fresh one, which also clears any gravity set
     * earlier.
     */
    public static void cancelToast() {
        synchronized (lock) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }
    }

    /**
     * A gravity of -1 leaves the current gravity of the shared toast unchanged, so a position set
     * by showToastAboveActionBar stays until cancelToast.
     */
    private static void showToastFor(CharSequence text, int duration) {
        showToastAt(text, duration, -1, -1, -1);
    }

    private static void showToastAt(CharSequence text, int duration, int gravity, int xOffset, int
            yOffset) {
        synchronized (lock) {
            if (toast == null) {
                // The cached toast is built from the application context, not from a caller's
                // activity.
                Context ctx = GusApplication.getInstance().getApplicationContext();
                // Duration is applied only here, when the toast is created; later calls reuse it
                // with its original duration.
                toast = Toast.makeText(ctx, "", duration);
            }
            if (gravity != -1) {
                toast.setGravity(gravity, xOffset, yOffset);
            }
            toast.setText(text);
            toast.show();
        }
    }

    public static void copyToClipboard(String clipDescription, String url, String message) {
        ClipboardManager manager = (ClipboardManager) GusApplication.getInstance()
                .getSystemService(
                        Context
                                .CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(clipDescription, url);
        manager.setPrimaryClip(clip);
        // A null message copies silently without a toast.
        if (message != null) {
            showToastFor(message, Toast.LENGTH_SHORT);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static long parseIsoDate(String dateStr) throws ParseException {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe;
        // text that does not fit the pattern throws ParseException, and the result is epoch
        // milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
        Date date = df.parse(dateStr);
        return date.getTime();
    }

    @SuppressLint("DefaultLocale")
    public static String withHttpScheme(String url) {
        final String urlLowerCase = url.toLowerCase(Locale.ENGLISH);
        return urlLowerCase.startsWith("http://") || urlLowerCase.startsWith("https://") ? url :
                "http://" + url;
    }

    /**
     * The checks run in order: no visits, an exact match, capping, then rounding to one decimal. 1
     * of 2000 is 0.05, which rounds to 0.1 and prints as a number; 1 of 3000 rounds to 0.0 and
     * gives the "less than 0.1" string; 2999 of 3000 rounds to 100.0 and gives "more than 99.9".
     */
    public static String formatPercent(Context context, int shares, int visits) {
        if (visits <= 0) {
            return context.getString(R.string.invalid_number);
        }

        if (shares == visits) {
            return context.getString(R.string.percent_exactly_100);
        }

        // Cap shares at visits
        if (shares > visits) {
            shares = visits;
        }

        final float percentShares = (float) shares / visits * 100;
        final BigDecimal percentSharesBd = toOneDecimal(percentShares);
        // compareTo returns -1 only when the value is below minPercent.
        if (percentSharesBd.compareTo(minPercent) == -1) {
            return context.getString(R.string.percent_less_than_0_1);
        } else {
            final boolean moreThan99_9 = percentSharesBd.compareTo(maxPercent) == 1;
            // shares can equal visits here only after capping, e.g. 5 shares and 4 visits become 4
            // of 4, which prints "100.0" through percent_format instead of the exactly-100 string.
            if (!moreThan99_9 || shares == visits) {
                return context.getString(R.string.percent_format, percentSharesBd.toString());
            } else {
                return context.getString(R.string.percent_more_than_99_9);
            }
        }
    }

    private static BigDecimal toOneDecimal(float percentValue) {
        // Building from Float.toString keeps the short decimal form: 0.05f becomes 0.05 rather
        // than the float's longer binary expansion, so HALF_UP rounds it to 0.1.
        final BigDecimal bd = new BigDecimal(Float.toString(percentValue));
        return bd.setScale(1, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Negative counts give the invalid string. Counts above 999999 are shown in millions and
     * counts above 99999 in thousands, each with one decimal, e.g. 1234567 becomes 1.2 and 123456
     * becomes 123.5. Smaller counts are grouped in full with the default locale, e.g. 99999 as
     * "99,999" in English. Rounding can carry over: 999999 gives 999.999, which becomes 1000.0
     * thousands.
     */
    public static String formatCount(Context context, int count) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setRoundingMode(RoundingMode.HALF_UP);
        String numberText;
        if (count == -1 || count < 0) {
            numberText = context.getResources().getString(R.string.invalid_number);
        } else {
            if (count > 999999) {
                final float floatCount = ((float) count) / 1000000f;
                final BigDecimal countBd = toOneDecimal(floatCount);
                // At least one fraction digit keeps 1000000 as "1.0" rather than "1".
                nf.setMinimumFractionDigits(1);
                final String formatCount = nf.format(countBd);
                numberText = context.getResources().getString(
                        R.string.click_count_format_millions,
                        formatCount);
            } else if (count > 99999) {
                final float floatCount = ((float) count) / 1000f;
                final BigDecimal countBd = toOneDecimal(floatCount);
                nf.setMinimumFractionDigits(1);
                final String formatCount = nf.format(countBd);
                numberText = context.getResources().getString(
                        R.string.click_count_format_thousands,
                        formatCount);
            } else {
                numberText = nf.format(count);
            }
        }
        return numberText;
    }

    public static String formatClicksLegend(Context context, int clicks) {
        return context.getResources().getQuantityString(
                R.plurals.analytics_clicks_legend,
                Math.max(0, clicks));
    }

    public static String countryName(String countryCode) {
        // A locale with an empty language and only a country gives the country's English display
        // name; if that name is empty, the code itself is returned.
        final Locale locale = new Locale("", countryCode);
        final String countryName = locale.getDisplayCountry(Locale.US);
        return TextUtils.isEmpty(countryName) ? countryCode : countryName;
    }

    public static Locale getLocale(Context context) {
        // Reads the locale from the resources configuration, which can differ from the JVM default
        // that getDefaultLocale returns.
        return context.getResources().getConfiguration().locale;
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    @SuppressWarnings("deprecation")
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // A multiply of color and an add of 0 scale each channel by the colour's channel over 255.
        // mutate stops the filter from reaching other drawables that share this drawable's state.
        // The same instance is returned.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(color, 0);
        drawable.mutate().setColorFilter(lightingColorFilter);
        return drawable;
    }

    /**
     * Returns a copy of the given bitmap resource, multiplied by fillColor.
     */
    public static Bitmap tintBitmap(Context context, int drawableId, int fillColor) {
        // The resource is decoded, drawn into a new bitmap of the same size and config through a
        // MULTIPLY filter, and then the decoded source is recycled, so only the returned copy
        // stays usable.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Bitmap bmpDest = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(fillColor, PorterDuff.Mode
                .MULTIPLY);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bmpDest);
        canvas.drawBitmap(bmp, 0, 0, paint);
        bmp.recycle();
        return bmpDest;
    }

    @SuppressWarnings("deprecation")
    public static void openLink(Context context, String link) {
        // A context that is not a BaseActivity always takes the browser path.
        BaseActivity activity = null;
        if (context instanceof BaseActivity) {
            activity = BaseActivity.class.cast(context);
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String openLinkInAppKey = context.getString(R.string.settings_open_link_in_app_key);
        // The preference is true when unset, so Custom Tabs is the default.
        final boolean openInApp = sharedPref.getBoolean(openLinkInAppKey, true);

        if (openInApp && activity != null) {
            final CustomTabsLauncher customTabsLauncher = activity.customTabsLauncher;
            CustomTabsIntent.Builder intentBuilder = null;
            if (customTabsLauncher == null) {
                intentBuilder = new CustomTabsIntent.Builder();
            } else {
                // A session kept from an earlier connection is dropped once the launcher is no
                // longer connected. It is taken from client.newSession() only when connected and none is
                // cached.
                if (!customTabsLauncher.isConnected()) {
                    customTabsLauncher.session = null;
                } else if (customTabsLauncher.session == null) {
                    customTabsLauncher.session = customTabsLauncher.client.newSession(null);
                }
                // When the launcher is not connected, session is null here and the builder has no
                // session.
                intentBuilder = new CustomTabsIntent.Builder(customTabsLauncher.session);
            }

            // The activity sets its defaults on the builder before launching. The browser path
            // below passes null, which sets nothing.
            activity.configureCustomTabs(intentBuilder);
            CustomTabsLauncher.launchCustomTab(activity, Uri.parse(link), intentBuilder);
        } else {
            if (activity != null) {
                activity.configureCustomTabs(null);
            }
            AppUtils.openInBrowser(context, link);
        }
    }

    public static void openInBrowser(Context context, String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(link));
        // Throws ActivityNotFoundException when no app handles ACTION_VIEW for the link.
        context.startActivity(browserIntent);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns 0 when the stored colour is missing, empty or equal to the first entry of the values
     * array. Any other value goes to Color.parseColor, e.g. "#FF0000", which throws
     * IllegalArgumentException on text it cannot parse.
     */
    public static int notificationLightColor(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        final String colorPrefString =
                sharedPref.getString(context.getString(R.string
                .settings_notification_notification_light_key), null);

        int color = 0;
        if (!TextUtils.isEmpty(colorPrefString) && !colorPrefString.equals(context.getResources()
                .getStringArray(
                        R.array.settings_notification_notification_light_values)[0])) {
            color = Color.parseColor(colorPrefString);
        }
        return color;
    }

    public static void killApp() {
        // Ends this process by its own pid.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static void openAppSettings(Activity activity) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI for this app, which the app details settings screen needs.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Blends channel by channel with the ratio clipped to [0,1]; e.g. black and white at 0.25 give
     * 255 * 0.25 = 63.75, truncated to 63 in each channel.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float validRatio =
                ratio < 0.0f ? 0.0f : (ratio > 1.0f ? 1.0f : ratio);   // clip ratio to [0,1]

        // ratio weights color2, its inverse weights color1
        final float inverseRatio = 1f - validRatio;
        final float r = (Color.red(color2) * validRatio) + (Color.red(color1) * inverseRatio);
        final float g = (Color.green(color2) * validRatio) + (Color.green(color1) * inverseRatio);
        final float b = (Color.blue(color2) * validRatio) + (Color.blue(color1) * inverseRatio);
        // Color.rgb makes the result fully opaque, so the alpha of both inputs is dropped.
        return Color.rgb((int) Math.abs(r), (int) Math.abs(g), (int) Math.abs(b));
    }

    public static String toHexColor(int color) {
        // The mask removes alpha, leaving six upper-case hex digits; e.g. 0x80FF8800 gives
        // "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        // Changing the params object alone does not lay the view out again, so requestLayout is
        // needed.
        view.requestLayout();
    }

    public static void setBottomPadding(View view, int bottomPadding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                bottomPadding);
    }

    /**
     * Climbs the parents and keeps the last ViewGroup seen. It stops at a ViewGroup whose id is
     * root, at a parent that is not a ViewGroup, or before a ViewGroup whose own parent is a
     * SystemBarScrimLayout, so the child of the scrim is not returned. The result is null if the
     * first parent already stops the walk.
     */
    public static ViewGroup findRootViewGroup(View view) {
        ViewParent viewParent = view.getParent();
        ViewGroup viewGroup = null;

        while (viewParent != null) {
            final ViewParent nextVp = viewParent.getParent();
            if (viewParent instanceof ViewGroup &&
                    !(nextVp instanceof SystemBarScrimLayout)) {
                viewGroup = ViewGroup.class.cast(viewParent);
                if (viewGroup.getId() == R.id.root) {
                    break;
                }
            } else {
                break;
            }
            viewParent = nextVp;
        }

        return viewGroup;
    }

    /**
     * Hides with GONE rather than INVISIBLE, and returns true only when the visibility actually
     * changed.
     */
    public static boolean setVisible(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * The listener removes itself after its first callback, so the action runs once. It is
     * returned so a caller can remove it before the layout happens. If the action throws, the
     * removal is skipped.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener runOnceAfterLayout(
            View view,
            Runnable action) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                action.run();
                removeLayoutListener(view, this);
            }
        };

        final ViewTreeObserver viewTreeObs = view.getViewTreeObserver();
        viewTreeObs.addOnGlobalLayoutListener(layoutListener);
        return layoutListener;
    }

    @TargetApi(16)
    public static void removeLayoutListener(View view,
                                            ViewTreeObserver.OnGlobalLayoutListener
            onGlobalLayoutListener) {
        // The observer is fetched again here rather than reusing the one from registration.
        final ViewTreeObserver viewTreeObs = view.getViewTreeObserver();

        // API 16 renamed the method; older versions only have the deprecated spelling.
        if (Build.VERSION.SDK_INT >= 16) {
            viewTreeObs.removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            viewTreeObs.removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * On the main thread the runnable runs before this returns; from any other thread it is posted
     * and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tries to find the host that is either the parent fragment or the activity of the fragment
     */
    public static <Host> Host findHostFragment(android.support.v4.app.Fragment fragment,
                                               Class<Host> hostFragmentCls) {
        // isInstance is false for null, so a fragment with no parent falls through to the activity
        // check, and a detached fragment with a null activity reaches the exception.
        final android.support.v4.app.Fragment parentFragment = fragment.getParentFragment();

        // Nested fragment: the parent fragment is the host
        if (hostFragmentCls.isInstance(parentFragment)) {
            return hostFragmentCls.cast(parentFragment);
        }

        // Otherwise the activity is the host
        final android.support.v4.app.FragmentActivity activity = fragment.getActivity();
        if (hostFragmentCls.isInstance(activity)) {
            return hostFragmentCls.cast(activity);
        }

        // Thrown when neither the parent fragment nor the activity is an instance of the requested type.
        final String errMsg = String.format("Parent fragment not found, expected type=%s",
                hostFragmentCls.toString());
        throw new ClassCastException(errMsg);
    }

    @TargetApi(16)
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(drawable);
        }
    }
}
