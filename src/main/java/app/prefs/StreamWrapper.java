/*
 * Static helpers that copy byte and char streams with an optional size cap, read whole streams
 * into byte or char arrays, read little-endian shorts, and add buffering to streams. Byte copies
 * go copyStream, copyLarge, copyWithBufferSize, then copyWithBuffer. Char copies go copyToWriter,
 * copyReader, copyLargeChars, then copyCharsWithBuffer. Both loops stop at end of stream or, when
 * maxSize is positive, once the count reaches it. The shared, mutable bufferSize sizes every copy
 * buffer and the initial array of GrowingCharWriter, and resetBufferSize restores it to 2 MiB when
 * it is 4096 or less. The toByteArray and toCharArray helpers return null on any failure instead
 * of throwing.
 */
package app.prefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Objects;

import org.apache.commons.io.output.StringBuilderWriter;

public abstract class StreamWrapper
{
    public static final String LINE_SEPARATOR;
    static {
        // Takes the separator from what PrintWriter.println actually writes, which follows the
        // platform line.separator setting.
        try (StringBuilderWriter lineSeparatorWriter = new StringBuilderWriter(4);
             PrintWriter printWriter = new PrintWriter(lineSeparatorWriter)) {
            printWriter.println();
            LINE_SEPARATOR = lineSeparatorWriter.toString();
        }
    }
    public static BufferedInputStream buffered(final InputStream inputStream) {
        Objects.requireNonNull(inputStream, "inputStream");
        // An existing BufferedInputStream is returned as is, so it is never wrapped twice.
        return inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream);
    }


    public static void resetBufferSize() {
        // Only values at or below 4096 are restored; any larger custom size set by a caller is
        // kept.
        if (bufferSize <= 1024 * 4) {
            bufferSize = 1024 * 1024 * 2;
        }
    }
    public static int bufferSize = 1024 * 1024 * 2;
    private static final byte[] EMPTY_BYTES = new byte[0];

    public static int copyStream(InputStream origStream, OutputStream outputFile, int maxSize) throws IOException
    {
        long length =  copyLarge(origStream, outputFile, maxSize);
        // A copied length beyond int range is reported as -1.
        if (length > Integer.MAX_VALUE) {
            return -1;
        }
        return (int)length;
    }

    public static int copyReader(Reader origStream, Writer outputFile, int maxSize) throws IOException
    {
        long length =  copyLargeChars(origStream, outputFile, maxSize);
        if (length > Integer.MAX_VALUE) {
            return -1;
        }
        return (int)length;
    }


    public static long copyWithBufferSize(InputStream origStream, OutputStream outputFile, int bufSize, int maxSize) throws IOException {
        final byte[] buf = new byte[bufSize];
        return copyWithBuffer(origStream, outputFile, buf, maxSize);
    }


    public static void copyToWriter(InputStream origStream, Writer outputFile, Charset charSet, int maxSize) throws IOException {
        // Bytes are decoded with charSet, so maxSize then limits characters, not bytes.
        InputStreamReader reader = new InputStreamReader(origStream,  charSet);

        copyReader(reader, outputFile, maxSize);
    }


    public static long copyLarge(InputStream origStream, OutputStream outputFile, int maxSize) throws IOException {
        resetBufferSize();
        return copyWithBufferSize(origStream, outputFile, bufferSize, maxSize);
    }

    public static long copyWithBuffer(InputStream origStream, OutputStream outputFile, byte[] buf, int maxSize) throws IOException {
        long count = 0;
        int n;
        long available = 0;
        try {
            // Failures here leave available at 0, which disables the up-front checks that depend
            // on it.
            available = origStream.available();
        } catch (Exception e2) {
            // ignored
        }

        // With no cap, a stream that reports 128 MiB or more available is rejected before any byte
        // is read.
        if (maxSize <= 0 && available >= 1024 * 1024 * 128) {
            throw new IllegalArgumentException("File is too large: " + available);
        }
        // For the size check below the limit shrinks to the reported size, e.g. maxSize 1000
        // with 300 available becomes 300.
        long checkedSize = maxSize;
        if (available > 0 &&  maxSize > available) {
            checkedSize = available;
        }

        // A cap of 128 MiB or more also throws unless available is smaller; for example, maxSize
        // 200 MiB with available 0 leaves checkedSize at 200 MiB and throws.
        if (checkedSize >= 1024 * 1024 * 128) {
            throw new IllegalArgumentException("File is too large: " + available);
        }

        while (-1 != (n = origStream.read(buf))) {
            if (n < 0) {
                break;
            }
            // Zero-length reads are not counted and the loop simply reads again.
            if (n > 0) {
                outputFile.write(buf, 0, n);
                count += n;
                // The cap is checked after each whole chunk is written, so output can pass maxSize
                // by up to one buffer; for example, maxSize 1000 with a 3000-byte read writes all
                // 3000 and then stops.
                if (maxSize > 0 && count >= maxSize) {
                    break;
                }
            }
        }
        return count;
    }

    public static long copyLargeChars(Reader origStream, Writer outputFile, int maxSize) throws IOException {
        resetBufferSize();

        // The buffer holds bufferSize chars, 2 MiB chars by default after the reset.
        char[] buf = new char[bufferSize];

        return copyCharsWithBuffer(origStream, outputFile, buf, maxSize);
    }

    public static long copyCharsWithBuffer(Reader origStream, Writer outputFile, char[] buf, int maxSize) throws IOException
    {
        long count = 0;
        int n;
        while (-1 != (n = origStream.read(buf))) {
            if (n < 0) {
                break;
            }
            if (n > 0) {
                outputFile.write(buf, 0, n);
                count += n;
                if (maxSize > 0 && count >= maxSize) {
                    break;
                }
            }
        }
        return count;
    }


    /**
     * Returns the next little-endian short, a concatenation of 2 consecutive bytes in little-endian byte order.
     *
     * @param in The input.
     * @return The next short.
     * @throws IOException if an I/O error occurs, or an EOFException if the end of the stream is reached.
     */
    public static short readShortLE(final InputStream in) throws IOException {
        final int byte0 = in.read();
        final int byte1 = in.read();
        // The OR is negative if either read returned -1, so one missing byte is enough to throw.
        if ((byte1 | byte0) < 0) {
            throw new EOFException();
        }
        // byte0 is the low half and byte1 the high half, so bytes 0x34 then 0x12 give 0x1234,
        // while 0xFF, 0xFF wraps to -1 through the cast.
        return (short) (byte0 + (byte1 << Byte.SIZE));
    }

    public static byte[] toByteArray(InputStream input) {
        // A cap of -1 means no count limit, though the 128 MiB check on available still applies.
        return toByteArrayLimited(input, -1);
    }

    public static byte[] toByteArrayLimited(InputStream input, int maxSize) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Any exception, including the too-large check, is caught below and turns into a null
            // result.
            copyStream(input, output, maxSize);
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }



    public static char[] toCharArrayCharset(InputStream inputStream, String charSetName, int maxSize) {
        try {
            // Charset.forName throws for an unknown or illegal name, and that is caught here and
            // turns into null.
            Charset charSet = Charset.forName(charSetName);
            return toCharArrayWithCharset(inputStream, charSet, maxSize);
        }
        catch (ExceptionInInitializerError | Exception e) {
            //ignore
        }
        return null;
    }

    public static char[] toCharArrayWithCharset(InputStream inputStream, Charset charSet, int maxSize) {
        try {
            // The writer starts with bufferSize chars whatever the input size.
            GrowingCharWriter output = new GrowingCharWriter(bufferSize);
            copyToWriter(inputStream, output, charSet, maxSize);
            return output.toCharArray();
        }
        catch (ExceptionInInitializerError | Exception e) {
            //ignore
        }
        return null;
    }

    public static short readShort(final InputStream in) throws IOException {
        // Same as readShortLE.
        return readShortLE(in);
    }

    public static BufferedInputStream wrap(final InputStream inputStream) {
        // wrap and wrapBuffered both simply call buffered.
        return buffered(inputStream);
    }

    public static BufferedInputStream wrapBuffered(final InputStream inputStream) {
        return buffered(inputStream);
    }
}
