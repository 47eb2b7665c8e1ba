/*
 * Builds a two-page tabbed dialog from dialog_tabbed. A TabSwitcher links the tab layout to a
 * settings page and an info page, with the settings page selected, and a TextViewSettingsPage
 * fills the content view. At construction and on each show, selectTabAsync is called with -1 and
 * the page is refreshed, with any exception swallowed.
 */
package com.alvario.easyview.dialog;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.TextViewSettingsPage;
import app.viewer.TabSwitcher;

import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Tabbed dialog
 */
public class TabbedDialog2 extends TaskBaseDialog {


	public TabbedDialog2(AppCompatActivity activity, boolean applyStatusBar, final TextViewSettingsPage.TextLayoutListener ttsinfo) {
		super(activity, R.layout.dialog_tabbed, true);

		// Create settings panel
		final TextViewSettingsPage page = new TextViewSettingsPage(activity, applyStatusBar, contentView, ttsinfo);

		// Set up window
		this.setupWindow(activity);

		// Set up tab switcher
		final TabSwitcher tabs = new TabSwitcher();
		tabs.attachTabLayout((TabLayout) contentView.findViewById(R.id.tabLayout));
		// The settings page is added and selected before the info page is added.
		tabs.addPageAndSelect((ViewGroup) contentView.findViewById(R.id.pageSettings), true);
		tabs.addPage((ViewGroup) contentView.findViewById(R.id.pageInfo));

		// Set up dialog listener
		setDialogListener(new BaseDialog.DialogCallback() {
			@Override
			public void onShown() {
				try {
					tabs.selectTabAsync(activity, -1);
					page.refreshAll(activity);
				} catch (Exception ignored) {
				}
			}
		});
		try {
			tabs.selectTabAsync(activity, -1);
			page.refreshAll(activity);
		} catch (Exception ignored) {
		}
	}
}
