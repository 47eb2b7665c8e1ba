/*
 * Lets the user assign a page action to each cell of a 3 by 3 tap grid for one gesture type and
 * colour mode, and set the scroll speed. Each grid button shows the action stored in settings for
 * its cell. A tap opens the list of actions, and GestureSelectListener saves the chosen one and
 * relabels the button. The speed buttons open a picker that saves the new speed. The bottom OK
 * button reports to the listener and then closes the dialog.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;
import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.ScrollSpeed;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class GestureDialog extends BaseDialog2 {
   
   /**
    * labelRes holds the button's view id for findViewById. option caches the action currently
    * shown on that button.
    */
   static class ButtonCell {
      final int labelRes;
      PageAction option;
      
      ButtonCell (int labelRes) {
         this.labelRes = labelRes;
      }
   }
   private static final ThemeStyle theme = ThemeStyle.AUTO_FULL;
   private final ActionListener listener;
   
   
   public static abstract class ActionListener {
      public abstract void onResult(GestureDialog dialog);
   }
   
   
   public GestureDialog (final AppCompatActivity activity, boolean landscape, ColorMode colorMode, TapType gesture, ActionListener listener) {
      super(activity, R.layout.popup_gestures3, 2131297337, theme, true, true);
      
      this.listener = listener;
      
      final View ripple = this.getContentView().findViewById(R.id.image_ripple);
      // The ripple image is shown only for long presses, and only when the tap-type label exists.
      // A single tap keeps the label's layout text.
      boolean longPress = gesture == TapType.LONG_PRESS;
      TextView label = (TextView) this.getContentView().findViewById(R.id.text_taptype);
      if (label != null) {
         ViewUtils.setVisible(ripple, longPress);
         if (gesture == TapType.SINGLE_TAP) {
         } else {
            ViewUtils.setTextResource(label, gesture == TapType.DOUBLE_TAP ? R.string.trans_doubletap_label : R.string.trans_longpress_label);
         }
      }
      
      // The outer index is the row and the inner index the column, so gestureMatrix[0][1] is the
      // btn_g13 cell.
      ButtonCell[][] gestureMatrix = {
            {new ButtonCell(R.id.btn_g03), new ButtonCell(R.id.btn_g13), new ButtonCell(R.id.btn_g23)},
            {new ButtonCell(R.id.btn_g02), new ButtonCell(R.id.btn_g12), new ButtonCell(R.id.btn_g22)},
            {new ButtonCell(R.id.btn_g01), new ButtonCell(R.id.btn_g11), new ButtonCell(R.id.btn_g21)}
      };
      
      for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
               Button button = this.getContentView().findViewById(gestureMatrix[x][y].labelRes);
               if (button != null) {
                  // Settings take the column before the row. For btn_g13, with x = 0 and y = 1,
                  // this reads getTapAction(colorMode, gesture, 1, 0).
                  gestureMatrix[x][y].option = MyApp.settings.getTapAction(colorMode, gesture, y, x);
                  showCellLabel(button, gestureMatrix[x][y].option);
                  button.setEnabled(true);

                  // Copied into finals for the lambda and passed on as column then row, matching
                  // the order used for getTapAction.
                  final int col = y;
                  final int row = x;
                  android.view.View.OnClickListener cellListener = (view) -> {
                     onCellClick(colorMode, gesture, col, row, activity, gestureMatrix, button, view);
                  };

                  button.setOnClickListener(cellListener);
               }
            }
      }
      
      TextView btnSpeedLeft = this.getContentView().findViewById(R.id.btn_speed_left);
      TextView btnSpeedRight = this.getContentView().findViewById(R.id.btn_speed_right);
      // The right speed button shows the title at the current speed's index in the speed titles
      // array.
      ViewUtils.setArrayText(activity, btnSpeedRight, R.array.speed_titles, MyApp.settings.getScrollSpeed().getIndex());
      
      if (btnSpeedLeft != null) {
         // Both speed buttons open the same picker, and it always relabels the right button.
         btnSpeedLeft.setOnClickListener((v) -> { onLeftClick(btnSpeedRight, v); });
      }
      if (btnSpeedRight != null) {
         btnSpeedRight.setOnClickListener((v) -> { onRightClick(btnSpeedRight, v); });
      }
      View okButton1 = this.getContentView().findViewById(R.id.btn_ok_bottom);
      if (okButton1 != null) {
         okButton1.setOnClickListener((v) -> { onOkClick(v); });
      }
      
      // In dark mode, the OK button and the child texts of the main body get fixed light colours.
      if (MyApp.settings.isDarkMode(activity)) {
         try {
            ViewUtils.setTextColor(okButton1, 0xFFFFFFFF);
            View mainBody = this.getContentView().findViewById(2131297227);
            ViewUtils.setChildTextColors((ViewGroup) mainBody, 0xFFCCCCCC);
         } catch (Exception ex) {}
      }
      
      show();
      this.rebuild();
      this.getDialogInstance().setOnShowListener((d) -> {
         onShown(activity, d);
      });
      
      this.addLifecycle(new EasyDialog.DialogCallback() {

         @Override
         public void onDismiss () {
            // nothing
         }

         // Stretches the content and the inner body to at least the full visible frame, so the
         // dialog fills the screen area left by system bars.
         @Override
         public void onShow () {
            try {
               Window window = GestureDialog.this.getDialogInstance().getWindow();
               if (window != null) {
                  Rect visibleArea = new Rect();
                  window.getDecorView().getWindowVisibleDisplayFrame(visibleArea);
                  getContentView().setMinimumWidth(visibleArea.width());
                  getContentView().setMinimumHeight(visibleArea.height());
                  LinearLayout body = (LinearLayout) getContentView().findViewById(2131297228);
                  if (body != null) {
                     body.setMinimumWidth(visibleArea.width());
                     body.setMinimumHeight(visibleArea.height());
                  }
               }
            } catch (Exception ex) {}
         }
         
      });
   }

   /**
    * Package-level bridges, because GestureSelectListener lives in its own class and cannot call
    * the private methods.
    */
   static void handleCellClick (GestureDialog dialog, ColorMode colorMode, TapType gesture, int x, int y, AppCompatActivity activity, ButtonCell[][] gestureMatrix, Button button, android.view.View view) {
      dialog.onCellClick(colorMode, gesture, x, y, activity, gestureMatrix, button, view);
   }

   static void updateCell (GestureDialog dialog, Button button, PageAction option) {
      dialog.showCellLabel(button, option);
   }

   /**
    * Each tap builds a fresh listener carrying that cell's coordinates and button, so no shared
    * state records which cell is being edited.
    */
   private void onCellClick (ColorMode colorMode, TapType gesture, int x, int y, AppCompatActivity activity, ButtonCell[][] gestureMatrix, Button button, android.view.View view) {
      ViewUtils.showArrayMenu(view, R.array.reading_actions_titles, new GestureSelectListener(this, colorMode, gesture, x, y, activity, gestureMatrix, button));
   }
   
   private void onLeftClick (TextView btnSpeedRight, android.view.View view) {
      showPicker(btnSpeedRight);
   }
   
   private void onRightClick (TextView btnSpeedRight, android.view.View view) {
      showPicker(btnSpeedRight);
   }
   
   /**
    * The finally block closes the dialog even when the listener throws.
    */
   private void onOkClick (android.view.View view) {
      try {
         if (this.listener != null) {
            this.listener.onResult(this);
         }
      }
      catch (Exception ex) {}
      finally {
         handleClose();
      }
   }

   /**
    * In dark mode, showIn is applied to the dialog window's root view.
    */
   private void onShown (AppCompatActivity activity, DialogInterface d) {
      if (MyApp.settings.isDarkMode(activity)) {
         try {
            showIn(activity, (ViewGroup) this.getDialogInstance().getWindow().getDecorView().getRootView());
         } catch (Exception ex) {}
      }
   }

   /**
    * The title is the entry at the action's code in the actions array, and the part in brackets
    * moves to a second line. For example, "Next page (fast)" becomes "Next page\n(fast)". A null
    * action or a missing entry is swallowed, leaving the old text.
    */
   private void showCellLabel (Button button, PageAction option) {
      try {
         String title = ViewUtils.getArrayItem(button.getContext(), R.array.reading_actions_titles, option.getCode());
         title = title.replace(" (", "\n(");
         ViewUtils.setText(button, title);
      } catch (Exception ex) {}
   }

   
   /**
    * A selection saves the speed from its list index, then reads the speed back to relabel the
    * right button. It returns true whether or not saving succeeded.
    */
   public void showPicker (android.view.View view) {
      try {
         ViewUtils.showListMenu(view, ViewUtils.getArrayList(this.getActivity(), R.array.speed_titles), new ViewUtils.SelectionCallback() {
            @Override
            public boolean onSelected (int item) {
               try {
                  MyApp.settings.setScrollSpeed(ScrollSpeed.fromIndex(item));
                  MyApp.settings.save(getActivity());
                  TextView btnSpeedRight = (TextView) getContentView().findViewById(R.id.btn_speed_right);
                  ViewUtils.setArrayText(GestureDialog.this.getActivity(), btnSpeedRight, R.array.speed_titles, MyApp.settings.getScrollSpeed().getIndex());
               } catch (Exception ex) {}
               return true;
           }
         });
      } catch (Exception ex) {}
   }
   
}
