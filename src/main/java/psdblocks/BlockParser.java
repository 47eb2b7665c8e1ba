package psdblocks;

import java.io.IOException;

import psdfile.PsdInputStream;

/**
 * Reads the data of one additional-information block of a layer; the reader skips whatever of the
 * block's length is left unread.
 */
public interface BlockParser {
    void parse(PsdInputStream stream, int length) throws IOException;
}
