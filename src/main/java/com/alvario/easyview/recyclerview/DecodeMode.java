package com.alvario.easyview.recyclerview;

/**
 * What one row of a book's contents list (ReaderListController) holds: the path of the entry it
 * opens, the depth it was listed at, and its kind (0: a top-level entry, 1: an entry under
 * another).
 */
public class DecodeMode {
    public final String path;
    public final int depth;
    public int kind = 0;

    public DecodeMode(String path, int depth) {
        this.path = path;
        this.depth = depth;
    }
}
