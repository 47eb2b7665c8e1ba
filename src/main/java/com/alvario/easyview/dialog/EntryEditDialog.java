/*
 * Edits a key/value table that is loaded from config and shown in a RecyclerView. Checking a list
 * item copies its texts into the name and value fields. The register button stores name to value,
 * a long press deletes one entry after confirmation, and the delete button clears the whole table
 * after confirmation. Every edit path writes the full table back with saveEntryTable and sets
 * dirty, which SaveListener.onResult receives when the dialog is dismissed. The constructor shows
 * the dialog itself, and onShow sizes the content to the visible window and rebinds the list.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.EntryAdapterFactory;
import com.alvario.easyview.recyclerview.EntryListAdapter;

//==================================================================================================
/// エディット ダイアログ
//==================================================================================================
public class EntryEditDialog extends BaseDialog2
{
    /**
     * Static, so every instance uses the full dark style.
     */
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK_FULL;
    private final EditText	nameEdit;
    private final EditText	valueEdit;
    /**
     * Set to true by every edit path and never reset in this class, so one edit during the session
     * is enough for onResult to report true.
     */
    private boolean dirty = false;
    /**
     * The single table instance that the list callbacks and the button handlers all mutate in
     * place before saving it.
     */
    private final KeyValueTable record;
    /**
     * Assigned in setupList; it stays null if setup throws, and onShow and the save and delete
     * handlers all dereference it.
     */
    private EntryListAdapter adapter = null;
    private final SaveListener      listener;

    /**
     * The default onResult returns false, and this dialog ignores the return value; only the
     * changed flag passed in matters.
     */
    public static abstract class SaveListener
    {
        public boolean onResult(boolean changed)
        {
            return false;
        }
    }

    /**
     * Returns "" for null. Otherwise it passes the text through TextBuilder.removeChar for '\r'
     * and then '\n' and trims the result. If TextBuilder throws, the input is returned unchanged.
     */
    public static String normalizeText(String name) {
        try {
            if(name == null){
                return "";
            }
            TextBuilder text = new TextBuilder(name);
            text.removeChar(0, '\r', false);
            text.removeChar(0, '\n', false);
            name = text.asString().trim();
        } catch (Exception ex) {}
        return name;
    }

    public EntryEditDialog(AppCompatActivity activity, boolean consume, final SaveListener listener)
    {
        // The record is loaded before setupList because the list callbacks capture and mutate that
        // same table.
        super(activity, 2131492979, 2131297337, theme, true, true);
        this.listener = listener;
        nameEdit = (EditText) getContentView().findViewById(R.id.name_edit);
        valueEdit = (EditText) getContentView().findViewById(R.id.value_edi2);
        record = MyApp.config.loadEntryTable(activity);
        setupList(activity);
        {
            View button = getContentView().findViewById(R.id.cancel_button);
            if(button != null){
                button.setOnClickListener(view -> onCloseClicked(view));
            }
        }
        {
            SwitchCompat button = (SwitchCompat) (getContentView().findViewById(R.id.entry_accent_switch));
            if(button != null){
                button.setChecked(MyApp.config.isEntryAccent());
                button.setOnClickListener(view -> onSwitchClick(button, activity, view));
            }
        }
        {
            Button button = (Button) (getContentView().findViewById(R.id.register_button));
            if(button != null){
                button.setOnClickListener(view -> onSaveClick(activity, view));
            }
        }
        try {
            ImageButton button = (ImageButton)(getContentView().findViewById(R.id.delete_button));
            if(button != null){
                button.setOnClickListener(view -> onDeleteClick(activity, view));
            }
        } catch (Exception ex) {}

        // Clears both fields, reports dirty to the listener and only then runs the base dismissal;
        // a listener exception is swallowed so the base dismissal still runs.
        addLifecycle(new BaseDialog.DialogCallback(){
            @Override
            public void onDismiss(){
                try {
                    ViewUtils.clearField(EntryEditDialog.this.nameEdit);
                    ViewUtils.clearField(EntryEditDialog.this.valueEdit);
                    if(listener != null){
                        listener.onResult(EntryEditDialog.this.dirty);
                    }
                } catch (Exception ex) {}
                super.onDismiss();
            }

            @Override
            public void onShow() {
                try {
                    Window window = EntryEditDialog.this.getDialogInstance().getWindow();
                    if(window != null) {
                        Rect rect = new Rect();
                        View decor = window.getDecorView();
                        decor.getWindowVisibleDisplayFrame(rect);
                        EntryEditDialog.this.getContentView().setMinimumHeight((int) ((float) rect.height() * 0.5f));
                        EntryEditDialog.this.getContentView().getLayoutParams().height = rect.height();
                    }
                } catch (Exception ex) {
                }
                {
                    ViewUtils.layoutView(EntryEditDialog.this.adapter.getRecyclerView());
                    EntryEditDialog.this.adapter.refresh();
                    EntryEditDialog.this.adapter.reload();
                }
                {
                    // The items are bound from the record only after the dialog is showing, so the
                    // list reflects the table as it stands at that point.
                    EntryEditDialog.this.adapter.setItems(EntryEditDialog.this.record, false);
                    EntryEditDialog.this.adapter.notifyChanged();
                    EntryEditDialog.this.adapter.attachListeners();
                }
            }
        });
        show();
        rebuild();
    }

    private void setupList(AppCompatActivity activity)
    {
        try {
            RecyclerView list   = (RecyclerView)(getContentView().findViewById(R.id.kv_list));
            EntryListAdapter.EntryCallbacks callback = new EntryListAdapter.EntryCallbacks(){

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public boolean onPrepareItems(Context context, KeyValueTable record) {
                    dirty = true;
                    MyApp.config.saveEntryTable(context, record);
                    return true;
                }

                @Override
                public boolean onCheckChanged(View itemView, int position, DictEntry entry){
                    try {
                        if(entry != null){
                            ViewUtils.setTextView(nameEdit, entry.getDecodedText());
                            ViewUtils.setTextView(valueEdit, entry.getDecodedDisplayText());
                        }
                    } catch (Exception ex) {}
                    return false;
                }

                @Override
                public boolean onItemClick(View holder, int position, DictEntry entry){
                    return super.onItemClick(holder, position, entry);
                }

                @Override
                public boolean onItemLongClick(View holder, final int cursor, final DictEntry entry){
                    try {
                        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                                .setMessage(2131820779)
                                .setPositiveButton(2131820774, (dlg, id) -> deleteEntry(cursor, entry, activity, dlg, id))
                                .setNegativeButton(2131820695, (dlg, id) -> ignore(dlg, id));
                        ThemeHelper.showBuilderDialog(activity, builder);
                    } catch (Exception ex) {}
                    return false;
                }

                // Records the long-pressed position as selected, removes the entry by its text key
                // and persists the table through onPrepareItems.
                private void deleteEntry(int cursor, DictEntry entry, AppCompatActivity activity, DialogInterface dlg, int id) {
                    try {
                        adapter.getAdapter().selectedPosition = cursor;
                        record.removeKey(entry.text);
                        dirty = true;
                        onPrepareItems(activity, record);
                    } catch (Exception ex) {}
                }

                private void ignore(DialogInterface dlg, int id){
                }

            };

            EntryAdapterFactory factory = new EntryAdapterFactory(isAccentEnabled(), callback);
            adapter =  new EntryListAdapter(activity, list, factory, callback);
            ViewUtils.layoutView(adapter.getRecyclerView());
            adapter.refresh();
        } catch (Exception ex) {}
    }

    /**
     * Saves the accent flag to config straight away; it does not set dirty.
     */
    private static void onSwitchClick(SwitchCompat button, AppCompatActivity activity, View view)
    {
        MyApp.config.setEntryAccent(button.isChecked());
        MyApp.config.save(activity);
    }

    /**
     * Returns without saving if either field's text is null or the normalized name is empty. For
     * example, name "cat" with an empty value stores cat mapped to the single full-width space, so
     * the key is still kept.
     */
    private void onSaveClick(AppCompatActivity activity, View view)
    {
        if(nameEdit.getText() == null){
            return;
        }
        if(valueEdit.getText() == null){
            return;
        }
        String name = (nameEdit.getText().toString()).trim();
        String value = (valueEdit.getText().toString()).trim();
        name = normalizeText(name);
        value = normalizeText(value);
        if(value.isEmpty()){
            value = String.valueOf('\u3000'); //U+3000 全角スペース
        }
        if(name == null || name.isEmpty()){
            return;
        }
        this.record.setValue(name, value);
        this.dirty = true;
        MyApp.config.saveEntryTable(activity, this.record);
        // The whole table is saved before the list row is updated with the new pair.
        this.adapter.updateItem(new DictEntry(name, value), true);
    }

    private void onDeleteClick(AppCompatActivity activity, View view)
    {
        confirmDelete(activity);
    }

    private static void ignoreChoice(DialogInterface dlg, int id) {}

    /**
     * Clears every entry, persists the now empty table and rebinds the list to it.
     */
    private void onDeleteConfirmed(AppCompatActivity activity, DialogInterface dlg, int id) {
        this.adapter.refresh();
        this.record.clear();
        this.dirty = true;
        MyApp.config.saveEntryTable(activity, this.record);
        this.adapter.setItems(this.record, false);
        this.adapter.notifyChanged();
    }

    /**
     * Always returns false; the deletion itself happens only in onDeleteConfirmed, if the user
     * presses the positive button.
     */
    private boolean confirmDelete(AppCompatActivity activity)
    {
        try {
            EntryEditDialog dlg = this;
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(2131820776)
                    .setNegativeButton(2131820695, (dlg1, id) -> ignoreChoice(dlg1, id))
                    .setPositiveButton(2131820700, (dlg1, id) -> dlg.onDeleteConfirmed(activity, dlg1, id));
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Dismissing here also triggers the onDismiss callback, which reports dirty to the listener.
     */
    private void onCloseClicked(View view)
    {
        getBuilder().getDialog().dismiss();
    }

}
