/*
 * An ImageView that can round chosen corners of a bitmap image. It fills a RoundRectShape with a
 * BitmapShader of the image. A corner mask and radius, from attributes or setters, build the shape
 * and paint in updateShape, which sets the image again so the shader is rebuilt. canDrawShader is
 * recomputed after image, frame and scale-type changes. Anything that is not a BitmapDrawable, or
 * has no shape, is drawn by ImageView as usual.
 */
package com.garleto.googleurlshortener.widget;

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

import com.garleto.googleurlshortener.Styleables;

public class RoundedCornerImageView extends ImageView {
	private float radius;
	private int cornerMask;

	private Shape cornerShape;
	private Paint paint;
	private BitmapShader bitmapShader;

	/**
	 * True only when a BitmapDrawable, a shader and a paint all exist; onDraw falls back to plain
	 * drawing otherwise.
	 */
	private boolean canDrawShader = true;

	public RoundedCornerImageView(Context context) {
		this(context, null);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Without attributes no shape is made until setRadius or setCornerMask is called.
		if (attrs == null) {
			cornerShape = null;
			paint = null;
		} else {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleables.RoundedCornerImageView);
			// Styleable index 1 holds the radius and index 0 the corner mask.
			radius = a.getDimension(1, 0);
			cornerMask = a.getInteger(0, 0);
			a.recycle();

			updateShape(radius, cornerMask);
		}
	}

	private void updateShape(float radius, int cornerMask) {
		// Both a positive radius and a nonzero mask are needed; otherwise the shape and paint are
		// cleared and the view draws without rounding.
		if (radius > 0 && cornerMask > 0) {
			// Holds x and y radius pairs for top-left, top-right, bottom-right and bottom-left.
			// Mask bits 1, 2, 4 and 8 select those corners, so a mask of 3 rounds only the top
			// two.
			float[] outerR = new float[8];

			if ((cornerMask & 1) != 0) {
				outerR[0] = radius;
				outerR[1] = radius;
			}

			if ((cornerMask & 2) != 0) {
				outerR[2] = radius;
				outerR[3] = radius;
			}

			if ((cornerMask & 4) != 0) {
				outerR[4] = radius;
				outerR[5] = radius;
			}

			if ((cornerMask & 8) != 0) {
				outerR[6] = radius;
				outerR[7] = radius;
			}

			paint = new Paint();
			paint.setAntiAlias(true);

			cornerShape = new RoundRectShape(outerR, null, null);
		} else {
			paint = null;
			cornerShape = null;
		}
		// Rebuilds the shader from the current image for the new shape.
		setImageDrawable(getDrawable());
	}

	private void updateShaderState() {
		Drawable drawable = getDrawable();
		canDrawShader = drawable != null && bitmapShader != null && paint != null && drawable instanceof BitmapDrawable;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		// Any missing piece means ImageView draws the image itself, unclipped.
		if (drawable == null || bitmapShader == null || paint == null || canDrawShader == false || !(drawable instanceof BitmapDrawable)) {
			super.onDraw(canvas);
		} else {
			// The image matrix is applied to the shader so the bitmap keeps the scaling and
			// position set by the scale type.
			bitmapShader.setLocalMatrix(getImageMatrix());
			paint.setShader(bitmapShader);
			// The shape is sized to the whole view on each draw.
			cornerShape.resize(getWidth(), getHeight());
			cornerShape.draw(canvas, paint);
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateShaderState();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		// The shader is built only if a shape exists at this point; a new shape calls this again
		// with the current image.
		if (cornerShape != null) {
			final Drawable internalDrawable = getDrawable();
			if (internalDrawable instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) internalDrawable).getBitmap();
				// CLAMP stretches the edge pixels where the scaled bitmap does not cover the
				// shape.
				bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}
		}

		updateShaderState();
	}

	public void setRadius(float newValue) {
		radius = newValue;
		updateShape(radius, cornerMask);
		invalidate();
	}

	public void setCornerMask(int newValue) {
		cornerMask = newValue;
		updateShape(radius, cornerMask);
		invalidate();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
		updateShaderState();
	}

	public int getCornerMask() {
		return cornerMask;
	}

	public float getRadius() {
		return radius;
	}
}
