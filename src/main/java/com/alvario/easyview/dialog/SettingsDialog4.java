/*
 * Builds the viewer settings dialog from six settings panels, each bound to its own container view
 * and listener, and saves settings on every dismiss. The panels are refreshed once at construction
 * and again on each show. On show, the tab switcher gets its three pages only the first time, then
 * the tab index shared by all instances is restored; a light theme restyles the root, tab bar and
 * pages; and the OK, font and color buttons get handlers. Font and color buttons only send app
 * messages, leaving the actual change to whoever handles them.
 */
package com.alvario.easyview.dialog;

import app.settings.BackgroundSettingsPanel;
import app.settings.SettingsPanel;
import app.settings.SettingsPanel3;
import app.settings.SettingsPanel4;
import app.settings.TextViewSettingsPage;
import app.settings.ToggleSettingsPanel;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import app.viewer.TabSwitcher;

import app.remote.ViewUtils;

import app.settings3.AppMessage;

import java.util.List;

public class SettingsDialog4 extends TaskBaseDialog {

    //생성자
    public SettingsDialog4(final AppCompatActivity activity, final boolean isDefaultColor, final Action action, SettingsPanel3.Listener panel3Listener, final TextViewSettingsPage.TextLayoutListener ttsInfo, final BackgroundSettingsPanel.ColorListener colorListener, final ToggleSettingsPanel.ToggleListener toggleListener, final SettingsPanel.SettingsListener settingsListener, final SettingsPanel4.Callback callback4) {
        super(activity, R.layout.setting_root_layout_viewer, true);

        // Each panel is tied to its layout container here and captured by onShown for later
        // refreshes.
        final SettingsPanel3 panel3 = new SettingsPanel3(activity, isDefaultColor, (ViewGroup) contentView.findViewById(R.id.content_setting_general), panel3Listener);
        final TextViewSettingsPage panel4 = new TextViewSettingsPage(activity, isDefaultColor, (ViewGroup) contentView.findViewById(R.id.content_setting_text_view), ttsInfo);
        final BackgroundSettingsPanel panel5 = new BackgroundSettingsPanel(activity, isDefaultColor, (ViewGroup) contentView.findViewById(R.id.content_setting_background), colorListener);
        final ToggleSettingsPanel panel6 = new ToggleSettingsPanel(activity, isDefaultColor, (ViewGroup) contentView.findViewById(R.id.content_setting_options), toggleListener);
        final SettingsPanel panel7 = new SettingsPanel(activity, isDefaultColor, (ViewGroup)contentView.findViewById(R.id.content_setting_advanced), settingsListener);
        final SettingsPanel4 panel8 = new SettingsPanel4(activity, isDefaultColor, (ViewGroup) contentView.findViewById(R.id.content_setting_task), callback4);

        setupWindow(activity);
        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onDismissed() {
                super.onDismissed();
                // Settings are saved on every dismissal, whether or not anything changed.
                MyApp.settings.saveSettings(activity);
            }
            @Override
            public void onShown() {
                // The tab layout is reattached on every show, but pages and the select listener
                // are added only while the switcher is empty, so repeated shows do not duplicate
                // pages.
                tabController.attachTabLayout((TabLayout)contentView.findViewById(R.id.tabLayout));
                if(tabController.isEmpty()) {
                    tabController.addPage((ViewGroup) contentView.findViewById(R.id.content_setting_general));
                    tabController.addPage((ViewGroup)contentView.findViewById(R.id.layout_setting_scroll_view));
                    tabController.addPage((ViewGroup)contentView.findViewById(R.id.layout_setting_scroll_etc));
                    tabController.selectListener = new TabSwitcher.TabSelectListener() {
                        @Override
                        public void onTabSelected(int tabId) {
                            // tabIndex is static, so the last chosen tab carries over to the next
                            // instance in the same process.
                            tabIndex = tabId;
                        }
                    };
                }
                // Restores the remembered tab; before any selection the index is -1.
                tabController.selectTabAsync(activity, tabIndex);

                try {
                    //라이트 테마인 경우, 설정 창의 일부 디자인 변경
                    if(MyApp.settings.isLightTheme(activity)) {
                        BaseDialog2.attachTo(activity, (ViewGroup)contentView.findViewById(R.id.layout_setting_root_view_parent), true, true);
                        ViewUtils.setAlpha(contentView.findViewById(R.id.layout_setting_root_view_parent), 1.0f);
                        ViewUtils.setBackgroundColor(contentView.findViewById(R.id.layout_setting_root_view_parent), Color.parseColor("#FFFFFF"));
                        ViewUtils.setTextColor(contentView.findViewById(R.id.state_ok), Color.BLACK);
                        ViewUtils.setBackgroundResource(contentView.findViewById(R.id.state_ok), R.drawable.shape_rect_setting_panel);
                        ViewUtils.setBackgroundColor(contentView.findViewById(R.id.layout_setting_root_view_tab), Color.parseColor("#FFFFFF"));
                        // Every page gets a white background and a black title; pages other than
                        // the scroll_main view also go through BaseDialog2.attachTo.
                        for(ViewGroup scrollViewParent : (List<ViewGroup>) tabController.getPages()) {
                            ViewUtils.setBackgroundColor(scrollViewParent, Color.parseColor("#FFFFFF"));
                            if(scrollViewParent != contentView.findViewById(R.id.layout_setting_scroll_main)) {
                                BaseDialog2.attachTo(activity, scrollViewParent, true, true);
                            }
                            ViewUtils.setTextColor(scrollViewParent.findViewById(R.id.setting_panel_title_text), Color.BLACK);
                            ViewUtils.setBackgroundResource(scrollViewParent.findViewById(R.id.setting_panel_title_layout), R.drawable.shape_rect_setting_panel);
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    final TextView okBtn = contentView.findViewById(R.id.state_ok);
                    if(okBtn != null) {
                        // A null action is ignored, and exceptions thrown by the action are
                        // swallowed.
                        okBtn.setOnClickListener(view -> runAction(action, view));
                    }
                } catch (Exception e) {
                }
                try {
                    // Font buttons are wired only when the text options panel exists; a separate
                    // try block from the color wiring keeps one failure from skipping the other.
                    final View accessoryPanel = contentView.findViewById(R.id.content_setting_text_options);
                    if(accessoryPanel != null) {
                        final View fontButton = contentView.findViewById(R.id.state_set_text_view_font);
                        final View fontButton2 = contentView.findViewById(R.id.state_set_text_view_font2);
                        if(fontButton != null) {
                            fontButton.setOnClickListener(view -> onFontClickFirst(view));
                        }
                        if(fontButton2 != null) {
                            fontButton2.setOnClickListener(view -> onFontClickSecond(view));
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    final View accessoryPanel = contentView.findViewById(R.id.content_setting_text_options);
                    if(accessoryPanel != null) {
                        final View colorButton = contentView.findViewById(R.id.state_set_text_view_color);
                        final View colorButton2 = contentView.findViewById(R.id.state_set_text_view_color2);
                        if(colorButton != null) {
                            colorButton.setOnClickListener(view -> onColorClickFirst(view));
                        }
                        if(colorButton2 != null) {
                            colorButton2.setOnClickListener(view -> onColorClickSecond(view));
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // Refreshed again on each show, on top of the construction-time refresh.
                    panel3.refreshAll(activity);
                    panel4.refreshAll(activity);
                    panel5.refreshAll(activity);
                    panel6.refreshAll(activity);
                    panel7.refreshAll(activity);
                    panel8.refreshAll(activity);
                } catch (Exception e) {
                }
            }
            // Both font buttons send the same message, as do both color buttons below.
            private void onFontClickFirst(View view) {
                MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_FONT.getValue());
            }
            private void onFontClickSecond(View view) {
                MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_FONT.getValue());
            }
            private void onColorClickFirst(View view) {
                MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_COLOR.getValue());
            }
            private void onColorClickSecond(View view) {
                MyApp.settings.sendMessage(AppMessage.WM_VIEW_OPTION_TEXT_COLOR.getValue());
            }
            private void runAction(Action action, View view) {
                if(action != null) {
                    try {
                        action.run();
                    } catch (Exception e) {
                    }
                }
            }
        });

        try {
            // Initial refresh of all six panels at construction, before the dialog is first shown.
            panel3.refreshAll(activity);
            panel4.refreshAll(activity);
            panel5.refreshAll(activity);
            panel6.refreshAll(activity);
            panel7.refreshAll(activity);
            panel8.refreshAll(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Shared by all instances; stays -1 until a tab is selected.
     */
    private static int tabIndex = -1;
    /**
     * Owned per dialog; its pages are filled on first show.
     */
    private final TabSwitcher tabController = new TabSwitcher();
}
