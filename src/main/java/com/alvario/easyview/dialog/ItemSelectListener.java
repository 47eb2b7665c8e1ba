/*
 * Maps a chosen list position to a ColorIndex, saves it, and relabels the TextView from a string
 * array at the stored index's code.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

import app.settings3.ColorIndex;

class ItemSelectListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   ItemSelectListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * Returns true, even if an exception cut the update short.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         ColorIndex colorIndex = ColorIndex.fromCode(position);
         MyApp.settings.setColorIndex(colorIndex);
         MyApp.settings.save(this.activity);
         // The label index comes from the stored ColorIndex's code, not directly from the
         // position.
         ViewUtils.setTextFromArray(this.activity, this.textView, 2130903087, MyApp.settings.getColorIndex().getCode());
      } catch (Exception e) {
      }

      return true;
   }
}
