/*
 * Holds one entry whose text and display text are stored with spaces replaced by DEL. It also
 * converts the entry's two boolean flags plus its display text to and from a compact string.
 * encode writes an enabled digit, a flag digit, then the display text. decode reads these back
 * with readFirstFlag, readSecondFlag and getSuffix, and pairs them with entry text supplied
 * separately. The getDecoded accessors put real spaces back for display.
 */
package app.text;

import app.remote.ViewUtils;

import app.prefs.TextBuilder;

public class DictEntry {
    public boolean enabled;
    public boolean flag;
    public int length;
    public String text;
    public String displayText;

    /**
     * Null gives an empty string. Otherwise the text goes through TextBuilder.removeChar for '\r'
     * and then '\n' and is trimmed; if any of that throws, the input is returned as it was.
     */
    public static String stripLineBreaks(String str) {
        try {
            if (str == null) {
                return "";
            }
            TextBuilder textBuilder = new TextBuilder(str);
            textBuilder.removeChar(0, '\r', false);
            textBuilder.removeChar(0, '\n', false);
            return textBuilder.asString().trim();
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Takes what ViewUtils.substringFrom gives from position 2, where the display text starts
     * after the two flag digits written by encodeFields. Null, a string shorter than 2 or a
     * throwing call yields "".
     */
    public static String getSuffix(String str) {
        String str2 = "";
        if (str != null && str.length() >= 2) {
            try {
                str2 = ViewUtils.substringFrom(str, 2);
                return str2;
            } catch (Exception unused) {
            }
        }
        return str2;
    }

    // spaces are stored as DEL (0x7f) characters
    public static String maskSpaces(String str) {
        return str.replace((char) 32, (char) 127);
    }

    /**
     * Inverse of maskSpaces. Both map char for char, so the length is unchanged, and null input
     * throws NullPointerException.
     */
    public static String restoreSpaces(String str) {
        return str.replace((char) 127, (char) 32);
    }

    /**
     * True only when the second char is '1'. Null, a string shorter than 2 or any other char gives
     * false, which matches the default flag of false.
     */
    public static boolean readSecondFlag(String str) {
        boolean z = false;
        if (str == null) {
            return false;
        }
        try {
            if (str.length() >= 2 && str.charAt(1) == '1') {
                z = true;
            }
            return z;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Defaults to true and turns false only when the string has at least two chars and the first
     * is '0'. So "0" alone still reads as enabled.
     */
    public static boolean readFirstFlag(String str) {
        boolean z = true;
        if (str == null) {
            return true;
        }
        try {
            if (str.length() >= 2 && str.charAt(0) == '0') {
                z = false;
            }
            return z;
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * Copies all five fields from the given entry, sharing its String references, and returns this
     * so the call can be chained, as the copy constructor does.
     */
    public DictEntry copyFrom(DictEntry dictEntry) {
        this.text = dictEntry.text;
        this.length = dictEntry.length;
        this.displayText = dictEntry.displayText;
        this.enabled = dictEntry.enabled;
        this.flag = dictEntry.flag;
        return this;
    }

    /**
     * A null entry encodes as "10", which decodes to enabled, not flagged, with empty display
     * text: the same values the constructors default to.
     */
    public static String encode(DictEntry dictEntry) {
        if (dictEntry == null) {
            return "10";
        }
        return encodeFields(dictEntry.enabled, dictEntry.flag, dictEntry.displayText);
    }

    // two flag digits followed by the display text
    public static String encodeFields(boolean enabled, boolean flag, String displayText) {
        // A null display text is written as nothing, so the result always has at least two chars
        // and decode accepts it. Example: enabled=false, flag=true, "ab" gives "01ab".
        if (displayText == null) {
            displayText = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(enabled ? '1' : '0');
        sb.append(flag ? '1' : '0');
        sb.append(displayText);
        return sb.toString();
    }

    public String toEncodedString() {
        return encode(this);
    }

    /**
     * The field defaults are set first and then overwritten by copyFrom; a null argument throws
     * NullPointerException there.
     */
    public DictEntry(DictEntry dictEntry) {
        this.enabled = true;
        this.flag = false;
        this.text = "";
        this.displayText = "";
        this.length = 0;
        copyFrom(dictEntry);
    }

    public DictEntry(String text) {
        this(text, "", true, false);
    }

    public DictEntry(String text, String displayText) {
        this(text, displayText, true, false);
    }

    public DictEntry(String text, String displayText, boolean enabled, boolean flag) {
        this.enabled = true;
        this.flag = false;
        this.text = "";
        this.displayText = "";
        this.length = 0;
        // Both strings are masked before they are stored, so text and displayText set here never
        // hold a plain space. length counts the masked text, which is as long as the input. A null
        // text or displayText throws NullPointerException from maskSpaces.
        String maskSpaces = maskSpaces(text);
        this.text = maskSpaces;
        this.length = maskSpaces.length();
        this.displayText = maskSpaces(displayText);
        this.enabled = enabled;
        this.flag = flag;
    }

    public static DictEntry decode(String text, String encoded) {
        // text is the entry text and encoded holds the encoded flags and display text. Both must be
        // present and encoded must be at least two chars, otherwise null is returned. Masking twice
        // is harmless because masked text has no spaces.
        if (text == null || text.isEmpty() || encoded == null || encoded.length() < 2) {
            return null;
        }
        try {
            DictEntry dictEntry = new DictEntry(maskSpaces(text));
            dictEntry.enabled = readFirstFlag(encoded);
            dictEntry.flag = readSecondFlag(encoded);
            // The display text comes straight from the encoded string without masking, unlike the
            // constructors. encode writes the stored form, so an encode and decode round trip
            // keeps it as it was.
            dictEntry.displayText = getSuffix(encoded);
            return dictEntry;
        } catch (Exception unused) {
            return null;
        }
    }

    public String getDecodedText() {
        return restoreSpaces(this.text);
    }

    public String getDecodedDisplayText() {
        return restoreSpaces(this.displayText);
    }

    /**
     * When text was set by a constructor it is already masked, so this returns the same content as
     * getText.
     */
    public String getMaskedText() {
        return maskSpaces(this.text);
    }

    public String getMaskedDisplayText() {
        return maskSpaces(this.displayText);
    }

    public String getEncoded() {
        return toEncodedString();
    }

    /**
     * Returns the stored form, with spaces as DEL; getPlainText or getDecodedText give real
     * spaces.
     */
    public String getText() {
        return this.text;
    }

    public String getPlainText() {
        return getDecodedText();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return this.flag;
    }
}
