/*
 * Holds a set of text display options as mutable fields with fixed defaults, plus a nested Spacing
 * type for size, minimum and maximum triples. Beyond those defaults there is one accessor and no
 * logic, and callers read and write the public fields directly.
 */
package com.alvario.easyview.ezview;

import app.charset.TextEncoding;
import app.decode.QualityLevel;
import app.reader.options.ImageStyle;
import app.reader.options.LineFeedMode;
import app.reader.options.RubyMode;
import app.reader.options.SearchMode;
import app.reader.options.SelectionUnit;
import app.reader.options.SpacingMode;
import app.reader.options.SplitMode;
import app.reader.options.ViewDirection;
import app.reader.options.Visibility;
import app.settings3.IconSize;

import html.Alignment;

import app.layout.Direction;

public class TextSettings
{
    /**
     * Only spacing starts with size -1; padding, margin and border use the no-argument constructor
     * and start at 0.
     */
    public final Spacing spacing = new Spacing(-1);
    protected final Spacing padding = new Spacing();
    protected final Spacing margin = new Spacing();
    protected final Spacing border = new Spacing();
    public TextEncoding autoSizeMode = TextEncoding.ttAuto;
    public SearchMode sizeMode = SearchMode.EXACT;
    public int widthLimit = 30;
    public int offset = 0;
    public int maxWidth = 100;
    public int maxHeight = 100;
    public boolean wrapEnabled = true;
    public int minWidth = 30;
    public int minHeight = 30;
    public int topMargin = 20;
    public int bottomMargin = 20;
    public int sideMargin = 20;
    public boolean smoothScroll = true;
    public boolean touchEnabled = true;
    public boolean fadeEdges = true;
    public int columnCount = 1;
    public boolean wordWrap = true;
    public SelectionUnit breakMode = SelectionUnit.CHAR;
    public boolean hyphenate = true;
    public RubyMode alignMode = RubyMode.AUTO;
    public boolean bold = false;
    public boolean italic = false;
    public SplitMode decoration = SplitMode.NONE;
    public boolean antiAlias = true;
    public boolean underline = false;
    public boolean shadow = false;
    public int alpha = 100;
    public boolean selectable = false;
    public ImageStyle scaleMode = ImageStyle.STRETCH;
    public String prefix = "";
    public int indent = 0;
    public boolean highlight = false;
    public boolean flipped = false;
    public boolean locked = false;
    public boolean enabled = true;
    public boolean focusable = true;
    public boolean clickable = true;
    public Direction direction = Direction.AUTO;
    public LineFeedMode overflow = LineFeedMode.NONE;
    public SpacingMode spacingMode = SpacingMode.NONE;
    public boolean embolden = false;
    public boolean outlined = false;
    public boolean hidden = false;
    public boolean pressed = false;
    public String suffix = "";
    public ViewDirection layoutDirection = ViewDirection.LEFT_RIGHT;
    public boolean reversed = false;
    public boolean inverted = false;
    public IconSize iconSize = IconSize.LARGE;
    public Alignment fillMode = Alignment.NONE;
    public QualityLevel shadowStyle = QualityLevel.NONE;
    public boolean compact = false;
    /**
     * Colours are kept as strings, either hex values or a reference text such as textColorRef, and
     * nothing here parses them.
     */
    public String accentColor = "#F9A825";
    public String textColorRef = "@TEXT_COLOR";
    protected String backgroundColor = "#FFFFFFFF";
    protected int baseline = 0;
    protected int innerLeft = 0;
    protected int innerTop = 0;
    protected int innerRight = 0;
    protected int innerBottom = 0;
    protected int outerLeft = 0;
    protected int outerTop = 0;
    protected Visibility visibility = Visibility.SHOW;
    public boolean autoHide = false;


    /**
     * The only accessor in the class: baseline is protected, so code outside the package and its
     * subclasses can read it here but has no way to set it.
     */
    public int getBaseline ()
    {
        int retVal;
        retVal = this.baseline;
        return (retVal);
    }


    /**
     * A size with lower and upper limits, all as floats.
     */
    public static class Spacing
    {
        public float size;
        public float minimum;
        public float maximum;

        public Spacing ()
        {
            super();
            this.size = 0F;
            this.minimum = 0F;
            this.maximum = 0F;
        }


        /**
         * The int size widens to float, and minimum and maximum stay 0 in both constructors.
         */
        public Spacing(int defaultSize)
        {
            super();
            this.size = defaultSize;
            this.minimum = 0F;
            this.maximum = 0F;
        }
    }

}
