/*
 * ImageView that can clip a bitmap image to a rectangle with selected rounded corners. A radius
 * and a four-bit corner mask produce a RoundRectShape and a Paint. setImageDrawable then builds a
 * BitmapShader from the current bitmap, and onDraw fills the shape with that shader under the
 * image matrix. refreshShaderState runs after image, frame and scale-type changes and decides
 * whether the shaped drawing is usable. Otherwise, for example with a non-bitmap drawable or a
 * zero radius or mask, the plain ImageView drawing is used.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garleto.googleurlshortener.R;

@SuppressLint("AppCompatCustomView")
public class RoundedCornerImageView extends ImageView {

    private Shape shape;
    private Paint paint;
    private float radius;
    /**
     * Bit 1 is top-left, 2 top-right, 4 bottom-right and 8 bottom-left, matching the corner order
     * of RoundRectShape's radii; higher bits are ignored.
     */
    private int cornerMask;
    /**
     * Rebuilt only when a shape exists and the drawable is a bitmap, so onDraw and
     * refreshShaderState check the drawable and paint again before using it.
     */
    private BitmapShader shader;

    private boolean shaderUsable = true; // Set to true as a default optimistic assumption.

    private RoundedCornerImageView(Context context, AttributeSet attrs, byte ignore) {
        super(context, attrs, 0);

        // With no attributes, radius and mask stay 0 and there is no shape, so drawing uses the
        // plain path until setRadius or setCornerMask is called.
        if (attrs == null) { // Manual instantiation.
            // Let default values be.
            this.shape = null;
            this.paint = null;
        } else {
            final TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView);
            // Index 1 is the radius and index 0 the corner mask. The order must match
            // R.styleable.RoundedCornerImageView.
            radius = styles.getDimension(R.styleable.RoundedCornerImageView_roundedCornerRadius, 0);
            cornerMask = styles.getInteger(R.styleable.RoundedCornerImageView_roundedCornerMask, 0);
            styles.recycle();

            updateCornerShape(radius, cornerMask);
        }
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, (byte) 0);
    }

    private void updateCornerShape(final float radius, final int cornerMask) {
        // Both values must be positive. Example: radius 8 with mask 5 (1|4) rounds top-left and
        // bottom-right; a zero radius or mask removes the shape.
        if (radius > 0 && cornerMask > 0) {
            // Each corner takes an x and a y radius; corners left at 0 stay square.
            final float[] radii = new float[8];
            if ((cornerMask & 1) != 0) {
                radii[0] = radius;
                radii[1] = radius;
            }
            if ((cornerMask & 2) != 0) {
                radii[2] = radius;
                radii[3] = radius;
            }
            if ((cornerMask & 4) != 0) {
                radii[4] = radius;
                radii[5] = radius;
            }
            if ((cornerMask & 8) != 0) {
                radii[6] = radius;
                radii[7] = radius;
            }

            paint = new Paint();
            paint.setAntiAlias(true);
            // No inner rectangle is given, so the shape is filled solid across the whole view.
            shape = new RoundRectShape(radii, null, null);

        } else { // We don't do corners => Use default shallow implementation for everything.
            shape = null;
            paint = null;
        }
        // Rebuilds the shader from the current image for the new shape.
        setImageDrawable(getDrawable());
    }

    /**
     * paint and shape are always set or cleared together in updateCornerShape, so checking paint
     * here also covers the shape.
     */
    private void refreshShaderState() {
        final Drawable drawable = getDrawable();
        this.shaderUsable = drawable != null && shader != null && paint != null &&
                drawable instanceof BitmapDrawable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable == null || shader == null || paint == null ||
                !shaderUsable || !(drawable instanceof BitmapDrawable)) {
            // Draw normally
            super.onDraw(canvas);
        } else {
            // Draw with shape
            shader.setLocalMatrix(getImageMatrix());
            // The image matrix places the bitmap inside the shader as ImageView would draw it. The
            // shape is then resized to the full view and filled.
            paint.setShader(shader);
            shape.resize(getWidth(), getHeight());
            shape.draw(canvas, paint);
        }
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Returns super's result unchanged after re-checking whether shaped drawing applies.
        final boolean ret = super.setFrame(l, t, r, b);
        refreshShaderState();
        return ret;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        // super must run first so getDrawable below returns the new drawable.
        super.setImageDrawable(drawable);

        // The shader is built here, when a shape exists; a new shape calls this again with the
        // current image.
        if (shape != null && getDrawable() instanceof BitmapDrawable) {

            final Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        refreshShaderState();
    }

    /**
     * Rebuilds the shape and shader and redraws; setRadius(0) turns rounding off.
     */
    public void setRadius(final float radius) {
        this.radius = radius;
        updateCornerShape(this.radius, cornerMask);
        invalidate();
    }

    /**
     * Rebuilds the shape and shader and redraws; a mask of 0 turns rounding off.
     */
    public void setCornerMask(final int cornerMask) {
        this.cornerMask = cornerMask;
        updateCornerShape(radius, this.cornerMask);
        invalidate();
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        super.setScaleType(scaleType);
        refreshShaderState();
    }

    public int getCornerMask() {
        return cornerMask;
    }

    public float getRadius() {
        return radius;
    }
}
