/*
 * Binds the general settings section of a settings screen. Pairs of label and value views open
 * pickers for touch mode, scroll mode, page direction, page turn effect, flip style and list
 * order. Switches toggle the haptic, wake, auto-save, animation, vibration, sound and two-layout
 * flags. Each handler writes to the shared MyApp.settings and saves at once, then either rewrites
 * its value label or calls a SettingsListener hook. refresh re-reads the stored values into the
 * views, and updateTouchMode enables or dims the custom button list depending on whether touch
 * mode is USER_TOUCH.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import font.FontHelper;
import app.reader.options.PageDirection;
import app.reader.options.ScrollMode;
import app.reader.options.TapType;
import app.reader.options.TouchMode;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.ListOrder;
import app.settings3.PageFlipStyle;
import app.settings3.PageTurnEffect;
import app.viewer.ButtonLayoutHelper;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ListDialog2;
import com.alvario.easyview.dialog.SinglePickerDialog;
import com.alvario.easyview.dialog.ThemePaletteDialog;

/**
 * 일반 설정(가로/세로, 일반 터치, 서재 정렬) 패널
 */
public class GeneralSettingsPanel extends BaseSettingsView {

    /** 가로/세로 모드, 일반 및 아이콘 터치, 서재 정렬 설정 변경 이벤트를 전달하는 리스너 */
    public static abstract class SettingsListener extends Host {
        /**
         * Each hook has an empty default body, so a host overrides only the ones it needs.
         */
        public void onAnimationChanged() { }
        public void onHapticChanged() { }
        public void onSoundChanged() { }
        public void onWakeChanged() { }
        public void onVibrationChanged() { }
        public void onAutoSaveChanged() { }
        public void onChanged() { }
    }

    /**
     * Typed copy of the listener also given to the base class; it may be null, and each toggle
     * checks for that before calling it.
     */
    private final SettingsListener listener;

    public GeneralSettingsPanel(AppCompatActivity settingsActivity, boolean isLandscape, ViewGroup container, SettingsListener listener) {
        super(settingsActivity, isLandscape, container, listener);
        this.listener = listener;
        // Handlers are attached once; refresh later only updates view state and never rebinds.
        bindListeners(settingsActivity);
    }

    /**
     * 리스너 등록을 완료합니다.
     *
     * @param settingsActivity 설정 창 액티비티 문맥
     */
    private void bindListeners(final AppCompatActivity settingsActivity) {
        try {
            final TextView lblVerlsTitle = container.findViewById(R.id.btn_verls_selected);
            final TextView valVerlsTitle = container.findViewById(R.id.btn_verls_title);
            // The label and value view of a row share one handler, so tapping either opens the
            // same picker; each is bound only if found in the layout.
            if (lblVerlsTitle != null) {
                lblVerlsTitle.setOnClickListener(this::showTouchModePicker);
            }
            if (valVerlsTitle != null) {
                valVerlsTitle.setOnClickListener(this::showTouchModePicker);
            }

            final TextView lblVerlsTitleClick = container.findViewById(R.id.btn_verls_r_button);
            final TextView valVerlsTitleClick = container.findViewById(R.id.btn_verls_r_selected);
            if (lblVerlsTitleClick != null) {
                // This row opens the single-tap action settings directly instead of a picker.
                lblVerlsTitleClick.setOnClickListener(this::triggerSingleTap);
            }
            if (valVerlsTitleClick != null) {
                valVerlsTitleClick.setOnClickListener(this::triggerSingleTap);
            }

            final TextView lblVerlsKeyPad = container.findViewById(R.id.btn_key_pad);
            final TextView valVerlsKeyPad = container.findViewById(R.id.btn_verls_key_pad);
            if (lblVerlsKeyPad != null) {
                // The clicked view is passed on unchanged as the first argument of
                // ButtonLayoutHelper.showSelectDialog.
                lblVerlsKeyPad.setOnClickListener(v -> showPickerTwo(v));
            }
            if (valVerlsKeyPad != null) {
                valVerlsKeyPad.setOnClickListener(v -> showPickerTwo(v));
            }

            final TextView lblVerlsShow = container.findViewById(R.id.btn_show_pad);
            final TextView valVerlsShow = container.findViewById(R.id.btn_verls_show_pad);
            if (lblVerlsShow != null) {
                // Page direction uses SinglePickerDialog, unlike the other rows, which go through
                // ButtonLayoutHelper.
                lblVerlsShow.setOnClickListener(v -> showPickerOne(v));
            }
            if (valVerlsShow != null) {
                valVerlsShow.setOnClickListener(v -> showPickerOne(v));
            }

            final SwitchCompat switchKey2 = container.findViewById(R.id.switch_haptic);
            if (switchKey2 != null) {
                // Each switch is seeded from its stored flag before its click handler is attached.
                switchKey2.setChecked(MyApp.settings.isHapticEnabled());
                switchKey2.setOnClickListener(v -> onHapticToggle(switchKey2, v));
            }

            final SwitchCompat switchKey3 = container.findViewById(R.id.switch_wake);
            if (switchKey3 != null) {
                switchKey3.setChecked(MyApp.settings.isWakeEnabled());
                switchKey3.setOnClickListener(v -> onWakeToggle(switchKey3, v));
            }

            final SwitchCompat switchKey4 = container.findViewById(R.id.switch_auto_save);
            if (switchKey4 != null) {
                switchKey4.setChecked(MyApp.settings.isAutoSaveEnabled());
                switchKey4.setOnClickListener(v -> onAutoSaveToggle(switchKey4, v));
            }

            final SwitchCompat switchKey5 = container.findViewById(R.id.switch_animation);
            if (switchKey5 != null) {
                switchKey5.setChecked(MyApp.settings.isAnimationEnabled());
                switchKey5.setOnClickListener(v -> onAnimationToggle(switchKey5, v));
            }

            final SwitchCompat switchKey6 = container.findViewById(R.id.switch_k_ch_end);
            if (switchKey6 != null) {
                switchKey6.setOnClickListener(v -> onVibrationToggle(switchKey6, v));
            }

            final SwitchCompat switchKey7 = container.findViewById(R.id.switch_sound);
            if (switchKey7 != null) {
                switchKey7.setChecked(MyApp.settings.isSoundEnabled());
                switchKey7.setOnClickListener(v -> onSoundToggle(switchKey7, v));
            }

            // Page turn effect row, keyed by the effect's index into array_all_anim.
            final TextView lblAnim = container.findViewById(R.id.btn_animation_style);
            final TextView valAnim = container.findViewById(R.id.btn_animation_style_mode);
            if (lblAnim != null) {
                lblAnim.setOnClickListener(v -> showPickerThree(v));
            }
            if (valAnim != null) {
                valAnim.setOnClickListener(v -> showPickerThree(v));
            }

            final TextView lblAnimType = container.findViewById(R.id.btn_animation_type);
            final TextView valAnimType = container.findViewById(R.id.btn_animation_type_mode);
            if (lblAnimType != null) {
                lblAnimType.setOnClickListener(v -> showPickerFour(v));
            }
            if (valAnimType != null) {
                valAnimType.setOnClickListener(v -> showPickerFour(v));
            }

            // List order row; choosing a value also calls FontHelper.applyListOrder after saving.
            final TextView lblSearch = container.findViewById(R.id.btn_key_search);
            final TextView valSearch = container.findViewById(R.id.btn_key_search_mode);
            if (lblSearch != null) {
                lblSearch.setOnClickListener(v -> showPickerFive(v));
            }
            if (valSearch != null) {
                valSearch.setOnClickListener(v -> showPickerFive(v));
            }

            SwitchCompat switchLayout = container.findViewById(R.id.switch_two_layout);
            if (switchLayout != null) {
                switchLayout.setChecked(MyApp.settings.isTwoLayoutEnabled());
                // The two-layout switch goes to onNotificationToggle, which stores and saves the
                // flag.
                switchLayout.setOnClickListener(v -> onNotificationToggle(switchLayout, v));
            }

        } catch (Exception e){
        }
    }

    /**
     * Re-reads the stored values into the views. The array-backed labels take the enum's value,
     * index or code, and the pickers convert chosen positions back with fromValue, fromIndex or
     * fromCode, so these numbers serve as positions in the matching string arrays.
     */
    @Override
    public void refresh(final AppCompatActivity settingsActivity) {
        try {
            // Also sets the touch mode label, so that label is not repeated below.
            updateTouchMode();

            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_verls_key_pad), R.array.key_two, MyApp.settings.getScrollMode().getValue());
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_verls_show_pad), R.array.key_one, MyApp.settings.getPageDirection().getValue());

            SwitchCompat switchKey2 = container.findViewById(R.id.switch_haptic);
            if (switchKey2 != null) {
                switchKey2.setChecked(MyApp.settings.isHapticEnabled());
            }

            SwitchCompat switchKey3 = container.findViewById(R.id.switch_wake);
            if (switchKey3 != null) {
                switchKey3.setChecked(MyApp.settings.isWakeEnabled());
            }

            SwitchCompat switchKey4 = container.findViewById(R.id.switch_auto_save);
            if (switchKey4 != null) {
                switchKey4.setChecked(MyApp.settings.isAutoSaveEnabled());
            }

            SwitchCompat switchKey5 = container.findViewById(R.id.switch_animation);
            if (switchKey5 != null) {
                switchKey5.setChecked(MyApp.settings.isAnimationEnabled());
            }

            SwitchCompat switchKey6 = container.findViewById(R.id.switch_k_ch_end);
            if (switchKey6 != null) {
                switchKey6.setChecked(MyApp.settings.isVibrationEnabled());
            }

            // Example: if getPageTurnEffect().getIndex() is 2, the label shows entry 2 of
            // array_all_anim.
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_animation_style_mode), R.array.array_all_anim, MyApp.settings.getPageTurnEffect().getIndex());
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_animation_type_mode), R.array.array_all_anim_inout, MyApp.settings.getPageFlipStyle().getIndex());
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_key_search_mode), R.array.key_book_filter, MyApp.settings.getListOrder().getCode());

            SwitchCompat switchLayout = container.findViewById(R.id.switch_two_layout);
            if (switchLayout != null) {
                switchLayout.setChecked(MyApp.settings.isTwoLayoutEnabled());
            }

        } catch (Exception e) {
        }
    }

    /**
     * 전체 UI를 새로고침합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    @Override
    public void refreshAll(final AppCompatActivity settingsActivity) {
        // This panel has no theme-specific styling, so a full refresh is the same as refresh.
        this.refresh(settingsActivity);
    }

    /**
     * 터치 모드 표시를 업데이트하고 버튼 설정 목록의 활성/비활성 상태를 반영합니다.
     */
    private void updateTouchMode() {
        try {
            // Touch mode drives both the label text, looked up by code in verls_select, and
            // whether the custom button list can be used.
            final TouchMode mode = MyApp.settings.getTouchMode();
            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_verls_selected), R.array.verls_select, mode.getCode());

            final View listBtnSettingTouch = container.findViewById(R.id.setting_action_button_list);
            if (mode == TouchMode.USER_TOUCH) {
                // 커스텀 터치 모드일 경우: 버튼 설정 리스트 활성화
                ViewUtils.setAlpha(listBtnSettingTouch, 1.0f); // 불투명하게
                ViewUtils.setEnabled(listBtnSettingTouch, true); // 클릭 활성화

                // Each child is set one by one because setEnabled on a parent view does not change
                // its children. Both branches set the parent and every child the same way, so
                // their states never diverge.
                for (View child : ViewUtils.getChildViews(listBtnSettingTouch)) {
                    ViewUtils.setEnabled(child, true); // 하위 버튼 클릭 활성화
                }
            } else {
                // 그 외 터치 모드일 경우: 버튼 설정 리스트 비활성화
                ViewUtils.setAlpha(listBtnSettingTouch, 0.2f); // 투명하게 (비활성 표시)
                ViewUtils.setEnabled(listBtnSettingTouch, false); // 클릭 비활성화

                for (View child : ViewUtils.getChildViews(listBtnSettingTouch)) {
                    ViewUtils.setEnabled(child, false); // 하위 버튼 클릭 비활성화
                }
            }
        } catch (Exception e) {
        }
    }

    public void triggerSingleTap(View view) {
        // Opens touch action settings for ColorMode.TEXT and TapType.SINGLE_TAP with the base
        // class's selected value; showTouchModePicker reuses it after USER_TOUCH is chosen.
        MyApp.settings.openTouchActionSettings(getActivity(), selected, ColorMode.TEXT, TapType.SINGLE_TAP);
    }

    /**
     * Pattern shared by the switch handlers: read the switch's new checked state, store it, save,
     * then fire the matching hook. An exception in any step is swallowed, so a failed save also
     * skips the hook.
     */
    private void onHapticToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setHapticEnabled(button.isChecked());
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onHapticChanged();
            }
        } catch (Exception e){
        }
    }

    private void onWakeToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setWakeEnabled(button.isChecked());
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onWakeChanged();
            }
        } catch (Exception e){
        }
    }

    private void onAutoSaveToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setAutoSaveEnabled(button.isChecked());
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onAutoSaveChanged();
            }
        } catch (Exception e){
        }
    }

    private void onAnimationToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setAnimationEnabled(button.isChecked());
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onAnimationChanged();
            }
        } catch (Exception e){
        }
    }

    private void onVibrationToggle(final SwitchCompat button, final View view) {
        // Same sequence as the other toggles: store, save, then onVibrationChanged.
        MyApp.settings.setVibrationEnabled(button.isChecked());
        MyApp.settings.save(getActivity());

        try {
            if (this.listener != null) {
                this.listener.onVibrationChanged();
            }
        } catch (Exception e) {
        }
    }

    private void onSoundToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setSoundEnabled(button.isChecked());
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onSoundChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores and saves the two-layout flag only; no SettingsListener hook is called.
     */
    private void onNotificationToggle(final SwitchCompat button, final View view) {
        try {
            MyApp.settings.setTwoLayoutEnabled(button.isChecked());
            MyApp.settings.save(getActivity());
        } catch (Exception e) {
        }
    }

    private void showPickerOne(final View view) {
        try {
            // The stored PageDirection value is the preselected position, and the chosen position
            // is turned back into a direction with PageDirection.fromValue.
            new SinglePickerDialog(
                getActivity(),
                selected,
                MyApp.settings.getPageDirection().getValue(),
                new ListDialog2.ListDialogListener() {
                    @Override
                    public boolean onItemChosen(int selectedIndex) {
                        try {
                            final PageDirection direction = PageDirection.fromValue(selectedIndex);
                            MyApp.settings.setPageDirection(direction);
                            MyApp.settings.save(getActivity());

                            // The label is rebuilt from the re-read setting, not from
                            // selectedIndex, so it shows what was actually stored.
                            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_verls_show_pad), R.array.key_one, MyApp.settings.getPageDirection().getValue());

                        } catch (Exception e) {
                        }

                        // Returns true whether or not storing succeeded, whereas the
                        // ButtonLayoutHelper pickers return false on an exception.
                        return true;
                    }
                }
            ).show();
        } catch (Exception e) {
        }
    }

    private void showPickerTwo(final View view) {
        try {
            // Scroll mode picker. For example, choosing position 1 stores ScrollMode.fromValue(1),
            // and the label then shows the key_two entry at that stored mode's getValue().
            ButtonLayoutHelper.showSelectDialog(
                view,
                R.array.key_two,
                MyApp.settings.getScrollMode().getValue(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int selectedIndex) {
                        try {
                            final ScrollMode scrollMode = ScrollMode.fromValue(selectedIndex);
                            MyApp.settings.setScrollMode(scrollMode);
                            MyApp.settings.save(getActivity());

                            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_verls_key_pad), R.array.key_two, MyApp.settings.getScrollMode().getValue());

                            return true;
                        } catch (Exception e) {
                            // Returned only when converting, storing or relabeling threw; steps
                            // finished before the throw stay applied.
                            return false;
                        }
                    }
                }
            );
        } catch (Exception e) {
        }
    }

    private void showPickerThree(final View view) {
        try {
            ButtonLayoutHelper.showSelectDialog(
                view,
                R.array.array_all_anim,
                MyApp.settings.getPageTurnEffect().getIndex(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int selectedIndex) {
                        try {
                            // Same flow as the scroll mode picker, keyed by getIndex and fromIndex
                            // over array_all_anim.
                            PageTurnEffect setting = PageTurnEffect.fromIndex(selectedIndex);
                            MyApp.settings.setPageTurnEffect(setting);
                            MyApp.settings.save(getActivity());

                            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_animation_style_mode), R.array.array_all_anim, MyApp.settings.getPageTurnEffect().getIndex());

                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
            );
        } catch (Exception e) {
        }
    }

    private void showPickerFour(final View view) {
        try {
            ButtonLayoutHelper.showSelectDialog(
                view,
                R.array.array_all_anim_inout,
                MyApp.settings.getPageFlipStyle().getIndex(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int selectedIndex) {
                        try {
                            // Same flow again, keyed by getIndex and fromIndex over
                            // array_all_anim_inout.
                            PageFlipStyle setting = PageFlipStyle.fromIndex(selectedIndex);
                            MyApp.settings.setPageFlipStyle(setting);
                            MyApp.settings.save(getActivity());

                            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_animation_type_mode), R.array.array_all_anim_inout, MyApp.settings.getPageFlipStyle().getIndex());

                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
            );
        } catch (Exception e) {
        }
    }

    private void showPickerFive(final View view) {
        try {
            ButtonLayoutHelper.showSelectDialog(
                view,
                R.array.key_book_filter,
                MyApp.settings.getListOrder().getCode(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int selectedIndex) {
                        try {
                            // List order is keyed by getCode and fromCode, so each code also
                            // serves as its position in key_book_filter.
                            ListOrder listOrder = ListOrder.fromCode(selectedIndex);
                            MyApp.settings.setListOrder(listOrder);
                            MyApp.settings.save(getActivity());

                            ViewUtils.setTextFromArray(getActivity(), container.findViewById(R.id.btn_key_search_mode), R.array.key_book_filter, MyApp.settings.getListOrder().getCode());

                            // Runs after save and relabel, so if it throws, the callback returns
                            // false even though the new order is already saved.
                            FontHelper.applyListOrder(getActivity(), listOrder);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
            );
        } catch (Exception e) {
        }
    }

    public void showTouchModePicker(final View view) {
        try {
            // The picker receives the current TouchMode itself rather than an index, and the
            // chosen position goes through TouchMode.fromCode.
            new ThemePaletteDialog(
                getActivity(),
                selected,
                MyApp.settings.getTouchMode(),
                new ListDialog2.ListDialogListener() {
                    @Override
                    public boolean onItemChosen(int selectedIndex) {
                        try {
                            final TouchMode mode = TouchMode.fromCode(selectedIndex);
                            MyApp.settings.setTouchMode(mode);
                            MyApp.settings.save(getActivity());

                            // Re-run so the label and the button list's enabled state match the
                            // new mode before the follow-up settings screen opens.
                            updateTouchMode();

                            // 커스텀 터치 모드 선택 시 단일 탭 설정 창을 바로 연다
                            if (mode == TouchMode.USER_TOUCH) {
                                triggerSingleTap(view);
                            }
                        } catch (Exception ignored) {
                        }

                        // Returns true on both success and failure.
                        return true;
                    }
                }
            ).show();
        } catch (Exception e) {
        }
    }
}
