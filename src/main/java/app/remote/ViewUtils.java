package app.remote;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// View, string, path, message and preference helpers shared by the whole app.
public abstract class ViewUtils {

  /**
   * A pick from a list, menu or popup: index is the picked row. Returning true accepts the pick.
   */
  public static abstract class SelectionCallback {
    public boolean onSelected(int index) {
      return false;
    }
  }

  /** What a sort works on: file entries or plain names. */
  public enum SortTarget {
    FILE,
    NAME
  }

  //==============================================================================================
  // Strings
  //==============================================================================================

  /** Substring from start to the end, clamped: a start past the end gives "". */
  public static String substringFrom(CharSequence s, int start) {
    if (s == null) return "";
    if (start <= 0) return s.toString();
    if (start >= s.length()) return "";
    return s.subSequence(start, s.length()).toString();
  }

  public static String safeSubstringFrom(String s, int start) {
    return substringFrom(s, start);
  }

  /** Substring from start to end (exclusive), both clamped to the string. */
  public static String substring(String s, int start, int end) {
    if (s == null) return "";
    if (start < 0) start = 0;
    if (end > s.length()) end = s.length();
    if (start >= end) return "";
    return s.substring(start, end);
  }

  public static String substring(String s, int start) {
    return substringFrom(s, start);
  }

  public static String substringRange(String s, int start, int end) {
    return substring(s, start, end);
  }

  public static String safeSubstring(String s, int start, int end) {
    return substring(s, start, end);
  }

  /** Drops the first count characters. */
  public static String dropStart(String s, int count) {
    return substringFrom(s, count);
  }

  public static String removeFirstChars(String s, int count) {
    return substringFrom(s, count);
  }

  public static String lastChar(String s) {
    if (s == null || s.isEmpty()) return "";
    return s.substring(s.length() - 1);
  }

  public static String nonNull(String s) {
    return s == null ? "" : s;
  }

  public static String emptyIfNull(String s) {
    return nonNull(s);
  }

  public static String concat(String a, String b) {
    return nonNull(a) + nonNull(b);
  }

  public static boolean textEquals(String a, String b, boolean ignoreCase) {
    if (a == null || b == null) return a == b;
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  public static boolean equalsText(String a, String b, boolean ignoreCase) {
    return textEquals(a, b, ignoreCase);
  }

  public static boolean isSameText(String a, String b, boolean ignoreCase) {
    return textEquals(a, b, ignoreCase);
  }

  /** Whether text holds part; with ignoreCase both are compared in lower case. */
  public static boolean containsText(String text, String part, boolean ignoreCase) {
    if (text == null || part == null) return false;
    if (ignoreCase) return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    return text.contains(part);
  }

  public static boolean endsWith(String s, String suffix) {
    return s != null && suffix != null && s.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT));
  }

  public static boolean endsWithIgnoreCase(String s, String suffix) {
    return endsWith(s, suffix);
  }

  public static boolean hasSuffix(String s, String suffix) {
    return endsWith(s, suffix);
  }

  /** Splits at each separator; empty pieces are kept, so "a;;b" gives three items. */
  public static List<String> split(String s, char separator) {
    List<String> list = new ArrayList<>();
    if (s == null || s.isEmpty()) return list;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == separator) {
        list.add(s.substring(start, i));
        start = i + 1;
      }
    }
    list.add(s.substring(start));
    return list;
  }

  public static List<String> split(String s, int separator) {
    return split(s, (char) separator);
  }

  public static List<String> splitByChar(String s, char separator) {
    return split(s, separator);
  }

  public static List<String> splitToList(String s, char separator) {
    return split(s, separator);
  }

  public static List<String> splitToList(String s, int separator) {
    return split(s, (char) separator);
  }

  /** Lines without their line ends; "\r\n" counts as one line end. */
  public static List<String> splitLines(String s) {
    List<String> list = split(s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n'), '\n');
    if (!list.isEmpty() && list.get(list.size() - 1).isEmpty()) list.remove(list.size() - 1);
    return list;
  }

  public static List<String> splitLines(String s, char separator) {
    if (separator == '\n') return splitLines(s);
    return split(s, separator);
  }

  public static List<String> parseLines(String s) {
    return splitLines(s);
  }

  /** Cuts text into pieces of at most size characters. */
  public static List<String> splitChunks(String s, int size) {
    List<String> list = new ArrayList<>();
    if (s == null || size <= 0) return list;
    for (int i = 0; i < s.length(); i += size) list.add(s.substring(i, Math.min(s.length(), i + size)));
    return list;
  }

  public static String joinLines(List<String> lines) {
    StringBuilder sb = new StringBuilder();
    if (lines != null) for (String line : lines) sb.append(line).append('\n');
    return sb.toString();
  }

  public static String joinList(List<String> items) {
    return joinLines(items);
  }

  public static String joinPaths(List<String> paths) {
    return joinLines(paths);
  }

  /** Keeps only the digits; with keepSign a leading '-' stays too. */
  public static String filterDigits(String s, boolean keepSign) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c >= '0' && c <= '9') || (keepSign && c == '-' && sb.length() == 0)) sb.append(c);
    }
    return sb.toString();
  }

  public static String filterDigits(String s) {
    return filterDigits(s, false);
  }

  /** A non-empty string of digits, with an optional leading sign. */
  public static boolean isNumeric(String s) {
    if (s == null || s.isEmpty()) return false;
    int start = (s.charAt(0) == '-' || s.charAt(0) == '+') && s.length() > 1 ? 1 : 0;
    for (int i = start; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) return false;
    }
    return true;
  }

  public static boolean isNumber(String s) {
    return isNumeric(s);
  }

  /** A digit; with withSeparators also '.' and ','. */
  public static boolean isNumber(char c, boolean withSeparators) {
    return (c >= '0' && c <= '9') || (withSeparators && (c == '.' || c == ','));
  }

  public static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || Character.isWhitespace(c);
  }

  public static boolean isSpace(char c) {
    return isWhitespace(c);
  }

  public static boolean isLetterOrDigit(char c) {
    return Character.isLetterOrDigit(c);
  }

  public static boolean isHexDigit(char c) {
    return hexValue(c) >= 0;
  }

  /** Value of a hex digit, -1 for any other character. */
  public static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
  }

  /** Value of a hex digit byte; other bytes count as 0. */
  public static int hexDigitValue(byte b) {
    int v = hexValue((char) (b & 0xff));
    return v < 0 ? 0 : v;
  }

  /** Upper-case hex digit of the low four bits. */
  public static char hexDigit(int value) {
    return "0123456789ABCDEF".charAt(value & 15);
  }

  public static int parseHexInt(String s) {
    try {
      String t = s.trim();
      if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
      return (int) Long.parseLong(t, 16);
    } catch (Exception e) {
      return 0;
    }
  }

  /** With ignoreCase, upper-case letters come back in lower case (as int). */
  public static int toLowerAscii(char c, boolean ignoreCase) {
    return ignoreCase ? Character.toLowerCase(c) : c;
  }

  public static char toLowerChar(char c) {
    return Character.toLowerCase(c);
  }

  public static int toLowerChar(char c, boolean ignoreCase) {
    return toLowerAscii(c, ignoreCase);
  }

  public static char foldCase(char c) {
    return Character.toLowerCase(c);
  }

  public static char foldCase(char c, boolean ignoreCase) {
    return ignoreCase ? Character.toLowerCase(c) : c;
  }

  /**
   * Compares findChars with the chars at pos (at most size chars are read); 0 when they match.
   */
  public static int compareAt(char[] chars, int pos, int size, char[] findChars, boolean ignoreCase) {
    if (pos < 0 || pos + findChars.length > Math.min(size, chars.length)) return 1;
    for (int i = 0; i < findChars.length; i++) {
      int a = toLowerAscii(chars[pos + i], ignoreCase), b = toLowerAscii(findChars[i], ignoreCase);
      if (a != b) return a - b;
    }
    return 0;
  }

  /**
   * Compares input at startPos (the input ends at size) with the first findSize findChars, all of
   * them when findSize is below 1: 0 when they stand there, else the difference of the first
   * unequal chars, negative when the input ends first. TextBuilder's searches, the entity table's
   * order and the tag table's lookups all rest on this comparison.
   */
  public static int indexOfChars(char[] input, int startPos, int size, char[] findChars, int findSize, boolean ignoreCase) {
    if (input == null || findChars == null || startPos < 0) return -1;
    int count = findSize > 0 ? Math.min(findSize, findChars.length) : findChars.length;
    int end = Math.min(size, input.length);
    for (int i = 0; i < count; i++) {
      if (startPos + i >= end) return -1;
      int a = toLowerAscii(input[startPos + i], ignoreCase), b = toLowerAscii(findChars[i], ignoreCase);
      if (a != b) return a - b;
    }
    return 0;
  }

  /** Compares the first count bytes; 0 when equal. */
  public static int compareBytes(byte[] a, byte[] b, int count) {
    if (a == null || b == null) return -1;
    if (a.length < count || b.length < count) return -1;
    for (int i = 0; i < count; i++) {
      if (a[i] != b[i]) return (a[i] & 0xff) - (b[i] & 0xff);
    }
    return 0;
  }

  public static int abs(int v) {
    return Math.abs(v);
  }

  public static float abs(float v) {
    return Math.abs(v);
  }

  public static int power(int base, int exponent) {
    int r = 1;
    for (int i = 0; i < exponent; i++) r *= base;
    return r;
  }

  /** Angle of the vector in degrees, 0..360, counted from the x axis. */
  public static double angleOf(float dx, float dy) {
    double a = Math.toDegrees(Math.atan2(dy, dx));
    return a < 0 ? a + 360 : a;
  }

  /** A number as a short base-36 id, e.g. for anchors and notes. */
  public static String encodeNumber(int value) {
    return Integer.toString(value, 36);
  }

  public static String formatId(int value) {
    return "id" + value;
  }

  public static String formatTime(long millis, String pattern) {
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
  }

  public static String formatDate(long millis, String pattern) {
    return formatTime(millis, pattern);
  }

  /** A byte count with its unit: B, KB, MB, GB. */
  public static String formatSize(long size) {
    if (size < 1024) return size + " B";
    String[] units = {"KB", "MB", "GB", "TB"};
    double v = size;
    int u = -1;
    while (v >= 1024 && u < units.length - 1) {
      v /= 1024;
      u++;
    }
    return String.format(Locale.getDefault(), "%.1f %s", v, units[u]);
  }

  /** Plain text: control characters other than tab and line ends are dropped. */
  public static String normalizeText(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= ' ' || c == '\t' || c == '\n' || c == '\r') sb.append(c);
    }
    return sb.toString();
  }

  public static String toSafeText(String s) {
    return normalizeText(s);
  }

  public static String cleanString(String s) {
    return normalizeText(s).trim();
  }

  /** The address after its scheme, trimmed; the caller splits off the port and the path. */
  public static String cleanHost(String s) {
    return s == null ? "" : s.trim();
  }

  /** A host name without scheme, path and port. */
  private static String hostName(String s) {
    if (s == null) return "";
    String h = s.trim();
    int p = h.indexOf("://");
    if (p >= 0) h = h.substring(p + 3);
    p = h.indexOf('/');
    if (p >= 0) h = h.substring(0, p);
    p = h.indexOf(':');
    if (p >= 0) h = h.substring(0, p);
    return h;
  }

  /** Hosts compare without scheme, port and path. */
  public static boolean matchesHost(String a, String b, boolean ignoreCase) {
    return textEquals(hostName(a), hostName(b), ignoreCase);
  }

  /** A URL trimmed, with a scheme ("http://" when none) and without a trailing slash. */
  public static String normalizeUrl(String url) {
    if (url == null) return "";
    String u = url.trim();
    if (u.isEmpty()) return u;
    if (!u.contains("://")) u = "http://" + u;
    return removeTrailingSlash(u);
  }

  /**
   * Percent-encodes '%', '=', control characters and line ends, so a value fits on one line;
   * decodeText undoes it.
   */
  public static String encodeText(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < ' ' || c == '%' || c == '=') {
        sb.append('%').append(hexDigit(c >> 4)).append(hexDigit(c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Decodes %XX sequences (UTF-8); text without valid sequences comes back unchanged. */
  public static String decodeText(String s) {
    if (s == null) return "";
    if (s.indexOf('%') < 0) return s;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length() && isHexDigit(s.charAt(i + 1)) && isHexDigit(s.charAt(i + 2))) {
        out.write(hexValue(s.charAt(i + 1)) * 16 + hexValue(s.charAt(i + 2)));
        i += 3;
        continue;
      }
      if (out.size() > 0) {
        sb.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
        out.reset();
      }
      sb.append(c);
      i++;
    }
    if (out.size() > 0) sb.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
    return sb.toString();
  }

  public static String decodeUriText(String s) {
    return decodeText(s);
  }

  public static String decodeUrl(String s) {
    return decodeText(s);
  }

  public static String decodeValue(String s) {
    return decodeText(s);
  }

  public static String encodeValue(String s) {
    return encodeText(s);
  }

  public static String escapeValue(String s) {
    return encodeText(s);
  }

  public static String unescapeValue(String s) {
    return decodeText(s);
  }

  /** Hex MD5 of the text; the same text always gives the same key. */
  public static String hashKey(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] d = md.digest(nonNull(s).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(hexDigit(b >> 4)).append(hexDigit(b));
      return sb.toString().toLowerCase(Locale.ROOT);
    } catch (Exception e) {
      return Integer.toHexString(nonNull(s).hashCode());
    }
  }

  public static String hashName(String s) {
    return hashKey(s);
  }

  public static String toHashKey(String s) {
    return hashKey(s);
  }

  public static String toHashName(String s) {
    return hashKey(s);
  }

  /** A name that is safe as a file name: characters that paths forbid become '_'. */
  public static String sanitizeName(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      sb.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString().trim();
  }

  /** A name with the characters a file name can't hold made '_'; a path's slashes (BookEntry.getDisplayName takes the file name after it) and control characters (which records use) stay. */
  public static String normalizeName(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) sb.append(":*?\"<>|".indexOf(s.charAt(i)) >= 0 ? '_' : s.charAt(i));
    return sb.toString().trim();
  }

  /** An ASCII-only file name: other characters become '_'. */
  public static String toAsciiName(String s) {
    String n = sanitizeName(s);
    StringBuilder sb = new StringBuilder(n.length());
    for (int i = 0; i < n.length(); i++) {
      char c = n.charAt(i);
      sb.append(c < 128 ? c : '_');
    }
    return sb.toString();
  }

  //==============================================================================================
  // Paths
  //==============================================================================================

  /**
   * Slashes only ('\\' becomes '/'), no repeated slashes apart from a scheme's "://", no blanks
   * around and no trailing slash except for the bare root.
   */
  public static String normalizePath(String path) {
    if (path == null) return "";
    String p = path.trim().replace('\\', '/');
    StringBuilder sb = new StringBuilder(p.length());
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (c == '/' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
        boolean scheme = sb.length() >= 2 && sb.charAt(sb.length() - 2) == ':';
        if (!scheme) continue;
      }
      sb.append(c);
    }
    return removeTrailingSlash(sb.toString());
  }

  public static String normalizeDefault(String path) {
    return normalizePath(path);
  }

  public static String toStoredPath(String path) {
    return normalizePath(path);
  }

  public static String normalizeRoot(String path) {
    return normalizePath(path);
  }

  public static String normalizeDir(String path) {
    return normalizePath(path);
  }

  public static String canonicalize(String path) {
    return normalizePath(path);
  }

  public static String cleanPath(String path) {
    return normalizePath(path);
  }

  /** A local file path: a "file://" scheme is dropped. */
  public static String toLocalPath(String path) {
    String p = nonNull(path);
    if (p.startsWith("file://")) p = decodePath(p.substring(7));
    return p;
  }

  public static String addTrailingSlash(String path) {
    String p = nonNull(path);
    return p.endsWith("/") ? p : p + "/";
  }

  /** Drops trailing slashes; the bare root "/" and a scheme's "://" stay. */
  public static String removeTrailingSlash(String path) {
    if (path == null) return "";
    String p = path;
    while (p.length() > 1 && p.endsWith("/") && !p.endsWith("://")) p = p.substring(0, p.length() - 1);
    return p;
  }

  /** Joins two parts with exactly one slash between them; an empty first part gives the second. */
  public static String joinPath(String dir, String name) {
    String d = nonNull(dir), n = nonNull(name);
    if (d.isEmpty()) return n;
    int s = 0;
    while (s < n.length() && n.charAt(s) == '/') s++;
    return addTrailingSlash(d) + n.substring(s);
  }

  public static String joinPath(String... parts) {
    String p = "";
    for (String part : parts) p = p.isEmpty() ? nonNull(part) : joinPath(p, part);
    return p;
  }

  public static String combinePath(String dir, String name) {
    return joinPath(dir, name);
  }

  public static String joinFilePath(String dir, String name) {
    return joinPath(dir, name);
  }

  /** Resolves a name reported for a watched directory against that directory. */
  public static String resolveWatchPath(String dir, String name) {
    if (name == null || name.isEmpty()) return nonNull(dir);
    if (name.startsWith("/")) return name;
    return joinPath(dir, name);
  }

  /** The last path segment; a trailing slash is ignored, so "a/b/" gives "b". */
  public static String getFileName(String path) {
    String p = removeTrailingSlash(nonNull(path).replace('\\', '/'));
    if (p.equals("/")) return "";
    int i = p.lastIndexOf('/');
    return i < 0 ? p : p.substring(i + 1);
  }

  public static String extractName(String path) {
    return getFileName(path);
  }

  public static String getFileKey(String path) {
    return getFileName(path);
  }

  public static String toFileName(String path) {
    return getFileName(path);
  }

  public static String displayNameOf(String path) {
    return getFileName(path);
  }

  /**
   * The folder that holds the path, without a trailing slash: "/d/cache.db" gives "/d", "/d"
   * gives "/". A root is its own parent: a bare name (a stored server's or cloud's volume, as
   * StoragePaths.getSafeParentPath reads it) and a URL's scheme and host.
   */
  public static String getParentPath(String path) {
    String p = removeTrailingSlash(nonNull(path).replace('\\', '/'));
    int i = p.lastIndexOf('/');
    if (i < 0) return p;
    if (i == 0) return "/";
    if (p.charAt(i - 1) == '/' && i >= 2 && p.charAt(i - 2) == ':') return p;
    return p.substring(0, i);
  }

  public static String getParentDir(String path) {
    return getParentPath(path);
  }

  public static String parentPath(String path) {
    return getParentPath(path);
  }

  public static String parentOf(String path) {
    return getParentPath(path);
  }

  public static String parentDirectory(String path) {
    return getParentPath(path);
  }

  public static String getDirectory(String path) {
    return getParentPath(path);
  }

  public static String getDirectoryPart(String path) {
    return getParentPath(path);
  }

  public static String getPathPart(String path) {
    return getParentPath(path);
  }

  public static String toDirKey(String path) {
    return getParentPath(path);
  }

  /** The path without its last segment, keeping the slash: "a/b/c" gives "a/b/". */
  public static String trimLastSegment(String path) {
    String p = nonNull(path);
    int i = p.lastIndexOf('/');
    return i < 0 ? "" : p.substring(0, i + 1);
  }

  /** A directory as a base URL: it ends with a slash. */
  public static String toBaseUrl(String dir) {
    return addTrailingSlash(dir);
  }

  /** The root of a path: its first two segments, "/storage/1234-5678/Books" gives "/storage/1234-5678". */
  public static String getRootOf(String path) {
    String p = normalizePath(path);
    int first = p.indexOf('/', 1);
    if (first < 0) return p;
    int second = p.indexOf('/', first + 1);
    return second < 0 ? p : p.substring(0, second);
  }

  /** Whether the path is the root itself or lies under it (case-insensitive). */
  public static boolean isUnderPath(String path, String root) {
    if (path == null || root == null || root.isEmpty()) return false;
    String p = normalizePath(path).toLowerCase(Locale.ROOT), r = normalizePath(root).toLowerCase(Locale.ROOT);
    return p.equals(r) || p.startsWith(addTrailingSlash(r));
  }

  public static boolean isUnder(String path, String root) {
    return isUnderPath(path, root);
  }

  public static boolean startsWithPath(String path, String root) {
    return isUnderPath(path, root);
  }

  public static boolean sameRoot(String path, String root) {
    return isUnderPath(path, root);
  }

  /** Paths compare after normalizing; ignoreCase compares them in lower case. */
  public static boolean pathEquals(String a, String b, boolean ignoreCase) {
    return textEquals(normalizePath(a), normalizePath(b), ignoreCase);
  }

  /** The extension with its dot, "" when the last segment has none: "a/b.TXT" gives ".TXT". */
  public static String getExtension(String path) {
    String name = getFileName(path);
    int i = name.lastIndexOf('.');
    return i < 0 ? "" : name.substring(i);
  }

  public static String getDotExtension(String path) {
    return getExtension(path);
  }

  public static String getFileExtension(String path) {
    return getExtension(path);
  }

  public static String getFileExt(String path) {
    return getExtension(path);
  }

  public static String extractExtension(String path) {
    return getExtension(path);
  }

  /** The kind of a file as a lower-case key: its extension without the dot. */
  public static String fileTypeOf(String path) {
    return substringFrom(getExtension(path), 1).toLowerCase(Locale.ROOT);
  }

  /** The last segment without its extension. */
  public static String getBaseName(String path) {
    String name = getFileName(path);
    int i = name.lastIndexOf('.');
    return i <= 0 ? name : name.substring(0, i);
  }

  /**
   * Whether the name ends with one of the extensions of a ';'-separated list such as
   * ".ttf;.otf" (case-insensitive; empty entries are skipped).
   */
  public static boolean hasExtension(String name, String extensions) {
    if (name == null || extensions == null) return false;
    String n = name.trim().toLowerCase(Locale.ROOT);
    for (String ext : split(extensions, ';')) {
      String e = ext.trim().toLowerCase(Locale.ROOT);
      if (!e.isEmpty() && n.endsWith(e)) return true;
    }
    return false;
  }

  public static boolean containsExtension(String name, String extensions) {
    return hasExtension(name, extensions);
  }

  public static boolean matchesExtensions(String name, String extensions) {
    return hasExtension(name, extensions);
  }

  public static boolean containsItem(String name, String extensions) {
    return hasExtension(name, extensions);
  }

  /** Decodes %XX escapes of a path or URI part. */
  public static String decodePath(String path) {
    try {
      return Uri.decode(nonNull(path));
    } catch (Exception e) {
      return nonNull(path);
    }
  }

  public static String decodeSegment(String segment) {
    return decodePath(segment);
  }

  /** Encodes a path for use in a URI; slashes stay. */
  public static String encodePath(String path) {
    return Uri.encode(nonNull(path), "/");
  }

  /** Clipboard text as a path: its first line, trimmed, with a "file://" scheme dropped. */
  public static String textToPath(Context context, String text) {
    List<String> lines = splitLines(nonNull(text).trim());
    return lines.isEmpty() ? "" : normalizePath(toLocalPath(lines.get(0).trim()));
  }

  /** Folder for the settings files. */
  public static String getSettingsPath(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }

  //==============================================================================================
  // File signatures (thumb keys, seeds)
  //==============================================================================================

  /**
   * A key that identifies a file by its content, not its path: MD5 of the size and the first and
   * last 64 KB. "" when the file cannot be read.
   */
  public static String getFileSignature(Context context, String path) {
    try {
      File f = new File(toLocalPath(path));
      if (!f.isFile()) return "";
      long size = f.length();
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(Long.toString(size).getBytes(StandardCharsets.UTF_8));
      byte[] buf = new byte[65536];
      try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
        int n = raf.read(buf);
        if (n > 0) md.update(buf, 0, n);
        if (size > buf.length * 2L) {
          raf.seek(size - buf.length);
          n = raf.read(buf);
          if (n > 0) md.update(buf, 0, n);
        }
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest()) sb.append(hexDigit(b >> 4)).append(hexDigit(b));
      return sb.toString().toLowerCase(Locale.ROOT);
    } catch (Exception e) {
      return "";
    }
  }

  public static String seedFor(Context context, String path) {
    return getFileSignature(context, path);
  }

  public static String makeSeed(Context context, String path) {
    return getFileSignature(context, path);
  }

  public static String buildThumbKey(Context context, String path) {
    return getFileSignature(context, path);
  }

  public static String getThumbnailPath(Context context, String path) {
    return getFileSignature(context, path);
  }

  public static String findThumbKey(Context context, File file) {
    return file == null ? "" : getFileSignature(context, file.getAbsolutePath());
  }

  //==============================================================================================
  // Resources
  //==============================================================================================

  /**
   * The value of any resource as text: a string as it is, a colour as "#AARRGGBB", a boolean as
   * "true"/"false". "" when the id is unknown.
   */
  public static String getResourceString(Context context, int id) {
    try {
      TypedValue tv = new TypedValue();
      context.getResources().getValue(id, tv, true);
      if (tv.type == TypedValue.TYPE_STRING) return context.getResources().getString(id);
      if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
        return String.format("#%08X", tv.data);
      }
      CharSequence cs = tv.coerceToString();
      return cs == null ? "" : cs.toString();
    } catch (Exception e) {
      return "";
    }
  }

  public static String getString(Context context, int id) {
    return getResourceString(context, id);
  }

  public static String getResString(Context context, int id) {
    return getResourceString(context, id);
  }

  public static String getStringRes(Context context, int id) {
    return getResourceString(context, id);
  }

  public static String getResourceText(Context context, int id) {
    return getResourceString(context, id);
  }

  /** A string-array resource as a list; empty when the id is unknown. */
  public static List<String> getStringList(Context context, int id) {
    List<String> list = new ArrayList<>();
    try {
      for (CharSequence s : context.getResources().getTextArray(id)) list.add(s == null ? "" : s.toString());
    } catch (Exception ignored) {
    }
    return list;
  }

  public static List<String> getStringList(Bundle bundle, String key) {
    List<String> list = bundle == null ? null : bundle.getStringArrayList(key);
    return list == null ? new ArrayList<>() : list;
  }

  /** A dimension resource in pixels. */
  public static float getDimenPx(Context context, int id) {
    try {
      return context.getResources().getDimension(id);
    } catch (Exception e) {
      return 0;
    }
  }

  public static float toScaledSize(Context context, int unit, float value) {
    return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
  }

  public static boolean isDebugBuild(Context context) {
    return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /** Settings are written as plain text in debuggable builds, encoded otherwise. */
  public static boolean isPlainTextEnabled() {
    return isDebugBuild(ContextHolder.getContext());
  }

  //==============================================================================================
  // Views
  //==============================================================================================

  public static void setVisible(View view, boolean visible) {
    if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public static void setVisible(View view) {
    setVisible(view, true);
  }

  public static void showView(View view) {
    setVisible(view, true);
  }

  public static void hideView(View view) {
    setVisible(view, false);
  }

  /** Hides the view; true when it was shown before. */
  public static boolean hide(View view) {
    boolean was = isVisible(view);
    setVisible(view, false);
    return was;
  }

  public static boolean isVisible(View view) {
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  public static boolean isVisibleLayout(View view) {
    return isVisible(view);
  }

  public static void setAlpha(View view, float alpha) {
    if (view != null) view.setAlpha(alpha);
  }

  public static void setEnabledState(View view, boolean enabled) {
    if (view == null) return;
    view.setEnabled(enabled);
    view.setAlpha(enabled ? 1.0f : 0.4f);
  }

  public static void setViewSelected(View view, boolean selected) {
    if (view != null) view.setSelected(selected);
  }

  public static void setPadding(View view, int left, int top, int right, int bottom) {
    if (view != null) view.setPadding(left, top, right, bottom);
  }

  public static void setTextColor(View view, int color) {
    if (view instanceof TextView) ((TextView) view).setTextColor(color);
  }

  public static void setTextRes(View view, int id) {
    if (view instanceof TextView) ((TextView) view).setText(id);
  }

  public static void scaleTextSize(TextView view, float scale) {
    if (view != null) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
  }

  public static void setBackgroundColor(View view, int color) {
    if (view != null) view.setBackgroundColor(color);
  }

  public static void setBackgroundRes(View view, int id) {
    if (view != null) view.setBackgroundResource(id);
  }

  public static void setBackgroundResource(View view, int id) {
    setBackgroundRes(view, id);
  }

  public static void setImageResource(ImageView view, int id) {
    if (view != null) view.setImageResource(id);
  }

  /** Tints an image (a text view: its text and icons; another view: its background); colour 0 clears the tint. */
  public static void setTint(View view, int color) {
    if (view == null) return;
    ColorStateList tint = color == 0 ? null : ColorStateList.valueOf(color);
    if (view instanceof ImageView) {
      ((ImageView) view).setImageTintList(tint);
    } else if (view instanceof TextView) {
      if (tint != null) ((TextView) view).setTextColor(tint);
      ((TextView) view).setCompoundDrawableTintList(tint);
    } else {
      view.setBackgroundTintList(tint);
    }
  }

  /** Tints with the inverted RGB of the colour, alpha kept. */
  public static void setTintInverse(ImageView view, int color) {
    setTint(view, (color & 0xFF000000) | (~color & 0x00FFFFFF));
  }

  /** Black icons at "night", the callers' light background (ThemeHelper.isNightMode), else white. */
  public static void tintImage(ImageView view, boolean night) {
    setTint(view, night ? 0xFF000000 : 0xFFFFFFFF);
  }

  /** The entry name of the view's id ("btnOk"), "" when it has none. */
  public static String getIdName(View view) {
    try {
      if (view == null || view.getId() == View.NO_ID) return "";
      return view.getResources().getResourceEntryName(view.getId());
    } catch (Exception e) {
      return "";
    }
  }

  /** Adds every descendant of group (not group itself) to list, depth first. */
  public static void collectViews(List list, ViewGroup group) {
    if (group == null) return;
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      list.add(child);
      if (child instanceof ViewGroup) collectViews(list, (ViewGroup) child);
    }
  }

  public static void collectChildren(List<View> list, View root) {
    if (root instanceof ViewGroup) collectViews(list, (ViewGroup) root);
  }

  public static List<View> getAllChildren(View root) {
    List<View> list = new ArrayList<>();
    collectChildren(list, root);
    return list;
  }

  /** Shows the group's pages one at a time: each child is re-attached as a full-size page. */
  public static void attachToGroup(ViewGroup page) {
    if (page == null) return;
    ViewParent parent = page.getParent();
    if (parent instanceof ViewGroup && ((ViewGroup) parent).indexOfChild(page) < 0) ((ViewGroup) parent).addView(page);
    page.setVisibility(View.VISIBLE);
    page.bringToFront();
  }

  /** Dialog views get their focus and keyboard state reset. */
  public static void initDialogView(View root) {
    if (root == null) return;
    root.setFocusableInTouchMode(true);
    root.requestFocus();
  }

  public static void hideKeyboard(View view) {
    if (view == null) return;
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void hideKeyboard(Context context) {
    if (context instanceof Activity) {
      View v = ((Activity) context).getCurrentFocus();
      if (v == null) v = ((Activity) context).getWindow().getDecorView();
      hideKeyboard(v);
    }
  }

  //==============================================================================================
  // Window and screen
  //==============================================================================================

  public static boolean isActivityValid(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  public static boolean isValidActivity(Activity activity) {
    return isActivityValid(activity);
  }

  public static boolean canShowPopup(Activity activity) {
    return isActivityValid(activity) && activity.getWindow() != null && activity.getWindow().getDecorView().isShown();
  }

  /** Whether the activity's window is shown and has focus. */
  public static boolean isActivityVisible(Activity activity) {
    return isActivityValid(activity) && activity.hasWindowFocus();
  }

  public static boolean isMultiWindow(Activity activity) {
    return activity != null && activity.isInMultiWindowMode();
  }

  /** The display size in pixels, written into size. */
  public static void getDisplaySize(Context context, Point size) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    size.set(dm.widthPixels, dm.heightPixels);
  }

  public static Point getDisplaySize(Context context) {
    Point p = new Point();
    getDisplaySize(context, p);
    return p;
  }

  /** Screens of at least 600dp on the short side (tablets). */
  public static boolean isLargeScreen(Context context) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  /** Large when the short side of the screen is at least ratio times a phone's 360dp. */
  public static boolean isLargeScreen(Context context, float ratio) {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 360 * ratio;
  }

  /** Whether the screen has a navigation bar (the system defines one). */
  public static boolean hasNavigationBar(Activity activity) {
    int id = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
    return id > 0 && activity.getResources().getBoolean(id);
  }

  public static int getNavigationBarHeight(Activity activity) {
    if (!hasNavigationBar(activity)) return 0;
    int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
  }

  /** Whether the window shows the status bar (it is not in full-screen mode). */
  public static boolean hasStatusBar(Activity activity) {
    return activity != null && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
  }

  /** Whether auto-rotation is off in the system settings. */
  public static boolean isRotationLocked(Activity activity) {
    try {
      return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
    } catch (Exception e) {
      return false;
    }
  }

  /** The display cutout insets of the current activity's window; empty without a cutout. */
  public static Rect getCutoutInsets() {
    Rect r = new Rect();
    try {
      Activity a = ContextHolder.getActivity();
      WindowInsets insets = a == null ? null : a.getWindow().getDecorView().getRootWindowInsets();
      DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
      if (cutout != null) r.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    } catch (Exception ignored) {
    }
    return r;
  }

  /**
   * Whether content must keep clear of a cutout: the window has one, and with topOnly only one at
   * the top or bottom counts.
   */
  public static boolean isNotchSafe(Activity activity, boolean topOnly) {
    Rect r = getCutoutInsets();
    return topOnly ? (r.top > 0 || r.bottom > 0) : (r.top > 0 || r.bottom > 0 || r.left > 0 || r.right > 0);
  }

  /** Lets the window lay out into the cutout area. */
  public static void prepareLayout(Activity activity) {
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      activity.getWindow().setAttributes(lp);
    }
  }

  /** Re-applies the window's layout after a change of its flags. */
  public static void updateWindow(Activity activity) {
    activity.getWindow().getDecorView().requestLayout();
  }

  /**
   * Full screen hides the status bar; hideNavigation also hides the navigation bar (immersive);
   * keepScreen keeps the screen on.
   */
  public static void setFullScreen(Activity activity, boolean hideNavigation, boolean fullScreen, boolean keepScreen) {
    if (activity == null) return;
    Window w = activity.getWindow();
    if (fullScreen) w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    else w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    if (fullScreen) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    if (hideNavigation) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    w.getDecorView().setSystemUiVisibility(flags);
    if (keepScreen) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Keeps the screen on while timeoutMs is positive (or negative for always), for the text viewer
   * or, with allowOther, any viewer; the title view keeps the screen on too.
   */
  public static void applyKeepScreen(Activity activity, View titleView, boolean allowOther, long timeoutMs) {
    if (activity == null) return;
    boolean keep = timeoutMs != 0 && allowOther;
    if (keep) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (titleView != null) titleView.setKeepScreenOn(keep);
  }

  /** Shows the window over the lock screen while acquire and locked are both set. */
  public static void applyWindowLock(Activity activity, View view, boolean acquire, boolean locked) {
    boolean on = acquire && locked;
    if (Build.VERSION.SDK_INT >= 27) {
      activity.setShowWhenLocked(on);
    } else if (on) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
    if (view != null) view.setKeepScreenOn(on);
  }

  public static void turnScreenOn(Activity activity, boolean on) {
    if (Build.VERSION.SDK_INT >= 27) {
      activity.setTurnScreenOn(on);
    } else if (on) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  public static void setStatusBarColor(Activity activity, int color, boolean light) {
    if (activity != null) setWindowStatusBarColor(activity.getWindow(), color, light);
  }

  public static void setNavigationBarColor(Activity activity, int color, boolean light) {
    if (activity != null) setWindowNavigationBarColor(activity.getWindow(), color, light);
  }

  /** Colours the status bar; light asks for dark status icons. */
  public static void setWindowStatusBarColor(Window window, int color, boolean light) {
    if (window == null) return;
    window.setStatusBarColor(color);
    View decor = window.getDecorView();
    int flags = decor.getSystemUiVisibility();
    flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    decor.setSystemUiVisibility(flags);
  }

  /** Colours the navigation bar; light asks for dark navigation icons. */
  public static void setWindowNavigationBarColor(Window window, int color, boolean light) {
    if (window == null) return;
    window.setNavigationBarColor(color);
    View decor = window.getDecorView();
    int flags = decor.getSystemUiVisibility();
    flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    decor.setSystemUiVisibility(flags);
  }

  /** Whether the device supports the desktop (freeform window) mode. */
  public static boolean supportsDesktopMode() {
    Context c = ContextHolder.getContext();
    return c != null && c.getPackageManager().hasSystemFeature("android.software.freeform_window_management");
  }

  /** HEIF images decode from Android 9 on. */
  public static boolean isHeifUnsupported() {
    return Build.VERSION.SDK_INT < 28;
  }

  //==============================================================================================
  // Power
  //==============================================================================================

  /** A partial wake lock for the activity's work; not yet acquired. */
  public static PowerManager.WakeLock acquireWakeLock(Activity activity) {
    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    if (pm == null) return null;
    PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, activity.getPackageName() + ":work");
    lock.setReferenceCounted(false);
    return lock;
  }

  /** Acquires the lock for at most timeoutMs. */
  public static void acquireWakeLock(PowerManager.WakeLock lock, long timeoutMs) {
    if (lock != null) lock.acquire(timeoutMs);
  }

  public static void acquireLock(PowerManager.WakeLock lock, long timeoutMs) {
    acquireWakeLock(lock, timeoutMs);
  }

  public static void releaseLock(PowerManager.WakeLock lock) {
    if (lock != null && lock.isHeld()) lock.release();
  }

  //==============================================================================================
  // Network
  //==============================================================================================

  private static NetworkCapabilities capabilities(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null || cm.getActiveNetwork() == null) return null;
    return cm.getNetworkCapabilities(cm.getActiveNetwork());
  }

  public static boolean isConnected(Context context) {
    NetworkCapabilities nc = capabilities(context);
    return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  public static boolean hasNetwork(Context context) {
    return isConnected(context);
  }

  public static boolean isWifiAvailable(Context context) {
    NetworkCapabilities nc = capabilities(context);
    return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  public static boolean isWifiAllowed(Context context) {
    return isWifiAvailable(context);
  }

  /** Whether the app holds the INTERNET permission. */
  public static boolean hasInternetAuth(Context context) {
    return context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  //==============================================================================================
  // Messages
  //==============================================================================================

  /** String extras: one value goes under "file", more are read as key/value pairs. */
  public static Bundle toBundle(String... args) {
    Bundle b = new Bundle();
    if (args == null) return b;
    if (args.length == 1) {
      b.putString("file", args[0]);
    } else {
      for (int i = 0; i + 1 < args.length; i += 2) b.putString(args[i], args[i + 1]);
    }
    return b;
  }

  /** Sends what with data after delayMs; false without a handler or when the queue refuses it. */
  public static boolean sendMessage(Handler handler, int what, long delayMs, Bundle data) {
    if (handler == null) return false;
    Message m = handler.obtainMessage(what);
    if (data != null) m.setData(data);
    return delayMs > 0 ? handler.sendMessageDelayed(m, delayMs) : handler.sendMessage(m);
  }

  public static boolean sendMessage(Handler handler, int what) {
    return sendMessage(handler, what, 0L, (Bundle) null);
  }

  public static boolean sendMessage(Handler handler, int what, Bundle data) {
    return sendMessage(handler, what, 0L, data);
  }

  public static boolean sendMessage(Handler handler, int what, long delayMs, String... args) {
    return sendMessage(handler, what, delayMs, toBundle(args));
  }

  public static boolean sendMessage(Handler handler, int what, String... args) {
    return sendMessage(handler, what, 0L, toBundle(args));
  }

  public static boolean sendMessage(Handler handler, int what, int delayMs, String... args) {
    return sendMessage(handler, what, (long) delayMs, toBundle(args));
  }

  public static boolean postMessage(Handler handler, int what) {
    return sendMessage(handler, what);
  }

  public static boolean postMessage(Handler handler, int what, long delayMs) {
    return sendMessage(handler, what, delayMs, (Bundle) null);
  }

  public static boolean postMessage(Handler handler, int what, String... args) {
    return sendMessage(handler, what, 0L, toBundle(args));
  }

  public static boolean postMessage(Handler handler, int what, long delayMs, String... args) {
    return sendMessage(handler, what, delayMs, toBundle(args));
  }

  public static boolean sendMessageDelayed(Handler handler, int what, long delayMs) {
    return sendMessage(handler, what, delayMs, (Bundle) null);
  }

  public static boolean sendMessageDelayed(Handler handler, int what, long delayMs, String... args) {
    return sendMessage(handler, what, delayMs, toBundle(args));
  }

  public static boolean sendDelayed(Handler handler, int what, long delayMs) {
    return sendMessageDelayed(handler, what, delayMs);
  }

  public static boolean sendHandlerMessage(Handler handler, int what) {
    return sendMessage(handler, what);
  }

  public static boolean sendToHandler(Handler handler, int what) {
    return sendMessage(handler, what);
  }

  public static boolean sendWithExtras(Handler handler, int what, String... args) {
    return sendMessage(handler, what, 0L, toBundle(args));
  }

  public static boolean sendMessageWithArgs(Handler handler, int what, long delayMs, String... args) {
    return sendMessage(handler, what, delayMs, toBundle(args));
  }

  public static boolean sendSimpleMessage(Handler handler, int what, String... args) {
    return sendMessage(handler, what, 0L, toBundle(args));
  }

  //==============================================================================================
  // Preferences
  //==============================================================================================

  /** A value saved under key in the app's default preferences; def when none. */
  public static String getStoredValue(Context context, String key, String def) {
    try {
      SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
      return sp.getString(key, def);
    } catch (Exception e) {
      return def;
    }
  }

  //==============================================================================================
  // More strings
  //==============================================================================================

  public static String nullToEmpty(String s) {
    return nonNull(s);
  }

  public static String trimText(String s) {
    return nonNull(s).trim();
  }

  public static String cleanText(String s) {
    return cleanString(s);
  }

  public static int textLength(String s) {
    return s == null ? 0 : s.length();
  }

  public static String digitsOnly(String s) {
    return filterDigits(s, false);
  }

  /** The first run of digits (with a leading '-'), "" when there is none. */
  public static String extractNumber(String s) {
    String t = nonNull(s);
    int i = 0;
    while (i < t.length() && !Character.isDigit(t.charAt(i))) i++;
    int start = i > 0 && t.charAt(i - 1) == '-' ? i - 1 : i;
    while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
    return t.substring(Math.min(start, i), i);
  }

  /** At most max characters; a longer text is cut and ends with "…". */
  public static String truncate(String s, int max) {
    String t = nonNull(s);
    if (max <= 0 || t.length() <= max) return t;
    return t.substring(0, max) + "…";
  }

  public static String truncateText(String s, int max) {
    return truncate(s, max);
  }

  /** Keeps the last max characters of a long URI, "…" in front. */
  public static String shortenUri(String uri, int max) {
    String t = nonNull(uri);
    if (max <= 0 || t.length() <= max) return t;
    return "…" + t.substring(t.length() - max);
  }

  /**
   * Shortens one '/'-separated segment of text to its first keep characters and "…": the
   * index-th from the start, or with fromEnd from the end (1 is the last). Other segments stay.
   */
  public static String abbreviate(String text, int index, int keep, boolean fromEnd) {
    List<String> parts = split(nonNull(text), '/');
    int i = fromEnd ? parts.size() - index : index;
    if (i < 0 || i >= parts.size()) return nonNull(text);
    String part = parts.get(i);
    if (part.length() > keep + 1) parts.set(i, part.substring(0, keep) + "…");
    return joinWith(parts, "/");
  }

  /** Items joined with the separator between them. */
  public static String joinWith(List items, String separator) {
    StringBuilder sb = new StringBuilder();
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        if (i > 0) sb.append(separator);
        sb.append(items.get(i));
      }
    }
    return sb.toString();
  }

  public static String join(List items, String separator) {
    return joinWith(items, separator);
  }

  public static List<String> splitString(String s, char separator) {
    return split(s, separator);
  }

  public static List<String> parseList(String s) {
    return splitLines(s);
  }

  public static List copyList(List items) {
    return items == null ? new ArrayList() : new ArrayList(items);
  }

  /** Text of the bytes as UTF-8. */
  public static String bytesToString(byte[] data, int offset, int count) {
    return new String(data, offset, count, StandardCharsets.UTF_8);
  }

  public static String hashString(String s) {
    return hashKey(s);
  }

  /** The key under which a section's value is stored. */
  public static String sectionKey(int section) {
    return "section." + section;
  }

  /** flags with mask set or cleared. */
  public static int setFlag(int flags, int mask, boolean on) {
    return on ? flags | mask : flags & ~mask;
  }

  public static int parseHex(String s) {
    return parseHexInt(s);
  }

  public static String decodeName(String s) {
    return decodePath(s);
  }

  public static String decodeEscaped(String s) {
    return decodeText(s);
  }

  public static String unescapeText(String s) {
    return decodeText(s);
  }

  public static String normalizeStoragePath(String text) {
    return encodeText(text);
  }

  public static String restoreStoragePath(String text) {
    return decodeText(text);
  }

  public static boolean equalsIgnoreCase(String a, String b, boolean ignoreCase) {
    return textEquals(a, b, ignoreCase);
  }

  public static boolean startsWith(String s, String prefix) {
    return s != null && prefix != null && s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
  }

  public static boolean samePrefix(String s, String prefix) {
    return startsWith(s, prefix);
  }

  /** Whether text holds one of the items of a ';'-separated list (case-insensitive). */
  public static boolean matchesAny(String text, String items) {
    if (text == null || items == null) return false;
    String t = text.toLowerCase(Locale.ROOT);
    for (String item : split(items, ';')) {
      String i = item.trim().toLowerCase(Locale.ROOT);
      if (!i.isEmpty() && t.contains(i)) return true;
    }
    return false;
  }

  public static boolean containsAny(String text, String items) {
    return matchesAny(text, items);
  }

  public static boolean containsAnyOf(String text, String items) {
    return matchesAny(text, items);
  }

  /** Whether key is one of the entries of a ';'-separated list (case-insensitive). */
  /** Whether the file name's extension (".mobi") is one of the list's (";.mobi;.azw;"). */
  public static boolean isInList(String key, String list) {
    if (key == null || key.isEmpty() || list == null) return false;
    String ext = key.lastIndexOf('.') < 0 ? key : key.substring(key.lastIndexOf('.'));
    return (";" + list.toLowerCase(Locale.ROOT) + ";").contains(";" + ext.toLowerCase(Locale.ROOT) + ";");
  }

  public static boolean endsWithAny(String name, String extensions) {
    return hasExtension(name, extensions);
  }

  public static boolean matchesExtension(String name, String extensions) {
    return hasExtension(name, extensions);
  }

  /**
   * A name filter: '*' and '?' work as wildcards, a ';' list or ".ext" as extensions, other text
   * as a part of the name (all case-insensitive).
   */
  public static boolean matchesFilter(String name, String filter) {
    if (name == null || filter == null || filter.isEmpty()) return true;
    String f = filter.trim().toLowerCase(Locale.ROOT), n = getFileName(name).toLowerCase(Locale.ROOT);
    if (f.contains("*") || f.contains("?")) {
      StringBuilder re = new StringBuilder();
      for (char c : f.toCharArray()) {
        if (c == '*') re.append(".*");
        else if (c == '?') re.append('.');
        else re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
      }
      return n.matches(re.toString());
    }
    if (f.contains(";") || f.startsWith(".")) return hasExtension(n, f);
    return n.contains(f);
  }

  public static boolean matchesPattern(String name, String pattern) {
    return matchesFilter(name, pattern);
  }

  /** Names compare case-insensitively; with noExtension their extensions are left out. */
  public static boolean matchesName(String a, String b, boolean noExtension) {
    if (a == null || b == null) return false;
    return noExtension ? getBaseName(a).equalsIgnoreCase(getBaseName(b)) : getFileName(a).equalsIgnoreCase(getFileName(b));
  }

  public static boolean sameName(String a, String b, boolean ignoreCase) {
    return textEquals(getFileName(a), getFileName(b), ignoreCase);
  }

  /**
   * Natural order of names: runs of digits compare by value, so "a2" comes before "a10".
   * ignoreSpace skips blanks; a negative ascending turns the order round.
   */
  public static int compareNames(String a, String b, boolean ascending, boolean ignoreCase, boolean ignoreSpace) {
    String x = nonNull(a), y = nonNull(b);
    if (ignoreSpace) {
      x = x.replace(" ", "");
      y = y.replace(" ", "");
    }
    if (ignoreCase) {
      x = x.toLowerCase(Locale.ROOT);
      y = y.toLowerCase(Locale.ROOT);
    }
    int i = 0, j = 0, r = 0;
    while (r == 0 && i < x.length() && j < y.length()) {
      char c = x.charAt(i), d = y.charAt(j);
      if (Character.isDigit(c) && Character.isDigit(d)) {
        int si = i, sj = j;
        while (i < x.length() && Character.isDigit(x.charAt(i))) i++;
        while (j < y.length() && Character.isDigit(y.charAt(j))) j++;
        java.math.BigInteger p = new java.math.BigInteger(x.substring(si, i)), q = new java.math.BigInteger(y.substring(sj, j));
        r = p.compareTo(q);
      } else {
        r = Character.compare(c, d);
        i++;
        j++;
      }
    }
    if (r == 0) r = Integer.compare(x.length() - i, y.length() - j);
    return ascending ? r : -r;
  }

  /** Sorts names in natural order; NAME_DESC and DATE_DESC modes and descending turn it round. */
  public static void sortNames(List<String> names, app.catalog.SortMode mode, boolean foldersFirst, boolean ignoreSpace, app.catalog.SortField field, boolean ignoreCase, boolean descending) {
    if (names == null) return;
    boolean desc = descending ^ (mode == app.catalog.SortMode.NAME_DESC || mode == app.catalog.SortMode.DATE_DESC);
    Collections.sort(names, (a, b) -> {
      if (foldersFirst) {
        boolean da = a.endsWith("/"), db = b.endsWith("/");
        if (da != db) return da ? -1 : 1;
      }
      int r = field == app.catalog.SortField.EXT ? compareNames(getExtension(a), getExtension(b), true, true, false) : 0;
      if (r == 0) r = compareNames(a, b, true, ignoreCase, ignoreSpace);
      return desc ? -r : r;
    });
  }

  public static void sortStrings(List<String> items, boolean ignoreCase) {
    if (items != null) Collections.sort(items, (a, b) -> compareNames(a, b, true, ignoreCase, false));
  }

  public static void sortPaths(List<String> paths, boolean ignoreCase) {
    sortStrings(paths, ignoreCase);
  }

  /** Profiles in natural order of their names. */
  public static void sortProfiles(List<RemoteProfile> profiles) {
    if (profiles != null) Collections.sort(profiles, (a, b) -> compareNames(a.getName(), b.getName(), true, true, false));
  }

  public static void sortApps(List<RemoteProfile> profiles) {
    sortProfiles(profiles);
  }

  public static void sortList(List<RemoteProfile> profiles) {
    sortProfiles(profiles);
  }

  //==============================================================================================
  // Characters
  //==============================================================================================

  public static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  public static boolean isNumberChar(char c) {
    return isDigit(c);
  }

  public static boolean isNumericChar(char c) {
    return isDigit(c);
  }

  public static boolean isAlphaChar(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /** A letter, digit or '_' of ASCII. */
  public static boolean isAsciiWord(char c) {
    return isAlphaChar(c) || isDigit(c) || c == '_';
  }

  /** A letter; with anyScript of any script, otherwise ASCII only. */
  public static boolean isLetter(char c, boolean anyScript) {
    return anyScript ? Character.isLetter(c) : isAlphaChar(c);
  }

  /** A letter or digit; with withMarks also a combining mark, '_' or an apostrophe. */
  public static boolean isWordChar(char c, boolean withMarks) {
    if (Character.isLetterOrDigit(c)) return true;
    return withMarks && (c == '_' || c == '\'' || isMark(c, false));
  }

  public static boolean isBlank(char c) {
    return isWhitespace(c) || c == '\u00A0' || c == '\u3000';
  }

  public static boolean isSpaceChar(char c) {
    return isSpaceChar(c, true);
  }

  /** A blank; withWide counts the no-break and ideographic spaces too. */
  public static boolean isSpaceChar(char c, boolean withWide) {
    return isWhitespace(c) || (withWide && (c == '\u00A0' || c == '\u3000'));
  }

  /** A combining mark; withPunctuation also a punctuation mark. */
  public static boolean isMark(char c, boolean withPunctuation) {
    int t = Character.getType(c);
    if (t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK) return true;
    return withPunctuation && isPunctuation(c);
  }

  public static boolean isPunctuation(char c) {
    switch (Character.getType(c)) {
      case Character.CONNECTOR_PUNCTUATION:
      case Character.DASH_PUNCTUATION:
      case Character.START_PUNCTUATION:
      case Character.END_PUNCTUATION:
      case Character.INITIAL_QUOTE_PUNCTUATION:
      case Character.FINAL_QUOTE_PUNCTUATION:
      case Character.OTHER_PUNCTUATION:
        return true;
      default:
        return false;
    }
  }

  public static boolean isSymbol(char c) {
    switch (Character.getType(c)) {
      case Character.MATH_SYMBOL:
      case Character.CURRENCY_SYMBOL:
      case Character.MODIFIER_SYMBOL:
      case Character.OTHER_SYMBOL:
        return true;
      default:
        return false;
    }
  }

  /** Neither a letter, a digit nor a blank. */
  public static boolean isSymbolChar(char c) {
    return !Character.isLetterOrDigit(c) && !isSpaceChar(c, true);
  }

  /** A CJK ideograph; withExtensions also extension A and the compatibility ideographs. */
  public static boolean isHanCharacter(char c, boolean withExtensions) {
    if (c >= '\u4E00' && c <= '\u9FFF') return true;
    return withExtensions && ((c >= '\u3400' && c <= '\u4DBF') || (c >= '\uF900' && c <= '\uFAFF'));
  }

  public static char toUpperCase(char c) {
    return Character.toUpperCase(c);
  }

  public static double hypot(float dx, float dy) {
    return Math.hypot(dx, dy);
  }

  public static double magnitude(float dx, float dy) {
    return Math.hypot(dx, dy);
  }

  public static double angle(float dx, float dy) {
    return angleOf(dx, dy);
  }

  public static double getAngle(float dx, float dy) {
    return angleOf(dx, dy);
  }

  /** First index of value in bytes from start, below end; -1 when absent. */
  public static int indexOf(byte[] bytes, int start, int end, byte value) {
    for (int i = Math.max(0, start); i < Math.min(end, bytes.length); i++) {
      if (bytes[i] == value) return i;
    }
    return -1;
  }

  //==============================================================================================
  // More paths
  //==============================================================================================

  public static String baseName(String path) {
    return getFileName(path);
  }

  public static String fileName(String path) {
    return getFileName(path);
  }

  public static String fileNameOf(String path) {
    return getFileName(path);
  }

  public static String fileNameOnly(String path) {
    return getFileName(path);
  }

  public static String getFileNameOf(String path) {
    return getFileName(path);
  }

  public static String getNameFromPath(String path) {
    return getFileName(path);
  }

  public static String getName(String path) {
    return getFileName(path);
  }

  public static String leafName(String path) {
    return getFileName(path);
  }

  public static String extractFileName(String path) {
    return getFileName(path);
  }

  public static String getDisplayName(String path) {
    return getFileName(path);
  }

  public static String toDisplayName(String path) {
    return decodePath(getFileName(path));
  }

  public static String fileStem(String path) {
    return getBaseName(path);
  }

  /** The extension without its dot, in lower case: "a/b.PNG" gives "png". */
  public static String extensionOf(String path) {
    return fileTypeOf(path);
  }

  /** The path without the extension of its last segment. */
  public static String removeExtension(String path) {
    String p = nonNull(path);
    String ext = getExtension(p);
    if (ext.isEmpty() || getFileName(p).equals(ext)) return p;
    return p.substring(0, p.length() - ext.length());
  }

  public static String stripExtension(String path) {
    return removeExtension(path);
  }

  public static String combine(String dir, String name) {
    return joinPath(dir, name);
  }

  public static String join(String dir, String name) {
    return joinPath(dir, name);
  }

  public static String joinChild(String dir, String name) {
    return joinPath(dir, name);
  }

  public static String dirPath(String path) {
    return getParentPath(path);
  }

  public static String getFolderOf(String path) {
    return getParentPath(path);
  }

  public static String getFolderPath(String path) {
    return getParentPath(path);
  }

  public static String getParent(String path) {
    return getParentPath(path);
  }

  public static String getUpperFolder(String path) {
    return getParentPath(path);
  }

  public static String parentDir(String path) {
    return getParentPath(path);
  }

  public static String toParentPath(String path) {
    return getParentPath(path);
  }

  public static String pathPrefix(String path) {
    return getParentPath(path);
  }

  public static String pathSuffix(String path) {
    return getFileName(path);
  }

  /** A folder path that ends with a slash, for prefix tests and for appending names. */
  public static String toDirectoryPath(String path) {
    return addTrailingSlash(normalizePath(path));
  }

  public static String toDirPath(String path) {
    return toDirectoryPath(path);
  }

  public static String toFolderPath(String path) {
    return toDirectoryPath(path);
  }

  public static String normalizeFolder(String path) {
    return toDirectoryPath(path);
  }

  public static String toBasePath(String path) {
    return toDirectoryPath(path);
  }

  public static String toRemoteParent(String path) {
    return toDirectoryPath(path);
  }

  public static String getPathPrefix(String path) {
    return addTrailingSlash(path);
  }

  public static String withTrailingSlash(String path) {
    return addTrailingSlash(path);
  }

  public static String withoutTrailingSlash(String path) {
    return removeTrailingSlash(path);
  }

  public static String stripTrailingSlash(String path) {
    return removeTrailingSlash(path);
  }

  public static String trimTrailingSlash(String path) {
    return removeTrailingSlash(path);
  }

  public static String trimTrailingSeparators(String path) {
    return removeTrailingSlash(nonNull(path).replace('\\', '/'));
  }

  public static String trimSlash(String path) {
    return removeTrailingSlash(path);
  }

  public static String removePrefix(String s, int length) {
    return substringFrom(s, length);
  }

  /** An absolute path: a leading slash is added when missing. */
  public static String toAbsolute(String path) {
    String p = nonNull(path);
    return p.startsWith("/") || p.contains("://") ? p : "/" + p;
  }

  /** Backslashes become slashes. */
  /** A folder path in slash form, ending with "/" so that a name can follow it. */
  public static String toUnixPath(String path) {
    return addTrailingSlash(nonNull(path).replace('\\', '/'));
  }

  public static String normalize(String path) {
    return normalizePath(path);
  }

  public static String normalizeSlashes(String path) {
    return normalizePath(path);
  }

  public static String normalizeSeparators(String path) {
    return normalizePath(path);
  }

  public static String normalizeKey(String path) {
    return normalizePath(path).toLowerCase(Locale.ROOT);
  }

  public static String trimPath(String path) {
    return normalizePath(path);
  }

  public static String toSafeKey(String path) {
    return normalizePath(path);
  }

  /** The root folder that synchronisation uses for an account; "" without an account. */
  public static String syncRoot(String account) {
    return normalizePath(account);
  }

  public static String sanitize(String name) {
    return sanitizeName(name);
  }

  /** A stored path in the form shown to the user: %XX escapes decoded. */
  public static String toDisplayPath(String path) {
    return decodePath(normalizePath(path));
  }

  public static String toDisplay(String path) {
    return toDisplayPath(path);
  }

  public static String formatName(String path) {
    return toDisplayPath(path);
  }

  public static String formatPath(String path) {
    return toDisplayPath(path);
  }

  public static String toDisplayText(String text) {
    return normalizeText(text);
  }

  public static String toRealPath(String path) {
    return decodeSegment(path);
  }

  public static String toSourcePath(String path) {
    return decodeSegment(path);
  }

  /** The last segment of the path (its file name), URL-encoded. */
  public static String encodeSegment(String path) {
    return Uri.encode(getFileName(nonNull(path)));
  }

  public static boolean samePath(String a, String b, boolean ignoreCase) {
    return pathEquals(a, b, ignoreCase);
  }

  public static boolean isSamePath(String a, String b) {
    return pathEquals(a, b, true);
  }

  public static boolean isSupportedPath(String path, String base) {
    return isUnderPath(path, base);
  }

  /** The name of the volume a path lies on: "/storage/1234-5678/a" gives "1234-5678". */
  public static String getVolumeName(String path) {
    String root = getRootOf(path);
    return root.equals(normalizePath(path)) && root.indexOf('/', 1) < 0 ? "" : getFileName(root);
  }

  /** Whether path names an existing file (or, with allowFolder, folder). */
  public static boolean isValidFile(String path, boolean allowFolder) {
    if (path == null || path.isEmpty()) return false;
    File f = new File(toLocalPath(path));
    return f.isFile() || (allowFolder && f.isDirectory());
  }

  /** Whether the file decodes as an image of at least one pixel. */
  public static boolean isValidImage(String path) {
    if (!isValidFile(path, false)) return false;
    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    android.graphics.BitmapFactory.decodeFile(toLocalPath(path), o);
    return o.outWidth > 0 && o.outHeight > 0;
  }

  /** Normalizes each path of the list, drops repeats (case-insensitive) and, with sort, sorts. */
  public static void normalizeList(List list, boolean sort) {
    if (list == null) return;
    List<String> out = new ArrayList<>();
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (Object o : list) {
      if (o == null) continue;
      String p = normalizePath(o.toString());
      if (!p.isEmpty() && seen.add(p.toLowerCase(Locale.ROOT))) out.add(p);
    }
    if (sort) sortPaths(out, true);
    list.clear();
    list.addAll(out);
  }

  //==============================================================================================
  // Bundles
  //==============================================================================================

  public static void putInt(Bundle b, String key, int value) {
    if (b != null) b.putInt(key, value);
  }

  public static void putString(Bundle b, String key, String value) {
    if (b != null) b.putString(key, value);
  }

  public static void putBoolean(Bundle b, String key, boolean value) {
    if (b != null) b.putBoolean(key, value);
  }

  /** Stores the list's items as strings. */
  public static void putList(Bundle b, String key, List items) {
    if (b == null) return;
    ArrayList<String> list = new ArrayList<>();
    if (items != null) for (Object o : items) list.add(o == null ? "" : o.toString());
    b.putStringArrayList(key, list);
  }

  public static void savePref(Bundle b, String key, String value) {
    putString(b, key, value);
  }

  public static void saveStringPref(Bundle b, String key, String value) {
    putString(b, key, value);
  }

  public static void saveSetting(Bundle b, String key, String value) {
    putString(b, key, value);
  }

  /** The string under key, "" when the bundle or the key is missing. */
  public static String getBundleString(Bundle b, String key) {
    String s = b == null ? null : b.getString(key);
    return s == null ? "" : s;
  }

  public static String getStringValue(Bundle b, String key) {
    return getBundleString(b, key);
  }

  public static String getExtraString(android.content.Intent intent, String key) {
    String s = intent == null ? null : intent.getStringExtra(key);
    return s == null ? "" : s;
  }

  public static int getInt(Bundle b, String key) {
    return b == null ? 0 : b.getInt(key, 0);
  }

  public static int getIntValue(Bundle b, String key) {
    return getInt(b, key);
  }

  public static boolean getBooleanValue(Bundle b, String key) {
    return b != null && b.getBoolean(key, false);
  }

  public static List<String> getBundleList(Bundle b, String key) {
    return getStringList(b, key);
  }

  public static List<String> getListExtra(Bundle b, String key) {
    return getStringList(b, key);
  }

  public static List<String> getList(Bundle b, String key) {
    return getStringList(b, key);
  }

  public static List<String> getListValue(Bundle b, String key) {
    return getStringList(b, key);
  }

  public static List<String> readStringList(Bundle b, String key) {
    return getStringList(b, key);
  }

  //==============================================================================================
  // More messages
  //==============================================================================================

  public static boolean sendBundle(Handler handler, int what, Bundle data) {
    return sendMessage(handler, what, data);
  }

  public static boolean sendEmptyMessage(Handler handler, int what) {
    return sendMessage(handler, what);
  }

  public static boolean postDelayed(Handler handler, int what, int delayMs) {
    return sendMessageDelayed(handler, what, delayMs);
  }

  public static boolean sendMessageWithData(Handler handler, int what, String key, String value) {
    return sendMessage(handler, what, key, value);
  }

  public static boolean sendMessageWithText(Handler handler, int what, String text) {
    return sendMessage(handler, what, 0L, toBundle(text));
  }

  /** Sends the list's items as strings under "list". */
  public static boolean sendListMessage(Handler handler, int what, List items) {
    Bundle b = new Bundle();
    putList(b, "list", items);
    return sendMessage(handler, what, b);
  }

  public static boolean postListMessage(Handler handler, int what, List items) {
    return sendListMessage(handler, what, items);
  }

  public static boolean showMessage(Handler handler, int what) {
    return sendMessage(handler, what);
  }

  //==============================================================================================
  // More resources
  //==============================================================================================

  public static String getStringById(Context context, int id) {
    return getResourceString(context, id);
  }

  public static String getStringResource(Context context, int id) {
    return getResourceString(context, id);
  }

  public static String getAppString(Context context, int id) {
    return getResourceString(context, id);
  }

  public static List<String> getStringArray(Context context, int id) {
    return getStringList(context, id);
  }

  public static List<String> getArrayList(Context context, int id) {
    return getStringList(context, id);
  }

  public static List<String> getTextArray(Context context, int id) {
    return getStringList(context, id);
  }

  /** Item index of a string array; "" when the index lies outside it. */
  public static String getArrayItem(Context context, int arrayId, int index) {
    List<String> items = getStringList(context, arrayId);
    return index >= 0 && index < items.size() ? items.get(index) : "";
  }

  public static String getStringArrayItem(Context context, int arrayId, int index) {
    return getArrayItem(context, arrayId, index);
  }

  public static String getPluralString(Context context, int arrayId, int index) {
    return getArrayItem(context, arrayId, index);
  }

  public static String formatRes(Context context, int arrayId, int index) {
    return getArrayItem(context, arrayId, index);
  }

  public static int getColor(Context context, int id) {
    try {
      return context.getColor(id);
    } catch (Exception e) {
      return 0;
    }
  }

  public static String getColorHex(Context context, int id) {
    return getResourceString(context, id);
  }

  /** A colour attribute of the context's theme as "#AARRGGBB"; "" when the theme has none. */
  public static String getThemeColor(Context context, int attr) {
    TypedValue tv = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, tv, true)) return "";
    if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) return String.format("#%08X", tv.data);
    if (tv.resourceId != 0) return getResourceString(context, tv.resourceId);
    return "";
  }

  /** A dimension resource in whole pixels. */
  public static int getDimensionPx(Context context, int id) {
    try {
      return context.getResources().getDimensionPixelSize(id);
    } catch (Exception e) {
      return 0;
    }
  }

  public static int getDimension(Context context, int id) {
    return getDimensionPx(context, id);
  }

  public static int getDimensionPixel(Context context, int id) {
    return getDimensionPx(context, id);
  }

  public static int getDimensionPixels(Context context, int id) {
    return getDimensionPx(context, id);
  }

  public static int getDimenPixels(Context context, int id) {
    return getDimensionPx(context, id);
  }

  public static int getDimensionSize(Context context, int id) {
    return getDimensionPx(context, id);
  }

  public static float applyDimension(Context context, int unit, float value) {
    return toScaledSize(context, unit, value);
  }

  public static android.graphics.drawable.Drawable getDrawable(Context context, int id) {
    try {
      return context.getDrawable(id);
    } catch (Exception e) {
      return null;
    }
  }

  /** The language's name in the user's language; fallbackId's text when the code is empty. */
  public static String getLanguageName(Context context, String code, int fallbackId) {
    if (code == null || code.trim().isEmpty()) return fallbackId != 0 ? getResourceString(context, fallbackId) : "";
    Locale l = Locale.forLanguageTag(code.trim().replace('_', '-'));
    String name = l.getDisplayName();
    return name.isEmpty() ? code : name;
  }

  public static String getLanguageLabel(Context context, String code, int fallbackId) {
    return getLanguageName(context, code, fallbackId);
  }

  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  public static android.graphics.drawable.Drawable getAppIcon(Context context, String packageName) {
    try {
      return context.getPackageManager().getApplicationIcon(packageName);
    } catch (Exception e) {
      return null;
    }
  }

  /** The icon of the app in an APK file. */
  public static android.graphics.drawable.Drawable loadDrawable(Context context, String apkPath) {
    try {
      android.content.pm.PackageManager pm = context.getPackageManager();
      android.content.pm.PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
      if (info == null || info.applicationInfo == null) return null;
      info.applicationInfo.sourceDir = apkPath;
      info.applicationInfo.publicSourceDir = apkPath;
      return info.applicationInfo.loadIcon(pm);
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean isDebugMode(Context context) {
    return isDebugBuild(context);
  }

  /** Ads run in test mode in debuggable builds. */
  public static boolean isTestMode() {
    return isDebugBuild(ContextHolder.getContext());
  }

  public static boolean isTestDeviceEnabled(Context context) {
    return isDebugBuild(context);
  }

  /** Whether the device has the services the ads SDK needs installed. */
  public static boolean isAdsSdkReady(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  //==============================================================================================
  // Text views
  //==============================================================================================

  public static void setText(View view, CharSequence text) {
    if (view instanceof TextView) ((TextView) view).setText(text == null ? "" : text);
  }

  /** With selectEnd the cursor of an edit field goes to the end of the text. */
  public static void setText(TextView view, String text, boolean selectEnd) {
    setText(view, text);
    if (selectEnd && view instanceof android.widget.EditText) ((android.widget.EditText) view).setSelection(view.getText().length());
  }

  public static void setTextSafe(View view, String text) {
    setText(view, text);
  }

  public static void setTextSafely(View view, String text) {
    setText(view, text);
  }

  public static void setTextValue(View view, String text) {
    setText(view, text);
  }

  public static void setTextView(View view, String text) {
    setText(view, text);
  }

  public static void setEditText(View view, String text) {
    setText(view, text);
  }

  public static void setEditText(TextView view, String text, boolean selectEnd) {
    setText(view, text, selectEnd);
  }

  /** An id that names no string (the archive folder picker is handed a style) leaves the view's text. */
  public static void setTextResource(View view, int id) {
    try {
      setTextRes(view, id);
    } catch (android.content.res.Resources.NotFoundException e) {
    }
  }

  public static void setViewLabel(View view, int id) {
    setTextRes(view, id);
  }

  public static String getText(TextView view) {
    return view == null ? "" : view.getText().toString();
  }

  public static void clearText(TextView view) {
    setText(view, "");
  }

  public static void clearField(TextView view) {
    setText(view, "");
  }

  public static void clearEditText(View view) {
    setText(view, "");
  }

  /** The view with id under root shows item index of the string array arrayId. */
  public static void setArrayText(View root, int id, int arrayId, int index) {
    if (root == null) return;
    View v = root.getId() == id ? root : root.findViewById(id);
    if (v != null) setText(v, getArrayItem(root.getContext(), arrayId, index));
  }

  public static void setArrayTextById(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  public static void setOptionLabel(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  public static void showArrayItem(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  public static void setupSettingRow(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  public static void setSelectedItem(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  /** The view with id in the activity shows item index of the string array. */
  public static void setArrayItemText(Context context, int id, int arrayId, int index) {
    Activity a = ContextHolder.getActivity();
    if (context instanceof Activity) a = (Activity) context;
    if (a != null) setText(a.findViewById(id), getArrayItem(context, arrayId, index));
  }

  /** The view shows item index of the string array. */
  public static void setTextFromArray(Context context, View view, int arrayId, int index) {
    setText(view, getArrayItem(context, arrayId, index));
  }

  public static void setCaption(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setChoiceText(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void updateLabel(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setSelectionText(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setFontLabel(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setListText(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setupPickerView(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void populateList(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void setArrayItem(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void applyIconStyle(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  public static void tintIcon(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  /** The view shows the item of the string array whose text is value, or value itself. */
  public static void updateSelectionLabel(Context context, View view, int arrayId, String value) {
    for (String item : getStringList(context, arrayId)) {
      if (item.equalsIgnoreCase(value)) {
        setText(view, item);
        return;
      }
    }
    setText(view, value);
  }

  /** The view shows item index of the list. */
  public static void updateTabBar(Context context, TextView view, List items, int index) {
    if (items != null && index >= 0 && index < items.size()) setText(view, String.valueOf(items.get(index)));
  }

  public static void setupSpinner(Context context, TextView view, List items, int index) {
    updateTabBar(context, view, items, index);
  }

  /** Buttons of the tab row: child i of the group with id shows item i; index is selected. */
  public static void setTabItems(View root, int id, List<String> items, int index) {
    View v = root == null ? null : root.findViewById(id);
    if (!(v instanceof ViewGroup)) return;
    ViewGroup g = (ViewGroup) v;
    for (int i = 0; i < g.getChildCount(); i++) {
      View child = g.getChildAt(i);
      if (items != null && i < items.size()) setText(child, items.get(i));
      child.setSelected(i == index);
    }
  }

  public static void setTextColorAll(View root, int color) {
    setChildTextColors(root, color);
  }

  /** Every text view in the tree under root gets color. */
  public static void setChildTextColors(View root, int color) {
    setTextColor(root, color);
    for (View v : getAllChildren(root)) setTextColor(v, color);
  }

  public static void applyTextColor(View view, int color) {
    setChildTextColors(view, color);
  }

  public static void setViewTextColor(View view, int color) {
    setTextColor(view, color);
  }

  public static void setColor(View view, int color) {
    setTextColor(view, color);
  }

  public static void setHintColor(TextView view, int color) {
    if (view != null) view.setHintTextColor(color);
  }

  public static void setShadow(TextView view, float radius, float dx, float dy, int color) {
    if (view != null) view.setShadowLayer(radius, dx, dy, color);
  }

  public static void setTextScale(TextView view, float scale) {
    scaleTextSize(view, scale);
  }

  public static void setAlignment(View view, int alignment) {
    if (view != null) view.setTextAlignment(alignment);
  }

  public static void setTooltip(View view, int id) {
    if (view != null) view.setTooltipText(getResourceString(view.getContext(), id));
  }

  public static void setTooltip(View view, String text) {
    if (view != null) view.setTooltipText(text);
  }

  public static void setTooltipRes(View view, int id) {
    setTooltip(view, id);
  }

  public static void setTooltipResId(View view, int id) {
    setTooltip(view, id);
  }

  public static void setTooltipText(View view, int id) {
    setTooltip(view, id);
  }

  /** The content description read out for the view. */
  public static void setDescription(View view, int id) {
    if (view != null) view.setContentDescription(getResourceString(view.getContext(), id));
  }

  public static void setDescription(View view, String text) {
    if (view != null) view.setContentDescription(text);
  }

  public static void setDescriptionRes(View view, int id) {
    setDescription(view, id);
  }

  /** A start-side compound drawable for the text view. */
  public static void setStartIcon(TextView view, int id) {
    if (view != null) view.setCompoundDrawablesRelativeWithIntrinsicBounds(id, 0, 0, 0);
  }

  /** A drawable: the image of an image view, the start drawable of a text view. */
  public static void setDrawable(View view, int id) {
    if (view instanceof ImageView) ((ImageView) view).setImageResource(id);
    else if (view instanceof TextView) setStartIcon((TextView) view, id);
  }

  public static void showKeyboard(Context context, View view) {
    if (view == null) return;
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void hideKeyboardFrom(View view) {
    hideKeyboard(view);
  }

  public static void hideSoftInput(View view) {
    hideKeyboard(view);
  }

  public static void clearFocus(View view) {
    if (view == null) return;
    view.clearFocus();
    hideKeyboard(view);
  }

  public static void clearFocus(Activity activity) {
    View v = activity == null ? null : activity.getCurrentFocus();
    clearFocus(v);
  }

  public static void prepareOpen(Activity activity) {
    clearFocus(activity);
  }

  //==============================================================================================
  // View state
  //==============================================================================================

  public static void show(View view) {
    setVisible(view, true);
  }

  public static void setShown(View view, boolean shown) {
    setVisible(view, shown);
  }

  public static void setViewVisible(View view, boolean visible) {
    setVisible(view, visible);
  }

  public static void setVisibleFlag(View view, boolean visible) {
    setVisible(view, visible);
  }

  public static void setVisibleIf(View view, boolean visible) {
    setVisible(view, visible);
  }

  public static void setVisibleState(View view, boolean visible) {
    setVisible(view, visible);
  }

  public static void setPanelVisible(View view, boolean visible) {
    setVisible(view, visible);
  }

  public static void setViewVisibility(View view, int visibility) {
    if (view != null) view.setVisibility(visibility);
  }

  public static void showTextView(View view) {
    setVisible(view, true);
  }

  public static void showContent(View view) {
    setVisible(view, true);
  }

  /** Hides the view; true when it was shown before. */
  public static boolean setGone(View view) {
    return hide(view);
  }

  public static boolean isShown(View view) {
    return isVisible(view);
  }

  public static boolean isViewVisible(View view) {
    return isVisible(view);
  }

  public static boolean isVisibleView(View view) {
    return isVisible(view);
  }

  public static void setEnabled(View view, boolean enabled) {
    if (view != null) view.setEnabled(enabled);
  }

  public static void setViewEnabled(View view, boolean enabled) {
    setEnabledState(view, enabled);
  }

  public static void setClickable(View view, boolean clickable) {
    if (view != null) view.setClickable(clickable);
  }

  public static void setFocusable(View view, boolean focusable) {
    if (view != null) view.setFocusable(focusable);
  }

  public static void setSelected(View view, boolean selected) {
    setViewSelected(view, selected);
  }

  public static void setSelectedState(View view, boolean selected) {
    setViewSelected(view, selected);
  }

  public static boolean isViewSelected(View view) {
    return view != null && view.isSelected();
  }

  public static void setActivated(View view, boolean activated) {
    if (view != null) view.setActivated(activated);
  }

  public static void setChecked(View view, boolean checked) {
    if (view instanceof android.widget.CompoundButton) ((android.widget.CompoundButton) view).setChecked(checked);
  }

  public static void setViewAlpha(View view, float alpha) {
    setAlpha(view, alpha);
  }

  public static void setGroupAlpha(View view, float alpha) {
    setAlpha(view, alpha);
  }

  public static void setProgress(View view, int progress) {
    if (view instanceof android.widget.ProgressBar) ((android.widget.ProgressBar) view).setProgress(progress);
  }

  public static void setSpinnerSelection(View view, int index) {
    if (view instanceof android.widget.AdapterView && index >= 0) ((android.widget.AdapterView<?>) view).setSelection(index);
  }

  /** Lays the progress bar out from right to left, or left to right. */
  public static void setRtl(View view, boolean rtl) {
    if (view != null) view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
  }

  public static void setPaddingAll(View view, int padding) {
    setPadding(view, padding, padding, padding, padding);
  }

  public static void applyPadding(View view, int left, int top, int right, int bottom) {
    setPadding(view, left, top, right, bottom);
  }

  public static void setImagePadding(View view, int padding) {
    setPaddingAll(view, padding);
  }

  public static void setLayoutWidth(View view, int width) {
    if (view == null || view.getLayoutParams() == null) return;
    view.getLayoutParams().width = width;
    view.requestLayout();
  }

  public static void setLayoutSize(View view, int size) {
    if (view == null || view.getLayoutParams() == null) return;
    view.getLayoutParams().width = size;
    view.getLayoutParams().height = size == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : size;
    view.requestLayout();
  }

  public static void layoutView(View view) {
    if (view != null) view.requestLayout();
  }

  public static void resetLayout(View view) {
    if (view == null) return;
    view.setTranslationX(0);
    view.setTranslationY(0);
    view.requestLayout();
  }

  /** Shows the content again once the lock is passed. */
  public static void removeLockView(ViewGroup root) {
    setVisible(root, true);
  }

  public static void setBgColor(View view, int color) {
    setBackgroundColor(view, color);
  }

  public static void setBackgroundColorRes(View view, int id) {
    if (view != null) view.setBackgroundColor(getColor(view.getContext(), id));
  }

  public static void setBackgroundDrawable(View view, int id) {
    setBackgroundRes(view, id);
  }

  public static void setViewBackground(View view, int id) {
    setBackgroundRes(view, id);
  }

  /** The selected or normal background drawable, by the selected state. */
  public static void setStateBackground(View view, int selectedId, int normalId, boolean selected) {
    setBackgroundRes(view, selected ? selectedId : normalId);
    setViewSelected(view, selected);
  }

  public static void setBackgroundTint(View view, int color) {
    if (view != null) view.setBackgroundTintList(ColorStateList.valueOf(color));
  }

  public static void setTintColor(View view, int color) {
    if (view instanceof ImageView) setTint((ImageView) view, color);
    else setBackgroundTint(view, color);
  }

  /** Sections that fold: the group is shown or hidden, the arrow icon turns with it. */
  public static void setSectionExpanded(View group, ImageView icon, boolean expanded) {
    setVisible(group, expanded);
    if (icon != null) icon.setRotation(expanded ? 180f : 0f);
  }

  public static void setExpanded(View group, ImageView icon, boolean expanded) {
    setSectionExpanded(group, icon, expanded);
  }

  public static void setGroupVisible(View group, ImageView icon, boolean expanded) {
    setSectionExpanded(group, icon, expanded);
  }

  public static void toggleSection(View group, ImageView icon) {
    setSectionExpanded(group, icon, !isVisible(group));
  }

  public static void toggleExpanded(View group, ImageView icon) {
    toggleSection(group, icon);
  }

  public static void toggleVisibility(View group, ImageView icon) {
    toggleSection(group, icon);
  }

  public static List<View> getChildViews(View root) {
    return getAllChildren(root);
  }

  public static List<View> getAllChildViews(View root) {
    return getAllChildren(root);
  }

  public static void collectChildViews(List<View> list, View root) {
    collectChildren(list, root);
  }

  public static View findContentView(Activity activity) {
    return activity == null ? null : activity.findViewById(android.R.id.content);
  }

  //==============================================================================================
  // Images and tints
  //==============================================================================================

  public static void setImage(ImageView view, int id) {
    setImageResource(view, id);
  }

  public static void setImageRes(ImageView view, int id) {
    setImageResource(view, id);
  }

  public static void setIcon(ImageView view, int id) {
    setImageResource(view, id);
  }

  public static void setIconRes(ImageView view, int id) {
    setImageResource(view, id);
  }

  public static void setIconResource(ImageView view, int id) {
    setImageResource(view, id);
  }

  /** The bitmap, with a content description. */
  public static void setImageBitmap(ImageView view, android.graphics.Bitmap bitmap, String description) {
    if (view == null) return;
    view.setImageBitmap(bitmap);
    view.setContentDescription(description);
  }

  public static void setScaleType(ImageView view, ImageView.ScaleType type) {
    if (view != null && type != null) view.setScaleType(type);
  }

  public static void setImageScaleType(ImageView view, ImageView.ScaleType type) {
    setScaleType(view, type);
  }

  /** A cleared image with the given padding, ready for a thumbnail. */
  public static void initImageView(ImageView view, int padding) {
    if (view == null) return;
    view.setImageDrawable(null);
    setPaddingAll(view, padding);
  }

  public static String getTag(View view) {
    Object tag = view == null ? null : view.getTag();
    return tag == null ? "" : tag.toString();
  }

  public static void setTag(View view, String tag) {
    if (view != null) view.setTag(tag);
  }

  /** Tints the icon for its background: white on dark, black on light. */
  public static void setTintEnabled(ImageView view, boolean lightBackground) {
    setTint(view, lightBackground ? 0xFF000000 : 0xFFFFFFFF);
  }

  /** Dark (black) icons for the callers' dark flag, the white dialog or light background, else white. */
  public static void applyTint(ImageView view, boolean dark) {
    setTint(view, dark ? 0xFF000000 : 0xFFFFFFFF);
  }

  public static void applyTint(ImageView view, int color) {
    setTint(view, color);
  }

  public static void applyIconTint(ImageView view, boolean dark) {
    applyTint(view, dark);
  }

  public static void applyNightTint(ImageView view, boolean night) {
    tintImage(view, night);
  }

  public static void applyNightMode(ImageView view, boolean night) {
    tintImage(view, night);
  }

  public static void setNightIcon(ImageView view, boolean night) {
    tintImage(view, night);
  }

  public static void setButtonTint(ImageView view, boolean dark) {
    applyTint(view, dark);
  }

  /** Tinted with the accent colour of the theme, or untinted. */
  public static void setTinted(ImageView view, boolean tinted) {
    if (view == null) return;
    if (!tinted) {
      setTint(view, 0);
      return;
    }
    String c = getThemeColor(view.getContext(), android.R.attr.colorAccent);
    setTint(view, c.isEmpty() ? 0 : android.graphics.Color.parseColor(c));
  }

  public static void setDefaultTint(ImageView view, boolean tinted) {
    setTinted(view, tinted);
  }

  public static void setColorFilter(ImageView view, int color) {
    if (view != null) view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
  }

  public static void setHighlightColor(ImageView view, int color) {
    setColorFilter(view, color);
  }

  public static void setIconTint(ImageView view, int color) {
    setTint(view, color);
  }

  public static void setColorTint(ImageView view, int color) {
    setTint(view, color);
  }

  /** Inverts the image's colours (negative), or shows them as they are. */
  public static void setInvertColor(ImageView view, boolean invert) {
    if (view == null) return;
    if (!invert) {
      view.clearColorFilter();
      return;
    }
    view.setColorFilter(new android.graphics.ColorMatrixColorFilter(new float[] {
        -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}));
  }

  //==============================================================================================
  // Popups and dialogs
  //==============================================================================================

  public static android.widget.PopupMenu createPopupMenu(View anchor) {
    return new android.widget.PopupMenu(anchor.getContext(), anchor);
  }

  public static android.widget.PopupMenu getPopupMenu(View anchor) {
    return createPopupMenu(anchor);
  }

  /** A popup under anchor with one row per item; a pick calls callback with its row. */
  public static void showPopupMenu(View anchor, List items, SelectionCallback callback) {
    if (anchor == null || items == null) return;
    android.widget.PopupMenu popup = createPopupMenu(anchor);
    for (int i = 0; i < items.size(); i++) popup.getMenu().add(0, i, i, String.valueOf(items.get(i)));
    popup.setOnMenuItemClickListener(item -> callback != null && callback.onSelected(item.getItemId()));
    popup.show();
  }

  public static void showPopupMenu(View anchor, int arrayId, SelectionCallback callback) {
    if (anchor != null) showPopupMenu(anchor, getStringList(anchor.getContext(), arrayId), callback);
  }

  public static void showArrayMenu(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showArrayPicker(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showArrayPopup(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showArrayPopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showChoicePopup(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showChoicePopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showResourcePopup(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showSelectionPicker(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showSelectionPopup(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showSelectionPopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showPickerRes(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void setupSelector(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showListPopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  /** The list popup with an icon and background of the rows' own. */
  public static void showListPopup(View anchor, List items, int iconId, int backgroundId, SelectionCallback callback) {
    if (anchor == null || items == null) return;
    android.widget.PopupMenu popup = createPopupMenu(anchor);
    for (int i = 0; i < items.size(); i++) {
      android.view.MenuItem item = popup.getMenu().add(0, i, i, String.valueOf(items.get(i)));
      if (iconId != 0) item.setIcon(iconId);
    }
    popup.setOnMenuItemClickListener(item -> callback != null && callback.onSelected(item.getItemId()));
    popup.show();
  }

  public static void showListMenu(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showPicker(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showPopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showPopupList(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showSelectionMenu(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void setupPopup(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  public static void showListDialog(View anchor, List items, SelectionCallback callback) {
    showPopupMenu(anchor, items, callback);
  }

  /** A menu row: item index of the string array. */
  public static String createMenuItem(Context context, int arrayId, int index) {
    return getArrayItem(context, arrayId, index);
  }

  /** Shows text in a short message at the bottom of the screen. */
  public static void showToast(Context context, String text) {
    if (context != null && text != null && !text.isEmpty()) android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
  }

  public static void showMessage(Context context, int id) {
    showToast(context, getResourceString(context, id));
  }

  /** A dialog with the message and an OK button. */
  public static void showMessageDialog(Context context, int id) {
    new android.app.AlertDialog.Builder(context).setMessage(getResourceString(context, id)).setPositiveButton(android.R.string.ok, null).show();
  }

  public static void showHelpDialog(Context context, int id) {
    showMessageDialog(context, id);
  }

  public static void dismissLoading(Activity activity) {
    ErrorLogger.hide();
  }

  public static void dismissPending(Activity activity) {
    ErrorLogger.hide();
  }

  public static void hideProgress(Activity activity) {
    ErrorLogger.hide();
  }

  /** Plays the animation resource on the view. */
  public static void startAnimation(View view, int animId) {
    if (view != null) view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animId));
  }

  //==============================================================================================
  // Intents
  //==============================================================================================

  private static boolean startActivity(Context context, android.content.Intent intent) {
    try {
      if (!(context instanceof Activity)) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Opens the web address in a browser. */
  public static boolean openUrl(Context context, String url) {
    if (url == null || url.isEmpty()) return false;
    return startActivity(context, new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
  }

  public static boolean openUrl(Context context, int id) {
    return openUrl(context, getResourceString(context, id));
  }

  public static boolean openLink(Context context, String url) {
    return openUrl(context, url);
  }

  public static boolean openStoreListing(Context context, String packageName) {
    return openUrl(context, "market://details?id=" + packageName) || openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
  }

  /** Searches text with the web address of the string id, "%s" standing for the text. */
  public static boolean openExternalSearch(Context context, int id, String text) {
    String url = getResourceString(context, id);
    if (url.isEmpty()) return false;
    String q = Uri.encode(nonNull(text));
    return openUrl(context, url.contains("%s") ? url.replace("%s", q) : url + q);
  }

  /** Hands text to a translating app; withChooser lets the user pick it. */
  public static boolean translateText(Context context, String text, boolean withChooser) {
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, text);
    intent.putExtra(android.content.Intent.EXTRA_PROCESS_TEXT_READONLY, true);
    return startActivity(context, withChooser ? android.content.Intent.createChooser(intent, null) : intent);
  }

  public static boolean sendEmail(Context context, String address) {
    return startActivity(context, new android.content.Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
  }

  public static boolean launchApp(Context context, String packageName) {
    android.content.Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    return intent != null && startActivity(context, intent);
  }

  private static Uri fileUri(String path) {
    String p = nonNull(path);
    return p.contains("://") ? Uri.parse(p) : Uri.fromFile(new File(p));
  }

  private static String mimeOf(String path) {
    String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileTypeOf(path));
    return mime == null ? "*/*" : mime;
  }

  /** Opens the file in another app that views its type. */
  public static boolean openExternal(Context context, String path) {
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
    intent.setDataAndType(fileUri(path), mimeOf(path));
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return startActivity(context, intent);
  }

  public static boolean openFile(Context context, String path) {
    return openExternal(context, path);
  }

  /** Offers the file to other apps, with a chooser titled title. */
  public static boolean showShareDialog(Context context, String title, String message, String path) {
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
    intent.setType(mimeOf(path));
    intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri(path));
    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return startActivity(context, android.content.Intent.createChooser(intent, title));
  }

  public static boolean startWallpaperChooser(Context context, Uri uri) {
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_ATTACH_DATA);
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("mimeType", "image/*");
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return startActivity(context, android.content.Intent.createChooser(intent, null));
  }

  /** Whether a service of the class runs in this app. */
  public static boolean isServiceRunning(Context context, Class<?> service) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return false;
    for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
      if (service.getName().equals(info.service.getClassName())) return true;
    }
    return false;
  }

  /**
   * True when the screen can no longer be used (no activity, or it is finishing or destroyed):
   * the list pages then skip navigating and reloading.
   */
  public static boolean hasAccess(Context context) {
    return !(context instanceof Activity) || !isActivityValid((Activity) context);
  }

  /** The persisted storage-access grant for the volume, "" when the user gave none. */
  public static String findSavedPath(Context context, String volumeId, String path) {
    if (volumeId == null || volumeId.isEmpty()) return "";
    for (android.content.UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
      String uri = p.getUri().toString();
      if (decodePath(uri).contains(volumeId)) return uri;
    }
    return "";
  }

  public static String resolveSdPath(Context context, String volumeId, String path) {
    return findSavedPath(context, volumeId, path);
  }

  public static boolean isNetworkAvailable(Context context) {
    return isConnected(context);
  }

  public static boolean isWifiConnected(Context context) {
    return isWifiAvailable(context);
  }

  //==============================================================================================
  // Screen
  //==============================================================================================

  public static boolean isActivityAlive(Activity activity) {
    return isActivityValid(activity);
  }

  public static boolean isLandscape(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static boolean isPortrait(Context context) {
    return !isLandscape(context);
  }

  public static boolean isTablet(Context context) {
    return isLargeScreen(context);
  }

  /** The screen's width is at least ratio times its height. */
  public static boolean isWideAspect(Context context, float ratio) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return dm.heightPixels > 0 && dm.widthPixels >= dm.heightPixels * ratio;
  }

  /** Wide: landscape, or a screen at least 600dp wide. */
  public static boolean isWideScreen(Context context) {
    return isLandscape(context) || context.getResources().getConfiguration().screenWidthDp >= 600;
  }

  public static boolean isRtlLayout(Context context) {
    return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  public static boolean isDarkTheme(Context context) {
    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  public static boolean isFullScreen(Activity activity) {
    return !hasStatusBar(activity);
  }

  public static boolean isFullscreen(Activity activity) {
    return isFullScreen(activity);
  }

  public static Point getScreenSize(Context context) {
    return getDisplaySize(context);
  }

  public static DisplayMetrics getDisplayMetrics(Context context) {
    return context.getResources().getDisplayMetrics();
  }

  public static void updateScreenSize(Context context) {
    getDisplaySize(context);
  }

  public static void refreshDisplayInfo(Activity activity) {
    updateWindow(activity);
  }

  public static int getStatusBarHeight(Context context) {
    int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
  }

  /** Height of the top bar: the status bar's, as the bars are laid out under it. */
  public static int getTopBarHeight(Activity activity) {
    return hasStatusBar(activity) ? getStatusBarHeight(activity) : 0;
  }

  /** Views keep clear of the system bars and cutout: their insets become padding. */
  public static void applyStandardInset(View view) {
    if (view == null) return;
    view.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      v.setPadding(i.left, i.top, i.right, i.bottom);
      return insets;
    });
    view.requestApplyInsets();
  }

  public static void applyNotchInset(View view) {
    applyStandardInset(view);
  }

  public static void setupWindowInsets(Activity activity) {
    if (activity != null) applyStandardInset(activity.findViewById(android.R.id.content));
  }

  /** The window leaves full screen and shows its bars again. */
  public static void restoreWindow(Activity activity) {
    setFullScreen(activity, false, false, false);
  }

  public static void setupWindow(Activity activity) {
    prepareLayout(activity);
    updateWindow(activity);
  }

  public static void updateSystemUi(Activity activity) {
    updateWindow(activity);
  }

  //==============================================================================================
  // Styles
  //==============================================================================================

  public static String formatFileSize(long size) {
    return formatSize(size);
  }

  public static String substringOf(CharSequence s, int start, int end) {
    return substring(s == null ? null : s.toString(), start, end);
  }

  private static ColorStateList accent(View view) {
    String c = getThemeColor(view.getContext(), android.R.attr.colorAccent);
    return c.isEmpty() ? null : ColorStateList.valueOf(android.graphics.Color.parseColor(c));
  }

  /** Check marks in the theme's accent colour. */
  public static void applyCheckStyle(android.widget.CompoundButton button) {
    if (button != null) button.setButtonTintList(accent(button));
  }

  public static void styleRadioButton(android.widget.CompoundButton button) {
    applyCheckStyle(button);
  }

  /** Buttons filled with the theme's accent colour. */
  public static void styleActionButton(View button) {
    if (button != null) button.setBackgroundTintList(accent(button));
  }

  public static void applyFabStyle(View button) {
    styleActionButton(button);
  }

  /** Text in the theme's primary text colour. */
  public static void applyViewStyle(View view) {
    if (!(view instanceof TextView)) return;
    android.content.res.TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
    if (a.hasValue(0)) ((TextView) view).setTextColor(a.getColorStateList(0));
    a.recycle();
  }

  public static void prepareView(View view) {
    applyViewStyle(view);
  }

  public static void applyStyle(View view) {
    applyViewStyle(view);
  }

  /** The menu is laid out above the content. */
  public static void prepareMenu(View menu) {
    if (menu == null) return;
    menu.bringToFront();
    menu.requestLayout();
  }

  /** Entries as their records, which BookEntry.parse reads back. */
  public static List<String> toPathList(List entries) {
    List<String> list = new ArrayList<>();
    if (entries != null) for (Object o : entries) if (o != null) list.add(o.toString());
    return list;
  }

  public static List<String> fromBookEntries(List entries) {
    return toPathList(entries);
  }

  public static void applyScale(ImageView view, float scale) {
    if (view == null) return;
    view.setScaleX(scale);
    view.setScaleY(scale);
  }

  /** True while a phone call holds the audio (in-call or communication mode): no speech then. */
  public static boolean isSpeechBlocked() {
    android.content.Context context = ContextHolder.getContext();
    if (context == null) return false;
    android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    if (am == null) return false;
    int mode = am.getMode();
    return mode == android.media.AudioManager.MODE_IN_CALL || mode == android.media.AudioManager.MODE_IN_COMMUNICATION;
  }

  /** Number of letters and digits in the text, control records left out: 0 means nothing to say. */
  public static int getTextLength(app.prefs.TextBuilder text) {
    int count = 0;
    for (int i = 0; i < text.size(); i++) {
      if (html.ControlCodes.hasStartMarker(text.chars, i, text.size())) { i += 39; continue; }
      if (Character.isLetterOrDigit(text.chars[i])) count++;
    }
    return count;
  }

  /** Fills out with the text to speak: source without its 40-char control records; returns it. */
  public static String buildSpeechText(app.prefs.TextBuilder out, app.prefs.TextBuilder source) {
    out.reset();
    for (int i = 0; i < source.size(); i++) {
      if (html.ControlCodes.hasStartMarker(source.chars, i, source.size())) { i += 39; out.appendChar(' '); continue; }
      out.appendChar(source.chars[i]);
    }
    return out.asString();
  }

  //==============================================================================================
  // Text buffers (with app.prefs.TextBuilder, app.catalog.AssetText)
  //==============================================================================================

  /** The fields of a record separated by the char separator, at most max of them. */
  public static List<String> splitFields(app.prefs.TextBuilder scratch, String record, int separator, int max) {
    List<String> fields = new ArrayList<>();
    if (record == null) return fields;
    int start = 0;
    for (int i = 0; i < record.length() && fields.size() < max - 1; i++) {
      if (record.charAt(i) == (char) separator) {
        fields.add(record.substring(start, i));
        start = i + 1;
      }
    }
    fields.add(record.substring(start));
    return fields;
  }

  /** Reads the asset file in the user's language ("ko/name"), else the plain one, into text. */
  public static boolean hasLocalizedFile(Context context, app.prefs.TextBuilder text, String name) {
    String lang = Locale.getDefault().getLanguage();
    if (!lang.isEmpty() && app.catalog.AssetText.decodeAssetInto(context, lang + "/" + name, text)) return true;
    return app.catalog.AssetText.decodeAssetInto(context, name, text);
  }

  //==============================================================================================
  // Book entries (with app.catalog.BookEntry, app.remote.StoragePaths)
  //==============================================================================================

  public static List<app.catalog.BookEntry> toBookEntries(List paths) {
    List<app.catalog.BookEntry> list = new ArrayList<>();
    if (paths == null) return list;
    for (Object o : paths) {
      app.catalog.BookEntry e = o == null ? null : app.catalog.BookEntry.parse(o.toString());
      if (e != null) list.add(e);
    }
    return list;
  }

  /** Gives the entry the signature of its file when it has no thumb key yet. */
  public static void ensureThumbKey(Context context, app.catalog.BookEntry entry) {
    if (entry == null || !entry.getResolvedThumbKey().isEmpty()) return;
    entry.setThumbKey(buildThumbKey(context, StoragePaths.resolveAbsolute(context, entry.getFirstSegment())));
  }

  /** Index of the entry whose first segment is path (normalized, case-insensitive on request). */
  public static int indexOfPath(List entries, String path, boolean ignoreCase, boolean normalize) {
    if (entries == null || path == null) return -1;
    String p = normalize ? normalizePath(path) : path;
    for (int i = 0; i < entries.size(); i++) {
      Object o = entries.get(i);
      String s = o instanceof app.catalog.BookEntry ? ((app.catalog.BookEntry) o).getFirstSegment() : String.valueOf(o);
      if (normalize) s = normalizePath(s);
      if (textEquals(s, p, ignoreCase)) return i;
    }
    return -1;
  }

  public static int compareEntries(app.catalog.BookEntry a, app.catalog.BookEntry b, app.catalog.SortField field, boolean ignoreCase, boolean ignoreSpace) {
    int r;
    switch (field) {
      case DATE:
      case MODIFY_DATE:
        r = Long.compare(a.getTime(), b.getTime());
        break;
      case ADD_DATE:
        r = Long.compare(a.getAddedTime(), b.getAddedTime());
        break;
      case SIZE:
        r = Long.compare(a.getSize(), b.getSize());
        break;
      case EXT:
        r = compareNames(getExtension(a.getName()), getExtension(b.getName()), true, true, false);
        break;
      default:
        r = 0;
    }
    return r != 0 ? r : compareNames(a.getName(), b.getName(), true, ignoreCase, ignoreSpace);
  }

  /** Sorts entries by field, folders first on request; NAME_DESC/DATE_DESC and descending turn it. */
  public static void sortEntries(List list, app.catalog.SortMode mode, boolean foldersFirst, boolean ignoreSpace, app.catalog.SortField field, boolean ignoreCase, boolean descending) {
    if (list == null) return;
    boolean desc = descending ^ (mode == app.catalog.SortMode.NAME_DESC || mode == app.catalog.SortMode.DATE_DESC);
    app.catalog.SortField f = mode == app.catalog.SortMode.NAME || mode == app.catalog.SortMode.NAME_DESC ? app.catalog.SortField.NAME
        : mode == app.catalog.SortMode.DATE || mode == app.catalog.SortMode.DATE_DESC ? app.catalog.SortField.DATE : field;
    Collections.sort((List<app.catalog.BookEntry>) list, (a, b) -> {
      if (foldersFirst && a.isFolder() != b.isFolder()) return a.isFolder() ? -1 : 1;
      int r = compareEntries(a, b, f, ignoreCase, ignoreSpace);
      return desc ? -r : r;
    });
  }

  /** Sorts the items from lo to hi (both included): entries for FILE, strings for NAME. */
  public static void sortRange(List list, int lo, int hi, app.catalog.SortField field, boolean ignoreCase, boolean descending, SortTarget target) {
    if (list == null || lo < 0 || hi >= list.size() || lo >= hi) return;
    List part = list.subList(lo, hi + 1);
    if (target == SortTarget.FILE) sortEntries(part, app.catalog.SortMode.FILE, false, false, field, ignoreCase, descending);
    else Collections.sort((List<String>) part, (a, b) -> compareNames(a, b, !descending, ignoreCase, false));
  }

  // (first block, with TextBuilder) CssStyleParser: border and margin values skip it "so their
  // internal spaces survive", so it takes every blank out of the value, in place.
  public static void cleanValue(app.prefs.TextBuilder value) {
    if (value == null) return;
    String s = value.asString();
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) if (!isWhitespace(s.charAt(i))) sb.append(s.charAt(i));
    value.setText(sb.toString());
  }


  //==============================================================================================
  // Settings and capabilities read by the viewers and settings pages
  //==============================================================================================

  /**
   * The settings row that needs this is hidden below Android 8; on 8 and later it shows where the
   * launcher can pin shortcuts (ShortcutManager.isRequestPinShortcutSupported).
   */
  public static boolean isOptionSupported() {
    if (Build.VERSION.SDK_INT < 26) return false;
    Context context = ContextHolder.getContext();
    if (context == null) return false;
    android.content.pm.ShortcutManager sm = context.getSystemService(android.content.pm.ShortcutManager.class);
    return sm != null && sm.isRequestPinShortcutSupported();
  }

  /** The reading-time line in the text viewer's info panel: the title bar's "time used" setting. */
  public static boolean isReadTimeShown(Context context) {
    return com.alvario.easyview.MyApp.settings != null && com.alvario.easyview.MyApp.settings.isTitleTimeUsed();
  }

  /**
   * Controls go on the left side when the screen reads right to left (the app has no handedness
   * setting of its own).
   */
  public static boolean isLeftHanded(Context context) {
    return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  /** Fonts live in a "font" folder under Downloads (where FontLoader saves them) once it exists. */
  public static boolean isSubfolderMode() {
    File down = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
    return down != null && new File(down, "font").isDirectory();
  }

  /**
   * The display name of the downloadable font fileName with the given index in the font list
   * (assets font/font.dat); "" when the list has no such font.
   */
  public static String getFontName(Context context, String fileName, int index) {
    if (fileName == null || fileName.isEmpty()) return "";
    for (Object o : app.viewer.FontLoader.loadFontInfos(context)) {
      app.viewer.FontLoader.FontInfo font = (app.viewer.FontLoader.FontInfo) o;
      if (fileName.equalsIgnoreCase(font.fileName) && font.index == index && font.displayName != null) return font.displayName;
    }
    return "";
  }

  /** The thumb key (content signature) of the file at path. */
  public static String readSeed(Context context, String path) {
    return buildThumbKey(context, path);
  }

  //==============================================================================================
  // Views
  //==============================================================================================

  /** A tap that does nothing else closes the soft keyboard. */
  public static void showNoActionDialog(Activity activity) {
    hideKeyboard(activity);
  }

  /**
   * The screen orientation choices of a viewer under anchor, the current one checked: 0 follows
   * the app setting, 1.. are the orientations (1-based, as the viewers store them).
   */
  public static void showOrientationMenu(View anchor, int current, SelectionCallback callback) {
    if (anchor == null) return;
    android.widget.PopupMenu popup = createPopupMenu(anchor);
    List<String> items = getStringList(anchor.getContext(), com.alvario.easyview.R.array.screen_orientation_options);
    for (int i = 0; i < items.size(); i++) popup.getMenu().add(1, i, i, items.get(i)).setChecked(i == current);
    popup.getMenu().setGroupCheckable(1, true, true);
    popup.setOnMenuItemClickListener(item -> callback != null && callback.onSelected(item.getItemId()));
    popup.show();
  }

  /** A clickable area gets the click style's background (a drawable resource; 0 leaves it). */
  public static void applyStyle(View view, int clickStyle) {
    if (view != null && clickStyle != 0) view.setBackgroundResource(clickStyle);
  }

  /** A menu button's image: the item's drawable resource. */
  public static void applyPosition(ImageView view, int drawableRes) {
    if (view != null && drawableRes != 0) view.setImageResource(drawableRes);
  }

  /** A menu button's label (a string resource) as its tooltip and description. */
  public static void applySpanCount(ImageView view, int labelRes) {
    if (view == null || labelRes == 0) return;
    setTooltip(view, labelRes);
    setDescription(view, labelRes);
  }

  /**
   * A list in a dialog, after the window took its size: scroll bar thumb in the theme's accent
   * colour, overscroll glow only when the content scrolls, and a new layout for the new height.
   */
  public static void configureView(View view) {
    if (view == null) return;
    ColorStateList c = accent(view);
    if (c != null && Build.VERSION.SDK_INT >= 29) view.setVerticalScrollbarThumbDrawable(new android.graphics.drawable.ColorDrawable(c.getDefaultColor()));
    view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    view.requestLayout();
  }

  public static void configureRecyclerView(View view) {
    configureView(view);
  }

  public static void prepareRecyclerView(View view) {
    configureView(view);
  }

  public static void updateRecyclerView(View view) {
    configureView(view);
  }

  /** A long list: its scroll bar shows, styled as configureView does. */
  public static void setupFastScroll(View view) {
    if (view == null) return;
    view.setVerticalScrollBarEnabled(true);
    configureView(view);
  }

  /** The view shows item index of the string array (the context reads the array). */
  public static void setArrayText(Context context, View view, int arrayId, int index) {
    setTextFromArray(context, view, arrayId, index);
  }

  /** The view with id under root shows item index of the string array. */
  public static void setTextFromArray(View root, int id, int arrayId, int index) {
    setArrayText(root, id, arrayId, index);
  }

  /** Hides the view (gone) when gone is set, else shows it. */
  public static void setGone(View view, boolean gone) {
    if (view != null) view.setVisibility(gone ? View.GONE : View.VISIBLE);
  }

  public static void showListPopup(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  public static void showArrayPopup(View anchor, String[] items, SelectionCallback callback) {
    if (items != null) showPopupMenu(anchor, java.util.Arrays.asList(items), callback);
  }

  /** A text of a message's data; "" when it has none. */
  public static String getString(Bundle bundle, String key) {
    if (bundle == null || key == null) return "";
    String s = bundle.getString(key);
    return s == null ? "" : s;
  }

  public static String findThumbKey(Context context, String path) {
    return path == null ? "" : getFileSignature(context, path);
  }

  public static void showPicker(View anchor, int arrayId, SelectionCallback callback) {
    showPopupMenu(anchor, arrayId, callback);
  }

  /** The page seek bar runs in the layout's own direction (right to left in an RTL layout). */
  public static boolean isReverseSeekBar(Context context) {
    return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }
}
