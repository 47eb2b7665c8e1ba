/*
 * Asks an ordered list of image header parsers for an orientation or an image type, reading from a
 * file-descriptor rewinder, an input stream or a byte buffer. Each public entry wraps its source
 * in a small callback, g_2 for orientation or h_2 for type, and passes it to d or h. Those two try
 * the parsers in list order and return the first answer that is not the unknown value, -1 or
 * ImageType.UNKNOWN. The source is rewound after every parser (descriptor rewound, stream reset to
 * its mark, buffer rewound), so each parser reads from the start. A null stream or buffer, or an
 * empty parser list, yields the unknown value.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Utility classes for interacting with {@link com.bumptech.glide.load.ImageHeaderParser}s.
 */
public abstract class ImageHeaderParserUtils {
    /**
     * Runs one parser for an orientation; a return of -1 means that parser had no answer and the
     * next one is tried.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Runs one parser for an image type; UNKNOWN means no answer and the next parser is tried.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * @see ImageHeaderParser#getOrientation(InputStream, ArrayPool)
     */
    public static int a(final List list, final ParcelFileDescriptorRewinder rewinder,
                        final ArrayPool options) throws IOException {
        // Each parser gets a fresh buffered stream over the rewound descriptor. The stream is
        // released and the descriptor rewound on both the success path and the throw path, so the
        // next parser, or the caller, starts from the beginning.
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream stream = null;
                int orientation;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);

                    orientation = parser.getOrientation(stream, options);
                } catch (Throwable th) {
                    if (stream != null) {
                        stream.release();
                    }
                    rewinder.rewindAndGet();
                    // The exception is rethrown, and d does not catch it, so a failing parser ends
                    // the whole search.
                    throw th;
                }
                stream.release();
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * @see ImageHeaderParser#getOrientation(InputStream, ArrayPool)
     */
    public static int b(List list, InputStream inputStream, ArrayPool options) throws IOException {
        // A null stream returns -1 without consulting any parser.
        if (inputStream == null) {
            return -1;
        }

        final ArrayPool finalOptions = options;
        // Streams without mark support are wrapped in a RecyclableBufferedInputStream so that the
        // mark below and each later reset work.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, options);
        }
        final InputStream finalInputStream = inputStream;
        final InputStream is = inputStream;
        // 5 MB read limit
        is.mark(5242880);

        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.getOrientation(finalInputStream, finalOptions);
                    return orientation;
                } finally {
                    // Resetting to the mark after every parser lets the next one read the same
                    // header bytes. Per the InputStream contract, reset may throw if a parser read
                    // past the mark limit, and that IOException ends the search.
                    is.reset();
                }

            }
        });
    }

    /**
     * @see ImageHeaderParser#getOrientation(ByteBuffer, ArrayPool)
     */
    public static int c(List list, final ByteBuffer buffer, final ArrayPool options)
            throws IOException {
        // A null buffer returns -1 without consulting any parser.
        if (buffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.getOrientation(buffer, options);
                    return orientation;
                } finally {
                    // The buffer is rewound even when the parser throws, so the next parser or the
                    // caller sees it from the start.
                    ByteBufferUtil.rewind(buffer);
                }

            }
        });
    }

    /**
     * Tries parsers in list order and returns the first result that is not -1. For example,
     * parsers answering -1, 6 and 3 yield 6, and the third is never called. An empty list, or one
     * where every parser answers -1, returns -1.
     */
    private static int d(List parsers, g_2 operation) throws IOException {
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = (ImageHeaderParser) parsers.get(i);
            int result = operation.a(parser);
            if (result != -1) {
                return result;
            }
        }

        return -1;
    }

    /**
     * @see ImageHeaderParser#getType(InputStream)
     */
    public static ImageHeaderParser.ImageType e(final List parsers,
                                                final ParcelFileDescriptorRewinder rewinder, final ArrayPool options) throws IOException {
        // Same descriptor handling as the orientation version, asking each parser for an image
        // type instead.
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream stream = null;
                ImageHeaderParser.ImageType type;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);

                    type = parser.getType(stream);
                } catch (Throwable th) {
                    if (stream != null) {
                        stream.release();
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                stream.release();
                rewinder.rewindAndGet();
                return type;
            }
        });
    }

    /**
     * @see ImageHeaderParser#getType(InputStream)
     */
    public static ImageHeaderParser.ImageType f(List parsers, InputStream inputStream, ArrayPool options)
            throws IOException {
        // A null stream returns UNKNOWN without consulting any parser.
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // Wrapped for the same mark and reset support as in the orientation stream version.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, options);
        }
        final InputStream finalInputStream = inputStream;
        final InputStream is = inputStream;
        // 5 MB read limit
        is.mark(5242880);

        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.getType(finalInputStream);
                    return type;
                } finally {
                    // Each parser's read is undone by resetting to the mark, even when the parser
                    // throws.
                    is.reset();
                }

            }
        });
    }

    /**
     * @see ImageHeaderParser#getType(ByteBuffer)
     */
    public static ImageHeaderParser.ImageType g(List parsers, final ByteBuffer buffer)
            throws IOException {
        // A null buffer returns UNKNOWN; unlike the other entries, this one takes no ArrayPool.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.getType(buffer);
                    return type;
                } finally {
                    ByteBufferUtil.rewind(buffer);
                }

            }
        });
    }

    /**
     * Tries parsers in list order and returns the first type other than UNKNOWN. An empty list, or
     * all parsers answering UNKNOWN, yields UNKNOWN; an exception from any parser propagates at
     * once.
     */
    private static ImageHeaderParser.ImageType h(List list, h_2 operation) throws IOException {
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            ImageHeaderParser parser = (ImageHeaderParser) list.get(i);
            ImageHeaderParser.ImageType result = operation.a(parser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
