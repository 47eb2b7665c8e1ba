package com.alvario.easyview.recyclerview;

/**
 * What one row of a book's contents list (ReaderListController) holds: a PathItem (the path of
 * the entry it opens, shown through the row layout its view type names) and its kind (0: a
 * top-level entry, 1: an entry under another).
 */
public class DecodeMode extends PathItem {
    public int kind = 0;

    public DecodeMode(String path, int viewType) {
        super(path, viewType);
    }
}
