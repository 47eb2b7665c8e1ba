/*
 * Shows a non-cancelable info dialog whose main layout opens the app info screen when tapped. In
 * the light theme its background turns white and its titles turn black without a shadow.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class InfoDialog2 extends BaseDialog2 {
    private final static ThemeStyle theme = ThemeStyle.DARK;

    public InfoDialog2(AppCompatActivity activity) {
        super(activity, R.layout.dialog4, 0, theme, false);
        bind(activity);
    }

    private static void onOpenClick(AppCompatActivity activity, View v) {
        try {
            MyApp.settings.openAppInfo(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the constructor, and it shows the dialog itself, so creating an InfoDialog2
     * displays it at once. Any exception silently stops the rest of the setup.
     */
    public void bind(AppCompatActivity activity) {
        try {
            getBuilder().cancelable = false;
            boolean isLight = MyApp.settings.isLightTheme(activity);
            if (isLight) {
                // set white background
                ViewUtils.setBackgroundColor(getContentView().findViewById(R.id.mainLayout), Color.WHITE);
                ViewUtils.setTextColor(getContentView().findViewById(R.id.dialog_title), Color.BLACK);
                ViewUtils.setTextColor(getContentView().findViewById(R.id.btn_title), Color.BLACK);
                ViewUtils.setTextColor(getContentView().findViewById(R.id.bottomTitle), Color.BLACK);
                // remove shadow
                TextView tv = (TextView) getContentView().findViewById(R.id.dialog_title);
                if (tv != null) {
                    // Zero radius and offsets with a transparent colour turn the text shadow off.
                    tv.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
                }
                tv = (TextView) getContentView().findViewById(R.id.btn_title);
                if (tv != null) {
                    tv.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
                }

            }
            TextView tv = (TextView) getContentView().findViewById(R.id.btn_title);
            // The layout's own title text goes through formatAppTitle, and the result replaces it.
            String text = tv.getText().toString();
            ViewUtils.setText(tv, MyApp.settings.formatAppTitle(activity, text));
            // open on click
            View btn = getContentView().findViewById(R.id.mainLayout);
            if (btn != null) {
                // The listener is on mainLayout, so a tap anywhere on the dialog body opens app
                // info.
                btn.setOnClickListener(v -> onOpenClick(activity, v));
            }

            show();
            rebuild();
        } catch (Exception ignored) {
        }
    }
}
