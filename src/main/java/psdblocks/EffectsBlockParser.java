package psdblocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import psdfile.PsdInputStream;

/**
 * "lrFX": the layer effects, a version, a count, then per effect "8BIM", its key, and its data
 * led by its size.
 */
public class EffectsBlockParser implements BlockParser {

    private final EffectsBlockHandler handler;

    public EffectsBlockParser(EffectsBlockHandler handler) {
        this.handler = handler;
    }

    @Override
    public void parse(PsdInputStream stream, int length) throws IOException {
        long end = stream.getPosition() + length;
        stream.readShort();
        int count = stream.readShort();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < count && stream.getPosition() + 12 <= end; i++) {
            if (!"8BIM".equals(stream.readKey())) {
                break;
            }
            keys.add(stream.readKey());
            stream.skipFully(stream.readInt());
        }
        handler.entriesLoaded(keys);
    }
}
