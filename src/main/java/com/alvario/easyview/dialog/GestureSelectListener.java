/*
 * Handles a choice from a grid cell's action menu in GestureDialog. It saves the action for the
 * cell's coordinates and updates the cached option and the button label.
 */
package com.alvario.easyview.dialog;

import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.remote.ViewUtils;
import app.settings3.ColorMode;

import com.alvario.easyview.MyApp;

class GestureSelectListener extends ViewUtils.SelectionCallback {
   final GestureDialog dialog;
   final ColorMode colorMode;
   final TapType gesture;
   final int x;
   final int y;
   final AppCompatActivity activity;
   final GestureDialog.ButtonCell[][] gestureMatrix;
   final Button button;
   GestureSelectListener(GestureDialog dialog, ColorMode colorMode, TapType gesture, int x, int y, AppCompatActivity activity, GestureDialog.ButtonCell[][] gestureMatrix, Button button) {
      super();
      this.dialog = dialog;
      this.colorMode = colorMode;
      this.gesture = gesture;
      this.x = x;
      this.y = y;
      this.activity = activity;
      this.gestureMatrix = gestureMatrix;
      this.button = button;
   }
   @Override
   public boolean onSelected (int item) {
      try {
         PageAction option = PageAction.fromCode(item);
         MyApp.settings.setTapAction(colorMode, gesture, x, y, option);
         MyApp.settings.save(activity);
         gestureMatrix[y][x].option = option;
         GestureDialog.updateCell(dialog, button, option);
      } catch (Exception ex) {}
      return true;
   }
}
