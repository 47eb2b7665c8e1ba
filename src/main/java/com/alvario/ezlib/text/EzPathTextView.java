/*
 * Draws the view's text itself as one line shortened to fit, painting each match of an accelerator
 * string in its own colour and optionally fake bold. Measuring, size changes, text changes and
 * setMultiLine all go through layoutText. layoutText unescapes and trims the text, shortens it
 * with fitText against the width times the line budget, stores the result as the only entry in
 * lines, and recomputes heightReal. onDraw then paints lines with textPaint, which is assigned
 * only during layout, so layout must run before drawing. When wordwrapEng is set, layout returns 0
 * and measuring and drawing use the plain TextView behaviour.
 */
package com.alvario.ezlib.text;

import app.prefs.TextBuilder;

import app.charset.TextDecoder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import hangul.HtmlTextUtils;

import java.util.ArrayList;
import java.util.List;

import app.download.ThreadUtils;

import app.remote.ViewUtils;

public class EzPathTextView extends AppCompatTextView{
    /**
     * Laid-out lines for onDraw; layoutText here stores at most one entry, and computeHeight
     * counts an empty list as one line.
     */
    private final List<String> lines = new ArrayList<String>();
    /**
     * Trimmed text to highlight; while it is empty no match can occur, because the match test
     * needs a positive size.
     */
    private String accelString = "";
    private int accelColor = Color.YELLOW;
    private boolean accelBold = false;

    private boolean multiLine = false;
    private boolean ignoreCase = true;

    private boolean fileType = false;
    private boolean wordwrapEng = false;

    private boolean allowBlank = false;

    /**
     * With multiLine set, zero or less gives layoutText a budget of 10 lines.
     */
    private int maxLine = 0;
    private int heightReal;
    private boolean center;

    /**
     * Assigned from getPaint() in layoutText and fitText; onDraw reads it, so a draw before any
     * layout throws inside its try and paints nothing.
     */
    private Paint textPaint;

	public EzPathTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		heightReal = 0;
		center = false;
	}

    /**
     * Walks the trimmed text one character unit at a time, advancing x by each measured piece, so
     * an accelerator match can be painted in place; any exception stops the rest of the line
     * silently.
     */
    private void drawTextWithAccel(Canvas canvas, float x, float y, String text, Paint textPaint) {
        try {
            text = text.trim();
            TextBuilder textBuffer = new TextBuilder(text);

            TextBuilder accel = new TextBuilder(accelString);
            boolean thai = TextDecoder.containsIndic(textBuffer, -1);
            int index = 0;

            float x_ex = x;
            while (index < textBuffer.size()) {
                // When indexOfStringCount returns 0 for the three-character marker and more than
                // five units remain, five units are skipped without drawing.
                if (index + 5 < textBuffer.size() && textBuffer.indexOfStringCount(index, "_$_", 3/*size*/, ignoreCase) == 0) { // break word
                    index += 5;
                    continue;
                }

                // 가속키를 그린다.
                int size = 0;
                // The whole accelerator must fit in the remaining text; accelString itself is
                // drawn, not the matched slice, so under ignoreCase the drawn case is
                // accelString's.
                if (accel.size() > 0 && accel.size() + index <= textBuffer.size() && textBuffer.indexOfCharsFull(index, accel.chars, accel.size(), ignoreCase) == 0) {
                    // Colour is saved and restored so the characters after the match use the
                    // normal colour again.
                    int c = textPaint.getColor();
                    String string = accelString;
                    textPaint.setColor(accelColor);
                    if (isAccelBold())
                        textPaint.setFakeBoldText(true);
                    canvas.drawText(string, x_ex, y, textPaint);
                    x_ex += textPaint.measureText(string);
                    if (isAccelBold())
                        textPaint.setFakeBoldText(false);
                    textPaint.setColor(c);
                    size = accel.size();
                } else {// 타이틀을 그린다.
                    size = TextDecoder.charLengthAt(textBuffer, index, thai);
                    String s = textBuffer.substring(index, size);
                    canvas.drawText(s, x_ex, y, textPaint);
                    x_ex += textPaint.measureText(s);
                }
                index += size;
            }
        } catch(Exception e) {}
    }

    /**
     * Returns the text unchanged if it fits; otherwise it subtracts a dimension resource from the
     * width and applies ViewUtils.abbreviate again and again, each time to the previous result,
     * returning the first that fits or the last attempt.
     */
    private String fitText(String text, int width) {
        textPaint = getPaint();
        float wd = textPaint.measureText(text);
        if (wd <= width)
            return text;

        width -= ViewUtils.getDimensionSize(getContext(), 2131166156);
        int offset;
        for (offset=1; offset < 5; offset++) {
            text = ViewUtils.abbreviate(text, offset, 2, false);
            wd = textPaint.measureText(text);
            if (wd <= width)
                return text;
        }
        for (offset=2; offset <= 3; offset++) {
            text = ViewUtils.abbreviate(text, offset, 1, true);
            wd = textPaint.measureText(text);
            if (wd <= width)
                return text;
        }
        return text;
    }

    /**
     * The width is the full view width and padding is taken off here; with a width of zero or
     * less, lines keeps its old content but the height is still recomputed.
     */
    private int layoutText(String text, int width, int height) {
        textPaint = getPaint();
        textPaint.setColor(getTextColors().getDefaultColor());
        textPaint.setTextSize(getTextSize());

        if (isWordwrapEng()) {
            return 0;
        }

        text = HtmlTextUtils.unescape(text, true);
        if (width > 0) {
            width -= getPaddingLeft() + getPaddingRight();

            text = text.trim();
            int mLine = getMaxLine();
            // Example: a content width of 200 with multiLine and maxLine 0 gives fitText 2000, yet
            // lines still gets a single entry.
            if (!multiLine)
                mLine = 1;
            else if (mLine <= 0)
                mLine = 10;

            text = fitText(text, width * mLine);
            lines.clear();
            lines.add(text);
        }
        computeHeight();
        return heightReal;
    }

    public void applyMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    /**
     * Example: one line, a char height of 40 and padding of 8 top and bottom gives 40 + 16 + 2 =
     * 58.
     */
    public int computeHeight() {
        int count = lines.size();
        if (count == 0)
            count = 1;
        heightReal = getCharHeight() * count;
        heightReal += getPaddingTop() + getPaddingBottom() + 2;
        return heightReal;
    }

    public boolean isAccelBold() {
        return accelBold;
    }

    public int getAccelColor() {
        return accelColor;
    }

    public String getAccelString() {
        return accelString;
    }

    public int getCharHeight() {
        return (int) (getLineHeight() + getLineSpacingExtra());
    }

    public int getHeight_Real() {
        return heightReal;
    }

    public int getMaxLine() {
        return maxLine;
    }

    public boolean getMultiLine() {
        return multiLine;
    }

    public boolean isCenter() {
        return center;
    }

    public boolean isWordwrapEng() {
        return wordwrapEng;
    }

    @Override
    public void invalidate() {
        // Forwards only when ThreadUtils.isMainThread(false) returns true; otherwise the call does
        // nothing here.
        if (ThreadUtils.isMainThread(false))
            super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (isWordwrapEng()) {
                super.onDraw(canvas);
                return;
            }

            // Baseline of the first row: top padding plus one line height minus the paint descent
            // plus 1, so descenders end inside the row.
            float y = getPaddingTop() + getCharHeight() - textPaint.descent() + 1;
            int line_h = getCharHeight();
            // Centering uses the full view width and ignores padding, and only the first line is
            // drawn.
            if (isCenter()) {
                String line = lines.get(0);
                float x = (getWidth() - textPaint.measureText(line)) / 2;
                drawTextWithAccel(canvas, x, y, line, textPaint);
            } else {
                float available = getWidth() - getPaddingLeft() - getPaddingRight();
                for (String line : lines) {
                    float x = getPaddingLeft();
                    float l = textPaint.measureText(line);
                    if (x + l > available)
                        x = getWidth() - getPaddingRight() - l;
                    drawTextWithAccel(canvas, x, y, line, textPaint);
                    y += line_h;
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // super measures first; custom mode then keeps the spec width and replaces the height
            // with the layout result, or with computeHeight if that is not positive.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (isWordwrapEng()) {
                return;
            }

            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            String text = getText().toString();

            int h = layoutText(text, width, height);
            setMeasuredDimension(width, h <= 0?computeHeight():h);
        } catch(Exception e) {}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layout depends only on the width, so height-only changes are skipped.
        if (w == oldw)
            return;
        try {
            String text = getText().toString();
            layoutText(text, w, h);
        } catch(Exception e) {}
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        try {
            // Uses the last measured width; before the first measure that width is 0, so lines is
            // not rebuilt.
            layoutText(text.toString(), getMeasuredWidth(), getMeasuredHeight());
        } catch(Exception e) {}
    }

    public void setAccelBold(boolean accelBold) {
        this.accelBold = accelBold;
    }

    public void setAccelColor(int accelColor) {
        this.accelColor = accelColor;
    }

    public void setAccelString(String accelString) {
        // Trimmed once here, so a null argument throws NullPointerException.
        this.accelString = accelString.trim();
        invalidate();
    }

    public void setAllowBlank(boolean allowBlank) {
        this.allowBlank = allowBlank;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public void setFileType(boolean fileType) {
        this.fileType = fileType;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }

    public void setMultiLine(boolean multiLine) {
        applyMultiLine(multiLine);
        // Relays out at once with the current measured size, so the new line budget takes effect
        // without waiting for a measure pass.
        layoutText(getText().toString(), getMeasuredWidth(), getMeasuredHeight());
    }

    public void setWordwrap_Eng(boolean wordwrapEng) {
        this.wordwrapEng = wordwrapEng;
    }
}
