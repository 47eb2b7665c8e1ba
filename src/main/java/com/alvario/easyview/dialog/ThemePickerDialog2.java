/*
 * Lets the user choose two theme modes, a primary one and a second one, from the same light, dark
 * and black list. Each choice is saved to the app settings as soon as it is picked. Each row's
 * option and key labels share one click listener, which opens a choice list and, on selection,
 * stores the mode, saves it and updates that row's key label. The close button only dismisses, and
 * the dismiss handler calls ThemeCallback.onClosed.
 */
package com.alvario.easyview.dialog;

import ui.theme.ThemeMode;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import app.viewer.ButtonLayoutHelper;

public class ThemePickerDialog2 extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public static abstract class ThemeCallback {
        public void onClosed(ThemePickerDialog2 dialog) {

        }
    }

    private final ThemePickerDialog2 self = this;
    private final ThemeCallback callback;

    public ThemePickerDialog2(AppCompatActivity activity, final ThemeCallback callback) {
        super(activity, R.layout.start_theme2, 0, theme, true);
        this.callback = callback;
        // labels and modes are parallel lists in which indexes 0, 1 and 2 map to LIGHT, DARK and
        // BLACK. getThemeIndex must keep the same order.
        final List<String> labels = new ArrayList<>();
        labels.add(ViewUtils.getString(activity, R.string.theme_light));
        labels.add(ViewUtils.getString(activity, R.string.theme_dark));
        labels.add(ViewUtils.getString(activity, R.string.theme_black));
        final List<ThemeMode> modes = new ArrayList<>();
        modes.add(ThemeMode.LIGHT);
        modes.add(ThemeMode.DARK);
        modes.add(ThemeMode.BLACK);
        TextView tvOption = (TextView)getContentView().findViewById(R.id.labelOptionTheme);
        TextView tvKey = (TextView)getContentView().findViewById(R.id.labelKeyTheme);
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice list always opens with index 0 preselected, whatever mode is stored.
                ButtonLayoutHelper.showChoiceDialog(v, labels, 0, new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int which) {
                        // which indexes both lists, so choosing 2 stores ThemeMode.BLACK and shows
                        // the third label.
                        ThemeMode mode = modes.get(which);
                        MyApp.settings.setThemeMode(mode);
                        MyApp.settings.save(activity);
                        ViewUtils.setText((TextView)getContentView().findViewById(R.id.labelKeyTheme), labels.get(which));
                        // The return value is left to the base SelectionCallback.
                        return super.onSelected(which);
                    }
                });
            }
        };
        // The key label is set at construction and updated after each new choice.
        ViewUtils.setText(tvKey, labels.get(getThemeIndex(MyApp.settings.getThemeMode())));
        if (tvOption!=null) {
            tvOption.setOnClickListener(cl);
        }
        if (tvKey!=null) {
            tvKey.setOnClickListener(cl);
        }
        // The same variables are reused for the second row. The first row's listener is already
        // attached, so reassigning them does not affect it.
        tvOption = (TextView)getContentView().findViewById(R.id.labelOptionTheme2);
        tvKey = (TextView)getContentView().findViewById(R.id.labelKeyTheme2);
        cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonLayoutHelper.showChoiceDialog(v, labels, 0, new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int which) {
                        ThemeMode mode = modes.get(which);
                        MyApp.settings.setSecondThemeMode(mode);
                        MyApp.settings.save(activity);
                        ViewUtils.setText((TextView)getContentView().findViewById(R.id.labelKeyTheme2), labels.get(which));
                        return super.onSelected(which);
                    }
                });
            }
        };
        ViewUtils.setText(tvKey, labels.get(getThemeIndex(MyApp.settings.getSecondThemeMode())));
        if (tvOption!=null) {
            tvOption.setOnClickListener(cl);
        }
        if (tvKey!=null) {
            tvKey.setOnClickListener(cl);
        }

        ThemePickerDialog2 dialog = ThemePickerDialog2.this;
        // onCloseClicked only dismisses. onClosed is reached through the dismiss listener, so any
        // close that dismisses the dialog reports it.
        setPositiveButton(R.string.tap_to_close, (a0,a1) -> ThemePickerDialog2.onCloseClicked(a0, a1))
                .setOnDismissListener(a0 -> dialog.onDismissed(a0))
                .build();

        rebuild();
    }

    /**
     * Close clicked.
     */
    private static void onCloseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dismissed.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (self.callback != null) {
                self.callback.onClosed(self);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a mode to its list position. Any other mode, including null, falls back to 0, so the
     * light label is shown.
     */
    int getThemeIndex(ThemeMode themeMode) {
        if (themeMode == ThemeMode.LIGHT) {
            return 0;
        }
        if (themeMode == ThemeMode.DARK) {
            return 1;
        }
        if (themeMode == ThemeMode.BLACK) {
            return 2;
        }
        return 0;
    }
}
