/*
 * Edits wheel preferences: an in-roll switch and four wheel slots, first to fourth. Each slot is a
 * label and value row that opens a list of preflist_srown options. Every change is saved to
 * MyApp.config as soon as it is made, so closing has nothing left to commit. Each slot follows the
 * same path: chooseX shows the list, and applyX turns the tapped position into an IndexConverter,
 * saves it, redraws the row from config and closes the list. The host hears onApply on cancel and
 * onClose on dismissal.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import app.spen.IndexConverter;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class PreferenceListDialog extends BaseDialog2 {
    private final ResultListener listener;
    private static final ThemeStyle theme = ThemeStyle.DARK;

    public PreferenceListDialog(AppCompatActivity activity, ResultListener listener) {
        super(activity, R.layout.dialog_preflist, 0, theme, true, true);
        this.listener = listener;
        final SwitchCompat switchBox = (SwitchCompat) getContentView().findViewById(R.id.switch_inRoll);
        if (switchBox != null) {
            // The switch starts from the saved value, and toggleSwitch saves the new state on each
            // click.
            switchBox.setChecked(MyApp.config.isWheelInRoll());
            switchBox.setOnClickListener(v -> toggleSwitch(switchBox, activity, v));
        }
        TextView helpLink = (TextView) getContentView().findViewById(R.id.help_link);
        if (helpLink != null) {
            // The help row opens the URL held in the help_link_url string resource.
            helpLink.setOnClickListener(v -> openHelpPage(v));
        }
        // A slot's value text is the preflist_srown entry at the saved option's ordinal, so the
        // array order must match IndexConverter's ordinals.
        int val2strings_id = MyApp.config.getWheelThird().getOrdinal();
        ViewUtils.setTextFromArray(getContentView(), R.id.pref_wheel_third, R.array.preflist_srown, val2strings_id);
        View tapDownLabel = getContentView().findViewById(R.id.prefLabel_wheel_third);
        View tapDownValue = getContentView().findViewById(R.id.pref_wheel_third);
        // The label and the value both open the same picker. The two view variables are reused for
        // the next slot only after these listeners are attached.
        if (tapDownLabel != null) {
            tapDownLabel.setOnClickListener(v -> chooseThird(v));
        }
        if (tapDownValue != null) {
            tapDownValue.setOnClickListener(v -> chooseThird(v));
        }

        // The fourth, second and first slots repeat the same wiring. The setup order has no effect
        // because each row uses its own ids.
        val2strings_id = MyApp.config.getWheelFourth().getOrdinal();
        ViewUtils.setTextFromArray(getContentView(), R.id.pref_wheel_fourth, R.array.preflist_srown, val2strings_id);
        tapDownLabel = getContentView().findViewById(R.id.prefLabel_wheel_fourth);
        tapDownValue = getContentView().findViewById(R.id.pref_wheel_fourth);
        if (tapDownLabel != null) {
            tapDownLabel.setOnClickListener(v -> chooseFourth(v));
        }
        if (tapDownValue != null) {
            tapDownValue.setOnClickListener(v -> chooseFourth(v));
        }

        val2strings_id = MyApp.config.getWheelSecond().getOrdinal();
        ViewUtils.setTextFromArray(getContentView(), R.id.pref_wheel_second, R.array.preflist_srown, val2strings_id);
        tapDownLabel = getContentView().findViewById(R.id.prefLabel_wheel_second);
        tapDownValue = getContentView().findViewById(R.id.pref_wheel_second);
        if (tapDownLabel != null) {
            tapDownLabel.setOnClickListener(v -> chooseSecond(v));
        }
        if (tapDownValue != null) {
            tapDownValue.setOnClickListener(v -> chooseSecond(v));
        }

        val2strings_id = MyApp.config.getWheelFirst().getOrdinal();
        ViewUtils.setTextFromArray(getContentView(), R.id.pref_wheel_first, R.array.preflist_srown, val2strings_id);
        tapDownLabel = getContentView().findViewById(R.id.prefLabel_wheel_first);
        tapDownValue = getContentView().findViewById(R.id.pref_wheel_first);
        if (tapDownLabel != null) {
            tapDownLabel.setOnClickListener(v -> chooseFirst(v));
        }
        if (tapDownValue != null) {
            tapDownValue.setOnClickListener(v -> chooseFirst(v));
        }

        // The close button only dismisses. Cancelling reports onApply, and dismissal reports
        // onClose.
        setPositiveButton(R.string.closeLabel, (dialog, which) -> closeDialog(dialog, which))
                .setOnCancelListener(dialog -> notifyApply(dialog))
                .setOnDismissListener(dialog -> notifyClose(dialog))
                .createAlertDialog();
        rebuild();
    }
    //
    public static abstract class ResultListener {
        public void onApply(){
        }
        public void onClose(){
        }
    }
    /**
     * Saves the switch state straight away. The switch has already flipped when the click arrives,
     * so isChecked returns the new value.
     */
    private static void toggleSwitch(final SwitchCompat switchBox, AppCompatActivity activity, View view) {
        boolean val_inRoll = switchBox.isChecked();
        MyApp.config.setWheelInRoll(val_inRoll);
        MyApp.config.save(activity);
    }
    private void openHelpPage(View view) {
        ViewUtils.openLink(getContentView().getContext(),
                ViewUtils.getString(getContentView().getContext(), R.string.help_link_url));
    }
    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    //
    private void notifyApply(DialogInterface dialog) {
        // A null listener is skipped and listener exceptions are dropped, so closing goes ahead
        // either way.
        try {
            if (listener != null) {
                listener.onApply();
            }
        } catch (Exception e) {
//
        }
    }
    private void notifyClose(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onClose();
            }
        } catch (Exception e) {
//
        }
    }
    //
    private void applyFirst(Context context, DialogInterface dialog, int options) {
        IndexConverter wheelOption = IndexConverter.fromOrdinal(options);
        MyApp.config.setWheelFirst(wheelOption);
        MyApp.config.save(context);
        ViewUtils.setTextFromArray(this.getContentView(), R.id.pref_wheel_first,
                R.array.preflist_srown, MyApp.config.getWheelFirst().getOrdinal());
        dialog.dismiss();
    }
    /**
     * Same steps as applyFirst, for the second slot. applyThird and applyFourth differ only in the
     * setter, the getter and the row id.
     */
    private void applySecond(Context context, DialogInterface dialog, int options) {
        IndexConverter wheelOption = IndexConverter.fromOrdinal(options);
        MyApp.config.setWheelSecond(wheelOption);
        MyApp.config.save(context);
        ViewUtils.setTextFromArray(this.getContentView(), R.id.pref_wheel_second,
                R.array.preflist_srown, MyApp.config.getWheelSecond().getOrdinal());
        dialog.dismiss();
    }
    private void applyThird(Context context, DialogInterface dialog, int options) {
        IndexConverter wheelOption = IndexConverter.fromOrdinal(options);
        MyApp.config.setWheelThird(wheelOption);
        MyApp.config.save(context);
        ViewUtils.setTextFromArray(this.getContentView(), R.id.pref_wheel_third,
                R.array.preflist_srown, MyApp.config.getWheelThird().getOrdinal());
        dialog.dismiss();
    }
    private void applyFourth(Context context, DialogInterface dialog, int options) {
        IndexConverter wheelOption = IndexConverter.fromOrdinal(options);
        MyApp.config.setWheelFourth(wheelOption);
        MyApp.config.save(context);
        ViewUtils.setTextFromArray(this.getContentView(), R.id.pref_wheel_fourth,
                R.array.preflist_srown, MyApp.config.getWheelFourth().getOrdinal());
        dialog.dismiss();
    }
    //
    private void chooseFirst(View view) {
        try {
            Context context = getContentView().getContext();
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            builder.setItems(R.array.preflist_srown, (dialog, which) -> applyFirst(context, dialog, which));
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {
//
        }
    }
    /**
     * Same as chooseFirst but sends the tap to applySecond. chooseThird and chooseFourth follow
     * the same pattern.
     */
    private void chooseSecond(View view) {
        try {
            Context context = getContentView().getContext();
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            builder.setItems(R.array.preflist_srown, (dialog, which) -> applySecond(context, dialog, which));
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {
//
        }
    }
    private void chooseThird(View view) {
        try {
            Context context = getContentView().getContext();
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            builder.setItems(R.array.preflist_srown, (dialog, which) -> applyThird(context, dialog, which));
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {
//
        }
    }
    private void chooseFourth(View view) {
        try {
            Context context = getContentView().getContext();
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
            builder.setItems(R.array.preflist_srown, (dialog, which) -> applyFourth(context, dialog, which));
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        } catch (Exception e) {
//
        }
    }


}
