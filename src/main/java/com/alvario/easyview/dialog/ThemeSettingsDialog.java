/*
 * Offers three single-choice settings from app settings: file finish action, resume mode and
 * alternate resume mode. Each setting has a row of three TextViews. The middle view shows the
 * current choice's name from a string array, and any of the three opens a picker dialog. Picking
 * an item stores it in MyApp.settings, saves the settings, refreshes that middle label and closes
 * the picker. Show and dismiss events of this dialog are passed on to the optional Callback.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.viewer.ThemeHelper;

import app.settings3.FileFinishAction;
import app.settings3.ResumeMode;

import app.theme.ThemeStyle;

public class ThemeSettingsDialog extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK;

	public abstract static class Callback
	{
		/**
		 * Both hooks default to no-ops, so a caller overrides only the ones it needs.
		 */
		public void onShow() { }
		public void onDismiss() { }
	}

	private final Callback callback;

	public ThemeSettingsDialog(AppCompatActivity host, Callback callback)
	{
		super(host, R.layout.dialog_theme_settings, 0, theme, true, true);

		// set callback.
		this.callback = callback;

		{
			// apply file finish action.
			ViewUtils.setArrayTextById(this.getContentView(), R.id.theme_setting1_2, R.array.file_finish_action_names, MyApp.settings.getFileFinishAction().getCode());

			// get button views.
			TextView btn1 = this.getContentView().findViewById(R.id.theme_setting1_1);
			TextView btn2 = this.getContentView().findViewById(R.id.theme_setting1_2);
			TextView btn3 = this.getContentView().findViewById(R.id.theme_setting1_3);

			if (btn1 != null) btn1.setOnClickListener(this::showColorPicker);
			if (btn2 != null) btn2.setOnClickListener(this::showColorPicker);
			if (btn3 != null) btn3.setOnClickListener(this::showColorPicker);
		}

		{
			// apply alternate resume mode.
			ViewUtils.setArrayTextById(this.getContentView(), R.id.theme_setting3_2, R.array.resume_mode_names, MyApp.settings.getAltResumeMode().getIndex());

			// get button views.
			TextView btn1 = this.getContentView().findViewById(R.id.theme_setting3_1);
			TextView btn2 = this.getContentView().findViewById(R.id.theme_setting3_2);
			TextView btn3 = this.getContentView().findViewById(R.id.theme_setting3_3);

			if (btn1 != null) btn1.setOnClickListener(this::showSetting2Picker);
			if (btn2 != null) btn2.setOnClickListener(this::showSetting2Picker);
			if (btn3 != null) btn3.setOnClickListener(this::showSetting2Picker);
		}

		{
			// apply resume mode.
			ViewUtils.setArrayTextById(this.getContentView(), R.id.theme_setting2_2, R.array.resume_mode_names, MyApp.settings.getResumeMode().getIndex());

			// get button views.
			TextView btn1 = this.getContentView().findViewById(R.id.theme_setting2_1);
			TextView btn2 = this.getContentView().findViewById(R.id.theme_setting2_2);
			TextView btn3 = this.getContentView().findViewById(R.id.theme_setting2_3);

			if (btn1 != null) btn1.setOnClickListener(this::showSetting1Picker);
			if (btn2 != null) btn2.setOnClickListener(this::showSetting1Picker);
			if (btn3 != null) btn3.setOnClickListener(this::showSetting1Picker);
		}

		final ThemeSettingsDialog self = this;
		// Close only dismisses; each setting is already saved when its picker choice is made.
		this.setPositiveButton(R.string.btn_close, ThemeSettingsDialog::dismissDialog)
				.setOnShowListener((dlg) -> self.onShown(dlg))
				.setOnDismissListener((dlg) -> self.onDismissed(dlg))
				.build();
		this.rebuild();
	}

	private static void dismissDialog(DialogInterface dlg, int idx)
	{
		dlg.dismiss();   // close.
	}

	private void onShown(DialogInterface dlg)
	{
		try
		{
			if (this.callback != null)
			{
				this.callback.onShow();
			}
		}
		catch (Exception ignored) { }
	}

	private void onDismissed(DialogInterface dlg)
	{
		try
		{
			if (this.callback != null)
			{
				this.callback.onDismiss();
			}
		}
		catch (java.lang.Exception ignored) { }
	}

	private void applySetting1(Context context, DialogInterface dlg, int idx)
	{
		// idx is the tapped position in resume_mode_names; for example, the second item gives
		// ResumeMode.fromIndex(1).
		MyApp.settings.setResumeMode(ResumeMode.fromIndex(idx));
		MyApp.settings.saveSettings(context);
		// The label is read back from settings, so it shows the stored value.
		ViewUtils.setArrayTextById(getContentView(), R.id.theme_setting2_2,
				R.array.resume_mode_names,
				MyApp.settings.getResumeMode().getIndex());

		// Closes only the picker; this dialog stays open.
		dlg.dismiss();
	}

	private void applySetting2(Context context, DialogInterface dlg, int idx)
	{
		MyApp.settings.setAltResumeMode(ResumeMode.fromIndex(idx));
		MyApp.settings.saveSettings(context);
		ViewUtils.setArrayTextById(getContentView(), R.id.theme_setting3_2,
				R.array.resume_mode_names,
				MyApp.settings.getAltResumeMode().getIndex());

		dlg.dismiss();
	}

	private void applyColor(Context context, DialogInterface dlg, int idx)
	{
		// The tapped position is used directly as a file finish action code.
		MyApp.settings.setFileFinishAction(FileFinishAction.fromCode(idx));
		MyApp.settings.saveSettings(context);
		ViewUtils.setArrayTextById(getContentView(), R.id.theme_setting1_2,
				R.array.file_finish_action_names,
				MyApp.settings.getFileFinishAction().getCode());

		dlg.dismiss();
	}

	private void showSetting1Picker(View view)
	{
		try
		{
			final Context context = this.getActivity();

			// Opens with the current resume mode checked; errors while building or showing are
			// swallowed, and then no picker appears.
			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context)
					.setSingleChoiceItems(R.array.resume_mode_names,
							MyApp.settings.getResumeMode().getIndex(),
							(dlg, idx) -> this.applySetting1(context, dlg, idx));

			// show dialog.
			ThemeHelper.showBuilderDialog(this.getActivity(), builder);
		}
		catch (Exception e) { }
	}

	private void showSetting2Picker(View view)
	{
		try
		{
			final Context context = this.getActivity();

			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context)
					.setSingleChoiceItems(R.array.resume_mode_names,
							MyApp.settings.getAltResumeMode().getIndex(),
							(dlg, idx) -> this.applySetting2(context, dlg, idx));

			// show dialog.
			ThemeHelper.showBuilderDialog(this.getActivity(), builder);
		}
		catch (Exception e) { }
	}

	private void showColorPicker(View view)
	{
		try
		{
			final Context context = this.getActivity();

			// Lists file finish actions with the current code checked; the choice is stored by
			// applyColor.
			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context)
					.setTitle(ViewUtils.getString(context, R.string.label_select_font_color))
					.setSingleChoiceItems(R.array.file_finish_action_names,
							MyApp.settings.getFileFinishAction().getCode(),
							(dlg, idx) -> this.applyColor(context, dlg, idx));

			// show dialog.
			ThemeHelper.showBuilderDialog(this.getActivity(), builder);
		}
		catch (Exception e) { }
	}
}
