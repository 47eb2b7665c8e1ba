package app.prefs;

import android.content.Context;

import java.util.Arrays;

import app.remote.ViewUtils;
import app.charset.TextDecoder;
import html.ControlCodes;
import hangul.HtmlTextUtils;

/**
 * Offset-based char buffer for HTML text manipulation.
 * Chunk size is configurable via setChunkSize().
 */
public class TextBuilder {
    public final int initialSize = 512;
    public int chunkSize = 16384;
    public int capacity;
    public char[] chars;
    public int length;
    public boolean dirty;

    public TextBuilder() {
        this.chars = new char[initialSize];
        this.capacity = initialSize;
        this.length = 0;
        this.dirty = true;
    }

    public TextBuilder(int initialCapacity) {
        this();
        ensureCapacity(initialCapacity);
    }

    public TextBuilder(String initialText) {
        this();
        setText(initialText);
    }

    public TextBuilder(char[] initialChars) {
        this();
        setChars(initialChars);
    }

    public TextBuilder(byte[] data, int size) {
        this();
        setBytes(data, size);
    }

    /** Set chunk size for buffer growth. Default is 16384. */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = (chunkSize > 0) ? chunkSize : 16384;
    }

    /** Get the configured chunk size. */
    public int getChunkSize() {
        return chunkSize;
    }

    private int growCapacity(int minCapacity) {
        // Passing the current value back through the setter replaces a non-positive chunk size
        // with 16384 before it is used as a divisor.
        setChunkSize(chunkSize);
        return computeCapacity(minCapacity, chunkSize, capacity);
    }

    /**
     * Rounds up to the next whole chunk, always strictly above minCapacity, and never grows by
     * less than one chunk. Example with chunk 16384, current 512 and min 513: rounded =
     * (513+16384)/16384*16384 = 16384, minimum = 512+16384 = 16896, so the result is 16896.
     */
    public static int computeCapacity(int minCapacity, int chunkSize, int currentCapacity) {
        int safeChunk = (chunkSize > 0) ? chunkSize : 16384;
        int rounded = (minCapacity + safeChunk) / safeChunk * safeChunk;
        int minimum = currentCapacity + safeChunk;
        return (rounded < minimum) ? minimum : rounded;
    }

    /** Resets the buffer and makes sure it can hold at least the given size, rounded up to 64 chars. */
    public TextBuilder ensureCapacity(int minCapacity) {
        try {
            reset();
            int chunk = this.chunkSize;
            if (minCapacity < chunk) {
                minCapacity = chunk;
            }
            // Adding 63 and then truncating to a multiple of 64 rounds up. Example: 16384 stays
            // 16384, while 16385 becomes 16448.
            minCapacity += 63;
            int rounded = minCapacity / 64 * 64;
            // The array is only replaced when it has to grow. An existing larger array is kept,
            // together with its old contents beyond length.
            if (capacity < rounded) {
                chars = null;
                chars = new char[rounded];
                capacity = rounded;
                this.length = 0;
            }
        } catch (Exception e) {}
        return this;
    }

    public int size() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return size() <= 0;
    }

    public void reset() {
        dirty = true;
        length = 0;
    }

    public String asString() {
        return toStringCount(chars, size(), size());
    }

    public String substring(int offset, int charCount) {
        return charsToString(null, chars, size(), offset, charCount, false);
    }

    @Override
    public String toString() {
        return asString();
    }

    // region Text Setters

    public TextBuilder setText(String text) {
        reset();
        return appendString(text);
    }

    public TextBuilder setBytes(byte[] data, int size) {
        reset();
        return appendBytes(data, size);
    }

    public TextBuilder setChars(char[] source) {
        reset();
        return appendChars(source, -1);
    }

    public TextBuilder setCharsCount(char[] source, int size) {
        reset();
        return appendChars(source, size);
    }

    public TextBuilder setCharsRange(char[] source, int startPos, int charCount) {
        reset();
        return appendRange(source, startPos, charCount);
    }

    /** Uses the given array as backing storage without copying it. */
    public TextBuilder wrap(char[] source) {
        if (source == null) {
            reset();
            return this;
        }
        int size = source.length;
        length = size;
        capacity = size;
        this.chars = source;
        dirty = size == 0;
        return this;
    }

    // endregion

    // region Append

    public TextBuilder appendChar(char value) {
        // Appending one char past capacity grows by at least a whole chunk, so repeated appends
        // copy the array only about once per chunk.
        try {
            if (length + 1 > capacity) {
                capacity = growCapacity(length + 1);
                this.chars = Arrays.copyOf(this.chars, capacity);
            }
            chars[length] = value;
            length = length + 1;
            dirty = false;
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder appendChars(char[] source, int size) {
        return appendRange(source, 0, size);
    }

    public TextBuilder appendRange(char[] source, int startPos, int charCount) {
        if (source == null) return this;
        try {
            // A negative charCount means the whole source array. A range that runs past the end of
            // the source appends nothing; it is not clipped.
            int count = (charCount >= 0) ? charCount : source.length;
            if (count <= 0) return this;
            // startPos is not checked here. A negative start throws inside arraycopy, the catch
            // swallows it, and the buffer is left unchanged.
            if (startPos + count > source.length) return this;
            if (length + count > capacity) {
                capacity = growCapacity(length + count);
                this.chars = Arrays.copyOf(this.chars, capacity);
            }
            System.arraycopy(source, startPos, chars, length, count);
            length = length + count;
            dirty = false;
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder appendString(String text) {
        if (text == null || text.isEmpty()) return this;
        try {
            char[] arr = text.toCharArray();
            return appendChars(arr, arr.length);
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder appendBytes(byte[] data, int size) {
        // A negative size is passed on, so bytesToChars decodes the whole array.
        if (data == null || size == 0) return this;
        return appendChars(bytesToChars(data, size), -1);
    }

    public TextBuilder appendInt(int value) {
        return appendString(String.valueOf(value));
    }

    public TextBuilder appendLong(long value) {
        return appendString(String.valueOf(value));
    }

    public TextBuilder appendBoolean(boolean value) {
        return appendChar(value ? '1' : '0');
    }

    // endregion

    // region Insert

    public TextBuilder insertChar(int pos, char value) {
        try {
            TextBuilder scratch = new TextBuilder();
            return insertCharInto(pos, value, scratch);
        } catch (Exception e) {}
        return this;
    }

    /**
     * The current text is copied into scratch first, because reset() and the appends that follow
     * write into this buffer's own array. A char value of 0 is refused and nothing is inserted.
     */
    public TextBuilder insertCharInto(int pos, char value, TextBuilder scratch) {
        if (scratch == null) return this;
        if (value <= 0) return this;
        try {
            // A negative position means the end of the text, and a position past the end is
            // clamped to the end.
            int at = (pos >= 0) ? pos : length;
            if (at > length) at = length;
            scratch.setCharsCount(chars, size());
            reset();
            if (at > 0) {
                setCharsRange(scratch.chars, 0, at);
                // length is set again after the range copy to match the prefix that was just
                // written.
                length = at;
            }
            appendChar(value);
            appendRange(scratch.chars, at, scratch.size() - at);
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder insertText(int pos, String text) {
        return insertChars(pos, stringToChars(text), -1);
    }

    /**
     * The source chars are placed at the front and the existing text follows them. The pos
     * argument only selects where reading starts in source, and the range check is made against
     * source.length.
     */
    public TextBuilder insertChars(int pos, char[] source, int charCount) {
        if (source == null) return this;
        try {
            int count = (charCount >= 0) ? charCount : source.length;
            if (count <= 0) return this;
            int at = (pos >= 0) ? pos : length;
            if (at > length) at = length;
            if (at + count > source.length) return this;
            int newCapacity = growCapacity(length + count);
            char[] grown = new char[newCapacity];
            System.arraycopy(source, at, grown, 0, count);
            if (length > 0) System.arraycopy(chars, 0, grown, count, length);
            capacity = newCapacity;
            chars = grown;
            length = length + count;
            dirty = false;
        } catch (Exception e) {}
        return this;
    }

    /**
     * This copies source's content by value. Where appendTo is used, the two buffers share one
     * array.
     */
    public TextBuilder assignFrom(TextBuilder source) {
        reset();
        return setCharsCount(source.chars, source.length);
    }

    /** Makes the output share this buffer's backing array and state. */
    public TextBuilder appendTo(TextBuilder output) {
        output.capacity = this.capacity;
        output.length = this.length;
        output.chars = this.chars;
        output.dirty = this.dirty;
        return output;
    }

    // endregion

    // region Removal

    public boolean deleteRange(int startPos, int endPos) {
        if (startPos < 0) return false;
        if (endPos < startPos) return false;
        int removeCount = endPos - startPos;
        // deleteRange returns false when the range is longer than the content. A range that covers
        // the whole content empties the buffer. The new array keeps one chunk of spare room.
        if (size() < removeCount) return false;
        if (size() == removeCount) {
            reset();
            return true;
        }
        try {
            int newCapacity = (size() - removeCount) + chunkSize;
            char[] oldChars = this.chars;
            char[] newChars = new char[newCapacity];
            if (startPos > 0) {
                System.arraycopy(oldChars, 0, newChars, 0, startPos);
            }
            if (endPos < size()) {
                System.arraycopy(oldChars, endPos, newChars, startPos, size() - endPos);
            }
            length = size() - removeCount;
            capacity = newCapacity;
            chars = newChars;
            return true;
        } catch (Exception e) {}
        return false;
    }

    // endregion

    // region Replace

    public int replaceChar(int startPos, char oldValue, char newValue, boolean ignoreCase, boolean alsoAttrs) {
        if (alsoAttrs) return replaceCharSkipMarkup(startPos, oldValue, newValue, ignoreCase);
        return replaceFirstChar(startPos, oldValue, newValue, ignoreCase);
    }

    public int replaceText(int startPos, String oldText, String newText, boolean ignoreCase, boolean alsoAttrs) {
        return replaceFirstChars(startPos, stringToChars(oldText), stringToChars(newText), ignoreCase, alsoAttrs);
    }

    public int replaceFirstChars(int startPos, char[] oldChars, char[] newChars, boolean ignoreCase, boolean alsoAttrs) {
        return replaceChars(startPos, oldChars, -1, newChars, -1, ignoreCase, alsoAttrs);
    }

    /**
     * oldSize or newSize below zero means the full array length. A new array whose first char is 0
     * is treated as empty. The return value is the match index, or -1 when there is no match.
     */
    public int replaceChars(int startPos, char[] oldChars, int oldSize, char[] newChars, int newSize, boolean ignoreCase, boolean alsoAttrs) {
        if (oldChars == null) return -1;
        if (oldSize < 0) oldSize = oldChars.length;
        if (newSize < 0) {
            if (newChars == null) newSize = 0;
            else if (newChars[0] == 0) newSize = 0;
            else newSize = newChars.length;
        }
        int found = indexOfFrom(startPos, oldChars, ignoreCase);
        if (found < 0) return -1;
        try {
            TextBuilder scratch;
            int workingCapacity = capacity;
            if ((length + newSize) > workingCapacity) workingCapacity = growCapacity(length + newSize);
            scratch = new TextBuilder(workingCapacity);
            if (found > 0) scratch.appendRange(chars, 0, found);
            if (newSize > 0 && newChars != null) scratch.appendRange(newChars, 0, newSize);
            // The tail test uses oldChars.length, but the skip uses oldSize, so both must agree
            // when a caller passes an explicit size.
            if ((found + oldChars.length) <= length) scratch.appendRange(chars, found + oldSize, size() - (found + oldSize));
            setChars(scratch.toCharArray());
        } catch (Exception e) {}
        return found;
    }

    /**
     * Only the first match at or after startPos is replaced. The return value is the index just
     * past the replaced char, or length when there is no match, which lets a caller loop until it
     * reaches length.
     */
    public int replaceFirstChar(int startPos, char oldValue, char newValue, boolean ignoreCase) {
        try {
            int searchPos = startPos;
            if (searchPos >= length) return length;
            if (!ignoreCase) {
                while (searchPos < length) {
                    if (chars[searchPos] == oldValue) {
                        chars[searchPos] = newValue;
                        return searchPos + 1;
                    }
                    searchPos++;
                }
            } else {
                char target = (char) ViewUtils.toLowerAscii(oldValue, ignoreCase);
                while (searchPos < length) {
                    if ((char) ViewUtils.toLowerAscii(chars[searchPos], ignoreCase) == target) {
                        chars[searchPos] = newValue;
                        return searchPos + 1;
                    }
                    searchPos++;
                }
            }
        } catch (Exception e) {}
        return length;
    }

    public int replaceCharSkipMarkup(int startPos, char oldValue, char newValue, boolean ignoreCase) {
        try {
            int i = startPos;
            if (i >= length) return length;
            if (!ignoreCase) {
                while (i < length) {
                    // Control markup blocks are taken to be 40 chars long. The whole block is
                    // stepped over so its payload chars are never replaced.
                    if (ControlCodes.hasStartMarker(chars, i, size())) {
                        i += 40;
                        continue;
                    }
                    if (chars[i] == oldValue) {
                        chars[i] = newValue;
                        return i + 1;
                    }
                    i++;
                }
            } else {
                char target = (char) ViewUtils.toLowerAscii(oldValue, ignoreCase);
                while (i < length) {
                    if (ControlCodes.hasStartMarker(chars, i, size())) {
                        i += 40;
                        continue;
                    }
                    if ((char) ViewUtils.toLowerAscii(chars[i], ignoreCase) == target) {
                        chars[i] = newValue;
                        return i + 1;
                    }
                    i++;
                }
            }
        } catch (Exception e) {}
        return length;
    }

    /**
     * next is never negative here, so the count is the number of calls made, not the number of
     * replacements. One call happens per match, plus a final call that reaches length.
     */
    public int replaceAllChars(int startPos, char oldValue, char newValue, boolean ignoreCase, boolean alsoAttrs) {
        int count = 0;
        int pos = startPos;
        while (pos < length) {
            int next = replaceChar(pos, oldValue, newValue, ignoreCase, alsoAttrs);
            if (next >= 0) {
                pos = next;
            } else {
                pos++;
            }
            count++;
        }
        return count;
    }

    public int replaceAllText(int startPos, String oldText, String newText, boolean ignoreCase, boolean alsoAttrs) {
        return replaceAllArr(startPos, stringToChars(oldText), stringToChars(newText), ignoreCase, alsoAttrs);
    }

    public int replaceAllArr(int startPos, char[] oldChars, char[] newChars, boolean ignoreCase, boolean alsoAttrs) {
        if (oldChars == null) return -1;
        if (startPos < 0) return -1;
        if (startPos >= length) return -1;
        if (oldChars.length <= 0) return -1;
        int newSize = (newChars != null) ? newChars.length : 0;
        return replaceAllSeq(startPos, oldChars, oldChars.length, newChars, newSize, ignoreCase, alsoAttrs);
    }

    /**
     * The text is rebuilt into scratch from position 0. Chars before startPos are copied
     * unchanged. Matches do not overlap, because the scan skips oldSize chars after each hit.
     */
    public int replaceAllSeq(int startPos, char[] oldChars, int oldSize, char[] newChars, int newSize, boolean ignoreCase, boolean alsoAttrs) {
        if (oldChars == null) return -1;
        if (startPos < 0) return -1;
        if (startPos >= length) return -1;
        if (oldSize <= 0) return -1;
        TextBuilder scratch = new TextBuilder(capacity + chunkSize);
        scratch.reset();
        int pos = 0;
        int count = 0;
        int limit = size();
        while (pos < size()) {
            if (pos < startPos) {
                scratch.appendChar(chars[pos]);
                pos++;
                if (pos >= limit) break;
                continue;
            }
            // indexOfCharsFull returns 0 when the sequence matches at pos. Any other value counts
            // as no match here.
            int found = indexOfCharsFull(pos, oldChars, oldSize, ignoreCase);
            if (found == 0) {
                if (newSize > 0) scratch.appendChars(newChars, newSize);
                pos += oldSize;
                count++;
            } else {
                scratch.appendChar(chars[pos]);
                pos++;
            }
            if (pos >= limit) break;
        }
        // The result is copied back into this buffer's own array even when count is 0.
        setCharsRange(scratch.chars, 0, scratch.size());
        return count;
    }

    // endregion

    // region Replace Between Markers

    public int replaceBetween(int startPos, String oldText, String startTag, String endTag, boolean ignoreCase) {
        return replaceBetweenChars(startPos, stringToChars(oldText), stringToChars(startTag), stringToChars(endTag), ignoreCase);
    }

    /**
     * Finds oldChars, then the next betweenStart after it. The span from the start of oldChars up
     * to, but not including, betweenStart is replaced by betweenEnd. Only the first such span is
     * replaced.
     */
    public int replaceBetweenChars(int startPos, char[] oldChars, char[] betweenStart, char[] betweenEnd, boolean ignoreCase) {
        if (oldChars == null) return -1;
        if (betweenStart == null) return -1;
        if (betweenEnd == null) return -1;
        if (startPos < 0) return -1;
        try {
            if (startPos >= length) return -1;
            if (oldChars.length <= 0) return -1;
            if (betweenStart.length <= 0) return -1;
            if (betweenEnd.length <= 0) return -1;
            int currentPos = startPos;
            int foundPos = indexOfFrom(currentPos, oldChars, ignoreCase);
            if (foundPos < 0) return -1;
            currentPos = foundPos;
            TextBuilder replacement = new TextBuilder();
            foundPos = indexOfFrom(currentPos + oldChars.length, betweenStart, ignoreCase);
            if (foundPos < 0) return -1;
            int replacementSize = foundPos - currentPos;
            if (replacementSize <= 0) return -1;
            replacement.setCharsRange(chars, currentPos, replacementSize);
            return replaceChars(currentPos, replacement.chars, replacement.size(), betweenEnd, betweenEnd.length, ignoreCase, false);
        } catch (Exception e) {}
        return -1;
    }

    public int replaceAllBetween(int startPos, String oldText, String betweenStart, String betweenEnd, boolean ignoreCase) {
        return replaceAllBetweenChars(startPos, stringToChars(oldText), stringToChars(betweenStart), stringToChars(betweenEnd), ignoreCase);
    }

    /**
     * This loop always ends by returning 0, whatever the number of replacements. Each pass
     * restarts the search at the last match plus the size of the replacement.
     */
    public int replaceAllBetweenChars(int startPos, char[] oldChars, char[] betweenStart, char[] betweenEnd, boolean ignoreCase) {
        if (oldChars == null) return -1;
        if (betweenStart == null) return -1;
        if (startPos < 0) return -1;
        if (startPos >= length) return -1;
        if (oldChars.length <= 0) return -1;
        if (betweenStart.length <= 0) return -1;
        int replaceSize = (betweenEnd != null && betweenEnd.length > 0) ? betweenEnd.length : 0;
        int currentPos = startPos;
        TextBuilder inner = new TextBuilder();
        while (true) {
            int outerPos = indexOfFrom(currentPos, oldChars, ignoreCase);
            if (outerPos < 0) return 0;
            currentPos = outerPos;
            int linkPos = extractBetween(inner, currentPos, oldChars, betweenStart, ignoreCase);
            if (linkPos < 0) return 0;
            int replacedCount = replaceAllSeq(currentPos, inner.chars, inner.size(), betweenEnd, replaceSize, ignoreCase, false);
            if (replacedCount <= 0) return 0;
            currentPos = currentPos + replaceSize;
            if (currentPos >= length) return 0;
        }
    }

    // endregion

    // region Search

    public int indexOfChar(int startPos, char findChar, boolean ignoreCase) {
        return indexOfCharRange(startPos, -1, findChar, ignoreCase);
    }

    public int indexOfCharRange(int startPos, int size, char findChar, boolean ignoreCase) {
        if (findChar == 0) return -1;
        if (startPos < 0) return -1;
        try {
            if (startPos >= length) return -1;
            int charCount = (size >= 0) ? size : length;
            // The search window is clipped to the end of the text. Example: with length 10, start
            // 7 and size 5, the window is 3 chars.
            if ((startPos + charCount) >= length) charCount = length - startPos;
            if (charCount <= 0) return -1;
            int endPos = startPos + charCount;
            int ii = startPos;
            if (ignoreCase) {
                char target = (char) ViewUtils.toLowerAscii(findChar, ignoreCase);
                while (ii < length && ii < endPos) {
                    if ((char) ViewUtils.toLowerAscii(chars[ii], ignoreCase) == target) return ii;
                    ii++;
                }
            } else {
                while (ii < length && ii < endPos) {
                    if (chars[ii] == findChar) return ii;
                    ii++;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    public int indexOfText(int startPos, int size, String findText, boolean ignoreCase) {
        return indexOfSequenceAny(startPos, size, stringToChars(findText), ignoreCase);
    }

    public int indexOfSequence(int startPos, int size, char[] findChars, int findSize, boolean ignoreCase) {
        return findChars(startPos, size, findChars, findSize, ignoreCase);
    }

    public int indexOfSequenceAny(int startPos, int size, char[] findChars, boolean ignoreCase) {
        return indexOfSequence(startPos, size, findChars, -1, ignoreCase);
    }

    public int findChars(int startPos, int size, char[] findChars, int findSize, boolean ignoreCase) {
        if (findChars == null) return -1;
        try {
            if (findSize <= 0) findSize = findChars.length;
            if (startPos < 0) return -1;
            if (startPos >= length) return -1;
            // size below zero means up to the end. findSize of zero or less means the whole search
            // array. A pattern longer than the window can never match and returns -1 at once.
            int charCount = (size >= 0) ? size : length;
            if ((startPos + charCount) >= length) charCount = length - startPos;
            if (charCount <= 0) return -1;
            if (findSize > charCount) return -1;
            if (findSize > length) return -1;
            if ((startPos + findSize) > length) return -1;
            int endPos = startPos + charCount;
            int ii = startPos;
            int delta;
            if (findSize <= 0) return -1;
            int first = ViewUtils.toLowerAscii(findChars[0], ignoreCase);
            while (ii < length && ii < endPos) {
                delta = ViewUtils.toLowerAscii(chars[ii], ignoreCase) - first;
                if (findSize == 1 && delta == 0) return ii;
                // Only positions whose first char matches get a full compare. The full compare
                // reads the whole buffer, not just the window, so a match may run past endPos.
                if (delta == 0) if (indexOfCharsFull(ii, findChars, findSize, ignoreCase) == 0) return ii;
                ii++;
            }
        } catch (Exception e) {}
        return -1;
    }

    public int indexOfString(int startPos, String findString, boolean ignoreCase) {
        return indexOfFrom(startPos, stringToChars(findString), ignoreCase);
    }

    public int indexOfFrom(int startPos, char[] findChars, boolean ignoreCase) {
        return indexOfSequenceAny(startPos, -1, findChars, ignoreCase);
    }

    public int indexOfStringAt(int startPos, String findString, boolean ignoreCase) {
        return indexOfCharsAt(startPos, stringToChars(findString), ignoreCase);
    }

    public int indexOfStringCount(int startPos, String findString, int size, boolean ignoreCase) {
        return indexOfCharsFull(startPos, stringToChars(findString), size, ignoreCase);
    }

    public int indexOfCharsAt(int startPos, char[] findChars, boolean ignoreCase) {
        return indexOfCharsFull(startPos, findChars, -1, ignoreCase);
    }

    public int indexOfCharsFull(int startPos, char[] findChars, int size, boolean ignoreCase) {
        return indexOfChars(chars, startPos, size(), findChars, size, ignoreCase);
    }

    public int indexOfRest(int startPos, char[] findChars, int size, boolean ignoreCase) {
        int index = indexOfChars(chars, startPos, size(), findChars, size, ignoreCase);
        // On a match at startPos, the index reported is size() minus the pattern size, not
        // startPos.
        if (index == 0) index = size() - size;
        return index;
    }

    /** Forward search; when alsoAttrs is set, control markup blocks (40 chars) are skipped. */
    public static int indexOf(TextBuilder buffer, int startPos, char[] findChars, boolean ignoreCase, boolean alsoAttrs) {
        if (findChars == null) return -1;
        if (startPos < 0) return -1;
        if (startPos >= buffer.size()) return -1;
        if (findChars.length == 0) return -1;
        int pos = startPos;
        // Markup blocks are stepped over in 40-char units, so a match can never start inside one.
        if (alsoAttrs) {
            int first = ViewUtils.toLowerAscii(findChars[0], ignoreCase);
            while (pos < buffer.size()) {
                if (ControlCodes.hasStartMarker(buffer.chars, pos, buffer.size())) {
                    pos += 40;
                    continue;
                }
                if (ViewUtils.toLowerAscii(buffer.chars[pos], ignoreCase) - first == 0
                        && ViewUtils.compareAt(buffer.chars, pos, buffer.size(), findChars, ignoreCase) == 0) {
                    return pos;
                }
                pos++;
            }
        } else {
            int first = ViewUtils.toLowerAscii(findChars[0], ignoreCase);
            for (; pos < buffer.size(); pos++) {
                if (ViewUtils.toLowerAscii(buffer.chars[pos], ignoreCase) - first == 0
                        && ViewUtils.compareAt(buffer.chars, pos, buffer.size(), findChars, ignoreCase) == 0) {
                    return pos;
                }
            }
        }
        return -1;
    }

    // endregion

    // region Last Index Of

    public int lastIndexOfChar(int startPos, char findChar, boolean ignoreCase) {
        try {
            int i = size() - 1;
            if (!ignoreCase) {
                // i < 0 is checked inside the loop, so a negative startPos still ends the scan at
                // index 0.
                while (i >= startPos) {
                    if (i < 0) return -1;
                    if (chars[i] == findChar) return i;
                    i--;
                }
            } else {
                char target = (char) ViewUtils.toLowerAscii(findChar, ignoreCase);
                while (i >= startPos) {
                    if (i < 0) return -1;
                    if (ViewUtils.toLowerAscii(chars[i], ignoreCase) == target) return i;
                    i--;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    public static int lastIndexOf(TextBuilder scratch, int startPos, char[] findChars, boolean ignoreCase, boolean alsoAttrs) {
        if (findChars == null) return -1;
        if (startPos < 0) return -1;
        if (startPos >= scratch.size()) return -1;
        if (findChars.length == 0) return -1;
        int limit = startPos;
        int delta;
        if (!alsoAttrs) {
            int first = ViewUtils.toLowerAscii(findChars[0], ignoreCase);
            // The loop stops before index 0, so a match at position 0 is never found.
            while (limit > 0) {
                delta = ViewUtils.toLowerAscii(scratch.chars[limit], ignoreCase) - first;
                if (delta == 0) {
                    if (ViewUtils.compareAt(scratch.chars, limit, scratch.size(), findChars, ignoreCase) == 0) return limit;
                }
                limit--;
            }
        } else {
            int first = ViewUtils.toLowerAscii(findChars[0], ignoreCase);
            while (limit > 0) {
                // When scanning backward, a block ending at limit is skipped as a whole 40-char
                // unit.
                if (ControlCodes.hasEndMarker(scratch.chars, limit)) {
                    limit -= 40;
                    continue;
                }
                delta = ViewUtils.toLowerAscii(scratch.chars[limit], ignoreCase) - first;
                if (delta == 0) {
                    if (ViewUtils.compareAt(scratch.chars, limit, scratch.size(), findChars, ignoreCase) == 0) return limit;
                }
                limit--;
            }
        }
        return -1;
    }

    public static int indexOfChars(char[] input, int startPos, int size, char[] findChars, int findSize, boolean ignoreCase) {
        return ViewUtils.indexOfChars(input, startPos, size, findChars, findSize, ignoreCase);
    }

    // endregion

    // region Whitespace Scanning

    public int firstNonSpace(int startPos, int endPos, boolean skipMarkup) {
        return firstNonSpace(startPos, endPos, skipMarkup, false);
    }

    /**
     * Scans forward for the first char that is not whitespace or a line break.
     * Markup blocks add 40 to the result unless they are images or lines and countAllMarkup is off.
     */
    public int firstNonSpace(int startPos, int endPos, boolean skipMarkup, boolean countAllMarkup) {
        try {
            // endPos must lie strictly inside the content, and the returned offset is counted from
            // startPos.
            if (endPos >= 0 && endPos < length && startPos >= 0 && startPos <= endPos) {
                int result = startPos;
                while (startPos < endPos) {
                    int size = this.length;
                    if (startPos >= size) break;
                    // Markup is looked for only when skipMarkup or countAllMarkup is set.
                    // Otherwise its chars are scanned like text.
                    if ((!countAllMarkup && !skipMarkup) || !ControlCodes.hasStartMarker(chars, startPos, size)) {
                        if (!HtmlTextUtils.isBlank(chars[startPos])) {
                            char ch = chars[startPos];
                            if (ch != '\r' && ch != '\n') return result;
                        }
                        result++;
                        startPos++;
                        continue;
                    }
                    ControlCodes markup = ControlCodes.fromHeaderCode(chars, startPos);
                    // An image or line block takes up 40 chars but adds nothing to the result
                    // unless countAllMarkup is set. Example: with start 0 and an image block
                    // followed by 'a', the loop returns 0.
                    if (countAllMarkup || (markup != ControlCodes.IMG && markup != ControlCodes.LINE)) result += 40;
                    startPos += 40;
                }
                return result;
            }
        } catch (Exception e) {}
        return -1;
    }

    /** Length of the range up to its last char that is not whitespace or a line break. */
    public int lengthWithoutTrailingSpace(int startPos, int endPos, boolean skipMarkup, boolean countAllMarkup) {
        if (endPos >= 0) {
            try {
                int size = this.length;
                if (endPos <= size && startPos >= 0 && startPos <= endPos) {
                    // An endPos equal to size is moved to the last char, so the range is
                    // inclusive.
                    if (endPos >= size) endPos = size - 1;
                    int result = endPos - startPos + 1;
                    if (result < 0) return -1;
                    while (endPos >= startPos) {
                        if ((!countAllMarkup && !skipMarkup) || !ControlCodes.hasEndMarker(chars, endPos)) {
                            if (!HtmlTextUtils.isBlank(chars[endPos])) {
                                char ch = chars[endPos];
                                if (ch != '\r' && ch != '\n') return result;
                            }
                            result--;
                            endPos--;
                            continue;
                        }
                        ControlCodes markup = ControlCodes.fromEndCode(chars, endPos);
                        // Here only an image block is left out of the count; a line block is still
                        // subtracted.
                        if (countAllMarkup || markup != ControlCodes.IMG) result -= 40;
                        endPos -= 40;
                    }
                    return result;
                }
            } catch (Exception e) {}
        }
        return -1;
    }

    /** Scans backward for the last char that is not whitespace or a line break; stops at an image unless countAllMarkup is set. */
    public int lastNonSpace(int startPos, int endPos, boolean skipMarkup, boolean countAllMarkup) {
        if (endPos >= 0) {
            try {
                int size = this.length;
                if (endPos <= size && startPos >= 0 && startPos <= endPos) {
                    if (endPos >= size) endPos = size - 1;
                    int result = endPos;
                    while (endPos >= startPos && endPos >= 0) {
                        if ((!countAllMarkup && !skipMarkup) || !ControlCodes.hasEndMarker(chars, endPos)) {
                            if (!HtmlTextUtils.isBlank(chars[endPos])) {
                                char ch = chars[endPos];
                                if (ch != '\r' && ch != '\n') return result;
                            }
                            endPos--;
                            result--;
                            continue;
                        }
                        ControlCodes markup = ControlCodes.fromEndCode(chars, endPos);
                        if (!countAllMarkup) {
                            ControlCodes image = ControlCodes.IMG;
                            if (markup == image || markup == ControlCodes.LINE) {
                                // An image counts as content, so the scan stops there. A line
                                // block is skipped without changing result.
                                if (markup == image) return result;
                                endPos -= 40;
                                continue;
                            }
                        }
                        result -= 40;
                        endPos -= 40;
                    }
                    return result;
                }
            } catch (Exception e) {}
        }
        return -1;
    }

    // endregion

    // region Text Processing

    public TextBuilder stripTags() {
        if (size() <= 0) return this;
        try {
            // The markup blocks are dropped, then the text is trimmed and copied back into this
            // buffer.
            TextBuilder result = new TextBuilder(size());
            int idx = 0;
            while (idx < length) {
                if (ControlCodes.hasStartMarker(this.chars, idx, length)) {
                    idx += 40;
                    continue;
                }
                result.appendChar(this.chars[idx]);
                idx++;
            }
            result.normalize();
            assignFrom(result);
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder stripMarkup(boolean preserveImages) {
        if (size() <= 0) return this;
        try {
            TextBuilder buffer = new TextBuilder(size());
            int idx = 0;
            ControlCodes markup;
            while (idx < length) {
                markup = ControlCodes.fromChars(chars, idx, length);
                if (markup != ControlCodes.NONE) {
                    // With preserveImages set, each image block is kept as its whole 40 chars.
                    // Every other block is dropped.
                    if (preserveImages && markup == ControlCodes.IMG) buffer.appendRange(chars, idx, 40);
                    idx += 40;
                    continue;
                }
                buffer.appendChar(chars[idx]);
                idx++;
            }
            if (preserveImages) {
                buffer.trimStart();
                buffer.trimEndAll();
            } else buffer.normalize();
            assignFrom(buffer);
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder removeChar(int startPos, char findChar, boolean ignoreCase) {
        try {
            // Compaction happens in place. Kept chars shift left over the removed ones, and chars
            // before startPos stay as they are.
            char findCharz = (char) ViewUtils.toLowerAscii(findChar, ignoreCase);
            int currentPos = startPos;
            int ii = currentPos;
            while (ii < length) {
                char targetChar = (char) ViewUtils.toLowerAscii(this.chars[ii], ignoreCase);
                if (targetChar != findCharz) {
                    this.chars[currentPos] = this.chars[ii];
                    currentPos = currentPos + 1;
                }
                ii++;
            }
            // One 0 is written after the new end. Later code that stops at a leading 0
            // (charsToString) relies on that.
            if (currentPos < length) this.chars[currentPos] = 0;
            length = currentPos;
        } catch (Exception e) {}
        return this;
    }

    /** Trims leading and trailing whitespace and line breaks. */
    public TextBuilder normalize() {
        trimStart();
        trimEnd();
        return this;
    }

    public TextBuilder trimStart() {
        int trimCount = 0;
        try {
            int i = 0;
            while (i < length) {
                if (HtmlTextUtils.isBlank(chars[i]) || chars[i] == 0x0D || chars[i] == 0x0A) trimCount++;
                else break;
                i++;
            }
            if (trimCount > 0) {
                int remaining = length - trimCount;
                // When everything is whitespace, ensureCapacity(0) empties the buffer.
                if (remaining <= 0) { ensureCapacity(0); return this; }
                char[] trimmed = new char[remaining];
                System.arraycopy(chars, trimCount, trimmed, 0, remaining);
                setChars(trimmed);
                return this;
            }
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder trimEnd() {
        try {
            int remaining = -1;
            int i = length - 1;
            while (i >= 0) {
                // trimEnd also removes trailing U+00FF chars; trimEndAll does not.
                if (HtmlTextUtils.isBlank(chars[i]) || chars[i] == 0x0D || chars[i] == 0x0A || chars[i] == '\u00ff') remaining = i;
                else break;
                i--;
            }
            if (remaining < 0) return this;
            int size = remaining;
            // remaining is the index of the first trailing space, so it is also the new length.
            // When it is 0 the whole text was whitespace and the buffer is emptied.
            if (size <= 0 || remaining == 0) { ensureCapacity(0); return this; }
            chars[size] = 0;
            length = size;
        } catch (Exception e) {}
        return this;
    }

    public TextBuilder trimEndAll() {
        try {
            int remaining = -1;
            int i = length - 1;
            while (i >= 0) {
                if (HtmlTextUtils.isBlank(chars[i]) || chars[i] == 0x0D || chars[i] == 0x0A) remaining = i;
                else break;
                i--;
            }
            if (remaining < 0) return this;
            int size = remaining;
            if (size <= 0 || remaining == 0) { ensureCapacity(0); return this; }
            chars[size] = 0;
            length = size;
        } catch (Exception e) {}
        return this;
    }

    // endregion

    // region Helpers and Utilities

    public int extractBetweenText(TextBuilder output, int startPos, String beforeText, String afterText, boolean ignoreCase) {
        return extractBetween(output,startPos, stringToChars(beforeText), stringToChars(afterText), ignoreCase);
    }

    public int extractBetween(TextBuilder output, int posIn, char[] before, char[] after, boolean ignoreCase) {
        if (before == null || after == null) return -1;
        try {
            int pos = posIn;
            char[] input = chars;
            int foundPos = indexOfFrom(pos, before, ignoreCase);
            if (foundPos < 0) return -1;
            pos = foundPos;
            foundPos = indexOfFrom(pos + before.length, after, ignoreCase);
            if (foundPos < 0) return -1;
            // The extracted span includes both markers. Example: "a[x]b" with "[" and "]" gives
            // "[x]" and returns 1.
            int replacementSize = (foundPos + after.length) - pos;
            if (replacementSize <= 0) return -1;
            output.setCharsRange(input, pos, replacementSize);
            return pos;
        } catch (Exception e) {}
        return -1;
    }

    public static String formatRange(boolean exculdeImages, TextBuilder scratch, int offset, int size) {
        if (scratch == null) return "";
        if (scratch.size() <= 0) return "";
        try {
            TextBuilder output = new TextBuilder();
            int length = scratch.size();
            // The range is clipped to the end of the content. The offset itself is not checked.
            int calculated = offset + size;
            if (length < calculated) {
                calculated = length;
                size = calculated - offset;
            }
            if (size <= 0) return "";
            output.setCharsRange(scratch.chars, offset, size);
            output.removeChar(0, '\r', false);
            output.replaceAllChars(0, '\n', ' ', false, false);
            // Two passes collapse longer runs of spaces further: four spaces become two, then one.
            output.replaceAllText(0, "  ", " ", false, false);
            output.replaceAllText(0, "  ", " ", false, false);
            output.stripMarkup(exculdeImages);
            return output.asString();
        } catch (Exception e) {}
        return "";
    }

    public static String collapseRange(TextBuilder scratch, int offset, int size) {
        if (scratch == null) return "";
        if (scratch.size() <= 0) return "";
        try {
            TextBuilder output = new TextBuilder();
            int length = scratch.size();
            int calculated = offset + size;
            if (length < calculated) {
                calculated = length;
                size = calculated - offset;
            }
            if (size <= 0) return "";
            output.setCharsRange(scratch.chars, offset, size);
            output.removeChar(0, '\r', false);
            output.replaceAllChars(0, '\n', ' ', false, false);
            output.replaceAllText(0, "  ", " ", false, false);
            output.replaceAllText(0, "  ", " ", false, false);
            output.stripTags();
            return output.asString();
        } catch (Exception e) {}
        return "";
    }

    public static char[] bytesToChars(byte[] data, int size) {
        if (data == null) return null;
        try {
            int bufferSize = (size >= 0) ? size : data.length;
            if (bufferSize <= 0) return null;
            // A single byte is widened directly as Latin-1 and not sent through the decoder.
            if (bufferSize <= 1) return new char[]{ (char) (data[0] & 0xff) };
            byte[] utf16 = TextDecoder.convertToUtf16(null, data, bufferSize);
            if (utf16 == null) return null;
            int ii = 0;
            int bufferLength = utf16.length / 2;
            if (bufferLength <= 0) return null;
            char[] output = new char[bufferLength];
            for (; ii < bufferLength; ii++) {
                // The decoder output is read as little-endian UTF-16 pairs, low byte first. An odd
                // trailing byte is ignored.
                output[ii] = (char) ((utf16[ii * 2] & 0xff) + (utf16[(ii * 2) + 1] & 0xff) * 256);
            }
            return output;
        } catch (Exception e) {}
        return null;
    }

    public static char[] stringToChars(String text) {
        if (text == null) return null;
        try {
            // getBytes() uses the platform default charset before decoding, so the result depends
            // on what TextDecoder.convertToUtf16 accepts.
            return bytesToChars(text.getBytes(), -1);
        } catch (Exception e) {}
        return null;
    }

    public static String charsToString(Context context, char[] input, int inputLength, int offset, int charCount, boolean useDecoder) {
        if (input == null) return "";
        int outputStart = (offset < 0) ? 0 : offset;
        if (inputLength <= 0) return "";
        if (outputStart >= inputLength) return "";
        int outputLength = (charCount < 0) ? inputLength : charCount;
        if (outputLength <= 0) return "";
        try {
            // A 0 in the first slot makes the whole array read as empty, whatever the offset is.
            if (input[0] == 0) return "";
            if (outputStart >= inputLength) return "";
            if (outputStart + outputLength > inputLength) outputLength = inputLength - outputStart;
            if (outputLength <= 0) return "";
            TextDecoder.resetBomLength();
            return new String(input, outputStart, outputLength);
        } catch (Exception e) {}
        return "";
    }

    public static String toStringCount(char[] input, int inputLength, int charCount) {
        return charsToString(null, input, inputLength, 0, charCount, false);
    }

    public static String toStringSlice(char[] input, int inputLength, int offset, int charCount, boolean boolNotUtf16PreDecoded) {
        return charsToString(null, input, inputLength, offset, charCount, boolNotUtf16PreDecoded);
    }

    public char[] toCharArray() {
        try {
            return Arrays.copyOf(this.chars, this.length);
        } catch (Exception e) {}
        return null;
    }

    public TextBuilder truncate(int length) {
        try {
            int size = this.length;
            if (size <= 0) return this;
            if (capacity <= 0) return this;
            if (length >= size) return this;
            // A 0 is written at the cut point. A length at or above the current size leaves the
            // buffer unchanged.
            chars[length] = 0;
            this.length = length;
        } catch (Exception e) {}
        return this;
    }

    // endregion

    public int replaceAll(int startPos, String oldText, String newText, boolean ignoreCase, boolean alsoAttrs) {
        return replaceAllText(startPos, oldText, newText, ignoreCase, alsoAttrs);
    }

    public int replaceFrom(int startPos, String oldText, String newText, boolean ignoreCase, boolean alsoAttrs) {
        return replaceText(startPos, oldText, newText, ignoreCase, alsoAttrs);
    }
}
