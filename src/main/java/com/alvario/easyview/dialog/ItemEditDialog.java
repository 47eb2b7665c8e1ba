/*
 * Edits a stored history list. It loads a KeyValueTable from the app settings, shows it in a
 * RecyclerView through EntryListAdapter, and writes the whole table back with saveHistory after
 * each save, single delete or delete-all. Tapping an entry copies its text into the input field,
 * long-pressing asks to delete it, and Save cleans the field's text and adds it as an entry. The
 * modified flag records any change and is handed to the CloseGuard on dismiss. The constructor
 * shows the dialog itself, and each show resizes the content and reloads the list.
 */
package com.alvario.easyview.dialog;

import app.text.DictEntry;
import app.text.KeyValueTable;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.EntryAdapterFactory;
import com.alvario.easyview.recyclerview.EntryListAdapter;

import app.remote.ViewUtils;

import app.prefs.TextBuilder;

import app.theme.ThemeStyle;

import app.viewer.ThemeHelper;

public class ItemEditDialog extends BaseDialog2 {

    /**
     * The dialog calls canClose on dismiss, passing whether anything changed. The returned value
     * is not read by this dialog, and the default returns false.
     */
    @SuppressWarnings("unused")
    public static abstract class CloseGuard {
        public boolean canClose(boolean modified) {
            return false;
        }
    }

    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    private final ItemEditDialog.CloseGuard listener;
    private final EditText inputField;
    private final KeyValueTable currentItem;
    private final int itemLayoutId = R.layout.edit_history_item;
    private EntryListAdapter adapter = null;
    /**
     * The add, single-delete, delete-all and onPrepareItems paths set this, and nothing clears it.
     * Once anything changes, it stays true for the rest of this dialog's life.
     */
    private boolean modified = false;

    public ItemEditDialog(final AppCompatActivity activity, boolean cancelable, CloseGuard listener) {
        super(activity, R.layout.start_edit_history, 2131297337, theme, true, true);
        this.listener = listener;
        this.inputField = getContentView().findViewById(R.id.textEntry);
        // Loaded once. The same table object is mutated by every edit and written back whole.
        this.currentItem = MyApp.settings.loadHistory(activity);
        // Must run before show(), because the onShow callback uses the adapter that setupList
        // creates.
        setupList(activity);
        View b = getContentView().findViewById(R.id.buttonClose);
        if (b != null) {
            b.setOnClickListener(v -> ItemEditDialog.this.onCloseClicked(v));
        }
        SwitchCompat allSites = getContentView().findViewById(R.id.switchAllSites);
        if (allSites != null) {
            allSites.setChecked(MyApp.settings.isHistoryAllSites());
            allSites.setOnClickListener(v -> onAllSitesToggled(allSites, activity, v));
        }
        b = getContentView().findViewById(R.id.buttonSave);
        if (b != null) {
            b.setOnClickListener(v -> ItemEditDialog.this.onSaveClicked(activity, v));
        }
        try {
            b = getContentView().findViewById(R.id.buttonDelete);
            if (b != null) {
                b.setOnClickListener(v -> ItemEditDialog.this.onDeleteAllClicked(activity, v));
            }
        } catch (Exception e) {
        }
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                try {
                    // The keyboard hide is attempted both before and after the base dismiss
                    // handling. Each attempt's failure is ignored independently.
                    ViewUtils.hideKeyboard(ItemEditDialog.this.inputField);
                } catch (Exception e) {
                }
                try {
                    if (listener != null) {
                        listener.canClose(modified);
                    }
                } catch (Exception e) {
                }
                super.onDismiss();
                try {
                    ViewUtils.hideKeyboard(ItemEditDialog.this.inputField);
                } catch (Exception e) {
                }
            }

            @Override
            public void onShow() {
                try {
                    Window win = ItemEditDialog.this.getDialogInstance().getWindow();
                    if (win != null) {
                        Rect r = new Rect();
                        win.getDecorView().getWindowVisibleDisplayFrame(r);
                        // The minimum height is half the visible frame, and the layout height is
                        // the full frame. An 1800-pixel visible frame gives a minimum of 900 and a
                        // layout height of 1800.
                        ItemEditDialog.this.getContentView().setMinimumHeight((int) (r.height() * 0.5f));
                        ItemEditDialog.this.getContentView().getLayoutParams().height = r.height();
                    }
                } catch (Exception e) {
                }
                // Each show pushes currentItem back into the adapter and redraws, so the list
                // matches the table on every showing.
                ViewUtils.applyViewStyle(adapter.getRecyclerView());
                adapter.refresh();
                adapter.stopScroll();
                adapter.setItems(ItemEditDialog.this.currentItem, false);
                adapter.invalidateView();
                adapter.notifyChanged();
            }
        });
        // show() is called here, so the dialog appears as soon as it is constructed.
        show();
        rebuild();
    }

    /**
     * Null becomes the empty string. Otherwise '=', carriage-return and line-feed are passed to
     * TextBuilder.removeChar from index 0, and the result is trimmed. If TextBuilder throws, the
     * input is returned as it was.
     */
    public static String cleanText(String promptText) {
        try {
            if (promptText == null) {
                return "";
            }
            TextBuilder tb = new TextBuilder(promptText);
            tb.removeChar(0, '=', false);
            tb.removeChar(0, '\r', false);
            tb.removeChar(0, '\n', false);
            promptText = tb.asString();
            promptText = promptText.trim();
        } catch (Exception e) {
        }
        return promptText;
    }

    private void setupList(final AppCompatActivity activity) {
        try {
            RecyclerView rv = getContentView().findViewById(R.id.listSegments);
            EntryListAdapter.EntryCallbacks callback = new EntryListAdapter.EntryCallbacks() {
                // Removes the same position from both the adapter and currentItem so the two stay
                // index-aligned. It then goes through onPrepareItems, which saves the table.
                private void onDeleteEntryConfirmed(int pos, AppCompatActivity activity, DialogInterface dlg, int which) {
                    try {
                        adapter.getAdapter().removeAt(pos);
                        currentItem.removeAt(pos);
                        modified = true;
                        onPrepareItems(activity, currentItem);
                    } catch (Exception e) {
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public boolean onItemClick(View view, int pos, DictEntry entry) {
                    try {
                        ViewUtils.setText(inputField, entry.getText());
                    } catch (Exception e) {
                    }
                    // The field is filled first, then the default EntryCallbacks handling runs and
                    // supplies the return value.
                    return super.onItemClick(view, pos, entry);
                }

                /**
                 * Item was long-pressed; asks whether to delete it.
                 */
                @Override
                public boolean onItemLongClick(View view, int pos, DictEntry entry) {
                    try {
                        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
                        builder.setMessage(R.string.message_deleteEntry);
                        builder.setPositiveButton(R.string.label_YES, (dlg, which) -> onDeleteEntryConfirmed(pos, activity, dlg, which));
                        builder.setNegativeButton(R.string.label_NO, (dlg, which) -> ItemEditDialog.ignoreEntryClick(dlg, which));
                        ThemeHelper.showBuilderDialog(activity, builder);
                    } catch (Exception e) {
                    }
                    // Returns false whether or not the confirm dialog opened. The entry is removed
                    // only in the YES handler.
                    return false;
                }

                @Override
                public boolean onCheckChanged(View arg0, int pos2, DictEntry entry) {
                    return false;
                }

                @Override
                public boolean onPrepareItems(Context context, KeyValueTable item) {
                    // Acts as the save hook for list changes. It marks the dialog modified, writes
                    // the table to settings and reports true.
                    modified = true;
                    MyApp.settings.saveHistory(context, item);
                    return true;
                }
            };

            EntryAdapterFactory lm = new EntryAdapterFactory(isAccentEnabled(), callback);
            lm.selectedPosition = -1;
            // The adapter field is assigned inside this expression. If anything earlier in the try
            // throws, the field stays null.
            ViewUtils.applyViewStyle((adapter = new EntryListAdapter(activity, rv, lm, callback)).getRecyclerView());
            adapter.refresh();
        } catch (Exception e) {
        }
    }

    private static void onAllSitesToggled(SwitchCompat s, AppCompatActivity activity, View view) {
        MyApp.settings.setHistoryAllSites(s.isChecked());
        MyApp.settings.save(activity);
    }

    /**
     * Save clicked.
     */
    private void onSaveClicked(AppCompatActivity activity, View view) {
        // Both trimming and cleanText run, so blank input adds nothing. For example, "  \n " trims
        // to "" and the method returns early.
        if (inputField.getText() == null) {
            return;
        }
        String plainText = inputField.getText().toString().trim();
        plainText = ItemEditDialog.cleanText(plainText);
        if (plainText==null || plainText.isEmpty()) {
            return;
        }
        DictEntry newSegment = new DictEntry(plainText);
        modified = true;
        // The entry goes into both the table and the adapter, then the whole table is saved.
        currentItem.putEntry(newSegment);
        adapter.updateItem(newSegment, true);
        modified = true;
        MyApp.settings.saveHistory(activity, currentItem);
    }

    /**
     * Delete-all clicked.
     */
    private void onDeleteAllClicked(AppCompatActivity activity, View view) {
        showDeleteDialog(activity);
    }

    private static void ignoreEntryClick(DialogInterface dlg, int which) {
    }

    private static void ignoreClick(DialogInterface dlg, int which) {
    }

    /**
     * Clears the shared table and saves it empty. The adapter receives the table again through
     * setItems on the next show.
     */
    private void onDeleteConfirmed(AppCompatActivity activity, DialogInterface dlg, int which) {
        adapter.refresh();
        currentItem.clear();
        modified = true;
        MyApp.settings.saveHistory(activity, currentItem);
    }

    private void showDeleteDialog(final AppCompatActivity activity) {
        try {
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.message_deleteAllHistory);
            builder.setNegativeButton(R.string.label_NO, (dlg, which) -> ItemEditDialog.ignoreClick(dlg, which));
            builder.setPositiveButton(R.string.OK, (dlg, which) -> ItemEditDialog.this.onDeleteConfirmed(activity, dlg, which));
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception e) {
        }
    }

    private void onCloseClicked(View view) {
        // Dismissing through the builder's dialog runs the same onDismiss lifecycle path as any
        // other close.
        getBuilder().getDialog().dismiss();
    }
}
