package app.text;

import app.remote.ViewUtils;

import app.prefs.TextBuilder;

/**
 * A dictionary entry whose text and display text are held with spaces masked as DEL. The encoded
 * form is two flag digits followed by the display text.
 */
public class DictEntry {
    public boolean enabled;
    public boolean flag;
    public int length;
    public String text;
    public String displayText;

    public static String stripLineBreaks(String str) {
        // Null gives an empty string. If stripping fails, the input is returned unchanged.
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

    public static String getSuffix(String str) {
        String str2 = "";
        // Null or one-char input, or a failing call, gives an empty string.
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
        // A DEL already in the input cannot be told apart from a masked space after restore.
        return str.replace((char) 32, (char) 127);
    }

    public static String restoreSpaces(String str) {
        return str.replace((char) 127, (char) 32);
    }

    public static boolean readSecondFlag(String str) {
        // True only when the second char is '1'. Null or shorter input gives false.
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

    public static boolean readFirstFlag(String str) {
        // Defaults to true; it is false only when there are at least two chars and the first is
        // '0'. Malformed input therefore keeps the entry enabled.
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

    public DictEntry copyFrom(DictEntry dictEntry) {
        this.text = dictEntry.text;
        this.length = dictEntry.length;
        this.displayText = dictEntry.displayText;
        this.enabled = dictEntry.enabled;
        this.flag = dictEntry.flag;
        return this;
    }

    public static String encode(DictEntry dictEntry) {
        if (dictEntry == null) {
            // A null entry encodes as "10", matching the constructor defaults.
            return "10";
        }
        return encodeFields(dictEntry.enabled, dictEntry.flag, dictEntry.displayText);
    }

    // two flag digits followed by the display text
    public static String encodeFields(boolean z, boolean z2, String str) {
        // For example, (true, false, "ab") gives "10ab", and null text gives just the flags.
        if (str == null) {
            str = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(z ? '1' : '0');
        sb.append(z2 ? '1' : '0');
        sb.append(str);
        return sb.toString();
    }

    public String toEncodedString() {
        return encode(this);
    }

    public DictEntry(DictEntry dictEntry) {
        // These defaults are overwritten by copyFrom. A null argument throws.
        this.enabled = true;
        this.flag = false;
        this.text = "";
        this.displayText = "";
        this.length = 0;
        copyFrom(dictEntry);
    }

    public DictEntry(String str) {
        this(str, "", true, false);
    }

    public DictEntry(String str, String str2) {
        this(str, str2, true, false);
    }

    public DictEntry(String str, String str2, boolean z, boolean z2) {
        // Both strings must be non-null. length counts the masked text, which has the same length
        // as the original.
        this.enabled = true;
        this.flag = false;
        this.text = "";
        this.displayText = "";
        this.length = 0;
        String maskSpaces = maskSpaces(str);
        this.text = maskSpaces;
        this.length = maskSpaces.length();
        this.displayText = maskSpaces(str2);
        this.enabled = z;
        this.flag = z2;
    }

    public static DictEntry decode(String str, String str2) {
        // str is the entry text and str2 holds the encoded flags and display text. Both must be
        // present and str2 must be at least two chars, otherwise null is returned. Masking twice
        // is harmless because masked text has no spaces.
        if (str == null || str.isEmpty() || str2 == null || str2.length() < 2) {
            return null;
        }
        try {
            DictEntry dictEntry = new DictEntry(maskSpaces(str));
            dictEntry.enabled = readFirstFlag(str2);
            dictEntry.flag = readSecondFlag(str2);
            dictEntry.displayText = getSuffix(str2);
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
     * text is already masked, so this returns the same content.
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

    public String getText() {
        return this.text;
    }

    /**
     * Returns the text with spaces restored.
     */
    public String getPlainText() {
        return getDecodedText();
    }

    public void setFlag(boolean z) {
        this.flag = z;
    }

    public boolean isFlag() {
        return this.flag;
    }
}
