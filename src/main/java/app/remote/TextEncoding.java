/*
 * Text encodings whose code is the constant's ordinal, so the order of the constants fixes both
 * stored codes and the charset mapping. fromCode falls back to UTF8 for unknown codes; UNICODE
 * maps to UTF-16LE and UNICODE_BE to UTF-16BE.
 */
package app.remote;

public enum TextEncoding {
  UTF8, UNICODE, UNICODE_BE, EUC_KR, ISO_8859_1, GB18030, EUC_JP, SHIFT_JIS, ;

  public static TextEncoding fromCode(int code) {
    TextEncoding result = null;
    for (TextEncoding next : values()) {
      if (code == next.getCode()) { result = next; break; }
    }
    return result != null ? result : UTF8;
  }

  public int getCode() { return ordinal(); }

  public String getCharsetName() {
    switch (getCode()) {
      case 1: return "UTF-16LE";
      case 2: return "UTF-16BE";
      case 3: return "EUC-KR";
      case 4: return "ISO-8859-1";
      case 5: return "GB18030";
      case 6: return "EUC-JP";
      case 7: return "SHIFT_JIS";
      default:
      case 0: return "UTF-8";
    }
  }
}
