/*
 * Draws the view's text itself as wrapped lines, painting each match of an accelerator string in
 * its own colour and optionally fake bold. layoutText is reached from measuring, size changes,
 * text changes and setMultiLine. It unescapes and trims the text, and shortenPath replaces middle
 * path segments with ".." while the text is too wide for width times the line budget. The text is
 * then split on newlines, blank pieces are dropped unless allowBlank is set, and each piece is
 * wrapped with Paint.breakText. Lines are capped at maxLine, with the file name kept at the end of
 * the last line. onDraw paints the stored lines with textPaint, which only layout assigns, either
 * left-aligned at the padding or as one centered line when isSingleCentered allows it. When
 * wordwrapEng is set, plain TextView measuring and drawing are used.
 */
package com.alvario.ezlib.text;

import app.prefs.TextBuilder;

import app.charset.TextDecoder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import hangul.HtmlTextUtils;

import java.util.ArrayList;
import java.util.List;

import app.download.ThreadUtils;

import app.remote.ViewUtils;

public class EzSimpleTextView extends AppCompatTextView{
    /**
     * Wrapped lines for onDraw; computeHeight counts an empty list as one line.
     */
    private final List<String> lines = new ArrayList<String>();
    private String accelString = "";
    private int accelColor = Color.YELLOW;
    private boolean accelBold = false;

    /**
     * Starts true here; applyMultiLine may refuse changes on newer SDKs.
     */
    private boolean multiLine = true;
    private boolean ignoreCase = true;

    private boolean fileType = false;
    private boolean wordwrapEng = false;

    private boolean allowBlank = false;

    private int maxLine = 0;
    private int heightReal;

    /**
     * Only layoutText assigns this, so onDraw before any layout throws inside its try and paints
     * nothing.
     */
    private Paint textPaint;

	public EzSimpleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		heightReal = 0;
	}

    /**
     * Paints the trimmed text unit by unit, advancing x by each measured width; an accelerator
     * match is drawn as accelString in accelColor, and any exception ends the line silently.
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
                // A match of the three-character marker, with more than five units left, skips
                // five units without drawing.
                if (index + 5 < textBuffer.size() && textBuffer.indexOfStringCount(index, "_$_", 3/*size*/, ignoreCase) == 0) { // break word
                    index += 5;
                    continue;
                }

                // 가속키를 그린다.
                int size = 0;
                // The accelerator must fit entirely in the remaining text before a match is
                // tested.
                if (accel.size() > 0 && accel.size() + index <= textBuffer.size() && textBuffer.indexOfCharsFull(index, accel.chars, accel.size(), ignoreCase) == 0) {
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
     * Whole-string fit is tested with breakText; paths with fewer than three slash parts are
     * returned as is, and the first and last parts are never replaced.
     */
    private String shortenPath(String path, int width) {
        textPaint = getPaint();
        textPaint.setColor(getTextColors().getDefaultColor());
        textPaint.setTextSize(getTextSize());

        int length = path.length();
        if (textPaint.breakText(path, true, width, null) >= length)
            return path;

        String[] paths = path.split("/");
        if (paths.length < 3)
            return path;

        int pos = 1;
        // Each step replaces the next middle segment with ".." and lowers length by that segment's
        // length minus 2. Example: "/home/user/docs/f.txt" (21) splits into "", "home", "user",
        // "docs", "f.txt", and replacing "home" gives length 19. The test measures the path as
        // passed in against that length, and the result is rebuilt with ViewUtils.joinPath.
        for (int i = 1; i < paths.length - 1; i++) {
            int size = paths[pos].length();
            paths[pos] = "..";
            length -= size - 2;
            pos++;
            if (textPaint.breakText(path, true, width, null) < length)
                continue;
            else
                return ViewUtils.joinPath(paths);
        }
        return ViewUtils.joinPath(paths);
    }

    private int layoutText(String text, int width, int height) {
        textPaint = getPaint();
        textPaint.setColor(getTextColors().getDefaultColor());
        textPaint.setTextSize(getTextSize());

        if (isWordwrapEng()) {
            return 0;
        }

        text = HtmlTextUtils.unescape(text, true);
        if (width > 0) {
            // Padding is removed from the width before any fit or wrap test.
            width -= getPaddingLeft() + getPaddingRight();

            text = text.trim();
            int mLine = getMaxLine();
            // Single-line gives a budget of 1, and multi-line with maxLine of zero or less gives
            // 10; shortenPath receives width times that budget.
            if (!multiLine)
                mLine = 1;
            else if (mLine <= 0)
                mLine = 10;

            String path = shortenPath(text, width * mLine);

            lines.clear();

            List<String> temp = new ArrayList<String>();
            String[] strings = path.split("\\n");
            for (int i = 0; i < strings.length; i++) {
                // trimming
                strings[i] = strings[i].trim();
                // With allowBlank, empty trimmed pieces are kept so they can become empty lines
                // below.
                if (isAllowBlank())
                    temp.add(strings[i]);
                else {
                    // 빈라인은 skip 한다.
                    if (strings[i] == null || strings[i].isEmpty())
                        continue;
                    temp.add(strings[i]);
                }
            }
            // Counts substring failures across all pieces; after more than 100, the wrap loop for
            // the current piece stops.
            int excpt = 0;
            for (int tmp = 0; tmp < temp.size(); tmp++) {
                // trimming
                text = temp.get(tmp).trim();
                if (!isAllowBlank() && text.isEmpty())
                    continue;

                int count = text.length();
                // Only multi-line mode turns a blank piece into an empty line; in single-line mode
                // breakText returns 0 for it and nothing is added.
                if (multiLine && isAllowBlank() && count <= 0)
                    lines.add(text);
                else {
                    while (true) {
                        // breakText gives how many characters fit in the width. Example: a width
                        // holding 10 characters and a 25-character piece yield 10, 10 and 5, then
                        // an empty remainder returns 0. Single-line mode keeps only the first
                        // fitting prefix of each piece.
                        int size = getPaint().breakText(text, true, width, null);
                        if (size > 0) {
                            try {
                                lines.add(ViewUtils.substring(text, 0, size));
                                if (multiLine)
                                    text = ViewUtils.substringFrom(text, size);
                                else
                                    break;
                            } catch (Exception e) {
                                if (++excpt > 100)
                                    break;
                            }
                        }
                        // count starts at the piece length and drops once per pass, so a piece
                        // takes at most that many passes.
                        if (--count > 0 && size > 0)
                            continue;
                        else
                            break;
                    }
                }
                // Exceeding maxLine trims the list to maxLine and ends processing of later pieces;
                // since maxLine is positive here, the list holds at least two lines, so each pass
                // removes one.
                if (maxLine > 0 && lines.size() > maxLine) {
                    while (lines.size() > maxLine) {
                        if (lines.size() > 1)
                            lines.remove(lines.size() - 1);
                    }

                    // 마지막 라인 끝에 말줄임표와 파일명을 붙인다.
                    if (multiLine && !lines.isEmpty()) {
                        try {
                            // The file name comes from the shortened text. Example: last line
                            // "abcdefghij" and file name "f.txt" keep "abcd" and give
                            // "abcd..f.txt"; if the substring throws, the last line stays as
                            // wrapped.
                            String filename = ViewUtils.getFileName(path);
                            String line = lines.get(lines.size() - 1);
                            line = ViewUtils.substring(line, 0, line.length() - filename.length() - 1);
                            line += ".." + filename;
                            lines.set(lines.size()-1, line);
                        } catch(Exception e) {}
                    }
                    break;
                }
            }
        }

        computeHeight();
        return heightReal;
    }

    public void applyMultiLine(boolean multiLine) {
        // On SDK 29 and later the value is taken only when the view is not single-line; earlier
        // SDKs always take it.
        if (Build.VERSION.SDK_INT >= 29) {
            if (!isSingleLine())
                this.multiLine = multiLine;
        } else
            this.multiLine = multiLine;
    }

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

    /**
     * Truncates line height plus extra spacing to whole pixels; both onDraw's row step and
     * computeHeight use it.
     */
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

    public boolean isAllowBlank() {
        return allowBlank;
    }

    /**
     * Centering applies only to a single laid-out line when not in multi-line or file mode, and
     * only when the horizontal gravity is centered.
     */
    public boolean isSingleCentered() {
        if (!getMultiLine() && !isFileType()) {
            if (lines.size() == 1)
                return (getGravity()&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
        }
        return false;
    }

    @Override
    public void invalidate() {
        // Forwards only when ThreadUtils.isMainThread(false) returns true; otherwise the call does
        // nothing here.
        if (ThreadUtils.isMainThread(false))
            super.invalidate();
    }

    public boolean isFileType() {
        return fileType;
    }

    public boolean isWordwrapEng() {
        return wordwrapEng;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (isWordwrapEng()) {
                super.onDraw(canvas);
                return;
            }

            // Baseline of the first row: top padding plus one line height minus the descent plus
            // 1.
            float y = getPaddingTop() + getCharHeight() - textPaint.descent() + 1;
            int line_h = getCharHeight();
            if (isSingleCentered()) {
                String line = lines.get(0);
                // The centered line uses the full view width, ignoring padding.
                float x = (getWidth() - textPaint.measureText(line)) / 2;
                drawTextWithAccel(canvas, x, y, line, textPaint);
            } else {
                // All other lines start at the left padding, one char height apart, with no right
                // alignment.
                for (String line : lines) {
                    float x = getPaddingLeft();
                    drawTextWithAccel(canvas, x, y, line, textPaint);
                    y += line_h;
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // super measures first; custom mode then keeps the spec width and uses the layout
            // height, or computeHeight when that is not positive.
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
            // Uses the last measured width, which is 0 before the first measure, and then lines is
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
        // Relays out right away with the measured size, which matters because applyMultiLine may
        // have kept the old value.
        layoutText(getText().toString(), getMeasuredWidth(), getMeasuredHeight());
    }

    public void setWordwrap_Eng(boolean wordwrapEng) {
        this.wordwrapEng = wordwrapEng;
    }
}
