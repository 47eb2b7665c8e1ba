/*
 * Asks for one line of text in a dialog and reports exactly one of confirm or cancel to the
 * listener. When defaultText parses as a BookEntry, the box shows the display name of its first
 * segment, and otherwise it shows defaultText as is. OK confirms with the trimmed text, or cancels
 * when it is empty. Cancel reports a cancel. resultSent stops the dismiss that follows either
 * button from reporting a second cancel. It is reset on each show, so a reshown dialog reports
 * again.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import com.alvario.easyview.R;
import app.theme.ThemeStyle;
import app.remote.ViewUtils;

public class InputDialog2 extends BaseDialog2 {
   
   private static final ThemeStyle theme = ThemeStyle.DARK;
   private final InputResultListener listener;
   /**
    * Set by either button before the dismiss runs, and cleared on show.
    */
   private boolean resultSent = false;
   /**
    * Stays empty unless defaultText parses as a BookEntry.
    */
   public String text = "";
   public String defaultText = "";
   private EditText input = null;
   
   public abstract static class InputResultListener {
      public abstract void onConfirmed(InputDialog2 dialog, String text);
      public abstract void onCancelled(InputDialog2 dialog);
   }

   public InputDialog2 (final AppCompatActivity activity, String defaultText, InputResultListener listener) {
      super(activity, R.layout.dialog_inputbox2, 0, theme, true);
      getBuilder().adjustResizeInput = true;
      this.listener = listener;
      
      final InputDialog2 dialog = this;
      this.defaultText = defaultText;
      BookEntry entry = BookEntry.parse(defaultText);
      if (entry != null) {
         this.text = ViewUtils.toDisplayName(entry.getFirstSegment());
      }
      
      this.input = (EditText) getContentView().findViewById(R.id.txt_value);
      // The parsed display name wins over the raw default text when parsing succeeds.
      if (this.input != null) { this.input.setText(entry != null ? this.text : defaultText); }
      try { if (this.input != null) { this.input.requestFocus(); } } catch (Exception ex) {}
      
      setPositiveButton(android.R.string.ok, (di, i) -> { dialog.onOkClick(di, i); })
            .setNegativeButton(android.R.string.cancel, (di, i) -> { dialog.onCancelClick(di, i); })
            .setOnDismissListener((di) -> { dialog.onDismiss(di); })
            .build();
      this.rebuild();
      this.addLifecycle(new EasyDialog.DialogCallback() {
         @Override
         public void onShow() {
            // Cleared on show so that a dialog shown again can report a dismiss as a cancel.
            dialog.resultSent = false;
            try {
               if (getInput(dialog) != null) {
                  getContentView().setFocusable(true);
                  getBuilder().getDialog().getWindow().setLocalFocus(true, true);
                  // Selects the seeded text on focus, so typing replaces it instead of appending.
                  getInput(dialog).setSelectAllOnFocus(true);
                  getInput(dialog).requestFocus();
               }
            } catch (Exception ex) {}
         }
         @Override
         public void onDismiss() {
            try {
               ViewUtils.hideKeyboard(getActivity());
            } catch (Exception ex) {}
         }
      });
   }
   
   private static EditText getInput (InputDialog2 dialog) { return dialog.input; }
   
   // LISTENER EVENTS
   
   private void onOkClick (DialogInterface di, int v) {
      this.resultSent = true;
      try {
         if (this.listener != null) {
            String text = this.getInputText();
            // Text of only spaces trims to "", so OK then reports onCancelled rather than an empty
            // confirm.
            if (text != null && !text.isEmpty()) {
               this.listener.onConfirmed(this, text);
            }
            else {
               this.listener.onCancelled(this);
            }
         }
      } catch (Exception ex) {}
   }
   
   private void onCancelClick (DialogInterface di, int v) {
      this.resultSent = true;
      try {
         if (this.listener != null) {
            this.listener.onCancelled(this);
         }
      } catch (Exception ex) {}
   }
   
   /**
    * A dismiss with a listener reports onCancelled only when no button has already reported a
    * result.
    */
   private void onDismiss (DialogInterface di) {
      try {
         if (this.listener != null && !this.resultSent) {
            this.listener.onCancelled(this);
         }
      } catch (Exception ex) {}
   }
   
   
   /**
    * Looks the box up again and trims its text. defaultText, unparsed, is returned only when the
    * view is missing or reading it throws.
    */
   public String getInputText () {
      try {
         EditText input = (EditText) this.getContentView().findViewById(R.id.txt_value);
         if (input != null) {
            return input.getText().toString().trim();
         }
      }
      catch (Exception ex) {}
      return this.defaultText;
   }
   
}
