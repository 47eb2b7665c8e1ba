/*
 * Edits search and sort options in a dark dialog. The controls are a name field, four sort radio
 * buttons, a file-type picker, four checkboxes, and a type filter chosen through OptionsDialog.
 * The constructor copies starting values from the listener into fields, and each control writes
 * back into those fields as it changes, so nothing is reported until the dialog ends. show2()
 * displays the dialog. It applies the visibility flags stored by the setters and installs either
 * standard OK and Cancel buttons or a dismiss action that runs notifyResult. notifyResult picks
 * the listener method from selectedFlag, which the save confirmation prompt sets.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.List;

import app.catalog.SortField;
import app.catalog.SortMode;
import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;

public class SearchOptionsDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Supplies starting values through its getters and receives results. onCreated has an empty
     * default and is called after a type filter is chosen; every other method must be implemented.
     */
    public abstract static class SearchOptionsListener  {
        public void onCreated(SearchOptionsDialog dialog) {
        }
        public abstract boolean onNameCleared(SearchOptionsDialog dialog);
        public abstract void onSave(SearchOptionsDialog dialog);
        public abstract boolean saveOptions(SearchOptionsDialog dialog, boolean confirmed, SortMode fileType, SortField sortMode, boolean isCancelable, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSubfolders, final String fileName, final String typeFilter);
        public abstract boolean saveOptionsAndClose(SearchOptionsDialog dialog, boolean confirmed, SortMode fileType, SortField sortMode, boolean isCancelable, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSubfolders, final String fileName, final String typeFilter);
        public abstract boolean isDescending();
        public abstract boolean isCancelable();
        public abstract boolean isHideNonRead();
        public abstract boolean isIncludeSubfolders();
        public abstract boolean isAutoScroll();
        public abstract SortField getSortMode();
        public abstract SortMode getFileType();
        public abstract String getTypeFilter();
        public abstract String getFileName();
    }

    private final SearchOptionsListener listener;
    /**
     * Seeded from isCancelable in the constructor, set true by the inner OK button and false by
     * the inner Cancel button. The dismiss action passes it to notifyResult.
     */
    private boolean confirmed = false;
    /**
     * True only after Yes in the save confirmation prompt; it decides which save method
     * notifyResult calls.
     */
    private boolean selectedFlag = false;
    private SortField sortMode = SortField.NAME;
    private SortMode fileType = SortMode.FILE;
    private boolean hideNonRead = true;
    private boolean descending = false;
    private boolean autoScroll = false;
    private boolean includeSubfolders = false;

    /**
     * Read once by show2(). The setters only store them, so changes made after show2() do not
     * reach the views.
     */
    private boolean okVisible = false;
    private boolean cancelVisible = false;
    private boolean cancelable = false;
    private String fileName = "";
    private String typeFilter = "";

    public SearchOptionsDialog(final AppCompatActivity activity, SearchOptionsListener listener) {
        super(activity, R.layout._settings_input, R.id._settings_input_content, THEME, true);

        View v = null;

        getBuilder().autoClose = false;
        this.listener = listener;
        // The listener must be non-null here, because its getters are called without a check.
        sortMode = listener.getSortMode();
        fileType = listener.getFileType();
        confirmed = listener.isCancelable();
        hideNonRead = listener.isHideNonRead();
        descending = listener.isDescending();
        autoScroll = listener.isAutoScroll();
        includeSubfolders = listener.isIncludeSubfolders();

        fileName = listener.getFileName();
        typeFilter = listener.getTypeFilter();

        // The field is captured as final so the clear button, the type filter button and the
        // dismiss callback all work on the same view.
        final EditText editText = getContentView().findViewById(R.id._settings_input_et_name);
        if (editText != null) {
            editText.setText(fileName);
            editText.selectAll();
            editText.requestFocus();
            editText.setShowSoftInputOnFocus(true);
        }

        View clearButton = getContentView().findViewById(R.id._settings_input_btn_clear);
        if (clearButton != null) {
            // Clearing the name also calls onNameCleared.
            clearButton.setOnClickListener(view -> this.clearName(editText, view));
        }

        View selectButton = getContentView().findViewById(R.id._settings_input_btn_select);
        if (selectButton != null) {
            selectButton.setOnClickListener(view -> this.openTypeFilter(editText, activity, view));
        }

        List<String> sortList = ViewUtils.getStringList(activity, R.array.sort_mode);
        RadioGroup rg = getContentView().findViewById(R.id._reader_settings_rg_sort_mode);

        // Radio index i maps to SortField value i. The button whose index equals
        // sortMode.getValue() starts checked, and onSortChanged turns the checked id's index back
        // into a SortField. If the sort_mode array has fewer than four entries, the remaining
        // buttons keep their layout text.
        int[] viewIds = { R.id._reader_settings_sort_mode1, R.id._reader_settings_sort_mode2, R.id._reader_settings_sort_mode3, R.id._reader_settings_sort_mode4 };

        for (int i = 0; i < sortList.size() && i < viewIds.length; i++) {
            RadioButton radioButton = getContentView().findViewById(viewIds[i]);
            if(radioButton != null) {

                radioButton.setText(sortList.get(i));
                ViewUtils.styleRadioButton(radioButton);
                if(i == sortMode.getValue()) {
                    radioButton.setChecked(true);
                }
            }
        }

        // rg is used without a null check, so the layout must contain this radio group.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            onSortChanged(viewIds, group, checkedId);
        });

        // The icon button and its label open the same file-type picker. The label shows the
        // file_types entry at fileType's value.
        v = getContentView().findViewById(R.id._reader_settings_btn_icon);
        View v2 = getContentView().findViewById(R.id._reader_settings_tv_icon);
        View.OnClickListener onClickListener = this::onIconClicked;
        if(v != null) {
            v.setOnClickListener(onClickListener);
        }
        if(v2 != null) {
            ViewUtils.setArrayText(getContentView(),R.id._reader_settings_tv_icon, R.array.file_types, fileType.getValue());
            v2.setOnClickListener(onClickListener);
        }

        // Each checkbox copies its checked state into its own field on click; the pairing of view
        // id to field is as written here.
        final CheckBox descendingCheck = getContentView().findViewById(R.id._reader_settings_cb_show_hidden);
        if (descendingCheck != null) {
            descendingCheck.setChecked(descending);
            descendingCheck.setOnClickListener(v1 -> onDescendingToggled(descendingCheck, v1));
        }
        final CheckBox hideNonReadCheck = getContentView().findViewById(R.id._reader_settings_cb_show_thumbnails);
        if (hideNonReadCheck != null) {
            hideNonReadCheck.setChecked(hideNonRead);
            hideNonReadCheck.setOnClickListener(v1 -> onHideNonReadToggled(hideNonReadCheck, v1));
        }

        final CheckBox autoScrollCheck = getContentView().findViewById(R.id._reader_settings_cb_show_system);
        if (autoScrollCheck != null) {
            autoScrollCheck.setChecked(autoScroll);
            autoScrollCheck.setOnClickListener(v1 -> onAutoScrollToggled(autoScrollCheck, v1));
        }

        final CheckBox subfoldersCheck = getContentView().findViewById(R.id._reader_settings_cb_sort_order);
        if (subfoldersCheck != null) {
            subfoldersCheck.setChecked(includeSubfolders);
            subfoldersCheck.setOnClickListener(v1 -> onIncludeSubfoldersToggled(subfoldersCheck, v1));
        }

        // Refresh closes the dialog without touching confirmed or selectedFlag.
        ImageButton ib = getContentView().findViewById(R.id._reader_settings_ib_refresh);
        if (ib != null) {
            ib.setOnClickListener(v1 -> onRefresh(v1));
        }

        // The inner OK and Cancel buttons only set confirmed and close. The values reach the
        // listener through the dismiss action that show2 installs when okVisible is true.
        Button b = getContentView().findViewById(R.id._reader_settings_ok);
        if (b != null) {
            b.setOnClickListener(v1 -> onSaveClicked(v1));
        }

        b = getContentView().findViewById(R.id._reader_settings_cancel);
        if (b != null) {
            b.setOnClickListener(view -> onNeutralClicked(view));
        }

        // Save asks for confirmation first. Either answer closes this dialog; the answers differ
        // only in selectedFlag.
        View saveButton = getContentView().findViewById(R.id._reader_settings_save);
        if (saveButton != null) {
            ViewUtils.styleActionButton(saveButton);
            saveButton.setOnClickListener(view -> showConfirmDialog(view));
        }

        // Round backgrounds depend on a setting; if reading it fails, the default look stays.
        try {
            if (MyApp.settings.useRoundButtons(activity)) {
                ViewUtils.setBackgroundRes(clearButton, R.drawable.round_grid_img);
                ViewUtils.setBackgroundRes(selectButton, R.drawable.round_grid_img);
            }
        } catch (Exception ex) {
        }

        rebuild();
        // On dismiss, the callback hides the keyboard opened for the name field.
        getBuilder().setCallback(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss( ) {
                try {
                    ViewUtils.hideKeyboard(editText);
                } catch(Exception ignore) {

                }
            }
        });
    }

    /**
     * Sends the current field values to the listener, reading the name fresh through getFileName.
     * selectedFlag picks saveOptionsAndClose (after Yes in the save prompt) or saveOptions, and it
     * is also passed as the listener's confirmed argument. This method's own confirmed parameter
     * goes in the isCancelable position. handleClose runs even with no listener, but an exception
     * from the listener skips it.
     */
    private void notifyResult(boolean confirmed) {
        try {
            if (listener != null) {
                if (selectedFlag) {
                    listener.saveOptionsAndClose(this, selectedFlag, fileType, sortMode, confirmed, hideNonRead, descending, autoScroll, includeSubfolders, getFileName(), typeFilter);
                } else {
                    listener.saveOptions(this, selectedFlag, fileType, sortMode, confirmed, hideNonRead, descending, autoScroll, includeSubfolders, getFileName(), typeFilter);
                }
            }
            this.handleClose();
        } catch (Exception ignore) {
        }
    }

    /**
     * Cancel listener; calls onSave without passing any values.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onSave(this);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Standard OK, added only when okVisible is false; it reports through notifyResult with
     * confirmed false.
     */
    private void onOkClicked(DialogInterface dialog, int button) {
        notifyResult(false);
    }

    /**
     * Standard Cancel; calls onSave, the same as cancelling the dialog.
     */
    private void onCancelClicked(DialogInterface dialog, int button) {
        try {
            if (listener != null) {
                listener.onSave(this);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Empties the name field and then tells the listener. The boolean returned by onNameCleared is
     * not used.
     */
    private void clearName(EditText editText, View view) {
        if (editText != null) {
            try {
                editText.setText("");
                if (listener != null) {
                    listener.onNameCleared(this);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Hides the keyboard before opening OptionsDialog. The choice comes back through callback.
     */
    private void openTypeFilter(EditText editText, final AppCompatActivity activity, View view) {
        try {
            ViewUtils.hideKeyboard(editText);
            new OptionsDialog(activity, callback).showDialog();
        } catch (Exception ignore) {
        }
    }

    private void onNeutralClicked(View view) {
        confirmed = false;
        this.handleClose();
    }

    /**
     * Dismisses the prompt, then closes this dialog with selectedFlag true. Where show2 installed
     * the dismiss action, notifyResult then calls saveOptionsAndClose.
     */
    private void onConfirmYes(final DialogInterface dialog, int button) {
        try {
            dialog.dismiss();
            selectedFlag = true;
            this.handleClose();
        } catch (Exception ignore) {
        }
    }

    /**
     * Same as onConfirmYes, but with selectedFlag false, so notifyResult calls saveOptions.
     */
    private void onConfirmNo(final DialogInterface dialog, int button) {
        try {
            dialog.dismiss();
            selectedFlag = false;
            this.handleClose();
        } catch (Exception ex2) {
        }
    }

    private void showConfirmDialog(View view) {
        try {
            final SearchOptionsDialog dialog = this;
            AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(getActivity())
                    .setMessage(R.string.confirm_setting_effect)
                    .setPositiveButton(R.string._ok, (d, w) -> dialog.onConfirmYes(d, w))
                    .setNegativeButton(R.string._cancel, (d, w) -> dialog.onConfirmNo(d, w));

            ThemeHelper.showBuilderDialog(getActivity(), dialogBuilder);
        } catch (Exception ignore) {
        }
    }

    /**
     * Finds the checked id's index in viewIds and converts it with SortField.fromValue. For
     * example, the third button gives index 2 and fromValue(2). An id not in the array, such as
     * the one reported when the group is cleared, leaves sortMode unchanged.
     */
    private void onSortChanged(int[] viewIds, RadioGroup rg, int checkedId) {
        try {
            for (int i = 0; i < viewIds.length; ++i) {
                if (checkedId == viewIds[i]) {
                    SortField value = SortField.fromValue(i);
                    sortMode = value;
                    return;
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Opens a picker over file_types with the current type preselected. The chosen index becomes
     * fileType and the label is redrawn. The callback returns true even when the conversion
     * throws.
     */
    private void onIconClicked(View view) {
        try {
            ViewUtils.SelectionCallback listener = new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int mode) {
                    try {
                        fileType = SortMode.fromValue(mode);
                        ViewUtils.setArrayText(getContentView(), R.id._reader_settings_tv_icon, R.array.file_types, fileType.getValue());
                    } catch (Exception ex) {
                    }
                    return true;
                }
            };
            ButtonLayoutHelper.showSelectDialog(view, R.array.file_types, fileType.getValue(), listener);
        } catch (Exception ignore) {
        }
    }

    private void onDescendingToggled(CheckBox cb, View view) {
        descending = cb.isChecked();
    }

    private void onHideNonReadToggled(CheckBox cb, View view) {
        hideNonRead = cb.isChecked();
    }

    private void onAutoScrollToggled(CheckBox cb, View view) {
        autoScroll = cb.isChecked();
    }

    private void onIncludeSubfoldersToggled(CheckBox cb, View view) {
        includeSubfolders = cb.isChecked();
    }

    private void onRefresh(View view) {
        try {
            this.handleClose();
        } catch (Exception ignore) {
        }
    }

    private void onSaveClicked(View view) {
        confirmed = true;
        this.handleClose();
    }

    /**
     * Type filter result. The filter is kept for the next report. The five flags are
     * mirrored into both OptionsDialog's static fields and the persisted settings, then onCreated
     * is called.
     */
    private OptionsDialog.OptionsListener callback = new OptionsDialog.OptionsListener() {
        @Override
        public boolean onConfirm(OptionsDialog optDialog, String selection,
                                 boolean isSaved1, boolean isSaved2, boolean isSaved3, boolean isSaved4, boolean isSaved5) {
            typeFilter = selection;
            OptionsDialog.savedFirst = isSaved1;
            OptionsDialog.savedSecond = isSaved2;
            OptionsDialog.savedThird = isSaved3;
            OptionsDialog.savedFourth = isSaved4;
            OptionsDialog.savedFifth = isSaved5;
            MyApp.settings.setSavedFirst(isSaved1);
            MyApp.settings.setSavedSecond(isSaved2);
            MyApp.settings.setSavedThird(isSaved3);
            MyApp.settings.setSavedFourth(isSaved4);
            MyApp.settings.setSavedFifth(isSaved5);
            try {
                if (listener != null) {
                    // onCreated receives this outer dialog, not the OptionsDialog that produced
                    // the selection.
                    listener.onCreated(SearchOptionsDialog.this);
                }
            } catch (Exception ignore) {
            }
            return true;
        }
    };

    /**
     * Displays the dialog; the constructor only builds it. okVisible shows the inner button row
     * and save area, cancelVisible shows the type filter button, and cancelable shows the save
     * button. When okVisible is false, standard OK and Cancel buttons are added. When okVisible is
     * true, no standard buttons are added and a dismiss action calls notifyResult with confirmed.
     * An exception skips showing, but this is still returned for chaining.
     */
    public SearchOptionsDialog show2() {
        try {
            ViewUtils.setVisible((LinearLayout) getContentView().findViewById(R.id._viewer_layout_buttons), okVisible);
            ViewUtils.setVisible(getContentView().findViewById(R.id._settings_input_btn_select), cancelVisible);
            ViewUtils.setVisible(getContentView().findViewById(R.id._settings_input_ll_save), okVisible);
            ViewUtils.setVisible(getContentView().findViewById(R.id._reader_settings_save), cancelable);
            final SearchOptionsDialog dialog = this;

            AlertDialog.Builder b = getBuilder().getBuilder().setOnCancelListener(d -> dialog.onDismissed(d));
            if (!okVisible) {
                b.setPositiveButton(android.R.string.ok, (d, w) -> dialog.onOkClicked(d, w))
                        .setNegativeButton(android.R.string.cancel, (d, w) -> dialog.onCancelClicked(d, w));
            } else {
                setDismissAction(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        notifyResult(confirmed);
                    }
                });
            }
            this.show();
            rebuild();
        } catch (Exception ignore) {
        }
        return this;
    }

    /**
     * Rereads the field on each call and caches the text in fileName. It returns the cached value
     * when the field is missing and an empty string when reading throws.
     */
    public String getFileName() {
        try {
            EditText editText = getContentView().findViewById(R.id._settings_input_et_name);

            if (editText != null) {
                fileName = editText.getText().toString();
            }
            return fileName;
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Stores what the field holds after setText rather than the argument itself; with no field,
     * the stored name is unchanged.
     */
    public void setFileName(String fileName) {
        try {
            EditText editText = getContentView().findViewById(R.id._settings_input_et_name);

            if (editText != null) {
                editText.setText(fileName);
                this.fileName = editText.getText().toString();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The setters store flags for show2 and return this for chaining, so they must be called
     * before show2().
     */
    public SearchOptionsDialog setCancelVisible(boolean cancelVisible) {
        this.cancelVisible = cancelVisible;
        return this;
    }

    public SearchOptionsDialog setOkVisible(boolean okVisible) {
        this.okVisible = okVisible;
        return this;
    }

    public SearchOptionsDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
}
