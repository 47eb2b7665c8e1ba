package resource.transform;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.ByteBufferUtil;

import app.resource.ByteArrayResource;

/**
 * Copies the drawable's buffer into a byte array. The resource must hold a GifDrawable,
 * or the cast throws.
 */
public class GifBufferTransformer implements Transcoder {
    @Override
    public Resource transcode(Resource resource, Options options) {
        ByteBuffer buffer = ((GifDrawable) resource.get()).getBuffer();
        return new ByteArrayResource(ByteBufferUtil.toBytes(buffer));
    }
}
