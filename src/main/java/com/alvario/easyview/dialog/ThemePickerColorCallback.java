/*
 * Handles a choice from the page-tap action popup for one corner button of the theme picker. It
 * persists the chosen action for the colour mode and corner, then refreshes the activity theme.
 * Finally it writes the action into the shared slot grid and relabels the button through the
 * owning dialog.
 */
package com.alvario.easyview.dialog;

import app.reader.options.PageAction;
import app.reader.options.TouchCorner;
import app.remote.ViewUtils;
import app.settings3.ColorMode;

import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

/**
 * Holds everything needed to update one slot, so each button's popup gets its own instance with
 * fixed row, column and button.
 */
class ThemePickerColorCallback extends ViewUtils.SelectionCallback {
    final ColorMode colorMode;
    final TouchCorner corner;
    final AppCompatActivity activity;
    final ThemePickerDialog.ThemeButtonSlot[][] slots;

    final int row;
    final int column;
    final Button button;

    final ThemePickerDialog owner;

    ThemePickerColorCallback(ThemePickerDialog owner,
                             ColorMode colorMode,
                             TouchCorner corner,
                             AppCompatActivity activity,
                             ThemePickerDialog.ThemeButtonSlot[][] slots,
                             int row,
                             int column,
                             Button button) {
        this.owner = owner;
        this.colorMode = colorMode;
        this.corner = corner;
        this.activity = activity;
        this.slots = slots;
        this.row = row;
        this.column = column;
        this.button = button;
    }

    @Override
    public boolean onSelected(int index) {
        try {
            PageAction color = PageAction.fromCode(index);
            MyApp.instance.saveAction(colorMode, corner, color);
            MyApp.instance.refreshTheme(activity);
            slots[row][column].color = color;
            ThemePickerDialog.updateButtonColor(owner, button, color);
        } catch (Exception ignored) {
        }
        return true;
    }
}
