package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.catalog.SortField;
import app.catalog.SortMode;
import app.viewer.ThemeHelper;

/**
 * The list options of a file list tab: how it is sorted (folders first, order, field, reverse),
 * which entries it shows (hidden files, type and folder filters, a name filter) and whether the
 * favourites order is reset. The listener gives the current values and applies the chosen ones
 * to this tab (OK) or to every tab (the neutral button). Options A and B show the file tab's
 * filters; option C the favourites reset.
 */
public class RenameDialog {

    /** The bookmark memo dialog's listener (TabRefreshState.renameDocument) as the file list names it. */
    public abstract static class OnRenamedListener extends MemoDialog.Listener {
        public abstract void onRenamed(RenameDialog dialog, String name);

        @Override
        public void onConfirm(MemoDialog dialog, String text) {
            onRenamed(null, text);
        }
    }

    public abstract static class RenameListener {
        public void onCreate(RenameDialog dialog) {
        }

        public void onShow(RenameDialog dialog) {
        }

        public boolean onSave(RenameDialog dialog) {
            return false;
        }

        public abstract boolean isSortFirst();

        public abstract boolean isFileFilterExclude();

        public abstract String getTitle();

        public abstract boolean isFolderFilter();

        public abstract String getPath();

        public abstract SortMode getSortMode();

        public abstract boolean isShowHidden();

        public abstract boolean isSortReverse();

        public abstract SortField getSortField();

        public abstract boolean onApply(RenameDialog dialog, boolean sortFirst, SortMode sortMode, SortField sortField,
                                        boolean reverse, boolean hidden, boolean fileFilter, boolean folderFilter,
                                        boolean resetFavorites, String filter, String session);

        public abstract boolean onApplyAll(RenameDialog dialog, boolean sortFirst, SortMode sortMode, SortField sortField,
                                           boolean reverse, boolean hidden, boolean fileFilter, boolean folderFilter,
                                           boolean resetFavorites, String filter, String session);
    }

    private final AppCompatActivity activity;
    private final RenameListener listener;
    private boolean optionA = false;
    private boolean optionB = false;
    private boolean optionC = false;
    private String path = "";
    private AlertDialog dialog = null;

    private CheckBox sortFirst, reverse, hidden, fileFilter, folderFilter, resetFavorites;
    private RadioGroup sortModes, sortFields;
    private EditText filter;

    public RenameDialog(AppCompatActivity activity, RenameListener listener) {
        this.activity = activity;
        this.listener = listener;
        listener.onCreate(this);
    }

    public RenameDialog setOptionA(boolean show) {
        optionA = show;
        return this;
    }

    public RenameDialog setOptionB(boolean show) {
        optionB = show;
        return this;
    }

    public RenameDialog setOptionC(boolean show) {
        optionC = show;
        return this;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getPath() {
        return path;
    }

    private CheckBox check(LinearLayout box, int id, int label, boolean checked, boolean shown) {
        CheckBox c = new CheckBox(activity);
        c.setId(id);
        c.setText(label);
        c.setChecked(checked);
        c.setVisibility(shown ? View.VISIBLE : View.GONE);
        box.addView(c);
        return c;
    }

    private RadioGroup choices(LinearLayout box, int id, Enum<?>[] values, Enum<?> current) {
        RadioGroup group = new RadioGroup(activity);
        group.setId(id);
        for (Enum<?> v : values) {
            RadioButton b = new RadioButton(activity);
            b.setId(View.generateViewId());
            b.setTag(v);
            b.setText(v.name());
            group.addView(b);
            if (v == current) {
                group.check(b.getId());
            }
        }
        box.addView(group);
        return group;
    }

    private static Object chosen(RadioGroup group, Object fallback) {
        View b = group.findViewById(group.getCheckedRadioButtonId());
        return b == null ? fallback : b.getTag();
    }

    /** Builds the dialog's views from the listener's current values. */
    public RenameDialog build() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        sortFirst = check(box, R.id.list_option_sort_first, R.string.label_sort_first, listener.isSortFirst(), true);
        sortModes = choices(box, R.id.list_option_sort_mode, SortMode.values(), listener.getSortMode());
        sortFields = choices(box, R.id.list_option_sort_field, SortField.values(), listener.getSortField());
        reverse = check(box, R.id.list_option_reverse, R.string.label_sort_reverse, listener.isSortReverse(), true);
        hidden = check(box, R.id.list_option_hidden, R.string.label_show_hidden, listener.isShowHidden(), optionA);
        fileFilter = check(box, R.id.list_option_file_filter, R.string.label_file_filter, listener.isFileFilterExclude(), optionA);
        folderFilter = check(box, R.id.list_option_folder_filter, R.string.label_folder_filter, listener.isFolderFilter(), optionB);
        resetFavorites = check(box, R.id.list_option_reset_favorites, R.string.label_reset_favorites, false, optionC);
        filter = new EditText(activity);
        filter.setId(R.id.list_option_filter);
        filter.setHint(R.string.label_name_filter);
        box.addView(filter);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);

        String title = listener.getTitle();
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(title == null || title.isEmpty() ? activity.getString(R.string.title_list_options) : title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, w) -> apply(false))
                .setNeutralButton(R.string.label_apply_all, (d, w) -> apply(true))
                .setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        return this;
    }

    private boolean apply(boolean all) {
        SortMode mode = (SortMode) chosen(sortModes, listener.getSortMode());
        SortField field = (SortField) chosen(sortFields, listener.getSortField());
        String text = filter.getText().toString().trim();
        String session = listener.getPath();
        boolean done = all
                ? listener.onApplyAll(this, sortFirst.isChecked(), mode, field, reverse.isChecked(), hidden.isChecked(),
                fileFilter.isChecked(), folderFilter.isChecked(), resetFavorites.isChecked(), text, session)
                : listener.onApply(this, sortFirst.isChecked(), mode, field, reverse.isChecked(), hidden.isChecked(),
                fileFilter.isChecked(), folderFilter.isChecked(), resetFavorites.isChecked(), text, session);
        if (done) {
            listener.onSave(this);
        }
        return done;
    }

    public void show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
        listener.onShow(this);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
