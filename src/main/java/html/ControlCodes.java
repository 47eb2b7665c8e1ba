/*
 * Encodes and decodes fixed 40-char control records held in a char buffer: two 0xFF start chars, a
 * one-char code, a 36-char payload and a 0xFE end char. The payload starts with the text length as
 * two hex digits, low digit first, followed by up to 34 text chars padded with 'z'. Writers build
 * the payload with toBlock and fillBuffer and emit it through writeRecord; readers find a record
 * by its start or end marker, map its code char to a constant through a sorted lookup table, and
 * take the text with readText or the raw payload with readBlock. initTable must run before any
 * lookup, because an empty table makes every lookup return NONE. Several helpers catch any
 * exception and fall back to 0, false, an empty string or doing nothing.
 */
package html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;

public enum ControlCodes {
    NONE, RESET, IMG, RUBY, CMT_BEG, CMT_END,
    FONT_BEG, FONT_END, IMG_BLANK,
    SECTION, ASIDE_BEG, ASIDE_END, EZVIEW_TOC,
    LINE, BOX_BEG, BOX_END;

    /**
     * Entries that map a code char to a constant; initTable fills them once and sorts them by code
     * for the binary search in findByCode.
     */
    private static final List<CodeEntry> table = new ArrayList<>();

    /**
     * Reads the length digits at index+3 (low) and index+4 (high) of the record starting at index
     * and returns the text length capped at 34; for example, digits 8 and 2 give 8 + 2*16 = 40,
     * which is returned as 34. Returns 0 when fewer than five chars lie past index, when the low
     * slot holds 'z', or when the value is zero or the parse fails.
     */
    public static int readSize(TextBuilder src, int index) {
        try {
            if (src.size() < index + 5) {
                return 0;
            }
            if (src.chars[index + 3] == 'z') {
                return 0;
            }

            int lo = ViewUtils.hexValue(src.chars[index + 3]);
            int hi = ViewUtils.hexValue(src.chars[index + 4]);
            int size = lo + (hi * 16);

            if (size <= 0) {
                return 0;
            }
            return Math.min(size, 34);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Fills dst's first 40 chars with 'z', then copies the 36 payload chars of the record at
     * index, which start after the two markers and the code; returns false on any exception.
     */
    public static boolean writeHeader(TextBuilder dst, TextBuilder src, int index) {
        try {
            int len = 40;
            dst.ensureCapacity(len);
            Arrays.fill(dst.chars, 0, len, (char) 0x7A);
            dst.reset();
            dst.appendRange(src.chars, index + 3, len - 4);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Record layout: 0xFF 0xFF, code, 36 payload chars, 0xFE
    public static void writeRecord(TextBuilder builder, char code, char[] payload) {
        // Only the first 36 payload chars are written, so a 40-char block from toBlock drops its
        // last four 'z' pads, and the record comes to 2 + 1 + 36 + 1 = 40 chars, the size
        // hasStartMarker and hasEndMarker check.
        try {
            builder
                    .appendChar((char) 0xFF)
                    .appendChar((char) 0xFF)
                    .appendChar(code)
                    .appendRange(payload, 0, 36)
                    .appendChar((char) 0xFE);
        } catch (Exception ignored) {}
    }

    /**
     * Writes a record whose length digits encode 0 and whose 34 text slots are all 'z', so
     * readSize on it returns 0.
     */
    public static void writeEmpty(TextBuilder builder, char code) {
        writeText(builder, code, "");
    }

    /**
     * Builds the payload with toBlock and writes it as one record under code. Text longer than 34
     * chars is cut to 34, while the length digits still hold the full length mod 256. A null text
     * throws inside toBlock before anything is appended.
     */
    public static void writeText(TextBuilder builder, char code, String text) {
        try {
            char[] payload = toBlock(text);
            writeRecord(builder, code, payload);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sorts list[left..right] in place by code with a quicksort that uses the middle element as
     * pivot and then recurses into both sides. For example, the table's insertion order F1..F5,
     * F7, F6, F8.. ends with F6 ahead of F7. Any exception stops the sort without notice.
     */
    public static void sortEntries(List<CodeEntry> list, int left, int right) {
        try {
            if (list == null || list.isEmpty()) return;
            if (left >= right) return;

            int i = left;
            int j = right;
            int mid = left + (right - left) / 2;
            CodeEntry pivot = list.get(mid);

            while (i <= j) {
                while (list.get(i).code < pivot.code) {
                    i++;
                }
                while (list.get(j).code > pivot.code) {
                    j--;
                }

                // Swaps an out-of-place pair and moves both cursors past it; when i == j the swap
                // is skipped, but the cursors still move so the loop can end.
                if (i <= j) {
                    if (i != j) {
                        CodeEntry temp = list.get(i);
                        list.set(i, list.get(j));
                        list.set(j, temp);
                    }
                    i++;
                    j--;
                }
            }

            if (left < j) {
                sortEntries(list, left, j);
            }
            if (right > i) {
                sortEntries(list, i, right);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Requires a full 40-char record at offset within the builder's current size before checking
     * the markers.
     */
    public static ControlCodes codeAt(TextBuilder builder, int offset) {
        if (builder == null) return NONE;
        if (offset < 0) return NONE;
        if (builder.size() < offset + 40) return NONE;

        return fromChars(builder.chars, offset, builder.size());
    }

    /**
     * len is the used length of data. The record must fit within it and carry both markers; only
     * then is its code char at offset+2 looked up.
     */
    public static ControlCodes fromChars(char[] data, int offset, int len) {
        if (data == null) return NONE;
        if (offset < 0) return NONE;
        if (len < offset + 40) return NONE;

        if (!hasStartMarker(data, offset, len)) return NONE;

        return fromHeaderCode(data, offset);
    }

    /**
     * index points at a record's trailing 0xFE, so the record spans index-39..index and is read
     * backward; returns NONE when the markers are absent.
     */
    public static ControlCodes fromEndMarker(char[] chars, int index) {
        if (!hasEndMarker(chars, index)) {
            return ControlCodes.NONE;
        }
        return fromEndCode(chars, index);
    }

    /**
     * The code char sits 37 chars before the end marker, which is offset+2 when the record starts
     * at index-39; callers must make sure index-37 is valid, as fromEndMarker does through
     * hasEndMarker.
     */
    public static ControlCodes fromEndCode(char[] chars, int index) {
        return findByCode(chars[index-37]);
    }

    /**
     * Checks that index-39 >= 0, that index holds 0xFE and that index-39 and index-38 hold 0xFF;
     * the code char itself is not checked.
     */
    public static boolean hasEndMarker(char[] chars, int index) {
        if (index - 39 < 0) {
            return false;
        }
        if (chars[index] != 0xFE) {
            return false;
        }
        if (chars[index - 39] != 0xFF) {
            return false;
        }
        if (chars[index - 38] != 0xFF) {
            return false;
        }
        return true;
    }

    public static ControlCodes fromHeaderCode(char[] chars, int offset) {
        return findByCode(chars[offset + 2]);
    }

    /**
     * A non-positive len falls back to the array length. Only the start pair and the 0xFE at
     * offset+39 are checked, so a well-framed record with an unknown code still passes and later
     * maps to NONE.
     */
    public static boolean hasStartMarker(char[] chars, int offset, int len) {
        if (chars == null) {
            return false;
        }

        if (len <= 0) {
            len = chars.length;
        }
        if (len < offset + 40) {
            return false;
        }
        if (chars[offset] != 0xFF) {
            return false;
        }

        if (chars[offset + 1] != 0xFF) {
            return false;
        }

        if (chars[offset + 39] != 0xFE) {
            return false;
        }

        return true;
    }

    /**
     * Returns a new 40-char block filled with 'z', with the hex length and the text at its start.
     */
    public static char[] toBlock(String text) {
        char[] buffer = new char[40];
        ControlCodes.fillBuffer(buffer, text);
        return buffer;
    }

    /**
     * Returns the record's 36-char payload, length digits and padding included, or an empty string
     * if copying fails.
     */
    public static String readBlock(TextBuilder tb, TextBuilder html, int offset) {
        try {
            tb.reset();
            if (ControlCodes.writeHeader(tb, html, offset)) {
                return tb.asString();
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Returns only the record's text: readSize chars starting at offset+5, past the markers, the
     * code and the two length digits. For example, digits 5 and 0 copy offset+5..offset+9. Gives
     * an empty string for length 0 or any failure.
     */
    public static String readText(TextBuilder tb, TextBuilder html, int offset) {
        try {
            tb.reset();
            int size = ControlCodes.readSize(html, offset);
            if (size <= 0) {
                return "";
            }
            tb.appendRange(html.chars, offset + 5, size);
            return tb.asString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Runs a binary search over table by code char and depends on sortTable having ordered it.
     * IMG_BLANK, ASIDE_BEG and ASIDE_END have no entry, so they are never found.
     */
    private static ControlCodes findByCode(char code) {
        if (table == null || table.isEmpty()) {
            return ControlCodes.NONE;
        }

        int left = 0;
        int right = table.size() - 1;

        while (left <= right) {
            int mid = (left + right) / 2;
            // A negative difference means the wanted code is lower, so the search moves to the
            // left half.
            int cmp = (int) code - table.get(mid).code;

            if (cmp == 0) {
                return table.get(mid).tag;
            } else if (cmp < 0) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }

        return ControlCodes.NONE;
    }

    /**
     * Fills the table once; later calls return at once because the table is no longer empty.
     * FONT_BEG (0xF7) is added before FONT_END (0xF6), so the list is out of code order until
     * sortTable runs.
     */
    public static void initTable() {
        if (!table.isEmpty())
            return;

        table.add(new CodeEntry(ControlCodes.RESET, (char) 0xF1));
        table.add(new CodeEntry(ControlCodes.IMG, (char) 0xF2));
        table.add(new CodeEntry(ControlCodes.RUBY, (char) 0xF3));

        table.add(new CodeEntry(ControlCodes.CMT_BEG, (char) 0xF4));
        table.add(new CodeEntry(ControlCodes.CMT_END, (char) 0xF5));

        table.add(new CodeEntry(ControlCodes.FONT_BEG, (char) 0xF7));
        table.add(new CodeEntry(ControlCodes.FONT_END, (char) 0xF6));

        table.add(new CodeEntry(ControlCodes.SECTION, (char) 0xF8));

        table.add(new CodeEntry(ControlCodes.BOX_BEG, (char) 0xF9));
        table.add(new CodeEntry(ControlCodes.BOX_END, (char) 0xFA));

        table.add(new CodeEntry(ControlCodes.EZVIEW_TOC, (char) 0xFB));
        table.add(new CodeEntry(ControlCodes.LINE, (char) 0xFC));

        sortTable();
    }

    // Header: two hex digits of the text length, then up to 34 text chars, padded with 'z'
    public static int fillBuffer(char[] dst, String text) {
        // Filling every slot with 'z' first leaves the unused text slots, and slots 36 to 39 of a
        // 40-char block, as 'z'.
        Arrays.fill(dst, (char) 0x7A);
        int len = text.length();
        // The length is stored mod 256, low digit first. For example, 300 chars give 300%16 = 12
        // and (300/16)&15 = 18&15 = 2; readSize reads these back as 12 + 2*16 = 44 and caps the
        // result at 34.
        dst[0] = ViewUtils.hexDigit(len % 16 & 15);
        dst[1] = ViewUtils.hexDigit(len / 16 & 15);
        TextBuilder tb = new TextBuilder(text);
        int tbLen = tb.size();
        if (tbLen > 34) {
            tbLen = 34;
        }
        System.arraycopy(tb.chars, 0, dst, 2, tbLen);
        tb.length = 36;

        return tbLen + 1;
    }

    private static void sortTable() {
        sortEntries(table, 0, table.size() - 1);
    }

    /**
     * Pairs a constant with the char that marks it in a record; code is the key for both the sort
     * and the search.
     */
    private static class CodeEntry {
        final ControlCodes tag;
        final char code;

        public CodeEntry(ControlCodes tag, char code) {
            this.tag = tag;
            this.code = code;
        }
    }

}
