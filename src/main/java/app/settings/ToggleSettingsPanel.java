/*
 * Shows one settings panel: an on/off switch with a five-step seek bar for the auto-crop quality
 * level, and a set of option rows, each flipping one boolean effect flag held on MyApp.app. Every
 * input follows the same path: it writes the new value to MyApp.app, calls loadList, redraws the
 * panel from the stored values and then tells the ToggleListener, if there is one, the value read
 * back from MyApp.app. syncViews and refreshToggles only read MyApp.app and never write it, so the
 * views mirror the stored state and never hold their own. The constructor attaches all click and
 * seek listeners once, through bindViews, after the base view is set up.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.decode.QualityLevel;
import app.remote.ViewUtils;

/**
 * Panel whose views are found through the container inherited from BaseSettingsView and whose
 * state lives entirely in MyApp.app.
 */
public class ToggleSettingsPanel extends BaseSettingsView {
    /**
     * Called to redraw the panel from stored state; it passes false for the animated argument,
     * while the click paths pass true.
     */
    @Override
    public void refreshAll(AppCompatActivity activity) {
        refreshToggles(activity, false);
    }

    /**
     * Callbacks fired after a change has been stored and the panel redrawn; each boolean is the
     * value read back from MyApp.app after the write, not the value the click intended.
     */
    public static abstract class ToggleListener extends Host {
        /**
         * Fired by the seek bar with any level except NONE, and by the master switch with whatever
         * level is stored, which may be NONE.
         */
        public abstract void onQualityChanged(QualityLevel level);
        public abstract void onOption1Changed(boolean enabled);
        public abstract void onOption2Changed(boolean enabled);
        public abstract void onOption3Changed(boolean enabled);
        public abstract void onOption4Changed(boolean enabled);
        public abstract void onOption5Changed(boolean enabled);
        public abstract void onOption6Changed(boolean enabled);
        public abstract void onOption7Changed(boolean enabled);
        public abstract void onOption8Changed(boolean enabled);
        public abstract void onOption9Changed(boolean enabled);
        public abstract void onOption10Changed(boolean enabled);
        public abstract void onOption11Changed(boolean enabled);
        public abstract void onOption13Changed(boolean enabled);
        public abstract void onOption14Changed(boolean enabled);
        public abstract void onOption15Changed(boolean enabled);
    }

    /**
     * The same object handed to the base class, kept here with its narrower type so the option
     * callbacks can be called; it may be null, and every use checks for that first.
     */
    private final ToggleListener listener;

    /**
     * Listeners are bound only after the super call returns, because bindViews looks up views
     * through container.
     */
    public ToggleSettingsPanel(AppCompatActivity activity, boolean enabled, ViewGroup container,
                               ToggleListener listener) {
        super(activity, enabled, container, listener);
        this.listener = listener;
        bindViews(activity);
    }

    /**
     * Restyles the auto-crop controls and then every option row, each as a pair: the row view and
     * its check view, both driven by the same stored flag. The animated argument is not read here.
     */
    private void refreshToggles(AppCompatActivity activity, boolean animated) {
        // The switch and seek bar are resynced first so that changing one flag also redraws the
        // auto-crop controls.
        syncViews();
        styleChildView(R.id.id_toolboarBox_option10, MyApp.app.isInvertEffect());
        styleSelectedChild(R.id.id_toolboarBox_option10_check, MyApp.app.isInvertEffect());
        styleChildView(R.id.id_toolboarBox_option9, MyApp.app.isGrayEffect());
        styleSelectedChild(R.id.id_toolboarBox_option9_check, MyApp.app.isGrayEffect());
        styleChildView(R.id.id_toolboarBox_option11, MyApp.app.isSepiaEffect());
        styleSelectedChild(R.id.id_toolboarBox_option11_check, MyApp.app.isSepiaEffect());
        styleChildView(R.id.id_toolboarBox_option12, MyApp.app.isSharpEffect());
        styleSelectedChild(R.id.id_toolboarBox_option12_check, MyApp.app.isSharpEffect());
        styleChildView(R.id.id_toolboarBox_option3, MyApp.app.isBold());
        styleSelectedChild(R.id.id_toolboarBox_option3_check, MyApp.app.isBold());
        styleChildView(R.id.id_toolboarBox_option4, MyApp.app.isBoldMore());
        styleSelectedChild(R.id.id_toolboarBox_option4_check, MyApp.app.isBoldMore());
        styleChildView(R.id.id_toolboarBox_option6, MyApp.app.isDarkEffectText());
        styleSelectedChild(R.id.id_toolboarBox_option6_check, MyApp.app.isDarkEffectText());
        styleChildView(R.id.id_toolboarBox_option7, MyApp.app.isDarkMoreEffectText());
        styleSelectedChild(R.id.id_toolboarBox_option7_check, MyApp.app.isDarkMoreEffectText());
        styleChildView(R.id.id_toolboarBox_option1, MyApp.app.isBlur());
        styleSelectedChild(R.id.id_toolboarBox_option1_check, MyApp.app.isBlur());
        styleChildView(R.id.id_toolboarBox_option2, MyApp.app.isBlurMore());
        styleSelectedChild(R.id.id_toolboarBox_option2_check, MyApp.app.isBlurMore());
        styleChildView(R.id.id_toolboarBox_option8, MyApp.app.isGammaEffectText());
        styleSelectedChild(R.id.id_toolboarBox_option8_check, MyApp.app.isGammaEffectText());
        styleChildView(R.id.id_toolboarBox_option5, MyApp.app.isContrast());
        styleSelectedChild(R.id.id_toolboarBox_option5_check, MyApp.app.isContrast());
        // The row ending in 13 follows isTextArt, 15 follows loadTextArtMore and 14 follows
        // loadTextArtLow; these three rows are styled at the end of the list.
        styleChildView(R.id.id_toolboarBox_option13, MyApp.app.isTextArt());
        styleSelectedChild(R.id.id_toolboarBox_option13_check, MyApp.app.isTextArt());
        styleChildView(R.id.id_toolboarBox_option15, MyApp.app.loadTextArtMore());
        styleSelectedChild(R.id.id_toolboarBox_option15_check, MyApp.app.loadTextArtMore());
        styleChildView(R.id.id_toolboarBox_option14, MyApp.app.loadTextArtLow());
        styleSelectedChild(R.id.id_toolboarBox_option14_check, MyApp.app.loadTextArtLow());
    }

    /**
     * Attaches one listener to the switch, one to the seek bar and two to each option row, the row
     * itself and the view whose id has a trailing underscore. Every view found may be missing, so
     * each is checked for null before use.
     */
    private void bindViews(final AppCompatActivity activity) {
        // Any exception ends binding where it happens, so the rows after the failing lookup or
        // cast keep no click listener; nothing is logged.
        try {
            // Runs before the seek listener is attached, so setting the initial progress here
            // cannot reach that listener.
            syncViews();

            // The lambda keeps the switch reference because onMasterToggled reads its checked
            // state, not the clicked view's.
            final SwitchCompat masterToggle = (SwitchCompat) container.findViewById(R.id.item_auto_crop_setting_switch);
            if (masterToggle != null) {
                masterToggle.setOnClickListener(view ->
                        onMasterToggled(masterToggle, view));
            }

            AppCompatSeekBar qualitySeek = (AppCompatSeekBar) container.findViewById(R.id.item_auto_crop_seekbar);
            if (qualitySeek != null) {
                // Acts only in onProgressChanged; the tracking start and stop events are ignored.
                qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set in code, as syncViews does, arrives with fromUser false and
                        // is dropped here, so redrawing the panel cannot loop back into a store.
                        if (!fromUser) {
                            return;
                        }
                        // Continues only when isFeatureOff returns true for the current activity;
                        // the option rows use isFeatureOn instead.
                        if (!isFeatureOff(getActivity())) {
                            return;
                        }
                        // The bar runs from 0 to 4, so the index is 1 to 5; dragging to progress
                        // 2, for example, asks QualityLevel.fromIndex for index 3.
                        QualityLevel level = QualityLevel.fromIndex(progress + 1);
                        // While auto crop is switched off, any drag stores NONE in place of the
                        // chosen level.
                        if (!MyApp.app.isAutoCropUsed()) {
                            level = QualityLevel.NONE;
                        }
                        // Storing comes before loadList so the reload sees the new level.
                        MyApp.app.setAutoCropType2(level);
                        MyApp.app.loadList(getActivity());
                        // A NONE level is stored and reloaded but never reported; the listener is
                        // read through getListener because this code runs inside an anonymous
                        // class.
                        if (level == QualityLevel.NONE || getListener(ToggleSettingsPanel.this) == null) {
                            return;
                        }
                        getListener(ToggleSettingsPanel.this).onQualityChanged(level);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            // The row and its underscore-suffixed companion both lead to the same toggle, so a tap
            // on either one flips the flag once.
            final View option10 = container.findViewById(R.id.id_toolboarBox_option10);
            final View option10Extra = container.findViewById(R.id.id_toolboarBox_option10_);
            if (option10 != null) {
                option10.setOnClickListener(view ->
                        onRow10Clicked(activity, view));
            }
            if (option10Extra != null) {
                option10Extra.setOnClickListener(view ->
                        onRow10ExtraClicked(activity, view));
            }

            final View option9 = container.findViewById(R.id.id_toolboarBox_option9);
            final View option9Extra = container.findViewById(R.id.id_toolboarBox_option9_);
            if (option9 != null) {
                option9.setOnClickListener(view ->
                        onRow9Clicked(activity, view));
            }
            if (option9Extra != null) {
                option9Extra.setOnClickListener(view ->
                        onRow9ExtraClicked(activity, view));
            }

            final View option11 = container.findViewById(R.id.id_toolboarBox_option11);
            final View option11Extra = container.findViewById(R.id.id_toolboarBox_option11_);
            if (option11 != null) {
                option11.setOnClickListener(view ->
                        onRow11Clicked(activity, view));
            }
            if (option11Extra != null) {
                option11Extra.setOnClickListener(view ->
                        onRow11ExtraClicked(activity, view));
            }

            final View option6 = container.findViewById(R.id.id_toolboarBox_option6);
            final View option6Extra = container.findViewById(R.id.id_toolboarBox_option6_);
            if (option6 != null) {
                option6.setOnClickListener(view ->
                        onRow6Clicked(activity, view));
            }
            if (option6Extra != null) {
                option6Extra.setOnClickListener(view ->
                        onRow6ExtraClicked(activity, view));
            }

            final View option7 = container.findViewById(R.id.id_toolboarBox_option7);
            final View option7Extra = container.findViewById(R.id.id_toolboarBox_option7_);
            if (option7 != null) {
                option7.setOnClickListener(view ->
                        onRow7Clicked(activity, view));
            }
            if (option7Extra != null) {
                option7Extra.setOnClickListener(view ->
                        onRow7ExtraClicked(activity, view));
            }

            final View option8 = container.findViewById(R.id.id_toolboarBox_option8);
            final View option8Extra = container.findViewById(R.id.id_toolboarBox_option8_);
            if (option8 != null) {
                option8.setOnClickListener(view ->
                        onRow8Clicked(activity, view));
            }
            if (option8Extra != null) {
                option8Extra.setOnClickListener(view ->
                        onRow8ExtraClicked(activity, view));
            }

            final View option3 = container.findViewById(R.id.id_toolboarBox_option3);
            final View option3Extra = container.findViewById(R.id.id_toolboarBox_option3_);
            if (option3 != null) {
                option3.setOnClickListener(view ->
                        onRow3Clicked(activity, view));
            }
            if (option3Extra != null) {
                option3Extra.setOnClickListener(view ->
                        onRow3ExtraClicked(activity, view));
            }

            final View option4 = container.findViewById(R.id.id_toolboarBox_option4);
            final View option4Extra = container.findViewById(R.id.id_toolboarBox_option4_);
            if (option4 != null) {
                option4.setOnClickListener(view ->
                        onRow4Clicked(activity, view));
            }
            if (option4Extra != null) {
                option4Extra.setOnClickListener(view ->
                        onRow4ExtraClicked(activity, view));
            }

            final View option12 = container.findViewById(R.id.id_toolboarBox_option12);
            final View option12Extra = container.findViewById(R.id.id_toolboarBox_option12_);
            if (option12 != null) {
                option12.setOnClickListener(view ->
                        onRow12Clicked(activity, view));
            }
            if (option12Extra != null) {
                option12Extra.setOnClickListener(view ->
                        onRow12ExtraClicked(activity, view));
            }

            final View option1 = container.findViewById(R.id.id_toolboarBox_option1);
            final View option1Extra = container.findViewById(R.id.id_toolboarBox_option1_);
            if (option1 != null) {
                option1.setOnClickListener(view ->
                        onRow1Clicked(activity, view));
            }
            if (option1Extra != null) {
                option1Extra.setOnClickListener(view ->
                        onRow1ExtraClicked(activity, view));
            }

            final View option2 = container.findViewById(R.id.id_toolboarBox_option2);
            final View option2Extra = container.findViewById(R.id.id_toolboarBox_option2_);
            if (option2 != null) {
                option2.setOnClickListener(view ->
                        onRow2Clicked(activity, view));
            }
            if (option2Extra != null) {
                option2Extra.setOnClickListener(view ->
                        onRow2ExtraClicked(activity, view));
            }

            final View option5 = container.findViewById(R.id.id_toolboarBox_option5);
            final View option5Extra = container.findViewById(R.id.id_toolboarBox_option5_);
            if (option5 != null) {
                option5.setOnClickListener(view ->
                        onRow5Clicked(activity, view));
            }
            if (option5Extra != null) {
                option5Extra.setOnClickListener(view ->
                        onRow5ExtraClicked(activity, view));
            }

            final View option13 = container.findViewById(R.id.id_toolboarBox_option13);
            final View option13Extra = container.findViewById(R.id.id_toolboarBox_option13_);
            if (option13 != null) {
                option13.setOnClickListener(view ->
                        onRow13Clicked(activity, view));
            }
            if (option13Extra != null) {
                option13Extra.setOnClickListener(view ->
                        onRow13ExtraClicked(activity, view));
            }

            // Here the row is wired to onRow15ExtraClicked and the companion to onRow15Clicked;
            // both call toggleOption15, so either tap gives the same result.
            final View option15 = container.findViewById(R.id.id_toolboarBox_option15);
            final View option15Extra = container.findViewById(R.id.id_toolboarBox_option15_);
            if (option15 != null) {
                option15.setOnClickListener(view ->
                        onRow15ExtraClicked(activity, view));
            }
            if (option15Extra != null) {
                option15Extra.setOnClickListener(view ->
                        onRow15Clicked(activity, view));
            }

            final View option14 = container.findViewById(R.id.id_toolboarBox_option14);
            final View option14Extra = container.findViewById(R.id.id_toolboarBox_option14_);
            if (option14 != null) {
                option14.setOnClickListener(view ->
                        onRow14Clicked(activity, view));
            }
            if (option14Extra != null) {
                option14Extra.setOnClickListener(view ->
                        onRow14ExtraClicked(activity, view));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stored auto-crop state into the switch and seek bar: the switch shows whether
     * auto crop is used, and the bar is enabled only while it is. Failures are swallowed, leaving
     * the views as they were.
     */
    private void syncViews() {
        try {
            boolean useAutoCrop = MyApp.app.isAutoCropUsed();
            QualityLevel level = MyApp.app.getCutAutoCropType();
            // With auto crop on but no level stored, the bar shows LEVEL_1 so the enabled control
            // never points at NONE; the stored value is not changed.
            if (level == QualityLevel.NONE && useAutoCrop) {
                level = QualityLevel.LEVEL_1;
            }

            SwitchCompat masterToggle = (SwitchCompat) container.findViewById(R.id.item_auto_crop_setting_switch);
            if (masterToggle != null) {
                masterToggle.setChecked(useAutoCrop);
            }

            AppCompatSeekBar qualitySeek = (AppCompatSeekBar) container.findViewById(R.id.item_auto_crop_seekbar);
            if (qualitySeek != null) {
                ViewUtils.setViewEnabled(qualitySeek, useAutoCrop);
                // Five positions, 0 to 4, matching the progress + 1 index mapping in the seek
                // listener.
                qualitySeek.setMax(4);
                // The level value minus one is clamped to the bar: a value of 3 shows as progress
                // 2, a value of 9 shows as 4, and a value of 0 or below shows as 0.
                int value = level.getValue() - 1;
                if (value > qualitySeek.getMax()) {
                    value = qualitySeek.getMax();
                }
                if (value < 0) {
                    value = 0;
                }
                qualitySeek.setProgress(value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Package-level accessor for the listener field, used by the seek bar's anonymous listener; it
     * may return null.
     */
    static ToggleListener getListener(ToggleSettingsPanel panel) {
        return panel.listener;
    }

    /**
     * Handles a tap on the auto-crop switch. The stored flag is only written when isFeatureOff
     * returns true; otherwise the method returns before anything is stored or reported.
     */
    private void onMasterToggled(SwitchCompat masterToggle, View view) {
        try {
            if (!isFeatureOff(getActivity())) {
                return;
            }
            // The switch has already flipped its checked state by the time the click listener
            // runs, so isChecked gives the new value to store.
            MyApp.app.setAutoCropUse2(masterToggle.isChecked());
            MyApp.app.loadList(getActivity());
            // The redraw goes through syncViews, which enables or disables the seek bar to match
            // the new switch state.
            refreshToggles(getActivity(), true);
            // Read back after the reload, so the listener gets the stored level, which is NONE
            // when nothing has been chosen yet, unlike the seek bar path.
            QualityLevel level = MyApp.app.getCutAutoCropType();
            if (listener != null) {
                listener.onQualityChanged(level);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every row handler only forwards to its option's toggle method; the clicked view is not used.
     */
    private void onRow10Clicked(AppCompatActivity activity, View view) {
        toggleOption10(activity);
    }

    private void onRow10ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption10(activity);
    }

    private void onRow9Clicked(AppCompatActivity activity, View view) {
        toggleOption9(activity);
    }

    private void onRow9ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption9(activity);
    }

    private void onRow11Clicked(AppCompatActivity activity, View view) {
        toggleOption11(activity);
    }

    private void onRow11ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption11(activity);
    }

    private void onRow6Clicked(AppCompatActivity activity, View view) {
        toggleOption6(activity);
    }

    private void onRow6ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption6(activity);
    }

    private void onRow7Clicked(AppCompatActivity activity, View view) {
        toggleOption7(activity);
    }

    private void onRow7ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption7(activity);
    }

    private void onRow8Clicked(AppCompatActivity activity, View view) {
        toggleOption8(activity);
    }

    private void onRow8ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption8(activity);
    }

    private void onRow3Clicked(AppCompatActivity activity, View view) {
        toggleOption3(activity);
    }

    private void onRow3ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption3(activity);
    }

    private void onRow4Clicked(AppCompatActivity activity, View view) {
        toggleOption4(activity);
    }

    private void onRow4ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption4(activity);
    }

    private void onRow12Clicked(AppCompatActivity activity, View view) {
        toggleOption12(activity);
    }

    private void onRow12ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption12(activity);
    }

    private void onRow1Clicked(AppCompatActivity activity, View view) {
        toggleOption1(activity);
    }

    private void onRow1ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption1(activity);
    }

    private void onRow2Clicked(AppCompatActivity activity, View view) {
        toggleOption2(activity);
    }

    private void onRow2ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption2(activity);
    }

    private void onRow5Clicked(AppCompatActivity activity, View view) {
        toggleOption5(activity);
    }

    private void onRow5ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption5(activity);
    }

    private void onRow13Clicked(AppCompatActivity activity, View view) {
        toggleOption13(activity);
    }

    private void onRow13ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption13(activity);
    }

    private void onRow15ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption15(activity);
    }

    private void onRow15Clicked(AppCompatActivity activity, View view) {
        toggleOption15(activity);
    }

    private void onRow14Clicked(AppCompatActivity activity, View view) {
        toggleOption14(activity);
    }

    private void onRow14ExtraClicked(AppCompatActivity activity, View view) {
        toggleOption14(activity);
    }

    /**
     * Flips the blur flag. This method and the toggles for options 2 to 12 share one pattern:
     * check isFeatureOn, flip the stored flag, reload, redraw, then report the stored value.
     */
    private void toggleOption1(AppCompatActivity activity) {
        // When the feature check fails, nothing is stored, redrawn or reported, and the row keeps
        // its old look.
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            // The new value is the negation of the stored one, so two taps bring the flag back to
            // where it began.
            MyApp.app.setBlurEffect(!MyApp.app.isBlur());
            // Reloading comes before the redraw so that loadList sees the new flag before the
            // panel is restyled.
            MyApp.app.loadList(activity);
            // Redrawing before the callback means the listener runs with the panel already showing
            // the new state.
            refreshToggles(activity, true);
            if (listener != null) {
                // Reads the flag again rather than passing the negated value, so the listener sees
                // what MyApp.app actually holds after the setter and reload.
                listener.onOption1Changed(MyApp.app.isBlur());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption2(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setBlurMore(!MyApp.app.isBlurMore());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption2Changed(MyApp.app.isBlurMore());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption3(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setBoldEffect(!MyApp.app.isBold());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption3Changed(MyApp.app.isBold());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption4(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setBoldMoreEffect(!MyApp.app.isBoldMore());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption4Changed(MyApp.app.isBoldMore());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption5(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setContrastEffect(!MyApp.app.isContrast());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption5Changed(MyApp.app.isContrast());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption6(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setDarkEffect2(!MyApp.app.isDarkEffectText());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption6Changed(MyApp.app.isDarkEffectText());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption7(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setDarkMore2(!MyApp.app.isDarkMoreEffectText());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption7Changed(MyApp.app.isDarkMoreEffectText());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption8(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setEffectGamma(!MyApp.app.isGammaEffectText());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption8Changed(MyApp.app.isGammaEffectText());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption9(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setEffectGray(!MyApp.app.isGrayEffect());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption9Changed(MyApp.app.isGrayEffect());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption10(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setEffectInvert(!MyApp.app.isInvertEffect());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption10Changed(MyApp.app.isInvertEffect());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption11(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setEffectSepia(!MyApp.app.isSepiaEffect());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption11Changed(MyApp.app.isSepiaEffect());
            }
        } catch (Exception e) {
        }
    }

    private void toggleOption12(AppCompatActivity activity) {
        if (!isFeatureOn(activity)) {
            return;
        }
        try {
            MyApp.app.setEffectSharp(!MyApp.app.isSharpEffect());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            // The listener has no callback of its own for this option; it shares option 11's.
            if (listener != null) {
                listener.onOption11Changed(MyApp.app.isSharpEffect());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flips the flag read by isTextArt. Unlike options 1 to 12, this toggle and those for options
     * 14 and 15 run without any feature check, so a tap always stores a change.
     */
    private void toggleOption13(AppCompatActivity activity) {
        try {
            MyApp.app.setTextArtEffect2(!MyApp.app.isTextArt());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption13Changed(MyApp.app.isTextArt());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flips the flag read through loadTextArtLow and reports the value read back through that same
     * method.
     */
    private void toggleOption14(AppCompatActivity activity) {
        try {
            MyApp.app.setTextArtLow2(!MyApp.app.loadTextArtLow());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption14Changed(MyApp.app.loadTextArtLow());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flips the flag read through loadTextArtMore; both rows of option 15 end here.
     */
    private void toggleOption15(AppCompatActivity activity) {
        try {
            MyApp.app.setTextArtMore2(!MyApp.app.loadTextArtMore());
            MyApp.app.loadList(activity);
            refreshToggles(activity, true);
            if (listener != null) {
                listener.onOption15Changed(MyApp.app.loadTextArtMore());
            }
        } catch (Exception e) {
        }
    }
}
