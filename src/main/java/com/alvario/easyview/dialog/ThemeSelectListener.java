/*
 * Handles a pick from the voice/theme selector in ReaderSettingsDialog: it maps the index to a
 * ColorIndex, stores it, reloads, and rewrites the label from the stored code.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.ViewUtils;
import app.settings3.ColorIndex;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

class ThemeSelectListener extends ViewUtils.SelectionCallback {
	final ReaderSettingsDialog owner;
	final AppCompatActivity activity;
	final TextView label;
	ThemeSelectListener(final ReaderSettingsDialog owner, final AppCompatActivity activity, final TextView label) {
		this.owner = owner;
		this.activity = activity;
		this.label = label;
	}
    @Override
    public boolean onSelected(final int which) {
    	try {
            // The label is set from the stored value rather than the raw index, and any failure is
            // swallowed while the selection still returns true.
            ColorIndex index = ColorIndex.fromCode(which);
            MyApp.controller.setTtsMenuPos(index);
            MyApp.controller.loadList(activity);
            ViewUtils.setArrayText(activity, label, R.array.default_theme_names, MyApp.controller.getTtsMenuPos().getCode());
    	}catch(Exception e) {}
        return true;
    }
}
