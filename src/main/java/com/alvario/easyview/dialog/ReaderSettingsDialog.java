/*
 * Builds a dark auto-scroll settings dialog whose controls each read and write one of two sets of
 * stored settings, chosen by the landscape flag given at construction. It covers the scroll mode,
 * the time per page, the repeat count, a voice/theme choice, two switches and a button that opens
 * a further display dialog. Every handler writes through MyApp.controller, calls loadList,
 * rewrites its label, and then calls the matching SettingsListener method when a listener is set.
 * Cancelling reports onFinished, any dismiss reports onCompleted, and closing the nested dialog
 * reports onClosed.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.reader.options.AutoScrollType;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ReaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReaderSettingsDialog extends BaseDialog2 {
	
	private static final ThemeStyle theme = ThemeStyle.DARK;
	/**
	 * Callbacks fired after a change is stored; this class ignores their boolean results, and
	 * onLevelChanged has a default so subclasses may leave it out.
	 */
	public static abstract class SettingsListener {
		public abstract boolean onScaleChanged(int scale);
	    public abstract boolean onThemeSelected(AutoScrollType theme);
	    public abstract boolean onSwitchChanged(boolean scale);
	    public abstract void onFinished();
	    public abstract void onCompleted();
		public boolean onLevelChanged(int level) { return false; }
		public abstract void onClosed();
	}
	/**
	 * May be null; handlers check it, except onOptionChosen, which relies on the mode menu being
	 * wired only when a listener exists.
	 */
	private SettingsListener listener;
	/**
	 * Selects which of the two stored setting sets every control uses; fixed for the dialog's
	 * lifetime.
	 */
	private boolean landscape;
	/**
	 * Time steps in milliseconds: adjustScale shows count/1000 with one decimal, so minorStep
	 * moves the label by 0.1 and majorStep by 1.0 seconds.
	 */
	private final int minorStep = 100;
	private final int majorStep = 1000;
	private final int fineStep = 1;
	
	public ReaderSettingsDialog(AppCompatActivity activity, int minSliderProgress, boolean landscape, SettingsListener callback) {
		super(activity, R.layout.display_settings, 0, theme, true, false);
		this.listener = callback;
		this.landscape = landscape;
		
		{
			View bar = getContentView().findViewById(R.id.progress_apply);
		 	// Starts the slider at the progress the caller passed in.
		 	ViewUtils.setProgress(bar, minSliderProgress);
		}
		{
			TextView label = getContentView().findViewById(R.id.theme_title);
			if(label != null) {
				if(landscape) {
					applyTheme(activity, label, MyApp.controller.getAutoScrollType());
				}else {
					applyTheme(activity, label, MyApp.controller.getAutoScrollType2());
				}

		        String[] options = ViewUtils.getStringArray(activity, R.array.auto_scroll_options).toArray(new String[0]);
		        // Portrait mode offers one option less
		        do {
			        if(landscape) {
			        	break;
			        }
		        	if(options.length <= 2) {
			        	break;
			        }
		        	try {
		        		String[] newopts = new String[options.length-1];
		        		System.arraycopy(options, 0, newopts, 0, options.length-1);
		        		options = newopts;
		        	}catch(Exception e) {
		        	}
		        }while(false);
		        
				if(listener != null) {
					// Effectively final copy, needed because options is reassigned above and the
					// lambda must capture a final value.
					final String[] _options = options;
					label.setOnClickListener(v-> {
						showOptions(_options, activity, label, v);
					});
				}
			}
		}

		{
			TextView label = getContentView().findViewById(R.id.scroll_info);
			if(label != null) {
				// An adjustment of 0 writes the current time back unchanged and fills the label.
				adjustScale(activity, label, 0);				
			}

			{
				// The four buttons step the time by -1000, -100, +100 and +1000 milliseconds.
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_large_dec);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						decreaseLarge(activity, label, v);
						
					});
				}
			}
			{
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_small_dec);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						decreaseSmall(activity, label, v);
						
					});
				}
			}
			{
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_small_inc);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						increaseSmall(activity, label, v);
						
					});
				}
			}
			{
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_large_inc);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						increaseLarge(activity, label, v);
					});
				}
			}
		}

		{
			TextView selectButton = getContentView().findViewById(R.id.tts_speaker_name);
			TextView displayLabel = getContentView().findViewById(R.id.theme_select);
			// One listener is shared by the button and the label, so both open the same picker.
			View.OnClickListener onListener = v-> {
				showThemePicker(activity, displayLabel, v);
			};
			if(selectButton != null) {
				selectButton.setOnClickListener(onListener);
			}
			if(displayLabel != null) {
				displayLabel.setOnClickListener(onListener);
			}
			// The label shows the entry of default_theme_names at the stored ColorIndex code.
			ViewUtils.setArrayText(activity, displayLabel, R.array.default_theme_names, MyApp.controller.getTtsMenuPos().getCode());
		}

		{
			SwitchCompat sw = getContentView().findViewById(R.id.enable_switch);
			if(sw != null) {
				try {
					// Landscape and portrait read the switch state through different getters; a
					// failing read leaves the switch as inflated.
					if(landscape) {
						sw.setChecked(MyApp.controller.isAutoScrollButton());
					}else {
						sw.setChecked(MyApp.controller.loadAutoScrollButton());
					}
				}catch(Exception e) {
				}
			
				sw.setOnClickListener(v-> {
					onAutoToggle(sw, activity, v);
				});
			}
		}

		{
			SwitchCompat sw = getContentView().findViewById(R.id.sw_progress_auto);
			if(sw != null) {
				sw.setChecked(MyApp.controller.isGestureAutoScroll());
				sw.setOnClickListener(v-> {
					onSecondarySwitchChanged(sw, activity, v);
				});				
			}
		}

		{
			// Repeat-count row, built like the time row but stepping by 1.
			TextView label = (TextView) getContentView().findViewById(R.id.autoscroll_count);
			if(label != null) {
				adjustLevel(activity, label, 0);
			}
			
			{
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_level_dec);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						decreaseLevel(activity, label, v);
					});
				}
			}
			{
				View btn = (ImageButton)getContentView().findViewById(R.id.btn_scroll_level_inc);
				if(btn != null) {
					btn.setOnClickListener(v-> {
						increaseLevel(activity, label, v);
					});
				}
			}
		}

		{
			View btn = (View)getContentView().findViewById(R.id.display_settings_button);
			if(btn != null) {
				ViewUtils.setTextResource(btn, R.string.display_settings);
				btn.setOnClickListener(v-> {
					showSizeDialog(activity, v);
	            });
			}			
		}
		
	    try {
	        if (MyApp.controller.isReaderMode(activity)) {
	            List<View> views = new ArrayList<View>();
	            ViewUtils.collectViews(views, getContentView());
	            for (View view: views) {
	                ViewUtils.setTextColor(view, Color.BLACK);
	            }
	        }
	    } catch (final Exception e) {}
	    
		// Cancel goes to onFinished, while the dismiss lifecycle below calls onCompleted before
		// the base class handles the dismiss.
		setCancelAction(di-> {
			onDismissed(di);
		}).createAlertDialog();
		addLifecycle(new EasyDialog.DialogCallback(){
			@Override
	    	public void onDismiss() {
	    		try {
			    	if(listener != null) {
			    		listener.onCompleted();
			    	}
	    		}catch(Exception e) {
	    		}
	    		super.onDismiss();
	    	}
		});
	    rebuild();
	}

    /**
     * Maps the tapped index to AutoScrollType.fromCode and applies it; the menu is dismissed even
     * when applying or notifying throws.
     */
    private void onOptionChosen(AppCompatActivity activity, TextView displayLabel, DialogInterface dialog, int which) {
        try {
            AutoScrollType theme = applyTheme(activity, displayLabel, AutoScrollType.fromCode(which));
            listener.onThemeSelected(theme);
        }catch(Exception e) {
        }
        dialog.dismiss();
    }
    
	/**
	 * The menu lists the possibly trimmed options, so in portrait the last scroll mode cannot be
	 * picked.
	 */
	private void showOptions(final String[] options, final AppCompatActivity activity, final TextView displayLabel, final View v) {
        try {
            final AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getContentView().getContext());
            builder.setItems(options, (d,w)->{
            		onOptionChosen(activity, displayLabel, d,w);
            });
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (final Exception e) {
        }
	}

    /**
     * Reads the count, adds the adjustment, stores it, then reads it again so the label and result
     * show the value the getter reports. Any exception returns 0, which a caller cannot tell apart
     * from a stored zero.
     */
    public int adjustLevel(Context activity, TextView label, int adjust) {
    	int count = 0;
    	try {
    		if(landscape) {
        		MyApp.controller.setAutoScrollRepeat(MyApp.controller.getAutoScrollRepeat() + adjust);
        		count = MyApp.controller.getAutoScrollRepeat();
    		}else {
        		MyApp.controller.setImageRepeat(MyApp.controller.getAutoScrollRepeat2() + adjust);
        		count = MyApp.controller.getAutoScrollRepeat2();
    		}
    		MyApp.controller.loadList(activity);
			ViewUtils.setText(label, ReaderView.formatPageLabel(activity, count));			
    	}catch(Exception e) {
    		return 0;
    	}
    	return count;
    }

	private void increaseLevel(AppCompatActivity activity, TextView label, View v) {
    	try {
    		int count = adjustLevel(activity, label, 1);
    		if(listener != null) {
				listener.onLevelChanged(count);
    		}
		}catch(Exception e) {
		}
	}

	/**
	 * Landscape opens DisplaySettingsDialog2 and portrait opens PickerDialog; either one reports
	 * its closing through listener.onClosed.
	 */
	private void showSizeDialog(final AppCompatActivity activity, final View v) {
    	try {
    		if(landscape) {
    			new DisplaySettingsDialog2(activity, true, new DisplaySettingsDialog2.Listener() {
            	
	            		@Override
						public void onSettingsClosed() {
	                    	try {
	                    		if(listener != null) {
	                    			listener.onClosed();
	                    		}
	                    	}catch(Exception e) {}
	            		}
           		}).showDialog();
    		}else {
    			new PickerDialog(activity, true, new PickerDialog.PickerCallback() {
					@Override
					public void onDetached() {
                    	try {
                    		if(listener != null) {
                    			listener.onClosed();
                    		}
                    	}catch(Exception e) {}
					}}).showDialog();
    		}
    	}catch(Exception e) {
    	}
	}

	private void onDismissed(DialogInterface di) {
    	try {
    		if(listener != null) {
    			listener.onFinished();
    		}
    	}catch(Exception e) {}
	}

    /**
     * Adds the adjustment in milliseconds, stores it, then re-reads it for the label: a stored
     * 3000 plus 100 gives 3100, shown as "3.1" with the default locale's decimal separator,
     * followed by the seconds_each_page text. Returns 0 on any exception.
     */
    public int adjustScale(Context activity, TextView label, int adjust) {
    	int count = 0;
    	try {
    		if(landscape) {
    			MyApp.controller.setAutoScrollTime(adjust + MyApp.controller.getAutoScrollTime());
    			count = MyApp.controller.getAutoScrollTime();
    		}else {
    			MyApp.controller.setAutoScrollTime2(adjust + MyApp.controller.getAutoScrollTime2());
    			count = MyApp.controller.getAutoScrollTime2();
    		}
    		MyApp.controller.loadList(activity);
    		ViewUtils.setText(label, String.format(Locale.getDefault(), "%.1f", (float)count / 1000) + " " + ViewUtils.getString(activity, R.string.seconds_each_page));
    	}catch(Exception e) {
    		return 0;
    	}
    	return count;
    }

	private void decreaseLarge(AppCompatActivity activity, TextView label, View v) {
    	try {
    		int scale = adjustScale(activity, label, -majorStep);
    		if(listener != null) {
    	    	listener.onScaleChanged(scale);
    		}
    	}catch(Exception e) {
    	}
	}

	private void decreaseSmall(AppCompatActivity activity, TextView label, View v) {
    	try {
            int scale = adjustScale(activity, label, -minorStep);
            if(listener != null) {
                listener.onScaleChanged(scale);
            }
    	}catch(Exception e) {
    	}
	}

	private void increaseSmall(AppCompatActivity activity, TextView label, View v) {
    	try {
            int scale = adjustScale(activity, label, minorStep);
            if(listener != null) {
                listener.onScaleChanged(scale);
            }
    	}catch(Exception e) {
    	}
	}

	private void increaseLarge(AppCompatActivity activity, TextView label, View v) {
    	try {
            int scale = adjustScale(activity, label, majorStep);
            if(listener != null) {
                listener.onScaleChanged(scale);
            }
    	}catch(Exception e) {
    	}
	}

	private void decreaseLevel(AppCompatActivity activity, TextView label, View v) {
    	try {
    		int level = adjustLevel(activity, label, -1);
    		if(listener != null) {
				listener.onLevelChanged(level);
    		}
		}catch(Exception e) {
		}
	}

	/**
	 * Opens a selector over default_theme_names at the stored code; ThemeSelectListener stores the
	 * choice and rewrites displayLabel.
	 */
	private void showThemePicker(final AppCompatActivity activity, final TextView displayLabel, final View v) {
    	try {
            ButtonLayoutHelper.showSelectDialog(v, R.array.default_theme_names, MyApp.controller.getTtsMenuPos().getCode(), new ThemeSelectListener(this, activity, displayLabel));
    	}catch(Exception e) {
    	}
	}

	/**
	 * Landscape stores the state through saveAutoScrollButton and portrait through
	 * setAutoScrollButton, then the listener gets the new state.
	 */
	private void onAutoToggle(SwitchCompat sw, AppCompatActivity activity, View v) {
    	try {
    		boolean flag = sw.isChecked();
    		if(landscape) {
    			MyApp.controller.saveAutoScrollButton(flag);
    		}else {
    			MyApp.controller.setAutoScrollButton(flag);
            }
            MyApp.controller.loadList(activity);
            if(listener != null) {
            	listener.onSwitchChanged(flag);
            }
    	}catch(Exception e) {
    	}
	}

	/**
	 * Static and reports to no listener; only the stored gesture setting and the reload happen.
	 */
	private static void onSecondarySwitchChanged(SwitchCompat sw, AppCompatActivity activity, View v) {
    	try {
    		boolean flag = sw.isChecked();
    		MyApp.controller.setGestureAutoScroll(flag);
    		MyApp.controller.loadList(activity);
    	}catch(Exception e) {
    	}
	}

	/**
	 * Landscape writes through setAutoScrollType2 and reads back getAutoScrollType; portrait does
	 * the reverse. The label shows the read-back code, and if anything throws, the type passed in
	 * is returned.
	 */
	public AutoScrollType applyTheme(Context activity, TextView label, AutoScrollType theme) {
		AutoScrollType result = theme;
		try
		{
			if(landscape) {
				MyApp.controller.setAutoScrollType2(theme);
				result = MyApp.controller.getAutoScrollType();
			}else {
				MyApp.controller.setAutoScrollType(theme);
				result = MyApp.controller.getAutoScrollType2();
			}
			MyApp.controller.loadList(activity);
			ViewUtils.setArrayText(activity, label, R.array.auto_scroll_options, result.getCode());
		}catch(Exception e)
		{
		}
		return result;
	}
	

}
