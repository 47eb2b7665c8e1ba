/*
 * Builds a tabbed settings dialog: six panels are created on their tab views in the constructor
 * and refreshed there, then each show attaches the tab bar, adds the pages once, reselects the
 * last tab, applies light-background colours, wires buttons and refreshes the panels again. The
 * selected tab index lives in a static field, so it outlives one dialog and is reused by the next
 * one shown. Dismissal refreshes the activity window. Each step of the show handling sits in its
 * own try block so a failure in one does not stop the rest.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.settings.BaseSettingsView;
import app.settings.OptionsPanel;
import app.settings.PreferencesPanel;
import app.settings.RotationPanel;
import app.settings.ScaleSettingsPanel;
import app.settings.SettingsPanel2;
import app.settings.SettingsPanel5;
import app.settings3.AppMessage;
import app.remote.ViewUtils;
import app.viewer.TabSwitcher;

public class ThemeTabDialog extends TaskBaseDialog
{
	/**
	 * Per-dialog tab state; the isEmpty check in onShown relies on it persisting between shows of
	 * the same dialog.
	 */
	private final TabSwitcher _tabHelper = new TabSwitcher();
	
	/**
	 * Static, so shared by all instances; it is -1 until a tab is selected and is passed as-is to
	 * selectTabAsync on the first show.
	 */
	private static int currentTab = -1;
	public ThemeTabDialog(final AppCompatActivity activity,
						  final boolean darkMode,
						  final Action action,
						  final OptionsPanel.Listener optionsListener,
						  final RotationPanel.RotationListener rotationListener,
						  final SettingsPanel5.Listener settingsListener,
						  final ScaleSettingsPanel.ScaleListener scaleListener,
						  final SettingsPanel2.Listener settingsListener2,
						  final PreferencesPanel.PreferencesListener preferencesListener)
	{
		super(activity, R.layout.dialog_tabs, true);
		
		final OptionsPanel optionsPanel = new OptionsPanel(activity, darkMode, this.contentView.findViewById(R.id.buttonsTab), optionsListener);
		final RotationPanel rotationPanel = new RotationPanel(activity, darkMode, this.contentView.findViewById(R.id.rotationTab), rotationListener);
		final SettingsPanel5 settingsPanel = new SettingsPanel5(activity, darkMode, this.contentView.findViewById(R.id.settingsTab), settingsListener);
		final ScaleSettingsPanel scalePanel = new ScaleSettingsPanel(activity, darkMode, this.contentView.findViewById(R.id.scaleTab), scaleListener);
		final SettingsPanel2 settingsPanel2 = new SettingsPanel2(activity, darkMode, this.contentView.findViewById(R.id.voiceTab), settingsListener2);
		final PreferencesPanel preferencesPanel = new PreferencesPanel(activity, darkMode, this.contentView.findViewById(R.id.panelTab), preferencesListener);
		
		setupWindow(activity);
		
		// The same object as settingsPanel2, refreshed through its BaseSettingsView type in the
		// constructor.
		final BaseSettingsView settingsView = settingsPanel2;
		final BaseDialog.DialogCallback tabsCallback = new BaseDialog.DialogCallback()
		{
			// A null action is ignored, and an exception thrown by the action is swallowed.
			private static void runAction(Action myAction, View v)
			{
				if (myAction != null)
				{
					try
					{
						myAction.run();
					}
					catch (Exception ignored) { }
				}
			}
			@Override
			public void onDismissed()
			{
				super.onDismissed();
				// Refreshes the activity window after the base dismiss handling has run.
				MyApp.settings.refreshWindow(activity);
			}
			@Override
			public void onShown()
			{
				getTabHelper(ThemeTabDialog.this).attachTabLayout((TabLayout)contentView.findViewById(R.id.tabLayout));
				
				// Pages are added only on the first show; later shows reuse them, so showing again
				// does not duplicate tabs.
				if(getTabHelper(ThemeTabDialog.this).isEmpty())
				{
					// Only buttonsTab and generalTab become pages, while screenSettingsTab and
					// extraTab are hidden, so two pages are added.
					getTabHelper(ThemeTabDialog.this).addPage((ViewGroup)contentView.findViewById(R.id.buttonsTab)); //options
					
					ViewUtils.hideView(contentView.findViewById(R.id.screenSettingsTab));
					ViewUtils.hideView(contentView.findViewById(R.id.extraTab));
					
					getTabHelper(ThemeTabDialog.this).addPage((ViewGroup) contentView.findViewById(R.id.generalTab));
					
					getTabHelper(ThemeTabDialog.this).selectListener = new TabSwitcher.TabSelectListener()
					{
						@Override
						public void onTabSelected(final int index)
						{
							// Recording the choice in the static field lets the next show of any
							// ThemeTabDialog reopen the same tab.
							setCurrentTab(index);
						}
					};
				}
				
				// Example: if the user last picked the second tab, currentTab is 1 and the dialog
				// reopens on it; before any pick, -1 is passed.
				getTabHelper(ThemeTabDialog.this).selectTabAsync(activity, getCurrentTab());
				
				try
				{
					// In light-background mode the close bar, configure button, content area and
					// each page's title and background are recoloured to white with black text.
					if(MyApp.settings.isWhiteBackground(activity))
					{
						BaseDialog2.attachTo(activity, (ViewGroup)contentView.findViewById(R.id.closeParentLayout), true, true);
						
						ViewUtils.setViewAlpha(contentView.findViewById(R.id.closeParentLayout), 1.0f);
						ViewUtils.setBackgroundColor(contentView.findViewById(R.id.closeParentLayout), Color.parseColor("#FFFFFF"));
						ViewUtils.setTextColor(contentView.findViewById(R.id.configureButton), Color.BLACK);
						ViewUtils.setBackgroundResource(contentView.findViewById(R.id.configureButton), R.drawable.ic_black_bg_variant);
						ViewUtils.setBackgroundColor(contentView.findViewById(R.id.contentLayout), Color.parseColor("#FFFFFF"));
						
						// getPages is cast unchecked to a list of ViewGroup; each page is searched
						// for its pageTitle and pageBackground views.
						for(ViewGroup panel : (java.util.List<ViewGroup>) getTabHelper(ThemeTabDialog.this).getPages())
						{
							ViewUtils.setBackgroundColor(panel, Color.parseColor("#FFFFFF"));
							
							final View labelText = panel.findViewById(R.id.pageTitle);
							ViewUtils.setTextColor(labelText, Color.BLACK);
							final View iconParent = panel.findViewById(R.id.pageBackground);
							ViewUtils.setBackgroundResource(iconParent, R.drawable.ic_black_bg_variant);
						}
					}
				}
				catch (Exception ignored) {}
				
				try
				{
					final TextView closeButton = contentView.findViewById(R.id.configureButton);
					if(closeButton != null)
					{
						// The configure button only runs the caller's Action; the dialog does not
						// close itself here.
						closeButton.setOnClickListener(v -> runAction(action, v));
					}
				}
				catch (Exception ignored) {}
				
				try
				{
					// The font and colour buttons are wired only when the settingButtons container
					// exists in the layout.
					if(contentView.findViewById(R.id.settingButtons) != null)
					{
						final View boldButton = contentView.findViewById(R.id.textBoldButton);
						final View normalButton = contentView.findViewById(R.id.textNormalButton);
						
						// Both font buttons send the same WM_VIEW_OPTION_TEXT_FONT message with an
						// empty argument array.
						if (boldButton != null) { boldButton.setOnClickListener(v -> onTextFontClickOne(v)); }
						if (normalButton != null) { normalButton.setOnClickListener(v -> onTextFontClickTwo(v)); }
					}
				}
				catch (Exception ignored) {}
				try
				{
					if(contentView.findViewById(R.id.settingButtons) != null)
					{
						final View blackButton = contentView.findViewById(R.id.textBlackButton);
						final View whiteButton = contentView.findViewById(R.id.textWhiteButton);
						// Both colour buttons likewise send the same WM_VIEW_OPTION_TEXT_COLOR
						// message.
						if (blackButton != null) { blackButton.setOnClickListener(v -> onTextColorClickOne(v)); }
						if (whiteButton != null) { whiteButton.setOnClickListener(v -> onTextColorClickTwo(v)); }
					}
				}
				catch (Exception ignored) {}
				try
				{
					// Refreshing again on each show lets the panels pick up settings changed while
					// the dialog was hidden.
					optionsPanel.refreshAll(activity);
					rotationPanel.refreshAll(activity);
					settingsPanel.refreshAll(activity);
					scalePanel.refreshAll(activity);
					settingsPanel2.refreshAll(activity);
					preferencesPanel.refreshAll(activity);
				}
				catch (Exception ignored) {}
			}
			private static void onTextFontClickOne(final View v)
			{
				MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_FONT.getValue(), new String[0]);
			}
			private static void onTextFontClickTwo(final View v)
			{
				MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_FONT.getValue(), new String[0]);
			}
			private static void onTextColorClickOne(final View v)
			{
				MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_COLOR.getValue(), new String[0]);
			}
			private static void onTextColorClickTwo(final View v)
			{
				MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_COLOR.getValue(), new String[0]);
			}
		};
		this.setDialogListener(tabsCallback);
		
		// This first refresh runs before the dialog is ever shown, so the panels hold current
		// values from construction.
		try
		{
			optionsPanel.refreshAll(activity);
			rotationPanel.refreshAll(activity);
			settingsPanel.refreshAll(activity);
			scalePanel.refreshAll(activity);
			settingsView.refreshAll(activity);
			preferencesPanel.refreshAll(activity);
		}
		catch (Exception ignored) {}
	}
	
	/**
	 * Static accessors let the anonymous callback reach per-dialog and shared tab state through an
	 * explicit dialog reference.
	 */
	static TabSwitcher getTabHelper(ThemeTabDialog themeTabDialog)
	{
		return themeTabDialog._tabHelper;
	}
	
	static int getCurrentTab()
	{
		return currentTab;
	}
	
	static void setCurrentTab(int index)
	{
		currentTab = index;
	}
}
