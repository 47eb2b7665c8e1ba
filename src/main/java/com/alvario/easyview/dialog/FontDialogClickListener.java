/*
 * Holds a catalog edit dialog, three text fields, a checkbox, the activity and two buttons, all
 * fixed at construction. On each click it passes every one of them, plus the clicked view, to
 * CatalogEditDialog.saveCatalog. The listener keeps no state of its own.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public final class FontDialogClickListener implements View.OnClickListener {
    public final CatalogEditDialog host;
    public final EditText firstField;
    public final EditText secondField;
    public final EditText thirdField;
    public final CheckBox checkBox;
    public final AppCompatActivity context;
    public final View firstButton;
    public final View secondButton;

    public FontDialogClickListener(CatalogEditDialog host, EditText firstField, EditText secondField, EditText thirdField, CheckBox checkBox, AppCompatActivity context, View firstButton, View secondButton) {
        this.host = host;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.checkBox = checkBox;
        this.context = context;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public final void onClick(View view) {
        // The same captured references are passed on every click, so repeated clicks save from the
        // fields' current contents each time.
        CatalogEditDialog.saveCatalog(host, firstField, secondField, thirdField, checkBox, context, firstButton, secondButton, view);
    }
}
