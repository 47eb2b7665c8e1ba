/*
 * Builds the dialog for adding or editing an OPDS catalog entry: URL, user, password and an auth
 * check box, plus a name and a title. The constructor fills the fields from a private copy of the
 * given entry and wires each button. The save button writes the fields into that copy and stores
 * it through MyApp.settings. The static saveCatalog bridge runs saveFields, which loads the URL
 * through CatalogLoader, and FetchCallback writes the loaded title back through getCatalog.
 * SaveCallback hears about both outcomes: onRemove after a store, onSave when the dialog is
 * cancelled.
 */
package com.alvario.easyview.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.StorageType;
import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;

import opds.CatalogLoader;
import opds.DictionaryEntry;

import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

public class CatalogEditDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Working entry that every edit goes into; when a link is passed its values are copied in with
     * copyAll, so the setters below change this object and not the caller's entry.
     */
    private final DictionaryEntry catalog = new DictionaryEntry();
    private final StorageType catalogType = StorageType.OPDS;
    /**
     * One loader per dialog; saveFields sets its catalog again before each fetch, so a repeated
     * load always uses the latest field values.
     */
    private final CatalogLoader loader = new CatalogLoader();
    private final SaveCallback callback;

    /**
     * Stored catalogs from settings, replaced with an empty list when the load returns null, so
     * this is never null once the constructor has run.
     */
    private List items = null;
    /**
     * True only when an existing entry was passed in.
     */
    private boolean editMode = false;

    public CatalogEditDialog(AppCompatActivity activity, DictionaryEntry link, SaveCallback callback) {
        super(activity, 2131493085, 0, theme,
                true, false);

        this.callback = callback;

        if (link != null) {
            this.catalog.copyAll(link);
            this.editMode = true;
        }

        this.items = MyApp.settings.loadCatalogs(activity);

        if (this.items == null) {
            this.items = new ArrayList();
        }

        // All view setup sits in one try: if any lookup or cast throws, the listeners after it are
        // not attached, but the dialog is still built further down.
        try {
            EditText rich = (EditText) getContentView().findViewById(2131297000);
            EditText publisher = (EditText) getContentView().findViewById(2131297001);
            EditText toggle = (EditText) getContentView().findViewById(2131297003);
            EditText passwordEdit = (EditText) getContentView().findViewById(2131297004);
            CheckBox optionBox = (CheckBox) getContentView().findViewById(2131296817);
            View titleView = getContentView().findViewById(2131298294);
            View save = getContentView().findViewById(2131296638);
            View loadButton = getContentView().findViewById(2131296635);
            View button = getContentView().findViewById(2131296556);
            View images = getContentView().findViewById(2131296555);

            ViewUtils.setText(rich, this.catalog.getUrl());
            // The title starts empty and is filled only from a stored catalog with the same URL,
            // or later by a successful load.
            ViewUtils.setText(titleView, "");

            ViewUtils.setText(toggle, this.catalog.getUser());
            ViewUtils.setText(passwordEdit, this.catalog.getPassword());
            ViewUtils.setChecked(optionBox, this.catalog.getAuthType());

            // A new entry has an empty URL, so the lookup is skipped; for an existing URL the
            // stored entry supplies the title and the name, and a failed lookup just leaves both
            // blank.
            if (!this.catalog.getUrl().isEmpty()) {
                try {
                    DictionaryEntry s = MyApp.settings.findCatalog(activity, this.catalog.getUrl());

                    if (s != null) {
                        ViewUtils.setText(titleView, s.getTitle());
                        ViewUtils.setText(publisher, s.getName());
                    }
                } catch (Exception e) {
                }
            }

            if (rich != null) {
                rich.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    // A changed address has to be loaded again before it can be saved
                    @Override
                    public void afterTextChanged(Editable editable) {
                        ViewUtils.setEnabled(button, false);
                        ViewUtils.setText(titleView, "");
                    }
                });
            }

            // The save button starts enabled only when there is already a URL, for example when
            // editing an existing entry; a blank new entry starts with it disabled.
            ViewUtils.setEnabled(button, !this.catalog.getUrl().isEmpty());

            if (save != null) {
                save.setOnClickListener((v) -> {
                    showHelp(activity, v);
                });
            }

            if (loadButton != null) {
                loadButton.setOnClickListener(new FontDialogClickListener(this, rich, toggle, passwordEdit, optionBox,
                        activity, button, titleView));
            }

            if (images != null) {
                images.setOnClickListener((v) -> {
                    onCancelClick(v);
                });
            }

            // Each group of field copies has its own try, so a failure in one (such as a missing
            // name field) does not stop the entry from being stored.
            if (button != null) {
                button.setOnClickListener((v) -> {
                    try {
                        if (rich != null) {
                            this.catalog.setUrl(rich.getText().toString());
                        }

                        if (toggle != null) {
                            this.catalog.setUser(toggle.getText().toString());
                        }

                        if (passwordEdit != null) {
                            this.catalog.setPassword(passwordEdit.getText().toString());
                        }

                        if (optionBox != null) {
                            this.catalog.setOptionEnabled(optionBox.isChecked());
                        }
                    } catch (Exception e) {
                    }

                    try {
                        this.catalog.setName(publisher.getText().toString());
                    } catch (Exception e) {
                    }

                    try {
                        // The stored entry also carries any title that FetchCallback set on the
                        // same object during a load.
                        MyApp.settings.putCatalog(activity, this.catalog);
                        this.callback.onRemove();
                    } catch (Exception e) {
                    }

                    // The dialog closes after a save attempt whether or not storing succeeded.
                    this.onCancelClick(v);
                });
            }

            this.addLifecycle(new EasyDialog.DialogCallback() {
                @Override
                public void onDismiss() {
                    // Clears the builder's keyboard state first and then also hides the keyboard
                    // for the name field before the base dismiss handling runs.
                    CatalogEditDialog.this.getBuilder().hideKeyboardAndClear(activity);
                    ViewUtils.hideKeyboard(publisher);
                    super.onDismiss();
                }
            });
        } catch (Exception e) {
        }

        // Cancelling reports to callback.onSave; createAlertDialog runs only after all listeners
        // above are set, and rebuild follows it.
        this.setCancelAction((dialog) -> {
            try {
                this.callback.onSave();
            } catch (Exception e) {
            }

        }).createAlertDialog();

        this.rebuild();

        // Wired outside the big try block, so the close button gets its listener even if the field
        // setup above threw.
        ImageButton closeButton = (ImageButton) getContentView().findViewById(2131296488);

        if (closeButton != null) {
            closeButton.setOnClickListener((v) -> {
                onCloseClick(v);
            });
        }
    }

    /**
     * Static bridge that lets other classes in this package run the private saveFields; the
     * arguments are passed on in the same order.
     */
    public static void saveCatalog(CatalogEditDialog editDialog, EditText rich, EditText publisher, EditText toggle, CheckBox box, AppCompatActivity activity, View statusView, View titleView, View save) {
        editDialog.saveFields(rich, publisher, toggle, box, activity, statusView, titleView, save);
    }

    /**
     * Gives FetchCallback access to the private working entry so it can store a loaded title on
     * it.
     */
    static DictionaryEntry getCatalog(CatalogEditDialog editDialog) {
        return editDialog.catalog;
    }

    /**
     * Shows a fixed message resource; a failure to show it is ignored.
     */
    private static void showHelp(AppCompatActivity activity, View btnHelp) {
        try {
            ViewUtils.showMessage(activity, 2131822610);
        } catch (Exception e) {
        }

    }

    /**
     * Both methods are empty defaults, so a caller overrides only the event it needs.
     */
    public static abstract class SaveCallback {
        public void onSave() {
        }

        public boolean onRemove() {
            return false;
        }
    }

    // Stores the entered fields, then loads the catalog to check it
    private void saveFields(EditText rich, EditText publisher, EditText toggle, CheckBox box, AppCompatActivity activity, View statusView, View titleView, View save) {
        try {
            if (rich != null) {
                this.catalog.setUrl(rich.getText().toString());
            }
            if (publisher != null) {
                this.catalog.setUser(publisher.getText().toString());
            }
            if (toggle != null) {
                this.catalog.setPassword(toggle.getText().toString());
            }
            if (box != null) this.catalog.setOptionEnabled(box.isChecked());
        } catch (Exception ignored) {
        }
        try {
            // The loader is given the updated entry before the fetch, which uses that entry's mode
            // and URL; the result or error reaches FetchCallback, which updates statusView and
            // titleView.
            this.loader.setCatalog(this.catalog);
            this.loader.fetch(activity, this.catalog.getMode(), this.catalog.getUrl(),
                    new FetchCallback(this, activity, statusView, titleView));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike onCloseClick, this lets an exception from handleClose propagate to the caller.
     */
    private void onCancelClick(View v) {
        handleClose();
    }

    private void onCloseClick(View v) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }
}
