/*
 * Wraps one EasyDialog, built in the constructor, and gives subclasses a common way to configure,
 * show and close it. The constructors chain, defaulting tapToDismiss and useWakeLock to true. They
 * pass the layout, ad container id, theme and flags to the EasyDialog builder, and the last flag
 * goes to setTrackInStack. Instance wrappers forward to the EasyDialog, swallow errors from the
 * forwarded call and return the dialog for chaining, returning null only when no dialog was built.
 * Static helpers pass straight through to EasyDialog's static theme, background and open-dialog
 * bookkeeping.
 */
package com.alvario.easyview.dialog;

import app.theme.ThemeInfo;
import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.remote.ItemAdapter;
import app.remote.ViewUtils;

/// EasyDialog 사용시 상속하기 위한 클래스

public abstract class BaseDialog2 {

    /**
     * Assigned once in the constructor; each accessor checks it for null before use.
     */
    private EasyDialog dialog = null;

    public BaseDialog2(AppCompatActivity activity, int resLayout, int resIdAdLayout, ThemeStyle style, boolean matchWindowSize) {
        this(activity, resLayout, resIdAdLayout, style, matchWindowSize, true);
    }

    public BaseDialog2(AppCompatActivity activity, int resLayout, int resIdAdLayout, ThemeStyle style, boolean matchWindowSize, boolean tapToDismiss) {
        this(activity, resLayout, resIdAdLayout, style, matchWindowSize, tapToDismiss, true);
    }

    public BaseDialog2(AppCompatActivity activity, int resLayout, int resIdAdLayout, ThemeStyle style, boolean matchWindowSize, boolean tapToDismiss, boolean useWakeLock) {
        this.dialog = EasyDialog.create(activity, resLayout, matchWindowSize)
                .setAdContainerId(resIdAdLayout)
                .setClickToDismiss(tapToDismiss)
                .setTrackInStack(useWakeLock)
                .setTheme(style)
                .build();

        // close 버튼
        try {
            // The close icon is optional in layouts. Its activated state mirrors isAccentEnabled,
            // which reads themeInfo.edgeToEdge, and a click closes through handleClose; any
            // failure here is ignored so construction continues.
            ImageView closeView = getContentView().findViewById(R.id.btn_close_dialog);
            if (closeView != null) {
                ViewUtils.setActivated(closeView, this.isAccentEnabled());
                closeView.setOnClickListener(this::onCloseClicked);
            }
        } catch (Exception ignored) {
        }

    }

    //------------------------------------------
    // #start EasyDialog 연결

    // 주어진 ViewGroup에 배경을 적용한다
    public void showIn(AppCompatActivity activity, ViewGroup parent) {
        // Does nothing when no dialog was built; otherwise the builder applies its background for
        // the given activity to parent.
        if (this.dialog != null)
            getBuilder().applyBackgroundFor(activity, parent);
    }

    // Set the lifecycle callback of the dialog
    public void addLifecycle(EasyDialog.DialogCallback callback) {
        if (this.dialog != null)
            getBuilder().setCallback(callback);
    }

    // close the dialog
    public void handleClose() {
        try {
            // Closing goes through dismiss3 on the builder; exceptions are swallowed so close
            // handlers do not throw.
            if (this.dialog != null)
                getBuilder().dismiss3();
        } catch (Exception ignored) {
        }
    }

    public EasyDialog setTitleRes(int resId) {
        // The setters below share this pattern. Each returns null when there is no dialog;
        // otherwise it forwards the call, ignores any exception and still returns the dialog, so
        // callers can chain, e.g. setCancelAction(...).createAlertDialog().
        if (this.dialog == null) {
            return null;
        }

        try {
            this.dialog.setTitle(resId);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    public EasyDialog setNegativeButton(int resId, DialogInterface.OnClickListener onClickListener) {
        if (this.dialog == null) {
            return null;
        }

        try {
            this.dialog.setNegativeButton(resId, onClickListener);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    public EasyDialog setCancelAction(DialogInterface.OnCancelListener onCancelListener) {
        if (this.dialog == null) {
            return null;
        }

        try {
            this.dialog.setOnCancelListener(onCancelListener);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    public EasyDialog setDismissAction(DialogInterface.OnDismissListener onDismissListener) {
        if (this.dialog == null) {
            return null;
        }

        try {
            this.dialog.setOnDismissListener(onDismissListener);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    public EasyDialog setKeyAction(DialogInterface.OnKeyListener keyListener) {
        if (this.dialog == null) {
            return null;
        }

        try {
            this.dialog.setOnKeyListener(keyListener);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    /**
     * Fills the positive slot: EasyDialog.setNeutralButton is the one that sets it.
     */
    public EasyDialog setPositiveButton(int resId, DialogInterface.OnClickListener onClickListener) {
        if (this.dialog == null) {
            return null;
        }

        try {
            // Forwards to the EasyDialog's setNeutralButton, not to its setPositiveButton.
            this.dialog.setNeutralButton(resId, onClickListener);
        } catch (Exception ignored) {
        }
        return this.dialog;
    }

    public EasyDialog rebuild() {
        if (this.dialog == null) {
            return null;
        }

        // Unlike the setters, exceptions from attachContent propagate to the caller.
        this.dialog.attachContent();
        return this.dialog;
    }

    public EasyDialog show() {
        if (this.dialog == null) {
            return null;
        }

        // Once the alert dialog exists (the constructor made it and rebuild() attached the
        // content), show() opens it, as the callers that open a dialog with show() expect.
        if (this.dialog.getDialog() != null) {
            this.dialog.show();
            return this.dialog;
        }
        // No alert dialog exists yet, so one is created and the value createAlertDialog returns is
        // passed back; this branch does not call show() on it.
        return this.dialog.createAlertDialog();
    }

    public void showDialog() {
        try {
            if (this.dialog != null) {
                // Calls the builder's show() directly, without the getDialog() check that show()
                // makes, and swallows any exception.
                getBuilder().show();
            }
        } catch (Exception ignored) {
        }
    }

    public BaseDialog2 self() {
        return this;
    }

    public AppCompatActivity getActivity() {
        if (this.dialog == null)
            return null;
        // Both this and getContentView return null before a dialog exists. Subclasses call
        // getContentView().findViewById during their constructors, after the base constructor has
        // built the dialog.
        return getBuilder().getActivity();
    }

    public ViewGroup getContentView() {
        if (this.dialog == null)
            return null;
        return getBuilder().getRootView();
    }

    public EasyDialog getBuilder() {
        return this.dialog;
    }

    public AlertDialog getDialogInstance() {
        if (this.dialog == null) {
            return null;
        }
        return getBuilder().getDialog();
    }

    public boolean isDarkMode() {
        if (this.dialog == null)
            return false;
        // Both flags read false when either the dialog or its themeInfo is null.
        if (getBuilder().themeInfo == null)
            return false;
        return getBuilder().themeInfo.dark;
    }

    public boolean isAccentEnabled() {
        if (this.dialog == null)
            return false;
        if (getBuilder().themeInfo == null)
            return false;
        return getBuilder().themeInfo.edgeToEdge;
    }

    public static void attachTo(AppCompatActivity activity, ViewGroup root, boolean fullscreen, boolean fullfocus) {
        // The static helpers need no instance and act only on the views, context or adapter passed
        // in.
        EasyDialog.applyBackgroundToGroup(activity, root, fullscreen, fullfocus);
    }

    public static void inflateInto(AppCompatActivity activity, ViewGroup root, ThemeInfo theme) {
        EasyDialog.applyTheme(activity, root, theme);
    }

    public static boolean isAnyShowing() {
        return EasyDialog.hasOpenDialogs();
    }

    public static void dismissAll() {
        EasyDialog.dismissAll();
    }

    public static int getDialogCount() {
        // Reads and writes EasyDialog.openCount directly, a static count shared by all dialogs;
        // setDialogCount overwrites it without any check.
        return EasyDialog.openCount;
    }

    public static void setDialogCount(int value) {
        EasyDialog.openCount = value;
    }

    public static ThemeInfo buildStyle(Context context, ThemeStyle style, boolean addStatusBar) {
        return EasyDialog.buildThemeInfo(context, style, addStatusBar);
    }

    public static ThemeInfo buildStyleFor(AppCompatActivity activity, ItemAdapter adapter, ThemeStyle style, boolean addStatusBar) {
        return EasyDialog.prepareTheme(activity, adapter, style, addStatusBar);
    }

    // #end EasyDialog
    //------------------------------------------

    private void onCloseClicked(View view) {
        // 대화창 닫기 클릭
        try {
            // Handles the btn_close_dialog icon; errors are swallowed.
            handleClose();
        } catch (Exception ignored) {
        }
    }

}
