/*
 * Holds two options dialogs on BaseDialog2, chosen by which callback type the constructor
 * receives. The Callback version shows three switches read from settings. Each click saves its
 * switch at once, and the confirm button, cancel button or back report to the Callback. The
 * OptionsCallback version cannot be cancelled. Its rows open choice popups for hide mode, list
 * size, image fit mode and folder scope, and it also has three flag switches, a nested
 * OptionsDialog for five preference options, and reset and close buttons. Every change is written
 * to MyApp.settings right away. On dismissal it applies the PreviewCache default mode, then calls
 * shouldClose.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import android.widget.Button;
import app.remote.ViewUtils;
import app.viewer.PreviewCache;
import app.viewer.FeatureAccessChecker;
import app.settings3.HideMode;
import app.settings3.FontSize;
import app.settings3.ImageFitMode;
import app.settings3.FolderScope;
import app.theme.ThemeStyle;

public class OptionsDialog2 extends BaseDialog2 {
	/**
	 * Used only by the switch version. onConfirmed receives three booleans taken from this
	 * dialog's option fields, and onCancelled is called both from the cancel button and from back
	 * or a tap outside.
	 */
	public abstract static class Callback {
		public abstract void onConfirmed(OptionsDialog2 dialog, boolean option1, boolean option2, boolean option3);
		public abstract void onCancelled(OptionsDialog2 dialog);
	}

	/**
	 * Theme for the switch version; the settings-rows version uses THEME.
	 */
	private final static ThemeStyle DEFAULT_THEME = ThemeStyle.DARK;

	/**
	 * These mirror the saved settings and are refreshed by each toggle handler, so confirm reports
	 * the latest switch states.
	 */
	private boolean option1 = false;
	private boolean option2 = false;
	private boolean option3 = false;
	/**
	 * Null in the settings-rows version.
	 */
	private final Callback listener;

	public OptionsDialog2(final AppCompatActivity context, final Callback listener) {
		super(context, R.layout.ez_dialog_options_layout, 0, DEFAULT_THEME, true);

		// Starting values come from settings, so the switches open showing the saved state.
		option1 = MyApp.settings.getOption1();
		option2 = MyApp.settings.getOption2();
		option3 = MyApp.settings.getOption3();
		this.listener = listener;
		// Both callbacks are final, so each constructor assigns both and sets the one it does not
		// use to null.
		this.optionsListener = null;

		final SwitchCompat switch1 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch1);
		final SwitchCompat switch2 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch2);
		final SwitchCompat switch3 = (SwitchCompat) getContentView().findViewById(R.id.chk_switch3);

		final TextView txt_caption1 = (TextView) getContentView().findViewById(R.id.txt_caption1);
		// The caption text from the layout is passed through settings.formatText before it is
		// shown.
		txt_caption1.setText(MyApp.settings.formatText(context, txt_caption1.getText().toString()));

		switch1.setChecked(option1);
		switch2.setChecked(option2);
		switch3.setChecked(option3);

		switch1.setOnClickListener(v -> onFirstOptionToggled(switch1, context, v));
		// The third switch starts enabled, so its click handler runs on every click.
		switch3.setEnabled(true);
		switch3.setOnClickListener(v -> onThirdOptionToggled(switch3, context, v));
		switch2.setOnClickListener(v -> onSecondOptionToggled(switch2, context, v));

		// Back or a tap outside reports onCancelled; the buttons report through their own handlers.
		setTitleRes(R.string.ez_option).setPositiveButton(R.string.ez_confirm, (dialog, which)-> onPositiveClick(dialog, which))
				.setNegativeButton(android.R.string.cancel, (dialog, which)-> onNegativeClick(dialog, which))
				.setOnCancelListener(dialog -> { onDismissed(dialog); }).build();

		rebuild();
	}

	/**
	 * The new state is saved immediately, so it stays even if the dialog is then cancelled.
	 */
	private void onFirstOptionToggled(final SwitchCompat switch1, final AppCompatActivity activity, final View view) {
		option1 = switch1.isChecked();

		MyApp.settings.setOption1(option1);
		MyApp.settings.saveSettings(activity);
	}

	/**
	 * Saved immediately, like the other two switches.
	 */
	private void onThirdOptionToggled(final SwitchCompat switch3, final AppCompatActivity activity, final View view) {
		option3 = switch3.isChecked();

		MyApp.settings.setOption3(option3);
		MyApp.settings.saveSettings(activity);
	}
	/**
	 * Saved immediately, like the other two switches.
	 */
	private void onSecondOptionToggled(final SwitchCompat switch2, final AppCompatActivity activity, final View view) {
		option2 = switch2.isChecked();

		MyApp.settings.setOption2(option2);
		MyApp.settings.saveSettings(activity);
	}

	/**
	 * Callback errors are swallowed so the button handler never throws.
	 */
	private void onPositiveClick(final DialogInterface dialog, final int id) {
		try {
			if(listener != null) {
				listener.onConfirmed(this, option1, option3, option2);
			}
		} catch(final Exception ignored) {}
	}

	/**
	 * Reports a cancel even though any switch changes are already saved.
	 */
	private void onNegativeClick(final DialogInterface dialog, final int id) {
		try {
			if(listener != null) {
				listener.onCancelled(this);
			}
		} catch(final Exception ignored) {}
	}

	/**
	 * Shares the cancel path with the negative button, so the Callback cannot tell the two apart.
	 */
	private void onDismissed(final DialogInterface dialog) {
		try{
			if(listener != null) {
				listener.onCancelled(this);
			}
		} catch(final Exception ignored) {}
	}

    // The settings-rows variant of this dialog, opened with an OptionsCallback:

    public static class OptionsCallback
    {
        /**
         * Called from the dismiss callback after PreviewCache.applyDefaultMode; by default it
         * returns false.
         */
        public boolean shouldClose(OptionsDialog2 self)
        {
            return false;
        }
    }

    // Member Variables : Standard Part

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    /**
     * Null in the switch version.
     */
    private final OptionsCallback optionsListener;

    // Constructor

    public OptionsDialog2(final AppCompatActivity activity, OptionsCallback listener)
    {
        super(activity, R.layout.dialog_options2, 0, THEME, true);
        // Marks the builder non-cancelable, so this version closes through its buttons.
        getBuilder().cancelable = false;

        this.optionsListener = listener;
        this.listener = null;

        // Rows are bound before the button is added and the dialog is built.
        bindViews(activity);

        // The button's handler does nothing itself; cleanup runs in the onDismiss callback below.
        this.setPositiveButton(R.string.label_dismiss, OptionsDialog2::onNoopClick).createAlertDialog();
        addLifecycle(new EasyDialog.DialogCallback()
        {
            @Override
            public void onDismiss()
            {
                try
                {
                    // Runs before shouldClose. An exception here skips shouldClose but not
                    // super.onDismiss, which sits outside the try.
                    PreviewCache.applyDefaultMode();

                    if (OptionsDialog2.this.optionsListener != null) OptionsDialog2.this.optionsListener.shouldClose(OptionsDialog2.this);
                }
                catch (Exception ignored)
                {
                }

                super.onDismiss();
            }
        });

        rebuild();
    }

    private static void onNoopClick(DialogInterface di, int which)
    {
    }

    /**
     * Maps the popup index to a HideMode and saves it, then redraws the label from the stored
     * mode's index, so the label shows what was actually saved.
     */
    private void showModeChoice(final TextView valueView, final AppCompatActivity activity, View v)
    {
        ViewUtils.showChoicePopup(valueView, R.array.options_hide_mode, new ViewUtils.SelectionCallback()
        {
            @Override
            public boolean onSelected(int which)
            {
                try
                {
                    MyApp.settings.setHideMode(HideMode.fromIndex(which));
                    MyApp.settings.save(activity);
                    ViewUtils.setChoiceText(activity, valueView, R.array.options_hide_mode, MyApp.settings.getHideMode().getIndex());
                }
                catch (Exception ignored)
                {
                }

                return false;
            }
        });
    }

    /**
     * handleClose comes from the base class; failures are ignored.
     */
    private void onCloseClick(View v)
    {
        try
        {
            handleClose();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Opens OptionsDialog preset with the five stored preference options. On confirm the new
     * values are stored and saved only when FeatureAccessChecker.requireStandardOrPro passes, and
     * confirm returns true either way.
     */
    private void showPreferencesDialog(final AppCompatActivity activity, View v)
    {
        try
        {
            final boolean optionOne = MyApp.settings.isPreferenceOptionOne();
            final boolean optionTwo = MyApp.settings.isPreferenceOptionTwo();
            final boolean optionThree = MyApp.settings.isPreferenceOptionThree();
            final boolean optionFour = MyApp.settings.isPreferenceOptionFour();
            final boolean optionFive = MyApp.settings.isPreferenceOptionFive();

            final OptionsDialog optionsDialog = new OptionsDialog(activity, optionOne, optionTwo, optionThree, optionFour, optionFive, new OptionsDialog.OptionsListener()
            {
                @Override
                public boolean onConfirm(OptionsDialog self, String password, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5)
                {
                    if (FeatureAccessChecker.requireStandardOrPro(activity))
                    {
                        MyApp.settings.setPreferenceOptionOne(option1);
                        MyApp.settings.setPreferenceOptionTwo(option2);
                        MyApp.settings.setPreferenceOptionThree(option3);
                        MyApp.settings.setPreferenceOptionFour(option4);
                        MyApp.settings.setPreferenceOptionFive(option5);
                        MyApp.settings.save(activity);

                    }

                    return true;
                }

                @Override
                public void onCancel(OptionsDialog self_)
                {
                }
            });

            optionsDialog.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Same flow as showModeChoice, keyed by the FontSize index.
     */
    private void showSizeChoice(final TextView valueView, final AppCompatActivity activity, View v)
    {
        ViewUtils.showChoicePopup(valueView, R.array.options_list_size, new ViewUtils.SelectionCallback()
        {
            @Override
            public boolean onSelected(int which)
            {
                try
                {
                    MyApp.settings.setIconSize(FontSize.fromIndex(which));
                    MyApp.settings.save(activity);
                    ViewUtils.setChoiceText(activity, valueView, R.array.options_list_size, MyApp.settings.getIconSize().getIndex());
                }
                catch (Exception ignored)
                {
                }

                return false;
            }
        });
    }

    /**
     * Uses ImageFitMode values instead of indexes in both directions, so each array position must
     * equal the matching mode value, e.g. position 2 maps to the mode whose value is 2.
     */
    private void showFitModeChoice(final TextView valueView, final AppCompatActivity activity, View v)
    {
        ViewUtils.showChoicePopup(valueView, R.array.options_show_mode, new ViewUtils.SelectionCallback()
        {
            @Override
            public boolean onSelected(int which)
            {
                try
                {
                    MyApp.settings.setImageFitMode(ImageFitMode.fromValue(which));
                    MyApp.settings.save(activity);
                    ViewUtils.setChoiceText(activity, valueView, R.array.options_show_mode, MyApp.settings.getImageFitMode().getValue());
                }
                catch (Exception ignored)
                {
                }

                return false;
            }
        });
    }

    /**
     * Stores the switch's new checked state and saves at once.
     */
    private static void onFlagOneToggled(SwitchCompat cb, AppCompatActivity activity, View v)
    {
        try
        {
            MyApp.settings.setOptionsFlagOne(cb.isChecked());
            MyApp.settings.save(activity);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Stores the switch's new checked state and saves at once.
     */
    private static void onFlagTwoToggled(SwitchCompat cb, AppCompatActivity activity, View v)
    {
        try
        {
            MyApp.settings.setOptionsFlagTwo(cb.isChecked());
            MyApp.settings.save(activity);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Stores the switch's new checked state and saves at once.
     */
    private static void onFlagThreeToggled(SwitchCompat cb, AppCompatActivity activity, View v)
    {
        try
        {
            MyApp.settings.setOptionsFlagThree(cb.isChecked());
            MyApp.settings.save(activity);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Like showFitModeChoice, it maps array positions to FolderScope values both ways.
     */
    private void showDisplayChoice(final TextView valueView, final AppCompatActivity activity, View v)
    {
        ViewUtils.showChoicePopup(valueView, R.array.options_display_mode, new ViewUtils.SelectionCallback()
        {
            @Override
            public boolean onSelected(int which)
            {
                try
                {
                    MyApp.settings.setFolderScope(FolderScope.fromValue(which));
                    MyApp.settings.save(activity);
                    ViewUtils.setChoiceText(activity, valueView, R.array.options_display_mode, MyApp.settings.getFolderScope().getValue());
                }
                catch (Exception ignored)
                {
                }

                return false;
            }
        });

    }

    private static void showResetConfirm(AppCompatActivity activity, View v)
    {
        try
        {
            ViewUtils.showMessage(activity, R.string.message_reset_settings);
        }
        catch (Exception ignored)
        {
        }
    }

    // bindViews(activity)

    public void bindViews(final AppCompatActivity activity)
    {
        // Each row's label and value share one listener, and the value text is filled from
        // settings before the listener is attached. Null checks skip missing label or button
        // views, but any exception silently ends binding for the rows after it, so row order
        // matters.
        try
        {
            final TextView modeLabel = (TextView) getContentView().findViewById(R.id.rowModeLabel);
            final TextView modeValue = (TextView) getContentView().findViewById(R.id.rowModeValue);

            ViewUtils.setChoiceText(activity, modeValue, R.array.options_hide_mode, MyApp.settings.getHideMode().getIndex());

            final OptionsDialog2 self = this;

            // The popup is anchored to the value view, and that same view is updated after each
            // choice.
            final View.OnClickListener modeClick = v -> self.showModeChoice(modeValue, activity, v);

            if (modeLabel != null) modeLabel.setOnClickListener(modeClick);
            if (modeValue != null) modeValue.setOnClickListener(modeClick);

            // Both prefix icons open the same preferences dialog.
            final View.OnClickListener prefsClick = v -> self.showPreferencesDialog(activity, v);

            final TextView prefsIconA = (TextView) getContentView().findViewById(R.id.rowPrefixIcon1);

            if (prefsIconA != null) prefsIconA.setOnClickListener(prefsClick);

            final TextView prefsIconB = (TextView) getContentView().findViewById(R.id.rowPrefixIcon2);

            if (prefsIconB != null) prefsIconB.setOnClickListener(prefsClick);

            final TextView sizeLabel = (TextView) getContentView().findViewById(R.id.rowSizeLabel);
            final TextView sizeValue = (TextView) getContentView().findViewById(R.id.rowSizeValue);

            ViewUtils.setChoiceText(activity, sizeValue, R.array.options_list_size, MyApp.settings.getIconSize().getIndex());

            final View.OnClickListener sizeClick = v -> self.showSizeChoice(sizeValue, activity, v);

            if (sizeLabel != null) sizeLabel.setOnClickListener(sizeClick);
            if (sizeValue != null) sizeValue.setOnClickListener(sizeClick);

            final TextView languageLabel = (TextView) getContentView().findViewById(R.id.rowLanguageLabel);
            final TextView languageValue = (TextView) getContentView().findViewById(R.id.rowLanguageValue);

            ViewUtils.setChoiceText(activity, languageValue, R.array.options_show_mode, MyApp.settings.getImageFitMode().getValue());

            // This row edits ImageFitMode through showFitModeChoice.
            final View.OnClickListener languageClick = v -> self.showFitModeChoice(languageValue, activity, v);

            if (languageLabel != null) languageLabel.setOnClickListener(languageClick);
            if (languageValue != null) languageValue.setOnClickListener(languageClick);

            // check0, check1 and check2 map to flags one, two and three, and each is saved on
            // click.
            final SwitchCompat flagOne = (SwitchCompat) getContentView().findViewById(R.id.check0);

            if (flagOne != null)
            {
                flagOne.setChecked(MyApp.settings.isOptionsFlagOne());
                flagOne.setOnClickListener(v -> onFlagOneToggled(flagOne, activity, v));
            }

            final SwitchCompat flagTwo = (SwitchCompat) getContentView().findViewById(R.id.check1);

            if (flagTwo != null)
            {
                flagTwo.setChecked(MyApp.settings.isOptionsFlagTwo());
                flagTwo.setOnClickListener(v -> onFlagTwoToggled(flagTwo, activity, v));
            }

            final SwitchCompat flagThree = (SwitchCompat) getContentView().findViewById(R.id.check2);

            if (flagThree != null)
            {
                flagThree.setChecked(MyApp.settings.isOptionsFlagThree());
                flagThree.setOnClickListener(v -> onFlagThreeToggled(flagThree, activity, v));
            }

            final TextView displayLabel = (TextView) getContentView().findViewById(R.id.rowDisplayLabel);
            final TextView displayValue = (TextView) getContentView().findViewById(R.id.rowDisplayValue);

            ViewUtils.setChoiceText(activity, displayValue, R.array.options_display_mode, MyApp.settings.getFolderScope().getValue());

            // Folder scope row; its popup uses FolderScope values, like the fit mode row.
            final View.OnClickListener displayClick = v -> self.showDisplayChoice(displayValue, activity, v);

            if (displayLabel != null) displayLabel.setOnClickListener(displayClick);
            if (displayValue != null) displayValue.setOnClickListener(displayClick);

            final Button resetButton = (Button) getContentView().findViewById(R.id.btnReset);

            if (resetButton != null)
            {
                resetButton.setOnClickListener(v -> showResetConfirm(activity, v));
            }

            final Button closeButton = (Button) getContentView().findViewById(R.id.btnClose);

            if (closeButton != null)
            {
                // Closing through handleClose leads to the same onDismiss cleanup as the dismiss
                // button, assuming the base class dismisses the dialog.
                closeButton.setOnClickListener(v -> self.onCloseClick(v));
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
