package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

class ColorPickListener extends HexColorDialog.HexInputCallback {
   final VoiceSettingsDialog outer;

   final AppCompatActivity activity;

   final TextView textView;

   ColorPickListener(VoiceSettingsDialog outer, AppCompatActivity activity, TextView textView) {
      super();
      this.outer = outer;
      this.activity = activity;
      this.textView = textView;
   }

   @Override
   public void onColorSelected(HexColorDialog dialog, String colorCode) {
      // The code is saved before it is parsed, so a string Color.parseColor rejects is still
      // stored and reported. Only the background update is skipped.
      MyApp.settings.setColorCode(colorCode);
      MyApp.settings.save(this.activity);

      try {
         ViewUtils.setBackgroundColor(this.textView, Color.parseColor(colorCode));
      } catch (Exception e) {
      }

      VoiceSettingsDialog.getListener(this.outer).onColorCodeChanged(MyApp.settings.getColorCode());
   }
}
