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
  public static String substringFrom(String s, int start) {
    if (s == null) return "";
    if (start <= 0) return s;
    if (start >= s.length()) return "";
    return s.substring(start);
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

  /** First index from startPos (below size) where the first findSize findChars stand, or -1. */
  public static int indexOfChars(char[] input, int startPos, int size, char[] findChars, int findSize, boolean ignoreCase) {
    if (findSize <= 0) return -1;
    char[] find = findSize == findChars.length ? findChars : java.util.Arrays.copyOf(findChars, findSize);
    for (int i = Math.max(0, startPos); i + findSize <= size; i++) {
      if (compareAt(input, i, size, find, ignoreCase) == 0) return i;
    }
    return -1;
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

  /** A CSS value without a trailing ';' and surrounding blanks. */
  public static String cleanValue(String s) {
    if (s == null) return "";
    String v = s.trim();
    while (v.endsWith(";")) v = v.substring(0, v.length() - 1).trim();
    return v;
  }

  /** A host name without scheme, path and port. */
  public static String cleanHost(String s) {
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
    return textEquals(cleanHost(a), cleanHost(b), ignoreCase);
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

  public static String normalizeName(String s) {
    return sanitizeName(s);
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
   * gives "/", a bare name gives "". A URL keeps its scheme and host.
   */
  public static String getParentPath(String path) {
    String p = removeTrailingSlash(nonNull(path).replace('\\', '/'));
    int i = p.lastIndexOf('/');
    if (i < 0) return "";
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

  /** Tints the image; colour 0 clears the tint. */
  public static void setTint(ImageView view, int color) {
    if (view == null) return;
    view.setImageTintList(color == 0 ? null : ColorStateList.valueOf(color));
  }

  /** Tints with the inverted RGB of the colour, alpha kept. */
  public static void setTintInverse(ImageView view, int color) {
    setTint(view, (color & 0xFF000000) | (~color & 0x00FFFFFF));
  }

  /** White icons at night, black by day. */
  public static void tintImage(ImageView view, boolean night) {
    setTint(view, night ? 0xFFFFFFFF : 0xFF000000);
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
}
