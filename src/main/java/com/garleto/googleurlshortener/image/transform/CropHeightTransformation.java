package com.garleto.googleurlshortener.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Transformation for Glide that scale down images to use the target width and keep the original ratio (potentially 
 * cropping vertically)
 */
public final class CropHeightTransformation extends BitmapTransformation {

    public CropHeightTransformation(Context context) {
        super(context);
    }

    @Override
    public String getId() {
        // All instances are equivalent
        return "CropHeightTransformation";
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // This may be null when the pool holds nothing of this size; fitToSize then allocates its
        // own bitmap.
        Bitmap targetBitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        //check if toTransform is already fit to be used
        Bitmap newBitmap = BitmapCropper.fitToSize(targetBitmap, toTransform, outWidth, outHeight);

        // If fitToSize returned the source unchanged, or null, the pooled bitmap went unused and
        // is handed back; it is recycled only when pool.put returns false.
        if (targetBitmap != null && targetBitmap != newBitmap) {
            // Then the image was resized by creating a new bitmap, which means we can recycle the previous one if it
            // was not re-used to contain the solution.
            if (!pool.put(targetBitmap)) {
                //this one was not needed, let's recycle it
                targetBitmap.recycle();
            }
        }

        return newBitmap;
    }

}
