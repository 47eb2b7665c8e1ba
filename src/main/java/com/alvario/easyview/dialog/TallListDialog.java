/*
 * Wraps a ListDialog2 on the reflow layout and, on tall screens only, resizes it each time it is
 * shown. A screen counts as tall when its height exceeds 1.5 times its width. On such screens the
 * window is centered and given a fixed share of the screen height, the content view gets that
 * height minus the decor's vertical padding, and the decor background follows the accent setting.
 */
package com.alvario.easyview.dialog;

import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import java.util.List;

import app.remote.ViewUtils;

public class TallListDialog extends ListDialog2 {

    public TallListDialog(final AppCompatActivity activity, boolean cancelable, List<String> items,
                           List<Integer> iconIds, ListDialogListener listener) {
        super(activity, cancelable, 0, R.layout.start_reflow, ViewUtils.getString(activity, 2131822136), items, iconIds, -1, listener);
        TextView tvPath = (TextView) getContentView().findViewById(R.id.logIndicator);
        ViewUtils.applyViewStyle(tvPath);
        addLifecycle(new EasyDialog.DialogCallback() {

            @Override
            public void onShow() {
                // The base show handling runs first, so these window changes are applied after it.
                super.onShow();
                try {
                    Point pt = ViewUtils.getScreenSize(activity);
                    // A 1080x2400 screen passes (2400 > 1620) and a 1080x1500 screen does not, so
                    // shorter screens keep the default size and background.
                    if (pt != null && pt.y > pt.x * 1.5f) {
                        Window win = TallListDialog.this.getBuilder().getDialog().getWindow();
                        WindowManager.LayoutParams wlp = win.getAttributes();
                        wlp.gravity = Gravity.CENTER;
                        // three fifths of the screen height on tall screens
                        wlp.height = (3 * pt.y) / 5;
                        win.setAttributes(wlp);
                        // On a 2400-pixel-high screen the window is 1440 high. Decor padding of 20
                        // top and 20 bottom leaves 1400 for the content.
                        int newHeight = wlp.height - win.getDecorView().getPaddingTop() - win.getDecorView().getPaddingBottom();
                        try {
                            TallListDialog.this.getContentView().getLayoutParams().height = newHeight;
                        } catch (Exception e) {
                        }
                      // The background is set only inside the tall-screen branch, alongside the
                      // resize.
                      if (TallListDialog.this.isAccentEnabled()) {
                            win.getDecorView().setBackgroundColor(ViewUtils.getColor(activity, R.color.accent_background));
                        } else {
                            win.getDecorView().setBackgroundColor(ViewUtils.getColor(activity, R.color.select_background));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
