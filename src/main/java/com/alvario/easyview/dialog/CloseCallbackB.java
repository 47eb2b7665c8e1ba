package com.alvario.easyview.dialog;

class CloseCallbackB extends ConfirmDialog.ConfirmCallback {
   final VoiceSettingsDialog outer;

   CloseCallbackB(VoiceSettingsDialog outer) {
      super();
      this.outer = outer;
   }

   @Override
   public void onConfirm() {
      try {
         // Confirming only reports the close. A missing or failing listener is ignored.
         if (VoiceSettingsDialog.getListener(this.outer) != null) {
            VoiceSettingsDialog.getListener(this.outer).onClosed();
         }
      } catch (Exception e) {
      }

   }
}
