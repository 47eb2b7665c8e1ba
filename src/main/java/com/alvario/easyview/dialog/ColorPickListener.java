/*
 * Serves two owners, and the constructor used fixes which one. The voice-settings constructor
 * leaves owner null, so onColorSelected stores the code in MyApp.settings, saves it, paints the
 * given TextView's background and then notifies the VoiceSettingsDialog listener. The preview
 * constructor sets owner, so the code goes to owner.colorValue and only the preview's text color
 * changes.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

/**
 * Receives the color chosen in ColorInputDialog: for the voice settings it is stored and shown at
 * once; for ViewOptionsDialog2 it is handed to the owner, which stores it on dismiss.
 */
class ColorPickListener extends ColorInputDialog.ColorInputListener {
   /**
    * Set only by the voice-settings constructor; null in preview mode.
    */
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

    /**
     * Set only by the preview constructor; being non-null is what routes onColorSelected to the
     * preview path.
     */
    final ViewOptionsDialog2 owner;
    final TextView colorPreview;

   ColorPickListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
      this.owner = null;
      this.colorPreview = null;
   }

    ColorPickListener(ViewOptionsDialog2 owner, TextView colorPreview) {
        super();
        this.owner = owner;
        this.colorPreview = colorPreview;
        this.outer = null;
        this.activity = null;
        this.textView = null;
    }

   /**
    * Dispatch depends only on owner, so a listener never switches mode after construction.
    */
   @Override
   public void onColorSelected(ColorInputDialog dialog, String colorCode) {
      if (this.owner != null) {
         onPreviewColorSelected(dialog, colorCode);
      } else {
         onVoiceColorSelected(dialog, colorCode);
      }
   }

   /**
    * The code is saved before parsing, so a string that Color.parseColor rejects is still stored
    * and sent to the listener, while the background simply stays unchanged.
    */
   public void onVoiceColorSelected(ColorInputDialog dialog, String colorCode) {
      MyApp.settings.setColorCode(colorCode);
      MyApp.settings.save(this.activity);

      try {
         ViewUtils.setBackgroundColor(this.textView, Color.parseColor(colorCode));
      } catch (Exception e) {
      }

      // The listener receives the value read back from settings, not the raw argument.
      VoiceSettingsDialog.getListener(this.outer).onColorCodeChanged(MyApp.settings.getColorCode());
   }

    /**
     * The parsed value comes from owner.colorValue right after it is assigned; a bad code is kept
     * in the field but leaves the preview color as it was.
     */
    public void onPreviewColorSelected(ColorInputDialog obj, String value) {
        owner.colorValue = value;
        try {
            ViewUtils.setTextColor(colorPreview, Color.parseColor(owner.colorValue));
        } catch (Exception e) { }
    }
}
