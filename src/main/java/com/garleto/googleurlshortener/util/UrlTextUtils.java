/*
 * Small URL and text helpers: they compute the total pixel width of a string from a Paint's
 * per-character widths, remove a leading http or https scheme, and look up a scheme through
 * java.net.URL.
 */
package com.garleto.googleurlshortener.util;

import android.graphics.Paint;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlTextUtils {

	public static float measureTextWidth(final Paint paint, final String text) {

		float totalTextLength = 0;
		final float[] widths = new float[text.length()];
		paint.getTextWidths(text, widths);
		for (int i = 0; i < widths.length; i++) {
			totalTextLength += widths[i];
		}

		return totalTextLength;
	}

	/** removes a leading http:// or https:// (case-insensitive) */
	public static String stripProtocol(final String url) {
		final String regex = "(?i)^(http://|https://)";
		return url.replaceFirst(regex, "");
	}

	public static String getProtocol(final String urlStr) {

		try {
			final URL url = new URL(urlStr);
			final String protocol = url.getProtocol();
			if (protocol == null || "".equals(protocol)) {
				return null;
			}
			return protocol;
		} catch (final MalformedURLException e) {
			return null;
		}
	}
}
