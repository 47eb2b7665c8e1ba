/*
 * Edits a label and five on/off flags of a ViewState in a dialog and reports the result through an
 * EditListener. The constructor copies the given state into its own ViewState and fills the text
 * field and checkboxes from it; each checkbox click writes its flag straight into that copy.
 * Saving, through confirm, save or OK, reads the trimmed label, hands the copy to
 * onSettingsChanged and closes the dialog. Cancelling, or the cancel button, calls onCancel
 * instead.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import opds.ViewState;

import app.theme.ThemeStyle;

public class EditSettingsDialog extends BaseDialog2 {
    private static final ThemeStyle defaultTheme = ThemeStyle.DARK;
    private final EditListener callback;
    /**
     * Working copy: the label and checkbox flags are written here, and this same object is passed
     * to onSettingsChanged.
     */
    private final ViewState editor; // 입력 시작시 & 저장시 보관되는 개체

    // 속성 변경시 콜백을 설정한다
    public EditSettingsDialog(final AppCompatActivity activity, final ViewState viewState, final EditListener callback) {
        super(activity, R.layout.dialog_edit, R.id.contents_dialog_button, defaultTheme, true);
        getBuilder().adjustResizeInput = false;
        // Edits land on this new object rather than on the caller's viewState.
        this.editor = new ViewState();
        this.callback = callback;

        // 현재 상태를 보관한다
        this.editor.copyFrom(viewState);

        // 대화창을 닫을때
        View btnClose = getContentView().findViewById(R.id.btn_back);
        if (btnClose != null) {
            btnClose.setOnClickListener(this::onCloseClicked);
        }

        // 변경될 값을 입력 받는다
        final EditText et_label = getContentView().findViewById(R.id.et_label);
        if (et_label != null) {
            // 기존 글을 보여
            et_label.setText(this.editor.label);

            // 전체를 선택한다
            et_label.selectAll();

            // 글을 입력할 수 있게 바로 포커스 된다
            et_label.requestFocus();
            et_label.setShowSoftInputOnFocus(true);
        }

        // 라벨을 지운다
        View btnClear = getContentView().findViewById(R.id.btn_clear);
        if (btnClear != null) {
            // et_label may be null here; onClearClicked checks it before clearing.
            btnClear.setOnClickListener((View view) -> onClearClicked(et_label, view));
        }

        // 이름 하이드
        CheckBox ckHidden = getContentView().findViewById(R.id.ck_hidden);
        if (ckHidden != null) {
            ckHidden.setChecked(this.editor.hidden);
            ckHidden.setOnClickListener((View v) -> onOption1Toggled(ckHidden, v));
        }

        // 이름 보이기
        CheckBox ckVisible = getContentView().findViewById(R.id.ck_visibility);
        if (ckVisible != null) {
            ckVisible.setChecked(this.editor.visible);
            ckVisible.setOnClickListener((View v) -> onOption2Toggled(ckVisible, v));
        }

        // 아이템을 바쁘게 설정
        CheckBox ckBusy = getContentView().findViewById(R.id.ck_busy);
        if (ckBusy != null) {
            ckBusy.setChecked(this.editor.busy);
            ckBusy.setOnClickListener((View v) -> onOption3Toggled(ckBusy, v));
        }

        // 아이템 조작중 보이기
        CheckBox ckDirty = getContentView().findViewById(R.id.ck_dirty);
        if (ckDirty != null) {
            ckDirty.setChecked(this.editor.dirty);
            ckDirty.setOnClickListener((View v) -> onOption4Toggled(ckDirty, v));
        }

        // 아이템 잠김
        CheckBox ckLocked = getContentView().findViewById(R.id.ck_locked);
        if (ckLocked != null) {
            ckLocked.setChecked(this.editor.locked);
            ckLocked.setOnClickListener((View v) -> onOption5Toggled(ckLocked, v));
        }

        // 변경한 값을 저장한다
        Button btnConfirm = getContentView().findViewById(R.id.btn_confirm);
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(this::onConfirmClicked);
        }

        // 변경한 값을 저장한다
        Button btnSave = getContentView().findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setOnClickListener(this::onSaveClicked);
        }

        // setCancelAction returns the EasyDialog, so the rest of the chain calls EasyDialog
        // methods. Its setNeutralButton gets OK with onOkClicked and its setPositiveButton gets
        // cancel with onCancelClicked. The alert dialog is then created before rebuild() attaches
        // the content.
        setCancelAction(this::onDismissed)
                .setNeutralButton(android.R.string.ok, this::onOkClicked)
                .setPositiveButton(android.R.string.cancel, this::onCancelClicked)
                .createAlertDialog();
        rebuild();

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
            }
        });
    }

    /**
     * The label is read from the field and trimmed before the listener is notified; if the
     * callback throws, handleClose is skipped and the dialog stays open.
     */
    private void saveSettings(boolean applyImmediate) {
        try {
            this.editor.label = getInputText();

            if (this.callback != null)
                this.callback.onSettingsChanged(this.editor);
            handleClose();
        } catch (Exception ignored) {
        }
    }

    //-----------------------------------------------------
    // #start 이벤트 핸들러

    // 라벨 지우기
    private void onClearClicked(final EditText editText, View view) {
        if (editText != null) {
            try {
                editText.setText("");
                // Both the field and the working copy are emptied, then shouldClose is called;
                // this handler itself does not close the dialog.
                this.editor.label = "";
                this.callback.shouldClose();
            } catch (Exception ignored) {
            }
        }
    }

    // ok
    private void onOkClicked(DialogInterface dialog, int which) {
        saveSettings(false);
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        // onCancel is reached both from the cancel button here and from cancelling the dialog in
        // onDismissed; any exception, including from a null callback, is swallowed.
        try {
            this.callback.onCancel();
        } catch (Exception ignored) {
        }
    }

    private void onOption1Toggled(CheckBox checkBox, View view) {
        // Each toggle copies the checkbox's current state into the matching editor flag; nothing
        // is reported until a save.
        this.editor.hidden = checkBox.isChecked();
    }

    private void onOption2Toggled(CheckBox checkBox, View view) {
        this.editor.visible = checkBox.isChecked();
    }

    private void onOption3Toggled(CheckBox checkBox, View view) {
        this.editor.busy = checkBox.isChecked();
    }

    private void onOption4Toggled(CheckBox checkBox, View view) {
        this.editor.dirty = checkBox.isChecked();
    }

    private void onOption5Toggled(CheckBox checkBox, View view) {
        this.editor.locked = checkBox.isChecked();
    }

    private void onConfirmClicked(View view) {
        saveSettings(true);
    }

    // 설정 변경값을 보관한다
    private void onSaveClicked(View view) {
        saveSettings(false);
    }

    private void onDismissed(DialogInterface dialog) {
        try {
            this.callback.onCancel();
        } catch (Exception ignored) {
        }
    }

    private void onCloseClicked(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    // #end 이벤트 핸들러
    //-----------------------------------------------------

    // 변경된 라벨값을 텍스트 박스에서 읽는다
    public String getInputText() {
        try {
            // Example: field text "  Vol 1 " stores and returns "Vol 1". If the field is missing,
            // the previous label is returned unchanged; on an exception the result is "" while
            // editor.label keeps its last value.
            EditText et_label = getContentView().findViewById(R.id.et_label);
            if (et_label != null)
                this.editor.label = et_label.getText().toString().trim();
            return this.editor.label;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The defaults do nothing and return false, so a listener overrides only the events it needs.
     */
    public static abstract class EditListener {
        // 값이 변경된것을 알린다
        public boolean onSettingsChanged(final ViewState viewState) {
            return false;
        }

        // 라벨을 지웠을 때 호출된다
        public boolean shouldClose() {
            return false;
        }

        // 대화창을 취소할 때
        public void onCancel() {
        }
    }

}
