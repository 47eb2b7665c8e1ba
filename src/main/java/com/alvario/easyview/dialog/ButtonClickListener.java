/*
 * Click listener that carries one theme-picker slot's context: its dialog, color mode, corner,
 * activity, slot grid, row, column and button. On click it passes all of these with the clicked
 * view to the static ThemePickerDialog.onSlotClicked, so each instance is bound to a single grid
 * cell.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.options.TouchCorner;
import app.settings3.ColorMode;

public final class ButtonClickListener implements View.OnClickListener {
    public final ThemePickerDialog owner;
    public final ColorMode source;
    public final TouchCorner board;
    public final AppCompatActivity activity;
    public final ThemePickerDialog.ThemeButtonSlot[][] cells;
    public final int row;
    public final int column;
    public final Button button;

    public ButtonClickListener(ThemePickerDialog owner, ColorMode source, TouchCorner board, AppCompatActivity activity, ThemePickerDialog.ThemeButtonSlot[][] cells, int row, int column, Button button) {
        this.owner = owner;
        this.source = source;
        this.board = board;
        this.activity = activity;
        this.cells = cells;
        this.row = row;
        this.column = column;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        ThemePickerDialog.onSlotClicked(owner, source, board, activity, cells, row, column, button, view);
    }
}
