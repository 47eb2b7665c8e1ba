/*
 * Relays the four outcomes of a ColorPickerDialog to the owning panel's Callback as icon events:
 * reset, a chosen path, cleared, or cancelled. Each handler fetches the callback when it is
 * called, skips it when null, and swallows anything it throws.
 */
package app.settings;

import com.alvario.easyview.dialog.ColorPickerDialog;

class PanelListener extends ColorPickerDialog.ColorCallback {

	final SettingsPanel4 panel;
	
	PanelListener (SettingsPanel4 p4) {
		this.panel = p4;
	}

	@Override
	public void onReset () {
		try {
			if (panel.getCallback() != null) {
				panel.getCallback().onIconReset();
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onColorChanged (String path) {
		try {
			if (panel.getCallback() != null) {
				panel.getCallback().onIconPathSelected(path);
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onSelected () {
		try {
			if (panel.getCallback() != null) {
				panel.getCallback().onIconCleared();
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onDismissed () {
		try {
			if (panel.getCallback() != null) {
				panel.getCallback().onIconCancelled();
			}
		} catch (Exception ignored) {
			
		}
	}
	
}
