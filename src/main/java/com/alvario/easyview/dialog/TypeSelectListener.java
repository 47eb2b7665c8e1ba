/*
 * Maps a chosen position to a HanjaMode, saves it, labels the TextView from a string array and
 * reports the mode to the VoiceSettingsDialog listener.
 */
package com.alvario.easyview.dialog;

import app.reader.options.HanjaMode;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class TypeSelectListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   TypeSelectListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * Any exception stops the remaining steps. Always returns false.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         HanjaMode mode = HanjaMode.fromCode(position);
         MyApp.settings.setHanjaMode(mode);
         MyApp.settings.save(this.activity);
         // The label uses the raw position, which assumes the array order matches the mode codes.
         ViewUtils.setTextFromArray(this.activity, this.textView, 2130903119, position);
         VoiceSettingsDialog.getListener(this.outer).onHanjaModeChanged(mode);
      } catch (Exception e) {
      }

      return false;
   }
}
