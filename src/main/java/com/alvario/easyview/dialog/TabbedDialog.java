/*
 * Builds a two-tab settings dialog. A SettingsPanel3 is bound to the content view, and a
 * TabSwitcher gets the flexible segment as its first, selected page and the fixed segment as its
 * second. Right after construction, and again on each show, the tab is reselected through
 * selectTabAsync and the panel refreshes all its values. The system UI is also refreshed on show.
 */
package com.alvario.easyview.dialog;

import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.remote.ViewUtils;
import app.settings.SettingsPanel3;
import app.viewer.TabSwitcher;

public class TabbedDialog extends TaskBaseDialog {
   
   public TabbedDialog (AppCompatActivity activity, boolean applyStatusBar, SettingsPanel3.Listener panelListener) {
      super(activity, R.layout.dialog_tabbed, true);
      
      // Created before the tabs are attached, so the panel is bound to the content view before any
      // refresh call.
      final SettingsPanel3 settingsPanel = new SettingsPanel3(activity, applyStatusBar, this.contentView, panelListener);
      setupWindow(activity);
      final TabSwitcher tabSwitcher = new TabSwitcher();
      tabSwitcher.attachTabLayout((TabLayout) this.contentView.findViewById(R.id.tabLayout));   
      tabSwitcher.addPageAndSelect((ViewGroup) this.contentView.findViewById(R.id.flexible_segment), true);
      tabSwitcher.addPage((ViewGroup) this.contentView.findViewById(R.id.fixed_segment));
      
      // The two try blocks are separate, so a failure while refreshing the system UI does not skip
      // the tab selection and panel refresh.
      this.setDialogListener(new BaseDialog.DialogCallback() {
         @Override
         public void onShown() {
            try {
               Rect visibleArea = new Rect();
               TabbedDialog.this.dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleArea);
               ViewUtils.updateSystemUi(activity);
            } catch (Exception ex) {}
            try {
               tabSwitcher.selectTabAsync(activity, -1);
               settingsPanel.refreshAll(activity);
            } catch (Exception ex) {}
         }
      });
      
      // The same refresh runs once at construction as well, so the panel holds current values
      // before the first show.
      try {
         tabSwitcher.selectTabAsync(activity, -1);
         settingsPanel.refreshAll(activity);
      } catch (Exception ex) {}

   }
}
