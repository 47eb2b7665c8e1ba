/*
 * Task listener that discards its activity argument and overrides nothing from its base.
 */
package com.alvario.easyview;

import app.dropbox.FileTaskManager;

class PlaceholderListener extends FileTaskManager.TaskListener {
    PlaceholderListener(actMain activity) {
    }
}
