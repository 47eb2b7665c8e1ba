/*
 * Handles a choice in the quality-level list by turning the chosen position into a QualityLevel,
 * saving it, passing it to TtsManager, refreshing the label and notifying the VoiceSettingsDialog
 * listener, in that order.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.tts.TtsManager;

import app.remote.ViewUtils;

import app.settings3.QualityLevel;

class FilterSelectListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   FilterSelectListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * The position is taken as the level code; any exception ends the remaining steps, so an
    * earlier save can stand without the label or listener update. Always returns false.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         QualityLevel level = QualityLevel.fromCode(position);
         MyApp.settings.setQualityLevel(level);
         MyApp.settings.save(this.activity);
         TtsManager.setMode(level);
         // The label shows the level read back from settings rather than the local value.
         VoiceSettingsDialog.showStyle(this.activity, this.textView, MyApp.settings.getQualityLevel());
         VoiceSettingsDialog.getListener(this.outer).onQualityLevelChanged(level);
      } catch (Exception e) {
      }

      return false;
   }
}
