/*
 * Edits a key/value replacement table that belongs to the currently selected ArrangePreset. The
 * table is loaded from MyApp.settings for that preset and shown through an EntryListAdapter. Each
 * save, confirmed delete or reset writes it back with saveTable. Two EditTexts hold the key and
 * value, and focus listeners record which one is active so the N, S and A buttons can insert
 * bracketed tokens such as [N], [S1] or [A2] at its cursor. The style button switches the preset,
 * stores it in settings and reloads table and list through refreshEditor. Three switches write
 * option flags to settings as soon as they are clicked. The constructor shows the dialog itself,
 * and each show resizes the content to the visible window frame.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.viewer.ButtonLayoutHelper;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.EntryAdapterFactory;
import com.alvario.easyview.recyclerview.EntryListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 텍스트 변환 항목 편집 다이얼로그 클래스
 */
public class TextTemplateDialog extends BaseDialog2 {
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK_FULL;
    private final StateListener listener;
    private final EditText keyInput;
    private final EditText valueInput;
    /**
     * Target for the insert buttons; starts as keyInput and follows focus changes.
     */
    private EditText focusedInput; // 현재 포커스된 입력창
    /**
     * True after the value field gains focus, false after the key field does. It decides whether
     * the insert buttons open a choice menu or insert the plain token.
     */
    private boolean secondFocused = false; // 두 번째 입력창 포커스 여부
    private ArrangePreset currentStyle;
    
    /**
     * Reassigned by refreshEditor whenever the preset changes, so the code re-reads it through
     * getEditor instead of caching it.
     */
    private KeyValueTable editor = null;
    private EntryListAdapter list = null;
    /**
     * Set to true by item deletes, saves, resets and preset changes, and never reset to false.
     */
    private boolean modified = false;

    /**
     * 상태 변화 callback 입니다.
     */
    public static abstract class StateListener {
        /**
         * Called on dismiss; the dismiss callback does not act on the returned value.
         */
        public boolean canDismiss(TextTemplateDialog dialog) { return false; }
    }

    /**
     * 생성자
     */
    public TextTemplateDialog(AppCompatActivity activity, boolean viewText, StateListener listener) {
        super(activity, R.layout.dialog_template_list, R.id.layoutMain, theme, true, true);
        this.listener = listener;
        this.keyInput = this.getContentView().findViewById(R.id.inputKey);
        this.valueInput = this.getContentView().findViewById(R.id.inputValue);
        this.focusedInput = this.keyInput;
        this.currentStyle = MyApp.settings.getPreset();
        // The table must be loaded before setupList, because the list callbacks save and edit this
        // editor.
        this.editor = MyApp.settings.loadTable(activity, this.currentStyle);
        this.setupList(activity);
        
        ViewUtils.configureView(this.getContentView().findViewById(R.id.layoutTerms));
        
        ImageButton btnClose = this.getContentView().findViewById(R.id.btnClose);
        if (btnClose != null) {
            final TextTemplateDialog fthis = this;
            btnClose.setOnClickListener(v -> fthis.onCloseClicked(v));
        }
        
        // 스타일 선택 버튼
        View btnStyle = this.getContentView().findViewById(R.id.btnStyle);
        if (btnStyle != null) {
            // Shows the icon for the saved preset's index from the preset_terms array.
            ViewUtils.applyIconStyle(this.getActivity(), btnStyle, R.array.preset_terms, this.currentStyle.getIndex());
            final TextTemplateDialog fthis = this;
            btnStyle.setOnClickListener(v -> fthis.showStylePicker(v));
        }

        final SwitchCompat swtOption1 = this.getContentView().findViewById(R.id.swtOption1);
        if (swtOption1 != null) {
            swtOption1.setChecked(MyApp.settings.getOption1());
            // Each switch handler reads isChecked after the click has toggled it and saves
            // settings immediately.
            swtOption1.setOnClickListener(v -> TextTemplateDialog.onSwitchOneClick(swtOption1, activity, v));
        }

        final SwitchCompat swtOption2 = this.getContentView().findViewById(R.id.swtOption2);
        if (swtOption2 != null) {
            swtOption2.setChecked(MyApp.settings.getOption2());
            swtOption2.setOnClickListener(v -> TextTemplateDialog.onSwitchTwoClick(swtOption2, activity, v));
        }

        final SwitchCompat swtOption3 = this.getContentView().findViewById(R.id.swtOption3);
        if (swtOption3 != null) {
            swtOption3.setChecked(MyApp.settings.getOption3());
            swtOption3.setOnClickListener(v -> TextTemplateDialog.onSwitchThreeClick(swtOption3, activity, v));
        }

        // 도움말 버튼
        View btnHelp = this.getContentView().findViewById(R.id.btnHelp);
        if (btnHelp != null) {
            final AppCompatActivity finalActivity1 = activity;
            btnHelp.setOnClickListener(v -> TextTemplateDialog.showHelp(finalActivity1, v));
        }
        
        // 저장 버튼
        View btnAdd = (Button)this.getContentView().findViewById(R.id.btnAdd);
        if (btnAdd != null) {
            final TextTemplateDialog fthis = this;
            final AppCompatActivity finalActivity2 = activity;
            btnAdd.setOnClickListener(v -> fthis.onSaveClick(finalActivity2, v));
        }

        final TextTemplateDialog fthis = this;
        // Focus listeners keep focusedInput and secondFocused in step with the field the user is
        // typing in.
        this.keyInput.setOnFocusChangeListener((v, f) -> fthis.onKeyFocus(v, f));
        this.valueInput.setOnFocusChangeListener((v, f) -> fthis.onValueFocus(v, f));

        View btnInsertN = (TextView)this.getContentView().findViewById(R.id.btnInsertN);
        if (btnInsertN != null) {
            btnInsertN.setOnClickListener(v -> fthis.onInsertNClick(v));
        }

        View btnInsertS = (TextView)this.getContentView().findViewById(R.id.btnInsertS);
        if (btnInsertS != null) {
            btnInsertS.setOnClickListener(v -> fthis.onInsertSClick(v));
        }
              
        View btnInsertA = (TextView)this.getContentView().findViewById(R.id.btnInsertA);
        if (btnInsertA != null) {
            btnInsertA.setOnClickListener(v -> fthis.onInsertAClick(v));
        }
        
        try {
            // 초기화 버튼
            View btnClear = (ImageButton)this.getContentView().findViewById(R.id.btnReset);
            if (btnClear != null) {
                final AppCompatActivity finalActivity = activity;
                btnClear.setOnClickListener(v -> fthis.onResetClick(finalActivity, v));
            }
        } catch (Exception ignored) { }

        this.addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                try {
                    Window window = TextTemplateDialog.this.getDialogInstance().getWindow();
                    if (window != null) {
                        Rect frame = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(frame);
                        // Example: a visible frame 1600 px tall gives a minimum height of 800 px
                        // and a layout height of 1600 px.
                        TextTemplateDialog.this.getContentView().setMinimumHeight((int)(frame.height() * 0.5f));
                        TextTemplateDialog.this.getContentView().getLayoutParams().height = frame.height();
                    }
                } catch (Exception ignored) { }
                ViewUtils.configureView(TextTemplateDialog.getList(TextTemplateDialog.this).getRecyclerView());
                // Reloads the table for the current style on every show, so edits saved elsewhere
                // appear when the dialog is reopened.
                TextTemplateDialog.applyStyle(TextTemplateDialog.this, TextTemplateDialog.getStyle(TextTemplateDialog.this));
            }
            @Override
            public void onDismiss() {
                try {
                    ViewUtils.hideKeyboard(TextTemplateDialog.getKeyInput(TextTemplateDialog.this));
                    ViewUtils.hideKeyboard(TextTemplateDialog.getValueInput(TextTemplateDialog.this));
                    if (TextTemplateDialog.getListener(TextTemplateDialog.this) != null) {
                        TextTemplateDialog.getListener(TextTemplateDialog.this).canDismiss(TextTemplateDialog.this);
                    }
                } catch (Exception ignored) { }
                // The base dismiss handling runs last, after the keyboards are hidden and the
                // listener is told.
                super.onDismiss();
            }
        });
        // The dialog is shown from the constructor, and rebuild runs after show.
        this.show();
        this.rebuild();
    }

    /**
     * Package-level accessors used by the anonymous callbacks, since the fields are private.
     */
    static EditText getFocusedInput(TextTemplateDialog data) { return data.focusedInput; }
    static EditText getKeyInput(TextTemplateDialog data) { return data.keyInput; }
    static EditText getValueInput(TextTemplateDialog data) { return data.valueInput; }
    static KeyValueTable getEditor(TextTemplateDialog data) { return data.editor; }
    static ArrangePreset getStyle(TextTemplateDialog data) { return data.currentStyle; }
    static EntryListAdapter getList(TextTemplateDialog data) { return data.list; }
    static StateListener getListener(TextTemplateDialog data) { return data.listener; }

    static void setModified(TextTemplateDialog data, boolean b) { data.modified = b; }
    static void setStyle(TextTemplateDialog data, ArrangePreset p) { data.currentStyle = p; }
        
    static void insertText(TextTemplateDialog data, EditText field, String text) { data.insertAtCursor(field, text); }
    static void applyStyle(TextTemplateDialog data, ArrangePreset p) { data.refreshEditor(p); }

    /**
     * Returns "" for null. Otherwise TextBuilder removes carriage returns and line feeds before
     * the ends are trimmed. If any step throws, the original string is returned unchanged.
     */
    public static String trimLine(String str) {
        try {
            if (str == null) {
                return "";
            }
            TextBuilder tb = new TextBuilder(str);
            tb.removeChar(0, '\r', false);
            tb.removeChar(0, '\n', false);
            str = tb.asString().trim();
        } catch (Exception ignored) { }
        return str;
    }
    
    /**
     * Null or empty text does nothing. When insertion at the selection start fails, for example
     * when there is no cursor and the start is -1, the text is appended at the end instead.
     */
    private void insertAtCursor(EditText field, String text) {
        if (text == null || text.isEmpty()) { return; }
        try {
            int start = field.getSelectionStart();
            field.getText().insert(start, text);
        } catch (Exception e) {
            field.append(text);
        }
    }
        
    private void setupList(AppCompatActivity activity) {
        try {
            RecyclerView listView = (RecyclerView)this.getContentView().findViewById(R.id.listRenamables);
            EntryListAdapter.EntryCallbacks cbs = new EntryListAdapter.EntryCallbacks() {
                @Override
                public AppCompatActivity getActivity() { return activity; }
                @Override
                public boolean onItemClick(View itemView, int position, DictEntry data) {
                    try {
                        // Tapping an entry copies its decoded key and display value into the
                        // inputs, so editing and saving replaces that entry.
                        ViewUtils.setText(TextTemplateDialog.getKeyInput(TextTemplateDialog.this), data.getDecodedText());
                        ViewUtils.setText(TextTemplateDialog.getValueInput(TextTemplateDialog.this), data.getDecodedDisplayText());
                    } catch (Exception ignored) { }
                    return super.onItemClick(itemView, position, data);
                }
                
                @Override
                public boolean onCheckChanged(View itemView, int position, DictEntry data) {
                    try {
                        final AppCompatActivity finalActivity = activity;
                        final int posc = position;
                        final DictEntry datac = data;
                        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(finalActivity)
                                .setMessage(R.string.confirm_item_delete)
                                .setPositiveButton(R.string.settings_delete, (dlg, id) -> removeEntry(posc, datac, finalActivity, dlg, id))
                                .setNegativeButton(R.string.all_cancel, (dlg, id) -> cancelClick(dlg, id));
                        ThemeHelper.showBuilderDialog(finalActivity, builder);
                    } catch (Exception ignored) { }
                    return false;
                }

                private static void cancelClick(DialogInterface dlg, int id) {
                }
                // Removes the row and the key, then calls onPrepareItems, which saves the reduced
                // table for the current style.
                private void removeEntry(int position, DictEntry data, AppCompatActivity activity, DialogInterface dlg, int id) {
                    try {
                        TextTemplateDialog.getList(TextTemplateDialog.this).getAdapter().removeAt(position);
                        TextTemplateDialog.getEditor(TextTemplateDialog.this).removeKey(data.text);
                        TextTemplateDialog.setModified(TextTemplateDialog.this, true);
                        this.onPrepareItems(activity, TextTemplateDialog.getEditor(TextTemplateDialog.this));
                    } catch (Exception ignored) { }
                }

                @Override
                public boolean onItemLongClick(View itemView, int pos, DictEntry data) {
                    return super.onItemLongClick(itemView, pos, data);
                }

                @Override
                public boolean onPrepareItems(Context context, KeyValueTable dict) {
                    TextTemplateDialog.setModified(TextTemplateDialog.this, true);
                    MyApp.settings.saveTable(context, TextTemplateDialog.getStyle(TextTemplateDialog.this), dict);
                    return true;
                }
            };
            EntryAdapterFactory factory = new EntryAdapterFactory(this.isAccentEnabled(), cbs);
            this.list = new EntryListAdapter(activity, listView, factory, cbs);
            ViewUtils.configureView(this.list.getRecyclerView());
            this.list.refresh();
        } catch (Exception ignored) { }
    }
        
    private static void onSwitchOneClick(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setOption1(swt.isChecked()); MyApp.settings.save(activity);
    }

    private static void onSwitchTwoClick(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setOption2(swt.isChecked()); MyApp.settings.save(activity);
    }

    private static void onSwitchThreeClick(SwitchCompat swt, AppCompatActivity activity, View v) {
        MyApp.settings.setOption3(swt.isChecked()); MyApp.settings.save(activity);
    }

    private static void showHelp(AppCompatActivity activity, View v) {
        ViewUtils.showHelpDialog(activity, R.string.dict_terms_help);
    }
    
    /**
     * Both fields are trimmed and stripped of line breaks. An empty value is replaced by U+3000 so
     * the entry can still be stored, while an empty key aborts. Example: key " abc\n" with an
     * empty value is stored as ("abc", U+3000). The table is saved before the list is notified.
     */
    private void onSaveClick(AppCompatActivity activity, View v) {
        if (this.keyInput.getText() == null) { return; }
        if (this.valueInput.getText() == null) { return; }
        String rawKey = this.keyInput.getText().toString().trim();
        String rawVal = this.valueInput.getText().toString().trim();
        String key = TextTemplateDialog.trimLine(rawKey);
        String val = TextTemplateDialog.trimLine(rawVal);
        if (val.isEmpty()) { val = String.valueOf('\u3000'); }
        if (key == null || key.isEmpty()) { return; }
        TextTemplateDialog.this.modified = true;
        this.editor.setValue(key, val);
        this.list.updateItem(new DictEntry(key, val), true);
        MyApp.settings.saveTable(activity, this.currentStyle, this.editor);
        this.list.notifyChanged();
    }
    
    private void onKeyFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            this.focusedInput = this.keyInput;
            this.secondFocused = false;
        }
    }
    private void onValueFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            this.focusedInput = this.valueInput;
            this.secondFocused = true;
        }
    }

    private void onResetClick(AppCompatActivity activity, View v) {
        this.showResetConfirm(activity);
    }
    
    /**
     * Clears the whole table for the current style and saves it empty. The list is refreshed
     * before the table is cleared.
     */
    private void onResetConfirmed(AppCompatActivity activity, DialogInterface dlg, int id) {
        this.list.refresh();
        this.editor.clear();
        this.modified = true;
        MyApp.settings.saveTable(activity, this.currentStyle, this.editor);
    }

    private static void ignoreClick(DialogInterface dlg, int id) {
    }
    
    /**
     * Dismisses through the builder's dialog rather than through handleClose.
     */
    private void onCloseClicked(View v) {
        this.getBuilder().getDialog().dismiss();
    }
    
    private void onInsertAClick(View v) {
        this.showInsertMenu(v, R.string.direct_upto_choice, "A");
    }

    /**
     * With the value field focused, a three-item menu offers the plain label and the label with "
     * 1" or " 2". Choice 1 inserts [X1], choice 2 inserts [X2], and anything else inserts [X]; for
     * example, symbol "N" with choice 2 inserts "[N2]". With the key field focused, [X] is
     * inserted directly with no menu.
     */
    private void showInsertMenu(View v, int resId, String symbol) {
        if (secondFocused) {
            try {
                String tag = ViewUtils.getResString(this.getActivity(), resId);
                final List tags = new ArrayList();
                tags.add(tag);
                tags.add(tag + " 1");
                tags.add(tag + " 2");
                ButtonLayoutHelper.showChoiceDialog(v, tags, -1, new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int which) {
                        try {
                            if (which == 1) {
                                TextTemplateDialog.insertText(TextTemplateDialog.this, TextTemplateDialog.getFocusedInput(TextTemplateDialog.this), "[" + symbol + "1]");
                            } else if (which == 2) {
                                TextTemplateDialog.insertText(TextTemplateDialog.this, TextTemplateDialog.getFocusedInput(TextTemplateDialog.this), "[" + symbol + "2]");
                            } else {
                                TextTemplateDialog.insertText(TextTemplateDialog.this, TextTemplateDialog.getFocusedInput(TextTemplateDialog.this), "[" + symbol + "]");
                            }
                        } catch (Exception ignored) {
                            return true;
                        }
                        return true;
                    }
                });
            } catch (Exception ignored) {
            }
        } else {
            this.insertAtCursor(this.focusedInput, "[" + symbol + "]");
        }
    }
    private void onInsertNClick(View v) {
        this.showInsertMenu(v, R.string.book_page_choice, "N");
    }
    private void onInsertSClick(View v) {
        this.showInsertMenu(v, R.string.book_page_total_choice, "S");
    }

    private void showResetConfirm(AppCompatActivity activity) {
        try {
            final TextTemplateDialog fthis = this;
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.all_cancel, (dlg, id) -> ignoreClick(dlg, id))
                .setPositiveButton(R.string.all_ok, (dlg, id) -> fthis.onResetConfirmed(activity, dlg, id));
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception ignored) {
        }
    }
    
    private void showStylePicker(final View anchor) {
        try {
            // The picker preselects the preset stored in settings, not necessarily currentStyle.
            ButtonLayoutHelper.showSelectDialog(anchor, R.array.preset_terms, MyApp.settings.getPreset().getIndex(), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int which) {
                    try {
                        TextTemplateDialog.setModified(TextTemplateDialog.this, true);
                        // The chosen index is stored as the new preset and saved before the field
                        // and editor are switched to it.
                        ArrangePreset p = ArrangePreset.fromIndex(which);
                        MyApp.settings.setPreset(p); MyApp.settings.save(anchor.getContext());
                        TextTemplateDialog.setStyle(TextTemplateDialog.this, p);
                        TextTemplateDialog.applyStyle(TextTemplateDialog.this, p);
                    } catch (Exception ignored) { }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the style icon, then replaces the editor with the table saved for the preset and
     * shows its items. An exception partway leaves the earlier editor or items in place.
     */
    private void refreshEditor(ArrangePreset preset) {
        try {
            ViewUtils.applyIconStyle(this.getActivity(), this.getContentView().findViewById(R.id.btnStyle), R.array.preset_terms, preset.getIndex());
            this.list.refresh();
            this.editor = MyApp.settings.loadTable(this.getActivity(), preset);
            this.list.setItems(this.editor);
        } catch (Exception ignored) { }
    }
}
