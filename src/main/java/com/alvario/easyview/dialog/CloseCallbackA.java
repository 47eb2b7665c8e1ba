/*
 * Turns the detaching of a PickerDialog into an onClose call on the listener held by the owning
 * VoiceSettingsDialog.
 */
package com.alvario.easyview.dialog;

class CloseCallbackA extends PickerDialog.PickerCallback {
   final VoiceSettingsDialog outer;

   CloseCallbackA(VoiceSettingsDialog outer) {
      super();
      this.outer = outer;
   }

   /**
    * getListener is read twice, once for the check and once for the call; an exception thrown by
    * onClose is swallowed.
    */
   @Override
   public void onDetached() {
      try {
         if (VoiceSettingsDialog.getListener(this.outer) != null) {
            VoiceSettingsDialog.getListener(this.outer).onClose();
         }
      } catch (Exception e) {
      }

   }
}
