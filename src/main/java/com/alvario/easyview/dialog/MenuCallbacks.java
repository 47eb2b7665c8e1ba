/*
 * Builds a menu dialog that sits at the top or bottom of the screen, depending on the stored
 * gravity setting, and lets subclasses react through a MenuCallbackAdapter. The constructor sets
 * the gravity before it calls initDialog, because initDialogWithColor reads that field.
 * initDialogWithColor makes a tap on the content dismiss the dialog, shows and rebuilds it, and
 * then registers lifecycle hooks. When shown, the window gets wrap-content height, a transparent
 * decor background, the chosen gravity and zero dim, and then the listener's onReady runs. On
 * large screens an ad is attached to the content's adView.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.viewer.ButtonLayoutHelper;

import app.settings3.ColorIndex;

import app.theme.ThemeStyle;

/**
 * MenuDialog 专用基类：
 * - 自动处理 decorView 背景
 * - 提供 template 方法 initDialogWithColor()
 */
public abstract class MenuCallbacks extends BaseDialog2 {

    /**
     * May be null; every call on it is null-checked. This class only ever invokes onDismiss and
     * onReady.
     */
    protected MenuCallbackAdapter listener;
    private static final ThemeStyle THEME = ThemeStyle.DARK;
    public final String normalColor = "#001A1A1A";  // transparent dark
    /**
     * Passed as the color argument by the default initDialog.
     */
    public final String accentColor = "#FF900090";  // bright

    /**
     * Static, so all instances and any other reader share one value, and each construction
     * overwrites it with 10.
     */
    public static int sharedLimit = 0;
    /**
     * Only a starting value; the constructor always replaces it with TOP or BOTTOM before the
     * dialog is shown.
     */
    protected int gravity = Gravity.BOTTOM;

    /**
     * Constructor — 子类只需要传：activity, layoutId, listener
     */
    public MenuCallbacks(AppCompatActivity activity,
                         int layoutId,
                         MenuCallbackAdapter listener) {

        // The arguments are forwarded unchanged to BaseDialog2, along with the fixed theme and
        // three true flags.
        super(activity,layoutId, 0,
                THEME,
                true,
                true,
                true);
        this.listener = listener;
        sharedLimit = 10;
        // TOP unless the stored gravity index equals ColorIndex.BOTTOM; this must be decided
        // before initDialog at the end, which applies it to the window.
        gravity = Gravity.TOP;
        if (MyApp.settings.getGravityIndex() == ColorIndex.BOTTOM)
            gravity = Gravity.BOTTOM;
        initDialog(activity);
    }

    /**
     * Runs handleClose first and then dismisses the underlying dialog if one exists; any exception
     * is swallowed so a tap never crashes.
     */
    private void dismissOnTap(View v) {
        try {

            handleClose();
            if (getDialogInstance() != null) {
                getDialogInstance().dismiss();
            }
        } catch (Exception ignored) {
        }

    }


    public void initDialogWithColor(AppCompatActivity activity, String color) {

        try {
            getContentView().setOnClickListener(this::dismissOnTap);

            try {

                // Wrapped separately so that a missing window or dialog does not stop show() and
                // the lifecycle setup below.
                getDialogInstance().getWindow().setGravity(gravity);
            } catch (Exception ignored) {
            }

            show();
            rebuild();

            addLifecycle(new EasyDialog.DialogCallback() {


                @Override
                public void onDismiss() {
                    super.onDismiss();

                    try {

                        if (listener != null) {
                            listener.onDismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onShow() {

                    try {

                        View root = ViewUtils.findContentView(getActivity());
                        // The content height is switched to WRAP_CONTENT only when the activity's
                        // content view is found.
                        if (root != null) {

                            getContentView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    } catch (Exception ignored) {
                    }

                    try {

                        Window win = getDialogInstance().getWindow();
                        // clearDecorView and restoreDecorView at the end bracket the window
                        // changes; each step in between catches its own exceptions so the restore
                        // is still reached.
                        getBuilder().clearDecorView();
                        try {

                            ViewUtils.setViewVisibility(getContentView(), View.VISIBLE);
                            win.getDecorView().setBackgroundColor(Color.TRANSPARENT);

                            ViewUtils.setViewVisibility(getContentView().findViewById(R.id.layout_bottom), View.VISIBLE);

                        } catch (Exception ignored) {
                        }

                        // Gravity
                        try {
                            win.setGravity(gravity);
                        } catch (Exception ignored) {
                        }

                        // No dimming behind the dialog
                        try {
                            WindowManager.LayoutParams lp = win.getAttributes();
                            lp.dimAmount = 0.0f;
                            lp.gravity = gravity;
                            win.setAttributes(lp);
                            // With dimAmount set to 0, the dim-behind flag leaves the area behind
                            // the dialog undarkened.
                            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        } catch (Exception ignored) {
                        }

                        getBuilder().restoreDecorView();

                        if (listener != null) {
                            // Signalled only after the window has been configured.
                            listener.onReady();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            if(ViewUtils.isLargeScreen(activity)) {

                MyApp.settings.attachAd(activity,getContentView(). findViewById(R.id.adView));
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * 默认背景色。子类可不覆盖。
     */
    public void initDialog(AppCompatActivity activity) {
        initDialogWithColor(activity,accentColor);
    }

    /**
     * Delegates to ButtonLayoutHelper with a fixed factor of 0.6 and passes hasImage through.
     */
    public void dimImage(ImageView imageView, boolean hasImage) {
        ButtonLayoutHelper.applyIconTint(imageView, hasImage, 0.6f);
    }


    /**
     * MenuDialog 的事件默认实现。
     */
    public static class MenuCallbackAdapter {
        /**
         * Every method here is empty, so a subclass overrides only the events it needs.
         */
        public void onPressed(View v) {
        }

        public void onDetach(View v) {
        }

        public void onDismiss() {
        }

        public void onClick(View v) {
        }

        public void onReady() {
        }

        public void onLayout(View v) {
        }

        public void onScroll(View v) {
        }

        public void onTouch(View v) {
        }

        public void onPreShow(View v) {
        }
    }
}
