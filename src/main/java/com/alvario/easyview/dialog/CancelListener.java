/*
 * Hides the soft keyboard whenever a TextTemplateDialog asks whether it may close, then leaves the
 * decision to the base StateListener.
 */
package com.alvario.easyview.dialog;

class CancelListener extends TextTemplateDialog.StateListener {
   final VoiceSettingsDialog outer;

   CancelListener(VoiceSettingsDialog outer) {
      super();
      this.outer = outer;
   }

   /**
    * The keyboard is hidden before the base check runs, so it goes away even when the base class
    * refuses the dismissal.
    */
   @Override
   public boolean canDismiss(TextTemplateDialog dialog) {
      dialog.getBuilder().dismissKeyboard();
      return super.canDismiss(dialog);
   }
}
