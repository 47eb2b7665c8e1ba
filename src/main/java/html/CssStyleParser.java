/*
 * Turns stylesheet text into per-selector TextStyle records and chooses one embedded font face.
 * loadStyles walks the text, skipping blanks and comments, and hands each at-rule or selector
 * block to parseDeclarations. parseDeclarations splits a block into property pairs and maps the
 * recognised ones onto a TextStyle obtained through getOrCreateStyle. Styles live in the styles
 * map under lower-cased selectors; addStyle merges into an existing entry and findStyle hands back
 * a new copy. Font families and sources met during parsing fill fontFiles and the default,
 * fallback and pending font fields, from which loadStyles picks fontName and fontPath at the end.
 */
package html;

import app.prefs.KeyValueStore;
import app.prefs.SortedObjectMap;
import app.prefs.TextBuilder;

import android.content.Context;

import app.book.BookController;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;
import app.remote.ArgbColor;

import app.viewer.FileOps;

import hangul.HtmlTextUtils;

/**
 * Instances carry mutable parse state: parseDeclarations writes fontName, important and fontFiles
 * through its parser argument while loadStyles is running, and loadStyles reads those fields back
 * when it picks the final font.
 */
public class CssStyleParser {

    /**
     * Keys are the trimmed, lower-cased selector strings that addStyle stores; indexOfKey
     * normalises a lookup key the same way, so "H1 " and "h1" reach one entry.
     */
    private final SortedObjectMap styles = new SortedObjectMap();
    /**
     * Maps a font-family value to its src path, filled only in the src case of parseDeclarations
     * and only for .ttf or .otf sources; loadStyles uses it to find a path for rules that name a
     * family but give no src.
     */
    private final KeyValueStore fontFiles = new KeyValueStore();
    /**
     * Can be set during parsing, either by a font-family marked !important or, when still empty,
     * by the last font-family of the first block that declares one; loadStyles overwrites it when
     * it commits a face.
     */
    public String fontName = "";
    public String fontPath = "";
    /**
     * Set to true only when loadStyles commits a face; neither loadStyles nor reset sets it back
     * to false.
     */
    public boolean fontLoaded = false;
    /**
     * The first family declared on a body, .body, p or .p selector whose path can be resolved,
     * taken only after fontFiles holds at least one entry.
     */
    private String defaultFontName = "";
    private String defaultFontPath = "";
    /**
     * The family and path of the last selector rule for which both could be resolved; the final
     * choice when nothing better is found.
     */
    private String fallbackFontName = "";
    private String fallbackFontPath = "";
    /**
     * The family and src of the last at-rule that declared both, replaced by the result of the
     * grouping step in loadStyles when that step yields a full pair.
     */
    private String pendingFontFaceName = "";
    private String pendingFontFacePath = "";
    /**
     * Becomes true when a font-family is processed in a block whose declarations carried
     * "!important"; cleared by reset and at the start of loadStyles.
     */
    public boolean important = false;
    /**
     * Written by every indexOfChar call: true only when the search stopped on the wanted
     * character, false when it stopped at a line end or ran off the text.
     */
    private boolean foundBrace = false;

    // Returns -9 when the value is unset or cannot be parsed.
    private static int parseSpacing(String s) {
        // Maps a length to a small signed step. Any exception, including a number that
        // Float.parseFloat rejects, ends in the -9 at the bottom.
        try {
            if (isUnset(s)) {
                return -9;
            }
            // For em, magnitudes up to 0.7 give 0, and larger ones are truncated and capped at 6
            // with the sign kept: "-2.5em" gives f = 2.5, i = 2, result -2; "10em" gives 6;
            // "0.5em" gives 0.
            if (s.contains("em")) {
                String v = s.replace("em", "").trim();
                if (v.isEmpty()) {
                    return -9;
                }
                float f = Float.parseFloat(v);
                int d = f < 0.0f ? -1 : 1;
                f = Math.abs(f);
                if (f <= 0.7f) {
                    return 0;
                }
                // The cast truncates toward zero, so 1.9em gives 1, not 2.
                int i = (int) f;
                if (i > 6) {
                    i = 6;
                }
                return i * d;
            }
            // Percentages use three bands on the magnitude: up to 20 gives 0, above 20 and below
            // 160 gives 1, and 160 or more gives 2, each with the sign restored, so "-50%" gives
            // -1 and "200%" gives 2.
            if (s.contains("%")) {
                String v = s.replace("%", "").trim();
                if (v.isEmpty()) {
                    return -9;
                }
                float f = Float.parseFloat(v);
                int d = f < 0.0f ? -1 : 1;
                f = Math.abs(f);
                if (f <= 20.0f) {
                    return 0;
                }
                int i = f >= 160.0f ? 2 : 1;
                return i * d;
            }
        } catch (Exception ignored) {
        }
        // Values in other units, such as "12px" or a bare "2", match neither branch and get -9.
        return -9;
    }

    /**
     * Only integer percentages from 10 to 100 pass through unchanged; everything else becomes 100.
     * For example, "50%" gives 50, "5%" gives 100, "50.5%" fails parseInt and gives 100, and
     * "300px" has no % and gives 100.
     */
    private static int parseWidth(String s) {
        try {
            if (s.contains("%")) {
                String v = s.replace("%", "").trim();
                if (v.isEmpty()) {
                    return 100;
                }
                int i = Integer.parseInt(v);
                if (i < 10 || i > 100) {
                    return 100;
                }
                return i;
            }
        } catch (Exception ignored) {
        }
        return 100;
    }

    /**
     * Keeps the list free of blanks and duplicates after trimming and lower-casing, preserving
     * first-seen order, so ".A" and " .a" collapse to one ".a".
     */
    private static void addSelector(List selectors, String selector) {
        selector = selector.trim().toLowerCase();
        if (selector.isEmpty()) {
            return;
        }
        if (!selectors.contains(selector)) {
            selectors.add(selector);
        }
    }

    /**
     * Puts one face into a bucket of store when its lower-cased name or file contains key or
     * label. The key paired with "etc" matches every face and acts as the catch-all. "light" is
     * tested before "bold", so a face with both words goes to the .light slot. A later face of the
     * same bucket and weight overwrites an earlier one. Returns whether the face was stored, which
     * lets the caller stop at the first matching bucket.
     */
    private boolean classifyFontFace(KeyValueStore store, String nameLower, String fileLower, String key, String label) {
        String nameKey;
        String fileKey;
        if (!(key.equals("기타") || nameLower.contains(label) || nameLower.contains(key) || fileLower.contains(label) || fileLower.contains(key))) {
            return false;
        }
        nameKey = "name." + key;
        fileKey = "file." + key;
        if (nameLower.contains("light") || fileLower.contains("light")) {
            store.putString(nameKey + ".light", nameLower);
            store.putString(fileKey + ".light", fileLower);
        } else if (nameLower.contains("bold") || fileLower.contains("bold")) {
            store.putString(nameKey + ".bold", nameLower);
            store.putString(fileKey + ".bold", fileLower);
        } else {
            store.putString(nameKey, nameLower);
            store.putString(fileKey, fileLower);
        }
        return true;
    }

    /**
     * Returns the stored style for the normalised tag when present; as findStyle builds a new
     * TextStyle, edits to that result reach the map only through addStyle. Otherwise it builds one
     * from base, or fresh with ignoreDisplay, applies parseTag, and registers it with the parser.
     */
    public static TextStyle getOrCreateStyle(CssStyleParser parser, String tagName, TextStyle base, boolean ignoreDisplay) {
        TextStyle style = null;
        // Normalising before the lookup keeps lookups and stored keys in the same form.
        tagName = TextStyle.normalizeTag(tagName);
        if (parser != null) {
            style = parser.findStyle(tagName);
        }
        if (style == null) {
            if (base != null) {
                style = new TextStyle(base);
            } else {
                style = new TextStyle(ignoreDisplay);
            }
            style.parseTag(tagName);
            if (parser != null) {
                parser.addStyle(style);
            }
        }
        return style;
    }

    /**
     * Returns -1 for a missing map and for a null, empty or all-blank key. Otherwise the key is
     * trimmed and lower-cased to match the form addStyle stores.
     */
    private int indexOfKey(SortedObjectMap map, String key) {
        if (map == null) {
            return -1;
        }
        if (key == null || key.isEmpty()) {
            return -1;
        }
        key = key.trim().toLowerCase();
        if (key.isEmpty()) {
            return -1;
        }
        return map.indexOf(key);
    }

    /**
     * Besides null and empty, the keywords "justify" and "inherit" count as no value, so most
     * property cases below skip them without creating a style.
     */
    public static boolean isUnset(String value) {
        return value == null
                || value.isEmpty()
                || value.equalsIgnoreCase("justify")
                || value.equalsIgnoreCase("inherit");
    }

    /**
     * Same as parseDeclarations without font metadata, so the font-family and src cases do nothing
     * and only style properties are applied.
     */
    public static TextStyle parseRule(CssStyleParser parser, String tagName, TextBuilder props) {
        return parseDeclarations(parser, tagName, props, null);
    }

    /**
     * Returns the TextStyle touched by the block, or null when no property needed one or when
     * anything throws. When fontMeta is given, it also records font-family, src and the important
     * flag in fontMeta, and it updates the parser's font fields.
     */
    public static TextStyle parseDeclarations(CssStyleParser parser, String tagName, TextBuilder props, KeyValueStore fontMeta) {
        try {
            props.normalize();
            // After normalize, a block of five characters or fewer is taken to hold no declaration
            // and yields null.
            if (props.size() <= 5) {
                return null;
            }
            props.removeChar(0, '{', false);
            props.removeChar(0, '}', false);
            props.normalize();
            if (props.size() <= 0) {
                return null;
            }
            // Declarations are split on every semicolon. Each piece must have a key before its
            // first colon, so "src:url(a:b)" keeps "url(a:b)" as the whole value.
            String[] propArray = props.asString().split(";");
            TextStyle style = null;
            KeyValueStore properties = new KeyValueStore();
            TextBuilder prop = new TextBuilder();
            for (String pair : propArray) {
                pair = pair.trim();
                if (pair.isEmpty()) {
                    continue;
                }
                int pos = pair.indexOf(':');
                // A position of 0 means the piece starts with a colon and has no key, and -1 means
                // it has no colon; both are skipped.
                if (pos <= 0) {
                    continue;
                }
                String key = ViewUtils.substring(pair, 0, pos);
                key = key.trim().toLowerCase();
                if (key.isEmpty()) {
                    continue;
                }
                String value = ViewUtils.substringFrom(pair, pos + 1);
                value = value.trim();
                if (value.length() >= 2 && value.startsWith("'") || value.startsWith("\"")) {
                    value = ViewUtils.substring(value, 1, value.length());
                    value = value.trim();
                }
                if (value.isEmpty()) {
                    continue;
                }
                int exclamation;
                // Everything from the first "!" on is dropped. The important flag is recorded only
                // when that "!" starts "!important", so "bold !important" becomes "bold" with the
                // flag set. The flag is written while pairs are being collected, before any
                // property is processed, so an !important on any declaration of the block marks
                // the later font-family as important.
                if ((exclamation = value.indexOf('!')) >= 0) {
                    if (fontMeta != null) {
                        int bang = value.indexOf("!important");
                        if (bang == exclamation) {
                            fontMeta.putBoolean("important", true);
                        }
                    }
                    value = ViewUtils.substring(value, 0, exclamation).trim();
                }
                if (value.isEmpty()) {
                    continue;
                }
                // A closing quote is removed so that quoted values such as font names compare
                // without it.
                String lastChar = ViewUtils.lastChar(value);
                if (!lastChar.isEmpty() && (lastChar.equals("\"") || lastChar.equals("'"))) {
                    value = value.substring(0, value.length() - 1);
                }
                if (value.isEmpty()) {
                    continue;
                }
                // Border and margin values skip cleanValue and are kept as trimmed text, because
                // the margin case splits that text on spaces.
                if (!key.startsWith("border-")
                        && !key.equals("border")
                        && !key.startsWith("margin-")
                        && !key.equals("margin")) {
                    prop.setText(value);
                    ViewUtils.cleanValue(prop);
                    value = prop.asString();
                    if (value.isEmpty()) {
                        continue;
                    }
                }
                properties.putString(key, value);
            }

            // Holds the last font-family handled in this block, so the parser's fontName can be
            // filled after the loop if it is still empty.
            String fontFamily = "";
            for (int i = 0; i < properties.size(); i++) {
                String key = properties.keyAt(i);
                String value = properties.valueAt(i);
                if (value.isEmpty()) {
                    continue;
                }
                // Computed once per value. text-align, font-family and src ignore it, so for those
                // keys "inherit" or "justify" is still acted on.
                boolean unset = isUnset(value);
                switch (key) {

                    case "content":
                        if (!unset) {
                            // The style is created on first need only, so a block whose properties
                            // are all unset, unknown or font-only leaves style null. The base
                            // argument is always null at these call sites.
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // The content text is kept in label; loadStyles reads it for ::before
                            // and ::after rules and clears it before cloning.
                            style.label = value;
                        }
                        break;

                    case "float":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // Only "left" sets the flag; "right" or "none" clear it.
                            style.setDimmed(value.equalsIgnoreCase("left"));
                        }
                        break;

                    case "border":
                    case "border-radius":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // Any value that is not unset sets the flag, including "none", since
                            // the value itself is not inspected.
                            style.setUppercase(true);
                        }
                        break;

                    case "border-top":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // border-top and border-bottom share scriptState, so whichever of the
                            // two is processed later decides it.
                            style.scriptState = BorderSide.TOP;
                        }
                        break;

                    case "border-bottom":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            style.scriptState = BorderSide.BOTTOM;
                        }
                        break;

                    case "display":
                        if (!unset) {
                            // Any value containing "inline-block" gives TRUE; every other display
                            // value, such as "block" or "none", gives FALSE.
                            if (value.contains("inline-block")) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.hiddenState = StyleFlag.TRUE;
                            } else {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.hiddenState = StyleFlag.FALSE;
                            }
                        }
                        break;

                    case "width":
                        if (!unset) {
                            // parseWidth never returns less than 10, so any width that is not
                            // unset is stored, with 100 for forms it cannot read.
                            int iValue = parseWidth(value);
                            if (iValue >= 0) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.lastIndex = iValue;
                            }
                        }
                        break;

                    // Tokens follow the CSS shorthand order top, right, bottom, left. With one
                    // token both sides take it. With two or three tokens the second one, the
                    // horizontal value, goes to both sides. With four or more tokens the second
                    // goes to trailingSpace and the fourth to leadingSpace, so "0 2em 0 1em" gives
                    // trailing 2 and leading 1. Negative results such as -1 from "-1em" fail the
                    // >= 0 test and are not stored.
                    case "margin":
                        if (!unset) {
                            // A single replace pass turns each pair of spaces into one, so a run
                            // of four spaces still leaves two.
                            value = value.replace("  ", " ").trim();
                            List spaces = ViewUtils.split(value, ' ');
                            if (spaces != null) {
                                if (spaces.size() == 1) {
                                    int iValue = parseSpacing((String) spaces.get(0));
                                    if (iValue >= 0) {
                                        if (style == null) {
                                            style = getOrCreateStyle(parser, tagName, style, true);
                                        }
                                        style.leadingSpace = iValue;
                                        style.trailingSpace = iValue;
                                    }
                                } else if (spaces.size() == 2) {
                                    int iValue = parseSpacing((String) spaces.get(1));
                                    if (iValue >= 0) {
                                        if (style == null) {
                                            style = getOrCreateStyle(parser, tagName, style, true);
                                        }
                                        style.leadingSpace = iValue;
                                        style.trailingSpace = iValue;
                                    }
                                } else if (spaces.size() == 3) {
                                    int iValue = parseSpacing((String) spaces.get(1));
                                    if (iValue >= 0) {
                                        if (style == null) {
                                            style = getOrCreateStyle(parser, tagName, style, true);
                                        }
                                        style.leadingSpace = iValue;
                                        style.trailingSpace = iValue;
                                    }
                                } else if (spaces.size() >= 4) {
                                    int iValue = parseSpacing((String) spaces.get(1));
                                    if (iValue >= 0) {
                                        if (style == null) {
                                            style = getOrCreateStyle(parser, tagName, style, true);
                                        }
                                        style.trailingSpace = iValue;
                                    }
                                    int iMargin = parseSpacing((String) spaces.get(3));
                                    if (iMargin >= 0) {
                                        if (style == null) {
                                            style = getOrCreateStyle(parser, tagName, style, true);
                                        }
                                        style.leadingSpace = iMargin;
                                    }
                                }
                            }
                        }
                        break;

                    case "margin-left":
                        if (!unset) {
                            int iValue = parseSpacing(value);
                            if (iValue >= 0) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.leadingSpace = iValue;
                            }
                        }
                        break;

                    case "margin-right":
                        if (!unset) {
                            int iValue = parseSpacing(value);
                            if (iValue >= 0) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.trailingSpace = iValue;
                            }
                        }
                        break;

                    case "text-indent":
                        if (!unset) {
                            int iValue = parseSpacing(value);
                            // Unlike margins, negative steps are kept: "-2em" stores -2, and only
                            // the -9 failure value is skipped.
                            if (iValue != -9) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.sizeOffset = iValue;
                            }
                        }
                        break;

                    case "font-size":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // Both the big-size flag and transparent are cleared first, so a later
                            // font-size in the same block starts from that state. Bare numbers
                            // with no unit and unrecognised keywords leave them cleared.
                            style.setBigSize(false);
                            style.transparent = false;
                            // For em, 1.5 or more sets big and 0.8 or less sets small; "0em" also
                            // marks the style transparent and hidden.
                            if (value.contains("em")) {
                                value = value.replace("em", "").trim();
                                if (!value.isEmpty()) {
                                    try {
                                        float number = Float.parseFloat(value);
                                        style.transparent = number == 0.0f;
                                        if (number >= 1.5f) {
                                            style.setBigSize(true);
                                        } else if (number <= 0.8f) {
                                            style.setSmallSize(true);
                                        }
                                        if (style.transparent) {
                                            style.setHidden(true);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else if (value.contains("%")) {
                                value = value.replace("%", "").trim();
                                if (!value.isEmpty()) {
                                    try {
                                        float number = Float.parseFloat(value);
                                        style.transparent = number == 0.0f;
                                        if (number >= 140.0f) {
                                            style.setBigSize(true);
                                        } else if (number <= 80.0f) {
                                            style.setSmallSize(true);
                                        }
                                        if (style.transparent) {
                                            style.setHidden(true);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else if (value.contains("px")) {
                                value = value.replace("px", "").trim();
                                if (!value.isEmpty()) {
                                    try {
                                        float number = Float.parseFloat(value);
                                        // Pixels are divided by 18 and then compared like em, but
                                        // with 0.5 as the small threshold: "27px" gives 1.5 and is
                                        // big, "9px" gives 0.5 and is small, "12px" gives about
                                        // 0.67 and is neither.
                                        number = number / 18;
                                        style.transparent = number == 0.0f;
                                        if (number >= 1.5f) {
                                            style.setBigSize(true);
                                        } else if (number <= 0.5f) {
                                            style.setSmallSize(true);
                                        }
                                        if (style.transparent) {
                                            style.setHidden(true);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else {
                                if (value.equalsIgnoreCase("small") || value.equalsIgnoreCase("smaller")) {
                                    style.setSmallSize(true);
                                } else if (value.equalsIgnoreCase("large") || value.equalsIgnoreCase("larger")) {
                                    style.setBigSize(true);
                                } else if (value.equalsIgnoreCase("normal")) {
                                    style.setBigSize(false);
                                } else if (value.equals("0")) {
                                    style.transparent = true;
                                    style.setHidden(true);
                                }
                            }
                        }
                        break;

                    case "background-color":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // scaleY is reset to 1 and replaced with the parsed ARGB value only
                            // when ArgbColor reports it valid and the value differs from 1.
                            style.scaleY = 1;
                            ArgbColor asc = new ArgbColor(value);
                            if (asc.valid) {
                                int iValue = asc.argb;
                                if (iValue != 1) {
                                    style.scaleY = iValue;
                                }
                            }
                        }
                        break;

                    case "-webkit-text-fill-color":
                    // Both properties write the same field, so when both appear, the one processed
                    // later wins.
                    case "color":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            style.scaleX = 1;
                            ArgbColor asc = new ArgbColor(value);
                            if (asc.valid) {
                                int iValue = asc.argb;
                                if (iValue != 1) {
                                    style.scaleX = iValue;
                                }
                            }
                        }
                        break;

                    case "text-align":
                        // There is no unset check here, so any value creates the style. Anything
                        // other than "center" or "right", including "justify" and "inherit", ends
                        // as LEFT.
                        if (style == null) {
                            style = getOrCreateStyle(parser, tagName, style, true);
                        }
                        style.alignment = Alignment.LEFT;
                        if (value.equalsIgnoreCase("center")) {
                            style.alignment = Alignment.CENTER;
                        } else if (value.equalsIgnoreCase("right")) {
                            style.alignment = Alignment.RIGHT;
                        }
                        break;

                    case "white-space":
                        if (!unset) {
                            // Only "pre" is recognised; other white-space values do not create or
                            // change a style.
                            if (value.equalsIgnoreCase("pre")) {
                                if (style == null) {
                                    style = getOrCreateStyle(parser, tagName, style, true);
                                }
                                style.preformatted = true;
                            }
                        }
                        break;

                    case "font-weight":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // Only "bold" and "bolder" turn bold on; numeric weights such as "700"
                            // end with bold off.
                            style.setBold(false);
                            if (value.equalsIgnoreCase("bold") || value.equalsIgnoreCase("bolder")) {
                                style.setBold(true);
                            }
                            if (value.equalsIgnoreCase("normal")) {
                                style.setBold(false);
                            }
                        }
                        break;

                    case "font-style":
                        if (!unset) {
                            if (style == null) {
                                style = getOrCreateStyle(parser, tagName, style, true);
                            }
                            // Only "italic" turns italics on; "oblique" and other values leave it
                            // off.
                            style.setItalic(false);
                            if (value.equalsIgnoreCase("italic")) {
                                style.setItalic(true);
                            } else if (value.equalsIgnoreCase("normal")) {
                                style.setItalic(false);
                            }
                        }
                        break;

                    case "font-family":
                        // Font-family is handled only when metadata is collected, which is the
                        // case for loadStyles blocks but not for parseRule.
                        if (fontMeta != null) {
                            // A quoted list keeps only its first entry without quotes, so "'My
                            // Font', serif" becomes "My Font". An unquoted list such as "serif,
                            // sans" is stored whole.
                            if (value.indexOf('\'') >= 0 || value.indexOf('"') >= 0) {
                                int pos = value.indexOf(',');
                                if (pos > 0) {
                                    value = value.substring(0, pos);
                                }
                                prop.setText(value);
                                prop.removeChar(0, '\'', false);
                                prop.removeChar(0, '"', false);
                                value = prop.asString().trim();
                            }
                            fontMeta.putString(key, value);
                            if (parser != null) {
                                // When the block carried !important, the family replaces the
                                // parser's fontName at once, even if one was already set.
                                if (fontMeta.getBoolean("important")) {
                                    parser.important = true;
                                    parser.fontName = value;
                                }
                            }
                            fontFamily = value;
                        }
                        break;

                    case "src":
                        if (fontMeta != null) {
                            // The text between the first parentheses is extracted; its first and
                            // last characters are then dropped and quotes removed, leaving the
                            // bare path.
                            TextBuilder srcBuilder = new TextBuilder(value);
                            TextBuilder urlBuilder = new TextBuilder();
                            if (srcBuilder.extractBetweenText(urlBuilder, 0, "(", ")", false) >= 0) {
                                value = urlBuilder.asString();
                                value = ViewUtils.substring(value, 1, value.length() - 1).trim();
                                prop.setText(value);
                                prop.removeChar(0, '\'', false);
                                prop.removeChar(0, '"', false);
                                value = prop.asString().trim();
                                fontMeta.putString(key, value);
                                if (parser != null) {
                                    // Only .ttf and .otf sources are entered into fontFiles, under
                                    // the family already stored in fontMeta. That entry exists
                                    // only if font-family was processed earlier in this same loop.
                                    if (ViewUtils.hasExtension(value, ".ttf;.otf")) {
                                        String family = fontMeta.getString("font-family");
                                        parser.fontFiles.putString(family, value);
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            // The family fills fontName only when it is still empty, so among blocks without
            // !important, the first that declares a family sets it for the whole load.
            if (!fontFamily.isEmpty() && parser != null) {
                if (parser.fontName.isEmpty()) {
                    parser.fontName = fontFamily;
                }
            }
            // Null here means no recognised style property was found; a block with only
            // font-family or src still feeds fontMeta and the parser.
            return style; // maybe null
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Splits a comma-separated selector list into lower-cased, deduplicated selectors in
     * first-seen order, or returns null when none remain or on error. Spaces around > and + are
     * removed and the remaining spaces become >, so "div p" and "div > p" both give "div>p", and
     * "a + b" gives "a+b". For example, "H1, h1 , .Note" gives ["h1", ".note"].
     */
    public static List parseSelectors(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        try {
            String[] bracketArray = value.trim().split(",");
            List selectors = new ArrayList();
            for (String part : bracketArray) {
                part = part.trim();
                TextBuilder prop = new TextBuilder(part);
                prop.replaceAllText(0, "  ", " ", false, false);
                prop.replaceAllText(0, " >", ">", false, false);
                prop.replaceAllText(0, "> ", ">", false, false);
                prop.replaceAllText(0, " +", "+", false, false);
                prop.replaceAllText(0, " +", "+", false, false);
                prop.replaceAllText(0, "+ ", "+", false, false);
                prop.replaceAllText(0, "+ ", "+", false, false);
                prop.replaceAllText(0, " ", ">", false, false);
                // Turns a doubled combinator, which a remaining space next to ">" can leave, back
                // into one.
                prop.replaceAllText(0, ">>", ">", false, false);
                value = prop.asString();
                value = value.trim();
                if (!value.isEmpty()) {
                    // The token walk below joins pieces into chains with ">" and adds each
                    // finished chain through addSelector.
                    String[] selectorArray = value.split(" ");
                    if (selectorArray.length == 1) {
                        String selector = selectorArray[0];
                        addSelector(selectors, selector);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < selectorArray.length; i++) {
                            String selector = selectorArray[i];
                            selector = selector.trim();
                            if (selector.isEmpty()) {
                                continue;
                            }
                            if (selector.startsWith(".")) {
                                // A class selector starts a new chain unless it follows a child combinator.
                                if (sb.length() <= 0 || sb.toString().endsWith(">")) {
                                    sb.append(selector);
                                } else {
                                    addSelector(selectors, sb.toString());
                                    sb = new StringBuilder();
                                    sb.append(selector);
                                }
                            } else if (selector.equals(">")) {
                                if (sb.length() > 0) {
                                    sb.append(selector);
                                }
                            } else if (i < selectorArray.length - 1 && selectorArray[i + 1].equals(">")) {
                                sb.append(selector);
                                sb.append(selectorArray[i + 1]);
                                i++;
                            } else if (sb.length() > 0) {
                                addSelector(selectors, sb.toString());
                                sb = new StringBuilder();
                                sb.append(selector);
                            }
                        }
                        if (sb.length() > 0) {
                            addSelector(selectors, sb.toString());
                        }
                    }
                }
            }
            // Walks backwards so that removing an entry does not shift the indexes still to be
            // visited.
            for (int i = selectors.size() - 1; i >= 0; i--) {
                String s = (String) selectors.get(i);
                if (s.trim().isEmpty()) {
                    selectors.remove(i);
                }
            }
            if (selectors.isEmpty()) {
                return null;
            }
            return selectors;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The passed style's tagName is trimmed and lower-cased in place. When an entry already
     * exists, the new style is merged into a copy of it with applyFrom and that copy is put back;
     * because findStyle returns a new object, the put is what stores the merge. Styles without a
     * tag name are ignored and exceptions are swallowed. Returns this so calls can be chained.
     */
    public CssStyleParser addStyle(TextStyle style) {
        try {
            if (style != null && style.tagName != null && !style.tagName.isEmpty()) {
                style.tagName = style.tagName.trim().toLowerCase();
                if (style.tagName.isEmpty()) {
                    return this;
                }
                TextStyle oldStyle = findStyle(style.tagName);
                if (oldStyle == null) {
                    styles.put(style.tagName, style);
                } else {
                    oldStyle.applyFrom(style);
                    styles.put(style.tagName, oldStyle);
                }
            }
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * Unlike loadStyles, this also clears the styles map; fontLoaded is left as it is.
     */
    public void reset() {
        this.styles.clear();
        this.fontFiles.clear();
        this.important = false;
        this.fontName = "";
        this.fontPath = "";
        this.defaultFontName = "";
        this.defaultFontPath = "";
        this.fallbackFontName = "";
        this.fallbackFontPath = "";
        this.pendingFontFaceName = "";
        this.pendingFontFacePath = "";
    }

    /**
     * Returns a new TextStyle built from the stored one, or null when the tag is unknown or on
     * error.
     */
    public TextStyle findStyle(String tag) {
        try {
            int i = indexOfKey(this.styles, tag);
            if (i < 0) {
                return null;
            }
            return new TextStyle((TextStyle) this.styles.getValueAt(i));
        } catch (Exception ignored) {
        }
        return null;
    }

    public int indexOfChar(TextBuilder text, int offset, char c, boolean stopAtEol) {
        int i = offset;
        this.foundBrace = false;
        while (i < text.size()) {
            if (stopAtEol) {
                char cur = text.chars[i];
                if (cur == '\r' || cur == '\n') {
                    return i;
                }
            }
            if (text.chars[i] == c) {
                this.foundBrace = true;
                return i;
            }
            i++;
        }
        return -1;
    }

    public int indexOfRightBrace(TextBuilder text, int offset, boolean stopAtEol) {
        return indexOfChar(text, offset, '}', stopAtEol);
    }

    public int indexOfLeftBrace(TextBuilder text, int offset, boolean stopAtEol) {
        return indexOfChar(text, offset, '{', stopAtEol);
    }

    /**
     * Walks the sheet once, storing styles and gathering font faces, then picks one face. Font
     * fields are cleared on entry but previous styles are kept. The outcome is read from the
     * fields; the method returns false on every path.
     */
    public boolean loadStyles(Context ctx, BookController bookApi, String absPath, TextBuilder fileText) {
        if (fileText == null) {
            return false;
        }

        try {
            int z;
            this.fontFiles.clear();
            this.fontName = "";
            this.fontPath = "";
            this.important = false;
            this.defaultFontName = "";
            this.defaultFontPath = "";
            this.fallbackFontName = "";
            this.fallbackFontPath = "";
            this.pendingFontFaceName = "";
            this.pendingFontFacePath = "";
            // The appended newline guarantees that every line-bounded search finds a line end, so
            // an at-rule on the last line is still bounded. This changes the caller's buffer.
            fileText.appendChar('\n');
            // Maps each at-rule family to its src, for the grouping step after the walk.
            KeyValueStore faceMap = new KeyValueStore();
            TextBuilder styleTextBuilder = new TextBuilder();
            int i = 0;
            while (i < fileText.size()) {
                int end = -1;
                char cFirst = fileText.chars[i];
                if (cFirst == '@') {
                    i++;

                    // The brace is searched only on the rest of the line. For "@charset ...;" no
                    // brace exists, so the newline is returned, foundBrace stays false, and the
                    // one-character body passed on is too short to parse. The whole at-rule is
                    // therefore skipped.
                    int brace = indexOfLeftBrace(fileText, i, true);
                    if (brace <= 0) {
                        break;
                    }
                    end = brace + 1;
                    // With an opening brace, the body extends through the next closing brace.
                    if (this.foundBrace) {
                        int closeBrace = indexOfRightBrace(fileText, end, false);
                        if (closeBrace > 0) {
                            end = closeBrace + 1;
                        }
                    }
                    // substring takes a start and a length, so this is the text from the "{" up to
                    // end, excluding end.
                    styleTextBuilder.setText(fileText.substring(brace, end - brace));
                    KeyValueStore fontFaceMeta = new KeyValueStore();
                    parseDeclarations(this, "", styleTextBuilder, fontFaceMeta);
                    String fontFaceName = fontFaceMeta.getString("font-family");
                    String fontFacePath = fontFaceMeta.getString("src");
                    // Only an at-rule giving both a family and a src is recorded, and the last
                    // such rule becomes the pending face.
                    if (!fontFaceName.isEmpty() && !fontFacePath.isEmpty()) {
                        faceMap.putString(fontFaceName, fontFacePath);
                        this.pendingFontFaceName = fontFaceName;
                        this.pendingFontFacePath = fontFacePath;
                    }
                    i = end;
                    continue;
                }
                if (HtmlTextUtils.isBlank(fileText.chars[i]) || fileText.chars[i] == '\r' || fileText.chars[i] == '\n') {
                    i++;
                    continue;
                }
                if (fileText.indexOfStringCount(i, "/*", 2, false) == 0) {
                    i += 2;
                    int closeComment = fileText.indexOfString(i, "*/", false);
                    if (closeComment > 0) {
                        i = closeComment + 2;
                        continue;
                    }
                    break;
                }
                int next = i + 1;
                // The search starts one past i because the character at i is the first non-blank
                // character of the selector.
                int openBrace = indexOfLeftBrace(fileText, next, false);
                if (openBrace >= 0) {
                    int end2 = openBrace + 1;
                    int closeBrace = indexOfRightBrace(fileText, end2, false);
                    if (closeBrace >= 0) {
                        // The selector text runs from i to the opening brace, again as start and
                        // length.
                        String rawSelector = fileText.substring(i, openBrace - i).trim();
                        List selector = parseSelectors(rawSelector);
                        // Rules whose selector yields nothing are skipped in full, declarations
                        // included.
                        if (selector == null || selector.isEmpty()) {
                            i = closeBrace + 1;
                            continue;
                        }
                        // The block is parsed under the first selector only; the other selectors
                        // receive clones further down.
                        String selectorKey = (String) selector.get(0);
                        // Taking start and length, this covers from just after "{" through "}":
                        // for an opening brace at 10 and a closing brace at 20, it reads
                        // characters 11 to 20.
                        styleTextBuilder.setCharsRange(fileText.chars, end2, closeBrace - openBrace);
                        KeyValueStore fontInfo = new KeyValueStore();
                        TextStyle style = parseDeclarations(this, selectorKey, styleTextBuilder, fontInfo);
                        String fontInfoName = fontInfo.getString("font-family");
                        String fontInfoPath = fontInfo.getString("src");
                        // The default font is chosen at most once and only after at least one .ttf
                        // or .otf source is registered in fontFiles, so an @font-face must come
                        // before the rule that names its family.
                        if (this.defaultFontName.isEmpty() && !this.fontFiles.isEmpty() && !fontInfoName.isEmpty()) {
                            // Font family declared on the body or paragraph selectors.
                            String selectorList = ("," + rawSelector.trim().toLowerCase() + ",").replace(" ", "").trim();
                            String bodyFontName;
                            if (selectorList.contains(",body,")) {
                                bodyFontName = fontInfoName;
                            } else {
                                bodyFontName = "";
                            }
                            if (bodyFontName.isEmpty() && selectorList.contains(",.body,")) {
                                bodyFontName = fontInfoName;
                            }
                            if (bodyFontName.isEmpty() && selectorList.contains(",p,")) {
                                bodyFontName = fontInfoName;
                            }
                            if (bodyFontName.isEmpty() && selectorList.contains(",.p,")) {
                                bodyFontName = fontInfoName;
                            }
                            if (!bodyFontName.isEmpty()) {
                                if (fontInfoPath.isEmpty()) {
                                    fontInfoPath = this.fontFiles.getString(fontInfoName);
                                }
                                if (!fontInfoPath.isEmpty()) {
                                    this.defaultFontName = fontInfoName;
                                    this.defaultFontPath = fontInfoPath;
                                }
                            }
                        }
                        // Every rule that names a resolvable family overwrites the fallback, so it
                        // ends as the last such rule in the sheet.
                        if (fontInfoPath.isEmpty()) {
                            fontInfoPath = this.fontFiles.getString(fontInfoName);
                        }
                        if (!fontInfoName.isEmpty() && !fontInfoPath.isEmpty()) {
                            this.fallbackFontName = fontInfoName;
                            this.fallbackFontPath = fontInfoPath;
                        }
                        if (style != null) {
                            // Pseudo-element handling applies only when the rule has a single
                            // selector; the "::" suffix is cut from the key and the placement
                            // recorded.
                            if (selector.size() == 1) {
                                style.tagName = selectorKey;
                                if (selectorKey.contains("::before")) {
                                    z = selectorKey.indexOf("::");
                                    if (z >= 0) {
                                        selectorKey = ViewUtils.substring(selectorKey, 0, z);
                                        selector.set(0, selectorKey);
                                        style.tagName = selectorKey;
                                    }
                                    style.placement = TextStyle.Placement.BEFORE;
                                    // The content text captured in label is handed on here before
                                    // label is cleared below.
                                    style.setFontFamily(style.label);
                                } else if (selectorKey.contains("::after")) {
                                    z = selectorKey.indexOf("::");
                                    if (z >= 0) {
                                        selectorKey = ViewUtils.substring(selectorKey, 0, z);
                                        selector.set(0, selectorKey);
                                        style.tagName = selectorKey;
                                    }
                                    style.placement = TextStyle.Placement.AFTER;
                                    style.setFontColor(style.label);
                                }
                            }
                            // label is cleared so that the clones added below do not carry the
                            // content text.
                            style.label = "";
                            // Each selector is stored from its own clone, with any "::" suffix
                            // removed, so "h1::after" is stored as "h1" and merged with an
                            // existing h1 style through addStyle.
                            for (String item : (List<String>) selector) {
                                TextStyle clone = new TextStyle(style);
                                z = item.indexOf("::");
                                if (z >= 0) {
                                    item = ViewUtils.substring(item, 0, z);
                                }
                                clone.tagName = item;
                                addStyle(clone);
                            }
                        }
                        i = closeBrace + 1;
                        continue;
                    }
                    // An opening brace with no closing brace skips to the end of the line after
                    // the brace.
                    end = indexOfChar(fileText, end2, '\n', true);
                } else {
                    // A line with no opening brace at all is skipped up to its newline.
                    end = indexOfChar(fileText, next, '\n', true);
                }
                if (end >= 0) {
                    // end is an absolute index; for i = 10 and a newline at 20, i becomes 21.
                    i = end + 1;
                } else {
                    // With no newline left, the walk moves one character on, so the loop still
                    // ends.
                    i = next;
                }
            }
            // The face is chosen in this order: fontName with fontPath, the default body or
            // paragraph font, the grouped at-rule faces, the pending face, and finally the
            // fallback.
            String faceFontName = this.fontName;
            String faceFontPath = this.fontPath;
            if (faceFontName.isEmpty() || faceFontPath.isEmpty()) {
                faceFontName = this.defaultFontName;
                faceFontPath = this.defaultFontPath;
            }
            // Each at-rule face is tested against the batang, dotum and myung buckets in that
            // order, and against the catch-all only if none matched. Names and paths are
            // lower-cased, so the face picked here comes back lower-cased.
            if (faceFontName.isEmpty() || faceFontPath.isEmpty()) {
                KeyValueStore grouped = new KeyValueStore();
                for (int idx = 0; idx < faceMap.size(); idx++) {
                    String nameLower = faceMap.keyAt(idx).toLowerCase();
                    String pathLower = faceMap.valueAt(idx).toLowerCase();
                    boolean matched = classifyFontFace(grouped, nameLower, pathLower, "바탕", "batang");
                    if (!matched) {
                        matched = classifyFontFace(grouped, nameLower, pathLower, "돋움", "dotum");
                    }
                    if (!matched) {
                        matched = classifyFontFace(grouped, nameLower, pathLower, "명조", "myung");
                    }
                    if (!matched) {
                        classifyFontFace(grouped, nameLower, pathLower, "기타", "etc");
                    }
                }
                // Preference runs regular batang, myung, dotum, then their light variants, then
                // their bold variants in the same order, then the catch-all regular, light and
                // bold. This differs from the classification order above. For example, a face
                // "myungbold" at "f/myungbold.otf" lands in the myung bold slot and is used only
                // if all regular and light slots and the batang bold slot are empty.
                String groupedName = grouped.getString("name.바탕");
                String groupedPath = grouped.getString("file.바탕");
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.명조");
                    groupedPath = grouped.getString("file.명조");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.돋움");
                    groupedPath = grouped.getString("file.돋움");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.바탕.light");
                    groupedPath = grouped.getString("file.바탕.light");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.명조.light");
                    groupedPath = grouped.getString("file.명조.light");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.돋움.light");
                    groupedPath = grouped.getString("file.돋움.light");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.바탕.bold");
                    groupedPath = grouped.getString("file.바탕.bold");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.명조.bold");
                    groupedPath = grouped.getString("file.명조.bold");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.돋움.bold");
                    groupedPath = grouped.getString("file.돋움.bold");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.기타");
                    groupedPath = grouped.getString("file.기타");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.기타.light");
                    groupedPath = grouped.getString("file.기타.light");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = grouped.getString("name.기타.bold");
                    groupedPath = grouped.getString("file.기타.bold");
                }
                if (groupedName.isEmpty() || groupedPath.isEmpty()) {
                    groupedName = this.fallbackFontName;
                    groupedPath = this.fallbackFontPath;
                }
                // Pending is replaced only by a complete pair, so otherwise the last at-rule face
                // stays as the candidate.
                if (!groupedName.isEmpty() && !groupedPath.isEmpty()) {
                    this.pendingFontFaceName = groupedName;
                    this.pendingFontFacePath = groupedPath;
                }
                faceFontName = this.pendingFontFaceName;
                faceFontPath = this.pendingFontFacePath;
            }
            if (faceFontName.isEmpty() || faceFontPath.isEmpty()) {
                faceFontName = this.fallbackFontName;
                faceFontPath = this.fallbackFontPath;
            }
            // A face is committed only when both name and path are set and the progress dialog has
            // an owner; the book path is then also recorded in bookApi.pathList with the value 1.
            if (!(faceFontName.isEmpty() || faceFontPath.isEmpty())) {
                if (FileOps.getProgressDialog().getOwner() != null) {
                    if (!absPath.isEmpty()) {
                        bookApi.pathList.putInt(absPath, 1);
                    }
                    this.fontName = faceFontName;
                    this.fontPath = faceFontPath;
                    this.fontLoaded = true;
                }
            }
            return false;

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Delegates to loadStyles with the same arguments and result.
     */
    public boolean load(Context ctx, BookController bookApi, String absPath, TextBuilder fileText) {
        return loadStyles(ctx, bookApi, absPath, fileText);
    }
}
