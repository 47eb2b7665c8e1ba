/*
 * Collects bytes in a growable array, where length counts the used bytes and capacity the
 * allocated size, and decodes them as UTF-8 text. The append methods grow the array through
 * computeCapacity before copying in. reserve empties the buffer and may swap in a larger array
 * aligned to 64 bytes. appendRange catches its own exceptions and skips null, empty or
 * out-of-range input, so callers get no error signal.
 */
package app.prefs;

import java.util.Arrays;

import app.charset.TextEncoding;
import app.remote.ViewUtils;

public class ByteBuffer {
	public final int initialSize = 512;

	public byte[] bytes;
	// used, then avail
	public int length;
	public int capacity;
	/**
	 * Defaults to 16 KiB; it feeds TextBuilder.computeCapacity and acts as the floor size in
	 * reserve.
	 */
	private int growthHint = 1024 * 16;

	public ByteBuffer() {
		bytes = new byte[initialSize];
		length = 0;
		capacity = initialSize;
	}

    public ByteBuffer(int growseed)
    {
       this();
        // Replaces the 512-byte array with one of at least max(growseed, growthHint), rounded up
        // to a multiple of 64.
        reserve(growseed);
    }

	private int computeCapacity(int needed) {
        // Passes the current hint through setGrowthHint so a non-positive value becomes 16 KiB
        // before it is used.
        setGrowthHint(growthHint);
		return TextBuilder.computeCapacity(needed, this.growthHint, capacity);
	}

	public ByteBuffer appendBytes(byte[] newBytes, int length) {
		if (newBytes == null) {
			return this;
		}
		return appendRange(newBytes, 0, length);
	}

	public ByteBuffer appendRange(byte[] newBytes, int offset, int length) {
		if (newBytes == null) {
			return this;
		}
        try {
            // A negative length means the whole array length, so any nonzero offset then fails the
            // bound check below and nothing is appended.
            if (length < 0) {
                length = newBytes.length;
            }
            if (length == 0) {
                return this;
            }
            // An over-long range is dropped whole, with no partial copy; a negative offset makes
            // arraycopy throw, which the catch below absorbs.
            if (offset + length > newBytes.length) {
                return this;
            }

            if (this.length + length > this.capacity) {
                int newCapacity = computeCapacity(this.length + length);
                // grow it
                this.capacity = newCapacity;
                this.bytes = Arrays.copyOf(this.bytes, newCapacity);
            }

            // Safe to copy at this.length because the block above has guaranteed capacity for
            // length more bytes.
            System.arraycopy(newBytes, offset, this.bytes, this.length, length);
            this.length += length;
        }
        catch (Exception ignored) {
            // ignored error
        }
		return this;
	}

	public void appendByte(byte newByte) {
		if (this.length + 1 > this.capacity) {
			int newCapacity = computeCapacity(this.length + 1);
			// grow it
			this.capacity = newCapacity;
			this.bytes = Arrays.copyOf(this.bytes, newCapacity);
		}
		this.bytes[this.length] = newByte;
		this.length += 1;
	}
	/**
	 * Only the used count is reset; the array and capacity are kept, and old bytes stay until they
	 * are overwritten.
	 */
	public void clear() {
		length = 0;
	}
	public String toUtf8String() {
		try {
			// Decodes only the used bytes; any failure returns an empty string.
			return new String(this.bytes, 0, this.size(), TextEncoding.toName(TextEncoding.ttUTF8));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Offsets are byte offsets, so a cut through a multibyte UTF-8 sequence decodes to replacement
	 * characters; for example, with size 10, from 6 and count 8, the count is clipped to 4.
	 */
	public String substring(int from, int count) {
		int maxLen = 0;
		if (count <= 0) {
			return "";
		}
		maxLen = from + count;
		if (maxLen > this.size()) {
			count = this.size() - from;
		}
		try {
			return new String(this.bytes, from, count, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public int indexOf(int from, byte value, boolean toLower) {
		return ViewUtils.indexOf(bytes, from, size(), value);
	}


	public ByteBuffer reserve(int minNeeded) {
		try {
			// Clearing first means existing content is discarded even when the current array is
			// already big enough.
			clear();
			final int aligner = 64;
			int messageSize = minNeeded > growthHint ? minNeeded : growthHint;
			messageSize = aligner - 1 + messageSize;
			// Rounds up to a multiple of 64; for example, minNeeded 100 with hint 16384 gives
			// 16384 + 63 = 16447, and 16447 / 64 * 64 = 16384.
			final int actBytes = (messageSize / aligner) * aligner;
			// The existing array is kept when it already holds the aligned size.
			if (capacity >= actBytes) {
				return this;
			}

			// allocate a larger array, aligned to 64 bytes
			bytes = new byte[actBytes];
			capacity = actBytes;
			length = 0;
		}
		catch (Exception e) {
			//ignored
		}
		return this;
	}

	public void setGrowthHint(int newHint) {
		if (newHint <= 0) {
			newHint = 1024 * 16;
		}
		growthHint = newHint;
	}

	public int size() {
		return this.length;
	}

	public String toString() {
		String result = substring(0, size());
		return result;
	}
}
