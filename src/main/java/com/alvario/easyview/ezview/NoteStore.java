package com.alvario.easyview.ezview;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes taken on the open text (positions with their text). Closing it drops the notes of the
 * book that was read; reset starts an empty, open store for the next one.
 */
public class NoteStore {

    public boolean closed;

    private final List<String> notes = new ArrayList<>();

    public void close() {
        notes.clear();
        closed = true;
    }

    public void reset() {
        notes.clear();
        closed = false;
    }
}
