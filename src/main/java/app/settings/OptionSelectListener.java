/*
 * Selection handler that turns a chosen index into the show-hidden setting, reapplies the theme,
 * rebuilds the controller's panels and moves the tab bar to match.
 */
package app.settings;

import android.widget.TextView;

import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;

import java.util.List;

class OptionSelectListener extends ViewUtils.SelectionCallback {

	final FindController controller;
	final TextView textView;
	final List list;
	
	OptionSelectListener(FindController controller, TextView textView, List list)
	{
		this.controller = controller;
		this.textView = textView;
		this.list = list;
	}

	@Override
	public boolean onSelected(int index) {
	try {
		// Index 0 turns the setting off; any other index, e.g. 2, turns it on and selects tab 1.
		boolean group = (index != 0);
		MyApp.settings.setShowHidden(group);
		MyApp.settings.applyTheme(controller.getActivity());
		controller.onPanelsReady();
		ViewUtils.updateTabBar(( controller.getActivity()), textView, list, group ? 1 : 0);
	} catch (Exception ignored) {}
		return true;
	}
}
