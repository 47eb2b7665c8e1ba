package psdfile;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian reads of a PSD file, counting the bytes read so that a section can be skipped to its
 * end whatever its parser read of it.
 */
public class PsdInputStream extends FilterInputStream {

    private long position = 0;

    public PsdInputStream(InputStream in) {
        super(in);
    }

    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public int readByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = read(b, off + done, len - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        readFully(data, 0, length);
        return data;
    }

    /** Unsigned 16-bit value. */
    public int readShort() throws IOException {
        return (readByte() << 8) | readByte();
    }

    public int readInt() throws IOException {
        return (readShort() << 16) | readShort();
    }

    /** Four ASCII characters, such as a signature or a block key. */
    public String readKey() throws IOException {
        return new String(readBytes(4), StandardCharsets.US_ASCII);
    }

    /** A length byte and that many characters, the whole padded to a multiple of pad bytes. */
    public String readPascalString(int pad) throws IOException {
        int length = readByte();
        String value = new String(readBytes(length), StandardCharsets.ISO_8859_1);
        int total = length + 1;
        skipFully((pad - total % pad) % pad);
        return value;
    }

    /** A character count and that many UTF-16 characters; a trailing NUL is dropped. */
    public String readUnicodeString() throws IOException {
        int length = readInt();
        String value = new String(readBytes(length * 2), StandardCharsets.UTF_16BE);
        if (value.endsWith("\u0000")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public void skipFully(long count) throws IOException {
        while (count > 0) {
            long n = skip(count);
            if (n <= 0) {
                readByte();
                n = 1;
            }
            count -= n;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            position += skipped;
        }
        return skipped;
    }

    /** Skips to an absolute position; a position already passed is left as it is. */
    public void skipTo(long target) throws IOException {
        skipFully(target - position);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
