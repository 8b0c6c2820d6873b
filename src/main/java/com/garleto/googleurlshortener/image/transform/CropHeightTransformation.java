package com.garleto.googleurlshortener.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.d;

/**
 * Transformation for Glide that scale down images to use the target width and keep the original ratio (potentially 
 * cropping vertically)
 */
public final class CropHeightTransformation extends d {

    public CropHeightTransformation(Context context) {
        super(context);
    }

    @Override
    public String a() {
        // All instances are equivalent
        return "CropHeightTransformation";
    }

    @Override
    public Bitmap a(com.bumptech.glide.load.b.a.c pool, Bitmap toTransform, int outWidth, int outHeight) {
        // This may be null when the pool holds nothing of this size; fitToSize then allocates its
        // own bitmap.
        Bitmap targetBitmap = pool.a(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        //check if toTransform is already fit to be used
        Bitmap newBitmap = BitmapCropper.fitToSize(targetBitmap, toTransform, outWidth, outHeight);

        // If fitToSize returned the source unchanged, or null, the pooled bitmap went unused and
        // is handed back; it is recycled only when pool.a returns false.
        if (targetBitmap != null && targetBitmap != newBitmap) {
            // Then the image was resized by creating a new bitmap, which means we can recycle the previous one if it
            // was not re-used to contain the solution.
            if (!pool.a(targetBitmap)) {
                //this one was not needed, let's recycle it
                targetBitmap.recycle();
            }
        }

        return newBitmap;
    }

}
