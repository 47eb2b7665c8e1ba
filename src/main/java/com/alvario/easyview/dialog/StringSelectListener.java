/*
 * Saves the locale code that the chosen position picks from a list supplied at construction, shows
 * its localized language name and notifies the VoiceSettingsDialog listener.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.util.List;

import app.remote.ViewUtils;

class StringSelectListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   /**
    * Holds the selectable codes in display order; a position is an index into this list.
    */
   final List items;

   final AppCompatActivity activity;

   final TextView textView;

   StringSelectListener(VoiceSettingsDialog outer, List items, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.items = items;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * An out-of-range position or a non-String element throws inside the try, so nothing is saved.
    * Always returns false.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         String code = (String)this.items.get(position);
         MyApp.settings.setLocaleCode(code);
         MyApp.settings.save(this.activity);
         String label = VoiceSettingsDialog.localizedLanguageName(this.activity, code);
         ViewUtils.setText(this.textView, label);
         VoiceSettingsDialog.getListener(this.outer).onLocaleCodeChanged(code);
      } catch (Exception e) {
      }

      return false;
   }
}
