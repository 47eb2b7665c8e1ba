package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

/**
 * The link options of the text viewer; what is chosen is acted on when the dialog closes (the
 * caller's dismiss action).
 */
public class OptionLinkDialog extends BaseDialog2
{
	public OptionLinkDialog(AppCompatActivity activity)
	{
		super(activity, R.layout.dialog_options, 0, ThemeStyle.DARK, false);
	}
}
