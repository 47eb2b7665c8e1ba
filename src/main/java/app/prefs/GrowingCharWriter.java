/*
 * Collects characters in memory into a char array that grows in 4 MiB blocks, and returns them as
 * a copy or as a String. Each write path compares the new count with buffer.length and calls
 * growCapacity when needed. It then copies into the enlarged array, taking whichever is larger of
 * growCapacity's result or the old length plus initialCapacity. flush and close do nothing, so the
 * writer stays usable after close.
 */
package app.prefs;

import java.io.Writer;
import java.util.Arrays;

public class GrowingCharWriter  extends Writer
{
    /**
     * Also acts as the minimum step by which every grow path enlarges the buffer.
     */
    protected final int initialCapacity;

    private int growCapacity(int capacity) {
        final int oneMb = 1024 * 1024;
        int blockSize =  4 * oneMb;
        // Rounds up to the next multiple of 4 MiB, always adding at least one block: 5,000,000
        // becomes 8,388,608, and exactly 4,194,304 also becomes 8,388,608.
        int x = capacity + blockSize;
        capacity =  x / blockSize * blockSize;

        // Adds one more block when the result would exceed the current array by less than 2 MiB;
        // for example, a 2 MiB array needing 2,097,153 chars gets 4 MiB, which exactly meets the
        // threshold, so nothing is added.
        if (capacity < buffer.length + blockSize/2) {
            capacity +=  blockSize;
        }

        return capacity;
    }

    protected char[] buffer;
    /**
     * Number of characters written; array slots at and beyond count hold no written data.
     */
    protected int count;
    protected final int blockSize = 4 * 1024 * 1024;

    @Override
    public GrowingCharWriter append(char c) {
        write(c);
        return this;
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {
    }

    @Override
    public GrowingCharWriter append(CharSequence csq) {
        // String.valueOf turns a null sequence into "null", so four characters are appended.
        String s = String.valueOf(csq);
        write(s, 0, s.length());
        return this;
    }

    @Override
    public GrowingCharWriter append(CharSequence csq, int start, int end) {
        // A null sequence is replaced by "null" first, so start and end then index into that
        // four-character string.
        CharSequence cs = (csq == null ? "null" : csq);
        return append(cs.subSequence(start, end));
    }

    public GrowingCharWriter(int capacity) {
        this.initialCapacity = capacity;
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative initial size: " + capacity);
        }
        buffer = new char[capacity];
    }

    // Returns a copy of the written characters.
    public char[] toCharArray() {
        // The copy is trimmed to count, and later writes do not affect it.
        return Arrays.copyOf(buffer, count);
    }

    // Returns the written characters as a string.
    @Override
    public String toString() {
        return new String(buffer, 0, count);
    }

    public void write(int oneChar) {
        int newcount = count + 1;
        if (newcount > buffer.length) { // grow the buffer to 4mb increment
            int newSize = growCapacity(newcount);
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length + initialCapacity, newSize));
        }

        // The cast keeps only the low 16 bits of oneChar.
        buffer[count] = (char) oneChar;
        count = newcount;
    }



    @Override
    public void write(char[] c, int off, int len) {
        if (off < 0 || off > c.length || len < 0 ||
                off + len > c.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        if (newcount > buffer.length) {// grow the buffer to 4mb increment
            int newSize = growCapacity(newcount);
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length + initialCapacity, newSize));
        }
        System.arraycopy(c, off, buffer, count, len);
        count = newcount;
    }


    /**
     * No bounds check happens here; String.getChars throws on a bad range after any growth has
     * already happened, and count stays unchanged in that case.
     */
    public void write(String str, int off, int len) {
        int newcount = count + len;
        if (newcount > buffer.length) { // grow the buffer to 4mb increment
            int newSize = growCapacity(newcount);
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length + initialCapacity, newSize));
        }

        str.getChars(off, (len + off), buffer, count);

        count = newcount;
    }

}
