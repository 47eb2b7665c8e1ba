/*
 * Presents three switches, each mirroring a boolean option in MyApp.settings: the constructor sets
 * each switch from its stored value, and a tap writes the new value back and refreshes the
 * activity window at once. The dialog is not cancelable, its OK button does nothing of its own,
 * and on dismissal the OptionListener's canDismiss is called before the base dismiss handling.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class OptionsSwitchDialog extends BaseDialog2
{
	private static final ThemeStyle defaultTheme = ThemeStyle.DARK;
	private final OptionListener listener;

	public OptionsSwitchDialog(AppCompatActivity activity, OptionListener listener)
	{
		super(activity, R.layout.dialog_switches, 0, defaultTheme, true);
		this.getBuilder().cancelable = false;
		this.listener = listener;

		bindSwitches(activity);

		setPositiveButton(R.string.ok, OptionsSwitchDialog::onNoOp)
				.createAlertDialog();

		addLifecycle(new EasyDialog.DialogCallback()
		{
			@Override
			public void onDismiss()
			{
				try
				{
					OptionListener opt = OptionsSwitchDialog.this.listener;
					if(opt != null)
					{
						// The boolean returned by canDismiss is not read, so dismissal goes ahead
						// either way; an exception from the listener is swallowed so
						// super.onDismiss still runs.
						opt.canDismiss(OptionsSwitchDialog.this);
					}
				}
				catch (Exception ignored) {}
				super.onDismiss();
			}
		});

		rebuild();
	}

	private static void onNoOp(DialogInterface dlg,
							   int button)
	{
	}

	/**
	 * A CompoundButton toggles its checked state before its click listener fires, so isChecked
	 * here is the value the user just chose.
	 */
	private static void applyFirstOption(SwitchCompat sc,
										 AppCompatActivity activity,
										 View v)
	{
		MyApp.settings.setOptionOne(sc.isChecked());
		MyApp.settings.refreshWindow(activity);
	}

	private static void applySecondOption(SwitchCompat sc,
										  AppCompatActivity activity,
										  View v)
	{
		MyApp.settings.setOptionTwo(sc.isChecked());
		MyApp.settings.refreshWindow(activity);
	}

	private static void applyThirdOption(SwitchCompat sc,
										 AppCompatActivity activity,
										 View v)
	{
		MyApp.settings.setOptionThree(sc.isChecked());
		MyApp.settings.refreshWindow(activity);
	}

	/**
	 * A switch missing from the layout is skipped while the others are still bound.
	 */
	public void bindSwitches(AppCompatActivity activity)
	{
		try
		{
			final SwitchCompat sc1 = this.getContentView().findViewById(R.id.enableHighlightOne);
			if(sc1 != null)
			{
				sc1.setChecked(MyApp.settings.isOptionOne());
				sc1.setOnClickListener(v -> applyFirstOption(sc1, activity, v));
			}

			final SwitchCompat sc2 = this.getContentView().findViewById(R.id.enableHighlightTwo);
			if(sc2 != null)
			{
				sc2.setChecked(MyApp.settings.isOptionTwo());
				sc2.setOnClickListener(v -> applySecondOption(sc2, activity, v));
			}

			final SwitchCompat sc3 = this.getContentView().findViewById(R.id.enableHighlightThree);
			if(sc3 != null)
			{
				sc3.setChecked(MyApp.settings.isOptionThree());
				sc3.setOnClickListener(v -> applyThirdOption(sc3, activity, v));
			}
		}
		catch (Exception ignored) {}
	}

	public abstract static class OptionListener
	{
		public boolean canDismiss(OptionsSwitchDialog dlg)
		{
			return false;
		}
	}
}
