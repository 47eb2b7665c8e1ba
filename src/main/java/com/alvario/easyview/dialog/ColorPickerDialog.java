/*
 * Builds and shows a dark dialog for ruby text settings: a display-mode popup, a color editor with
 * a swatch, and two switches. The constructor looks up each control, skips any the layout lacks,
 * fills it from the stored value in MyApp.controller and attaches a click handler. Each handler
 * follows the same order: write the new value to the controller, call loadList, refresh the
 * visible label or swatch, then notify the ColorCallback if one was given. The dialog shows and
 * rebuilds itself from the constructor, so callers only construct it.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.reader.options.RubyMode;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class ColorPickerDialog extends BaseDialog2 {
	/**
	 * Style handed to the base constructor; every instance of this dialog uses it.
	 */
	private static final ThemeStyle theme = ThemeStyle.DARK;

	/**
	 * Reports to the caller after a setting is stored: onColorChanged after a color entry,
	 * onSelected after a mode pick, onReset after the ruby_colored switch, onDismissed after the
	 * copy_switch switch.
	 */
	public static abstract class ColorCallback {
		public abstract void onColorChanged(String color);
		public abstract void onSelected();
		public abstract void onDismissed();
		public abstract void onReset();
	};

	/**
	 * May be null; each handler checks it, and onEditColor returns without opening the input
	 * dialog when it is null.
	 */
	private final ColorCallback callback;
	
	public ColorPickerDialog(final AppCompatActivity activity, final ColorCallback callback) {
		super(activity, R.layout.ruby_color_menu, 0, theme, true);

		this.callback = callback;
		
		{
			// The menu row and the mode text both open the same popup, and each lookup is
			// null-checked so a layout without one of them still works.
			TextView menu = getContentView().findViewById(R.id.ruby_menu);
			TextView menu2 = getContentView().findViewById(R.id.ruby_type);
			if(menu != null) {
				menu.setOnClickListener(v-> {
					showColorMenu(v);
				});
			}
			if(menu2 != null) {
				// Shows the entry of ruby_mode_options at the index given by the stored mode's
				// value.
				ViewUtils.setArrayText(getActivity(), getContentView().findViewById(R.id.ruby_type), R.array.ruby_mode_options, MyApp.controller.getRubyType().getValue());
				menu2.setOnClickListener(v-> {
					showColorMenu(v);
				});
			}

		}
		{
			TextView label = getContentView().findViewById(R.id.ruby_text);
			TextView value = getContentView().findViewById(R.id.ruby_value);
			View button = getContentView().findViewById(R.id.ruby_button);
			// The color row is wired only when label, swatch and button all exist.
			if(label != null && value != null && button != null) {
				try {
					// A color string that Color.parseColor rejects throws here and is swallowed,
					// leaving the swatch's background unchanged.
					ViewUtils.setBackgroundColor(value, Color.parseColor(currentColor()));
				}catch(Exception e){}
				
				// One listener is shared by button, label and swatch, so tapping any of them opens
				// the same input dialog.
				View.OnClickListener listener = v-> {
					onEditColor(activity, value, v);
				};
				button.setOnClickListener(listener);
				label.setOnClickListener(listener);
				value.setOnClickListener(listener);
			}
		}

		{
			SwitchCompat sw = getContentView().findViewById(R.id.ruby_colored);
			if(sw != null) {
				sw.setChecked(MyApp.controller.isChangeRuby());
				sw.setOnClickListener(v-> {
					onFirstToggled(sw, v);
				});
			}
		}
		{
			SwitchCompat sw = getContentView().findViewById(R.id.copy_switch);
			if(sw != null) {
				sw.setChecked(MyApp.controller.isRubyGenerate());
				sw.setOnClickListener(v-> {
					onSecondToggled(sw, v);
				});
			}
		}

	 	{
	 		// In reader mode the settings group gets a white background; a missing or mistyped
	 		// view is ignored.
	 		if(MyApp.controller.isReaderMode(activity)) {
	 			try {
    		     	ViewUtils.setBackgroundColor((ViewGroup) getContentView().findViewById(R.id.group_preference_settings), Color.WHITE);
	 			}catch(Exception e){}
	 		} 
	 	}
		
		show();
		rebuild();
		addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				super.onShow();
			}
		});
	}

	private String currentColor() {
		String color = MyApp.controller.getRubyTextColor();
		return (color == null || color.isEmpty() || color.equals("@TEXT_COLOR")) ? MyApp.controller.getTextColor() : color;
	}
	private void onEditColor(final AppCompatActivity activity, final TextView value, View v) {
		try {
			if(callback == null) {
		    	return;
		    }

	    	final String color = MyApp.controller.getRubyTextColor();
	   	 	// The raw stored value, which may be the "@TEXT_COLOR" marker, is passed as the
	   	 	// starting color, with that marker also given as a separate argument.
	   	 	final ColorInputDialog dialog = new ColorInputDialog(getActivity(), color, "@TEXT_COLOR", new ColorInputDialog.ColorInputListener(){
	   	 		@Override
	    		public void onColorSelected(final ColorInputDialog dialog, final String color) {
	                MyApp.controller.setRubyColorText(color);
	                MyApp.controller.loadList(activity);
	                try {
	                	// The swatch uses currentColor() so a marker value is resolved before
	                	// parsing, while the callback below receives the raw stored string.
	                	ViewUtils.setBackgroundColor(value, Color.parseColor(currentColor()));
	                }catch(Exception e){}
	                callback.onColorChanged(MyApp.controller.getRubyTextColor());
	    		}
	        });
	        dialog.show();
    	}catch(Exception e) {
        }
	}

	/**
	 * Stores the ruby_colored switch state, reloads, then reports through onReset.
	 */
	private void onFirstToggled(SwitchCompat sw, View v) {
		try {
    		boolean flag = sw.isChecked();
    		MyApp.controller.setChangeRuby(flag);
    		MyApp.controller.loadList(getActivity());
    		if(callback != null) {
    			callback.onReset();
    		}
    	}catch(Exception e) {
    	}
	}
	/**
	 * Stores the copy_switch state, reloads, then reports through onDismissed.
	 */
	private void onSecondToggled(SwitchCompat sw, View v) {
		try {
    		boolean flag = sw.isChecked();
    		MyApp.controller.setRubyGenerate(flag);
    		MyApp.controller.loadList(getActivity());
    		if(callback != null) {
    			callback.onDismissed();
    		}
    	}catch(Exception e) {
    	}
	}

    public void showColorMenu(View v) {
    	try {
    		
            // The popup lists ruby_mode_options; the chosen index goes through RubyMode.fromValue
            // before it is stored.
            ViewUtils.showPopupMenu(v, ViewUtils.getStringList(getActivity(), R.array.ruby_mode_options),
            new ViewUtils.SelectionCallback() {

				@Override
				public boolean onSelected(int select) {
		        	try {
		        		MyApp.controller.setRubyType(RubyMode.fromValue(select));
		        		MyApp.controller.loadList(getActivity());
		        		// The label is refreshed from the stored mode rather than the tapped
		        		// index, so it shows what the controller holds.
		        		ViewUtils.setArrayText(getActivity(), getContentView().findViewById(R.id.ruby_type), R.array.ruby_mode_options, MyApp.controller.getRubyType().getValue());
		        		if(callback != null) {
		        			callback.onSelected();
		        		}
		        	}catch(Exception e) {
		        	}
		        	// Returns true even when storing the selection threw.
		        	return true;
				}

            });
    	}catch(Exception e) {
    	}
    }
	
}
