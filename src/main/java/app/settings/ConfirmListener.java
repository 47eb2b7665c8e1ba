/*
 * On confirming the file-name format dialog, refreshes the controller's panels and search view,
 * ignoring any failure, then returns the base class's confirm result.
 */
package app.settings;

import com.alvario.easyview.dialog.FileNameFormatDialog;

class ConfirmListener extends FileNameFormatDialog.ConfirmListener {

	final FindController controller;
	
	ConfirmListener(FindController controller)
	{
		this.controller = controller;
	}

	@Override
	public boolean onConfirm()
	{
	try {
		controller.onPanelsReady();
		FindController.refreshSearchView(controller);
	} catch (Exception ignored) {}
		return super.onConfirm();
	}
}
