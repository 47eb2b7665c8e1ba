/*
 * Shows an options dialog with a sort-order picker. Both the header and the combo view open a
 * selection popup anchored at the tapped view, and the combo's text shows the current sort order
 * from settings. A pick goes through OptionSelectionCallback, which saves it and calls the
 * listener's onDismissed, while dismissing the dialog calls onConfirmed. When the dialog is shown,
 * the window width is fixed to the popup_max_width dimension.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;
import app.remote.ViewUtils;
import app.viewer.ButtonLayoutHelper;

public class ListDialog extends BaseDialog2 {
	private final static ThemeStyle THEME = ThemeStyle.DARK;

	/**
	 * Both hooks do nothing by default, so a caller overrides only the ones it needs.
	 */
	public static abstract class OptionListener {
		public void onConfirmed(ListDialog dialog) {
		}
		public void onDismissed(ListDialog dialog) {
		}
	}
	
	public String   title = "";
	public String   message = "";
	//
	private int selection = 0;
	//
	private final OptionListener listener;

	public ListDialog(AppCompatActivity activity, OptionListener dialogListener) {
		super(activity, R.layout.dialog_options_list, 0, THEME, true);
		//
		listener = dialogListener;
		//
		View pickerView =   getContentView().findViewById(R.id.filelistOptionHeader);
		View pickerButton = getContentView().findViewById(R.id.filelistOptionCombo);
    	// ========================================
		View.OnClickListener listener = (View v) -> showPicker(activity, pickerButton, v);
		// ========================================
		if (pickerView != null) {pickerView.setOnClickListener(listener);}
		if (pickerButton != null) {
			pickerButton.setOnClickListener(listener);
		    // Shows the array entry at the stored sort-order index, so the combo opens on the
		    // saved choice.
		    ViewUtils.setArrayText(activity, pickerButton, 2130903061, MyApp.settings.getSortOrder().getIndex());
		}
   		// ========================================
   		setDismissAction(di -> onCancelled(di)). build();
		//
		addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				super.onShow();
		    	try {
		    		Window window = getDialogInstance().getWindow();
		    		//
		    		Rect displayRectangle = new Rect();
		    		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		    		//
		    		int maxWidth = ViewUtils.getDimensionPixels(activity, R.dimen.popup_max_width);
		    		// Width is fixed to the dimension and height wraps the content; the content
		    		// view's width is matched so the layout fills the window.
		    		window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					getContentView().getLayoutParams().width = maxWidth;
				} catch (Exception ex) {
					return ;
				}
			}
		});
		rebuild();
	}

	/**
	 * Package-level access lets OptionSelectionCallback reach the private listener.
	 */
	static OptionListener getListener(ListDialog dialog) {
		return dialog.listener;
	}

	private void showPicker(AppCompatActivity activity, View titleView, View anchorView) {
    	try {
    		//
    		ButtonLayoutHelper.showSelectDialog(anchorView, 2130903061, MyApp.settings.getSortOrder().getIndex(), new OptionSelectionCallback(this, activity, titleView));
		} catch (Exception ex) {
			return ;
		}
	}

    /**
     * A null listener raises an exception that is caught here, so the dismissal still completes.
     */
    private void onCancelled(DialogInterface dialog) {
    	try {
    		listener.onConfirmed(this);
		} catch (Exception ex) {
			return ;
		}
	}


}
