package com.garleto.googleurlshortener.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.garleto.googleurlshortener.R;

/**
 * Every accessor opens the named file with MODE_PRIVATE. Methods taking keyResId resolve it to the
 * key string on each call.
 */
public final class PrefsHelper {
	/**
	 * false when the key is unset.
	 */
	public static boolean isDevMode(final Context context, final String prefFileName) {
		return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).getBoolean(
				context.getString(R.string.key_settings_dev_mode), false);
	}

	/**
	 * Sets the given boolean key to true.
	 * 
	 * @param context
	 *            context
	 * @param prefFileName
	 *            name of the shared preferences file
	 * @param keyName
	 *            name of the preference key
	 */
	@SuppressLint("CommitPrefEdits")
	public static void setFlag(final Context context, final String prefFileName,
			final String keyName) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(keyName, true);
		// apply() writes to disk asynchronously, but later reads in this process see the new value
		// at once.
		editor.apply();
	}

	/**
	 * getInt.
	 * 
	 * @param context
	 *            context
	 * @param prefFileName
	 *            name of the sharedpreferences file
	 * @param keyResId
	 *            key name
	 * @param defaultValue
	 *            default value
	 * @return value from the preferences file (if any otherwise the default value)
	 */
	public static int getInt(final Context context, final String prefFileName,
			final int keyResId, final int defaultValue) {
		// Throws ClassCastException if the key holds a non-int value. A value written with putLong
		// is not readable here.
		return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).getInt(
				context.getString(keyResId), defaultValue);
	}

	@SuppressLint("CommitPrefEdits")
	public static void putInt(final Context context, final String prefFileName, final int keyResId,
			final int n) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.putInt(context.getString(keyResId), n);
		editor.apply();
	}

	/**
	 * getLong.
	 * 
	 * @param context
	 *            context
	 * @param prefFileName
	 *            name of the sharedpreferences file
	 * @param keyResId
	 *            key name
	 * @param defaultValue
	 *            default value
	 * @return value from the preferences file (if any otherwise the default value)
	 */
	public static long getLong(final Context context, final String prefFileName,
			final int keyResId, final long defaultValue) {
		// Also throws if the key holds a non-long value. A value written with putInt is not
		// readable here.
		return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
				.getLong(context.getString(keyResId), defaultValue);
	}

	@SuppressLint("CommitPrefEdits")
	public static void putLong(final Context context, final String prefFileName,
			final int keyResId, final long value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.putLong(context.getString(keyResId), value);
		editor.apply();
	}

	/**
	 * getString.
	 * 
	 * @param context
	 *            context
	 * @param prefFileName
	 *            name of the sharedpreferences file
	 * @param keyResId
	 *            key name
	 * @return value from the preferences file (if any otherwise null)
	 */
	public static String getString(final Context context, final String prefFileName,
			final int keyResId) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE);

		// null when the key is absent.
		return sharedPreferences.getString(context.getString(keyResId), null);

	}

	@SuppressLint("CommitPrefEdits")
	public static void putString(final Context context, final String prefFileName,
			final int keyResId, final String string) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.putString(context.getString(keyResId), string);
		editor.apply();
	}

	/**
	 * The key is fixed from resources, not taken from parameters.
	 */
	@SuppressLint("CommitPrefEdits")
	public static void saveQrCodePositions(final Context context, final String prefFileName,
			final int[] qrCodePositions) {
		// Comma-joined with no trailing comma: {3,0,7} gives "3,0,7". An empty array stores "".
		final StringBuilder strb = new StringBuilder();
		for (int i = 0; i < qrCodePositions.length; i++) {
			strb.append(Integer.toString(qrCodePositions[i]));
			if (i != qrCodePositions.length - 1) {
				strb.append(",");
			}
		}
		final String qrCodePositionsFlat = strb.toString();

		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.putString(context.getString(R.string.key_qr_code_position_map), qrCodePositionsFlat);
		editor.apply();
	}

	@SuppressLint("CommitPrefEdits")
	public static void removeByResId(final Context context, final String prefFileName,
			final int keyResId) {
		// Resolves the resource id to its key, then removes it.
		removeByKey(context, prefFileName, context.getString(keyResId));
	}

	@SuppressLint({ "CommitPrefEdits", "ApplySharedPref" })
	public static void removeByKey(final Context context, final String prefFileName,
			final String key) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(prefFileName,
				Context.MODE_PRIVATE).edit();
		editor.remove(key);
		// commit() is synchronous, unlike the apply() used elsewhere, so the removal is on disk
		// when this returns.
		editor.commit();
	}

}
