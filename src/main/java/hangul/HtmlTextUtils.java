package hangul;

import app.prefs.TextBuilder;

import android.content.Context;

import app.book.BookController;

import app.reader.options.RubyMode;

import app.remote.ViewUtils;

import html.ControlCodes;
import html.CssStyleParser;
import html.HtmlEntity;
import html.HtmlRenderer;
import html.ParseState;
import html.TagStack;
import html.TextStyle;

import java.util.ArrayList;
import java.util.List;

public abstract class HtmlTextUtils {
    public static boolean enabled = false;

    public static char parseNumericRef(TextBuilder buffer, int pos, int end) {
        boolean hex = false;
        char c = buffer.chars[pos];
        int skip = 0;
        if (c == 'x' || c == 'X') {
            hex = true;
            skip = 1;
        }

        String raw = buffer.substring(pos + skip, end - pos - skip);
        int val = -1;

        try {
            if (!raw.isEmpty()) {
                val = hex ? ViewUtils.parseHexInt(raw) : Integer.parseInt(raw);
            }
        } catch (Exception ignored) {}

        return val >= 0 ? (char) val : 0;
    }

    // Decodes %XX / %XXXX escapes and HTML character references in place.
    private static boolean decodeEntities(TextBuilder buffer, boolean namedEntities, boolean nullTerminate, boolean skipControlCodes) {
        if (buffer.isEmpty()) return false;

        try {
            char[] buf = buffer.chars;
            int len = buffer.size();
            int src = 0;
            int dst = 0;

            while (src < len && (buf[src] == '\r' || buf[src] == '\n')) {
                ++src;
            }

            while (src < len) {
                int times = 1;
                if (buf[src] == '\r') {
                    buf[dst++] = '\n';
                    if (src + 1 < len && buf[src + 1] == '\n') {
                        times = 2;
                    }
                } else if (src < len - 2 && buf[src] == '%' && ViewUtils.isHexDigit(buf[src + 1]) && ViewUtils.isHexDigit(buf[src + 2])) {
                    if (src >= len - 4 || !ViewUtils.isHexDigit(buf[src + 3]) || !ViewUtils.isHexDigit(buf[src + 4])) {
                        buf[dst] = (char) (ViewUtils.hexDigitValue((byte) buf[src + 1]) * 16 + ViewUtils.hexDigitValue((byte) buffer.chars[src + 2]) & 0xff);
                        times = 3;
                    } else {
                        buf[dst] = (char) (
                                ViewUtils.hexDigitValue((byte) buf[src + 1]) * 4096
                                        + ViewUtils.hexDigitValue((byte) buffer.chars[src + 2]) * 256
                                        + ViewUtils.hexDigitValue((byte) buffer.chars[src + 3]) * 16
                                        + ViewUtils.hexDigitValue((byte) buffer.chars[src + 4])
                        );
                        times = 5;
                    }
                    ++dst;
                } else if (skipControlCodes && ControlCodes.hasStartMarker(buf, src, len)) {
                    times = 40;
                    if (src != dst) {
                        System.arraycopy(buf, src, buf, dst, 40);
                    }
                    dst += 40;
                } else if (buf[src] == '&' && buf[src + 1] == '#') {
                    int end = buffer.indexOfCharRange(src + 2, 10, ';', false);
                    if (end > 0) {
                        times = end - src + 1;
                        boolean hex = buf[src + 2] == 'x' || buf[src + 2] == 'X';
                        int skip = hex ? 3 : 2;
                        String raw = buffer.substring(src + skip, end - src - skip);
                        int val = -1;
                        try {
                            if (!raw.isEmpty()) {
                                val = hex ? ViewUtils.parseHexInt(raw) : Integer.parseInt(raw);
                            }
                        } catch (Exception ignored) {}
                        if (val >= 0) {
                            buf[dst++] = (char) val;
                        }
                    } else {
                        times = 1;
                        buf[dst++] = buf[src];
                    }
                } else if (namedEntities && buf[src] == '&') {
                    int end = buffer.indexOfCharRange(src + 1, 10, ';', false);
                    if (end > 0) {
                        HtmlEntity entity = HtmlEntity.findEntity(buffer, src, false);

                        if (entity != null) {
                            char c = entity.firstChar;
                            if (c == '&') c = '＆';
                            buf[dst++] = c;
                        } else {
                            buf[dst++] = buf[src];
                        }
                        times = end - src + 1;
                    } else {
                        buf[dst++] = buf[src];
                        times = 1;
                    }
                } else {
                    buf[dst++] = buf[src];
                }
                src += times;
            }

            if (nullTerminate) {
                buf[dst] = '\u0000';
            }
            buffer.length = dst;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isBlank(char c) {
        return isSpaceChar(c) || c == '\t';
    }

    public static boolean isSpaceChar(char c) {
        return c == '\u00A0' || ViewUtils.isSpace(c);
    }

    public static boolean unescapeBuffer(TextBuilder buffer, boolean skipControlCodes) {
        return decodeEntities(buffer, true, false, skipControlCodes);
    }

    public static String unescape(String in, boolean skipControlCodes) {
        if (in == null || in.isEmpty()) return "";

        TextBuilder buffer = new TextBuilder(in);
        return unescapeAndTrim(buffer, skipControlCodes) ? buffer.asString() : in;
    }

    public static boolean unescapeAndTrim(TextBuilder buffer, boolean skipControlCodes) {
        return decodeEntities(buffer, true, true, skipControlCodes);
    }

    public static boolean processText(Context context, BookController bookController, HtmlRenderer.TextTracker textTracker, TextBuilder rawText, TextBuilder strippedText, String imageTag, String name, String parentName) {
        return processTextFull(context, bookController, textTracker, false, true, rawText, strippedText, imageTag, name, parentName);
    }

    public static boolean processTextWithFlag(Context context, BookController bookController, HtmlRenderer.TextTracker textTracker, boolean hasTables, TextBuilder rawText, TextBuilder strippedText, String imageTag, String name, String parentName) {
        return processTextFull(context, bookController, textTracker, hasTables, true, rawText, strippedText, imageTag, name, parentName);
    }

    public static boolean processTextFull(Context context, BookController bookController, HtmlRenderer.TextTracker textTracker, boolean hasTables, boolean resetFlag, TextBuilder rawText, TextBuilder targetText, String imageTag, String name, String parentName) {
        try {
            boolean invertColors = bookController.invertColors;
            return processTextCore(context, bookController, textTracker, hasTables, invertColors, resetFlag, bookController.getLayoutCache(), bookController.getStore(), rawText, targetText, imageTag, name, parentName);
        } catch (OutOfMemoryError | Exception ignored) {
            return false;
        }
    }

    public static boolean processTextCore(Context context, BookController bookController, HtmlRenderer.TextTracker textTracker, boolean hasTables, boolean invertColors, boolean resetFlag, CssStyleParser cssStyleParser, ParseState parseState, TextBuilder rawText, TextBuilder strippedText, String imageTag, String name, String parentName) {
        try {
            if (rawText == null || strippedText == null) {
                return false;
            }

            if (resetFlag && parseState != null) {
                parseState.resetAll();
            }
            ControlCodes.initTable();

            TagStack tags = new TagStack();
            TextStyle style = new TextStyle();
            HtmlRenderer renderer = new HtmlRenderer(bookController);
            renderer.configure(textTracker, style, tags, invertColors, cssStyleParser, parseState, rawText, strippedText, imageTag, name, parentName);
            renderer.setTablesAllowed(hasTables);
            int allow = renderer.renderHtml(context) ? 1 : 0;
            if (allow != 0) {
                rawText.normalize();
                if (rawText.size() <= 50) {
                    TextBuilder buffer = new TextBuilder();
                    int idx = 0;
                    int images = 0;
                    while (idx < rawText.size()) {
                        ControlCodes code = ControlCodes.codeAt(rawText, idx);
                        if (code == ControlCodes.NONE) {
                            buffer.appendChar(rawText.chars[idx]);
                            ++idx;
                        } else {
                            if (code == ControlCodes.IMG) {
                                // Keep image codes, drop the other control codes.
                                ++images;
                                buffer.appendRange(rawText.chars, idx, 40);
                            }
                            idx += 40;
                        }
                    }
                    buffer.normalize();
                    if (images == 1 && buffer.size() <= 40) {
                        // Only a single image remains: keep just the image code.
                        rawText.assignFrom(buffer);
                    }
                } else {
                    removeBlankLines(rawText);
                    rawText.appendString("\n\n\n");
                }
            }

            return allow != 0;
        } catch (OutOfMemoryError | Exception ignored) {
            return false;
        }
    }

    public static String pipesToNewlines(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return "";
            }
            if (!text.contains("|")) {
                return text;
            } else {
                TextBuilder buffer = new TextBuilder(text);
                buffer.removeChar(0, '\r', false);
                buffer.replaceAllChars(0, '|', '\n', false, false);
                return buffer.asString();
            }
        } catch (Exception ignored) {
        }

        return text;
    }

    public static String newlinesToPipes(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return "";
            }
            if (!text.contains("\n")) {
                return text;
            } else {
                TextBuilder buffer = new TextBuilder(text);
                buffer.removeChar(0, '\r', false);
                buffer.replaceAllChars(0, '\n', '|', false, false);
                return buffer.asString();
            }
        } catch (Exception ignored) {
        }

        return text;
    }

    public static void removeBlankLines(TextBuilder buffer) {
        List<Integer> lines = new ArrayList<>();
        lines.add(0);

        int total = buffer.size();
        for (int i = 0; i < total; ++i) {
            if (buffer.chars[i] == '\n') {
                lines.add(i + 1);
            }
        }

        TextBuilder kept = new TextBuilder(total + 1024);
        int blanks = 0;

        for (int idx = 0; idx < lines.size(); ++idx) {
            int start = lines.get(idx);
            int end = idx < lines.size() - 1 ? lines.get(idx + 1) : total;
            int len = trimTrailingSpaces(buffer.chars, start, end - start);

            if (len <= 0) {
                ++blanks;
            } else {
                if (blanks >= 1) {
                    blanks = 1;
                }

                while (blanks > 0) {
                    kept.appendChar('\n');
                    --blanks;
                }

                kept.appendRange(buffer.chars, start, len);
                kept.appendChar('\n');
                blanks = 0;
            }
        }

        buffer.setCharsCount(kept.chars, kept.size());
    }

    public static boolean addRubyBrackets(BookController bookController, ParseState parseState, TextBuilder rawText, TextBuilder targetText, RubyMode rubyMode) {
        try {
            List<String> prefixes = new ArrayList<>();
            List<String> suffixes = new ArrayList<>();

            if (rubyMode == RubyMode.YOMIGANA) {
                prefixes.add("（");
                suffixes.add("）");

                prefixes.add("(");
                suffixes.add(")");
            } else if (rubyMode == RubyMode.HWP) {
                prefixes.add("(덧말:");
                suffixes.add(")");
            } else if (rubyMode == RubyMode.DEFAULT) {
                prefixes.add("《");
                suffixes.add("》");
            } else {
                prefixes.add("《");
                suffixes.add("》");

                prefixes.add("(덧말:");
                suffixes.add(")");

                prefixes.add("（");
                suffixes.add("）");

                prefixes.add("(");
                suffixes.add(")");
            }

            return addBracketsWithLists(bookController, parseState, rawText, targetText, prefixes, suffixes);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean addBracketsWithLists(BookController bookController, ParseState parseState, TextBuilder rawText, TextBuilder targetText, List<String> prefixes, List<String> suffixes) {
        try {
            ControlCodes.initTable();
            HtmlRenderer renderer = new HtmlRenderer(bookController);
            renderer.setSources(parseState, rawText, targetText, prefixes, suffixes);
            return renderer.applyReplacements();
        } catch (Exception ignored) {
            return false;
        }
    }

    // Returns the index of the first non-whitespace char in the range.
    public static int skipLeadingSpaces(char[] chars, int index, int length) {
        int i = index;

        for (int n = index + length; i < n && ViewUtils.isWhitespace(chars[i]); ++i) {
            ++index;
        }

        return index;
    }

    public static int trimTrailingSpaces(char[] chars, int index, int length) {
        int i = index + length - 1;

        while (i >= index && ViewUtils.isWhitespace(chars[i])) {
            --i;
            --length;
        }

        return length;
    }

    public static void initialize(Context context) {
        ControlCodes.initTable();
        HtmlEntity.load(context);
    }

    public static String stripImages(String text) {
        try {
            TextBuilder src = new TextBuilder(text);
            TextBuilder dst = new TextBuilder();
            int idx = 0;
            while (idx < src.size()) {
                ControlCodes code = ControlCodes.codeAt(src, idx);
                if (code == ControlCodes.NONE) {
                    dst.appendChar(src.chars[idx]);
                    ++idx;
                } else {
                    idx += 40;
                }
            }

            return dst.asString();
        } catch (Exception e) {
        }

        return text;
    }

    /** Decodes the character references and % escapes of the text in place. */
    public static boolean cleanText(TextBuilder buffer, boolean skipControlCodes) {
        return unescapeBuffer(buffer, skipControlCodes);
    }

    /** A line of text as it shows: references decoded, control records kept out. */
    public static String normalizeLine(String line) {
        return unescape(line, true);
    }
}
