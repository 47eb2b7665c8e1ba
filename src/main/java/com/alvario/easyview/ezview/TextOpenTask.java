/*
 * Runnable that captures an owner text view, a name, an index, a path, a key and a callback, and
 * passes them unchanged to TEzViewText.runOpenTask when run.
 */
package com.alvario.easyview.ezview;

import app.text.TextCallback;

public final class TextOpenTask implements Runnable {
    public final TEzViewText owner;
    public final String name;
    public final int index;
    public final String path;
    public final String key;
    public final TextCallback callback;
    
    public TextOpenTask(final TEzViewText owner, final String name, final int index, final String path, final String key, final TextCallback callback) {
        this.owner = owner;
        this.name = name;
        this.index = index;
        this.path = path;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Holds nothing but the constructor's arguments, so each run repeats the same open call.
        TEzViewText.runOpenTask(owner, name, index, path, key, callback);
    }
}
