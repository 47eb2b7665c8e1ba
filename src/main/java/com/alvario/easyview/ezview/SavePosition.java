package com.alvario.easyview.ezview;

import app.reader.options.SelectionUnit;

/**
 * Layout options of a text page: line spacing and indent spacing in percent of the font size,
 * first-line indent in characters, word-wrap unit, display option and text colour.
 */
public class SavePosition {
    public int lineSpacing = 50;
    public int indentSpacing = 100;
    public int indent = 0;
    public SelectionUnit wordWrap = SelectionUnit.CHAR;
    public int displayOption = 0;
    public int textColor = 0xFF000000;

    public int getTextColor() {
        return textColor;
    }

    /** Sets the first-line indent (in characters) that the auto-indent option gives. */
    public void apply(int indent) {
        this.indent = indent;
    }
}
