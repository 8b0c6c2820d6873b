package com.garleto.googleurlshortener.ui;

import android.graphics.Color;

import java.security.InvalidParameterException;
import java.util.Random;

/**
 * A color palette generator that picks the next color in the palette.
 * The palettes are hard coded. Hence, two instances of this class
 * with the same mode will have the same set of colors.
 */
public final class CyclingColorPalette {

  /**
   * The palette to cycle through.
   */
  public enum ColorMode {
    COLOR, COLOR_LIGHT, GREY, GREY_DARK
  }

  /**
   * Public and unchecked: it must stay within 0..5, or nextColor throws
   * ArrayIndexOutOfBoundsException.
   */
  public int colorIndex;
  private ColorMode mode;
  /**
   * Every palette has six entries. The mode is fixed at construction, so one instance only ever
   * walks one palette.
   */
  private static final int[] colors = {
      Color.parseColor("#ff4e90f0"),
      Color.parseColor("#ffa2d200"),
      Color.parseColor("#fffe9900"),
      Color.parseColor("#fff0d202"),
      Color.parseColor("#ff994499"),
      Color.parseColor("#ffdd4477")
  };
  private static final int[] lightColors = {
      Color.parseColor("#ff95bcf6"),
      Color.parseColor("#ffc7e466"),
      Color.parseColor("#fffec266"),
      Color.parseColor("#fff6e467"),
      Color.parseColor("#ffc28fc2"),
      Color.parseColor("#ffeb8fad")
  };
  private static final int[] greyColors = {
      Color.parseColor("#ffe1e1e1"),
      Color.parseColor("#ffe8e8e8"),
      Color.parseColor("#ffefefef"),
      Color.parseColor("#fff4f4f4"),
      Color.parseColor("#fff9f9f9"),
      Color.parseColor("#fffdfdfd")
  };
  private static final int[] greyDarkColors = {
      Color.parseColor("#ffd6d6d6"),
      Color.parseColor("#ffdcdcdc"),
      Color.parseColor("#ffe3e3e3"),
      Color.parseColor("#ffe8e8e8"),
      Color.parseColor("#ffececec"),
      Color.parseColor("#fff0f0f0")
  };

  private final Random random = new Random();

  public CyclingColorPalette(final ColorMode mode) {
    this.mode = mode;
    this.colorIndex = 0;
  }

  /**
   * Picks the next color in the palette.
   * @return a color int value.
   */
  public int nextColor() {
    final int[] colors;
    // A null mode throws NullPointerException at the switch, before the default branch is reached.
    switch(mode) {
      case COLOR:
        colors = CyclingColorPalette.colors;
        break;
      case COLOR_LIGHT:
        colors = CyclingColorPalette.lightColors;
        break;
      case GREY:
        colors = greyColors;
        break;
      case GREY_DARK:
        colors = greyDarkColors;
        break;
      default:
        throw new InvalidParameterException("Invalid mode=" + mode);
    }
    final int color = colors[colorIndex];
    // Wraps around: after index 5 comes 0, so the seventh call returns the first color again.
    colorIndex = (colorIndex + 1) % colors.length;
    return (color);
  }

}
