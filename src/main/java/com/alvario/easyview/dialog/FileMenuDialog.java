/*
 * Builds a menu dialog with an automatic-level switch, a second flag switch and a 0–100 level bar,
 * each bound to MyApp.settings. Every control change is written to settings and saved at once, and
 * level changes are also applied and reported through StatusToast. Tapping the options group
 * closes the dialog. When the plain style is enabled, initDialogWithColor restyles every view
 * under the options group before returning.
 */
package com.alvario.easyview.dialog;

import app.settings.StatusToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.remote.ViewUtils;

public class FileMenuDialog extends MenuCallbacks {
   /**
    * Static, so each new instance resets it to 10 for all code reading it.
    */
   public static int defaultMax;

   public ViewGroup optionsGroup = null;

   public ViewGroup infoGroup = null;

   /**
    * The layout id and callbacks go to MenuCallbacks before initDialog runs.
    */
   public FileMenuDialog(AppCompatActivity activity, MenuCallbackAdapter callbacks) {
      super(activity, 2131493080, callbacks);
      defaultMax = 10;
      this.initDialog(activity);
   }

   private static void dismissOnTap(View view) {
   }

   /**
    * The dialog instance may be absent, so it is checked first; the keyboard is dismissed either
    * way, and any failure is swallowed.
    */
   private void dismissDialog(View view) {
      try {
         if (this.getDialogInstance() != null) {
            this.getDialogInstance().dismiss();
         }

         this.getBuilder().dismissKeyboard();
      } catch (Exception e) {
      }

   }

   /**
    * Stores the switch state, saves, then applies the level and shows the sync status, so the
    * applied level reflects the just-saved setting.
    */
   private static void applySwitchSetting(AppCompatActivity activity, SwitchCompat autoSwitch, View view) {
      MyApp.settings.setLevelAuto(activity, autoSwitch.isChecked());
      MyApp.settings.save(activity);
      MyApp.settings.applyLevel(activity);
      StatusToast.showSyncState(activity, null, null, null);
   }

   /**
    * Only stores and saves the flag; unlike the auto switch it triggers no level update or toast.
    */
   private static void setSwitchFlag(SwitchCompat flagSwitch, AppCompatActivity activity, View view) {
      MyApp.settings.setSwitchFlag(flagSwitch.isChecked());
      MyApp.settings.save(activity);
   }

   /**
    * Control wiring and plain styling sit in separate try blocks, so a failure while finding or
    * wiring views does not stop the styling pass.
    */
   @Override
   public void initDialogWithColor(AppCompatActivity activity, String color) {
      try {
         super.initDialogWithColor(activity, color);
         this.bindControls(activity);
         View.OnClickListener infoClickListener = (View.OnClickListener)(view) -> dismissOnTap(view);
         // self lets the lambda call the private dismissDialog on this instance.
         FileMenuDialog self = this;
         View.OnClickListener closeClickListener = (View.OnClickListener)(view) -> self.dismissDialog(view);
         this.optionsGroup = (ViewGroup)this.getContentView().findViewById(2131297314);
         if (this.optionsGroup != null) {
            this.optionsGroup.setOnClickListener(closeClickListener);
         }

         this.infoGroup = (ViewGroup)this.getContentView().findViewById(2131297445);
         if (this.infoGroup != null) {
            this.infoGroup.setOnClickListener(infoClickListener);
         }
      } catch (Exception e) {
      }

      // The final styling calls run only after the iterator is exhausted, so every collected view
      // is tinted or recolored before the groups' backgrounds and alpha change.
      try {
         if (MyApp.settings.isPlainStyle(activity)) {
            List views = new ArrayList();
            ViewUtils.collectViews(views, this.optionsGroup);
            Iterator iterator = views.iterator();

            // Both loops end only at the return, once every collected view has been styled.
            while(true) {
               while(true) {
                  if (!iterator.hasNext()) {
                     ViewUtils.setViewAlpha(this.optionsGroup, 1.0F);
                     ViewUtils.setBackgroundColor(this.getContentView(), 0);
                     ViewUtils.setBackgroundColor(this.optionsGroup, 0);
                     ViewUtils.setBackgroundResource(this.infoGroup, 2131230937);
                     return;
                  }

                  View view = (View)iterator.next();
                  // Only ImageViews are tinted; every view, images included, gets the text color
                  // call.
                  if (view instanceof ImageView) {
                     ViewUtils.setTinted((ImageView)view, true);
                  }

                  ViewUtils.setTextColor(view, -16777216);
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Each control is looked up by id and wired only if found, so a layout lacking one of them
    * still binds the rest.
    */
   protected void bindControls(AppCompatActivity activity) {
      try {
         SwitchCompat autoSwitch = (SwitchCompat)this.getContentView().findViewById(2131296832);
         SwitchCompat flagSwitch = (SwitchCompat)this.getContentView().findViewById(2131296833);
         AppCompatSeekBar levelBar = (AppCompatSeekBar)this.getContentView().findViewById(2131297768);
         if (autoSwitch != null) {
            autoSwitch.setChecked(MyApp.settings.isLevelAuto());
            autoSwitch.setOnClickListener((view) -> applySwitchSetting(activity, autoSwitch, view));
         }

         if (flagSwitch != null) {
            flagSwitch.setChecked(MyApp.settings.isSwitchFlag());
            flagSwitch.setOnClickListener((view) -> setSwitchFlag(flagSwitch, activity, view));
         }

         // Max is set before progress so a stored level up to 100 is not clamped by an older
         // maximum.
         if (levelBar != null) {
            levelBar.setMax(100);
            levelBar.setProgress(MyApp.settings.getLevel(activity));
            levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // setProgress during binding also fires this callback with fromUser false; this
                  // check keeps that initial call from writing settings back.
                  if (fromUser) {
                     try {
                        // Moving the bar by hand turns the automatic mode off
                        MyApp.settings.setLevelAuto(activity, false);
                        MyApp.settings.setLevel(activity, progress);
                        MyApp.settings.save(activity);
                        MyApp.settings.applyLevel(activity);
                        StatusToast.showSyncState(activity, null, null, null);
                        // After a drag to 40, for example, the level is saved as 40, auto mode is
                        // off, and the switch is unchecked here to match.
                        if (autoSwitch != null) {
                           autoSwitch.setChecked(MyApp.settings.isLevelAuto());
                        }
                     } catch (Exception e) {
                     }
                  }

               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
         }
      } catch (Exception e) {
      }

   }
}
