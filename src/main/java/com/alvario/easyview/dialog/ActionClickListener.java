/*
 * Forwards a click on one gesture-dialog cell to the static GestureDialog.handleCellClick, passing
 * the context captured at construction together with the clicked view. The listener has no logic
 * of its own, and all its fields are final, so each instance stays bound to the one cell it was
 * built for.
 */
package com.alvario.easyview.dialog;

import app.reader.options.TapType;

import app.settings3.ColorMode;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Listener for action cell click
 */
public final class ActionClickListener implements View.OnClickListener {

    public final ColorMode item;
    public final TapType settings;
    public final AppCompatActivity dialog;
    public final GestureDialog helper;

    public final int position;
    public final int count;
    /**
     * Grid of cells handed to the handler on every click; it is stored as the reference that was
     * passed in.
     */
    public final GestureDialog.ButtonCell[][] rows;
    public final Button button;

    public ActionClickListener(GestureDialog helper, ColorMode item, TapType settings, int position, int count, AppCompatActivity dialog, GestureDialog.ButtonCell[][] rows, Button button) {
        this.helper = helper;
        this.item = item;
        this.settings = settings;
        this.position = position;
        this.count = count;
        this.dialog = dialog;
        this.rows = rows;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        GestureDialog.handleCellClick(helper, item, settings, position, count, dialog, rows, button, v);
    }
}
