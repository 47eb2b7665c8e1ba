/*
 * Handles a language pick by recording the code in the owning VoiceSettingsDialog, storing it as
 * the text-to-speech language (or the default when the stored value is empty), saving, refreshing
 * the label and notifying the listener.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class ListRemoveListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   ListRemoveListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * Position indexes the owner's language code list; an out-of-range position throws inside the
    * try and skips every update.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         VoiceSettingsDialog.setSelectedLanguage(this.outer, (String)VoiceSettingsDialog.getLanguageCodes(this.outer).get(position));
         MyApp.settings.setTtsLanguage(VoiceSettingsDialog.getSelectedLanguage(this.outer));
         // Fall back to the default language when nothing was stored
         if (MyApp.settings.getTtsLanguage().isEmpty()) {
            MyApp.settings.setTtsLanguage(MyApp.settings.getDefaultTtsLanguage());
         }

         // Saved only after the empty-value fallback, so the stored value is the one actually
         // used.
         MyApp.settings.save(this.activity);
         this.outer.updateLanguageLabel(this.activity, this.textView);
      } catch (Exception e) {
      }

      // Outside the try, so the listener is notified even when the update failed, in which case it
      // receives whatever language the owner held before.
      if (VoiceSettingsDialog.getListener(this.outer) != null) {
         VoiceSettingsDialog.getListener(this.outer).onLanguageSet(VoiceSettingsDialog.getSelectedLanguage(this.outer));
      }

      // Returns true in every case.
      return true;
   }
}
