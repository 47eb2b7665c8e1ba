/*
 * Lets the user pick how file names are formed, using three radio buttons, and whether the
 * extension is included, using a checkbox. The choices are held in nameFormat and
 * includeExtension. They are written to MyApp.config and saved only when OK is pressed, after
 * which the listener's onConfirm runs; closing any other way discards them. Radio positions map to
 * SearchScope values by adding one.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.SearchScope;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.List;

public class FileNameFormatDialog extends BaseDialog2 {
    private final ConfirmListener listener;
    /**
     * Pending choices, loaded from config in the constructor and written back only in
     * saveAndClose.
     */
    private SearchScope nameFormat = SearchScope.FILENAME;
    private boolean includeExtension = false;
    private static final ThemeStyle theme = ThemeStyle.DARK;
    //----------------------------------------
    public FileNameFormatDialog(AppCompatActivity activity, ConfirmListener listener) {
        super(activity, R.layout.dialog_fileformat, 0, theme, true);
        getBuilder().adjustResizeInput = false;
        this.listener = listener;
        nameFormat = MyApp.config.getFileNameFormat();
        includeExtension = MyApp.config.isIncludeExtension();

        List<String> arrayList = ViewUtils.getStringList(activity, R.array.fileName_example);
        RadioGroup radioGroup = (RadioGroup) this.getContentView().findViewById(R.id.fileNameFormatGroup);
        final int[] formatIds = { R.id.fileFormat_Name, R.id.fileFormat_ID, R.id.fileFormat_FileName };
        // Visits no more buttons than there are example strings and never more than the three ids,
        // styling each one.
        for (int same_index=0; same_index<arrayList.size(); same_index++) {
            if (same_index >= formatIds.length)
                break;
            RadioButton btn = (RadioButton) this.getContentView().findViewById(formatIds[same_index]);
            if (btn != null) {
                ViewUtils.applyCheckStyle(btn);
                // Position i matches SearchScope value i + 1, so a saved value of 2 checks
                // fileFormat_ID, the second id.
                if (same_index == nameFormat.getValue()-1) {
                    btn.setChecked(true);
                }
            }
        }
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> selectFormat(formatIds, group, checkedId));
        final CheckBox checkBox = (CheckBox) this.getContentView().findViewById(R.id.includeExtension);
        if (checkBox != null) {
            // The checkbox starts from the saved flag, and each click updates only the pending
            // field.
            checkBox.setChecked(includeExtension);
            checkBox.setOnClickListener(view -> toggleExtension(checkBox, view));
        }
        try {
            MyApp.config.isFullScreen(activity);
        } catch (Exception e) {
            //
        }
        setPositiveButton(android.R.string.ok, (dialog, which) -> saveAndClose(activity, dialog, which))
                .setOnDismissListener(dialog -> onDismissed(dialog))
                .createAlertDialog();
        rebuild();
        getBuilder().setCallback(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
            }
        });
    }
    //
    public static abstract class ConfirmListener {
        public boolean onConfirm(){
            return false;
        }
    }
    private void selectFormat(final int[] formatIds, RadioGroup group, int checkedId) {
        try {
            for (int same_index = 0; same_index < formatIds.length; same_index++) {
                if (checkedId == formatIds[same_index]) {
                    // Reverses the seeding rule: the checked id's position plus one, so
                    // fileFormat_FileName at position 2 gives value 3. An id not in the array
                    // leaves nameFormat unchanged.
                    nameFormat = SearchScope.fromValue(same_index + 1);
                    break;
                }
            }
        }
        catch (Exception e) {
//
        }
    }
    private void toggleExtension(final CheckBox checkBox, View view) {
        try {
            includeExtension = checkBox.isChecked();
        } catch (Exception e) {
//
        }
    }
    /**
     * Writes both pending choices, saves once, then calls onConfirm. This is the only place the
     * dialog changes config.
     */
    private void saveAndClose(AppCompatActivity activity, DialogInterface dialog, int which) {
        MyApp.config.setFileNameFormat(nameFormat);
        MyApp.config.setIncludeExtension(includeExtension);
        MyApp.config.save(activity);
        listener.onConfirm();
    }
    private static void onDismissed(DialogInterface dialog) {
    }
}
