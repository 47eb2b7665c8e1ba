/*
 * Builds a dialog that binds six mouse inputs (left, right, middle, wheel scroll, forward and
 * back) to KeyAction values, and adds a switch tied to the mouse-use flag. Each row shows the item
 * of R.array.colors whose index equals the stored action's code. Tapping a row's name view or its
 * value view opens a list of the same array. The chosen index goes through KeyAction.fromCode, is
 * stored and saved through MyApp.a, and the row label is then rewritten from the stored value.
 * Every setting is saved as soon as it is picked, so closing the dialog only reports confirm or
 * cancel to the optional callback.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.reader.options.KeyAction;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import app.viewer.ThemeHelper;

public class ColorDialog2 extends BaseDialog2 {
    /**
     * The fixed dark style is passed to the base constructor, so callers cannot change this
     * dialog's theme.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK;
    /**
     * May be null; notifyConfirm and notifyCancel check it before each call.
     */
    private final ColorDialogCallback listener;

    /**
     * Both hooks have empty bodies, so a caller overrides only the events it needs.
     */
    public abstract static class ColorDialogCallback {
        public void onConfirm() {
        }

        public void onCancel() {
        }
    }

    public ColorDialog2(AppCompatActivity activity, final ColorDialogCallback callback)  {
        super(activity, R.layout.colorprofile_dialog, 0, THEME, true, true);

        this.listener = callback;

        {
            // The null check lets the dialog work with a layout that has no switch.
            SwitchCompat onOff = (SwitchCompat)getContentView().findViewById(R.id.checkbox_grayscale);
            if (onOff != null) {
                onOff.setChecked(MyApp.a.isMouseEnabled());
                // A click listener, not a checked-change listener, so the setChecked call above
                // does not trigger a save; only a user tap does.
                onOff .setOnClickListener((view) -> {
                    MyApp.a.setMouseUse(onOff.isChecked());
                    MyApp.a.save(activity);
                });

            }
        }

        // The label index is the stored code itself, e.g. a left-button code of 3 shows the fourth
        // entry of R.array.colors, so the array order must follow the KeyAction codes.
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorE, R.array.colors, MyApp.a.loadLeftMouseButton().getCode());
        {
            // The name view and the value view both open the same chooser, and each is wired only
            // if the layout has it.
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_e);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorE);


            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceE(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceE(view));

        }


        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorG, R.array.colors, MyApp.a.loadRightMouseButton().getCode());
        {
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_g);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorG);


            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceG(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceG(view));

        }

        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorF, R.array.colors, MyApp.a.loadMiddleMouseButton().getCode());
        {
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_f);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorF);


            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceF(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceF(view));

        }

        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorH, R.array.colors, MyApp.a.getMouseWheelScroll().getCode());
        {
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_h);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorH);


            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceH(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceH(view));

        }

        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorD, R.array.colors, MyApp.a.loadForwardMouseButton().getCode());
        {
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_d);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorD);


            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceD(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceD(view));

        }

        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorC, R.array.colors, MyApp.a.loadBackMouseButton().getCode());
        {
            View btn_c = (TextView)getContentView().findViewById(R.id.colorname_c);
            View btn_d = (TextView)getContentView().findViewById(R.id.btnColorC);

            if (btn_c != null) btn_c.setOnClickListener((view) -> showChoiceC(view));
            if (btn_d != null) btn_d.setOnClickListener((view) -> showChoiceC(view));

        }

        // OK only dismisses, and onConfirm comes from the dismiss listener, so any dismissal
        // reports a confirm; a cancel also dismisses, so the callback sees onCancel followed by
        // onConfirm.
        setPositiveButton(R.string.ok, (d, i) -> dismissDialog(d, i))
                .setOnCancelListener(dialogInterface -> notifyCancel(dialogInterface))
                .setOnDismissListener(dialogInterface -> notifyConfirm(dialogInterface))
                .createAlertDialog();

        // Runs after the alert dialog is created and every view listener is in place.
        rebuild();
    }

    /**
     * Needs no instance state, which is why it is static.
     */
    private static  void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    /**
     * Exceptions thrown by the callback are swallowed so the dismissal still completes.
     */
    private void notifyConfirm(DialogInterface d) {
        try {
            if (listener != null)
            listener.onConfirm();
        } catch (Exception e) {

        }
    }

    private void notifyCancel(DialogInterface d) {
        try {
            if (listener != null)
                listener.onCancel();
        } catch (Exception e) {

        }
    }


    /**
     * `which` is the tapped list index, e.g. the third item gives 2, which is stored as
     * KeyAction.fromCode(2). The label is re-read from the stored value rather than from `which`,
     * so it shows whatever fromCode produced. The dismissed `dialog` is the chooser list, not this
     * dialog.
     */
    private void applyChoiceC(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setMouseBackButton(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorC, R.array.colors, MyApp.a.loadBackMouseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Same flow as applyChoiceC, for the forward button and its btnColorD label.
     */
    private void applyChoiceD(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setMouseButtonForward(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorD, R.array.colors, MyApp.a.loadForwardMouseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Same flow, for the left button and btnColorE.
     */
    private void applyChoiceE(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setMouseButtonLeft(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorE, R.array.colors, MyApp.a.loadLeftMouseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Same flow, for the middle button and btnColorF.
     */
    private void applyChoiceF(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setMouseButtonMiddle(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorF, R.array.colors, MyApp.a.loadMiddleMouseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Same flow, for the right button and btnColorG.
     */
    private void applyChoiceG(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setRightMouseButton(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorG, R.array.colors, MyApp.a.loadRightMouseButton().getCode());
        dialog.dismiss();
    }

    /**
     * Same flow, for wheel scroll and btnColorH.
     */
    private void applyChoiceH(Context ctx, DialogInterface dialog, int which) {

        MyApp.a.setMouseWheelScroll(KeyAction.fromCode(which));
        MyApp.a.save(ctx);
        ViewUtils.setArrayTextById(getContentView(), R.id.btnColorH, R.array.colors, MyApp.a.getMouseWheelScroll().getCode());
        dialog.dismiss();
    }


    /**
     * Builds a themed list over R.array.colors whose item clicks go to applyChoiceC. Any exception
     * is swallowed, so a failure just means no list appears.
     */
    private void showChoiceC(View view) {
        try {
            final Context ctx = getContentView().getContext();

            // The builder comes from the content view's context so the list matches the dialog
            // theme.
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceC(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }

    /**
     * Back-button counterpart for the forward row; picks go to applyChoiceD.
     */
    private void showChoiceD(View view) {
        try {
            final Context ctx = getContentView().getContext();

            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceD(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }

    /**
     * Chooser for the left-button row; picks go to applyChoiceE.
     */
    private void showChoiceE(View view) {
        try {
            final Context ctx = getContentView().getContext();

            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceE(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }

    /**
     * Chooser for the middle-button row; picks go to applyChoiceF.
     */
    private void showChoiceF(View view) {
        try {
            final Context ctx = getContentView().getContext();

            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceF(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }

    /**
     * Chooser for the right-button row; picks go to applyChoiceG.
     */
    private void showChoiceG(View view) {
        try {
            final Context ctx = getContentView().getContext();

            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceG(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }

    /**
     * Chooser for the wheel-scroll row; picks go to applyChoiceH.
     */
    private void showChoiceH(View view) {
        try {
            final Context ctx = getContentView().getContext();

            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(ctx);

            builder.setItems(R.array.colors,
                    (d, i) -> applyChoiceH(ctx, d, i));

            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {

        }

    }



}
