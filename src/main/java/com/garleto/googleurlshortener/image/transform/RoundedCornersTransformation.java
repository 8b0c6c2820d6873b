package com.garleto.googleurlshortener.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.util.Locale;

/**
 * Transformation for Glide that make images appear with rounded corners
 */
public final class RoundedCornersTransformation extends BitmapTransformation {

    private Shape shape;
    private String cacheKey;

    public RoundedCornersTransformation(Context context, float topLeftRadius, float topRightRadius,
            float bottomRightRadius, float bottomLeftRadius) {
        super(context);

        // Four x/y pairs in top-left, top-right, bottom-right, bottom-left order; a radius of zero
        // or less leaves its pair at 0, which gives a square corner.
        float[] outerRadii = new float[8];

        if (topLeftRadius > 0) {
            outerRadii[0] = topLeftRadius;
            outerRadii[1] = topLeftRadius;
        }

        if (topRightRadius > 0) {
            outerRadii[2] = topRightRadius;
            outerRadii[3] = topRightRadius;
        }

        if (bottomRightRadius > 0) {
            outerRadii[4] = bottomRightRadius;
            outerRadii[5] = bottomRightRadius;
        }

        if (bottomLeftRadius > 0) {
            outerRadii[6] = bottomLeftRadius;
            outerRadii[7] = bottomLeftRadius;
        }

        shape = new RoundRectShape(outerRadii, null, null);

        // Locale.US keeps a dot as the decimal separator on every device, so keys stay stable;
        // radii 8,8,0,0 give "RoundedCornersTransformation(8.000000,8.000000,0.000000,0.000000)".
        cacheKey = String.format(Locale.US, "RoundedCornersTransformation(%f,%f,%f,%f)", topLeftRadius,
                topRightRadius, bottomRightRadius, bottomLeftRadius);
    }

    @Override
    public String getId() {
        // The key is made of all the radii
        return cacheKey;
    }
    
    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap newBitmap = null;
        
        Bitmap bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        // A null source yields null, and the pooled bitmap is then handed back below.
        if (toTransform != null) {
            if (bitmap == null) {
                //nothing suitable was available in the pool
                //--> let's go with a raw bitmap construction
                bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            }

            // Nothing is drawn outside the rounded shape, so the bitmap must keep an alpha channel
            // for the corners.
            bitmap.setHasAlpha(true);

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // CLAMP draws the source at its own size from the top-left and stretches its edge
            // pixels if it is smaller than the output.
            paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            shape.resize(outWidth, outHeight);
            shape.draw(canvas, paint);

            newBitmap = bitmap;
        }

        if (bitmap != null && bitmap != newBitmap) {
            // The pooled bitmap was not used to contain the solution, so we can give it back or recycle it.
            if (!pool.put(bitmap)) {
                //this one was not needed, let's recycle it
                bitmap.recycle();
            }
        }
        
        return newBitmap;
    }

}
