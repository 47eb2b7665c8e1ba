/*
 * Edits a key-to-replacement table that is stored separately for each ArrangePreset mode. The
 * constructor loads the table for the current mode, builds the entry list and wires the buttons.
 * Each save, delete or reset writes the table back through MyApp.settings.saveWordList for the
 * current mode and sets changed. When shown, the dialog is sized to the visible screen and
 * switchMode reloads the stored table. Focus handlers record which field is active, and the
 * [N]/[S]/[A] helpers insert into that field; on dismiss both fields are cleared and the callback
 * receives the changed flag.
 */
package com.alvario.easyview.dialog;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.catalog.SafFileUtils;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.theme.ThemeStyle;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.EntryAdapterFactory;
import com.alvario.easyview.recyclerview.EntryListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary dialog.
 * Manages search & replacement pairs used for text transformation.
 * Allows adding, editing, deleting, and selecting rules for different viewer modes.
 */
public class MenuDialogB extends BaseDialog2 {

    // --- Dialog theme ---
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;


    /**
     * Notified when the dialog is dismissed, with whether the dictionary was changed.
     */
    public static abstract class MenuCallbackB {
        /**
         * The returned boolean is not read by this dialog.
         */
        public abstract boolean onEdit(MenuDialogB dialog, boolean changed);
    }

    // Currently selected input field (key or value)
    private EditText activeField;
    // True when the value field has focus
    private boolean secondFieldFocused = false;
    // Loaded dictionary table
    private KeyValueTable wordList = null;
    // Recycler adapter for dictionary entries
    private EntryListAdapter listController = null;
    /**
     * Looked up once in the constructor and reused by every handler.
     */
    private final EditText keyField;
    private final EditText valueField;
    // Current viewer mode (used to switch dictionaries)
    private ArrangePreset mode;
    /**
     * Set by saving, deleting and resetting, and never cleared in this class, so it stays true for
     * the rest of the dialog's life once any edit happens.
     */
    private boolean changed = false;
    private final MenuCallbackB callback;


    /**
     * @param activity      the activity
     * @param accentEnabled unused
     * @param callback      dismiss callback
     */

    public MenuDialogB(AppCompatActivity activity,
                       boolean accentEnabled,
                       MenuCallbackB callback) {
        // The arguments are forwarded to BaseDialog2 with the fixed full dark theme.
        super(activity, R.layout.dialog_menu_b, 2131297337, THEME, true, true);
        this.callback = callback;

        // Input fields
        keyField = (EditText) getContentView().findViewById(R.id.field_key);
        valueField = (EditText) getContentView().findViewById(R.id.field_value);
        // Defaults to the key field, so an insert made before any field gains focus goes into the
        // key.
        activeField = keyField;

        // Initial mode
        mode = MyApp.settings.getArrangePreset();

        // Load dictionary for initial mode
        wordList = MyApp.settings.loadWordList(activity, mode);

        // Setup recycler list
        setupRecycler(activity);

        // Close button
        View btnClose = getContentView().findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(this::onCloseClicked);
        }

        // Mode selector
        View imgMode = getContentView().findViewById(R.id.img_btn_mode);
        if (imgMode != null) {
            // Labels the mode button with the entry at the current mode's index.
            ViewUtils.populateList(getActivity(), imgMode, R.array.array_mode, mode.getIndex());
            imgMode.setOnClickListener(this::pickMode);
        }

        // Primary toggle
        SwitchCompat chkToggle = (SwitchCompat) getContentView().findViewById(R.id.chk_toggle);
        if (chkToggle != null) {
            chkToggle.setChecked(MyApp.settings.isPrimaryEnabled());
            // The toggle is written and persisted on each click, without waiting for the dialog to
            // close.
            chkToggle.setOnClickListener(v -> saveCheckedSetting(chkToggle, activity, v));
        }

        // Help
        View imgHelp = getContentView().findViewById(R.id.img_btn_help);
        if (imgHelp != null) {
            imgHelp.setOnClickListener(v -> showHelp(activity, v));
        }

        // Save / add entry
        Button btnSave = (Button) getContentView().findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveEntry(activity, v));
        }

        // Field focus tracking
        keyField.setOnFocusChangeListener(this::onKeyFocus);
        valueField.setOnFocusChangeListener(this::onValueFocus);

        // Insert helpers
        TextView txtNew = (TextView) getContentView().findViewById(R.id.txt_insert_N);
        if (txtNew != null) txtNew.setOnClickListener(this::onInsertNew);

        TextView txtSkip = (TextView) getContentView().findViewById(R.id.txt_insert_S);
        if (txtSkip != null) txtSkip.setOnClickListener(this::onInsertSkip);

        TextView txtDefault = (TextView) getContentView().findViewById(R.id.txt_insert_A);
        if (txtDefault != null) txtDefault.setOnClickListener(this::onInsertDefault);


        // Reset button
        try {
            View btnRefresh = getContentView().findViewById(R.id.img_btn_menu);
            if (btnRefresh != null) {
                // The menu button only opens the reset confirmation.
                btnRefresh.setOnClickListener(v -> showMenuNow(activity, v));
            }
        } catch (Exception ignored) {
        }

        // Dialog show / dismiss handling
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                try {

                    // The fields are cleared before the callback runs, and super.onDismiss runs
                    // last.
                    ViewUtils.clearText(keyField);
                    ViewUtils.clearText(valueField);

                    if (callback != null) {
                        callback.onEdit(MenuDialogB.this, changed);
                    }
                } catch (Exception ignored) {
                }
                super.onDismiss();


            }

            @Override
            public void onShow() {

                try {

                    Window win = getDialogInstance().getWindow();
                    if (win != null) {

                        Rect visibleArea = new Rect();
                        // Get the visible screen area
                        win.getDecorView().getWindowVisibleDisplayFrame(visibleArea);

                        // Set minimum height to 50% of the screen height
                        int minHeight = (int) (visibleArea.height() * 0.5f);

                        getContentView().setMinimumHeight(minHeight);

                        // Set full height
                        getContentView().getLayoutParams().height = visibleArea.height();
                    }
                } catch (Exception ignored) {
                }

                // switchMode reloads the table from storage, so the list matches the stored data
                // each time the dialog is shown.
                ViewUtils.prepareRecyclerView(listController.getRecyclerView());
                switchMode(mode);
            }
        });

        show();
        rebuild();
    }

    /**
     * Cleans input text by removing carriage returns and newlines.
     */
    public static String cleanText(String s) {

        try {

            if (s == null) return "";

            TextBuilder text = new TextBuilder(s);
            text.removeChar(0, (char) 0x0D, false);
            text.removeChar(0, (char) 0x0A, false);
            return text.asString().trim();

        } catch (Exception ignored) {
        }


        return s;
    }


    // -------------------------------------------------------------------------
    // Input & interaction
    // -------------------------------------------------------------------------

    /**
     * Inserts given text into the EditText at current cursor position.
     */
    private void insertIntoField(EditText editField, String content) {
        // Null or empty content is a no-op.
        if (content == null || content.isEmpty()) return;

        try {

            Editable text = editField.getText();
            int start = editField.getSelectionStart();
            // The text is inserted at the selection start; if that throws, the fallback appends
            // the content at the end.
            text.insert(start, content);
        } catch (Exception ignored) {
            editField.append(content);
        }
    }

    // -------------------------------------------------------------------------
    // RecyclerView setup
    // -------------------------------------------------------------------------

    /**
     * Initializes dictionary RecyclerView and click handling.
     */
    private void setupRecycler(AppCompatActivity activity) {
        try {
            // RecyclerView view
            RecyclerView recycler = (RecyclerView) getContentView().findViewById(R.id.dict_list);

            EntryListAdapter.EntryCallbacks adapterCallback = new EntryListAdapter.EntryCallbacks() {

                @Override
                public boolean onItemClick(View v, int position, DictEntry entry) {
                    try {

                        // A tapped entry is copied into both fields so it can be edited and saved
                        // again through saveEntry.
                        ViewUtils.setTextSafely(keyField, entry.getDecodedText());
                        ViewUtils.setTextSafely(valueField, entry.getDecodedDisplayText());
                    } catch (Exception ignored) {
                    }

                    return super.onItemClick(v, position, entry);
                }

                @Override
                public boolean onItemLongClick(View v, int position, DictEntry item) {
                    return super.onItemLongClick(v, position, item);
                }

                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                // Acts as the delete trigger: it asks for confirmation and always returns false.
                @Override
                public boolean onCheckChanged(View anchor, int position, DictEntry item) {

                    try {
                        AlertDialog.Builder builder2 = ThemeHelper.createDialogBuilder(activity);
                        builder2.setMessage(R.string.app_delete)
                                .setPositiveButton(R.string.message_delete,
                                        (dialog, which) -> deleteEntry(position, item, activity, dialog, which))
                                .setNegativeButton(R.string.button_cancel, MenuDialogB::doNothing);

                        ThemeHelper.showBuilderDialog(activity, builder2);

                    } catch (Exception ignored) {
                    }
                    return false;
                }

                private void deleteEntry(int position,
                                         DictEntry item,
                                         AppCompatActivity activity,
                                         DialogInterface dialog,
                                         int which) {

                    try {

                        // Removes the item from the adapter by position and from the table by the
                        // entry's key, then saves through onPrepareItems.
                        listController.getAdapter().removeAt(position);
                        wordList.removeKey(item.text);
                        changed = true;
                        onPrepareItems(activity, wordList);
                    } catch (Exception ignored) {
                    }


                }

                // Handle add / modify dictionary events
                @Override
                public boolean onPrepareItems(Context context, KeyValueTable kvTable) {

                    changed = true;
                    // Saves under whatever mode is current when it is called, so switching modes
                    // redirects later saves.
                    MyApp.settings.saveWordList(context, mode, kvTable);
                    return true;
                }
            };


            EntryAdapterFactory adapterFactory = new
                    EntryAdapterFactory(isAccentEnabled(), adapterCallback);

            // The factory and the list share the same callback object.
            listController = new EntryListAdapter(activity, recycler, adapterFactory, adapterCallback);

            ViewUtils.prepareRecyclerView(listController.getRecyclerView());

            // Initial refresh
            listController.refresh();
        } catch (Exception ignored) {
        }
    }

    private static void saveCheckedSetting(SwitchCompat chkToggle, AppCompatActivity activity, View v) {
        MyApp.settings.setPrimaryEnabled(chkToggle.isChecked());
        MyApp.settings.saveSettings(activity);
    }

    private static void showHelp(AppCompatActivity activity, View v) {
        ViewUtils.showMessage(activity, R.string.message_text_replace);
    }

    /**
     * Both texts are trimmed and stripped of line breaks. An empty value becomes one ideographic
     * space (U+3000), and an empty key aborts with nothing changed. For example, key "foo\n" with
     * an empty value stores "foo" mapped to U+3000.
     */
    private void saveEntry(AppCompatActivity activity, View v) {

        if (keyField.getText() == null) return;

        if (valueField.getText() == null) return;

        String key = keyField.getText().toString().trim();
        String value = valueField.getText().toString().trim();

        // Normalize input values (remove line breaks)
        key = cleanText(key);
        value = cleanText(value);

        // Ensure value is never empty (fill with full-width space if needed)
        if (value.isEmpty()) {
            value = String.valueOf('\u3000');
        }

        // --- Data update logic ---
        if (key == null || key.isEmpty()) return;

        // Update the key-value list with the new or modified entry
        wordList.setValue(key, value);

        // Update the adapter item
        listController.updateItem(new DictEntry(key, value), true);


        // Mark as changed and save the table
        changed = true;
        MyApp.settings.saveWordList(activity, mode, wordList);
        listController.notifyChanged();
    }

    /**
     * Key input field focus handler.
     */
    private void onKeyFocus(View v, boolean hasFocus) {
        // Only gaining focus changes the state, so losing focus keeps the last active field.
        if (hasFocus) {
            activeField = keyField;
            secondFieldFocused = false;
        }
    }

    /**
     * Value input field focus handler.
     */
    private void onValueFocus(View v, boolean hasFocus) {
        if (hasFocus) {

            activeField = valueField;
            secondFieldFocused = true;
        }
    }

    // -------------------------------------------------------------------------
    // Menu / reset
    // -------------------------------------------------------------------------

    /**
     * Asks for confirmation before resetting.
     */
    private void showMenuNow(AppCompatActivity activity, View anchor) {
        confirmReset(activity);


    }

    /**
     * Clears the dictionary and deletes the stored files of all modes.
     */
    private void resetAll(AppCompatActivity activity, DialogInterface dialog, int which) {
        // The list is refreshed first. Then the current table is emptied and saved, and the file
        // for each mode is deleted; for example, a constant X maps to ".text_replace.x".
        listController.refresh();

        wordList.clear();
        changed = true;
        MyApp.settings.saveWordList(activity, mode, wordList);

        // Delete every stored dictionary file for all modes
        for (ArrangePreset m : ArrangePreset.values()) {
            SafFileUtils.deleteFile(
                    activity,
                    MyApp.settings.getFilePath(
                            activity,
                            ".text_replace." + m.name().toLowerCase()));
        }

    }

    // -------------------------------------------------------------------------
    // Insert helpers ([N], [S], [A])
    // -------------------------------------------------------------------------


    /**
     * Inserts the [A] token.
     */
    private void onInsertDefault(View anchor) {

        insertBracketed(
                anchor,
                R.string.insert_a_title,
                "A");
    }

    /**
     * Inserts a token like [N], [N1], or [N2]; the numbered variants are offered
     * only while the value field has focus.
     *
     * @param anchor  UI anchor used for popup positioning
     * @param titleId String resource ID for the displayed title
     * @param token   “N”, “S” or “A” — prefix for the inserted marker
     */
    private void insertBracketed(View anchor, int titleId, String token) {

        // In the key field the plain token is inserted at once. In the value field a three-entry
        // menu offers the title, "title 1" and "title 2": index 1 inserts [N1], index 2 inserts
        // [N2], and any other index inserts [N], with N standing for the given token.
        if (!secondFieldFocused) {
            insertIntoField(activeField, "[" + token + "]");
            return;
        }

        try {
            String title = ViewUtils.getStringById(getActivity(), titleId);
            List<String> menu = new ArrayList<>();
            menu.add(title);
            menu.add(title + " 1");
            menu.add(title + " 2");

            ButtonLayoutHelper.showChoiceDialog(
                    anchor,
                    menu,
                    -1,
                    new ViewUtils.SelectionCallback() {
                        @Override
                        public boolean onSelected(int index) {

                            try {

                                // Depending on the selected index, insert different token variants
                                if (index == 1) {
                                    insertIntoField(activeField, "[" + token + "1]"); // token + 1
                                } else if (index == 2) {
                                    insertIntoField(activeField, "[" + token + "2]"); // token + 2
                                } else {
                                    insertIntoField(activeField, "[" + token + "]");  // plain token if no extra option selected
                                }
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    });

        } catch (Exception ignored) {
        }
    }


    /**
     * Inserts the [N] token.
     */
    private void onInsertNew(View anchor) {

        insertBracketed(
                anchor,
                R.string.insert_n_title,
                "N");
    }


    /**
     * Inserts the [S] token.
     */
    private void onInsertSkip(View anchor) {

        insertBracketed(
                anchor,
                R.string.insert_s_title,
                "S");
    }

    // -------------------------------------------------------------------------
    // Mode switching
    // -------------------------------------------------------------------------

    /**
     * Shows a selection dialog for switching dictionary mode.
     */
    private void pickMode(View anchor) {

        try {

            ButtonLayoutHelper.showSelectDialog(
                    anchor,
                    R.array.array_mode,
                    MyApp.settings.getArrangePreset().getIndex(),
                    new ViewUtils.SelectionCallback() {
                        @Override
                        public boolean onSelected(int index) {

                            try {

                                ArrangePreset selected = ArrangePreset.fromIndex(index);
                                // The selection is persisted and mirrored into mode before
                                // reloading, so later saves go to the new mode's table.
                                MyApp.settings.setArrangePreset(selected);
                                MyApp.settings.saveSettings(anchor.getContext());
                                mode = selected;
                                switchMode(selected);
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    }
            );


        } catch (Exception ignored) {
        }


    }

    /**
     * Applies mode: loads dictionary and refreshes the list.
     */
    private void switchMode(ArrangePreset selected) {

        try {
            View imgMode = getContentView().findViewById(R.id.img_btn_mode);

            // Update selected mode label in the button
            ViewUtils.populateList(getActivity(), imgMode, R.array.array_mode, selected.getIndex());

            listController.refresh();

            // Load stored dictionary for selected mode
            wordList = MyApp.settings.loadWordList(getActivity(), selected);

            // setItems and notifyChanged run between lock and unlock, after the list has been
            // refreshed and the new table loaded.
            listController.lock();

            // Populate adapter with the dictionary and update UI
            listController.setItems(wordList, false);
            listController.notifyChanged();

            listController.unlock();


        } catch (Exception ignored) {
        }

    }


    // -------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------

    /**
     * Closes the dialog.
     */
    private void onCloseClicked(View v) {
        // Dismisses through the builder's dialog rather than getDialogInstance.
        getBuilder().getDialog().dismiss();
    }

    /**
     * Cancel handler for both confirmation dialogs.
     */
    private static void doNothing(DialogInterface dialog, int which) {
    }

    private void confirmReset(AppCompatActivity activity) {
        try {
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
            builder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dlg_reset_sub)
                    .setNegativeButton(R.string.button_cancel, MenuDialogB::doNothing)
                    .setPositiveButton(R.string.dlg_reset, (dialog, which) -> resetAll(activity, dialog, which));

            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception ignored) {
        }

    }


}
