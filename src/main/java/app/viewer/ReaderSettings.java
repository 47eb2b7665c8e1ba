/*
 * Holds one reader's option values as protected fields: enums from app.reader.options,
 * app.settings3, html and app.layout, plus sizes, flags and colour strings. There are no
 * accessors, so subclasses and other app.viewer classes read and write the fields directly. The
 * no-argument constructor is the only code and sets the starting value of each option it assigns.
 */
package app.viewer;

import app.reader.options.HanjaMode;
import app.decode.QualityLevel;
import app.reader.options.AutoScrollType;
import app.reader.options.FontType;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;
import app.reader.options.LineFeedMode;
import app.reader.options.ListIndexMapper;
import app.reader.options.PageDirection;
import app.reader.options.RubyMode;
import app.reader.options.ScrollMode;
import app.reader.options.SearchMode;
import app.reader.options.SpacingMode;
import app.reader.options.SplitMode;
import app.reader.options.TouchMode;
import app.reader.options.VerticalAlign;
import app.reader.options.ViewDirection;
import app.reader.options.Visibility;

import app.settings3.PageFlipStyle;
import app.settings3.ReaderAction;

import html.Alignment;

import app.layout.Direction;

public class ReaderSettings {
    protected ViewDirection pageLayout;
    protected SearchMode matchMode;

    protected boolean flagC;
    protected RubyMode autoMode;
    protected int columnCount;

    protected SplitMode scaleMode;

    protected boolean enabled;

    protected Direction colorMode;
    protected LineFeedMode arrangeMode;
    protected SpacingMode decoration;
    protected Alignment effect;
    protected Visibility visibility;
    protected QualityLevel level;
    protected int paddingTop;
    protected int paddingBottom;
    protected boolean fitWidth;
    protected int spacing;

    protected int indent;
    protected int margin;

    protected boolean wrapText;
    protected int rowHeight;

    protected int offset;

    protected int maxPercent;
    protected boolean animated;

    protected float strokeWidth;
    protected FontType fontSource;
    protected String fontFamily;
    protected int opacity;
    protected String textColor;
    protected String backgroundColor;

    protected ImageFile alpha;
    protected ImageStyle alignment;

    protected TouchMode direction;
    protected ScrollMode scrollMode;

    protected PageDirection borderStyle;
    protected boolean underline;

    protected PageFlipStyle shadow;

    protected boolean hyphenate;

    protected boolean showPageNumber;
    protected boolean showTitle;
    protected boolean showBorder;

    protected boolean clickable;
    protected boolean showDivider;

    protected String customText;
    protected HanjaMode sizeSpec;

    protected String footerText;
    protected int widthPercent;
    protected int heightPercent;
    protected int maxWidth;
    protected int minSize;

    protected VerticalAlign speedMode;

    protected int pitch;

    protected boolean autoPlay;
    protected int timeoutMs;
    protected int repeatCount;
    protected AutoScrollType unit;

    protected ReaderAction defaultAction;
    protected ReaderAction pagePrevAction;
    protected ReaderAction pageNextAction;

    protected int currentPage;

    protected ReaderAction prevKeyAction;
    protected ReaderAction nextKeyAction;

    protected ListIndexMapper closeAction;

    protected int lastPage;
    protected float fontSize;
    protected int charSpace;
    protected int screenOrientation;
    protected int ttsDelayTime;
    protected String ttsReadLang;
    protected boolean flickerFree;
    protected boolean fontSizeUnitType;
    protected boolean touchLongSelectText;
    protected ReaderAction volumeUpKey;

    /**
     * Fields not assigned here keep Java's defaults: fontSize is 0.0f, charSpace,
     * screenOrientation and ttsDelayTime are 0, and flickerFree, fontSizeUnitType and
     * touchLongSelectText are false. Every String field is assigned, so none starts as null.
     */
    public ReaderSettings() {
        pageLayout = ViewDirection.LEFT_RIGHT;
        matchMode = SearchMode.EXACT;

        flagC = false;
        autoMode = RubyMode.AUTO;
        columnCount = 1;

        scaleMode = SplitMode.AUTO;
        enabled = true;

        colorMode = Direction.AUTO;
        arrangeMode = LineFeedMode.ARRANGE_PARAGRAPH;
        decoration = SpacingMode.NONE;
        effect = Alignment.NONE;
        visibility = Visibility.SHOW;
        level = QualityLevel.LEVEL_1;
        // paddingTop, paddingBottom, spacing, indent and margin all start at 20, and rowHeight
        // starts at 30.
        paddingTop = 20;
        paddingBottom = 20;
        fitWidth = true;
        spacing = 20;
        indent = 20;
        margin = 20;
        wrapText = false;
        rowHeight = 30;
        offset = 0;
        // maxPercent, opacity, widthPercent and heightPercent all start at 100.
        maxPercent = 100;
        animated = false;
        strokeWidth = 8f;
        fontSource = FontType.SYSTEM;
        fontFamily = "";
        opacity = 100;
        // Both colours are ARGB hex strings with full alpha: black text on a white background.
        textColor = "#FF000000";
        backgroundColor = "#FFFFFFFF";
        alpha = ImageFile.ALPHA_100;
        alignment = ImageStyle.CENTER;
        direction = TouchMode.TOP_BOTTOM;
        scrollMode = ScrollMode.SCROLL;
        borderStyle = PageDirection.NONE;
        underline = false;
        shadow = PageFlipStyle.NONE;
        hyphenate = false;
        showPageNumber = true;
        showTitle = true;
        showBorder = false;
        clickable = true;
        showDivider = true;
        customText = "";
        sizeSpec = HanjaMode.SPEC;
        footerText = "";
        widthPercent = 100;
        heightPercent = 100;
        maxWidth = 300;
        // maxWidth starts at 300 and minSize at 0.
        minSize = 0;
        speedMode = VerticalAlign.DEFAULT;
        pitch = 0;
        autoPlay = true;
        timeoutMs = 30000;
        repeatCount = 1;
        unit = AutoScrollType.PIXEL;
        // The touch actions (pagePrevAction, pageNextAction) and the key actions (prevKeyAction,
        // nextKeyAction) start with the same PAGE_PREV and PAGE_NEXT pair, so touch and keys begin
        // with identical bindings.
        defaultAction = ReaderAction.TTS;
        pagePrevAction = ReaderAction.PAGE_PREV;
        pageNextAction = ReaderAction.PAGE_NEXT;
        // currentPage and lastPage both start at 0.
        currentPage = 0;
        prevKeyAction = ReaderAction.PAGE_PREV;
        nextKeyAction = ReaderAction.PAGE_NEXT;
        closeAction = ListIndexMapper.CLOSE;
        lastPage = 0;
        ttsReadLang = "";
        // volumeUpKey is the only action obtained by parsing a string with ReaderAction.fromString
        // rather than by naming a constant, so its start value is whatever fromString returns for
        // this input.
        volumeUpKey = ReaderAction.fromString("");
    }
}
