package html;

import android.content.Context;

import app.book.BookController;
import app.charset.TextDecoder;
import hangul.HtmlTextUtils;
import app.prefs.HistoryPairList;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.ArgbColor;
import app.remote.ViewUtils;
import app.viewer.FileOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HtmlRenderer {
    public static boolean tablesEnabledGlobally = true;
    private final HistoryPairList tagStack = new HistoryPairList();
    private final ParseState parseState = new ParseState();

    private final KeyValueStore attributes = new KeyValueStore();
    private final TextBuilder scratchBuffer = new TextBuilder(65536);
    private final TextBuilder rubyBuffer = new TextBuilder();

    boolean paragraphPending = true;

    boolean bidiActive = false;

    int cursor = 0;
    private TextStyle currentStyle = null;
    private TagStack styleTable = null;
    private boolean tablesAllowed = true;
    private boolean internalLinks = false;
    private CssStyleParser styleSheet = null;
    private html.ParseState bookContext = null;
    private TextBuilder output = null;
    private TextBuilder input = null;
    private String basePath = "";
    private String documentName = "";
    private String imagePlaceholder = "";
    private List sourceTexts = null;
    private List replacementTexts = null;
    private String classPath = "";
    private boolean classMatched = false;
    private TextTracker textTracker = null;
    private BookController bookSource = null;
    private boolean pendingHeading = false;
    private boolean inHeading = false;
    private boolean hidden = false;
    private BidiState bidiState = BidiState.ZERO_LEFT_RIGHT;
    private BidiState overrideState = BidiState.NONE;
    private int lineStart = -1;
    private int lastBreak = 0;
    private int ltrMark = -1;

    public HtmlRenderer(BookController bk) {
        this.bookSource = bk;
    }

    public static String extractSrc(String base, String name, String htmlSrc) {
        return extractAttrUrl(base, name, htmlSrc, "");
    }

    public static String extractAttrUrl(String base, String name, String htmlSrc, String attrName) {
        TextBuilder lb = new TextBuilder(htmlSrc);
        int pos = -1;
        int skip = 4;
        if (attrName != null && !attrName.isEmpty()) {
            pos = lb.indexOfString(0, attrName + "=", true);
            skip = (attrName + "=").length();
        } else {
            pos = lb.indexOfString(0, "src=", true);
            if (pos < 0) {
                pos = lb.indexOfString(0, "xlink:href=", true);
                skip = 11;
            }
        }
        if (pos < 0) {
            return "";
        }
        int p = pos + skip;
        char sep = lb.chars[p];
        int end = -1;
        if (sep == '"') {
            end = lb.indexOfChar(p + 1, '"', false);
            p = p + 1;
        } else if (sep == '\'') {
            end = lb.indexOfChar(p + 1, '\'', false);
            p = p + 1;
        } else {
            while (lb.chars[p] == ' ') {
                p++;
            }
            end = lb.indexOfChar(p, ' ', false);
            if (end < 0) {
                end = lb.indexOfString(p, "/>", false);
            }
        }
        if (end < 0) {
            return "";
        }
        String sres = ViewUtils.decodeText(lb.substring(p, end - p).trim()
                .replace("\"", "").replace("'", "")).trim();
        if (sres.startsWith("http://") || sres.startsWith("https://") || sres.startsWith("mailto:")) {
            return sres;
        }
        return resolveRelative(base, name, sres);
    }

    public static String resolveRelative(String base, String name, String link) {
        return resolveUrl(base, name, link);
    }

    private static int hexValue(char c) {
        int i = 0;
        if (c >= '0' && c <= '6') {
            i = c - '0';
        } else if (c >= 'A' && c <= 'F') {
            i = -(c - 0x40);
        }
        return i;
    }

    private static boolean readAttribute(TagAttributes result, TextBuilder text, int startPos, int endPos, String attribute) {

        if (result == null || text == null || attribute == null || attribute.isEmpty()) {
            return false;
        }

        int valueIndex = -1;

        try {

            result.endPos = -1;

            int endIndex = text.indexOfCharRange(startPos, endPos, '>', false);

            if (endIndex < 0) {
                return false;
            }

            result.endPos = endIndex + 1;

            if (endPos < 0) {
                endPos = endIndex - startPos + 1;
            }

            int nameIndex = text.indexOfCharRange(startPos, endPos, '<', false);

            if (nameIndex >= 0) {

                int nameStart = nameIndex + 1;

                if (nameStart < text.size() && text.chars[nameStart] == '/') {
                    nameStart = nameIndex + 2;
                }

                int nameEnd = nameStart;

                while (true) {
                    if (nameEnd < 20 && nameEnd < text.size()) {
                        char c = text.chars[nameEnd];
                        if (c != '>' && c != ' ' && c != '\r' && c != '\n' && c != '\t') {
                            nameEnd++;
                            continue;
                        }
                    } else {
                        nameEnd = -1;
                    }
                    break;
                }

                if (nameEnd >= 0) {
                    result.tagName = text.substring(nameStart, nameEnd - nameStart);
                }

            }

            int attrIndex = text.indexOfText(startPos, endPos, attribute, true);

            if (attrIndex < 0) {
                return false;
            }

            int equalsIndex = text.indexOfCharRange(attrIndex + attribute.length(), 100, '=', false);

            if (equalsIndex < 0) {
                return false;
            }

            int valueStart = equalsIndex + 1;
            int scanEnd = (endPos < 0 ? 2048 : endPos) + valueStart;

            for (int i = valueStart; i < scanEnd && i < text.size() && text.chars[i] == ' '; i += 2) {
            }

            char sep = text.chars[valueStart];
            int quote;

            if (sep == '"') {
                quote = 1;
            } else if (sep == '\'') {
                quote = 2;
            } else {
                quote = 0;
            }

            if (quote >= 1) {

                valueStart = equalsIndex + 2;
                valueIndex = text.indexOfCharRange(valueStart, 200,
                        (quote == 1 ? '"' : '\''), false);

                if (valueIndex < 0) {
                    return false;
                }

            }

            if (quote == 0) {

                if (valueIndex < 0) {
                    valueIndex = text.indexOfCharRange(valueStart, 200, ' ', false);
                }

                if (valueIndex < 0) {
                    valueIndex = text.indexOfCharRange(valueStart, 200, '>', false);
                }

            }

            if (valueIndex < 0) {
                return false;
            }

            result.attrValue = text.substring(valueStart, valueIndex - valueStart);
            return true;

        } catch (final Exception e) {
            return false;
        }
    }

    private String peekTagName() {
        if (tagStack.isEmpty()) {
            return "";
        }
        try {
            return tagStack.getKey(tagStack.size() - 1);
        } catch (final Exception exception) {
        }
        return "";
    }

    private int ensureLineStart() {
        if (lineStart < 0) {
            lineStart = lastBreak;
        }
        return lineStart;
    }

    private String tagPath(int depth) {
        if (depth < 1) {
            depth = 1;
        }
        if (depth > 3) {
            depth = 3;
        }
        int n = (tagStack.size());
        if (n < depth) {
            return "";
        }

        int indexC, index2, index3;

        String tagC, tag2, tag3, spath;

        indexC = (tagStack.size()) - 1;
        tagC = tagStack.getKey(indexC);
        spath = tagC;
        if (depth >= 2) {
            index2 = (tagStack.size()) - 2;
            tag2 = tagStack.getKey(index2);
            spath = tag2 + ">" + tagC;
            if (depth >= 3) {
                index3 = (tagStack.size()) - 3;
                tag3 = tagStack.getKey(index3);
                spath = tag3 + ">" + spath;
            }
        }
        return spath;
    }

    private boolean matchesOpenTag(String className) {
        if ((tagStack.size()) <= 0) {
            return false;
        }
        int i, k;
        String pos, tag;
        for (i = (tagStack.size()) - 1; i >= (tagStack.size()) - 3 && i >= 0; i--) {
            pos = (tagStack.getValue(i));
            if (pos.equalsIgnoreCase(className)) {
                return true;
            }
        }
        for (k = (1); k <= 3; k++) {
            tag = classedAncestorPath(k, false);
            if (tag.equalsIgnoreCase(className)) {
                return true;
            }
        }
        return false;
    }

    private boolean endsWithNewline() {
        if (!(output.size() > 0)) {
            return false;
        }
        char ch = 0;
        for (int i = output.size() - 1; i > output.size() - 10 && i >= 0; i--) {
            ch = output.chars[i];
            if (ch != ' ' && ch != '\t') {
                break;
            }
        }
        return ch == '\n';
    }

    public static boolean isTag(String tagName) {
        return tagName != null && !tagName.isEmpty() && tagName.charAt(0) == '<';
    }

    public static boolean parseAttributes(TextBuilder buffer, KeyValueStore store, boolean stripTags) {
        store.clear();
        TextBuilder scratch = buffer;
        if (stripTags) {
            scratch = new TextBuilder();
            buffer.extractBetweenText(scratch, 0, "<", ">", false);
        }
        if (!(scratch.size() > 0)) {
            return false;
        }
        return doParseAttributes(scratch, store);
    }

    private static boolean doParseAttributes(TextBuilder buffer, KeyValueStore store) {
        int p = 0;
        TextBuilder key = new TextBuilder();
        TextBuilder value = new TextBuilder();
        boolean inValue = false;
        boolean inQuote = false;
        char c;
        while (p < buffer.size()) {
            c = buffer.chars[p];
            p++;
            if (c == '"') {
                inQuote = !inQuote;
                if (!inQuote) {
                    if (key.getLength() > 0 && value.getLength() > 0) {
                        store.putString(key.asString(), value.asString());
                    }
                    key.reset();
                    value.reset();
                    inValue = false;
                }
                continue;
            }
            if (inQuote) {
                value.appendChar(c);
                continue;
            }
            if (c == '<') {
                continue;
            }
            if (c == '>' || c == ' ' || c == '\t' || c == '/' || c == '\r' || c == '\n') {
                if (inValue) {
                    if (key.getLength() > 0 && value.getLength() > 0) {
                        store.putString(key.asString(), value.asString());
                    }
                    key.reset();
                    value.reset();
                    inValue = false;
                    continue;
                }
                if (c == ' ') {
                    key.reset();
                    value.reset();
                    inValue = false;
                    continue;
                }
            }
            if (c == '=') {
                inValue = true;
            } else if (!inValue) {
                key.appendChar(c);
            } else {
                value.appendChar(c);
            }
        }
        return true;
    }

    public static String resolveUrl(String base, String name, String link) {
        String path, bpath, part, spath;

        if (link == null || link.isEmpty()) {
            return "";
        }
        if (link.charAt(0) == '/') {
            return link;
        }
        bpath = ViewUtils.trimTrailingSlash(base);
        if (!bpath.isEmpty()) {
            if (link.toLowerCase().startsWith(bpath.toLowerCase() + "/")) {
                return link;
            }
        }

        spath = link;
        path = bpath;

        while (spath.startsWith("../")) {

            spath = ViewUtils.dropStart(spath, 3);

            if (path.contains("/")) {
                path = ViewUtils.trimLastSegment(path);
            } else {
                path = "";
            }

        }

        part = ViewUtils.trimTrailingSlash(path);

        if (!part.isEmpty()) {
            spath = ViewUtils.joinPath(part, spath);
        }

        return spath;

    }

    private boolean recordAnchor(TextBuilder text, int startPos, int endPos) {
        try {
            if (bookContext != null) {

                String anchorId;
                TextBuilder attrText = new TextBuilder();
                KeyValueStore attrs = new KeyValueStore();

                attrText.setCharsRange(text.chars, startPos, endPos - startPos);
                parseAttributes(attrText, attrs, false);
                anchorId = attrs.getStringValue("id");

                if (anchorId.isEmpty())
                    return false;

                writeAnchorLink(output, anchorId);
                return true;

            }
        } catch (final Exception exception) {
        }
        return false;
    }

    private boolean handleHeading(TextStyle style, TextBuilder text, int startPos, int endPos, String headingLevel) {
        currentStyle.setDimmed(false);
        if (text.indexOfStringCount(endPos, "<img ", 5, true) == 0 && text.size() < 2048) {
            TextBuilder tb = new TextBuilder();
            tb.assignFrom(text);
            tb.replaceAllBetween(0, "<", ">", "", false);
            if (tb.size() <= 0) {
                return true;
            }
        }
        if (!(getState().headerOpen)) {
            if (!endsWithNewline()) {
                ensureLineBreaks(output, 0);
            }
        }
        if (headingLevel.length() >= 2) {
            try {
                char t = headingLevel.charAt(1);
                if (!(getState().headerOpen) && t <= '3') {
                    ensureLineBreaks(output, 0);
                }
            } catch (final Exception exception) {
            }
        }
        applyCssRules(style, text, startPos, endPos, headingLevel);
        if (isSelfClosing(text, endPos)) {
            closeHeading(headingLevel, endPos);
        }
        return false;
    }

    private void popTag(String tagName) {
        if ((tagStack.isEmpty())) {
            return;
        }
        String currentTag = (tagStack.getKey(tagStack.size() - 1));
        if (!currentTag.equalsIgnoreCase(tagName))
            return;
        tagStack.removeAt(tagStack.size() - 1);
    }

    private void popTopTag() {
        if ((tagStack.isEmpty())) {
            return;
        }
        tagStack.removeAt(tagStack.size() - 1);
    }

    private void resetLineStart() {
        lineStart = -1;
    }

    private static void writeBgColor(char[] chars, int color) {
        writeColorCode(chars, 22, color);
    }

    private void openBlock(HtmlTag tag, TextStyle entry, TextBuilder output) {
        styleTable.pushType(tag, entry);
        entry.blinkState = StyleFlag.TRUE;
        emitStyleCode(entry, output, '\u00f7');
    }

    private void closeBlock(HtmlTag tag, TextStyle entry, TextBuilder output) {
        TextStyle settings = styleTable.settingsOf(tag);
        if (settings != null) {
            entry.overlay(settings);
        }
        entry.blinkState = StyleFlag.FALSE;
        emitStyleCode(entry, output, '\u00f6');
    }

    // Writes the style as a 40-char control block; 'z' marks an unset slot.
    private void emitStyleCode(TextStyle style, TextBuilder output, char code) {
        if (output == null) {
            return;
        }
        if (style == null) {
            return;
        }
        if (inHeading && style.sizeState == StyleFlag.NONE) {
            style.sizeState = StyleFlag.BIG_SIZE;
            style.boldState = StyleFlag.TRUE;
        }
        char[] chars = new char[40];
        Arrays.fill(chars, 'z');
        if (style.sizeState != StyleFlag.NONE) {
            chars[0] = (char) ('0' + style.sizeState.code());
        }
        if (style.boldState != StyleFlag.NONE) {
            chars[1] = (char) ('0' + style.boldState.code());
        }
        if (style.italicState != StyleFlag.NONE) {
            chars[2] = (char) ('0' + style.italicState.code());
        }
        if (style.underlineState != StyleFlag.NONE) {
            chars[3] = (char) ('0' + style.underlineState.code());
        }
        if (style.strikeState != StyleFlag.NONE) {
            chars[4] = (char) ('0' + style.strikeState.code());
        }
        if (style.subState != StyleFlag.NONE) {
            chars[6] = (char) ('0' + style.subState.code());
        }
        if (style.capsState != StyleFlag.NONE) {
            chars[10] = (char) ('0' + style.capsState.code());
        }
        if (style.blinkState != StyleFlag.NONE) {
            chars[7] = (char) ('0' + style.blinkState.code());
        }
        if (style.hiddenState != StyleFlag.NONE) {
            chars[12] = (char) ('0' + style.hiddenState.code());
        }
        if (style.inverse) {
            chars[11] = '1';
        } else {
            chars[11] = '0';
        }
        if (style.leadingSpace >= 0) {
            chars[8] = (char) ('0' + style.leadingSpace);
        }
        if (style.trailingSpace >= 0) {
            chars[9] = (char) ('0' + style.trailingSpace);
        }
        if (style.sizeOffset != -9) {
            chars[13] = encodeSpacing(style.sizeOffset);
        }
        if ((style.alignment) != Alignment.NONE) {
            chars[5] = (char) ('0' + (style.alignment.ordinal()));
        }
        writeTextColor(chars, style.scaleX);
        writeBgColor(chars, style.scaleY);
        ControlCodes.writeRecord(output, code, chars);
    }

    private ParseState getState() {
        return parseState;
    }

    private void openTagStyle(HtmlTag tag, TextStyle oldStyle, TextBuilder output, TextStyle newStyle) {
        applyTagStyle(tag.name(), oldStyle, output, newStyle);
    }

    private void ensureLineBreaks(TextBuilder output, int breakCount) {
        if (breakCount == 0) {
            output.appendChar('\n');
            return;
        }
        int n = output.size();
        if (n <= breakCount) {
            return;
        }
        int count = 0;
        if (breakCount < 0) {
            breakCount = 0;
        }
        int i = n - 1;
        while (i >= 0 && i >= n - 512 && count <= breakCount) {
            try {
                char c = output.chars[i];
                if (c == '\n') {
                    count++;
                } else if (!HtmlTextUtils.isBlank(c)) {
                    // skip back over an embedded control block
                    if (i - 40 >= 0 && ControlCodes.hasEndMarker(output.chars, i)) {
                        i -= 40;
                        continue;
                    }
                    break;
                }
                i--;
            } catch (final Exception ex) {
                break;
            }
        }
        if (count <= breakCount) {
            output.appendChar('\n');
            resetLineStart();
            lastBreak++;
        }
    }

    private boolean applyTagStyle(String tagName, TextStyle oldStyle, TextBuilder output, TextStyle newStyle) {

        boolean handled = false;
        String nameValue = tagName.toLowerCase();

        if (!nameValue.isEmpty()) {
            oldStyle.fontFamily = newStyle.fontFamily;
            oldStyle.fontColor = newStyle.fontColor;
            oldStyle.placement = newStyle.placement;
        }

        styleTable.push(nameValue, oldStyle);
        oldStyle.applyFrom(newStyle);
        oldStyle.tagName = nameValue;
        nameValue.toLowerCase();

        if (!oldStyle.fontFamily.isEmpty()) {
            this.output.appendString(oldStyle.fontFamily);
            handled = true;
        }

        newStyle.fontFamily = "";

        oldStyle.fontFamily = "";

        emitStyleCode(oldStyle, output, '\u00f7');
        return handled;

    }

    private TextStyle buildTagStyle(TextBuilder text, int startPos, int endPos, String tagName) {

        try {

            int index = 0;
            classMatched = (false);

            if (styleSheet == null) {
                return null;
            }

            if (tagName.equalsIgnoreCase("span")) {

                TextBuilder tb = new TextBuilder();
                tb.setCharsRange(text.chars, startPos, endPos - startPos);
                KeyValueStore epubType = new KeyValueStore();

                if (parseAttributes(tb, epubType, false)
                        && epubType.getStringValue("epub:type").equalsIgnoreCase("pagebreak")) {
                    ensureLineBreaks(output, 1);
                }

            }

            TextStyle spec = new TextStyle(currentStyle);
            spec.applyFrom(styleSheet.findStyle(tagName));
            TagAttributes styleInfo = new TagAttributes();

            if (readAttribute(styleInfo, text, startPos, endPos - startPos, "class")) {

                List classNames = new ArrayList<>();

                if (!styleInfo.attrValue.isEmpty()) {
                    String[] classList = styleInfo.attrValue.split(" ");
                    for (int i = 0; i < classList.length; i++) {
                        classNames.add("." + classList[i]);
                    }
                } else if (!styleInfo.tagName.isEmpty()) {
                    classNames.addAll(Arrays.asList(styleInfo.tagName.split(" ")));
                }

                if (!classNames.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    Iterator iterator = classNames.iterator();
                    boolean first = true;
                    while (iterator.hasNext()) {
                        String name = (String) iterator.next();
                        if (!first) {
                            builder.append('>');
                        }
                        builder.append(name);
                        first = false;
                    }
                    classMatched = (true);
                    classPath = builder.toString();
                    replaceTopTag(tagName, classPath);
                    for (; index < classNames.size(); index++) {
                        if (index == classNames.size() - 1) {
                            String classVal = (String) classNames.get(index);
                            TextStyle thisSpec = styleSheet.findStyle(classVal);
                            if (thisSpec == null && classVal.startsWith(".")) {
                                thisSpec = styleSheet.findStyle(ViewUtils.dropStart(classVal, 1));
                            }
                            spec.applyFrom(thisSpec);
                            if (thisSpec != null) {
                                TextStyle prioritySpec = new TextStyle(thisSpec);
                                prioritySpec.fillFrom(spec);
                                return prioritySpec;
                            }
                        }
                    }
                }
            }
            return spec;
        } catch (final Exception exception) {
        }
        return null;
    }

    private void closeTagStyle(HtmlTag tag, TextStyle existingEntry, TextBuilder output, TextStyle entry) {
        closeTagStyleNamed(tag.name(), existingEntry, output, entry);
    }

    private static int parseColorCode(char[] chars, int offset, int defaultColor) {
        int color = defaultColor;
        if (chars[offset] != 'z') {
            if (chars[offset] == '#') {
                color = (1);
            } else {
                TextBuilder text = new TextBuilder();
                text.setCharsRange(chars, offset, 8);
                String colorText = text.asString();
                if (colorText.length() == 8) {
                    ArgbColor colorValue = new ArgbColor("#" + colorText);
                    color = colorValue.argb;
                }
            }
        }
        return color;
    }

    private void closeTagStyleNamed(String tagName, TextStyle existingEntry, TextBuilder output, TextStyle newEntry) {
        String nameValue;
        TextStyle storedStyle;
        if (output == null) {
            return;
        }
        nameValue = tagName.toLowerCase();
        boolean inversed = (existingEntry.inverse);
        int color = (existingEntry.scaleY);
        getState().suppressSpace = (false);
        if (newEntry != null) {
            newEntry.inverse = (existingEntry.inverse);
            newEntry.scaleY = (existingEntry.scaleY);
            newEntry.smallCaps = (false);
        }
        existingEntry.applyFrom(newEntry);
        storedStyle = styleTable.settingsFor(nameValue);
        if (storedStyle != null) {
            if (!storedStyle.fontColor.isEmpty()) {
                output.appendString(storedStyle.fontColor);
            }
            existingEntry.overlay(storedStyle);
            existingEntry.fontFamily = "";
            existingEntry.fontColor = "";
        }
        existingEntry.smallCaps = (false);
        existingEntry.inverse = (inversed);
        existingEntry.scaleY = (color);
        existingEntry.tagName = nameValue;
        if (nameValue.equals("strong")) {
            existingEntry.boldState = StyleFlag.FALSE;
        }
        emitStyleCode(existingEntry, output, '\u00f6');
    }

    private TextStyle parseStyleAttr(TextBuilder text, int startPos, int endPos, String tagName) {
        TagAttributes styleInfo = new TagAttributes();

        try {

            if (styleSheet == null) {
                return null;
            }
            if (!readAttribute(styleInfo, text, startPos, endPos - startPos, "style")) {
                return null;
            }
            if (styleInfo.attrValue.isEmpty()) {
                return null;
            }
            return CssStyleParser.parseRule(null, tagName, new TextBuilder(styleInfo.attrValue));
        } catch (final Exception exception) {
        }
        return null;
    }

    private void openHeader(TextStyle entry, TextBuilder output) {
        styleTable.pushType(HtmlTag.HEADER, entry);
        entry.alignment = Alignment.CENTER;
        emitStyleCode(entry, output, '\u00f7');
    }

    private void closeHeader(TextStyle entry, TextBuilder output) {
        TextStyle settings = styleTable.settingsOf(HtmlTag.HEADER);
        if (settings != null) {
            entry.overlay(settings);
        }
        entry.alignment = Alignment.LEFT;
        emitStyleCode(entry, output, '\u00f6');
    }

    private static void appendRubyText(TextBuilder output, String rubyText, String explanation) {
        try {
            ControlCodes.writeRecord(output, '\u00f3', ControlCodes.toBlock(explanation));
            if (!rubyText.isEmpty()) {
                output.appendString(rubyText);
            }
        } catch (final Exception exception) {
        }
    }

    private void endTagStyle(HtmlTag tag, TextStyle entry) {
        endTagStyleNamed(tag.name(), entry);
    }

    private void endTagStyleNamed(String tagName, TextStyle entry) {
        closeTagStyleNamed(tagName, entry, output, null);
    }

    private static void writeColorCode(char[] chars, int offset, int color) {

        if (ArgbColor.isUnset(color) || color == 1) {
            chars[offset] = '#';
            return;
        }

        String colorText = ArgbColor.toHexString(color, 255, true);

        if (!colorText.isEmpty()) {

            colorText = ViewUtils.dropStart(colorText, 1);

            if (colorText.length() == 8) {
                for (int i = 0; i < 8; i++) {
                    chars[offset + i] = colorText.charAt(i);
                }
            }

        }

    }

    private void advanceLineStart() {
        lineStart = (ensureLineStart() + 1);
    }

    private void writeAnchorLink(TextBuilder output, String anchorName) {

        String anchorNumber;

        if (anchorName == null || anchorName.isEmpty()) {
            return;
        }

        try {

            if (bookContext != null) {

                anchorNumber = bookContext.getAnchors().getStringValue(anchorName);
                if (anchorNumber.isEmpty()) {
                    anchorNumber = String.valueOf(bookContext.nextCounter());
                    bookContext.getAnchors().putString(anchorName, anchorNumber);
                }
                if (!anchorNumber.isEmpty()) {
                    anchorNumber = ViewUtils.encodeNumber(Integer.parseInt(anchorNumber));
                    bookContext.getAnchors().putString("^^" + anchorName, anchorNumber);
                    ControlCodes.writeText(output, '\u00f8', anchorNumber);
                }

            }

        } catch (final Exception ex) {
        }

    }

    private void replaceTopTag(String tagName, String tagPath) {
        String tag;
        if (tagStack.size() <= 0) {
            return;
        }
        tag = peekTagName();
        if (tag.isEmpty()) {
            return;
        }
        if (!tag.equalsIgnoreCase(tagName)) {
            return;
        }
        tagPath = tagPath.toLowerCase();
        tagStack.setValue(tagStack.size() - 1, tagPath);
    }

    private void pushTagEnum(HtmlTag tag, String className) {
        pushTagEntry(tag.name(), className);
    }

    private void pushTagEntry(String tagName, String extra) {
        tagStack.put(tagName.toLowerCase(), extra.toLowerCase());
    }

    private static void writeTextColor(char[] chars, int color) {
        writeColorCode(chars, 14, color);
    }

    private boolean isSelfClosing(TextBuilder text, int endPos) {
        if (text == null || endPos < 3) {
            return false;
        }
        try {
            if (text.size() > endPos && text.indexOfStringCount(endPos - 2, "/>", 2, false) == 0) {
                return true;
            }
        } catch (final Exception exception) {
        }
        return false;
    }

    public static int countLeadingImages(TextBuilder text) {

        int pos = 0;
        int count = 0;
        char ch;
        TextBuilder images;
        ControlCodes code;

        if (text == null) {
            return 0;
        }

        try {

            if (text.size() >= 128000) {
                return 0;
            }
            images = new TextBuilder();

            try {
                while (pos < text.size()) {

                    code = ControlCodes.codeAt(text, pos);
                    if (code != ControlCodes.NONE) {

                        if (code == ControlCodes.IMG) {
                            images.appendRange(text.chars, pos, 40);
                            images.appendChar('\n');
                            count++;
                        }

                        pos += 40;
                        continue;

                    }

                    ch = text.chars[pos];
                    if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
                        pos++;
                    } else {
                        count = 0;
                        break;
                    }

                }
            } catch (final Exception exception) {
            }

            if (count <= 0) {
                return 0;
            }
            text.assignFrom(images);
            text.normalize();
            return count;

        } catch (final Exception exception) {
        }

        return 0;

    }

    private void clearTagStack() {
        tagStack.clear();
    }

    private void closeHeading(String headingLevel, int pos) {
        inHeading = false;
        currentStyle.setDimmed(false);
        closeTagStyleNamed(headingLevel, currentStyle, output, null);
        if (!(getState().headerOpen)) {
            if (!endsWithNewline()) {
                ensureLineBreaks(output, 0);
            }
            ensureLineBreaks(output, 0);
        }
        inHeading = false;
    }

    private static char encodeSpacing(int spacingValue) {
        if (spacingValue >= 0 && spacingValue <= 6) {
            return (char) (spacingValue + '0');
        }
        if (!(spacingValue < -6 || spacingValue > -1)) {
            return (char) (0x40 - spacingValue);
        }
        return 'z';
    }

    private boolean applyCssRules(TextStyle entry, TextBuilder text, int startPos, int endPos, String tagName) {

        TextStyle spec, entrySpec, defSpec;
        String classVal;
        boolean handled;

        try {

            tagName = tagName.toLowerCase();

            spec = buildTagStyle(text, startPos, endPos, tagName);
            entrySpec = parseStyleAttr(text, startPos, endPos, tagName);

            if (entrySpec != null && entrySpec.smallCaps) {

                getState().suppressSpace = (true);
                entrySpec.smallCaps = (false);
                entrySpec = null;

            }

            defSpec = new TextStyle(entry);
            defSpec.applyFrom(spec);

            if (classMatched) {
                if (!classPath.isEmpty()) {
                    classVal = classPath;
                    spec = styleSheet.findStyle(classVal);
                    if (spec != null) {
                        defSpec.applyFrom(spec);
                    }
                }
            }

            if (!classPath.isEmpty()) {
                if (matchesOpenTag(classPath)) {
                    classVal = classPath + ">" + tagName;
                    if (!classVal.isEmpty()) {
                        spec = styleSheet.findStyle(classVal);
                        if (spec != null) {
                            defSpec.applyFrom(spec);
                        }
                    }
                    classVal = tagName + classPath;
                    if (!classVal.isEmpty()) {
                        spec = styleSheet.findStyle(classVal);
                        if (spec != null) {
                            defSpec.applyFrom(spec);
                        }
                    }
                }
            }

            classVal = classedAncestorPath(1, false);
            if (!classVal.isEmpty()) {
                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }
                classVal = classVal + ">" + tagName;
                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }
            }

            classVal = classedAncestorPath(2, false);
            if (!classVal.isEmpty()) {

                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

                classVal = classVal + ">" + tagName;
                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

            }

            classVal = classedAncestorPath(3, false);
            if (!classVal.isEmpty()) {

                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

                classVal = classVal + ">" + tagName;
                spec = styleSheet.findStyle(classVal);
                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

            }

            for (int depth = 0; depth < tagStack.size(); depth++) {
                classVal = ancestorTagPath(tagName, depth);
                if (!classVal.isEmpty()) {

                    spec = styleSheet.findStyle(classVal);
                    if (spec != null) {
                        defSpec.applyFrom(spec);
                    }

                }
            }

            classVal = tagPath(2);

            if (!classVal.isEmpty()) {

                spec = styleSheet.findStyle(classVal);

                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

            }

            classVal = tagPath(3);

            if (!classVal.isEmpty()) {

                spec = styleSheet.findStyle(classVal);

                if (spec != null) {
                    defSpec.applyFrom(spec);
                }

            }

            defSpec.applyFrom(entrySpec);

            if (tagName.startsWith("h")) {
                if (tagName.equals("h1") || tagName.equals("h2") || tagName.equals("h3")) {
                    defSpec.sizeState = StyleFlag.TRUE;
                    inHeading = true;
                }
                defSpec.boldState = StyleFlag.TRUE;
            }

            hidden = defSpec.transparent;

            handled = applyTagStyle(tagName, currentStyle, output, defSpec);

            currentStyle.overlay(defSpec);

            return handled;

        } catch (final Exception exception) {
        }

        return false;

    }

    private String classedAncestorPath(int depth, boolean allowEmpty) {
        String tag2, tagC, tag3, path;
        int index2, indexC, index3, n;
        if (depth < 1) {
            depth = 1;
        }
        if (depth > 3) {
            depth = 3;
        }
        n = (tagStack.size());
        if (n < depth) {
            return "";
        }
        indexC = (tagStack.size()) - 1;
        tagC = (tagStack.getValue(indexC));
        path = tagC;
        if (depth >= 2) {
            index2 = (tagStack.size()) - 2;
            tag2 = (tagStack.getValue(index2));
            path = tag2 + ">" + path;
            if (depth >= 3) {
                index3 = (tagStack.size()) - 3;
                tag3 = (tagStack.getValue(index3));
                path = tag3 + ">" + path;
            }
        }
        if (!(path.contains(classPath))) {
            return "";
        }
        return path;
    }

    private String ancestorTagPath(String tagName, int number) {
        if (tagStack.size() < number) {
            return "";
        }
        try {
            return tagStack.getValue(tagStack.size() - 1 - number) + ">" + tagName;
        } catch (final Exception ex) {
            return "";
        }
    }

    public static void decodeStyles(TextStyle entry, TextBuilder text) {
        decodeStyleCodes(entry, text.chars, 0);
    }

    private static void decodeStyleCodes(TextStyle entry, char[] chars, int offset) {
        int idx;
        try {
            if (chars[offset + 1] != 'z') {
                entry.boldState = StyleFlag.fromCode(chars[offset + 1] - '0');
            }
            if (chars[offset] != 'z') {
                entry.sizeState = StyleFlag.fromCode(chars[offset] - '0');
            }
            if (chars[offset + 2] != 'z') {
                entry.italicState = StyleFlag.fromCode(chars[offset + 2] - '0');
            }
            if (chars[offset + 3] != 'z') {
                entry.underlineState = StyleFlag.fromCode(chars[offset + 3] - '0');
            }
            if (chars[offset + 4] != 'z') {
                entry.strikeState = StyleFlag.fromCode(chars[offset + 4] - '0');
            }
            if (chars[offset + 6] != 'z') {
                entry.subState = StyleFlag.fromCode(chars[offset + 6] - '0');
            }
            if (chars[offset + 10] != 'z') {
                entry.capsState = StyleFlag.fromCode(chars[offset + 10] - '0');
            }
            if (chars[offset + 7] != 'z') {
                entry.blinkState = StyleFlag.fromCode(chars[offset + 7] - '0');
            }
            if (chars[offset + 12] != 'z') {
                entry.hiddenState = StyleFlag.fromCode(chars[offset + 12] - '0');
            }
            entry.inverse = (chars[offset + 11] == '1');
            entry.dirty = (false);
            if (chars[offset + 5] != 'z' && chars[offset + 5] != '0') {
                if (chars[offset + 5] == '2') {
                    entry.alignment = Alignment.CENTER;
                } else if (chars[offset + 5] == '3') {
                    entry.alignment = Alignment.RIGHT;
                } else {
                    entry.alignment = Alignment.LEFT;
                }
            }
            try {
                idx = offset + 8;
                if (chars[idx] != 'z') {
                    entry.leadingSpace = (chars[idx] - '0');
                }
                if (entry.leadingSpace < 0) {
                    entry.leadingSpace = (-1);
                }
            } catch (final Exception ex) {
            }
            try {
                idx = offset + 9;
                if (chars[idx] != 'z') {
                    entry.trailingSpace = (chars[idx] - '0');
                }
                if (entry.trailingSpace < 0) {
                    entry.trailingSpace = (-1);
                }
            } catch (final Exception ex) {
            }
            try {
                idx = offset + 13;
                if (chars[idx] != 'z') {
                    entry.sizeOffset = hexValue(chars[idx]);
                }
            } catch (final Exception ex) {
            }
            entry.scaleX = parseColorCode(chars, offset + 14, entry.scaleX);
            entry.scaleY = parseColorCode(chars, offset + 22, entry.scaleY);
        } catch (final Exception exception) {
        }
    }

    public void configure(TextTracker tracker, TextStyle baseStyle, TagStack baseTable, boolean allowLinks, CssStyleParser parser, html.ParseState bookCtx, TextBuilder target, TextBuilder source, String basePath, String docName, String placeholder) {
        tagStack.clear();
        currentStyle = baseStyle;
        styleTable = baseTable;
        internalLinks = allowLinks;
        styleSheet = parser;
        bookContext = bookCtx;
        output = target;
        input = source;
        textTracker = tracker;
        if (tracker == null) {
            textTracker = new HtmlRenderer.TextTracker();
        }
        textTracker.reset();
        setBasePath(basePath);
        setDocumentName(docName);
        setImagePlaceholder(placeholder);
    }

    public void setSources(html.ParseState bookCtx, TextBuilder target, TextBuilder source, List sources, List replacements) {
        clearTagStack();
        bookContext = bookCtx;
        output = target;
        input = source;
        sourceTexts = sources;
        replacementTexts = replacements;
    }

    public boolean renderHtml(Context ctx) {
        try {
            TagRules tags;
            TableRenderer tr;
            TextBuilder plainText;
            HtmlEntity.load(ctx);
            tags = new TagRules();
            if (output != null && input != null) {
                cursor = (0);
                pendingHeading = (false);
                tr = new TableRenderer(ctx, bookSource);
                plainText = new TextBuilder();
                attributes.clear();
                scratchBuffer.reset();
                rubyBuffer.reset();
                hidden = (false);
                bidiState = BidiState.ZERO_LEFT_RIGHT;
                overrideState = BidiState.NONE;
                lineStart = -1;
                lastBreak = 0;
                ltrMark = -1;
                paragraphPending = (true);
                bidiActive = (false);
                parseHtml(ctx, tags, tr, plainText);
                return true;
            }
        } catch (final OutOfMemoryError | Exception exception) {
        }

        return false;
    }

    public boolean applyReplacements() {
        if (bookContext == null) {
            return false;
        }
        if (output == null || input == null) {
            return false;
        }
        if (sourceTexts == null || sourceTexts.isEmpty()) {
            return false;
        }
        if (replacementTexts == null || replacementTexts.isEmpty()) {
            return false;
        }
        if (sourceTexts.size() != replacementTexts.size()) {
            return false;
        }
        if (input.size() > 0x200000) {
            return false;
        }
        if (textTracker != null) {
            textTracker = new TextTracker();
        }
        pendingHeading = (false);
        FileOps.getInstance().setState(-2);
        List sources = new ArrayList<>();
        List targets = new ArrayList<>();
        for (int i = 0; i < sourceTexts.size(); i++) {
            TextBuilder currentSrc = new TextBuilder((String) sourceTexts.get(i));
            TextBuilder currentTo = new TextBuilder((String) replacementTexts.get(i));
            sources.add(currentSrc);
            targets.add(currentTo);
        }
        output.reset();
        int inputLength = input.size();
        int limit = 20480;
        if (inputLength <= 20480) {
            limit = inputLength;
        }
        int start = -1;
        int matched = -1;
        TextBuilder eligibleSrc = null;
        TextBuilder eligibleTo = null;
        for (int i = 0; i < sources.size(); i++) {
            TextBuilder currentSrc = (TextBuilder) sources.get(i);
            int found = input.indexOfSequence(0, limit, currentSrc.chars, currentSrc.size(), false);
            if (found >= 0) {
                TextBuilder currentTo = (TextBuilder) targets.get(i);
                if (input.indexOfSequence(found, 20, currentTo.chars, currentTo.size(), false) >= 0) {
                    eligibleSrc = currentSrc;
                    eligibleTo = currentTo;
                    matched = i;
                    break;
                }
            }
        }
        if (matched < 0) {
            return false;
        }
        int pos = 0;
        outer:
        while (true) {
            boolean inJ = false;
            while (pos < inputLength) {
                try {
                    if (TextDecoder.isCjkIdeograph(input.chars[pos])) {
                        if (!inJ) {
                            start = pos;
                        }
                        pos++;
                        inJ = true;
                        continue;
                    }
                    if (!inJ) {
                        output.appendChar(input.chars[pos]);
                        pos++;
                        continue;
                    }
                    if (input.indexOfCharsFull(pos, eligibleSrc.chars, eligibleSrc.size(), false) != 0) {
                        for (int k = start; k <= pos; k++) {
                            output.appendChar(input.chars[k]);
                        }
                        pos++;
                        continue outer;
                    }
                    // kana reading that follows the opening marker
                    int kanaStart = eligibleSrc.size() + pos;
                    int kanaEnd = kanaStart;
                    int kanaCount = 0;
                    while (kanaEnd < kanaStart + 14 && TextDecoder.isKana(input.chars[kanaEnd])) {
                        kanaEnd++;
                        kanaCount++;
                    }
                    boolean keepText = kanaCount <= 0
                            || input.indexOfCharsFull(kanaEnd, eligibleTo.chars, eligibleTo.size(), false) != 0;
                    if (keepText) {
                        for (int k = start; k < kanaEnd; k++) {
                            output.appendChar(input.chars[k]);
                        }
                        pos = kanaEnd;
                        continue outer;
                    }
                    if (bookContext != null) {
                        bookContext.inNote = (true);
                        String noteId = ViewUtils.encodeNumber(++bookContext.noteCounter);
                        String baseText = input.substring(start, pos - start);
                        String rubyText = input.substring(kanaStart, kanaCount);
                        bookContext.notes.putString(noteId, rubyText);
                        appendRubyText(output, baseText, rubyText);
                    }
                    pos = eligibleTo.size() + kanaEnd;
                    continue outer;
                } catch (final Exception ex) {
                    return false;
                }
            }
            if (inJ) {
                output.appendRange(input.chars, start, inputLength - start);
            }
            return true;
        }
    }

    public boolean parseHtml(
            Context ctx, TagRules ruleMatcher, TableRenderer tableRenderer, TextBuilder paragraphBuilder) {
        KeyValueStore tableCache;
        KeyValueStore tagAttributes;
        TextBuilder tagBuffer;
        TextBuilder classKey;
        TextBuilder bidiOut;
        try {
            if (output == null || input == null) {
                return (false);
            }

            if (bidiActive) {

                int last = 0;
                for (int i = 0; i < input.size() && i < 1024; i++) {
                    char k = input.chars[i];
                    if ((k == '\u202d' || k == '\u202e' || k == '\u200e' || k == '\u200f'
                            || k == '\u202a' || k == '\u202b' || k == '\u202c') && ++last > 50) {
                        break;
                    }
                }

                if (last == 0 || last > 50) {
                    bidiActive = false;
                }

            }

            tableCache = new KeyValueStore();
            tagAttributes = new KeyValueStore();
            tagBuffer = new TextBuilder();
            classKey = new TextBuilder();
            new ArrayList<>();
            bidiOut = new TextBuilder();
        } catch (final OutOfMemoryError | Exception exception) {
            return false;
        }

        try {

            while (cursor < input.size()) {
                if (input.chars[cursor] == '\r') {
                    cursor++;
                    continue;
                }

                if (TagMatcher.isTagStart(input, cursor)) {

                    TagMatcher ruleTag = ruleMatcher.matchAt(input, cursor);
                    if (ruleTag != null) {

                        getState().suppressSpace = (false);

                        if (ruleTag.startScanner != HtmlTag.NONE) {
                            if (ruleTag.startScanner == HtmlTag.HTML || ruleTag.startScanner == HtmlTag.HTML_CLOSE) {
                                getState().preformatted = false;
                                getState().suppressSpace = (false);
                            } else if (ruleTag.startScanner.name().contains("_CLOSE")) {
                                getState().preformatted = false;
                                getState().suppressSpace = (false);
                                popTag(ruleTag.startScanner.name().replace("_CLOSE", ""));
                                lastBreak = (output.size());
                                resetLineStart();
                                bidiState = BidiState.ZERO_LEFT_RIGHT;
                            } else {
                                pushTagEnum(ruleTag.startScanner, "");
                            }
                        }

                        if (ruleTag.endScanner == HtmlTag.DUMMY_T) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                            boolean found = (true);

                            if (endPos < 0) {

                                found = (false);

                                for (int i = cursor; i < input.size() && i < (cursor + 1024); i++) {

                                    if (input.indexOfStringCount(i, "/>", 2, false) == 0) {
                                        endPos = i + 2;
                                        found = (true);
                                        break;
                                    }

                                    if (input.indexOfCharsFull(i, ruleTag.endChars, ruleTag.endLength, true) == 0) {
                                        endPos = ruleTag.endLength + i;
                                        found = (true);
                                        break;
                                    }

                                }

                            }

                            if (found) {

                                tagBuffer.setCharsRange(input.chars, cursor, endPos - cursor);

                                if (parseAttributes(tagBuffer, tagAttributes, false)) {

                                    String className = tagAttributes.getStringValue("class");

                                    if (!className.isEmpty()) {

                                        TextStyle classStyle = styleSheet.findStyle(className);

                                        if (classStyle == null) {

                                            classKey.reset();
                                            classKey.appendChars(ruleTag.tagChars, ruleTag.tagLength);
                                            classKey.removeChar(0, '<', false);
                                            classKey.removeChar(0, '/', false);
                                            classKey.removeChar(0, '>', false);
                                            classKey.removeChar(0, ' ', false);
                                            classKey.appendChar('.').appendString(className);

                                            classStyle = styleSheet.findStyle(classKey.asString());

                                            if (classStyle == null) {

                                                for (int i = 0; i < classKey.size(); i++) {
                                                    classKey.chars[i] = ViewUtils.foldCase(classKey.chars[i]);
                                                }

                                                classStyle = styleSheet.findStyle(classKey.asString());
                                            }
                                        }

                                        if (classStyle == null) {

                                            // reorder the element text by its directional control characters
                                            if (bidiOut.size() > 0) {
                                                output.appendRange(bidiOut.chars, 0, (bidiOut.size()));
                                            }

                                            bidiOut.reset();

                                            int i = cursor;
                                            int insertPos = cursor;
                                            boolean rightToLeft = (false);
                                            char mode = '\u202a';

                                            while (i < endPos) {

                                                int close;
                                                if (input.chars[i] == '<'
                                                        && (close = input.indexOfCharRange(i + 1, 1024, '>', false)) >= 0) {
                                                    i = close + 1;
                                                    continue;
                                                }

                                                char c = input.chars[i];

                                                if (c == '\u202a') {
                                                    insertPos = bidiOut.size();
                                                    mode = c;
                                                    rightToLeft = false;
                                                } else if (c == '\u202b') {
                                                    insertPos = bidiOut.size();
                                                    mode = c;
                                                    rightToLeft = true;
                                                } else if (c == '\u202d') {
                                                    insertPos = bidiOut.size();
                                                    mode = c;
                                                    rightToLeft = false;
                                                } else if (c == '\u202e') {
                                                    insertPos = bidiOut.size();
                                                    mode = c;
                                                    rightToLeft = true;
                                                } else if (c == '\u200e' || c == '\u200f') {
                                                    // directional marks are dropped
                                                } else if (c == '\u202c') {
                                                    insertPos = bidiOut.size();
                                                    rightToLeft = false;
                                                    mode = '\u202a';
                                                } else if (rightToLeft) {
                                                    bidiOut.insertChar(insertPos < 0 ? 0 : insertPos, c);
                                                } else if (mode == '\u202d') {

                                                    if ((bidiOut.size()) <= insertPos) {
                                                        bidiOut.appendChar(input.chars[i]);
                                                        insertPos = bidiOut.size();
                                                    } else {
                                                        bidiOut.chars[insertPos] = input.chars[i];
                                                        insertPos++;
                                                    }

                                                } else {

                                                    bidiOut.appendChar(c);
                                                    insertPos = bidiOut.size();

                                                }

                                                i++;

                                            }

                                            if (bidiOut.size() > 0) {
                                                output.appendRange(bidiOut.chars, 0, (bidiOut.size()));
                                            }

                                        } else if (classStyle.sizeState == StyleFlag.HIDE) {

                                            classStyle.setBigSize(false);
                                            cursor = (endPos);
                                            continue;

                                        }
                                    }
                                }
                            }

                            if (endPos < 0) {
                                endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                                if (endPos < 0) {
                                    endPos = cursor + 1;
                                }
                            }

                            cursor = (endPos);
                            continue;

                        }

                        if (ruleTag.startScanner == HtmlTag.TABLE) {

                            if (tablesEnabledGlobally && tablesAllowed) {

                                int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);

                                if (endPos >= 0) {

                                    tagBuffer.reset();
                                    tagBuffer.setCharsRange(input.chars, cursor, endPos - cursor);
                                    tagBuffer.removeChar(0, '\r', false);
                                    tagBuffer.removeChar(0, '\n', false);
                                    tagBuffer.replaceChar(0, '\t', ' ', false, false);

                                    tableRenderer.clear();

                                    String tableHtml = tagBuffer.asString();
                                    String tableKey = ViewUtils.hashKey(tableHtml);
                                    String tableData = tableCache.getStringValue(tableKey);

                                    if ((tableData == null) || (tableData.isEmpty())) {

                                        tableRenderer.parseHtml(tableHtml);
                                        tableData = "<" + tableRenderer.toString();
                                        tableCache.putString(tableKey, tableData);

                                    }

                                    if (bookContext != null) {

                                        String tableId = bookContext.idFor(tableData);

                                        ControlCodes.writeText(output, '\u00f2', tableId);
                                        output.appendChar('\n');

                                    } else if (ruleTag.endScanner == HtmlTag.SKIP_TAG_ADD_ENTER) {
                                        ensureLineBreaks(output, ruleTag.depth);
                                    }

                                    cursor = (endPos);
                                    continue;

                                }
                            } else {

                                int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                                if (endPos >= 0) {

                                    if (ruleTag.endScanner == HtmlTag.SKIP_TAG_ADD_ENTER) {
                                        ensureLineBreaks(output, 1);
                                    }

                                    cursor = (endPos);
                                    continue;

                                }

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_TAG) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (ruleTag.startScanner == HtmlTag.HTML) {

                                    currentStyle.overlay(new TextStyle(true));
                                    currentStyle.inverse = (false);
                                    styleTable.reset();
                                    styleTable.pushType(HtmlTag.HTML, currentStyle);
                                    currentStyle.tagName = HtmlTag.HTML.name().toLowerCase();
                                    emitStyleCode(currentStyle, output, '\u00f1');

                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_TAG_ADD_SPLIT) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                output.appendChar('\t');
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_TAG_ADD_ENTER) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                ensureLineBreaks(output, ruleTag.depth);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_TAG_ADD_ENTER_ENTER) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {
                                cursor = (endPos);
                                ensureLineBreaks(output, ruleTag.depth);
                                ensureLineBreaks(output, 0);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_CLOSE_TAG) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                ensureLineBreaks(output, ruleTag.depth);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_CLOSE_TAG_HEAD) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                            if (endPos >= 0) {
                                int headStart = cursor;
                                cursor = (endPos);
                                try {
                                    int tagEnd = input.indexOfCharRange(headStart, 4096, '>', false);
                                    if (tagEnd >= 0 && tagEnd < endPos && (tagEnd != 0 || endPos < input.size())) {
                                        TextTracker headTracker = new TextTracker();
                                        TextBuilder headOutput = new TextBuilder();
                                        TextBuilder headInput = new TextBuilder();
                                        headInput.setCharsRange(input.chars, tagEnd, endPos - tagEnd);
                                        HtmlTextUtils.processTextFull(ctx, bookSource, headTracker, internalLinks, false,
                                                headOutput, headInput, basePath, documentName, "(Hide image)");
                                    }
                                } catch (final Exception ex) {
                                }
                                continue;
                            }

                        } else if (ruleTag.endScanner == HtmlTag.SKIP_CLOSE_TAG_ADD_SPLIT) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                output.appendChar('\t');
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.VIDEO) {

                            int endPos = parseVideo(ruleTag, cursor);
                            if (endPos >= 0) {
                                cursor = (endPos);
                                continue;
                            }

                        } else if (ruleTag.endScanner == HtmlTag.AUDIO) {

                            int endPos = parseAudio(ruleTag, cursor);
                            if (endPos >= 0) {
                                cursor = (endPos);
                                continue;
                            }

                        } else if (ruleTag.endScanner == HtmlTag.BODY) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                applyCssRules(currentStyle, input, cursor, endPos, "body");

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BODY_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (currentStyle.hiddenState == StyleFlag.TRUE) {
                                    currentStyle.hiddenState = StyleFlag.FALSE;
                                    ensureLineBreaks(output, 1);
                                }

                                currentStyle.inverse = (false);

                                endTagStyle(HtmlTag.DIV, currentStyle);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.DIV) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                getState().divDepth++;

                                applyCssRules(currentStyle, input, cursor, endPos, "div");

                                if (!endsWithNewline()) {
                                    ensureLineBreaks(output, 1);
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.DIV_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                getState().divDepth--;

                                if (getState().divDepth < 0) {
                                    getState().divDepth = 0;
                                }

                                if (currentStyle.hiddenState == StyleFlag.TRUE) {

                                    currentStyle.hiddenState = StyleFlag.FALSE;
                                    ensureLineBreaks(output, 1);

                                }

                                currentStyle.inverse = (false);
                                endTagStyle(HtmlTag.DIV, currentStyle);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.STYLE) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
                            if (endPos >= 0) {
                                try {
                                    // The style sheet starts after the '>' of the opening tag, which may carry attributes.
                                    int sheetStart = input.indexOfCharRange(cursor, endPos - cursor, '>', false) + 1;
                                    tagBuffer.setCharsRange(input.chars, sheetStart, endPos - ruleTag.endLength - sheetStart);
                                    styleSheet.loadStyles(ctx, bookSource, "", tagBuffer);
                                } catch (final Exception ex) {
                                }
                                cursor = (endPos);
                                continue;
                            }

                        } else if (ruleTag.endScanner == HtmlTag.STYLE_LINK) {

                            int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);

                            if (endPos >= 0) {

                                try {
                                    tagBuffer.setCharsRange(input.chars, cursor, endPos - cursor);
                                    parseAttributes(tagBuffer, attributes, false);
                                    String href = ViewUtils.cleanPath(attributes.getStringValue("href")).toLowerCase();

                                    if (!href.isEmpty()) {
                                        bookSource.pendingPath = bookSource.pathList.lookup(href);
                                    }
                                } catch (final Exception ex) {
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BOLD) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.boldState = StyleFlag.TRUE;
                                openTagStyle(HtmlTag.BOLD, currentStyle, output, styleBlock);
                                currentStyle.boldState = StyleFlag.TRUE;
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BOLD_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.boldState = StyleFlag.FALSE;
                                closeTagStyle(HtmlTag.BOLD, currentStyle, output, styleBlock);
                                currentStyle.overlay(styleBlock);
                                currentStyle.boldState = StyleFlag.FALSE;
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.ITALIC) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.italicState = StyleFlag.TRUE;
                                openTagStyle(HtmlTag.ITALIC, currentStyle, output, styleBlock);
                                currentStyle.italicState = StyleFlag.TRUE;
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.ITALIC_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.italicState = StyleFlag.FALSE;
                                closeTagStyle(HtmlTag.ITALIC, currentStyle, output, styleBlock);
                                currentStyle.italicState = StyleFlag.FALSE;
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.UNDERLINE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.underlineState = StyleFlag.TRUE;
                                openTagStyle(HtmlTag.UNDERLINE, currentStyle, output, styleBlock);
                                currentStyle.underlineState = StyleFlag.TRUE;
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.UNDERLINE_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.underlineState = StyleFlag.FALSE;
                                closeTagStyle(HtmlTag.UNDERLINE, currentStyle, output, styleBlock);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BIGSIZE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                if (ruleTag.startScanner == HtmlTag.STRONG) {

                                    currentStyle.boldState = StyleFlag.TRUE;
                                    applyCssRules(currentStyle, input, cursor, endPos, ruleTag.startScanner.name());

                                } else {

                                    TextStyle styleBlock = new TextStyle(currentStyle);
                                    styleBlock.sizeState = StyleFlag.BIG_SIZE;
                                    styleBlock.boldState = StyleFlag.TRUE;

                                    openTagStyle(ruleTag.endScanner, currentStyle, output, styleBlock);

                                    currentStyle.sizeState = StyleFlag.BIG_SIZE;
                                    currentStyle.boldState = StyleFlag.TRUE;

                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BIGSIZE_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                if (ruleTag.startScanner == HtmlTag.STRONG) {
                                    currentStyle.boldState = StyleFlag.FALSE;
                                }

                                endTagStyle(ruleTag.startScanner, currentStyle);

                                if (ruleTag.startScanner == HtmlTag.STRONG) {
                                    currentStyle.boldState = StyleFlag.FALSE;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.FONT) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                applyCssRules(currentStyle, input, cursor, endPos, "font");
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.FONT_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {
                                endTagStyle(HtmlTag.FONT, currentStyle);

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SUP) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                cursor = (endPos);
                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.inverse = (true);
                                currentStyle.inverse = (true);
                                openTagStyle(HtmlTag.ITALIC, currentStyle, output, styleBlock);
                                currentStyle.inverse = (true);

                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SUP_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 100);
                            if (endPos >= 0) {

                                cursor = (endPos);

                                TextStyle styleBlock = new TextStyle(currentStyle);
                                styleBlock.inverse = (false);
                                currentStyle.inverse = (false);

                                closeTagStyle(HtmlTag.ITALIC, currentStyle, output, styleBlock);

                                currentStyle.inverse = (false);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.BR) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 64);

                            if (endPos >= 0) {

                                ensureLineBreaks(output, 1);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.P) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                paragraphPending = (true);

                                int closePos = TagMatcher.findEndTag(input, endPos, 2048, ruleTag);

                                if (closePos > 0 && input.indexOfText(endPos, closePos - endPos, "<p", true) < 0) {
                                    paragraphPending = (false);
                                }

                                if (!applyCssRules(currentStyle, input, cursor, endPos, "p") && paragraphPending) {

                                    if (ruleTag.ignoreCase) {

                                        if ((getState().listDepth <= 0) && (getState().asideDepth <= 0)
                                                && !endsWithNewline()) {
                                            ensureLineBreaks(output, 2);
                                        }

                                    } else if (!endsWithNewline()) {
                                        ensureLineBreaks(output, 1);
                                    }

                                }

                                hidden = (false);
                                resetLineStart();
                                lastBreak = (output.size());
                                bidiState = BidiState.ZERO_LEFT_RIGHT;
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.P_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {
                                endTagStyleNamed("p", currentStyle);

                                if (!paragraphPending) {

                                    if (!endsWithNewline()) {
                                        ensureLineBreaks(output, 1);
                                    }

                                } else if (ruleTag.ignoreCase) {
                                    if ((getState().listDepth <= 0) && (getState().asideDepth <= 0)
                                            && (getState().divDepth <= 0) && !endsWithNewline()) {
                                        ensureLineBreaks(output, -2);
                                    }

                                } else if (getState().divDepth <= 0 && !endsWithNewline()) {
                                    ensureLineBreaks(output, 2);
                                }

                                hidden = (false);
                                resetLineStart();
                                lastBreak = (output.size());
                                bidiState = BidiState.ZERO_LEFT_RIGHT;
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.HR) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                ensureLineBreaks(output, 1);

                                ControlCodes.writeEmpty(output, '\u00fc');
                                output.appendChar('\u00b7');

                                ensureLineBreaks(output, 1);

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.HEADER) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                currentStyle.setDimmed(false);
                                currentStyle.inverse = (false);
                                ensureLineBreaks(output, 1);

                                if (getState().inSection) {

                                    getState().headerOpen = true;
                                    ControlCodes.writeEmpty(output, '\u00fc');
                                    output.appendChar('\u00b7');

                                    ensureLineBreaks(output, 0);
                                    openHeader(currentStyle, output);

                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.HEADER_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                currentStyle.setDimmed(false);
                                currentStyle.inverse = (false);

                                if (getState().inSection) {

                                    getState().headerOpen = false;
                                    closeHeader(currentStyle, output);
                                    ensureLineBreaks(output, 0);

                                    ControlCodes.writeEmpty(output, '\u00fc');
                                    output.appendChar('\u00b7');

                                }

                                ensureLineBreaks(output, 0);

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SECTION) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                try {

                                    if (input.indexOfText(cursor + 5, 30, "epub:type", false) > 0) {
                                        getState().inSection = true;
                                    }

                                } catch (final Exception ex) {
                                }

                                recordAnchor(input, cursor, endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SECTION_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                getState().inSection = false;
                                getState().headerOpen = false;
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.IMG) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {
                                try {

                                    String tagStr = input.substring(cursor, endPos - cursor);
                                    String pathStr = extractSrc(basePath, documentName, tagStr);

                                    if (pathStr.isEmpty()) {
                                        output.appendString(imagePlaceholder + "\n\n");
                                    } else if (bookContext != null) {

                                        bookContext.setInPhrase(true);

                                        if (textTracker != null) {
                                            textTracker.incrementOpen();
                                        }

                                        currentStyle.setDimmed(true);
                                        String loaded = bookContext.idFor(pathStr);

                                        if (!endsWithNewline()) {
                                            ensureLineBreaks(output, 1);
                                        }

                                        ControlCodes.writeText(output, '\u00f2', loaded);

                                        if (pendingHeading) {
                                            return true;
                                        }

                                    }

                                } finally {
                                    cursor = (endPos);
                                }
                                continue;
                            }

                        } else if (ruleTag.endScanner == HtmlTag.SPAN) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                boolean supClose = TagMatcher.isSelfClosing(input, endPos);

                                if (input.size() < 2048 &&
                                        input.indexOfStringCount(endPos, "<img ", 5, true) == 0) {

                                    TextBuilder spanBuffer = new TextBuilder();
                                    spanBuffer.assignFrom(input);

                                    spanBuffer.replaceAllBetween(0, "<", ">", "", false);
                                    if (!(spanBuffer.size() > 0)) {
                                        pendingHeading = true;
                                    }

                                    cursor = (endPos);
                                    continue;

                                }

                                applyCssRules(currentStyle, input, cursor, endPos, "span");

                                if (supClose) {
                                    endTagStyle(HtmlTag.SPAN, currentStyle);
                                }

                                cursor = (endPos);

                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.SPAN_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                endTagStyle(HtmlTag.SPAN, currentStyle);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.PRE) {

                            int endPos = parsePre(ruleTag, cursor);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.PRE_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                getState().preformatted = false;
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H1) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h1")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H2) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h2")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H3) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h3")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H4) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h4")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H5) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h5")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H6) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                if (handleHeading(currentStyle, input, cursor, endPos, "h6")) {
                                    pendingHeading = true;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                closeHeading("h", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H1_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h1", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H2_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h2", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H3_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h3", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H4_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h4", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H5_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h5", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.H6_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                closeHeading("h6", endPos);
                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.LI) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                if (!endsWithNewline()) {
                                    ensureLineBreaks(output, 0);
                                }

                                getState().inList = true;

                                getState().listDepth++;

                                for (int i = 0; i < getState().listDepth; i++) {
                                    output.appendChar('\u0007');
                                }

                                if (getState().listDepth == 1) {
                                    output.appendChar('\u2022').appendChar(' ');
                                } else {
                                    output.appendChar('\u25ab').appendChar(' ');
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.LI_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                if (!endsWithNewline()) {
                                    ensureLineBreaks(output, 0);
                                }

                                getState().listDepth--;
                                if (getState().listDepth < 0) {
                                    getState().listDepth = 0;
                                }
                                if (getState().listDepth <= 0) {
                                    getState().inList = false;
                                }

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.ASIDE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                ensureLineBreaks(output, 0);

                                if (getState().asideDepth == 0) {
                                    currentStyle.blinkState = StyleFlag.TRUE;
                                    openBlock(HtmlTag.ASIDE, currentStyle, output);
                                }

                                getState().asideDepth++;

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.ASIDE_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                            if (endPos >= 0) {

                                getState().asideDepth--;
                                if (getState().asideDepth < 0) {
                                    getState().asideDepth = 0;
                                }

                                if (getState().asideDepth == 0) {
                                    currentStyle.blinkState = StyleFlag.FALSE;
                                    closeBlock(HtmlTag.ASIDE, currentStyle, output);
                                }

                                ensureLineBreaks(output, 1);
                                ensureLineBreaks(output, 0);

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.RUBY) {

                            int endPos = parseRuby(ruleTag, cursor);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.LINK) {

                            int endPos = parseLink(ruleTag, cursor);

                            if (endPos >= 0) {

                                cursor = (endPos);
                                continue;

                            }

                        } else if (ruleTag.endScanner == HtmlTag.LINK_CLOSE) {

                            int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
                            if (endPos >= 0) {

                                currentStyle.subState = StyleFlag.FALSE;

                                ControlCodes.writeEmpty(output, '\u00f5');

                                cursor = (endPos);
                                continue;

                            }
                        }

                    } else {

                        // unknown tag: only its class decides whether the following text is hidden
                        int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                        if (endPos >= 0) {

                            int spacePos = input.indexOfCharRange(cursor, endPos - cursor, ' ', false);

                            if (spacePos < 0) {
                                hidden = (false);
                                cursor = (endPos);
                                continue;
                            }

                            spacePos++;
                            String tagString = input.substring(cursor + 1, spacePos - cursor - 1).trim();
                            boolean closing;

                            if (tagString.startsWith("/")) {
                                tagString = ViewUtils.dropStart(tagString, 2);
                                closing = true;
                            } else {
                                closing = false;
                            }

                            if (closing) {
                                hidden = (false);
                                bidiState = BidiState.ZERO_LEFT_RIGHT;
                                cursor = (endPos);
                                continue;
                            }

                            TagAttributes classInfo = new TagAttributes();

                            if (!readAttribute(classInfo, input, cursor, endPos - cursor, "class")) {
                                hidden = (false);
                                cursor = (endPos);
                                continue;
                            }

                            if (classInfo.attrValue.isEmpty()) {
                                hidden = (false);
                                cursor = (endPos);
                                continue;
                            }

                            String classSelector = tagString + "." + classInfo.attrValue;
                            TextStyle tSpec = styleSheet.findStyle(tagString);
                            TextStyle cSpec = styleSheet.findStyle(classSelector);

                            if (tSpec != null) {
                                tSpec.applyFrom(tSpec);
                            } else {
                                tSpec = cSpec;
                            }

                            if (tSpec == null) {
                                hidden = (false);
                                cursor = (endPos);
                                continue;
                            }

                            hidden = tSpec.transparent;

                            cursor = (endPos);
                            continue;

                        }

                        hidden = (false);

                    }

                    int endPos = TagMatcher.findTagEnd(input, cursor, 2048);

                    if (endPos >= 0) {
                        cursor = (endPos);
                        continue;
                    }
                }

                if (input.chars[cursor] == '&') {

                    HtmlEntity entity = HtmlEntity.findEntity(input, cursor, false);

                    if (entity != null) {

                        if (textTracker != null) {
                            textTracker.incrementSkip();
                        }

                        if (!bidiActive || !hidden) {
                            output.appendChar(entity.firstChar);
                            advanceLineStart();
                            lastBreak++;
                        }

                        cursor += (entity.nameLength);

                        continue;

                    }

                    if (cursor + 1 < input.size() && input.chars[cursor + 1] == '#') {

                        int endPos = input.indexOfCharRange(cursor + 2, 10, ';', false);

                        if (endPos >= 0) {

                            char charCode = HtmlTextUtils.parseNumericRef(input, cursor + 2, endPos);

                            if (charCode > 0) {
                                if (textTracker != null) {
                                    textTracker.incrementSkip();
                                }

                                if (!bidiActive || !hidden) {
                                    output.appendChar(charCode);
                                    advanceLineStart();
                                    lastBreak++;
                                }

                                cursor = (endPos + 1);
                                continue;
                            }
                        }
                    }

                    output.appendRange(input.chars, cursor, 1);
                    advanceLineStart();
                    lastBreak++;
                    cursor++;
                    continue;

                }

                if (!getState().preformatted) {

                    char ch = input.chars[cursor];

                    if (ch == '\r' || ch == '\n') {

                        output.appendChar(' ');
                        cursor++;

                        for (int i = cursor; i < input.size(); i++) {

                            if (!ViewUtils.isWhitespace(input.chars[i])) {
                                cursor = (i);
                                break;
                            }

                        }

                        continue;

                    }

                }

                boolean space = false;

                if (!getState().preformatted) {

                    char ch = input.chars[cursor];

                    space = (ch == '\r' || ch == '\n' || ch == ' ' || ch == '\t');

                }

                if (space && getState().suppressSpace
                        && input.chars[cursor] == ' ') {

                    output.appendString("&nbsp;");
                    cursor++;
                    continue;

                }

                if ((!bidiActive || !hidden) && !getState().preformatted && space) {
                    if (cursor - 1 >= 0 && input.chars[cursor - 1] == ' ' && input.chars[cursor] == ' ') {
                        cursor++;
                        continue;
                    }
                }

                if (space) {

                    if (!bidiActive || !hidden) {
                        output.appendChar(' ');
                        lineStart = (output.size());
                        lastBreak = (output.size());
                    }

                    cursor++;
                    for (int i = cursor; i < input.size(); i++) {

                        char ch = input.chars[i];
                        if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t') {
                            break;
                        }
                        cursor++;

                    }

                } else if (!bidiActive) {

                    char ch = input.chars[cursor];
                    if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t') {
                        if (textTracker != null) {
                            textTracker.incrementSkip();
                        }
                    }

                    output.appendChar(input.chars[cursor]);
                    cursor++;

                } else {

                    char c = input.chars[cursor];
                    if (c == '\u202d') {

                        bidiState = BidiState.OVER_LEFT_RIGHT;
                        overrideState = BidiState.OVER_LEFT_RIGHT;
                        cursor++;
                        continue;

                    }
                    if (c == '\u202e') {

                        bidiState = BidiState.OVER_RIGHT_LEFT;
                        overrideState = BidiState.OVER_RIGHT_LEFT;
                        cursor++;
                        continue;

                    }
                    if (c == '\u202c') {

                        if (overrideState == BidiState.NONE) {

                            lastBreak = (output.size());
                            resetLineStart();

                        } else {
                            lastBreak = (output.size());
                        }

                        overrideState = BidiState.NONE;

                        if (lastBreak < lineStart) {
                            lastBreak = lineStart;
                        }

                        if (bidiState.name().startsWith("OVER_")) {

                            bidiState = BidiState.OVER_LEFT_RIGHT;
                            lastBreak = (output.size());
                            resetLineStart();

                        } else {
                            bidiState = BidiState.ZERO_LEFT_RIGHT;
                        }

                        cursor++;
                        continue;

                    }
                    if (c == '\u200e') {

                        ltrMark = lineStart;

                        if (ltrMark < 0) {
                            ltrMark = output.size();
                        }

                        if (lastBreak < lineStart) {
                            lastBreak = lineStart;
                        }

                        cursor++;
                        continue;

                    }
                    if (c == '\u200f') {

                        ltrMark = lineStart;

                        if (lastBreak < lineStart) {
                            lastBreak = lineStart;
                        }

                        cursor++;
                        continue;

                    }
                    if (c == '\u202a') {
                        cursor++;
                        continue;
                    }
                    if (c == '\u202b') {
                        cursor++;
                        continue;
                    }

                    if (bidiState == BidiState.NONE) {

                        if (!hidden) {
                            output.insertCharInto(lastBreak, c, paragraphBuilder);
                            lineStart = ++lastBreak;
                        }

                    } else if (bidiState == BidiState.OVER_LEFT_RIGHT) {

                        if (!hidden) {
                            ensureLineStart();
                            output.insertCharInto(lineStart, input.chars[cursor], paragraphBuilder);
                            advanceLineStart();
                        }

                    } else if (bidiState == BidiState.OVER_RIGHT_LEFT) {

                        if (!hidden) {
                            ensureLineStart();
                            output.insertCharInto(lineStart, input.chars[cursor], paragraphBuilder);
                        }

                    } else if (bidiState == BidiState.ZERO_LEFT_RIGHT) {

                        if (!hidden) {
                            ensureLineStart();
                            output.insertCharInto(lastBreak, input.chars[cursor], paragraphBuilder);
                            lastBreak++;
                            advanceLineStart();
                            if (lastBreak < lineStart) {
                                lastBreak = lineStart;
                            }
                        }

                    } else if (bidiState == BidiState.ZERO_RIGHT_LEFT && !hidden) {
                        output.insertCharInto(lastBreak, c, paragraphBuilder);
                    }

                    cursor++;

                }

            }

            // a page holding only images keeps just the image codes
            if (textTracker != null && textTracker.isVisible()) {
                TextBuilder copy = new TextBuilder(output.size());
                copy.assignFrom(output);
                output.reset();
                int pos = 0;
                while (pos < copy.size()) {
                    ControlCodes code = ControlCodes.codeAt(copy, pos);
                    if (code != ControlCodes.NONE) {
                        if (code == ControlCodes.IMG) {
                            output.appendRange(copy.chars, pos, 40);
                            output.appendChar('\n');
                        }
                        pos += 40;
                        continue;
                    }
                    pos++;
                }
            }

            return true;

        } catch (final OutOfMemoryError | Exception exception) {
            return false;
        }
    }

    public int parseAudio(TagMatcher ruleTag, int cursor) {

        int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
        if (endPos < 0) {
            return -1;
        }

        currentStyle.blinkState = StyleFlag.TRUE;
        openBlock(ruleTag.endScanner, currentStyle, output);

        output.appendString("[audio]");

        currentStyle.blinkState = StyleFlag.FALSE;
        closeBlock(ruleTag.endScanner, currentStyle, output);

        ensureLineBreaks(output, ruleTag.depth);

        return endPos;

    }

    public int parseLink(TagMatcher ruleTag, int cursor) {

        String href, linkId, linkStr;
        int endPos, index = -1;

        endPos = TagMatcher.findTagEnd(input, cursor, 2048);
        if (endPos < 0) {
            return -1;
        }

        if (TagMatcher.isSelfClosing(input, endPos)) {
            popTopTag();
            return endPos;
        }

        scratchBuffer.setCharsRange(input.chars, cursor, endPos - cursor);

        parseAttributes(scratchBuffer, attributes, false);

        href = attributes.getStringValue("href");
        if (href.isEmpty()) {
            href = attributes.getStringValue("xlink:href");
        }

        href = href.trim();

        linkStr = attributes.getStringValue("id");
        linkStr = linkStr.trim();

        if (!linkStr.isEmpty()) {

            writeAnchorLink(output, linkStr);
            linkStr = "#" + linkStr;

        }

        if (!href.isEmpty()) {

            if (!href.contains("://")) {
                href = resolveUrl(basePath, documentName, href);
            }

            if (bookContext == null) {
                return endPos;
            }

            if (textTracker != null) {
                textTracker.incrementSkip();
            }

            linkId = ViewUtils.encodeNumber(++bookContext.lineCounter);

            currentStyle.subState = StyleFlag.TRUE;

            ControlCodes.writeText(output, '\u00f4', linkId);

            if (internalLinks) {

                boolean rel1 = href.contains("://");
                boolean rel2 = href.contains("mailto:");

                if (href.indexOf('#') < 0 && !rel1 && !rel2) {

                    String connection = "@@~" + href;
                    String linked = bookContext.getAnchors().getStringValue(connection);

                    try {
                        index = Integer.parseInt(linked);
                    } catch (final Exception ex) {
                    }

                    if (index >= 0) {
                        href += "#" + index;
                    }

                }

            }

            bookContext.inParagraph = (true);
            bookContext.links.putString(linkId, href);
            bookContext.links.putString(linkStr, linkId);

        }

        return endPos;

    }

    public void setTablesAllowed(boolean enabled) {
        tablesAllowed = enabled;
    }

    public int parsePre(TagMatcher ruleTag, int cursor) {
        HtmlEntity entity;

        int endPos = TagMatcher.findTagEnd(input, cursor, 2048);
        if (endPos < 0) {
            return -1;
        }

        getState().preformatted = true;

        while (endPos < input.size()) {

            if (TagMatcher.isTagStart(input, endPos)
                    && input.indexOfStringCount(endPos, "</pre>", 6, false) == 0) {

                getState().preformatted = false;
                endPos += 6;
                break;
            }

            if (input.chars[endPos] == '&') {

                entity = HtmlEntity.findEntity(input, endPos, false);

                if (entity != null) {

                    output.appendChar(entity.firstChar);
                    endPos += (entity.nameLength);
                    continue;

                }

                output.appendRange(input.chars, endPos, 1);

            } else {

                output.appendRange(input.chars, endPos, 1);

            }

            endPos++;

        }

        return endPos;

    }

    public void setDocumentName(String docName) {
        documentName = docName;
    }

    public int parseRuby(TagMatcher ruleTag, int cursor) {
        int endPos, point, closeRt, closeRb, base, rtPos;
        String rubyRbText, rubyRtText;

        endPos = input.indexOfString(cursor + 5, "</ruby>", true);

        if (endPos < 0) {
            return -1;
        }
        endPos = endPos + "</ruby>".length();

        rubyBuffer.reset();
        rubyBuffer.appendRange(input.chars, cursor, endPos - cursor);

        rubyBuffer.replaceAllBetween(0, "<rp>", "</rp>", "", true);

        point = (0);
        while (true) {
            rtPos = rubyBuffer.indexOfString(point, "<rt", true);
            if (rtPos < 0) {
                return endPos;
            }
            closeRt = rubyBuffer.indexOfString(rtPos, "</rt>", true);
            if (closeRt < 0 || rtPos >= closeRt) {
                break;
            }
            closeRt += 5;
            rubyRbText = TextBuilder.charsToString(null,
                    rubyBuffer.chars, (rubyBuffer.size()), point, closeRt - point, false);
            rubyRtText = TextBuilder.charsToString(null,
                    rubyBuffer.chars, (rubyBuffer.size()), rtPos, closeRt - rtPos, false);
            base = (rubyRbText.indexOf("<rt"));
            closeRb = rubyRbText.indexOf("</rt>");
            if (base >= 0 && closeRb >= 0 && base < closeRb) {
                closeRb += 5;
                rubyRbText = rubyRbText.replace(ViewUtils.substring(rubyRbText, base, closeRb), "");
            }
            while (true) {

                base = (rubyRbText.indexOf("<"));
                if (base < 0) {
                    break;
                }
                closeRb = rubyRbText.indexOf(">");
                if (closeRb < 0 || base >= closeRb) {
                    break;
                }
                closeRb++;
                rubyRbText = rubyRbText.replace(ViewUtils.substring(rubyRbText, base, closeRb), "");
            }
            while (true) {

                base = (rubyRtText.indexOf("<"));
                if (base < 0) {
                    break;
                }
                closeRb = rubyRtText.indexOf(">");
                if (closeRb < 0 || base >= closeRb) {
                    break;
                }
                closeRb++;
                rubyRtText = rubyRtText.replace(ViewUtils.substring(rubyRtText, base, closeRb), "");
            }

            char[] chars = new TextBuilder(rubyRtText).toCharArray();

            if (!rubyRtText.isEmpty() && chars != null && chars.length > 0 && chars[0] >= '\u0080') {

                if (bookContext != null) {
                    if (textTracker != null) {
                        textTracker.incrementSkip();
                    }
                    bookContext.inNote = (true);

                    String noteId = ViewUtils.encodeNumber(++bookContext.noteCounter);

                    bookContext.notes.putString(noteId, rubyRtText);
                    appendRubyText(output, rubyRbText, rubyRtText);
                }

            } else {
                output.appendString(rubyRbText);
            }

            point = closeRt;

        }

        return endPos;

    }

    public int parseVideo(TagMatcher ruleTag, int cursor) {

        int endPos = TagMatcher.findEndTag(input, cursor, -1, ruleTag);
        if (endPos < 0) {
            return -1;
        }

        currentStyle.blinkState = StyleFlag.TRUE;
        openBlock(ruleTag.endScanner, currentStyle, output);

        output.appendString("[video]");

        currentStyle.blinkState = StyleFlag.FALSE;
        closeBlock(ruleTag.endScanner, currentStyle, output);

        ensureLineBreaks(output, ruleTag.depth);

        return endPos;

    }

    public void setImagePlaceholder(String placeholder) {
        imagePlaceholder = placeholder;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    private enum BidiState {
        NONE,
        ZERO_LEFT_RIGHT,
        ZERO_RIGHT_LEFT,
        OVER_LEFT_RIGHT,
        OVER_RIGHT_LEFT
    }

    private static class ParseState {
        public boolean inSection = false;
        public boolean headerOpen = false;
        public boolean preformatted = false;
        public boolean inList = false;
        public boolean suppressSpace = false;
        public int listDepth = (0);
        public int divDepth = (0);
        public int asideDepth = (0);
    }

    public static class TagAttributes {
        public int endPos = -1;
        public String tagName = "";
        public String attrValue = "";
    }

    public static class TextTracker {
        private int openCount = 0;
        private int skipCount = 0;

        public void incrementOpen() {
            openCount++;
        }

        public void incrementSkip() {
            skipCount++;
        }

        public void reset() {
            openCount = (0);
            skipCount = (0);
        }

        public int getOpenCount() {
            return openCount;
        }

        public boolean isVisible() {
            return (skipCount <= 0) && (openCount > 0);
        }
    }

}
