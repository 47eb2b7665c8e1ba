/*
 * Task listener that only keeps a reference to the FileListAdapter it was made for; it overrides
 * no callback.
 */
package com.alvario.easyview.recyclerview;

import app.dropbox.FileTaskManager;

class EmptyTarget extends FileTaskManager.TaskListener {
    final FileListAdapter adapter;

    EmptyTarget(FileListAdapter fileListAdapter) {
        this.adapter = fileListAdapter;
    }
}
