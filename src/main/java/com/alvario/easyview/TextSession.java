/*
 * Task listener that only holds its text viewer; nothing is overridden.
 */
package com.alvario.easyview;

import app.dropbox.FileTaskManager;

class TextSession extends FileTaskManager.TaskListener {
	private final actViewText owner;

	TextSession(actViewText owner) {
		this.owner = owner;
	}
}
