/*
 * Loads text stored as Android assets in two ways. One copies pairs of little-endian bytes
 * straight into chars; the other has TextDecoder detect the encoding and decode the bytes.
 * decodeAssetInto runs the decoding path, and splitAssetLines and readAssetText wrap it. Failures
 * show up as false, null or an empty string rather than as exceptions.
 */
package app.catalog;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;
import app.charset.TextDecoder;
import app.charset.TextEncoding;
import app.prefs.StreamWrapper;
import app.remote.ViewUtils;

public abstract class AssetText {
    /**
     * Fills dest from index zero until dest is full or fewer than two bytes remain, so a trailing
     * odd byte is dropped. For example, bytes 0x41 0x00 give 65, which is 'A', and bytes 0x00 0x04
     * give 1024. Returns true whether the asset is shorter or longer than dest. A zero-length dest
     * with a non-empty asset throws inside the loop and yields false.
     */
    public static boolean readAssetChars(Context ctx, String assetPath, char[] dest) {
        if (ctx == null) {
            return false;
        }
        try {
            try (InputStream is = ctx.getAssets().open(assetPath);
                 BufferedInputStream bis = new BufferedInputStream(is, 65536)) {
                int i = 0;
                byte[] buf = new byte[2];
                // Each char is stored as two little-endian bytes
                while (bis.read(buf, 0, 2) >= 2) {
                    int low = buf[0] & 0xFF;
                    int high = (buf[1] & 0xFF) * 256;
                    dest[i] = (char) (low + high);

                    i++;
                    if (i >= dest.length) {
                        break;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Reads the whole asset into a byte array, detects its encoding and stores the decoded chars
     * in sb. A null byte array, an undetermined encoding (ttAuto) or a null decode result each
     * close the stream and return false.
     */
    public static boolean decodeAssetInto(Context ctx, String assetPath, TextBuilder sb) {
        try {
            if (ctx == null || sb == null) {
                return false;
            }
            sb.reset();
            new ByteBuffer();
            InputStream is = ctx.getAssets().open(assetPath);
            if (is == null) {
                if (is != null) {
                    is.close();
                }
                return false;
            }
            try {
                byte[] bytes = StreamWrapper.toByteArray(is);
                if (bytes == null) {
                    is.close();
                    return false;
                }
                TextEncoding encoding = TextDecoder.detectEncoding(bytes, 8192);
                if (encoding == TextEncoding.ttAuto) {
                    is.close();
                    return false;
                }
                char[] chars = TextDecoder.decodeAll(ctx, bytes, TextEncoding.toName(encoding));
                if (chars == null) {
                    is.close();
                    return false;
                }
                sb.setChars(chars);
                is.close();
                return true;
            } catch (Throwable th) {
                try {
                    is.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when ctx is null or decoding fails, so callers must check the result before
     * iterating.
     */
    public static List splitAssetLines(Context ctx, String assetPath) {
        if (ctx == null) {
            return null;
        }
        try {
            TextBuilder builder = new TextBuilder();
            if (!decodeAssetInto(ctx, assetPath, builder)) {
                return null;
            }
            return ViewUtils.splitLines(builder.asString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty string means either failure or an empty asset; callers cannot tell which.
     */
    public static String readAssetText(Context ctx, String assetPath) {
        if (ctx == null) {
            return "";
        }
        TextBuilder builder = new TextBuilder();
        if (!decodeAssetInto(ctx, assetPath, builder)) {
            return "";
        }
        return builder.asString();
    }


    /**
     * Reads the whole asset two little-endian bytes per char, like readAssetChars, but grows a
     * TextBuilder instead of filling a caller's array. An odd trailing byte is dropped, and any
     * exception returns null.
     */
    public static char[] loadAssetChars(Context ctx, String assetPath) {
        if (ctx == null) {
            return null;
        }
        try {
            try (InputStream is = ctx.getAssets().open(assetPath);
                 BufferedInputStream bis = new BufferedInputStream(is, 65536)) {
                TextBuilder builder = new TextBuilder();
                byte[] buf = new byte[2];
                // Each char is stored as two little-endian bytes
                while (bis.read(buf, 0, 2) >= 2) {
                    int low = buf[0] & 0xFF;
                    int high = (buf[1] & 0xFF) * 256;
                    builder.appendChar((char) (low + high));
                }
                return builder.toCharArray();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
