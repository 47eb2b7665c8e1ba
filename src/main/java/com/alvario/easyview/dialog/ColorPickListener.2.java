package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.widget.TextView;

import app.remote.ViewUtils;

/**
 * Receives the color chosen in ColorInputDialog and hands it to the owner, which stores it on
 * dismiss.
 */
class ColorPickListener extends ColorInputDialog.ColorInputListener {

    final ViewOptionsDialog2 owner;
    final TextView colorPreview;

    ColorPickListener(ViewOptionsDialog2 owner, TextView colorPreview) {
        super();

        this.owner = owner;
        this.colorPreview = colorPreview;
    }

    @Override
    public void onColorSelected(ColorInputDialog obj, String value) {
        // Stored before parsing, so a value Color.parseColor rejects is still saved; only the
        // preview is skipped.
        owner.colorValue = value;
        try {
            ViewUtils.setTextColor(colorPreview, Color.parseColor(owner.colorValue));
        } catch (Exception e) { }
    }
}
