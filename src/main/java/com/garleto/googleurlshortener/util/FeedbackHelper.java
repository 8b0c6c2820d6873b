/*
 * Lets the user send feedback in one of two ways, chosen by a static flag that starts false. With
 * the flag set, it binds to a service for the BUG_REPORT action and, once connected, sends that
 * service a scaled screenshot of the window in a Parcel. Otherwise it opens a mail app addressed
 * to the support address with a preset subject. captureScreenshot fits the window's drawing cache
 * into a 600 by 600 box.
 */
package com.garleto.googleurlshortener.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.garleto.googleurlshortener.R;

public class FeedbackHelper {
	private static final String logTag = AppUtils.logTagOf(FeedbackHelper.class);

	private static boolean useBugReportService = false;

	private static int maxWidth = 600;

	private static int maxHeight = 600;

	/**
	 * The window is used only in the bug-report path; the mail path ignores it.
	 */
	public static void sendFeedback(final Context context, final Window window) {

		if (useBugReportService) {

			context.bindService(new Intent("android.intent.action.BUG_REPORT"),
					new ServiceConnection() {

						@Override
						public final void onServiceConnected(ComponentName name, IBinder service) {
							try {
								Parcel img = Parcel.obtain();

								Bitmap bitmap = captureScreenshot(window);
								if (bitmap != null) {
									bitmap.writeToParcel(img, 0);
								}

								// The parcel goes out with transaction code 1 even when no
								// screenshot was captured, and in that case it is empty.
								service.transact(1, img, null, 0);
								img.recycle();
							} catch (RemoteException e) {
								Log.e("RemoteException", e.getMessage());

							}
						}

						@Override
						public final void onServiceDisconnected(ComponentName name) {
						}
					}, Context.BIND_AUTO_CREATE);
		} else {
			final String supportEmail = context.getString(R.string.support_email_to);
			final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			mailIntent.setData(Uri.parse("mailto:"));
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { supportEmail });
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject));

			// Checks first that some activity can handle the mailto intent, since startActivity
			// with no handler throws. If none can, the toast names the support address instead.
			if (mailIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(mailIntent);
			} else {
				AppUtils.showToast(context.getString(R.string.support_email_error, supportEmail));
			}
		}

	}

	static Bitmap captureScreenshot(final Window window) {
		Bitmap bitmap = null;

		try {
			View rootView = window.getDecorView().getRootView();
			rootView.setDrawingCacheEnabled(true);
			bitmap = rootView.getDrawingCache();
			if (bitmap == null) {
				return null;
			}

			final double screenHeight = bitmap.getHeight();
			final double screenWidth = bitmap.getWidth();

			final double scaleX = (double) maxWidth / screenWidth;
			final double scaleY = (double) maxHeight / screenHeight;
			// The smaller ratio keeps the aspect and fits both limits, scaling up as well as down.
			// A 1080x1920 capture gives scales 0.556 and 0.3125, so 0.3125 is used and the bitmap
			// becomes 338x600.
			final double scale = Math.min(scaleX, scaleY);

			final int newWidth = (int) Math.round(screenWidth * scale);

			final int newHeight = (int) Math.round(screenHeight * scale);

			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		} catch (final Exception e) {
			Log.e(logTag, "Error getting current screenshot: ", e);
			return null;
		}

		return bitmap;
	}

}
