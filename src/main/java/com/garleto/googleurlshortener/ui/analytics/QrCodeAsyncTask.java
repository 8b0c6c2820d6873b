package com.garleto.googleurlshortener.ui.analytics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.ImageStorage;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a QR code off the main thread, optionally saves it as PNG, and reports back through the
 * callback; cancellation is checked between steps.
 */
public final class QrCodeAsyncTask extends AsyncTask {
    private static final String TAG = AppUtils.logTagOf(QrCodeAsyncTask.class);
    private final QrCodeAsyncTask.QrCodeCallback callback;

    protected static final class QrCodeTaskParams {
        final int backgroundColor;
        final int foregroundColor;
        final int margin;
        final long minDelayMs;
        final int size;
        final StorageTarget target;
        final String url;
        public QrCodeTaskParams(String url, int size, int margin, int foregroundColor,
                                long minDelayMs, StorageTarget target) {
            this.url = url;
            this.size = size;
            this.margin = margin;
            this.foregroundColor = foregroundColor;
            // The background is always white.
            this.backgroundColor = Color.WHITE;
            this.minDelayMs = minDelayMs;
            this.target = target;
        }
    }
    /** Specifies where the QR code will be stored. */
    public enum StorageTarget {
        STORE_TO_STORAGE_SAVED,
        STORE_TO_STORAGE_SHARED
    }
    public interface QrCodeCallback {
        void onQrCodeReady(Bitmap qrBitmap, Uri savedFileUri);
        void onError();

        void onQrCodeCancelled();
    }
    @Override
    protected final Object doInBackground(Object[] params) {
        return exportQrCode((QrCodeTaskParams[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Pair<Bitmap, Uri> pair = (Pair) result;
        super.onPostExecute(pair);
        // A null bitmap means encoding or saving failed.
        if (pair.first == null) {
            callback.onError();
            return;
        }

        // The Uri is null when no storage target was given.
        callback.onQrCodeReady(pair.first, pair.second);
    }
    /**
     * Creates a new parameter object for this task.
     * @param url the value of the QR code.
     * @param size the size of the QR code in pixels. Height and width are the same.
     * @param margin width of the margin passed to the encoder. Negative to use the encoder's default margin; zero
     * also crops the blank border around the code.
     * @param foregroundColor color of the QR code as an ARGB int.
     * @param minDelayMs minimum delay in milliseconds. If this task takes less time to complete than this value,
     * it will wait for that remaining time before completing.
     * @param target what to do with the QR code when the task is completed.
     * @return a parameter object for this this task.
     */
    public static QrCodeAsyncTask.QrCodeTaskParams createParams(final String url, final int size,
                                                                final int margin, final int foregroundColor,
                                                                final long minDelayMs,
                                                                final StorageTarget target) {
        return new QrCodeAsyncTask.QrCodeTaskParams(url, size, margin, foregroundColor, minDelayMs, target);
    }
    public QrCodeAsyncTask(final QrCodeCallback callback) {
        this.callback = callback;
    }
    private Pair<Bitmap, Uri> exportQrCode(final QrCodeTaskParams... params) {
        // Exactly one non-null parameter object is accepted.
        if ((params.length != 1) || (params[0] == null)) {
            throw new IllegalArgumentException("Can only pass one QrCodeAsyncTaskParameter, and it must be non-null.");
        }
        Bitmap qrBitmap = null;
        Uri savedFileUri = null;
        final QrCodeTaskParams parameter = params[0];
        final boolean delayCompletion = parameter.minDelayMs > 0;
        final long startTime = delayCompletion ? new Date().getTime() : 0;
        // Generate the QR code first.
        try {
            qrBitmap = renderQrBitmap(parameter.url, parameter.size, parameter.foregroundColor, parameter.backgroundColor, parameter.margin);
            if (isCancelled()) {
                // Returning from a cancelled task skips onPostExecute, so a null result is never
                // read there.
                return null;
            }
            // If a target was specified, store the image to storage.
            if (parameter.target != null) {
                switch (parameter.target) {
                    case STORE_TO_STORAGE_SHARED:
                        savedFileUri = ImageStorage.saveBitmap(qrBitmap,
                                ImageStorage.createShortUrlFileName(parameter.url, ".png"),
                                Bitmap.CompressFormat.PNG);
                        break;
                    case STORE_TO_STORAGE_SAVED:
                        savedFileUri = ImageStorage.saveBitmapToExternal(GusApplication.getInstance().getApplicationContext(), qrBitmap,
                                ImageStorage.createShortUrlFileName(parameter.url, ".png"),
                                Bitmap.CompressFormat.PNG);
                        break;
                    default:
                        throw new InvalidParameterException("Unexpected action=" + parameter.target);
                }
            }
        } catch (WriterException | ImageStorage.StorageException e) {
            // Only encoding and storage failures are caught; the null bitmap is then reported as
            // an error.
            Log.w(TAG, "Could not create bitmap.", e);
            qrBitmap = null;
            savedFileUri = null;
        }
        if (isCancelled()) {
            return null;
        }
        // Ensure that the minimum delay has elapsed.
        if (delayCompletion) {
            final long timeSpent = new Date().getTime() - startTime;
            final long diffDelayMs = parameter.minDelayMs - timeSpent;
            if (diffDelayMs > 0) {
                try {
                    // Example: minDelayMs 500 and 120 ms spent sleeps 380 ms.
                    Thread.sleep(diffDelayMs);
                } catch (InterruptedException e) {
                    // An interrupt, such as cancel(true), ends the wait early; the check below
                    // then returns null.
                    Log.w(TAG, "Can't sleep!", e);
                }
            }
        }
        if (isCancelled()) {
            return null;
        }
        return Pair.create(qrBitmap, savedFileUri);
    }
    /**
     * Creates a bitmap from a URL and parameters.
     * @param url the URL to encode.
     * @param size the size of the bitmap side.
     * @param foregroundColor the color used for the "on" pixels.
     * @param backgroundColor the color used for the "off" pixels.
     * @param margin width of the margin passed to the encoder. Negative to use the encoder's default margin; zero
     * also crops the blank border around the code.
     * @return the bitmap.
     * @throws WriterException if the URL could not be encoded.
     */
    private static Bitmap renderQrBitmap(String url, int size, int foregroundColor, int backgroundColor, int margin) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix composite;
        int whitespace = 0;
        if (margin < 0) {
            // A negative margin passes no hints, so the encoder's default margin applies.
            composite = writer.encode(url, BarcodeFormat.QR_CODE,
                    size, size, null);
        } else {
            boolean noWhitespace = (margin == 0);
            Map<EncodeHintType, Object> encodeHints = new HashMap<EncodeHintType, Object>();
            encodeHints.put(EncodeHintType.MARGIN, margin);
            composite = writer.encode(url, BarcodeFormat.QR_CODE,
                    size, size, encodeHints);
            whitespace = 0;
            // With no margin requested, find the width of the blank border left around the code.
            if (noWhitespace) {
                for (int i = 0; i < composite.getWidth(); ++i) {
                    if (composite.get(i, i)) {
                        // Scans the diagonal for the first dark module and keeps one pixel of
                        // border. Example: first dark pixel at (12,12) gives whitespace 11.
                        whitespace = Math.max(0, i - 1);
                        break;
                    }
                }
            }

        }
        final int height = composite.getHeight();
        final int width = composite.getWidth();
        // Create a bitmap to display and write the BitMatrix onto it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                // If the bitMatrix is true, it means it is at on position (thus use the foreground color),
                // otherwise leave the background color.
                bitmap.setPixel(x, y,  composite.get(x, y)
                        ? foregroundColor : backgroundColor);
            }
        }
        // Crop the blank border.
        if (whitespace > 0) {
            // Example: a 200-pixel side with whitespace 11 is cropped to 178.
            int newWidth = width - (whitespace * 2);
            int newHeight = height - (whitespace * 2);
            if (newWidth <= 0 || newHeight <= 0) {
                Log.e(TAG, "Can't resize image: newWidth=" + newWidth + " newHeight=" + newHeight);
                // A border too wide to crop leaves the image uncropped instead of failing.
                return bitmap;
            }
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, whitespace, whitespace,
                    newWidth, newHeight);
            // createBitmap may return its source, so only a distinct bitmap is recycled, never the
            // one returned.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
                bitmap = resizedBitmap;
            }
        }

        return bitmap;
    }
    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // Forwarded so the owner learns the task ended without a result.
        this.callback.onQrCodeCancelled();
    }

}
