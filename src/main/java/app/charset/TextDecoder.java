/*
 * Turns raw text bytes into chars. It picks a charset from a byte order mark, a UTF-8 validity
 * scan, or pair scorers backed by the universalchardet UniversalDetector, then decodes files,
 * streams or byte arrays into a TextBuilder or char array. KS is decoded as EUC-KR, while KSSM
 * bytes go through a 65536-entry table read from an asset. Many methods catch every exception and
 * return null, false, an empty string or ttAuto instead of throwing. All state is static:
 * bomLength is rewritten by detection and decoding calls, asciiOnly switches the UTF-8 paths to a
 * hand-written decoder, and IntHolder is written before risky steps and set to 0 on success.
 */
package app.charset;

import app.catalog.AppPaths;
import app.catalog.AssetText;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.prefs.StreamWrapper;
import app.prefs.TextBuilder;
import app.remote.IntHolder;
import app.remote.ViewUtils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class TextDecoder {

    /**
     * True if the character is in the Devanagari or Bengali block
     * (U+0901-U+09FE).
     */
    public static boolean isIndicChar(char c) {
        // Passes forThaana as false, so U+0627 gives false here while U+0915 gives true.
        return isIndicOrThaana(c, false);
    }

    /**
     * True for U+0901-U+09FE and, when forThaana is set, also for
     * U+0600-U+07A5.
     */
    public static boolean isIndicOrThaana(char c, boolean forThaana) {
        if (c >= 0x0901 && c <= 0x09FE) return true; // Devanagari + Bengali
        // Example: U+0780 counts only when forThaana is true; scanForIndic, and so containsIndic,
        // always passes true.
        if (forThaana && c >= 0x0600 && c <= 0x07A5) return true; // Arabic through Thaana
        return false;
    }

    //header of UTF-16LE
    public static final byte[] utf16LeBom = new byte[] { (byte) 0xFF, (byte) 0xFE };

    //header of UTF-16BE
    public static final byte[] utf16BeBom = new byte[] { (byte) 0xFE, (byte) 0xFF };

    //header of UTF-8
    public static final byte[] utf8Bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    /**
     * Return true if one of the first maxChars chars of the buffer is in one of
     * the ranges checked by isIndicOrThaana(c, true).
     */
    public static boolean containsIndic(TextBuilder text, int maxChars) {
        // The builder's size() is passed as end, so the scan stops at the content length rather
        // than at the backing array's length.
        return scanForIndic(text.chars, text.size(), maxChars);
    }

    /**
     * Scans chars[0..limit) one code point at a time and returns true at the first char that
     * isIndicOrThaana(c, true) accepts. A maxChars below 10 selects a default window of 2048, a
     * negative end means the whole array, and the window is then cut to end. Example: end 500 with
     * maxChars 0 gives limit 2048, cut to 500. Any exception, such as an index past the array,
     * yields false.
     */
    public static boolean scanForIndic(char[] chars, int end, int maxChars) {
        int limit = (maxChars < 10) ? 2048 : maxChars;
        try {
            if (end < 0) end = chars.length;
            if (limit > end) limit = end;
            int i = 0;
            while (i < limit) {
                if (isIndicOrThaana(chars[i], true)) return true;
                // Steps by charUnitLength so that a surrogate pair is passed as one unit; that
                // length is never below 1, so the loop always advances.
                i += charUnitLength(chars, i, end);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    //character map loaded from the han asset
    private static final char[] charMap = new char[0x10000];

    /**
     * When true, charUnitLength and charUnitLengthIn report 1 for every char, and convertToUtf16
     * and decodeUtf16Into decode UTF-8 with decodeUtf8Char instead of Java's decoder.
     */
    public static boolean asciiOnly = false;

    /**
     * Set before the asset is read and cleared if reading throws. It stays false when loadCharMap
     * gets a null context, so a later call with a context loads the table again.
     */
    private static boolean charMapLoaded = false;

    /**
     * Covers Hangul Compatibility Jamo (U+3131-U+318E) and the precomposed syllables
     * (U+AC00-U+D7A3); the conjoining Jamo block U+1100-U+11FF is not included.
     */
    public static boolean isHangul(char c) {
        return (
            ((c >= 0x3131) && (c <= 0x318E)) ||
            ((c >= 0xAC00) && (c <= 0xD7A3))
        );
    }

    /**
     * Three ranges: U+2E80-U+2FD5 (radicals), Extension A through the unified ideographs
     * (U+3400-U+9FD5), and compatibility ideographs U+F900-U+FA2D. A single char cannot hold a
     * supplementary code point, so ideographs outside the BMP never match.
     */
    public static boolean isCjkIdeograph(char c) {
        return (
            ((c >= 0x2E80) && (c <= 0x2fd5)) ||
            ((c >= 0x3400) && (c <= 0x9FD5)) ||
            ((c >= 0xF900) && (c <= 0xFA2D))
        );
    }

    /**
     * Runs from hiragana small a (U+3041) through katakana small ke (U+30F6); the katakana middle
     * dot U+30FB and the prolonged sound mark U+30FC fall outside it.
     */
    public static boolean isKana(char c) {
        return (c >= 0x3041) && (c <= 0x30F6);
    }

    /**
     * Latin letters: ASCII A-Z and a-z, and the letters of Latin-1 and Latin Extended-A/B.
     */
    public static boolean isLatin(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return true;
        // 0xD7 (multiplication sign) and 0xF7 (division sign) sit inside the Latin-1 letter range
        // and are excluded; U+0250 and above return false.
        return c >= 0x00C0 && c <= 0x024F && c != 0x00D7 && c != 0x00F7;
    }

    /**
     * Only the 64 basic letters from U+0410 to U+044F match; U+0401, U+0451 and the other Cyrillic
     * letters return false.
     */
    public static boolean isCyrillic(char c) {
        return (c >= 0x0410) && (c <= 0x044F);
    }
    /**
     * Checks fixed code points and ranges in order and falls back to ViewUtils.isSymbolChar for
     * anything else. The four ASCII ranges cover space and every printable ASCII char that is
     * neither a digit nor a letter, so digits go on to isSymbolChar.
     */
    public static boolean isPunctuation(char c) {
        if (c == (char) 0x00B7) return true; // MIDDLE DOT
        if (c == (char) 0x037E) return true; // GREEK QUESTION MARK
        if (c == (char) 0x0384) return true; // GREEK TONOS
        if (c == (char) 0x0387) return true; // GREEK ANO TELEIA
        if (c == (char) 0x318D) return true; // HANGUL ARAEA
        // Every code point from U+2010 to U+2BEF counts here, letter-like symbols such as U+2122
        // included.
        if (c >= (char) 0x2010 && c <= (char) 0x2BEF) return true; // General punctuation through dingbats
        if (c >= (char) 0x3200 && c <= (char) 0x33FF) return true; // Enclosed CJK letters and CJK compatibility
        if (c >= (char) 0xFF01 && c <= (char) 0xFF65) return true; // Halfwidth and fullwidth forms
        if (c >= (char) 0x20 && c <= (char) 0x2F) return true; //ascii signs from space ( ) through /
        if (c >= (char) 0x3A && c <= (char) 0x40) return true; //ascii signs from : through @
        if (c >= (char) 0x5B && c <= (char) 0x60) return true; //ascii signs from [ through `
        if (c >= (char) 0x7B && c <= (char) 0x7E) return true; //ascii signs from { through ~
        if (c == (char) 0x3000) return true; // IDEOGRAPHIC SPACE
        return ViewUtils.isSymbolChar(c);
    }

    /**
     * Any exception makes the whole check return false.
     */
    private static boolean isValidUtf8(byte[] data, int len) {
        try {
            if (len >= 3 && ViewUtils.compareBytes(data, utf8Bom, 3) == 0) {
                return true;
            }

            int i = 0;
            int validSequences = 0;

            while (i < len) {
                byte b = data[i];
                if (b == 0) break; // Stop at a zero byte

                // Single-byte: 0xxxxxxx
                if ((b & 0x80) == 0) {
                    i++;
                    validSequences++;
                    continue;
                }

                // Determine sequence length and initial code point
                int trailByteCount;
                int codepoint;
                // Lead byte classes: 110xxxxx needs one trail byte, 1110xxxx two and 11110xxx
                // three. A bare trail byte (10xxxxxx) or a byte from 0xF8 to 0xFF fails at once.
                if ((b & 0xE0) == 0xC0) {
                    trailByteCount = 1;
                    codepoint = b & 0x1F;
                } else if ((b & 0xF0) == 0xE0) {
                    trailByteCount = 2;
                    codepoint = b & 0x0F;
                } else if ((b & 0xF8) == 0xF0) {
                    trailByteCount = 3;
                    codepoint = b & 0x07;
                } else {
                    return false; // Invalid start byte
                }

                i++;

                // Read trail bytes
                for (int j = 0; j < trailByteCount; j++) {
                    // A sequence cut off at the end of the sample ends the scan, since the bytes
                    // beyond len are not part of the sample.
                    if (i >= len) return validSequences != 0;
                    b = data[i];
                    if ((b & 0xC0) != 0x80) return false; // Invalid continuation
                    // Shifts in six payload bits per trail byte. Example: E4 B8 AD gives ((0x4 <<
                    // 6) | 0x38) << 6 | 0x2D = 0x4E2D.
                    codepoint = (codepoint << 6) | (b & 0x3F);
                    i++;
                }

                // Reject overlong / reserved / out-of-range sequences
                if (codepoint > 0x10FFFF) return false;
                if (codepoint >= 0xD800 && codepoint <= 0xDFFF) return false;
                // These length checks reject overlong forms, because each code point must use the
                // shortest sequence for its size. Examples: C0 80 and E0 80 80 both decode to 0
                // and fail.
                if (codepoint <= 0x7F && trailByteCount != 0) return false;
                if (codepoint >= 0x80 && codepoint <= 0x7FF && trailByteCount != 1) return false;
                if (codepoint >= 0x800 && codepoint <= 0xFFFF && trailByteCount != 2) return false;
                if (codepoint >= 0x10000 && codepoint <= 0x1FFFFF && trailByteCount != 3) return false;

                validSequences++;
            }

            // An all-ASCII sample counts as valid UTF-8, because every ASCII byte adds a sequence;
            // an empty sample gives false.
            return validSequences != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Convert via EUC-KR byte roundtrip (String(data, "EUC-KR").getBytes()).
     */
    public static byte[] convertViaEucKr(Context context, byte[] data, int maxBytes) {
        // Decodes the first maxBytes bytes as EUC-KR and re-encodes the String with getBytes(),
        // which uses the platform default charset, so the bytes returned are in that charset.
        // bomLength is forced to 0, so no mark is skipped. A negative maxBytes means the whole
        // array and is capped at its length. An empty region, a region of 128 MiB or more, or any
        // exception returns null. Example: 10 bytes with maxBytes 50 copies all 10.
        bomLength = 0;
        // An early return leaves the last value written to IntHolder in place; only success writes
        // 0, and the other methods follow the same pattern.
        IntHolder.setValue(-100);
        if (maxBytes < 0) maxBytes = data.length - bomLength;
        if (maxBytes > data.length - bomLength) maxBytes = data.length - bomLength;
        if (maxBytes <= 0) return null;
        IntHolder.setValue(-102);
        if (maxBytes >= (128 * 1024 * 1024)) return null;
        try {
            IntHolder.setValue(-2);
            byte[] region = new byte[maxBytes];
            System.arraycopy(data, bomLength, region, 0, maxBytes);
            String decoded = new String(region, "EUC-KR");
            byte[] result = decoded.getBytes();
            IntHolder.setValue(0);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces UTF-16LE bytes (low byte first, no byte order mark) from UTF-8 input, or null on
     * any failure. bomLength is set from the input first, so both paths start decoding after a
     * leading mark. With asciiOnly set, it decodes sequence by sequence with decodeUtf8Char;
     * otherwise decodeUtf16Into decodes the text with Java's UTF-8 decoder and each char is split
     * into two bytes.
     */
    public static byte[] convertToUtf16(Context context, byte[] data, int maxBytes) {
        try {
            bomLength = detectBomLength(data, data.length);
            if (asciiOnly) {
                IntHolder.setValue(-100);
                if (maxBytes < 0) maxBytes = data.length - bomLength;
                if (maxBytes > data.length - bomLength) maxBytes = data.length - bomLength;
                if (maxBytes <= 0) return null;
                IntHolder.setValue(-102);
                // Each decoded char consumes at least one input byte, so two output bytes per
                // input byte is the worst case; this check keeps that buffer under 128 MiB.
                // Example: 1000 input bytes reserve 2000 output bytes.
                if ((maxBytes * 2) >= (128 * 1024 * 1024)) return null;
                IntHolder.setValue(-2);
                byte[] readBuffer = new byte[2];
                byte[] interBuffer = new byte[maxBytes * 2];
                int interBufferSize = 0;
                IntHolder.setValue(-100);
                int index = bomLength;
                // The loop bound is moved past the BOM, so maxBytes bytes are read after it.
                maxBytes += bomLength;
                while (index < maxBytes) {
                    byte tval = data[index];
                    // Bytes past the bound read as 0, so a sequence cut off at the end still
                    // decodes without reading beyond maxBytes; E4 alone at the end gives 0x4000.
                    byte tval2 = (index + 1 < maxBytes ? data[index + 1] : 0);
                    byte tval3 = (index + 2 < maxBytes ? data[index + 2] : 0);
                    int incr = decodeUtf8Char(readBuffer, tval, tval2, tval3);
                    // For a cut-off sequence, incr can carry index past maxBytes, and the loop
                    // test then ends the loop.
                    index += incr;
                    System.arraycopy(readBuffer, 0, interBuffer, interBufferSize, 2);
                    interBufferSize += 2;
                }
                IntHolder.setValue(-102);
                if (interBufferSize >= (128 * 1024 * 1024)) return null;
                IntHolder.setValue(-2);
                // The result is trimmed to the bytes actually written. Example: E4 B8 AD 41 writes
                // 2D 4E 41 00, four bytes out of an eight-byte buffer.
                byte[] result = new byte[interBufferSize];
                if (interBufferSize > 0) System.arraycopy(interBuffer, 0, result, 0, interBufferSize);
                IntHolder.setValue(0);
                return result;
            }

            IntHolder.setValue(-100);
            TextBuilder text = new TextBuilder();
            // decodeUtf16Into takes maxBytes as its byte count and works out bomLength again
            // itself.
            if (decodeUtf16Into(context, text, data, maxBytes)) {
                int textSize = text.size();
                byte[] result = new byte[textSize * 2];
                for (int i = 0; i < textSize; i++) {
                    int idx = i * 2;
                    // The % 256 and / 256 operations split the char into its low and high byte;
                    // for example, U+4E2D gives 2D and then 4E.
                    result[idx] = (byte) (text.chars[i] % 256 & 0xFF);
                    result[idx + 1] = (byte) (text.chars[i] / 256 & 0xFF);
                }
                IntHolder.setValue(0);
                return result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills charMap with the identity mapping, then reads han/cahanja.ezx over it through
     * AssetText.readAssetChars, and returns at once when the table is already loaded. With a null
     * context the table stays identity and charMapLoaded stays false, so the identity fill runs
     * again on the next call.
     */
    public static void loadCharMap(Context context) {
        try {
            if (charMapLoaded) return;
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = (char) i;
            }
            if (context == null) return;
            charMapLoaded = true;
            AssetText.readAssetChars(context, "han/cahanja.ezx", charMap);
        } catch (Exception e) {
            charMapLoaded = false;
        }
    }

    // Load the KSSM lookup table (identity mapping when there is no context)
    public static char[] loadKssmTable(Context context) {
        // A new table is built on every call, so decodeKssm repeats the asset read each time it
        // runs. If the read throws, the table is returned as it stands.
        char[] kssmChars = new char[0x10000];
        try {
            for (int i = 0; i < kssmChars.length; i++) kssmChars[i] = (char) i;
            if (context == null) return kssmChars;
            AssetText.readAssetChars(context, "han/cakssm.ezx", kssmChars);
        } catch (Exception e) {
        }
        return kssmChars;
    }

    public static void setScoreScale(float value) {
        // Only the CodePageScorer score is multiplied, in both detectEncoding and
        // guessCharsetName. Example: 2 turns a score of 30 into 60 before the threshold
        // comparison.
        scoreScale = value;
    }

    /**
     * Reads the whole file as UTF-8 without any detection; decodeStream skips a leading byte order
     * mark. The text is reset first, so it stays empty on failure.
     */
    public static boolean readFileInto(Context context, TextBuilder text, String fileName) {
        IntHolder.setValue(-100);
        text.reset();
        try (FileInputStream is = SafFileUtils.openInputStream2(context, fileName)) {
            if (is == null) return false;
            if (readStreamInto(context, text, fileName, is, "UTF-8", -1)) {
                is.close();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Chars occupied by the code point starting at index `i`. Lone
    // surrogates / ASCII / BOM are single chars, surrogate pairs are 2.
    public static int charUnitLength(char[] chars, int i, int end) {
        // Character.codePointAt stops at end, so a high surrogate in the last slot before end
        // counts as one char, and an index past the array throws and gives 1. The result is never
        // below 1, which scanForIndic's loop relies on to advance.
        try {
            if (asciiOnly) return 1;
            char c = chars[i];
            if (c == 0xFEFF) return 1;
            if (c <= 0x007F) return 1;
            int cp = Character.codePointAt(chars, i, end);
            int size = Character.charCount(cp);
            return size >= 1 ? size : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Decode the utf-8 char beginning with lo using the following rules:
     * utf-8 1110xxxx 10xxxxxx 10xxxxxx becomes utf-16 Unicode xxxxxxxxxxxxxxxx (or char)
     * utf-8 110xxxxx 10xxxxxx becomes utf-16 Unicode 00000xxxxxxxxxxx (or char)
     * any other byte becomes utf-16 Unicode 000000000xxxxxxx (or char)
     * Returns 3, 2 or 1 as bytes consumed and stores the utf-16 value
     * low byte first in utf16.
     */
    private static int decodeUtf8Char(byte[] utf16, byte lo, byte mi, byte hi) {
        // Only the top bits of lo decide the length, and trail bytes are not checked. Any lead
        // with its top three bits set takes three bytes. A bare continuation byte falls to the
        // one-byte case and keeps its low seven bits, so 0x80 gives 0. Example: C3 A9 gives (0x03
        // << 6) | 0x29 = 0xE9, stored as E9 00.
        try {
            int ux = 0;
            utf16[0] = 0;
            utf16[1] = 0;
            int incr = 1;
            if ((lo & 0xE0) == 0xE0) {
                incr = 3;
                ux = ((lo & 0x0F) << 12) | ((mi & 0x3F) << 6) | (hi & 0x3F);
            } else if ((lo & 0xC0) == 0xC0) {
                incr = 2;
                ux = ((lo & 0x1F) << 6) | (mi & 0x3F);
            } else {
                incr = 1;
                ux = (lo & 0x7F);
            }
            utf16[0] = (byte) (ux % 256 & 0xFF);
            utf16[1] = (byte) (ux / 256 & 0xFF);
            return incr;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Read a file into a TextBuilder; returns the charset used, or an empty
     * string on failure.
     */

    public static String readText(Context context, TextBuilder text, String fileName, String charset) {
        return readTextLimited(context, text, fileName, charset, -1);
    }

    /**
     * Resolves the charset, either explicit or guessed from the first bytes of the file, then
     * opens the file again and decodes it through readStreamInto. It returns the charset name
     * used, or an empty string when no name resolves, the file cannot be opened or decoding fails.
     * The text is reset first and also on a decode failure.
     */
    public static String readTextLimited(Context context, TextBuilder text, String fileName, String charset, int maxBytes) {
        IntHolder.setValue(-100);
        text.reset();

        String charsetName = resolveCharsetName(context, fileName, charset);

        // EPUB files read as UTF-8 when UTF-8 or UTF-16LE was resolved
        if (AppPaths.getFileType(fileName) == FileType.EPUB) {
            // Example: for an EPUB, a UTF-16LE that guessCharsetName picked from a zero byte among
            // the first ten bytes is replaced by UTF-8.
            if (charsetName.equalsIgnoreCase("UTF-8") || charsetName.equalsIgnoreCase("UTF-16LE")) {
                charsetName = "UTF-8";
            }
        }

        // resolveCharsetName returns an empty string on every failure, so in that case no file is
        // opened for decoding.
        if (charsetName.isEmpty()) return "";

        try (FileInputStream is = SafFileUtils.openInputStream2(context, fileName)) {
            if (is == null) return "";
            if (readStreamInto(context, text, fileName, is, charsetName, maxBytes)) {
                is.close();
                return charsetName;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A leading UTF-8 mark is enough on its own; otherwise the sample must pass isValidUtf8.
     */
    private static boolean isUtf8Data(byte[] data, int len) {
        if (len >= 3 && ViewUtils.compareBytes(data, TextDecoder.utf8Bom, 3) == 0) return true;

        return isValidUtf8(data, len);
    }

    /**
     * Returns ttAuto for every input, so detectEncoding and guessCharsetName always go on to the
     * UTF-8 check.
     */
    private static TextEncoding guessDefault(byte[] data, int len) {
        try {
            return TextEncoding.ttAuto;
        } catch (Exception e) {
            return TextEncoding.ttAuto;
        }
    }

    /**
     * Set through setScoreScale and shared by every detection call.
     */
    private static float scoreScale = 1.0f;

    /**
     * Picks a TextEncoding for the first len bytes, using 10240 when len is 0 or less, capped at
     * data.length. It works in three stages: byte order marks at the array start, a UTF-8 validity
     * scan, then pair scoring with a UniversalDetector fallback. It also sets bomLength to 3 or 2
     * for a mark and to 0 otherwise. Any exception yields ttUTF8.
     */
    public static TextEncoding detectEncoding(byte[] data, int len) {
        TextEncoding result = TextEncoding.ttUTF8;
        try {
            bomLength = 0;
            int maxBinarySerialSize = data.length;
            int binarySerialSize = len;
            if (binarySerialSize <= 0) binarySerialSize = 10240;
            if (maxBinarySerialSize < binarySerialSize)
                binarySerialSize = maxBinarySerialSize;

            // byte order marks
            if (maxBinarySerialSize >= 3 && ViewUtils.compareBytes(data, TextDecoder.utf8Bom, TextDecoder.utf8Bom.length) == 0) {
                bomLength = 3;
                result = TextEncoding.ttUTF8;
                return result;
            }

            // UTF-8 is tested first, then FF FE for little endian and FE FF for big endian. These
            // tests use the array length, not len, so a mark is found even when len is shorter
            // than it.
            if (maxBinarySerialSize >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16LeBom, TextDecoder.utf16LeBom.length) == 0) {
                bomLength = 2;
                result = TextEncoding.ttUNICODE;
                return result;
            }

            if (maxBinarySerialSize >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16BeBom, TextDecoder.utf16BeBom.length) == 0) {
                bomLength = 2;
                result = TextEncoding.ttUNICODE_BE;
                return result;
            }

            // Round 1 detector defaults - if any match return that encoding
            result = guessDefault(data, binarySerialSize);
            if (result != TextEncoding.ttAuto) {
                return result;
            }

            if (isUtf8Data(data, binarySerialSize)) {
                result = TextEncoding.ttUTF8;
                return result;
            }

            // Round 2 byte-level scoring
            int totalHigh = 0;
            int totalValidSeqs = 0;
            HangulPairScorer korScorer = new HangulPairScorer();
            KanaPairScorer jpnScorer = new KanaPairScorer();
            HanjaPairScorer chsScorer = new HanjaPairScorer();
            Big5PairScorer chtScorer = new Big5PairScorer();
            EncodingScorer cpScorer = new CodePageScorer();
            EncodingScorer bigramScorer = new BigramScorer();
            boolean wideCharset = EncodingScorer.isKorean();
            int k = 0;
            // Only bytes of 0x80 and above are scored. Each one adds to totalHigh and
            // totalValidSeqs, and the pair at k and k+1 is fed to the scorers before both bytes
            // are skipped. A high byte in the last position is counted but not fed. Example: 41 B0
            // A1 42 counts one high byte and feeds the pair B0 A1.
            while (k < binarySerialSize) {
                if ((data[k] & 0xFF) < 0x80) {
                    k++;
                    continue;
                }
                totalValidSeqs++;
                totalHigh++;
                if (k + 1 >= binarySerialSize) break;
                korScorer.feed(data, k);
                // KanaPairScorer receives pairs only when EncodingScorer.isKorean() is true.
                if (wideCharset) jpnScorer.feed(data, k);
                chsScorer.feed(data, k);
                chtScorer.feed(data, k);
                cpScorer.feed(data, k);
                bigramScorer.feed(data, k);
                k += 2;
            }

            double korScore = korScorer.score();
            double jpnScore = jpnScorer.score();
            double chsScore = chsScorer.score();
            double chtScore = chtScorer.score();
            double cpScore = cpScorer.score() * scoreScale;
            double chiScore = bigramScorer.score();

            // Scale scores by charset width; a Korean text scores as Korean whatever the device's
            // language (scaled scores are truncated to whole numbers: 2.9 scaled by 0.35 gives 1).
            if (!wideCharset) {
                jpnScore = (int) (jpnScore * 0.35f);
            }
            else {
                // With isKorean() true, the HanjaPairScorer and Big5PairScorer scores keep 80%,
                // truncated, so 49 becomes 39.
                chsScore = (int) (chsScore * 0.80f);
                chtScore = (int) (chtScore * 0.80f);
            }
            // quorum rule
            int cjkThreshold;
            // The quorum depends on the number of high bytes seen: a quarter of them, capped at
            // 50, when isKorean() is true, and 35% otherwise. Example: 400 high bytes give 50
            // rather than 100 in the first case and 140 in the second. A score must be strictly
            // above it to count.
            if (wideCharset) {
                cjkThreshold = totalValidSeqs / 4;
                if (cjkThreshold > 50) cjkThreshold = 50;
            } else {
                cjkThreshold = (int) (totalValidSeqs * 0.35f);
            }
            if (cjkThreshold > totalHigh) cjkThreshold = totalHigh;
            TextEncoding nativeEnc = TextEncoding.ttUTF8;
            double threshold = cjkThreshold;
            double best = 0;
            // Candidates are checked in a fixed order, and each must beat both the threshold and
            // the best score so far, so an equal score keeps the earlier pick. The pairing is:
            // Big5PairScorer to ttEUCJP, HanjaPairScorer to ttSJIS, CodePageScorer to ttGB18030,
            // BigramScorer to ttBIG5, KanaPairScorer to ttKSSM and HangulPairScorer to ttKS. When
            // no score passes, the pick stays ttUTF8.
            if (chtScore > threshold && chtScore > best) {
                nativeEnc = TextEncoding.ttEUCJP;
                best = chtScore;
            }
            if (chsScore > threshold && chsScore > best) {
                nativeEnc = TextEncoding.ttSJIS;
                best = chsScore;
            }
            if (cpScore > threshold && cpScore > best) {
                nativeEnc = TextEncoding.ttGB18030;
                best = cpScore;
            }
            if (chiScore > threshold && chiScore > best) {
                nativeEnc = TextEncoding.ttBIG5;
                best = chiScore;
            }
            if (jpnScore > threshold && jpnScore > best) {
                nativeEnc = TextEncoding.ttKSSM;
                best = jpnScore;
            }
            // The Hangul score is compared last, so it replaces any earlier pick whose score it
            // strictly exceeds.
            if (korScore > threshold && korScore > best) {
                nativeEnc = TextEncoding.ttKS;
            }
            // A ttKSSM pick is returned without consulting the detector.
            if (nativeEnc == TextEncoding.ttKSSM) {
                result = nativeEnc;
                return result;
            }
            result = nativeEnc;
            // A ttKS pick is kept only when korScore is more than twice the Big5PairScorer score.
            // Example: 30 against 12 returns ttKS (30 > 24), while 30 against 16 goes on to the
            // detector.
            if (result == TextEncoding.ttKS && korScore > chtScore * 2) {
                return result;
            }
            try {
                org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector();
                // The detector sees the whole array, not just the scored length. An empty or US-
                // name keeps the scoring pick. UTF-8, names ending in -KR or -JP, SHIFT_JIS,
                // GB18030, GB2312 and GBK map to their constants. Any other name, such as Big5 or
                // a single-byte code page, also keeps the scoring pick.
                detector.handleData(data, 0, maxBinarySerialSize);
                detector.dataEnd();
                String cs = detector.getDetectedCharset();
                if (cs == null) cs = "";
                if (cs.isEmpty()) return result;
                if (cs.startsWith("US-")) return result;
                if (cs.equalsIgnoreCase("UTF-8")) return TextEncoding.ttUTF8;
                if (cs.endsWith("-KR")) return TextEncoding.ttKS;
                if (cs.endsWith("-JP")) return TextEncoding.ttEUCJP;
                if (cs.equalsIgnoreCase("SHIFT_JIS")) return TextEncoding.ttSJIS;
                if (cs.equalsIgnoreCase("GB18030")) return TextEncoding.ttGB18030;
                if (cs.equalsIgnoreCase("GB2312")) return TextEncoding.ttGB2312;
                if (cs.equalsIgnoreCase("GBK")) return TextEncoding.ttGBK;
            } catch (Exception e) {
            }
            return result;
        } catch (Exception e) {
            return TextEncoding.ttUTF8;
        }
    }

    // Length of the byte order mark found by the last detection, 0 if none.
    private static int bomLength = 0;

    /**
     * Returns hintEncoding unchanged unless it is ttAuto, in which case detectEncoding runs on at
     * most the first 8192 bytes. A negative len means the whole array and is capped at its length.
     * Null, empty or 128 MiB-or-larger input returns ttAuto. bomLength is cleared first, so with
     * an explicit hint it stays 0. Example: len -1 on a 20000-byte array detects from bytes 0 to
     * 8191.
     */
    public static TextEncoding resolveEncoding(Context context, byte[] data, int len, TextEncoding hintEncoding) {
        IntHolder.setValue(-100);
        resetBomLength();
        if (data == null) return TextEncoding.ttAuto;
        try {
            int dataSize = len;
            if (dataSize < 0) dataSize = data.length;
            if (dataSize > data.length) dataSize = data.length;
            if (dataSize >= (128 * 1024 * 1024)) {
                IntHolder.setValue(-102);
                return TextEncoding.ttAuto;
            }
            if (dataSize == 0) return TextEncoding.ttAuto;
            int detectLen = 8192;
            if (detectLen > dataSize) detectLen = dataSize;
            TextEncoding encoding = hintEncoding;
            if (hintEncoding == TextEncoding.ttAuto) {
                resetBomLength();
                encoding = detectEncoding(data, detectLen);
            }
            if (encoding != TextEncoding.ttAuto) IntHolder.setValue(0);
            return encoding;
        } catch (Exception e) {
            IntHolder.setValue(-1);
            return TextEncoding.ttAuto;
        }
    }

    /**
     * The decoded array is handed to text.wrap. On a null result or an exception the text is
     * reset, so it is left empty rather than holding earlier content.
     */
    public static boolean readStreamInto(Context context, TextBuilder text, String label, InputStream is, String charsetName, int maxBytes) {
        try {
            char[] cs = decodeStream(context, label, is, charsetName, maxBytes);
            if (cs != null) {
                text.wrap(cs);
                return true;
            }
        } catch (Exception e) {
        }
        text.reset();
        return false;
    }

    /**
     * Works like readStreamInto, but over a byte range decoded by decodeBytes.
     */
    public static boolean decodeBytesInto(Context context, TextBuilder text, byte[] data, int offset, int len, String charsetName) {
        try {
            char[] cs = decodeBytes(context, data, offset, len, charsetName);
            if (cs != null) {
                text.wrap(cs);
                return true;
            }
        } catch (Exception e) {
        }
        text.reset();
        return false;
    }

    public static TextEncoding readFileAs(Context context, TextBuilder text, String filePath, TextEncoding requested) {
        return readFileAsLimited(context, text, filePath, requested, -1);
    }

    /**
     * ttAuto is passed as an empty name so that the charset is detected; any other value goes
     * through TextEncoding.toName. The result is TextEncoding.fromName of the name readTextLimited
     * used, or ttAuto when nothing was read.
     */
    public static TextEncoding readFileAsLimited(Context context, TextBuilder text, String filePath, TextEncoding requested, int maxBytes) {
        TextEncoding result = TextEncoding.ttAuto;

        String charsetStr = "";
        if (requested != TextEncoding.ttAuto) charsetStr = TextEncoding.toName(requested);

        String displayName = readTextLimited(context, text, filePath, charsetStr, maxBytes);

        if (!displayName.isEmpty()) result = TextEncoding.fromName(displayName);

        return result;
    }

    /**
     * Decode an InputStream to char[]. When charsetName is null, empty or ttAuto,
     * the encoding is detected from the first bytes of the file, read through a
     * second stream.
     */
    public static char[] decodeStream(Context context, String fileName, InputStream is, String charsetName, int maxBytes) {
        // Returns null when the stream is null, detection finds nothing or decoding throws, and
        // returns an empty array when the detection read gets zero bytes. fileName must name the
        // same file as is, because detection reads a separate stream and leaves is untouched.
        try {
            bomLength = 0;
            if (is == null) return null;

            String cs = charsetName;

            // Treat ttAuto as no charset
            if (ViewUtils.equalsIgnoreCase(cs, TextEncoding.ttAuto.name(), true)) {
                cs = "";
            }

            if (cs == null || cs.isEmpty()) {
                // Read header buffer from File via side stream for detection
                try (InputStream detectIs = SafFileUtils.openInputStream2(context, fileName)) {
                    if (detectIs == null) return null;
                    int detectSize = 8192;
                    byte[] header = new byte[detectSize];
                    // A single read() may return fewer than 8192 bytes even for a larger file, and
                    // detection uses whatever count it returned.
                    int headerRead = detectIs.read(header);
                    if (headerRead < 0) return null; // EOF
                    if (headerRead == 0) return "".toCharArray();
                    TextEncoding detected = detectEncoding(header, headerRead);
                    if (detected == TextEncoding.ttAuto) return null;
                    IntHolder.setValue(0);
                    cs = TextEncoding.toName(detected);
                }
            }

            if (cs == null || cs.isEmpty()) return null;

            // Map legacy "KS" token to standard EUC-KR charset name
            if (cs.equalsIgnoreCase("KS")) cs = "EUC-KR";
            // KSSM is decoded through the lookup table
            if (cs.equalsIgnoreCase("KSSM")) {
                IntHolder.setValue(0);
                // The stream is read into bytes, up to maxBytes, and the byte order mark skip
                // below does not apply on this path.
                byte[] kssBytes = StreamWrapper.toByteArrayLimited(is, maxBytes);
                return decodeKssm(context, kssBytes, -1);
            }

            IntHolder.setValue(0);
            // the byte order mark is no part of the text: decoding starts after it
            is = new java.io.BufferedInputStream(is);
            // mark(3) lets reset() return to the start after peeking at up to three bytes; without
            // it, reset() would throw and the catch would return null.
            is.mark(3);
            byte[] head = new byte[3];
            // read returns -1 at end of stream, and Math.max turns that into 0 so no mark is
            // found. Example: EF BB BF skips 3 bytes, FF FE or FE FF skips 2, and anything else
            // skips none, which keeps a mark from coming through as U+FEFF.
            int headLen = Math.max(0, is.read(head));
            is.reset();
            is.skip(detectBomLength(head, headLen));
            return StreamWrapper.toCharArrayCharset(is, cs, maxBytes);

        } catch (Exception e) {
            IntHolder.setValue(-100);
            return null;
        }
    }

    /**
     * Decodes data[offset..offset+dataLen) with a Java charset; a negative len means everything
     * after offset. A null, empty or ttAuto name means UTF-8, KS means EUC-KR, and KSSM goes to
     * decodeKssm over the whole array from index 0. An unknown charset name or a range past the
     * array makes the String constructor throw, which gives null.
     */
    public static char[] decodeBytes(Context context, byte[] data, int offset, int len, String charsetName) {
        try {

            int dataLen = len;
            if (dataLen < 0) dataLen = data.length - offset;
            if (dataLen < 0) return null;

            // bomLength is measured from the array start, not from offset. The mark is decoded as
            // text unless the caller's offset already skips it, as decodeUtf16Into's does.
            bomLength = detectBomLength(data, dataLen);

            String cs = charsetName;
            if (cs == null || cs.isEmpty()) {
                cs = "UTF-8";
            }

            // Convert ttAuto strings to UTF-8
            if (ViewUtils.equalsIgnoreCase(cs, TextEncoding.ttAuto.name(), true)) {
                cs = "UTF-8";
            }

            // Map legacy "KS" token to standard EUC-KR charset name
            if (cs.equalsIgnoreCase("KS")) cs = "EUC-KR";
            // KSSM is decoded through the lookup table
            if (cs.equalsIgnoreCase("KSSM")) {
                return decodeKssm(context, data, -1);
            }

            String str = new String(data, offset, dataLen, cs);
            return str.toCharArray();

        } catch (Exception e) {
        }
        return null;
    }

    // Helper: decode a whole byte[] to char[]
    public static char[] decodeAll(Context context, byte[] data, String charsetName) {
        try {
            // A null data throws at data.length, and the exception is caught and gives null.
            return decodeBytes(context, data, 0, data.length, charsetName);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only ideographs U+3400-U+9F9C and compatibility ideographs U+F900-U+FA0B are looked up;
     * other chars return unchanged. The table loads on first use, and when it cannot load (a null
     * context, say) the char also comes back unchanged. An entry of 0 means no mapping.
     */
    public static char mapHanChar(Context context, char c) {
        if ((c >= 0x3400 && c <= 0x9F9C) || (c >= 0xF900 && c <= 0xFA0B)) {
            if (!charMapLoaded) loadCharMap(context);
            if (!charMapLoaded) return c;
            if (charMap[c] != 0x00) c = charMap[c];
        }
        return c;
    }

    /**
     * Same lookup as mapHanChar, for kana from U+3041 to U+30F3, sharing charMap with it.
     */
    public static char mapKanaChar(Context context, char c) {
        if (c >= 0x3041 && c <= 0x30F3) {
            if (!charMapLoaded) loadCharMap(context);
            if (!charMapLoaded) return c;
            if (charMap[c] != 0x00) c = charMap[c];
        }
        return c;
    }

    /**
     * Always decodes the buffer as KSSM. The text is reset before decoding, so it stays empty on
     * failure.
     */
    public static boolean decodeInto(Context context, TextBuilder text, byte[] binaryBuffer, int len) {
        try {
            text.reset();
            IntHolder.setValue(-100);
            char[] cs = decodeKssm(context, binaryBuffer, len);
            if (cs != null) {
                text.wrap(cs);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Works in two passes. The first counts output units, where a byte with its high bit set takes
     * two bytes and any other byte takes one; the second fills an array of that size. Each
     * two-byte unit forms the code lead*256+trail, which indexes the KSSM table, while single
     * bytes map to themselves. A negative len means the whole buffer, and an empty range returns
     * null.
     */
    public static char[] decodeKssm(Context context, byte[] binaryBuffer, int len) {
        IntHolder.setValue(-100);
        bomLength = 0;
        int decoderSize = 0;
        int maxDecoderSize = binaryBuffer.length;
        int binarySerialSize = len;
        if (binarySerialSize < 0) binarySerialSize = maxDecoderSize;
        if (maxDecoderSize < binarySerialSize) binarySerialSize = maxDecoderSize;
        if (binarySerialSize == 0) return null;
        IntHolder.setValue(-102);
        char[] kssmTable = loadKssmTable(context);

        if (kssmTable == null) {
            return null;
        }
        int index = 0;
        // count the output chars before converting
        while (index < binarySerialSize) {
            // The buffer holds signed bytes, so a negative value is a byte of 0x80 or above.
            // Example: 41 88 61 42 counts 3 units: A, the pair 88 61 and B.
            if ((binaryBuffer[index]) < 0) {
                index++;
                index++;
            } else {
                index++;
            }
            decoderSize++;
        }
        try {
            IntHolder.setValue(-2);
            if (decoderSize > (128 * 1024 * 1024)) {
                return null;
            }
            char[] chars = new char[decoderSize];
            IntHolder.setValue(-100);
            index = 0;
            int charsidx = 0;
            while (index < binarySerialSize) {
                int cpix = index;
                char code = (char) (binaryBuffer[cpix] & 0xFF);
                char cp = code;
                if (code >= 0x80) {
                    index++;
                    // A lead byte in the last position has no trail byte, so decoding stops and
                    // that byte is dropped.
                    if (index >= binarySerialSize) break;
                    code = (char) (((binaryBuffer[cpix]
                        & 0x000FF) * 256) + (binaryBuffer[index]
                        & 0x000FF));
                    cp = kssmTable[code];
                    index++;
                } else {
                    index++;
                }
                // special codes are matched on the raw two-byte value
                if (code == 0xD934) cp = 0x00B7; // middle dot
                else if (code == 0xD935) cp = 0x2025; // two dot leader
                else if (code == 0xD936) cp = 0x2026; // horizontal ellipsis
                else if (code == 0xDAA0) cp = 0x223C; // tilde operator
                else if (code == 0xD4AE) cp = 0x2026; // horizontal ellipsis
                // Units that map to 0, a zero byte included, are dropped, so fewer chars than
                // counted may be written; the unwritten tail of the array then stays at char 0.
                if (cp == 0x0000) continue;
                chars[charsidx] = (char) cp;
                charsidx++;
                if (charsidx >= decoderSize) break;
            }
            IntHolder.setValue(0);
            return chars;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Decodes UTF-8 input. maxChars counts input bytes after the mark (a negative value means all
     * of them), and decoding starts at bomLength. Without asciiOnly it delegates to
     * decodeBytesInto with UTF-8; with asciiOnly it runs decodeUtf8Char per sequence and appends
     * each char. It returns false for an empty range, a capacity of 256 MiB or more, or any
     * failure.
     */
    public static boolean decodeUtf16Into(Context context, TextBuilder text, byte[] textBuffer, int maxChars) {
        try {
            bomLength = detectBomLength(textBuffer, textBuffer.length);
            if (!asciiOnly) {
                text.reset();
                IntHolder.setValue(-100);
                if (maxChars < 0) maxChars = textBuffer.length - bomLength;
                if (maxChars > textBuffer.length - bomLength) maxChars = textBuffer.length - bomLength;
                if (maxChars <= 0) return false;
                IntHolder.setValue(-102);
                // The capacity hint allows 1.4 chars per byte. Example: 997 bytes after a 3-byte
                // mark reserve 1395 chars.
                int decodeSize = (int) (maxChars * 1.4f);
                if (decodeSize >= (256 * 1024 * 1024)) return false;
                IntHolder.setValue(-2);
                text.ensureCapacity(decodeSize);
                text.reset();
                IntHolder.setValue(-100);
                // The offset bomLength skips the mark, and maxChars is the clamped byte count
                // after it.
                if (!decodeBytesInto(context, text, textBuffer, bomLength, maxChars, TextEncoding.toName(TextEncoding.ttUTF8)))
                    return false;
                IntHolder.setValue(0);
                return true;
            } else {
                text.reset();
                IntHolder.setValue(-100);
                if (maxChars < 0) maxChars = textBuffer.length - bomLength;
                if (maxChars > textBuffer.length - bomLength) maxChars = textBuffer.length - bomLength;
                if (maxChars <= 0) return false;
                IntHolder.setValue(-102);
                int decodeSize = (int) (maxChars * 1.4f);
                if (decodeSize >= (256 * 1024 * 1024)) return false;
                IntHolder.setValue(-2);
                text.ensureCapacity(decodeSize);
                text.reset();
                IntHolder.setValue(-100);
                int decoderSize = 0;
                byte[] readBuffer = new byte[2];

                int idx = bomLength;
                // As in convertToUtf16, the bound is moved past the BOM.
                maxChars += bomLength;
                while (idx < maxChars) {
                    byte tval = textBuffer[idx];
                    byte tval2 = (idx + 1 < maxChars ? textBuffer[idx + 1] : 0);
                    byte tval3 = (idx + 2 < maxChars ? textBuffer[idx + 2] : 0);
                    int incr = decodeUtf8Char(readBuffer, tval, tval2, tval3);
                    if (incr < 1) incr = 1;
                    idx += incr;
                    int hval = readBuffer[0] & 0x00FF;
                    int lval = readBuffer[1] & 0x00FF;
                    // readBuffer[0] holds the low byte and readBuffer[1] the high byte, so the
                    // char is hval plus lval times 256. Example: 2D 4E rebuilds U+4E2D.
                    char utcval = (char) (hval + (lval * 256));
                    text.appendChar(utcval);
                    decoderSize++;
                }
                text.length = decoderSize;
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The search is bounded by text.size(), so a high surrogate at the end of the content counts
     * as one char.
     */
    public static int charLengthAt(TextBuilder text, int index, boolean lenient) {
        return charUnitLengthIn(text.chars, index, text.size(), lenient);
    }

    /**
     * Gives the same result as charUnitLength for the same chars, index and end.
     */
    public static int charUnitLengthIn(char[] chars, int i, int end, boolean lenient) {
        try {
            if (asciiOnly) return 1;
            char c = chars[i];
            if (c == 0xFEFF) return 1;
            if (c <= 0x007F) return 1;
            int cp = Character.codePointAt(chars, i, end);
            int size = Character.charCount(cp);
            return size >= 1 ? size : 1;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Guess the charset name for the given byte data.
     */
    public static String guessCharsetName(byte[] data, int len) {
        // Runs the same stages as detectEncoding but returns a Java charset name, and adds one
        // rule before scoring: a zero byte among the first ten bytes means UTF-16LE. The
        // detector's name is returned as given unless it is empty or starts with US-, so names
        // outside TextEncoding can come back; otherwise the scoring pick goes through
        // TextEncoding.toName. Any exception yields UTF-8.
        try {
            bomLength = 0;
            int maxBinarySerialSize = data.length;
            int binarySerialSize = len;
            if (binarySerialSize <= 0) binarySerialSize = 10240;
            if (maxBinarySerialSize < binarySerialSize)
                binarySerialSize = maxBinarySerialSize;

            // byte order marks
            if (maxBinarySerialSize >= 3 && ViewUtils.compareBytes(data, TextDecoder.utf8Bom, TextDecoder.utf8Bom.length) == 0) {
                bomLength = 3;
                return "UTF-8";
            }

            if (maxBinarySerialSize >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16LeBom, TextDecoder.utf16LeBom.length) == 0) {
                bomLength = 2;
                return "UTF-16LE";
            }

            if (maxBinarySerialSize >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16BeBom, TextDecoder.utf16BeBom.length) == 0) {
                bomLength = 2;
                return "UTF-16BE";
            }

            // Round 1 detector defaults
            TextEncoding hint = guessDefault(data, binarySerialSize);
            if (hint != TextEncoding.ttAuto) {
                if (hint == TextEncoding.ttUNICODE_BE) return "UTF-16BE";
                if (hint == TextEncoding.ttUNICODE) return "UTF-16LE";
            }

            if (isUtf8Data(data, binarySerialSize)) {
                return "UTF-8";
            }

            // A zero byte among the first 10 bytes is taken as UTF-16LE
            for (int i = 0; i < maxBinarySerialSize && i < 10; i++) {
                // The scan stops at ten bytes or at the array end, whichever comes first, and
                // ignores len.
                if ((data[i] & 0xFF) == 0) return "UTF-16LE";
            }

            // Round 2 byte-level scoring
            HangulPairScorer korHelper = new HangulPairScorer();
            KanaPairScorer jpnHelper = new KanaPairScorer();
            HanjaPairScorer chsHelper = new HanjaPairScorer();
            Big5PairScorer chtHelper = new Big5PairScorer();
            EncodingScorer cpHelper = new CodePageScorer();
            EncodingScorer chiHelper = new BigramScorer();
            boolean wideCharset = EncodingScorer.isKorean();
            int totalHigh = 0;
            int totalValidSeqs = 0;
            int k = 0;
            while (k < binarySerialSize) {
                if ((data[k] & 0xFF) < 0x80) {
                    k++;
                    continue;
                }
                totalValidSeqs++;
                totalHigh++;
                if (k + 1 >= binarySerialSize) break;
                korHelper.feed(data, k);
                if (wideCharset) jpnHelper.feed(data, k);
                chsHelper.feed(data, k);
                chtHelper.feed(data, k);
                cpHelper.feed(data, k);
                chiHelper.feed(data, k);
                k += 2;
            }
            double korScore = korHelper.score();
            double jpnScore = jpnHelper.score();
            double chsScore = chsHelper.score();
            double chtScore = chtHelper.score();
            double cpScore = cpHelper.score() * scoreScale;
            double chiScore = chiHelper.score();

            // Scale scores by charset width (a Korean text scores as Korean on any device)
            if (!wideCharset) {
                jpnScore = (int) (jpnScore * 0.35f);
            } else {
                chsScore = (int) (chsScore * 0.80f);
                chtScore = (int) (chtScore * 0.80f);
            }
            // quorum rule
            int cjkThreshold;
            if (wideCharset) {
                cjkThreshold = totalValidSeqs / 4;
                if (cjkThreshold > 50) cjkThreshold = 50;
            } else {
                cjkThreshold = (int) (totalValidSeqs * 0.35f);
            }
            if (cjkThreshold > totalHigh) cjkThreshold = totalHigh;
            TextEncoding result = TextEncoding.ttUTF8;
            double threshold = cjkThreshold;
            double best = 0;
            if (chtScore > threshold && chtScore > best) {
                result = TextEncoding.ttEUCJP;
                best = chtScore;
            }
            if (chsScore > threshold && chsScore > best) {
                result = TextEncoding.ttSJIS;
                best = chsScore;
            }
            if (cpScore > threshold && cpScore > best) {
                result = TextEncoding.ttGB18030;
                best = cpScore;
            }
            if (chiScore > threshold && chiScore > best) {
                result = TextEncoding.ttBIG5;
                best = chiScore;
            }
            if (jpnScore > threshold && jpnScore > best) {
                result = TextEncoding.ttKSSM;
                best = jpnScore;
            }
            if (korScore > threshold && korScore > best) {
                result = TextEncoding.ttKS;
            }
            // As in detectEncoding, a KSSM pick, or an EUC-KR pick with korScore above twice the
            // Big5PairScorer score, returns before the detector runs.
            if (result == TextEncoding.ttKSSM) return "KSSM";
            if (result == TextEncoding.ttKS && korScore > chtScore * 2) return "EUC-KR";
            try {
                org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector();
                detector.handleData(data, 0, maxBinarySerialSize);
                detector.dataEnd();
                String cs = detector.getDetectedCharset();
                if (cs != null && !cs.isEmpty() && !cs.startsWith("US-")) return cs;
            } catch (Exception e) {
            }
            return TextEncoding.toName(result);
        } catch (Exception e) {
            return "UTF-8";
        }
    }

    /**
     * Returns charsetName as given, without opening the file, unless it is empty or ttAuto.
     * Otherwise it reads up to 8192 bytes from a fresh stream and returns guessCharsetName's
     * answer. A null or empty fileName, a file that cannot be opened or is empty, or a size of 128
     * MiB or more by available() gives an empty string.
     */
    public static String resolveCharsetName(Context context, String fileName, String charsetName) {
        IntHolder.setValue(-100);
        resetBomLength();
        if (fileName == null || fileName.isEmpty()) return "";

        String charsetSelection = charsetName;

        // ttAuto means the charset is detected
        if (!charsetSelection.isEmpty() && ViewUtils.equalsIgnoreCase(charsetSelection, TextEncoding.ttAuto.name(), true)) {
            charsetSelection = "";
        }

        // An explicit charset is used as given
        if (!charsetSelection.isEmpty()) {
            IntHolder.setValue(0);
            return charsetSelection;
        }

        // Try to auto-detect charset
        try (FileInputStream detectIs = SafFileUtils.openInputStream2(context, fileName)) {
            if (detectIs == null) {
                IntHolder.setValue(-1);
                return "";
            }
            long rawLen = detectIs.available();
            if (rawLen < 0) {
                IntHolder.setValue(-15);
                return "";
            }
            if (rawLen >= (128 * 1024 * 1024)) {
                IntHolder.setValue(-102);
                return "";
            }
            if (rawLen == 0) return "";
            int detectLen = 8192;
            if (detectLen > rawLen) detectLen = (int) rawLen;
            if (detectLen <= 0) return "";
            byte[] header = new byte[detectLen];
            // A single read may return fewer bytes than asked, so guessCharsetName is given
            // headerRead, the count actually read.
            int headerRead = detectIs.read(header, 0, detectLen);
            if (headerRead <= 0) return "";
            if (charsetSelection.isEmpty()) {
                resetBomLength();
                charsetSelection = guessCharsetName(header, headerRead);
            }
            if (charsetSelection.isEmpty()) return "";
            IntHolder.setValue(0);
            return charsetSelection;
        } catch (Exception e) {
            IntHolder.setValue(-1);
            return "";
        }
    }

    /**
     * resolveEncoding and resolveCharsetName call this before detecting, so a mark length from an
     * earlier call does not carry over.
     */
    public static void resetBomLength() {
        bomLength = 0;
    }

    /**
     * Sets bomLength and returns it: 3 for EF BB BF, 2 for FF FE or FE FF, and 0 otherwise or when
     * len is below the mark's size. The UTF-16 tests run after the UTF-8 one, but no input matches
     * both, since the marks differ in their first byte.
     */
    public static int detectBomLength(byte[] data, int len) {
        bomLength = 0;
        if (len >= 3 && ViewUtils.compareBytes(data, TextDecoder.utf8Bom, TextDecoder.utf8Bom.length) == 0) {
            bomLength = 3;
        }
        if (len >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16LeBom, TextDecoder.utf16LeBom.length) == 0) {
            bomLength = 2;
        } else if (len >= 2 && ViewUtils.compareBytes(data, TextDecoder.utf16BeBom, TextDecoder.utf16BeBom.length) == 0) {
            bomLength = 2;
        }
        return bomLength;
    }
}
