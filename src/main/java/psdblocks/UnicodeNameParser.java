package psdblocks;

import java.io.IOException;

import psdfile.PsdInputStream;

/**
 * "luni": the layer's name in full Unicode.
 */
public class UnicodeNameParser implements BlockParser {

    private final UnicodeNameHandler handler;

    public UnicodeNameParser(UnicodeNameHandler handler) {
        this.handler = handler;
    }

    @Override
    public void parse(PsdInputStream stream, int length) throws IOException {
        handler.unicodeNameLoaded(stream.readUnicodeString());
    }
}
