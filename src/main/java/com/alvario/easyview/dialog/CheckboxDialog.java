/*
 * Shows a dialog with three checkboxes and reports their states when OK is pressed. The states
 * live in static fields, so they are shared by every instance in the process. Each dialog starts
 * from the last saved states, and each click writes the new state back at once. OK passes the
 * three stored states to the listener, and Cancel calls its onCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class CheckboxDialog extends BaseDialog2 {

   private static final ThemeStyle theme = ThemeStyle.DARK;
   /**
    * Static, so a box ticked in one dialog stays ticked when the next dialog opens, until the
    * process ends.
    */
   private static boolean firstChecked = false;
   private static boolean secondChecked = false;
   private static boolean thirdChecked = false;
   
   private final CheckResultListener listener;
   
   /**
    * onConfirmed must be implemented, while onCancelled defaults to doing nothing.
    */
   public static abstract class CheckResultListener {
      public abstract boolean onConfirmed(boolean first, boolean second, boolean third);
      public void onCancelled () {}
   }

   public CheckboxDialog (AppCompatActivity activity, CheckResultListener listener) {
      super(activity, R.layout.dialog_checkboxes, 0, theme, true);
      getBuilder().adjustResizeInput = false;
      this.listener = listener;
      
      CheckBox firstCheck = getContentView().findViewById(R.id.checkbox_first);
      CheckBox secondCheck = (CheckBox) getContentView().findViewById(R.id.checkbox_second);
      CheckBox thirdCheck = (CheckBox) getContentView().findViewById(R.id.checkbox_third);

      // Each box is wired only if the layout has its id, and a missing box keeps its static state
      // unchanged.
      if (firstCheck != null) {
         firstCheck.setChecked(firstChecked);
         firstCheck.setOnClickListener((v) -> { onFirstToggled(firstCheck, v); });
      }
      if (secondCheck != null) {
         secondCheck.setChecked(secondChecked);
         secondCheck.setOnClickListener((v) -> { onSecondToggled(secondCheck, v); });
      }
      if (thirdCheck != null) {
         thirdCheck.setChecked(thirdChecked);
         thirdCheck.setOnClickListener((v) -> { onThirdToggled(thirdCheck, v); });
      }
      
      CheckboxDialog self = this;
      setPositiveButton(android.R.string.ok, (d, w) -> { self.onOkClick(d, w); })
            .setNegativeButton(android.R.string.cancel, (d, w) -> { self.onCancelClick(d, w); })
            .build();
      this.rebuild();
      getBuilder().setCallback(new EasyDialog.DialogCallback() {

         @Override
         public void onShow () {
            super.onShow();
         }
         
      });
   }
   
   /**
    * Reads the box after the click has toggled it, so the stored value matches what the user now
    * sees.
    */
   private static void onFirstToggled (CheckBox cb, android.view.View view) {
      firstChecked = cb.isChecked();
   }
   private static void onSecondToggled (CheckBox cb, android.view.View view) {
      secondChecked = cb.isChecked();
   }
   private static void onThirdToggled (CheckBox cb, android.view.View view) {
      thirdChecked = cb.isChecked();
   }
   
   private void onOkClick (DialogInterface d, int i) {
      // Passes the static states rather than reading the views, which is the same thing because
      // every click updates them at once.
      this.listener.onConfirmed(firstChecked, secondChecked, thirdChecked);
   }
   
   private void onCancelClick (DialogInterface d, int i) {
      this.listener.onCancelled();
   }

   
}
