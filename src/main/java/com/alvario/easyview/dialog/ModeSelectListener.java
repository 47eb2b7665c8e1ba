/*
 * Maps a chosen position to a ChmHelper value, saves it, shows its label from a string array and
 * reports the new value to the VoiceSettingsDialog listener.
 */
package com.alvario.easyview.dialog;

import app.reader.options.ChmHelper;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class ModeSelectListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   ModeSelectListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * The label index is bookFile.getValue(), not the raw position. Any exception skips the
    * remaining steps. Always returns false.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         ChmHelper bookFile = ChmHelper.fromValue(position);
         MyApp.settings.setBookFile(bookFile);
         MyApp.settings.save(this.activity);
         ViewUtils.setTextFromArray(this.activity, this.textView, 2130903123, bookFile.getValue());
         VoiceSettingsDialog.getListener(this.outer).onBookFileChanged(bookFile);
      } catch (Exception e) {
      }

      return false;
   }
}
