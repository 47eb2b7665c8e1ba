/*
 * Decides whether a GIF file holds more than one image by parsing its blocks from an in-memory
 * buffer, and stops as soon as a second frame is seen. isAnimated opens the file and calls
 * readStream, which copies the whole stream into a byte array and hands it to readBytes. readBytes
 * resets state and runs readHeader for the signature, logical screen and global color table;
 * readContents then walks the extension and image blocks. Each image block goes through readFrame,
 * which reads its descriptor, LZW-decodes the pixel data with decodeFrame and counts the frame
 * only when no error was raised. All readers share the buffer position and the status field, so
 * they must run in file order, and a byte read past the end sets status 1 instead of throwing.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import app.catalog.SafFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ImageCheck {

    // ===== 디코딩 관련 =====
    protected boolean hasLocalColorTable;
    protected int localColorTableSize;
    /**
     * Outcome of parsing: 0 means no problem so far, 1 marks a malformed or truncated GIF (set by
     * the readers and tested through hasError), and 2 marks missing input or a failure caught in
     * readBytes; readStream and readBytes return it.
     */
    protected int status;

    // ===== LZW 관련 =====
    protected byte[] pixelStack;
    /**
     * Holds one expanded code string in reverse order so it can be popped out pixel by pixel; 4097
     * slots cover a 4096-entry chain plus the extra first byte pushed for a code equal to
     * freeIndex.
     */
    protected byte[] suffixTable;
    /**
     * Together with suffixTable this is the LZW dictionary: entry n is the string of entry
     * prefixTable[n] followed by byte suffixTable[n], and 4096 is the limit of 12-bit GIF codes.
     */
    protected short[] prefixTable;

    // ===== 스트림 / 버퍼 =====
    protected ByteBuffer dataBuffer;
    /**
     * Target array handed to decodeFrame for every frame, sized width * height of the logical
     * screen by readLogicalScreen.
     */
    protected byte[] indexedPixels;
    /**
     * One data sub-block; a sub-block size byte is at most 255, so 256 bytes always fit.
     */
    protected final byte[] blockBuffer = new byte[256];

    // ===== 블록 관련 =====
    protected int blockSize = 0;
    /**
     * Number of image blocks decoded without error; readContents stops once it reaches 2.
     */
    protected int frameCount;

    // ===== 이미지 / 디스플레이 상태 =====
    protected int width;
    protected int height;
    protected boolean hasGlobalColorTable;
    protected int globalColorTableSize;
    protected int[] globalColorTable;
    protected int bgColorIndex;
    protected int bgColor;
    protected int pixelAspect;

    // ===== 애니메이션 관련 =====
    protected int loopCount = 1;
    protected int currentIndex;
    protected int[] pixels;
    protected int[] prevPixels;

    /**
     * GifFrame objects for the counted frames, in file order.
     */
    protected ArrayList frames;

    protected Bitmap bitmap;
    protected Bitmap backBitmap;

    /**
     * Frame being assembled: a graphic control extension creates it and readFrame fills in the
     * image descriptor.
     */
    protected GifFrame currentFrame;

    /**
     * Returns true when the file is animated or cannot be judged, and false only when the file
     * cannot be opened or exactly one frame was counted. available() is passed as the content
     * length only to size the copy buffer.
     */
    public static boolean isAnimated(Context ctx, String filePath) {
        try (FileInputStream fis = SafFileUtils.openInputStream2(ctx, filePath)) {
            if (fis == null) return false;         // 파일을 열 수 없으면 false
            ImageCheck dec = new ImageCheck();
            int st = dec.readStream(fis, fis.available());
            if (st == 2) return true;              // 손상/판별불가 → uncertain 취급
            int frames = dec.getFrameCount();
            if (frames == 0) return true;          // 프레임 없음 → uncertain
            return frames > 1;                     // 여기까지 왔으면 애니 여부 확정
        } catch (Exception e) {
            return true;                          // 파싱 중 예외도 uncertain
        }
    }

    /**
     * Field initializers already hold these values; status starts at 0, which readStream returns
     * unchanged if an IOException stops reading before readBytes runs.
     */
    public ImageCheck() {
        this.loopCount = 1;
        this.blockSize = 0;
    }

    /**
     * Per-frame data from the graphic control extension and image descriptor; bufferFrameStart is
     * the buffer offset of the LZW data, which decodeFrame seeks to when given a frame.
     */
    private static class GifFrame {
        public int bufferFrameStart;
        public int delay;
        public int disposal;
        public int frameHeight;
        public int frameWidth;
        public boolean hasTransparency;
        public boolean interlace;
        public int left;
        public int top;
        public int transparentIndex;
        public int[] localColorTable;

        private GifFrame() {
        }
    }

    /**
     * Decodes one image's LZW data into color indices, reading from the current buffer position,
     * or from frame.bufferFrameStart when a frame is given. With a null frame the pixel count is
     * the whole logical screen, not the image's own size. If dst is null or too short a local
     * array is used, so the caller's array is not filled. Decoding ends at the end code, an empty
     * or missing sub-block, a code above freeIndex or a full dictionary.
     */
    protected void decodeFrame(GifFrame frame, byte[] dst) {
        if (frame != null) {
            dataBuffer.position(frame.bufferFrameStart);
        }
        int pixelCount = frame == null ? this.width * this.height : frame.frameWidth * frame.frameHeight;
        if (dst == null || dst.length < pixelCount) {
            dst = new byte[pixelCount];
        }

        if (this.prefixTable == null) {
            this.prefixTable = new short[4096];
        }
        if (this.suffixTable == null) {
            this.suffixTable = new byte[4096];
        }
        if (this.pixelStack == null) {
            this.pixelStack = new byte[4097];
        }
        // The first byte of image data is the LZW minimum code size. Example: 8 gives clearCode
        // 256, end code 257, first free entry 258 and 9-bit codes with mask 511.
        int dataSize = readByte();
        int clearCode = 1 << dataSize;
        int endOfInformation = clearCode + 1;
        int freeIndex = clearCode + 2;
        int prevCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // Roots of the dictionary: code i stands for the single byte i.
        for (int i = 0; i < clearCode; i++) {
            this.prefixTable[i] = 0;
            this.suffixTable[i] = (byte) i;
        }
        int blockEnd = 0;
        int blockIndex = 0;
        int bitIndex = 0;
        int datum = 0;
        int decodedCount = 0;
        int first = 0;
        int pixelStackTop = 0;
        int pixelIndex = 0;
        while (decodedCount < pixelCount) {
            // A new code is read only once the previous string's stack is empty; otherwise the
            // else branch pops one pixel per pass.
            if (pixelStackTop == 0) {
                // Bits are packed least significant first: each new byte is shifted above the
                // bitIndex bits already waiting in datum.
                if (bitIndex < codeSize) {
                    // blockEnd counts bytes left in the current sub-block; at 0 the next sub-block
                    // is loaded into blockBuffer.
                    if (blockEnd == 0) {
                        blockEnd = readBlock();
                        if (blockEnd <= 0) {
                            break;
                        }
                        blockIndex = 0;
                    }
                    blockEnd--;
                    datum += (this.blockBuffer[blockIndex] & 255) << bitIndex;
                    blockIndex++;
                    bitIndex += 8;
                } else {
                    // Take the low codeSize bits as the next code, then drop them from datum.
                    int code = datum & codeMask;
                    datum >>= codeSize;
                    bitIndex -= codeSize;
                    // A code above freeIndex is not defined yet, so decoding stops there, as it
                    // does at the end code.
                    if (code > freeIndex || code == endOfInformation) {
                        break;
                    }
                    // The clear code resets the code width and the dictionary fill point, and the
                    // next code is emitted as a root.
                    if (code == clearCode) {
                        codeSize = dataSize + 1;
                        codeMask = (1 << codeSize) - 1;
                        freeIndex = clearCode + 2;
                        prevCode = -1;
                    } else {
                        // The first code after a clear is a root, so it outputs one byte and
                        // becomes both prevCode and first.
                        if (prevCode == -1) {
                            this.pixelStack[pixelStackTop] = this.suffixTable[code];
                            pixelStackTop++;
                            prevCode = code;
                            first = prevCode;
                        } else {
                            int stackCode = code;
                            int inCode = code;
                            // A code equal to freeIndex names the entry being built right now: its
                            // string is prevCode's string plus that string's first byte, so first
                            // is pushed and prevCode is expanded instead.
                            if (stackCode == freeIndex) {
                                this.pixelStack[pixelStackTop] = (byte) first;
                                pixelStackTop++;
                                stackCode = prevCode;
                            }
                            // Walk the prefix chain, pushing suffixes, until a code at or below
                            // clearCode is reached; the string ends up reversed on the stack.
                            while (stackCode > clearCode) {
                                this.pixelStack[pixelStackTop] = this.suffixTable[stackCode];
                                stackCode = this.prefixTable[stackCode];
                                pixelStackTop++;
                            }
                            byte[] suffixes = this.suffixTable;
                            // first becomes the first byte of the expanded string, which is also
                            // the suffix of the new dictionary entry.
                            first = suffixes[stackCode] & 255;
                            if (freeIndex >= 4096) {
                                break;
                            }
                            this.pixelStack[pixelStackTop] = (byte) first;
                            pixelStackTop++;
                            this.prefixTable[freeIndex] = (short) prevCode;
                            suffixes[freeIndex] = (byte) first;
                            freeIndex++;
                            // Widen codes when the next free entry needs one more bit: with
                            // codeSize 9 and mask 511, freeIndex reaching 512 gives codeSize 10
                            // and mask 511 + 512 = 1023. Widening stops at 12 bits.
                            if ((freeIndex & codeMask) == 0 && freeIndex < 4096) {
                                codeSize++;
                                codeMask += freeIndex;
                            }
                            prevCode = inCode;
                        }
                        // Pop the top byte as the next output pixel; the rest of the string drains
                        // through the else branch.
                        pixelStackTop--;
                        dst[pixelIndex] = this.pixelStack[pixelStackTop];
                        decodedCount++;
                        pixelIndex++;
                    }
                }
            } else {
                pixelStackTop--;
                dst[pixelIndex] = this.pixelStack[pixelStackTop];
                decodedCount++;
                pixelIndex++;
            }
        }
        // Pixels the data did not reach are filled with index 0.
        for (int i2 = pixelIndex; i2 < pixelCount; i2++) {
            dst[i2] = 0;
        }
    }

    protected boolean hasError() {
        return this.status != 0;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Clears status, counters, the frame list and the global table before each parse in readBytes.
     */
    protected void resetState() {
        this.status = 0;
        this.frameCount = 0;
        this.currentIndex = -1;
        this.frames = new ArrayList();
        this.globalColorTable = null;
    }

    /**
     * Reads one unsigned byte (0 to 255); past the end of the buffer it sets status 1 and returns
     * 0, so callers keep going and check hasError later.
     */
    protected int readByte() {
        try {
            return this.dataBuffer.get() & 255;
        } catch (Exception e) {
            this.status = 1;
            return 0;
        }
    }

    /**
     * Copies the whole stream into memory, parses it with readBytes, closes the stream and returns
     * the status. A null stream gives status 2, and an IOException while reading skips parsing and
     * returns the status unchanged.
     */
    public int readStream(InputStream is, int contentLength) {
        if (is != null) {
            try {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength > 0 ? 4096 + contentLength : 4096)) {
                    int size = is.available();
                    // The chunk size follows available() when it is from 1024 bytes up to just
                    // under 16 MiB; other values fall back to 16777216, so an available() of 500
                    // gives a 16 MiB chunk.
                    if (size < 1024 || size >= 16777216) {
                        size = 16777216;
                    }
                    byte[] abyte = new byte[size];
                    while (true) {
                        // Stop at the first read that returns 0 or -1, then parse everything
                        // collected.
                        int n = is.read(abyte, 0, size);
                        if (n > 0) {
                            buffer.write(abyte, 0, n);
                            continue;
                        }
                        buffer.flush();
                        readBytes(buffer.toByteArray());
                        break;
                    }
                }
            } catch (IOException e) {
                // 읽기 실패 시 현재 상태를 그대로 반환
            } catch (Throwable th) {
                // Other errors still close the stream before being rethrown.
                try {
                    is.close();
                } catch (Exception e2) {
                }
                throw th;
            }
            try {
                is.close();
            } catch (Exception e3) {
            }
        } else {
            this.status = 2;
        }
        return this.status;
    }

    /**
     * Parses a GIF already in memory and returns the status. The buffer is little-endian because
     * GIF stores 16-bit fields low byte first. A null array gives status 2, a header error skips
     * the contents, and any runtime exception or OutOfMemoryError also ends as status 2.
     */
    public int readBytes(byte[] data) {
        try {
            resetState();
            if (data != null) {
                ByteBuffer wrap = ByteBuffer.wrap(data);
                this.dataBuffer = wrap;
                wrap.rewind();
                this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                readHeader();
                if (!hasError()) {
                    readContents();
                    if (this.frameCount < 0) {
                        this.status = 1;
                    }
                }
            } else {
                this.status = 2;
            }
        } catch (Exception | OutOfMemoryError e) {
            // A screen too large to allocate for is as uncertain as a damaged file.
            this.status = 2;
        }
        return this.status;
    }

    /**
     * Reads an image descriptor that follows code 44: position, size and a packed byte, then an
     * optional local color table, then decodes and skips the image data. The frame is added and
     * counted only if none of these steps set an error.
     */
    protected void readFrame() {
        // An image with no graphic control extension before it still gets a frame.
        if (this.currentFrame == null) {
            this.currentFrame = new GifFrame();
        }
        this.currentFrame.left = readShort();
        this.currentFrame.top = readShort();
        this.currentFrame.frameWidth    = readShort();
        this.currentFrame.frameHeight   = readShort();

        int packed = readByte();
        // Bit 7 of the packed byte flags a local color table and bit 6 interlacing.
        this.hasLocalColorTable  = (packed & 128) != 0;
        // The local table holds 2^(n+1) colors for the low three bits n; n of 7 gives 256.
        this.localColorTableSize = (int) Math.pow(2.0d, (double) ((packed & 7) + 1));
        GifFrame gifFrame = this.currentFrame;
        gifFrame.interlace = (packed & 64) != 0;
        if (this.hasLocalColorTable) {
            gifFrame.localColorTable = readColorTable(this.localColorTableSize);
        } else {
            gifFrame.localColorTable = null;
        }
        // Record where the LZW data starts, for decodeFrame calls that pass this frame.
        this.currentFrame.bufferFrameStart = this.dataBuffer.position();
        // A null frame makes decoding continue from the current position and use the logical
        // screen size.
        decodeFrame(null, this.indexedPixels);
        // Read sub-blocks from the current position up to a zero size byte, so the next block code
        // is read at the right offset.
        skipBlocks();
        if (!hasError()) {
            this.frameCount++;
            ArrayList arrayList = this.frames;
            GifFrame gifFrame2 = this.currentFrame;
            arrayList.add(gifFrame2);
        }
    }

    /**
     * Reads a sub-block: a size byte, then that many bytes into blockBuffer. Returns the count
     * read, which is 0 for the terminator and also when the bytes run out, in which case status
     * becomes 1; blockSize keeps the size byte for callers that test it.
     */
    protected int readBlock() {
        this.blockSize = readByte();
        int n = 0;
        if (this.blockSize > 0) {
            try {
                while (n < this.blockSize) {
                    int count = this.blockSize - n;
                    this.dataBuffer.get(this.blockBuffer, n, count);
                    n += count;
                }
            } catch (Exception e) {
                this.status = 1;
            }
        }
        return n;
    }

    /**
     * Reads ncolors RGB triples into opaque ARGB ints. The result always has 256 entries, so any
     * 8-bit index is in range and unused entries stay 0. If the buffer is too short it sets status
     * 1 and returns null.
     */
    protected int[] readColorTable(int ncolors) {
        int nbytes = ncolors * 3;
        byte[] tab = new byte[nbytes];
        int[] result = null;
        try {
            this.dataBuffer.get(tab);
            result = new int[256];
            int j = 0;
            for (int i = 0; i < ncolors; i++) {
                int i2 = j + 1;
                int r = tab[j] & 255;
                int i3 = i2 + 1;
                int g = tab[i2] & 255;
                int j2 = i3 + 1;
                int b = tab[i3] & 255;
                j = j2;
                // Example: bytes 255, 0, 128 give 0xFF000000 | 0xFF0000 | 0x80 = 0xFFFF0080.
                result[i] = -16777216 | (r << 16) | (g << 8) | b;
            }
        } catch (BufferUnderflowException e) {
            this.status = 1;
        }
        return result;
    }

    /**
     * Dispatches on block codes: 33 introduces an extension, 44 an image and 59 the trailer;
     * anything else sets status 1. The loop ends at the trailer, on error, or once two frames are
     * counted, since two frames already decide the answer.
     */
    protected void readContents() {
        boolean done = false;
        while (!done && !hasError() && getFrameCount() < 2) {
            int code = readByte();
            if (code != 33) {
                if (code != 44) {
                    if (code != 59) {
                        this.status = 1;
                    } else {
                        done = true;
                    }
                } else {
                    readFrame();
                }
            } else {
                // Extension labels: 1 plain text, 249 graphic control, 254 comment and 255
                // application. All but graphic control and a NETSCAPE2.0 application block are
                // skipped by their sub-blocks.
                code = readByte();
                if (code != 1) {
                    if (code != 249) {
                        if (code != 254) {
                            if (code != 255) {
                                skipBlocks();
                            } else {
                                // The first sub-block of an application extension holds its
                                // 11-byte identifier.
                                readBlock();
                                StringBuilder appInfo = new StringBuilder();
                                for (int i = 0; i < 11; i++) {
                                    appInfo.append((char) this.blockBuffer[i]);
                                }
                                if (appInfo.toString().equals("NETSCAPE2.0")) {
                                    readNetscapeExtension();
                                } else {
                                    skipBlocks();
                                }
                            }
                        } else {
                            skipBlocks();
                        }
                    } else {
                        // Each graphic control extension starts a new frame, so its values go to
                        // the image that follows.
                        this.currentFrame = new GifFrame();
                        readGraphicControl();
                    }
                } else {
                    skipBlocks();
                }
            }
        }
    }

    /**
     * Reads the graphic control block: size byte, packed flags, delay and transparent index, then
     * the zero terminator. Disposal is bits 2 to 4 of the packed byte, with 0 stored as 1, and bit
     * 0 flags transparency. The delay is given in hundredths of a second and multiplied by 10, so
     * 5 becomes 50.
     */
    protected void readGraphicControl() {
        readByte();
        int packed = readByte();
        GifFrame gifFrame = this.currentFrame;
        int i = (packed & 28) >> 2;
        gifFrame.disposal = i;
        if (i == 0) {
            gifFrame.disposal = 1;
        }
        this.currentFrame.hasTransparency = (packed & 1) != 0;
        this.currentFrame.delay = readShort() * 10;
        this.currentFrame.transparentIndex = readByte();
        readByte();
    }

    /**
     * Reads the 6-byte signature and requires only its first three characters to be GIF, then the
     * logical screen and, if flagged, the global color table; bgColor is the table entry at
     * bgColorIndex.
     */
    protected void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        if (!id.toString().startsWith("GIF")) {
            this.status = 1;
            return;
        }
        readLogicalScreen();
        if (this.hasGlobalColorTable && !hasError()) {
            this.globalColorTable = readColorTable(this.globalColorTableSize);
            this.bgColor = this.globalColorTable[this.bgColorIndex];
        }
    }

    /**
     * Reads width, height, packed flags, background index and aspect byte. The table size is 2 <<
     * n for the low three bits n, so n of 2 gives 8 colors. Buffers and two RGB_565 bitmaps of
     * width * height are allocated here; Bitmap.createBitmap throws for a zero size, which
     * readBytes turns into status 2.
     */
    protected void readLogicalScreen() {
        this.width = readShort();
        this.height = readShort();
        int packed = readByte();
        this.hasGlobalColorTable = (packed & 128) != 0;
        this.globalColorTableSize = 2 << (packed & 7);
        this.bgColorIndex = readByte();
        this.pixelAspect = readByte();
        this.indexedPixels = new byte[(this.width * this.height)];
        this.pixels = new int[(this.width * this.height)];
        this.prevPixels = new int[(this.width * this.height)];
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
        this.backBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);

    }

    /**
     * Reads NETSCAPE2.0 sub-blocks until a zero-size one or an error. A sub-block whose first byte
     * is 1 carries the loop count as a little-endian 16-bit value, so bytes 1, 3, 0 give loopCount
     * 3.
     */
    protected void readNetscapeExtension() {
        do {
            readBlock();
            byte[] block = this.blockBuffer;
            if (block[0] == 1) {
                this.loopCount = ((block[2] & 255) << 8) | (block[1] & 255);
            }
            if (this.blockSize <= 0) {
                return;
            }
        } while (!hasError());
    }

    /**
     * Uses the little-endian order set in readBytes; past the end getShort throws
     * BufferUnderflowException, which is not caught here and ends in readBytes as status 2.
     */
    protected int readShort() {
        return this.dataBuffer.getShort();
    }

    /**
     * Reads and discards sub-blocks until a zero size byte or an error.
     */
    protected void skipBlocks() {
        do {
            readBlock();
            if (this.blockSize <= 0) {
                return;
            }
        } while (!hasError());
    }

    /** True when the file decodes as an image. */
    public static boolean isValidImage(Context ctx, String filePath) {
        // Delegates to app.remote.ViewUtils with the path only; ctx is not passed on.
        return app.remote.ViewUtils.isValidImage(filePath);
    }
}
