package resource.transform;

import java.nio.ByteBuffer;

import load.Options;

import engine.Resource;

import drawable.BitmapHoldingDrawable;

import util.ByteBufferUtil;

import app.resource.ByteArrayResource;

/**
 * Copies the drawable's buffer into a byte array. The resource must hold a BitmapHoldingDrawable,
 * or the cast throws.
 */
public class GifBufferTransformer implements Transcoder {
    @Override
    public Resource transcode(Resource resource, Options options) {
        ByteBuffer buffer = ((BitmapHoldingDrawable) resource.get()).getBuffer();
        return new ByteArrayResource(ByteBufferUtil.toBytes(buffer));
    }
}
