package app.remote;

import android.graphics.Color;

import java.util.Locale;

// A colour split into its alpha, red, green and blue channels (0..255 each), with the packed int
// in argb. valid tells whether the last parse understood its text.
public class ArgbColor {
  public int alpha = 255;
  public int red;
  public int green;
  public int blue;
  public int argb = 0xFF000000;
  public boolean valid = true;
  /** toHex writes "#AARRGGBB" when set, "#RRGGBB" otherwise. */
  public boolean includeAlpha = true;

  public ArgbColor() {
  }

  public ArgbColor(int color) {
    setArgb(color);
  }

  /** A colour text as CSS and Android write it: "#RGB", "#RRGGBB", "#AARRGGBB", rgb(), a name. */
  public ArgbColor(String text) {
    parse(text);
  }

  public void setArgb(int color) {
    argb = color;
    alpha = (color >>> 24) & 0xFF;
    red = (color >> 16) & 0xFF;
    green = (color >> 8) & 0xFF;
    blue = color & 0xFF;
  }

  public void setArgbValue(int color) {
    setArgb(color);
  }

  public void setColor(int color) {
    setArgb(color);
  }

  public void set(int r, int g, int b, int a) {
    red = r & 0xFF;
    green = g & 0xFF;
    blue = b & 0xFF;
    alpha = a & 0xFF;
    argb = toColor();
  }

  /** The packed colour of the current channels. */
  public int toColor() {
    return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
  }

  public String toHex() {
    return toHex(toColor(), alpha, includeAlpha);
  }

  public String toHex(int color) {
    setArgb(color);
    return toHex();
  }

  public String toHexString() {
    return toHex(toColor(), alpha, true);
  }

  /** Parses text into the channels; on failure valid is false and the channels stay. */
  public void parse(String text) {
    try {
      setArgb(parseColorText(text));
      valid = true;
    } catch (Exception e) {
      valid = false;
    }
  }

  /** Parses text and returns the packed colour, 0 when it cannot be read. */
  public int parseArgb(String text) {
    parse(text);
    return valid ? argb : 0;
  }

  private static int parseColorText(String text) {
    String t = text.trim().toLowerCase(Locale.ROOT);
    if (t.startsWith("rgb")) {
      int open = t.indexOf('('), close = t.indexOf(')');
      String[] parts = t.substring(open + 1, close).split(",");
      int a = 255;
      if (parts.length > 3) a = Math.round(Float.parseFloat(parts[3].trim()) * 255);
      return Color.argb(a, channel(parts[0]), channel(parts[1]), channel(parts[2]));
    }
    if (t.startsWith("#") && t.length() == 4) {
      t = "#" + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2) + t.charAt(3) + t.charAt(3);
    }
    return Color.parseColor(t);
  }

  private static int channel(String part) {
    String p = part.trim();
    if (p.endsWith("%")) return Math.round(Float.parseFloat(p.substring(0, p.length() - 1)) * 2.55f);
    return Math.max(0, Math.min(255, Integer.parseInt(p)));
  }

  /** Distance of the colour's channels from the red, green and blue given. */
  public static double colorDistance(int color, int r, int g, int b) {
    int dr = ((color >> 16) & 0xFF) - r, dg = ((color >> 8) & 0xFF) - g, db = (color & 0xFF) - b;
    return Math.sqrt(dr * dr + dg * dg + db * db);
  }

  /** "#AARRGGBB" (or "#RRGGBB" without withAlpha) of color, with alpha in place of its own. */
  public static String toHex(int color, int alpha, boolean withAlpha) {
    if (withAlpha) return String.format(Locale.ROOT, "#%02X%06X", alpha & 0xFF, color & 0xFFFFFF);
    return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
  }

  public static String toHexString(int color, int alpha, boolean withAlpha) {
    return toHex(color, alpha, withAlpha);
  }

  public static String format(int color, int alpha, boolean withAlpha) {
    return toHex(color, alpha, withAlpha);
  }

  /** No colour set: fully transparent black. */
  public static boolean isUnset(int color) {
    return color == 0;
  }

  /** "#AARRGGBB" of color with its alpha replaced by opacity (0..1). */
  public static String withAlpha(int color, float opacity) {
    return toHex(color, Math.round(Math.max(0f, Math.min(1f, opacity)) * 255), true);
  }

  public static String withAlphaHex(String hex, float opacity) {
    return withAlpha(Color.parseColor(hex), opacity);
  }

  /** "#AARRGGBB" for the colour with its alpha scaled by alpha (0..1). */
  public static String toColorString(int color, float alpha) {
    int a = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 0xFF) * alpha)));
    return String.format("#%02X%06X", a, color & 0xFFFFFF);
  }
}
