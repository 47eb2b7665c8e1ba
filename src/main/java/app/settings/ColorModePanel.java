/*
 * Binds the background color section of a settings screen: a switch turns color mode on or off,
 * and a row of buttons writes a mode and color pair into the shared MyApp.settings object. Each
 * button stores a fixed color string, except one that opens a dialog where the user types a color.
 * Every change is saved at once through save and then reported to the optional ColorModeListener,
 * so the host reacts to a value that is already stored. The constructor attaches all handlers
 * once. refresh and refreshAll only re-read the stored switch state, and refreshAll also restyles
 * the title label when the theme is light.
 */
package app.settings;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.reader.options.BackColorMode;
import app.remote.ViewUtils;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ColorInputDialog;

/**
 * 배경 색상 모드 설정 패널
 */
public class ColorModePanel extends BaseSettingsView {

    /** 배경 색상 모드 변경/색상 결정 이벤트를 전달하는 리스너 */
    public static abstract class ColorModeListener extends Host {
        /**
         * 색상 모드 사용 여부가 변경되었을 때 호출됩니다.
         *
         * @param enabled 변경된 동작 설정값
         */
        public abstract void onColorModeChanged(boolean enabled);

        /**
         * 배경 색상 모드와 색상이 적용되었을 때 호출됩니다.
         *
         * @param mode 선택된 배경 색상 모드
         * @param hexColor 결정된 16진수 색상 코드
         */
        public abstract void onColorApplied(BackColorMode mode, String hexColor);

        /**
         * 색상 모드 설정값이 초기화될 때 호출됩니다.
         */
        public void onReset() {
        }
    }

    /**
     * Kept as the narrower ColorModeListener type so the panel can call its color callbacks; it
     * may be null, and each call site checks for that.
     */
    private final ColorModeListener listener;

    public ColorModePanel(AppCompatActivity settingsActivity, boolean isLandscape, ViewGroup container, ColorModeListener listener) {
        super(settingsActivity, isLandscape, container, listener);
        this.listener = listener;
        // Handlers are attached once here; refresh later only updates the switch state and never
        // rebinds.
        bindListeners(settingsActivity);
    }

    /**
     * 리스너 등록을 완료합니다.
     *
     * @param settingsActivity 설정 창 액티비티 문맥
     */
    private void bindListeners(final AppCompatActivity settingsActivity) {
        try {
            final SwitchCompat switchColorMode = container.findViewById(R.id.switch_color_mode);
            // Each control is optional: a missing id yields null and that control is skipped.
            if (switchColorMode != null) {
                // The switch starts from the stored flag, not from the layout's default.
                switchColorMode.setChecked(MyApp.settings.isColorModeEnabled());
                switchColorMode.setOnClickListener(v -> {
                    try {
                        // Read inside the click handler, after the switch has already toggled
                        // itself, so checked holds the new state.
                        final boolean checked = switchColorMode.isChecked();
                        MyApp.settings.setColorModeEnabled(checked);
                        // Saved before any callback, so the host always sees the persisted value.
                        MyApp.settings.save(settingsActivity);

                        // The preset reset and the change callback both depend on a listener being
                        // attached; with a null listener the flag is still saved but the preset is
                        // left as it was.
                        if (this.listener != null) {
                            // The preset name and index are cleared and onReset fires before
                            // onColorModeChanged, so the host handles the reset first.
                            this.resetSettings();
                            this.listener.onColorModeChanged(checked);
                        }
                    } catch (Exception e) {
                    }
                });
            }

            // Each button below is bound to one apply method that stores a BackColorMode with a
            // color string; only this one asks the user for the color.
            final TextView btnColorEdit = container.findViewById(R.id.btn_color_free);
            if (btnColorEdit != null) {
                btnColorEdit.setOnClickListener(v -> showNameInputDialog(settingsActivity));
            }

            final TextView btnColorAuto = container.findViewById(R.id.btn_color_app);
            if (btnColorAuto != null) {
                btnColorAuto.setOnClickListener(v -> applyAutoColor(settingsActivity));
            }

            final TextView btnColorAuto2 = container.findViewById(R.id.btn_color_auto_2);
            if (btnColorAuto2 != null) {
                btnColorAuto2.setOnClickListener(v -> applyAuto2Color(settingsActivity));
            }

            final TextView btnColorAuto3 = container.findViewById(R.id.btn_color_auto_3);
            if (btnColorAuto3 != null) {
                btnColorAuto3.setOnClickListener(v -> applyAuto3Color(settingsActivity));
            }

            final TextView btnColorAuto4 = container.findViewById(R.id.btn_color_auto_4);
            if (btnColorAuto4 != null) {
                btnColorAuto4.setOnClickListener(v -> applyAuto4Color(settingsActivity));
            }

            final TextView btnColorApp = container.findViewById(R.id.btn_color_appp);
            if (btnColorApp != null) {
                btnColorApp.setOnClickListener(v -> applyUserColor(settingsActivity));
            }

            // The id passed to findViewById, not the variable name, decides which handler a view
            // gets: btn_color_beet applies the dark USER color.
            final TextView btnColorFree = container.findViewById(R.id.btn_color_beet);
            if (btnColorFree != null) {
                btnColorFree.setOnClickListener(v -> applyDarkUserColor(settingsActivity));
            }

            final TextView btnColorWhite = container.findViewById(R.id.btn_color_white);
            if (btnColorWhite != null) {
                btnColorWhite.setOnClickListener(v -> applyWhiteColor(settingsActivity));
            }
        } catch (Exception e) {
        }
    }

    /**
     * UI 상태를 새로고침합니다.
     *
     * @param settingsActivity 설정 창 액티비티 문맥
     */
    @Override
    public void refresh(final AppCompatActivity settingsActivity) {
        // Only the switch is synchronized; the color buttons hold no selected state to restore.
        try {
            final SwitchCompat switchColorMode = container.findViewById(R.id.switch_color_mode);
            if (switchColorMode != null) {
                switchColorMode.setChecked(MyApp.settings.isColorModeEnabled());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 전체 UI를 새로고침하며 테마 색상을 다시 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    @Override
    public void refreshAll(final AppCompatActivity settingsActivity) {
        // The title label is restyled only for a light theme; in a dark theme it keeps what the
        // layout gave it.
        if (MyApp.settings.isLightTheme(settingsActivity)) {
            try {
                final TextView titleLbl = container.findViewById(R.id.lbl_mode_set);
                ViewUtils.setTextColor(titleLbl, 0xFF000000); // 검은색 텍스트 적용
                ViewUtils.setBackgroundResource(titleLbl, R.drawable.bkg_color_set_line);
            } catch (Exception e) {
            }
        }
        // Runs in both themes, after the styling step, so the switch always reflects the stored
        // flag.
        this.refresh(settingsActivity);
    }

    /**
     * Clears the preset to an empty name and index 0, saves, then calls onReset; it is reached
     * only from the color mode switch handler.
     */
    private void resetSettings() {
        try {
            MyApp.settings.setColorPresetName("");
            MyApp.settings.setColorPresetIndex(0);
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onReset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 사용자 지정 색상 입력 다이얼로그를 표시합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    private void showNameInputDialog(final AppCompatActivity settingsActivity) {
        // The stored color is passed twice, as both initial values of the dialog.
        final String initialName = MyApp.settings.getBackColor();
        new ColorInputDialog(
            settingsActivity,
            initialName,
            initialName,
            new ColorInputDialog.ColorInputListener() {
                @Override
                public void onCancel(ColorInputDialog dialog) {
                }

                /**
                 * 입력한 색상을 사용자 지정 색상으로 적용합니다.
                 */
                @Override
                public void onColorSelected(ColorInputDialog dialog, String inputText) {
                    // The typed text is stored as entered; applyColor replaces only null or empty
                    // input. For example, a blank entry stores USER with "#FF000000".
                    applyColor(BackColorMode.USER, inputText);
                }
            }
        ).show();
    }

    /**
     * Shared by every button. It substitutes "#FF000000" for null or empty input, writes the mode
     * and then the color, and saves once. It then passes the exact stored string to
     * onColorApplied. If a step throws, the rest is skipped silently.
     */
    private void applyColor(BackColorMode mode, String hexColor) {
        try {
            if (hexColor == null || hexColor.isEmpty()) hexColor = "#FF000000";
            MyApp.settings.setBackColorMode(mode);
            MyApp.settings.setBackColor(hexColor);
            MyApp.settings.save(getActivity());

            if (this.listener != null) {
                this.listener.onColorApplied(mode, hexColor);
            }
        } catch (Exception e) {
        }
    }

    private void applyWhiteColor(final AppCompatActivity settingsActivity) {
        // USER mode is shared by the white, dark, default and dialog choices; they differ only in
        // the color string.
        applyColor(BackColorMode.USER, "#FFFFFFFF");
    }

    /**
     * 배경색을 검은색(#FF000000)으로 적용합니다.
     *
     * @param settingsActivity 설정 활동 컨텍스트
     */
    private void applyAutoColor(final AppCompatActivity settingsActivity) {
        // The four AUTO variants all store "#FF000000" and differ only in the mode value given to
        // settings and to the listener.
        applyColor(BackColorMode.AUTO, "#FF000000");
    }

    /**
     * 배경색을 검은색(#FF000000)으로 적용합니다.
     */
    private void applyAuto2Color(final AppCompatActivity settingsActivity) {
        applyColor(BackColorMode.AUTO_2, "#FF000000");
    }

    /**
     * 배경색을 검은색(#FF000000)으로 적용합니다.
     */
    private void applyAuto3Color(final AppCompatActivity settingsActivity) {
        applyColor(BackColorMode.AUTO_3, "#FF000000");
    }

    /**
     * 배경색을 검은색(#FF000000)으로 적용합니다.
     */
    private void applyAuto4Color(final AppCompatActivity settingsActivity) {
        applyColor(BackColorMode.AUTO_4, "#FF000000");
    }

    private void applyUserColor(final AppCompatActivity settingsActivity) {
        // Uses the same "#FF000000" that applyColor substitutes for empty input.
        applyColor(BackColorMode.USER, "#FF000000");
    }

    /**
     * 배경색을 다크그레이(#FF303030)로 적용합니다.
     */
    private void applyDarkUserColor(final AppCompatActivity settingsActivity) {
        applyColor(BackColorMode.USER, "#FF303030");
    }
}
