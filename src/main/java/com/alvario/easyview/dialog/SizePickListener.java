/*
 * Handles a pick from the font-size popup that ViewOptionsDialog2 opens: it stores the chosen
 * IconSize on that dialog and updates the label that shows the size.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.settings3.IconSize;

class SizePickListener extends ViewUtils.SelectionCallback {

    final ViewOptionsDialog2 owner;
    final AppCompatActivity activity;
    final TextView fontView;

    SizePickListener(ViewOptionsDialog2 owner, AppCompatActivity activity, TextView fontView) {
        super();

        this.owner = owner;
        this.activity = activity;
        this.fontView = fontView;
    }

    @Override
    public boolean onSelected(int selection) {
        try {
            // Example: selection 2 becomes IconSize.fromIndex(2), and the label uses that size's
            // getIndex(); if fromIndex throws, fontSize keeps its old value.
            owner.fontSize = IconSize.fromIndex(selection);
            ViewUtils.setListText(activity, fontView, R.array.style_font_size_list, owner.fontSize.getIndex());
        } catch (Exception e) { }

        return true;
    }
}
