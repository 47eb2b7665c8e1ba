/*
 * Forwards the closing of a DisplaySettingsDialog2 to the onClose of the listener held by the
 * owning VoiceSettingsDialog, the same route CloseCallbackA takes for picker detaching.
 */
package com.alvario.easyview.dialog;

class CloseCallbackB extends DisplaySettingsDialog2.Listener {
   final VoiceSettingsDialog outer;

   CloseCallbackB(VoiceSettingsDialog outer) {
      super();
      this.outer = outer;
   }

   /**
    * Does nothing when the owner has no listener, and discards any exception thrown by onClose, so
    * closing never fails here.
    */
   @Override
   public void onSettingsClosed() {
      try {
         if (VoiceSettingsDialog.getListener(this.outer) != null) {
            VoiceSettingsDialog.getListener(this.outer).onClose();
         }
      } catch (Exception e) {
      }

   }
}
