package com.garleto.googleurlshortener.image.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Helper class
 */
public final class BitmapCropper {

    /**
     * Scale an image to fit a specific size (keeping the ratio as usual)
     *
     * @param crapBitmap in-memory bitmap where the temporary work will be done
     * @param srcBitmap  bitmap to process for scaling
     * @param toWidth    target width
     * @param toHeight   target height
     * @return result equal to the given srcBitmap parameter if cropping is not needed, or a bitmap that is a scaled
     * version of srcBitmap fitting to the width but with potential cropping on the height
     */

    public static Bitmap fitToSize(Bitmap crapBitmap, Bitmap srcBitmap, int toWidth, int toHeight) {
        // crapBitmap is left untouched here, so the caller still owns it.
        if (srcBitmap == null) {
            //no image --> no way to work on this
            return null;
        }
        // An exact-size source is returned as is and crapBitmap stays unused.
        if (srcBitmap.getWidth() == toWidth && srcBitmap.getHeight() == toHeight) {
            return srcBitmap;
        }
        // Only the width drives the scale. A 200x100 source into 100x80 gives ratio 0.5 and draws
        // 100x50, leaving 30 rows empty. A 100x300 source keeps ratio 1 and loses everything below
        // row 80.
        float ratio = (float) toWidth / (float) srcBitmap.getWidth();

        Matrix transform = new Matrix();
        transform.setScale(ratio, ratio);

        Bitmap newBitmap = crapBitmap;

        if (newBitmap == null) {
            newBitmap = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
        }
        //if the projected height is lower than the target one, part of the bitmap stays empty and needs alpha;
        //otherwise the source's alpha setting can be used
        if (srcBitmap.getHeight() * ratio < toHeight) {
            newBitmap.setHasAlpha(true);
        } else {
            newBitmap.setHasAlpha(srcBitmap.hasAlpha());
        }

        // Canvas needs a mutable bitmap, and the result takes crapBitmap's own size, so that
        // should be toWidth x toHeight.
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(srcBitmap, transform, paint);

        return newBitmap;
    }
}
