/*
 * Task listener that only holds its image viewer; nothing is overridden.
 */
package com.alvario.easyview;

import app.dropbox.FileTaskManager;

class ImageSession extends FileTaskManager.TaskListener {
	private final actViewImage owner;

	ImageSession(actViewImage owner) {
		this.owner = owner;
	}
}
