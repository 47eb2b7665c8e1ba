package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

/**
 * Dialog with three switches. Each switch writes its setting and saves as soon as it is clicked,
 * so cancelling does not undo a change that was already made.
 */
public class OptionsDialog2 extends BaseDialog2 {
	public abstract static class Callback {
		public abstract void onConfirmed(OptionsDialog2 dialog, boolean option1, boolean option2, boolean option3);
		public abstract void onCancelled(OptionsDialog2 dialog);
	}

	/**
	 * Passed to the base dialog at construction to pick its colours.
	 */
	private final static ThemeStyle DEFAULT_THEME = ThemeStyle.DARK;

	private boolean option1 = false;
	private boolean option2 = false;
	private boolean option3 = false;
	private final Callback listener;

	public OptionsDialog2(final AppCompatActivity context, final Callback listener) {
		super(context, R.layout.ez_dialog_options_layout, 0, DEFAULT_THEME, true);

		// Start from the stored settings so the switches open in the state last saved.
		option1 = MyApp.settings.getOption1();
		option2 = MyApp.settings.getOption2();
		option3 = MyApp.settings.getOption3();
		this.listener = listener;

		final SwitchCompat switch1 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch1);
		final SwitchCompat switch2 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch2);
		final SwitchCompat switch3 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch3);

		final TextView txt_caption1 = (TextView) getContentView().findViewById(R.id.txt_caption1);
		// The caption in the layout is a template and is run through formatText before it is
		// shown.
		txt_caption1.setText(MyApp.settings.formatText(context, txt_caption1.getText().toString()));

		switch1.setChecked(option1);
		switch2.setChecked(option2);
		switch3.setChecked(option3);

		switch1.setOnClickListener(v -> onFirstOptionToggled(switch1, context, v));
		// The third switch starts disabled, so its click handler only runs if something enables it
		// again.
		switch3.setEnabled(false);
		switch3.setOnClickListener(v -> onThirdOptionToggled(switch3, context, v));
		switch2.setOnClickListener(v -> onSecondOptionToggled(switch2, context, v));

		// Dismissing the dialog also reports onCancelled, so a listener can get onCancelled after
		// onConfirmed.
		setTitleRes(R.string.ez_option).setPositiveButton(R.string.ez_confirm, (dialog, which)-> onPositiveClick(dialog, which))
				.setNegativeButton(android.R.string.cancel, (dialog, which)-> onNegativeClick(dialog, which))
				.setDismissAction(dialog -> { onDismissed(dialog); }).build();

		rebuild();
	}

	/**
	 * Reads isChecked inside the click handler, when the switch already shows its new state, and
	 * saves the settings straight away.
	 */
	private void onFirstOptionToggled(final SwitchCompat switch1, final AppCompatActivity activity, final View view) {
		option1 = switch1.isChecked();

		MyApp.settings.setOption1(option1);
		MyApp.settings.saveSettings(activity);
	}

	private void onThirdOptionToggled(final SwitchCompat switch3, final AppCompatActivity activity, final View view) {
		option3 = switch3.isChecked();

		MyApp.settings.setOption3(option3);
		MyApp.settings.saveSettings(activity);
	}
	private void onSecondOptionToggled(final SwitchCompat switch2, final AppCompatActivity activity, final View view) {
		option2 = switch2.isChecked();

		MyApp.settings.setOption2(option2);
		MyApp.settings.saveSettings(activity);
	}

	/**
	 * Listener exceptions are swallowed so that a failing callback cannot stop the dialog from
	 * closing.
	 */
	private void onPositiveClick(final DialogInterface dialog, final int id) {
		try {
			if(listener != null) {
				listener.onConfirmed(this, option1, option3, option2);
			}
		} catch(final Exception ignored) {}
	}

	private void onNegativeClick(final DialogInterface dialog, final int id) {
		try {
			if(listener != null) {
				listener.onCancelled(this);
			}
		} catch(final Exception ignored) {}
	}

	private void onDismissed(final DialogInterface dialog) {
		try{
			if(listener != null) {
				listener.onCancelled(this);
			}
		} catch(final Exception ignored) {}
	}
}
