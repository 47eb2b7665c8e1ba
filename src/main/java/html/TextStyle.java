/*
 * Holds the style of one tag or span: tri-state flags, size offset, spacing, scaling, font strings
 * and placement. Two reset modes give it two roles. reset sets concrete defaults (FALSE flags,
 * LEFT alignment, zero offsets), while clearToNone marks fields unset with NONE, a sizeOffset of
 * -9 and spacing of -1. fillFrom copies another style only into this style's unset fields,
 * applyFrom copies the other's set fields over this one, and overlay does the same and also takes
 * the other's tag name. parseTag and normalizeTag read tag strings of the form name, name::before
 * or name::after.
 */
package html;

import app.remote.ViewUtils;

public class TextStyle
{
    public int index;
    public String tagName;

    public boolean dimmed;
    public float dimAlpha;
    public boolean transparent;

    public StyleFlag sizeState;
    public StyleFlag boldState;
    public StyleFlag italicState;
    public StyleFlag underlineState;
    public StyleFlag strikeState;
    public StyleFlag subState;
    public StyleFlag capsState;
    public StyleFlag blinkState;
    public StyleFlag hiddenState;
    public BorderSide scriptState;
    /**
     * A value of -9 marks the offset as unset after clearToNone; fillFrom and applyFrom test for
     * it.
     */
    public int sizeOffset;
    /**
     * A negative value marks the leading or trailing space as unset after clearToNone, which sets
     * -1.
     */
    public int leadingSpace;
    public int trailingSpace;
    public int lastIndex;

    public boolean inverse;
    public boolean preformatted;
    public boolean dirty;
    public boolean uppercase;
    public boolean smallCaps;
    public int scaleX;
    public int scaleY;

    public String label;
    public String fontFamily;
    public String fontColor;

    public Placement placement;
    public Alignment alignment;


    {
        // This block runs before every constructor body, so each constructor starts from these
        // values and from reset().
        index = 0;
        tagName = "";

        dimmed = false;
        dimAlpha = 0f;
        transparent = false;

        sizeState = StyleFlag.FALSE;
        boldState = StyleFlag.FALSE;
        italicState = StyleFlag.FALSE;
        underlineState = StyleFlag.FALSE;
        strikeState = StyleFlag.FALSE;
        subState = StyleFlag.FALSE;
        capsState = StyleFlag.FALSE;
        blinkState = StyleFlag.FALSE;
        hiddenState = StyleFlag.FALSE;
        scriptState = BorderSide.FALSE;
        sizeOffset = 0;
        leadingSpace = 0;
        trailingSpace = 0;
        lastIndex = -1;

        scaleX = 1;
        scaleY = 1;

        label = "";
        fontFamily = "";
        fontColor = "";

        placement = Placement.NONE;
        alignment = Alignment.LEFT;

        inverse = false;
        uppercase = false;
        smallCaps = false;

        reset();
    }

    /**
     * Keeps only the part before "::", trimmed and lower-cased, so " P::after " becomes "p". A
     * "::" at position 0 is not split off, because the check needs markerIndex > 0.
     */
    public static String normalizeTag(String tag)
    {
        if ( tag == null || tag.isEmpty() )
            return "";

        tag = tag.trim();
        if ( tag == null || tag.isEmpty() )
            return "";

        String normalized = tag;
        int markerIndex = tag.indexOf( "::" );
        if ( markerIndex > 0 )
            normalized = ViewUtils.substring( tag, 0, markerIndex );

        normalized = normalized.trim().toLowerCase();
        return normalized == null ? "" : normalized;
    }

    public enum Placement
    {
        NONE,
        BEFORE,
        AFTER,
    }








    public TextStyle() {};

    /**
     * copyFrom overwrites the defaults set by the initializer; label, lastIndex, dirty and
     * preformatted keep their initial values.
     */
    public TextStyle(TextStyle style)
    {
        copyFrom(style);
    }

    /**
     * Passing true gives an all-unset style for use with fillFrom or applyFrom; passing false
     * keeps the concrete defaults.
     */
    public TextStyle(boolean reset)
    {
        resetTo(reset);
    }

    /**
     * Values already set here take precedence; only unset fields take the other's value. Example:
     * this style has bold NONE and italic TRUE, the other has bold TRUE and italic FALSE; the
     * result is bold TRUE and italic TRUE.
     */
    public TextStyle fillFrom(TextStyle other)
    {
        if ( other == null )
            return this;

        if ( tagName.isEmpty() )
            tagName = other.tagName;
        // These fields, placement, and the fields from inverse through scaleY are copied whatever
        // this style held.
        dimmed = other.dimmed;
        dimAlpha = other.dimAlpha;
        transparent = other.transparent;
        placement = other.placement;

        // An empty string counts as unset for the font fields.
        if ( fontFamily.isEmpty() )
            fontFamily = other.fontFamily;
        if ( fontColor.isEmpty() )
            fontColor = other.fontColor;

        if ( sizeState == StyleFlag.NONE )
            sizeState = other.sizeState;
        if ( boldState == StyleFlag.NONE )
            boldState = other.boldState;
        if ( italicState == StyleFlag.NONE )
            italicState = other.italicState;
        if ( underlineState == StyleFlag.NONE )
            underlineState = other.underlineState;
        if ( strikeState == StyleFlag.NONE )
            strikeState = other.strikeState;
        if ( subState == StyleFlag.NONE )
            subState = other.subState;
        if ( capsState == StyleFlag.NONE )
            capsState = other.capsState;
        if ( blinkState == StyleFlag.NONE )
            blinkState = other.blinkState;
        if ( hiddenState == StyleFlag.NONE )
            hiddenState = other.hiddenState;
        if ( scriptState == BorderSide.NONE )
            scriptState = other.scriptState;
        if ( sizeOffset == -9 )
            sizeOffset = other.sizeOffset;
        if ( leadingSpace < 0 )
            leadingSpace = other.leadingSpace;
        if ( trailingSpace < 0 )
            trailingSpace = other.trailingSpace;

        inverse = other.inverse;
        uppercase = other.uppercase;
        smallCaps = other.smallCaps;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        if ( alignment == Alignment.NONE )
            alignment = other.alignment;
        return this;
    }

    /**
     * This is the opposite precedence to fillFrom: each field the other style has set replaces
     * this one's. Example: this style has italic TRUE, the other has italic NONE and bold FALSE;
     * italic stays TRUE and bold becomes FALSE. tagName is still filled only when empty here.
     */
    public TextStyle applyFrom(TextStyle other)
    {
        if ( other == null )
            return this;

        if ( tagName.isEmpty() )
            tagName = other.tagName;
        dimmed = other.dimmed;
        dimAlpha = other.dimAlpha;
        transparent = other.transparent;
        placement = other.placement;

        if ( ! other.fontFamily.isEmpty() )
            fontFamily = other.fontFamily;
        if ( ! other.fontColor.isEmpty() )
            fontColor = other.fontColor;

        if ( other.sizeState != StyleFlag.NONE )
            sizeState = other.sizeState;
        if ( other.boldState != StyleFlag.NONE )
            boldState = other.boldState;
        if ( other.italicState != StyleFlag.NONE )
            italicState = other.italicState;
        if ( other.underlineState != StyleFlag.NONE )
            underlineState = other.underlineState;
        if ( other.strikeState != StyleFlag.NONE )
            strikeState = other.strikeState;
        if ( other.subState != StyleFlag.NONE )
            subState = other.subState;
        if ( other.capsState != StyleFlag.NONE )
            capsState = other.capsState;
        if ( other.blinkState != StyleFlag.NONE )
            blinkState = other.blinkState;
        if ( other.hiddenState != StyleFlag.NONE )
            hiddenState = other.hiddenState;
        if ( other.scriptState != BorderSide.NONE )
            scriptState = other.scriptState;
        if ( other.sizeOffset != -9 )
            sizeOffset = other.sizeOffset;
        if ( other.leadingSpace >= 0 )
            leadingSpace = other.leadingSpace;
        if ( other.trailingSpace >= 0 )
            trailingSpace = other.trailingSpace;

        inverse = other.inverse;
        uppercase = other.uppercase;
        smallCaps = other.smallCaps;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        if ( other.alignment != Alignment.NONE )
            alignment = other.alignment;
        return this;
    }

    /**
     * Like applyFrom, except that the other's tagName always replaces this one, even when it is
     * empty.
     */
    public TextStyle overlay(TextStyle other)
    {
        if ( other == null )
            return this;

        applyFrom(other);
        tagName = other.tagName;
        return this;
    }

    /**
     * Unlike clearToNone, this also clears label, fontFamily, fontColor and placement.
     */
    public void reset()
    {
        dimmed = false;
        dimAlpha = 0f;
        transparent = false;

        sizeState = StyleFlag.FALSE;
        boldState = StyleFlag.FALSE;
        alignment = Alignment.LEFT;
        italicState = StyleFlag.FALSE;
        underlineState = StyleFlag.FALSE;
        strikeState = StyleFlag.FALSE;
        subState = StyleFlag.FALSE;
        capsState = StyleFlag.FALSE;
        blinkState = StyleFlag.FALSE;
        hiddenState = StyleFlag.FALSE;
        scriptState = BorderSide.FALSE;

        inverse = false;
        uppercase = false;
        smallCaps = false;
        scaleX = 1;
        scaleY = 1;

        sizeOffset = 0;
        leadingSpace = 0;
        trailingSpace = 0;

        label = "";
        fontFamily = "";
        fontColor = "";
        placement = Placement.NONE;
    }

    public void resetTo(boolean reset)
    {
        if ( reset )
            clearToNone();
        else
            reset();
    }

    /**
     * Leaves tagName, label, the font strings and placement as they are.
     */
    public void clearToNone()
    {
        dimmed = false;
        dimAlpha = 0f;
        transparent = false;

        sizeState = StyleFlag.NONE;
        boldState = StyleFlag.NONE;
        alignment = Alignment.NONE;
        italicState = StyleFlag.NONE;
        underlineState = StyleFlag.NONE;
        strikeState = StyleFlag.NONE;
        subState = StyleFlag.NONE;
        capsState = StyleFlag.NONE;
        blinkState = StyleFlag.NONE;
        hiddenState = StyleFlag.NONE;
        scriptState = BorderSide.NONE;

        inverse = false;
        uppercase = false;
        smallCaps = false;
        scaleX = 1;
        scaleY = 1;

        sizeOffset = -9;
        leadingSpace = -1;
        trailingSpace = -1;
    }

    public void copyFrom(TextStyle other)
    {
        index = other.index;
        tagName = other.tagName;

        dimmed = other.dimmed;
        dimAlpha = other.dimAlpha;
        transparent = other.transparent;

        sizeState = other.sizeState;
        boldState = other.boldState;
        italicState = other.italicState;
        underlineState = other.underlineState;
        strikeState = other.strikeState;
        subState = other.subState;
        capsState = other.capsState;
        blinkState = other.blinkState;
        hiddenState = other.hiddenState;
        scriptState = other.scriptState;
        sizeOffset = other.sizeOffset;
        leadingSpace = other.leadingSpace;
        trailingSpace = other.trailingSpace;

        inverse = other.inverse;
        uppercase = other.uppercase;
        smallCaps = other.smallCaps;
        scaleX = other.scaleX;
        scaleY = other.scaleY;

        fontFamily = other.fontFamily;
        fontColor = other.fontColor;

        placement = other.placement;
        alignment = other.alignment;
    }

    /**
     * setBigSize and setSmallSize both write sizeState, so passing false to either one clears
     * whichever size was set.
     */
    public void setBigSize(boolean on)
    {
        sizeState = on ? StyleFlag.BIG_SIZE : StyleFlag.FALSE;
    }

    public void setBold(boolean on)
    {
        boldState = on ? StyleFlag.TRUE : StyleFlag.FALSE;
    }

    public void setUppercase(boolean uppercase)
    {
        this.uppercase = uppercase;
    }

    /**
     * Dimming uses a fixed alpha of 0.4, and turning it off sets the alpha back to 0.
     */
    public void setDimmed(boolean dimmed)
    {
        this.dimmed = dimmed;
        if ( dimmed )
            dimAlpha = 0.4f;
        else
            dimAlpha = 0f;
    }

    public void setHidden(boolean on)
    {
        sizeState = on ? StyleFlag.HIDE : StyleFlag.FALSE;
    }

    public void setItalic(boolean on)
    {
        italicState = on ? StyleFlag.TRUE : StyleFlag.FALSE;
    }

    /**
     * placement is reset first, so an empty tag, or one without a recognised suffix, leaves it
     * NONE. Example: "B::before" gives tagName "b" and BEFORE. The suffix check is case-sensitive,
     * so "b::After" gives NONE. An empty name leaves the previous tagName in place.
     */
    public void parseTag(String tag)
    {
        String prefix = null;
        placement = Placement.NONE;

        if ( tag == null || tag.isEmpty() )
            return;

        tag = tag.trim();
        if ( tag == null || tag.isEmpty() )
            return;

        int end = tag.indexOf("::");
        if ( end > 0 ) {
            prefix = ViewUtils.substringFrom(tag, end + 2).trim();
            tag = ViewUtils.substring(tag, 0, end);
            if ( ! prefix.isEmpty() ) {
                if ( prefix.equals("before") )
                    placement = Placement.BEFORE;
                else if ( prefix.equals("after") )
                    placement = Placement.AFTER;
            }
        }

        String tagName = tag.trim().toLowerCase();
        if ( tagName == null || tagName.isEmpty() )
            return;
        this.tagName = tagName;
    }

    public void setSmallSize(boolean on)
    {
        sizeState = on ? StyleFlag.SMALL_SIZE : StyleFlag.FALSE;
    }

    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }
}
