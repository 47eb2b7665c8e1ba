/*
 * Lets the user pick a PageViewMode and a ViewDirection for one stored custom configuration and
 * returns both through ResultCallback. Initial values come from the CustomValue for the given key.
 * Clicking either the key label or the value label of a row opens a selection list, and each pick
 * updates the held value and its displayed text. OK reports the held pair without saving it.
 * Cancel and every dismiss, including one that follows OK, call onCancelled.
 */
package com.alvario.easyview.dialog;

import app.reader.options.ViewDirection;
import app.reader.options.PageViewMode;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.settings3.CustomValue;

import app.theme.ThemeStyle;

import app.viewer.ButtonLayoutHelper;

public class StyleChoiceDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * onCancelled defaults to doing nothing, so callers may implement only onResult.
     */
    public static abstract class ResultCallback {
        public abstract void onResult(DialogInterface dialog, PageViewMode firstValue, ViewDirection secondValue);
        public void onCancelled(DialogInterface dialog) {
        }
    }

    private final ResultCallback callback;
    /**
     * The held selections start from the stored CustomValue and change only through the selection
     * lists. Nothing in this dialog writes them back to settings.
     */
    private PageViewMode firstValue;
    private ViewDirection secondValue;
    private final TextView firstView;
    private final TextView secondView;

    public StyleChoiceDialog(AppCompatActivity activity, String key, ResultCallback callback) {
        super(activity, R.layout.start_reflow_style, 0, theme, true);
        this.getBuilder().cancelable = true;
        this.callback = callback;
        CustomValue value = MyApp.settings.getCustomConfig(activity, key);
        this.firstValue = value.getListMode();
        this.secondValue = value.getQuality();
        TextView tv = (TextView) getContentView().findViewById(R.id.styleKey);
        if (tv != null) {
            tv.setOnClickListener((v) -> onFirstClicked(v));
        }
        firstView = (TextView) getContentView().findViewById(R.id.styleValue);
        if (firstView != null) {
            firstView.setOnClickListener((v) -> onFirstClicked(v));
        }
        tv = (TextView) getContentView().findViewById(R.id.scrollKey);
        if (tv != null) {
            tv.setOnClickListener((v) -> onSecondClicked(v));
        }
        secondView = (TextView) getContentView().findViewById(R.id.scrollValue);
        if (secondView != null) {
            secondView.setOnClickListener((v) -> onSecondClicked(v));
        }
        // The array index shown is the enum's value or code, so each enum's numbering must match
        // the order of its string array. If firstValue.getValue() is 2, the third entry of
        // reflow_style_values is displayed.
        ViewUtils.setArrayText(getActivity(), firstView, R.array.reflow_style_values, this.firstValue.getValue());
        ViewUtils.setArrayText(getActivity(), secondView, R.array.reflow_scroll_values, this.secondValue.getCode());
        setPositiveButton(android.R.string.ok, (a,b) -> onOkClicked(a,b))
                .setNegativeButton(android.R.string.cancel, (a,b) -> StyleChoiceDialog.this.onCancelClicked(a,b))
                .setOnDismissListener((dlg) -> StyleChoiceDialog.this.onDismissed(dlg)).build();
        rebuild();
    }

    /**
     * OK clicked.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        try {
            if (callback != null) {
                // The DialogInterface passed on is the built dialog instance, not the handler's
                // argument.
                callback.onResult(StyleChoiceDialog.this.getDialogInstance(), firstValue, secondValue);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancel clicked.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (callback != null) {
                callback.onCancelled(StyleChoiceDialog.this.getDialogInstance());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dialog dismissed.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (callback != null) {
                callback.onCancelled(StyleChoiceDialog.this.getDialogInstance());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scroll-key clicked.
     */
    public void onSecondClicked(View v) {
        try {
            // The highlighted entry comes from the global setting's direction code, not from
            // secondValue.
            ButtonLayoutHelper.showSelectDialog(v, R.array.reflow_scroll_values, MyApp.settings.getViewDirection().getCode(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        // The chosen index is treated as the code. Picking index 1 sets
                        // ViewDirection.fromCode(1) and shows entry 1 of the scroll array. The
                        // method returns true on success and false if conversion or display
                        // throws.
                        secondValue = ViewDirection.fromCode(index);
                        ViewUtils.setArrayText(StyleChoiceDialog.this.getActivity(), secondView, R.array.reflow_scroll_values, secondValue.getCode());
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Style-key clicked.
     */
    public void onFirstClicked(View v) {
        try {
            // The preselected entry comes from the global PageViewMode setting, not from
            // firstValue.
            ButtonLayoutHelper.showSelectDialog(v, R.array.reflow_style_values, MyApp.settings.getPageViewMode().getValue(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int index) {
                    try {
                        // Picking index 0 sets PageViewMode.fromValue(0) and shows entry 0 of the
                        // style array. A conversion or display failure returns false.
                        firstValue = PageViewMode.fromValue(index);
                        ViewUtils.setArrayText(StyleChoiceDialog.this.getActivity(), firstView, R.array.reflow_style_values,firstValue.getValue());
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }
}
