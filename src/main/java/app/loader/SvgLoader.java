package app.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.aomedia.avif.android.AvifDecoder;

import app.catalog.SafFileUtils;
import app.drawable.SvgDrawable;
import app.remote.ContextHolder;

/**
 * Reads an AVIF file into a drawable.
 */
public final class SvgLoader {

    private SvgLoader() {
    }

    public static SvgDrawable loadDrawable(String path) throws IOException {
        byte[] data;
        try (InputStream in = SafFileUtils.openInputStream2(ContextHolder.getContext(), path)) {
            if (in == null) throw new IOException("cannot open " + path);
            data = in.readAllBytes();
        }
        AvifDecoder decoder = AvifDecoder.create(ByteBuffer.wrap(data));
        if (decoder == null) throw new IOException("not an AVIF image: " + path);
        return new SvgDrawable(decoder);
    }
}
