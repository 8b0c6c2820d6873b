package com.garleto.googleurlshortener.ui;

import android.view.animation.Interpolator;

/**
 * Represents a mathematical equation that defines a fluid animation change. Interpolation
 * allows for a standard change in animation that can be customized beyond the limits of
 * the included TimeInterpolators.
 */
public final class CubicEaseInOutInterpolator implements Interpolator {

  private final int power;

  public CubicEaseInOutInterpolator() {
    this.power = 3;
  }

  @Override
  public final float getInterpolation(float t) {
    // Example: t=0.25 gives 0.5·0.5³ = 0.0625; t=0.75 gives 0.5·((-0.5)³ + 2) = 0.9375. The output
    // is 0 at 0, 0.5 at 0.5 and 1 at 1.
    t *= 2;// Easing applies twice for InOut
    if (t < 1) {
      // Ease in
      return (0.5f * (float)Math.pow(t, this.power));
    } else {
      // Ease out
      if (this.power == 2) {
        t--;
        return (-(0.5f * (t * (t - 2.0f) - 1.0f)));
      }
      t = t - 2;
      if (this.power % 2 == 0) {
        return (-(0.5f * (float)(Math.pow(t, this.power) - 2.0f)));
      } else {
        // With an odd power the cube of a negative t is negative, so adding 2 brings the result
        // back into 0..1.
        return (0.5f * (float)(Math.pow(t, this.power) + 2.0f));
      }
    }
  }

}
