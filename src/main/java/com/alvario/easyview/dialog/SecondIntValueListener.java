/*
 * Works the same way as IntValueListener but reads a different string array and writes the option
 * value instead of the delay: a position becomes a number, which is saved, shown and passed to the
 * VoiceSettingsDialog listener.
 */
package com.alvario.easyview.dialog;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class SecondIntValueListener extends ViewUtils.SelectionCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   SecondIntValueListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   /**
    * Returns false whether or not the steps succeed.
    */
   @Override
   public boolean onSelected(int position) {
      try {
         String valueText = "0";
         int value = 0;

         // A position of 0 keeps the text "0"; a failed lookup, extraction or parse leaves value
         // at 0, which is then saved.
         try {
            if (position > 0) {
               valueText = ViewUtils.getArrayItem(this.outer.getContentView().getContext(), 2130903124, position);
            }

            value = Integer.parseInt(ViewUtils.extractNumber(valueText));
         } catch (Exception e) {
         }

         MyApp.settings.setOptionValue(value);
         MyApp.settings.save(this.activity);
         // The label shows the option value read back from settings rather than the parsed local.
         VoiceSettingsDialog.showOption(this.activity, this.textView, MyApp.settings.getOptionValue());
         VoiceSettingsDialog.getListener(this.outer).onOptionValueChanged(null, this.textView, value);
      } catch (Exception e) {
      }

      return false;
   }
}
