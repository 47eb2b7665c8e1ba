/*
 * Turns file names and paths into keys whose plain string order follows natural order. Digit runs
 * are zero-padded to a fixed width, separators are marked, an optional extension moves to the end,
 * and the source is appended after "#" so keys stay distinct. The public helpers share three
 * static buffers, so each call overwrites the last call's working text.
 */
package app.remote;

import java.util.Locale;

import app.prefs.TextBuilder;

public abstract class SortKeyUtils {

  private static final TextBuilder textBuffer = new TextBuilder();
  private static final TextBuilder outputBuffer = new TextBuilder();
  private static final TextBuilder numberBuffer = new TextBuilder();

  public static String makeSortKey(String source) {return makeSortKeyExt(source, false);}

  public static String makeSortKeyExt(String source, boolean includeExt) {
    return buildSortKey(source, -1, includeExt, textBuffer, outputBuffer, numberBuffer);
  }

  public static String makeLowerSortKey(String s) {
    return makeLowerSortKeyExt(s, false);
  }

  public static String makeLowerSortKeyExt(String source, boolean includeExt) {
    String result = buildSortKey(source, -1, includeExt, textBuffer, outputBuffer, numberBuffer);
    return result.toLowerCase();
  }

  public static String buildSortKey(String source, int index, boolean includeExt, TextBuilder buffer, TextBuilder outLine, TextBuilder numLine) {
    // Null, empty and dot-leading names come back unchanged, with no "#" suffix.
    if (source == null || source.isEmpty() || source.startsWith(".")) return source;
    String name = source;
    try {
      String tail = "";
      int period;
      // With includeExt, the part from the last period is cut off and appended later after six
      // spaces, so names compare before extensions.
      if (includeExt && (period = source.lastIndexOf('.')) > 0) {
        tail = ViewUtils.substringFrom(source, period);
        name = ViewUtils.substringRange(source, 0, period);
        tail = "      " + tail;
      }
      buffer.setText(name);
      int length = buffer.size();
      if (length <= 0) return name;
      int slash = -1;
      // Tabs are treated as path separators, and slash keeps the index of the last one.
      buffer.replaceAllChars(0, '\t', '/', false, false);
      slash = buffer.lastIndexOfChar(0, '/', false);
      outLine.ensureCapacity(0);       // reset buffer
      numLine.ensureCapacity(0);       // reset buffer
      boolean canHavePeriod = false;
      for (int i = 0; i < buffer.size(); ++i) {
        {
          char c = buffer.chars[i];
          // Digits, and a period directly followed by a digit, collect in numLine; any other char
          // first flushes the pending number, then adds a space unless the next char is a digit.
          if (c >= '0' && c <= '9') {  // is a number
            numLine.appendChar(c);
            continue;
          } else if (c == '.' && i + 1 < buffer.size() && buffer.chars[i + 1] >= '0' && buffer.chars[i + 1] <= '9') {
            // a period followed by a digit
            // append decimal
            numLine.appendChar(buffer.chars[i]);

            canHavePeriod = true;
            continue;
          }
          if (numLine.size() > 0) {
            appendNumber(outLine, numLine, canHavePeriod);
            numLine.ensureCapacity(0);
            if (!(i + 1 < buffer.size() && buffer.chars[i + 1] >= '0' && buffer.chars[i + 1] <= '9'))
              outLine.appendChar(' ');
            canHavePeriod = false;
          }
        }
        // A space goes before each literal period, so "a.b" keys as "a .b" and sorts before "ab".
        if (buffer.chars[i] == '.') outLine.appendChar(' ');
        outLine.appendChar(buffer.chars[i]);
        if (buffer.chars[i] == '/') {
          // Each separator gets "1_" except the last, which gets "0_", so "a/0_x" for a file in a
          // sorts before "a/1_b/0_y" for one in a subfolder.
          outLine.appendChar(slash >= 0 && i != slash ? '1' : '0');
          outLine.appendChar('_');
        }
      }
      if (numLine.size() > 0) {
        appendNumber(outLine, numLine, canHavePeriod);
        numLine.ensureCapacity(0);
      }
      if (index >= 0) {
        // A non-negative index is inserted as eight zero-padded digits after the name.
        outLine.appendString(String.format(Locale.getDefault(), "%08d", index));
      }
      outLine.appendChar(' ').appendString(tail).appendChar(' ').appendChar('#').appendString(source);
      return outLine.asString();
    } catch (Exception ignored) {
      return name;
    }
  }

  public static String buildSortKeyWith(String source, boolean includeExt, TextBuilder buffer, TextBuilder outLine, TextBuilder numLine) {
    return buildSortKey(source, -1, includeExt, buffer, outLine, numLine);
  }

  private static void appendNumber(TextBuilder outLine, TextBuilder numLine, boolean decimal) {
    appendDecimalPart(outLine, numLine);
  }

  private static void appendDecimalPart(TextBuilder outLine, TextBuilder numLine) {
    try {
      // find the decimal point
      int len, i, j;
      int di = numLine.indexOfChar(0, '.', false);
      if (di < 0) {
        appendIntegerPart(outLine, numLine);
        return;
      }
      // write integer portion (before decimal)
      len = di;
      // Integer digits and fraction digits are each left-padded to 20, so "1.5" keys as 19 zeros,
      // "1", ".", 19 zeros, "5".
      if (len < 20) for (i = 0; i < (20 - len); i++) outLine.appendChar('0');
      if (len > 0) outLine.appendRange(numLine.chars, 0, len);
      outLine.appendChar('.');
      // write decimal portion (after decimal)
      len = numLine.size() - di - 1;
      if (len < 20) for (i = 0; i < (20 - len); i++) outLine.appendChar('0');
      if (len > 0 && di + 1 < numLine.size()) outLine.appendRange(numLine.chars, di + 1, len);
    } catch (Exception ignored) {
      outLine.appendChar('0').appendChar('0').appendChar('0');
    }
  }

  private static void appendIntegerPart(TextBuilder outLine, TextBuilder numLine) {
    try {
      int len = numLine.size();
      // For example, "a10" becomes "a", 18 zeros, "10.000", then "  #a10", so it sorts after "a9",
      // whose digits are 19 zeros and "9".
      if (len < 20) for (int i = 0; i < (20 - len); i++) outLine.appendChar('0');
      if (len > 0) outLine.appendRange(numLine.chars, 0, len);
      outLine.appendChar('.').appendChar('0').appendChar('0').appendChar('0');
    } catch (Exception e) {
      outLine.appendChar('0').appendChar('0').appendChar('0');
    }
  }
}
