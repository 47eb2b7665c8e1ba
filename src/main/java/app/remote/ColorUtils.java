/*
 * Static color math on packed ARGB ints and hex strings: channels are read through an ArgbColor
 * and combined into brightness values, gray conversions, light/dark tests, contrast picks and
 * linear blends. Brightness checks share one weighting of red 0.212, green 0.701 and blue 0.087,
 * which sums to 1, so a gray level stays in 0..255. Blends work one 0..255 channel at a time
 * through blendChannel.
 */
package app.remote;

import android.graphics.Color;

import java.util.Locale;

// Color helpers.
public abstract class ColorUtils {
  /**
   * With gray fixed at 0, each term is just the channel squared, so the result is r² + g² + b²,
   * e.g. 0 for black and 195075 for white.
   */
  public static float getSquaredLuminance(int color) {
    ArgbColor bc = new ArgbColor();
    bc.setArgb(color);
    float gray = 0, r = bc.red, g = bc.green, b = bc.blue;
    return (float)(Math.pow(gray - r, 2) + Math.pow(gray - g, 2) + Math.pow(gray - b, 2));
  }

  public static float getLuminance(int color) {
    ArgbColor bc = new ArgbColor();
    bc.setArgb(color);
    return luminanceOf(bc.red, bc.green, bc.blue);
  }

  public static float luminanceOf(int r, int g, int b) {
    return weightedLuminance(r, g, b, 1.0f);
  }

  public static float weightedLuminance(int r, int g, int b, float weight) {
    float rWeight = 0.212f;
    float gWeight = 0.701f;
    float bWeight = 0.087f;

    // Root of the weighted squared channels, so the result stays within 0..255; white gives
    // sqrt(65025 × 1.0), about 255.
    return (float) Math.sqrt((r * r) * rWeight + (g * g) * gWeight + (b * b) * bWeight);
  }

  public static int getGrayLevel(int color) {
    return getGrayLevelOf(new ArgbColor(), color);
  }

  public static int getGrayFromRgb(int r, int g, int b) {
    float rWeight = 0.212f;
    float gWeight = 0.701f;
    float bWeight = 0.087f;

    // Weighted sum truncated toward zero: pure green (0,255,0) gives 0.701 × 255 = 178.755, so
    // 178, and pure red gives 54.
    return (int)((double) (r * rWeight) + g * gWeight + b * bWeight);
  }
  public static int getGrayLevelOf(ArgbColor gray, int color) {
    gray.setArgb(color);
    return getGrayFromRgb(gray.red, gray.green, gray.blue);
  }
  
  /**
   * Moves from toValue toward fromValue by percent: 1 yields fromValue and 0 yields toValue. From
   * 200, to 100, percent 0.25 gives 100 + 25 = 125, and the mask keeps the result in one byte.
   */
  private static int blendChannel(int fromValue, int toValue, float percent) {
    return (toValue + (int) ((fromValue - toValue) * percent)) & 0xFF;
  }

  /**
   * Compares the sum of squared channels against 3 * 128^2 = 49152; at or below that the color
   * counts as dark and gets white unless inverted.
   */
  public static String getContrastingColor(String hex, boolean isInverted) {
    final int luminanceTestVector = 128;

    ArgbColor bc = new ArgbColor();
    int color = bc.parseArgb(hex);
    bc.setArgb(color);

    String whiteArgb = "#FFFFFFFF";
    String blackArgb = "#FF000000";

    int sumSquares = 3 * ViewUtils.power(luminanceTestVector, 2);
    int rgbValuesSquares = ViewUtils.power(bc.red, 2) + ViewUtils.power(bc.green, 2) + ViewUtils.power(bc.blue, 2);

    // Mid gray #FF808080 sums to exactly 3 × 16384 = 49152, so it counts as dark and gets white;
    // #FF818181 sums to 49923 and gets black.
    if (rgbValuesSquares <= sumSquares)
      return isInverted ? blackArgb : whiteArgb;
    else
      return isInverted ? whiteArgb : blackArgb;
  }

  public static int toGray(int color) {
    ArgbColor bc = new ArgbColor();
    bc.setArgb(color);

    int avg = (bc.red + bc.green + bc.blue) / 3;
    // Multiplying by 256, 65536 and 16777216 places the average in blue, green and red and the
    // alpha in the top byte. For example, channels 30, 60, 90 with alpha 255 give 0xFF3C3C3C. An
    // alpha of 128 or more wraps into a negative int, which is the usual packed form.
    int result = avg + (avg * 256) + (avg * 65536) + (bc.alpha * 16777216);
    return result;
  }

  public static String toGrayHex(String color) {
    ArgbColor bc = new ArgbColor();
    bc.setArgb(toGray(bc.parseArgb(color)));

    return bc.toHexString();
  }

  public static int blendColors(int from, int to, float ratio) {
    ArgbColor bc = new ArgbColor(from);
    return blendRgb(bc.red, bc.green, bc.blue, to, ratio);
  }

  public static int blendRgb(int red, int green, int blue, int to, float ratio) {
    ArgbColor bc = new ArgbColor(to);

    // Alpha comes from the target color, not from the given channels, and the result is rebuilt as
    // an #AARRGGBB string and parsed back.
    int alpha = bc.alpha;
    int r = blendChannel(red, bc.red, ratio);
    int g = blendChannel(green, bc.green, ratio);
    int b = blendChannel(blue, bc.blue, ratio);

    return bc.parseArgb(String.format(Locale.getDefault(), "#%02X%02X%02X%02X", alpha, r, g, b));
  }

  public static String blendHex(String hex1, String hex2, float ratio) {
    try {
      // Missing input gives the six-digit "#000000"; text that Color.parseColor rejects throws
      // into the catch and gives "#999999".
      if (hex1 == null || hex1.isEmpty()) return "#000000";
      if (hex2 == null || hex2.isEmpty()) return "#000000";
      if (!hex1.startsWith("#")) hex1 = "#" + hex1;
      if (!hex2.startsWith("#")) hex2 = "#" + hex2;
      ArgbColor bc1 = new ArgbColor();
      bc1.setArgbValue(Color.parseColor(hex1));
      ArgbColor bc2 = new ArgbColor();
      bc2.setArgbValue(Color.parseColor(hex2));
      // Alpha is taken from hex1 alone, and this path returns eight digits, #AARRGGBB.
      int a = bc1.alpha;
      int r = blendChannel(bc1.red, bc2.red, ratio);
      int g = blendChannel(bc1.green, bc2.green, ratio);
      int b = blendChannel(bc1.blue, bc2.blue, ratio);
      return String.format(Locale.getDefault(), "#%02X%02X%02X%02X", a, r, g, b);
    } catch (Exception ex) {}
    return "#999999";
  }

  public static boolean isLight(int colorInt) {
    return isLightAt(colorInt, 1.0f);
  }
  public static boolean isLightAt(int colorInt, float p) {
    int level = getGrayLevel(colorInt);
    // Light means a weighted gray level of at least 128, e.g. pure green (178) is light and pure
    // red (54) is dark.
    boolean result  = level >= 128;
    return result;
  }
  public static boolean isLightHex(String argb_value) {
    ArgbColor bc = new ArgbColor();
    bc.setArgb(bc.parseArgb(argb_value));
    
    return isLight(bc.argb);
  }

  public static int parseColorOrDefault(String htmlColor) {
    int result = 0;
    if (htmlColor != null && !htmlColor.isEmpty())
      result= Color.parseColor(htmlColor);
    return result;
  }

  public static int blend(int from, int to, float ratio) {
    return blendColors(from, to, ratio);
  }

  public static boolean isDarkColor(int color) {
    return !isLight(color);
  }
}
