/*
 * Builds and runs a dialog for text-to-speech reading settings. The constructor inflates the
 * layout and reads each stored value from MyApp.config to fill the labels, switches and two seek
 * bars, then attaches the handlers. Each handler writes its new value back to MyApp.config and
 * saves it with the activity. Where a SettingsListener is present, the handler also reports the
 * change through one of the listener's callbacks. A private TextToSpeech instance is used only to
 * list the engine's installed languages for the language picker, and it is shut down when the
 * dialog is dismissed. The language code list and its label array are built together and must stay
 * index-aligned.
 */
package com.alvario.easyview.dialog;

import app.reader.options.ChmHelper;
import app.reader.options.VerticalAlign;
import app.reader.options.HanjaMode;

import app.prefs.KeyValueStore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.tts.TtsManager;

import app.remote.ViewUtils;
import app.remote.IntentLauncher;
import app.remote.ActivityTracker;

import app.viewer.ButtonLayoutHelper;
import app.viewer.FeatureAccessChecker;

import app.settings3.QualityLevel;

import app.theme.ThemeStyle;

/**
 * Each instance owns one TextToSpeech engine and one listener. The listener may be null, and
 * several popup handlers then open nothing.
 */
public class VoiceSettingsDialog extends BaseDialog2 {

    // ==== إعدادات عامة ثابتة ====
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    // ==== قائمة اللغات ====
    private final List languageCodes = new ArrayList();
    /**
     * Holds the preset language codes read from a string array. After loadLanguages, index 0 holds
     * an empty code, which updateLanguageLabel shows as the default text. The exception is an
     * array that came back empty.
     */
    private List presetCodes = null;
    /**
     * Labels shown in the language popup, index-aligned with languageCodes. A null value makes the
     * next loadLanguages call rebuild both lists.
     */
    private String[] languageLabels = null;
    /**
     * Code of the language chosen in this dialog. It stays empty until ensureSelectedLanguage or
     * loadLanguages copies in the stored TTS language.
     */
    private String selectedLanguage = "";

    /**
     * Passed to onEnabledChanged when the system settings screen returns.
     */
    private final VoiceSettingsDialog self = this;
    /**
     * Created in the constructor and set back to null after shutdown on dismiss. While it is null,
     * loadLanguages lists no engine languages.
     */
    private TextToSpeech tts = null;

    // ==== واجهة الاستماع ====
    private final SettingsListener listener;

    // ==== المشيدة ====
    public VoiceSettingsDialog(AppCompatActivity activity, boolean preferred, SettingsListener listener) {
        super(activity, R.layout.p_dailog_tts, 0, theme, true, false);
        this.listener = listener;

        // تهيئة محرك تحويل النص إلى كلام
        try {
            // TextToSpeech initializes asynchronously. A successful init clears languageLabels, so
            // the next loadLanguages call rebuilds the list from the languages the ready engine
            // reports.
            tts = new TextToSpeech(activity, status -> {
                if (status == TextToSpeech.SUCCESS) languageLabels = null;
                onTtsInit(status);
            });
        } catch (Exception ignored) {}

        // ربط الأزرار الأساسية
        View close = getContentView().findViewById(R.id.btn_close);
        // Any exception from the close path is swallowed inside onCloseClicked3.
        if (close != null) close.setOnClickListener(v -> onCloseClicked3(v));

        TextView help = (TextView) getContentView().findViewById(R.id.btn_help);
        if (help != null) help.setOnClickListener(v -> onHelpClicked(activity, v));

        // أزرار تبديل الأقسام
        TextView flipA = (TextView) getContentView().findViewById(R.id.flip_vol);
        TextView flipB = (TextView) getContentView().findViewById(R.id.flip_spd);

        View secA = getContentView().findViewById(R.id.sec_vol);
        View secB = getContentView().findViewById(R.id.sec_spd);

        // Both sections start hidden and either header flips them together, so they stay shown or
        // hidden as a pair.
        ViewUtils.hide(secA);
        ViewUtils.hide(secB);

        // تبديل ظهور القسمين
        View.OnClickListener flipAction = v -> toggleViews(secA, secB, v);
        if (flipA != null) flipA.setOnClickListener(flipAction);
        if (flipB != null) flipB.setOnClickListener(flipAction);

        // تشغيل السرعة من الشريط
        TextView speedLabel = (TextView) getContentView().findViewById(R.id.label_rate);
        // This bar and its label work on the value stored as TTS pitch, whatever the view ids
        // suggest.
        AppCompatSeekBar rateBar = (AppCompatSeekBar) getContentView().findViewById(R.id.tts_rate_bar);
        if (speedLabel != null) {
            ViewUtils.setTooltipText(speedLabel, R.string.hint_input_speed);
            // Tapping the label restores the stored value to 100 and moves the bar to match.
            speedLabel.setOnClickListener(v -> resetPitch(activity, speedLabel, rateBar, v));
        }

        // التعامل مع حد الشريط وقيمة البدء
        int max = 45;
        if (rateBar != null) {
            rateBar.setMax(max);
            int savedRate = MyApp.config.getTtsPitch();
            // The label shows the saved value itself, not the rounded bar position, until the user
            // changes it.
            showPitch(speedLabel, null, savedRate);
            // The reverse mapping uses integer division. A stored 100 gives progress 5, a stored
            // 75 gives 2, and anything under 60 gives 0 or less, which is clamped to 0.
            int val = (savedRate - 50) / 10;
            rateBar.setProgress(val < 0 ? 0 : val);

            rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are applied here. setProgress calls from the step buttons
                    // and the reset also fire this callback, with fromUser false, so those paths
                    // do not save twice.
                    if (fromUser) {
                        try {
                            pitchChangedFromBar(VoiceSettingsDialog.this, activity, speedLabel, progress);
                        } catch (Exception ignored) {}
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // أزرار السرعة
        View speedDown = getContentView().findViewById(R.id.btn_rate_down);
        View speedUp = getContentView().findViewById(R.id.btn_rate_up);

        if (speedDown != null && rateBar != null) {
            // Each step button moves the bar one notch and applies the value itself, because the
            // seek listener ignores programmatic changes.
            speedDown.setOnClickListener(v -> decreasePitch(rateBar, activity, speedLabel, v));
        }
        if (speedUp != null && rateBar != null) {
            speedUp.setOnClickListener(v -> increasePitch(rateBar, activity, speedLabel, v));
        }

        TextView pitchLabel = (TextView) getContentView().findViewById(R.id.label_pitch);
        // This second bar works on the value stored as TTS rate.
        AppCompatSeekBar pitchBar = (AppCompatSeekBar) getContentView().findViewById(R.id.tts_pitch_bar);

        if (pitchLabel != null) {
            ViewUtils.setTooltipText(pitchLabel, R.string.hint_input_speed);
            pitchLabel.setOnClickListener(v -> resetRate(activity, pitchLabel, pitchBar, v));
        }

        if (pitchBar != null) {
            // Uses the same p*10+50 mapping as the first bar. A max of 15 covers 50 to 200.
            int pmax = 15;
            pitchBar.setMax(pmax);
            int savedPitch = MyApp.config.getTtsRate();
            // A stored 100 again maps to progress 5, and values under 50 clamp to 0.
            int pval = (savedPitch - 50) / 10;
            pitchBar.setProgress(pval >= 0 ? pval : 0);
            // This label shows the raw integer, while the first bar's label shows a scaled
            // decimal.
            showRate(pitchLabel, null, savedPitch);

            pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            rateChangedFromBar(VoiceSettingsDialog.this, activity, pitchLabel, progress);
                        } catch (Exception ignored) {}
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        View pitchDown = getContentView().findViewById(R.id.btn_pitch_down);
        View pitchUp = getContentView().findViewById(R.id.btn_pitch_up);

        if (pitchDown != null && pitchBar != null) {
            pitchDown.setOnClickListener(v -> decreaseRate(pitchBar, activity, pitchLabel, v));
        }
        if (pitchUp != null && pitchBar != null) {
            pitchUp.setOnClickListener(v -> increaseRate(pitchBar, activity, pitchLabel, v));
        }

        // Delay
        View delayFrame = (TextView) getContentView().findViewById(R.id.hint_delay);
        TextView delayLabel = (TextView) getContentView().findViewById(R.id.label_delay);
        // The frame and the label both open the delay popup. Nothing is wired unless both views
        // exist.
        if (delayFrame != null && delayLabel != null) {
            // showDelay also pushes the delay into TtsManager, so opening the dialog reapplies the
            // stored delay to the player.
            showDelay(activity, delayLabel, MyApp.config.getTtsDelay());
            View.OnClickListener d = v -> onDelayClicked(activity, delayLabel, v);
            delayLabel.setOnClickListener(d);
            delayFrame.setOnClickListener(d);
        }

        // Option
        View optFrame = (TextView) getContentView().findViewById(R.id.hint_option);
        TextView optLabel = (TextView) getContentView().findViewById(R.id.label_option);
        if (optFrame != null && optLabel != null) {
            // showOption pushes the stored volume into TtsManager before labelling it.
            showOption(activity, optLabel, MyApp.config.getTtsVolume());
            View.OnClickListener o = v -> onSampleClicked(activity, optLabel, v);
            optLabel.setOnClickListener(o);
            optFrame.setOnClickListener(o);
        }

        // Style
        View styleFrame = (TextView) getContentView().findViewById(R.id.hint_style);
        TextView styleLabel = (TextView) getContentView().findViewById(R.id.label_style);
        if (styleFrame != null && styleLabel != null) {
            // showStyle likewise pushes the stored speech style into TtsManager before labelling
            // it.
            showStyle(activity, styleLabel, MyApp.config.getTtsSpeechStyle());
            View.OnClickListener s = v -> onQualityClicked(activity, styleLabel, v);
            styleLabel.setOnClickListener(s);
            styleFrame.setOnClickListener(s);
        }

        // Checkboxes
        SwitchCompat chkAuto = (SwitchCompat) getContentView().findViewById(R.id.chk_auto);
        if (chkAuto != null) {
            chkAuto.setChecked(MyApp.config.isTtsAutoEnabled());
            // Clicks go through saveAutoSwitch, which may turn the switch back off.
            chkAuto.setOnClickListener(v -> onAutoSpeakClicked(activity, v));
        }

        SwitchCompat chkDuck = (SwitchCompat) getContentView().findViewById(R.id.chk_duck);
        if (chkDuck != null) {
            chkDuck.setChecked(MyApp.config.isTtsDuckEnabled());
            chkDuck.setOnClickListener(v -> onDuckToggled(chkDuck, activity, v));
        }

        SwitchCompat chkPause = (SwitchCompat) getContentView().findViewById(R.id.chk_pause);
        if (chkPause != null) {
            chkPause.setChecked(MyApp.config.isTtsPauseEnabled());
            chkPause.setOnClickListener(v -> onPauseToggled(chkPause, activity, v));
        }

        // Language
        View langFrame = (TextView) getContentView().findViewById(R.id.hint_language);
        TextView langLabel = (TextView) getContentView().findViewById(R.id.label_language);
        View.OnClickListener langListener = v -> onLanguageClicked(activity, langLabel, v);
        if (langFrame != null) langFrame.setOnClickListener(langListener);
        if (langLabel != null) langLabel.setOnClickListener(langListener);
        // The label shows the option_launchmode entry at the stored launch mode's index. Its
        // handler opens a select dialog over the same array.
        ViewUtils.setTextFromArray(activity, langLabel, R.array.option_launchmode, MyApp.config.getTtsLaunchMode().getIndex());

        // Auto start
        SwitchCompat chkAutoStart = (SwitchCompat) getContentView().findViewById(R.id.chk_auto_start);
        if (chkAutoStart != null) {
            chkAutoStart.setChecked(MyApp.config.isTtsAutoStart());
            chkAutoStart.setOnClickListener(v -> onAutoStartToggled(chkAutoStart, activity, v));
        }

        // Skip
        SwitchCompat chkSkip = (SwitchCompat) getContentView().findViewById(R.id.chk_skip);
        if (chkSkip != null) {
            chkSkip.setChecked(MyApp.config.isTtsSkip());
            chkSkip.setOnClickListener(v -> onSkipToggled(chkSkip, activity, v));
        }

        // Vibrate
        SwitchCompat chkVibrates = (SwitchCompat) getContentView().findViewById(R.id.chk_vibrates);
        if (chkVibrates != null) {
            chkVibrates.setChecked(MyApp.config.isTtsVibrate());
            chkVibrates.setOnClickListener(v -> onVibrateToggled(chkVibrates, activity, v));
        }

        // Switch
        SwitchCompat chkSwitch = (SwitchCompat) getContentView().findViewById(R.id.chk_switch);
        if (chkSwitch != null) {
            chkSwitch.setChecked(MyApp.config.isTtsSwitch());
            chkSwitch.setOnClickListener(v -> onSwitchToggled(chkSwitch, activity, v));
        }

        // Play
        SwitchCompat chkPlay = (SwitchCompat) getContentView().findViewById(R.id.chk_play);
        if (chkPlay != null) {
            chkPlay.setChecked(MyApp.config.isTtsPlay());
            chkPlay.setOnClickListener(v -> onPlayToggled(chkPlay, activity, v));
        }

        // صوت (Hint)
        View voiceFrame = (TextView) getContentView().findViewById(R.id.hint_voice);
        TextView voiceLabel = (TextView) getContentView().findViewById(R.id.label_voice);
        if (voiceFrame != null && voiceLabel != null) {
            // This is the first call to loadLanguages. If the engine has not finished
            // initializing, the engine languages may be missing until the init callback clears the
            // cache and a later load rebuilds it.
            updateLanguageLabel(activity, voiceLabel);
            View.OnClickListener vc = v -> onSelectLanguage(activity, voiceLabel, v);
            voiceFrame.setOnClickListener(vc);
            voiceLabel.setOnClickListener(vc);
        }

        View voiceVal = (TextView) getContentView().findViewById(R.id.hint_voice_val);
        TextView voiceValLabel = (TextView) getContentView().findViewById(R.id.label_voice_val);
        if (voiceVal != null && voiceValLabel != null) {
            // The stored voice's code is used directly as the index into option_voice_gender.
            ViewUtils.setTextFromArray(activity, voiceValLabel, R.array.option_voice_gender, MyApp.config.getTtsVoice().getCode());
            View.OnClickListener vv = v -> onVoiceClicked(activity, voiceValLabel, v);
            voiceVal.setOnClickListener(vv);
            voiceValLabel.setOnClickListener(vv);
        }

        View voiceLangFrame = (TextView) getContentView().findViewById(R.id.hint_voice_lang);
        TextView voiceLangLabel = (TextView) getContentView().findViewById(R.id.label_voice_lang);
        if (voiceLangFrame != null && voiceLangLabel != null) {
            String langCode = MyApp.config.getTtsVoiceLanguage();
            // localizedLanguageName appends a suffix for English, so the code en shows as its name
            // followed by "... etc".
            String langName = localizedLanguageName(activity, langCode);
            ViewUtils.setText(voiceLangLabel, langName);
            View.OnClickListener vl = v -> onLanguageListClicked(activity, voiceLangLabel, v);
            voiceLangFrame.setOnClickListener(vl);
            voiceLangLabel.setOnClickListener(vl);
        }

        // Pitch
        View pitchFrameAll = (TextView) getContentView().findViewById(R.id.hint_pitch);
        TextView pitchLblAll = (TextView) getContentView().findViewById(R.id.label_pitch_val);
        if (pitchFrameAll != null && pitchLblAll != null) {
            // The stored pitch option's code is used as the index into option_pitch_val.
            ViewUtils.setTextFromArray(activity, pitchLblAll, R.array.option_pitch_val, MyApp.config.getTtsPitchOption().getCode());
            View.OnClickListener pc = v -> onPitchClicked(activity, pitchLblAll, v);
            pitchLblAll.setOnClickListener(pc);
            pitchFrameAll.setOnClickListener(pc);
        }

        // اللون (view)
        View viewFrame = (TextView) getContentView().findViewById(R.id.hint_view);
        TextView viewLabel = (TextView) getContentView().findViewById(R.id.label_view);
        View viewBtn = (TextView) getContentView().findViewById(R.id.btn_view);
        if (viewFrame != null && viewLabel != null && viewBtn != null) {
            try {
                // If Color.parseColor rejects the stored string, the exception is caught and the
                // label keeps its layout color.
                String hex = MyApp.config.getTtsColor();
                ViewUtils.setColor(viewLabel, Color.parseColor(hex));
            } catch (Exception ignored) {}

            View.OnClickListener vcs = v -> onColorClicked(activity, viewLabel, v);
            viewBtn.setOnClickListener(vcs);
            viewFrame.setOnClickListener(vcs);
            viewLabel.setOnClickListener(vcs);
        }

        // زر الخط (font)
        View btnFont = getContentView().findViewById(R.id.btn_font);
        if (btnFont != null) {
            ViewUtils.setTooltipText(btnFont, R.string.txt_font_size);
            btnFont.setOnClickListener(v -> onFontClicked(activity, v));
        }

        // زر المحرك
        View btnMotor = getContentView().findViewById(R.id.btn_motor);
        if (btnMotor != null) {
            ViewUtils.setTooltipText(btnMotor, R.string.hint_engine);
            btnMotor.setOnClickListener(v -> onEngineClicked(activity, v));
        }

        // زر إعدادات تحويل النص إلى كلام في النظام
        View btnCotonSettings = getContentView().findViewById(R.id.btn_option);
        if (btnCotonSettings != null) {
            ViewUtils.setTooltipText(btnCotonSettings, R.string.sync_opt);
            btnCotonSettings.setOnClickListener(v -> onOpenTtsSettings(v));
        }

        // إبلاغ المستمع بفتح الحوار وإغلاقه
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                // On dismiss, the listener is told first, then the engine is shut down and
                // dropped. Each step has its own try, so an exception from the listener cannot
                // stop the engine from being released.
                try {
                    if (listener != null) listener.onClose();
                } catch (Exception ignored) {}
                try {
                    if (tts != null) {
                        tts.shutdown();
                        tts = null;
                    }
                } catch (Exception ignored) {}
                super.onDismiss();
            }

            @Override
            public void onShow() {
                try {
                    // The listener hears about the show before the superclass callback runs.
                    if (listener != null) listener.onShown();
                } catch (Exception ignored) {}
                super.onShow();
            }
        });

        // عند إغلاق الحوار
        setCancelAction(dialog -> onDialogDismissed(dialog)).createAlertDialog();

        // Runs only after every view has been bound and filled.
        rebuild();
    }

    // ==========================
    // أحداث رئيسية
    // ==========================

    private static void onTtsInit(int status) {
    }

    private void onCloseClicked3(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {}
    }

    /**
     * The popup opens only when a listener exists. IntValueListener receives this dialog, the
     * activity and the label, so it can store and show the chosen entry.
     */
    private void onDelayClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                int options = R.array.option_delay;
                ViewUtils.showResourcePopup(anchor, options, new IntValueListener(this, activity, label));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same pattern as the delay popup, over option_volume, with SecondIntValueListener handling
     * the pick.
     */
    private void onSampleClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                int options = R.array.option_volume;
                ViewUtils.showResourcePopup(anchor, options, new SecondIntValueListener(this, activity, label));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same pattern over option_speech, with FilterSelectListener handling the pick.
     */
    private void onQualityClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                int options = R.array.option_speech;
                ViewUtils.showResourcePopup(anchor, options, new FilterSelectListener(this, activity, label));
            }
        } catch (Exception ignored) {}
    }

    private void onAutoSpeakClicked(AppCompatActivity activity, View anchor) {
        saveAutoSwitch(activity);
    }

    /**
     * Saves the switch state, then reports it through onAutoSpeakChanged, using the value read
     * back from config.
     */
    private void onDuckToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsDuckEnabled(sw.isChecked());
            MyApp.config.save(activity);
            // إخطار المستمع
            if (listener != null) {
                listener.onAutoSpeakChanged(this, MyApp.config.isTtsDuckEnabled());
            }
        } catch (Exception ignored) {}
    }

    /**
     * The state is saved before the listener is called, so it persists even if onToggle throws.
     * onToggle receives null in place of this dialog.
     */
    private void onPauseToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsPauseEnabled(sw.isChecked());
            MyApp.config.save(activity);
            listener.onToggle(null, MyApp.config.isTtsPauseEnabled());
        } catch (Exception ignored) {}
    }

    /**
     * Opens a select dialog preset to the current launch mode index. Unlike the popups, it does
     * not require a listener.
     */
    private void onLanguageClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            int options = R.array.option_launchmode;
            int value = MyApp.config.getTtsLaunchMode().getIndex();
            ButtonLayoutHelper.showSelectDialog(anchor, options, value, new ModeSelectListener(this, activity, label));
        } catch (Exception ignored) {}
    }

    /**
     * Saves auto start, then reports it through onAutoPlayChanged.
     */
    private void onAutoStartToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsAutoStart(sw.isChecked());
            MyApp.config.save(activity);
            if (listener != null) {
                listener.onAutoPlayChanged(this, MyApp.config.isTtsAutoStart());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Turning skip on also stores auto start as true, within the same save. Turning skip off
     * leaves auto start unchanged.
     */
    private static void onSkipToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsSkip(sw.isChecked());
            if (MyApp.config.isTtsSkip()) {
                MyApp.config.setTtsAutoStart(true);
            }
            MyApp.config.save(activity);
        } catch (Exception ignored) {}
    }

    private static void onVibrateToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsVibrate(sw.isChecked());
            MyApp.config.save(activity);
        } catch (Exception ignored) {}
    }

    private static void onHelpClicked(AppCompatActivity activity, View anchor) {
        try {
            // Opens the link held in the github_source string resource.
            ViewUtils.openUrl(activity, R.string.github_source);
        } catch (Exception ignored) {}
    }

    private static void onSwitchToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsSwitch(sw.isChecked());
            MyApp.config.save(activity);
        } catch (Exception ignored) {}
    }

    private static void onPlayToggled(SwitchCompat sw, AppCompatActivity activity, View anchor) {
        try {
            MyApp.config.setTtsPlay(sw.isChecked());
            MyApp.config.save(activity);
        } catch (Exception ignored) {}
    }

    /**
     * Loads the language list lazily and fills selectedLanguage before showing the labels.
     * ListRemoveListener handles the chosen index against this dialog's state.
     */
    private void onSelectLanguage(AppCompatActivity activity, TextView label, View anchor) {
        try {
            loadLanguages(activity);
            ensureSelectedLanguage();

            ViewUtils.showArrayPopup(label, languageLabels, new ListRemoveListener(this, activity, label));
        } catch (Exception ignored) {}
    }

    private void onVoiceClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                int options = R.array.option_voice_gender;

                ViewUtils.showResourcePopup(anchor, options, new ItemSelectListener(this, activity, label));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows localized names but hands the raw code list to StringSelectListener, so popup item i
     * maps to code i of option_language.
     */
    private void onLanguageListClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                // عرض قائمة اللغات
                List langs = ViewUtils.getStringList(activity, R.array.option_language);
                List<String> displayLangs = new ArrayList<>();
                for (String l : (List<String>) langs) {
                    displayLangs.add(localizedLanguageName(activity, l));
                }
                ViewUtils.showListPopup(anchor, displayLangs, new StringSelectListener(this, langs, activity, label));
            }
        } catch (Exception ignored) {}
    }

    private void onPitchClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                int options = R.array.option_pitch_val;
                ViewUtils.showResourcePopup(anchor, options, new TypeSelectListener(this, activity, label));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens a color input dialog seeded with the stored color and a fixed color string.
     * ColorPickListener receives the result together with the label to repaint.
     */
    private void onColorClicked(AppCompatActivity activity, TextView label, View anchor) {
        try {
            if (listener != null) {
                ColorInputDialog dlg = new ColorInputDialog(
                        getActivity(),
                        MyApp.config.getTtsColor(),
                        "#F9A825",
                        new ColorPickListener(this, activity, label)
                );
                dlg.show();
            }
        } catch (Exception ignored) {}
    }

    private void onFontClicked(AppCompatActivity activity, View anchor) {
        try {
            // Passes this dialog's builder matchWindow setting to the font dialog, along with a
            // cancel callback tied to this dialog.
            new TextTemplateDialog(activity, getBuilder().matchWindow, new CancelListener(this)).showDialog();
        } catch (Exception ignored) {}
    }

    private void onEngineClicked(AppCompatActivity activity, View anchor) {
        try {
            // Whether ActivityTracker reports image viewing decides which dialog opens next. Both
            // dialogs get the matchWindow setting and a close callback tied to this dialog.
            if (ActivityTracker.isImageViewing()) {
                new PickerDialog(activity, getBuilder().matchWindow, new CloseCallbackA(this)).showDialog();
            } else {
                new DisplaySettingsDialog2(activity, getBuilder().matchWindow, new CloseCallbackB(this)).showDialog();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Callback for the result of the settings screen. It reports the preferred flag captured
     * before launch, not anything read from the result.
     */
    private void onSettingsResult(boolean originalPreferred, ActivityResult result) {
        try {
            listener.onEnabledChanged(self, originalPreferred);
        } catch (Exception ignored) {}
    }

    private static void toggleViews(View sec1, View sec2, View v) {
        // Flips each view on its own. Because both start hidden, they stay in step.
        ViewUtils.setVisible(sec1, !ViewUtils.isVisible(sec1));
        ViewUtils.setVisible(sec2, !ViewUtils.isVisible(sec2));
    }

    private void onOpenTtsSettings(View v) {
        try {
            // Does nothing unless a listener supplies a launcher that reports itself registered.
            if (listener == null) return;
            IntentLauncher launcher = listener.getLauncher();
            if (launcher == null || !launcher.isRegistered()) return;

            // isPreferred is read before launch, so the callback reports the state as it was when
            // the screen opened.
            boolean preferred = listener.isPreferred();
            IntentLauncher.ResultCallback callback = result -> onSettingsResult(preferred, result);

            Intent ttsIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            // setAction replaces the action passed to the Intent constructor, so the TTS settings
            // action is the one launched.
            ttsIntent.setAction("com.android.settings.TTS_SETTINGS");
            ttsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ttsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launcher.launch(ttsIntent, callback);
        } catch (Exception ignored) {}
    }

    private void onDialogDismissed(DialogInterface dialog) {
        try {
            // Any exception from the listener's onDismissed is swallowed, so dismissal always
            // completes.
            if (listener != null) listener.onDismissed(this);
        } catch (Exception ignored) {}
    }

    // ==========================
    // السرعة وطبقة الصوت
    // ==========================

    private void resetPitch(AppCompatActivity activity, TextView label, AppCompatSeekBar bar, View v) {
        try {
            // Writes 100 and sets progress 5, the same position that (100-50)/10 gives on open, so
            // the bar, label and config agree.
            MyApp.config.setTtsPitch(100);
            MyApp.config.save(activity);
            showPitch(label, null, 100);
            bar.setProgress(5);
            if (listener != null) {
                listener.onPitchChanged(100);
            }
        } catch (Exception ignored) {}
    }

    private void decreasePitch(AppCompatSeekBar bar, AppCompatActivity activity, TextView label, View v) {
        try {
            int progress = bar.getProgress();
            int val = progress - 1;
            // Progress 0 is the floor. A press there returns before anything is saved.
            if (val < 0) return;
            bar.setProgress(val);
            applyPitchValue(activity, label, val);
        } catch (Exception ignored) {}
    }

    private void increasePitch(AppCompatSeekBar bar, AppCompatActivity activity, TextView label, View v) {
        try {
            int progress = bar.getProgress();
            int val = progress + 1;
            int max = bar.getMax();
            // Stops at the bar's max, so the buttons cannot push the stored pitch past 45*10+50 =
            // 500.
            if (val > max) return;
            bar.setProgress(val);
            applyPitchValue(activity, label, val);
        } catch (Exception ignored) {}
    }

    private void resetRate(AppCompatActivity activity, TextView label, AppCompatSeekBar bar, View v) {
        try {
            // Same reset as the first bar, applied to the stored rate, and reported through
            // onSpeedChanged.
            MyApp.config.setTtsRate(100);
            MyApp.config.save(activity);
            showRate(label, null, 100);
            bar.setProgress(5);
            if (listener != null) {
                listener.onSpeedChanged(100);
            }
        } catch (Exception ignored) {}
    }

    private void decreaseRate(AppCompatSeekBar bar, AppCompatActivity activity, TextView label, View v) {
        try {
            int progress = bar.getProgress();
            int val = progress - 1;
            // A press at progress 0 returns without saving.
            if (val < 0) return;
            bar.setProgress(val);
            applyRateValue(activity, label, val);
        } catch (Exception ignored) {}
    }

    private void increaseRate(AppCompatSeekBar bar, AppCompatActivity activity, TextView label, View v) {
        try {
            int progress = bar.getProgress();
            int val = progress + 1;
            int max = bar.getMax();
            // Stops at the max of 15, which corresponds to a stored rate of 200.
            if (val > max) return;
            bar.setProgress(val);
            applyRateValue(activity, label, val);
        } catch (Exception ignored) {}
    }

    private void saveAutoSwitch(AppCompatActivity activity) {
        try {
            // Reads the switch directly rather than the clicked view.
            SwitchCompat chk = (SwitchCompat) getContentView().findViewById(R.id.chk_auto);
            if (chk.isChecked()) {
                // Enabling requires FeatureAccessChecker.requireStandardOrPro. If that check
                // refuses, the switch is unchecked and false is stored. Otherwise the switch state
                // is stored as it is.
                if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
                    chk.setChecked(false);
                    MyApp.config.setTtsAutoEnabled(false);
                    MyApp.config.save(activity);
                    return;
                }
            }
            MyApp.config.setTtsAutoEnabled(chk.isChecked());
            MyApp.config.save(activity);
        } catch (Exception ignored) {}
    }

    private void applyRateValue(Context context, TextView label, int stepIndex) {
        // Converts a bar step to the stored rate: step 0 gives 50, step 5 gives 100, step 15 gives
        // 200. The label is updated first, then config is saved, and the listener is told last.
        int value = stepIndex * 10 + 50;
        try {
            showRate(label, null, value);
            MyApp.config.setTtsRate(value);
            MyApp.config.save(context);
            if (listener != null) {
                listener.onSpeedChanged(value);
            }
        } catch (Exception ignored) {}
    }

    private void applyPitchValue(Context context, TextView label, int stepIndex) {
        // Uses the same step mapping for pitch: step 0 gives 50 and step 45 gives 500, shown by
        // showPitch as 5.0 followed by the unit text.
        int value = stepIndex * 10 + 50;
        try {
            showPitch(label, null, value);
            MyApp.config.setTtsPitch(value);
            MyApp.config.save(context);
            if (listener != null) {
                listener.onPitchChanged(value);
            }
        } catch (Exception ignored) {}
    }

    // ==========================
    // اللغات
    // ==========================

    public void ensureSelectedLanguage() {
        try {
            // Only fills an empty or null selection, so a choice already made in this dialog
            // survives reloads.
            if (selectedLanguage == null || selectedLanguage.isEmpty()) {
                selectedLanguage = MyApp.config.getTtsLanguage();
            }
        } catch (Exception ignored) {}
    }

    public void loadLanguages(Context context) {
        try {
            // Works as a cache: it returns at once when both the preset list and the labels exist.
            // Clearing languageLabels forces a full rebuild.
            if (presetCodes != null && languageLabels != null) return;

            presetCodes = ViewUtils.getStringList(context, R.array.option_language_preferences);
            // Keeps the empty code at index 0. A null array becomes a one-item list, and a
            // non-empty list that does not start with an empty code gets one inserted. An empty
            // list is left empty.
            if (presetCodes == null) {
                presetCodes = new ArrayList<>();
                presetCodes.add("");
            } else if (!presetCodes.isEmpty() && !((String) presetCodes.get(0)).isEmpty()) {
                presetCodes.add(0, "");
            }

            languageCodes.clear();
            // With no engine, the presets are known but the labels stay null, so the next call
            // tries again.
            if (tts == null) return;

            Set<Locale> langs = null;
            try {
                langs = tts.getAvailableLanguages();
            } catch (Exception ignored) {}

            if (langs != null) {
                for (Locale loc : langs) {
                    try {
                        int result = tts.isLanguageAvailable(loc);
                        // Keeps locales that the engine reports at LANG_COUNTRY_AVAILABLE or
                        // better. Language-only availability and the negative missing or
                        // unsupported results are skipped.
                        if (result < TextToSpeech.LANG_COUNTRY_AVAILABLE) continue;
                        String code = loc.getLanguage();
                        if (code.isEmpty()) continue;
                        // Only one- or two-letter codes are kept, and codes already among the
                        // presets are skipped. Country variants collapse into one entry: en-US and
                        // en-GB both yield en once.
                        if (code.length() > 2) continue;
                        if (!presetCodes.contains(code)) {
                            if (!languageCodes.contains(code)) {
                                languageCodes.add(code);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            // If there are neither presets nor engine languages, it returns with the labels still
            // null.
            if (presetCodes.size() <= 0 && languageCodes.size() <= 0) return;

            // Engine languages are held as display-name to code pairs in a KeyValueStore. That
            // store's ordering decides their order after the presets.
            KeyValueStore node = new KeyValueStore();
            for (int i = 0; i < languageCodes.size(); i++) {
                String codes = (String) languageCodes.get(i);
                String names = languageName(context, codes);
                node.put(names, codes);
            }

            // The array is sized for the presets plus the engine entries, and languageCodes is
            // refilled in the same order, so labels[i] names codes[i]. For example, with 3 presets
            // and 2 engine codes, indices 0 to 2 are presets and 3 to 4 are engine languages.
            languageLabels = new String[presetCodes.size() + node.size()];
            try {
                languageCodes.clear();
            } catch (Exception ignored) {}

            for (int i = 0; i < presetCodes.size(); i++) {
                String code = (String) presetCodes.get(i);
                String label = languageName(context, code);
                languageLabels[i] = label;
                languageCodes.add(code);
            }

            for (int j = 0; j < node.size(); j++) {
                String label = node.getKey(j);
                String code = node.getValue(j);
                languageLabels[presetCodes.size() + j] = label;
                languageCodes.add(code);
            }

            if (selectedLanguage == null || selectedLanguage.isEmpty()) {
                selectedLanguage = MyApp.config.getTtsLanguage();
            }

            // The check above already covers this fallback, so this call changes nothing unless
            // the stored language is itself empty.
            ensureSelectedLanguage();

        } catch (Exception ignored) {}
    }

    public void updateLanguageLabel(Context context, TextView label) {
        try {
            // Loads the lists first, because the lookup below needs languageCodes.
            loadLanguages(context);

            int currentIndex = languageCodes.indexOf(selectedLanguage);
            // An unknown or empty selection falls back to index 0. If languageCodes is empty, the
            // get below throws inside the try and the label keeps its text.
            if (currentIndex < 0) currentIndex = 0;
            String codeSelected = (String) languageCodes.get(currentIndex);
            String labelSelected;
            // Index 0 shows the txt_default string rather than its label. Any other index shows
            // the matching label.
            if (currentIndex <= 0) {
                labelSelected = ViewUtils.getString(context, R.string.txt_default);
            } else {
                labelSelected = languageLabels[currentIndex];
            }
            ViewUtils.setText(label, labelSelected);
        } catch (Exception ignored) {}
    }

    static void pitchChangedFromBar(VoiceSettingsDialog self, Context context, TextView label, int stepIndex) {
        // Static bridge the first seek bar listener uses to reach the instance method.
        self.applyPitchValue(context, label, stepIndex);
    }

    static void rateChangedFromBar(VoiceSettingsDialog self, Context context, TextView label, int stepIndex) {
        // Static bridge the second seek bar listener uses to reach the instance method.
        self.applyRateValue(context, label, stepIndex);
    }

    // ==========================
    // تحديثات نصية
    // ==========================

    public static void showDelay(Context context, View target, int value) {
        if (target == null) return;
        try {
            // Only TtsManager receives the argument. The displayed text comes from the stored
            // delay: a positive value such as 300 shows as 300ms, and zero or less shows the first
            // option_delay entry.
            TtsManager.setSpeakDelay(value);
            String values = ViewUtils.getArrayItem(context, R.array.option_delay, 0);

            int v = MyApp.config.getTtsDelay();
            String result;
            if (v > 0) {
                result = v + "ms";
            } else {
                result = values;
            }
            ViewUtils.setText(target, result);
        } catch (Exception ignored) {}
    }

    public static void showRate(TextView label, AppCompatSeekBar bar, int value) {
        try {
            // Shows the raw number. The bar argument is not used.
            ViewUtils.setText(label, String.valueOf(value));
        } catch (Exception ignored) {}
    }

    public static void showPitch(TextView label, AppCompatSeekBar bar, int value) {
        try {
            String unit = ViewUtils.getString(label.getContext(), R.string.txt_ms);
            // Divides by 100 and prints one decimal in the default locale, so 150 shows as 1.5
            // followed by the txt_ms string.
            float scaled = value / 100.0f;
            String amount = String.format(Locale.getDefault(), "%.1f", scaled);
            ViewUtils.setText(label, amount + unit);
        } catch (Exception ignored) {}
    }

    public static void showOption(Context context, View target, int value) {
        if (target == null) return;
        try {
            // Scans at most 20 option_volume entries and stops at the first null or empty one. It
            // picks the first entry whose digits parse to value.
            TtsManager.setVolume(value);
            int idx = 0;
            String nameFound = "Auto";
            while (idx < 20) {
                String name = ViewUtils.getArrayItem(context, R.array.option_volume, idx);
                if (name == null || name.isEmpty()) break;
                int itemVal = 0;

                try {
                    // An entry without parsable digits counts as 0, so a value of 0 matches it. If
                    // nothing matches, the label reads Auto.
                    itemVal = Integer.parseInt(ViewUtils.digitsOnly(name));
                } catch (Exception ignored) {}
                if (value == itemVal) {
                    nameFound = name;
                    break;
                }
                idx++;
            }
            if (!nameFound.isEmpty()) {
                ViewUtils.setText(target, nameFound);
            }
        } catch (Exception ignored) {}
    }

    public static void showStyle(Context context, View target, QualityLevel style) {
        if (target == null) return;
        try {
            TtsManager.setMode(style);
            // style.getCode() is used directly as the option_speech index, so the codes must
            // follow the array order.
            String idx = ViewUtils.getArrayItem(context, R.array.option_speech, style.getCode());
            ViewUtils.setText(target, idx);
        } catch (Exception ignored) {}
    }

    static SettingsListener getListener(VoiceSettingsDialog dialog) {
        // These package-level accessors let other classes in this package reach the private
        // listener and language state that the selection listeners need.
        return dialog.listener;
    }

    static List getLanguageCodes(VoiceSettingsDialog dialog) {
        return dialog.languageCodes;
    }

    static String getSelectedLanguage(VoiceSettingsDialog dialog) {
        return dialog.selectedLanguage;
    }

    static void setSelectedLanguage(VoiceSettingsDialog dialog, String language) {
        dialog.selectedLanguage = language;
    }

    public static String localizedLanguageName(Context context, String languageCode) {
        // Passes the default_languagecode string resource as the third argument of
        // getLanguageName.
        return formatLanguageName(context, languageCode, R.string.default_languagecode);
    }

    public static String formatLanguageName(Context context, String languageCode, int arrayResId) {
        String text = ViewUtils.getLanguageName(context, languageCode, arrayResId);
        // languageCode must not be null here. For the code en, the name gets a "... etc" suffix.
        if (languageCode.equals("en")) {
            return text + "... etc";
        }
        return text;
    }

    public static String languageName(Context context, String languageCode) {
        // Passes txt_default instead, and adds no suffix. loadLanguages uses it to label both
        // presets and engine languages.
        return ViewUtils.getLanguageName(context, languageCode, R.string.txt_default);
    }

    // ==========================
    // واجهة المستمع
    // ==========================

    public abstract static class SettingsListener {
        /**
         * getLauncher is the only method that subclasses must provide. Most other callbacks
         * default to doing nothing or returning false.
         */
        public abstract IntentLauncher getLauncher();

        /**
         * The default false is what onOpenTtsSettings captures and later reports unless a subclass
         * overrides it.
         */
        public boolean isPreferred() { return false; }

        public void saveAll() {
            // Pushes the stored activated and suspended flags into TtsManager.
            TtsManager.setActivated(MyApp.config.isTtsActivated());
            TtsManager.setSuspended(MyApp.config.isTtsSuspended());
        }

        public void onDismissed(VoiceSettingsDialog dialog) {}
        public void onClose() {}
        public boolean onAutoPlayChanged(VoiceSettingsDialog dialog, boolean enable) { return false; }
        public boolean onValueChanged(VoiceSettingsDialog dialog, TextView label, int value) { return false; }
        public boolean onEngineSelected(ChmHelper helper) { return false; }
        public boolean onLanguageSelected(String language) { return false; }
        public void onLanguageSet(String language) {}
        public boolean onToggle(VoiceSettingsDialog dialog, boolean future) { return false; }
        public boolean onSpeedChanged(int newSpeed) { return false; }
        public boolean onVoiceChosen(VerticalAlign position) { return false; }
        public void onShown() {}
        public boolean onPitchChanged(int newPitch) { return false; }
        public boolean onAutoSpeakChanged(VoiceSettingsDialog dialog, boolean use) { return false; }
        public void onEnabledChanged(VoiceSettingsDialog dialog, boolean preferred) {}
        public boolean onEngineChanged(String engineName) { return false; }
        public boolean onVolumeChanged(VoiceSettingsDialog dialog, TextView label, int vol) { return false; }
        public void onStyleChanged(QualityLevel style) {}
        public void onHanjaModeChanged(HanjaMode mode) {}
        /**
         * These last five callbacks forward to others, so overriding the target also covers them.
         * For example, onColorCodeChanged reaches onEngineChanged, and onLocaleCodeChanged reaches
         * onLanguageSelected.
         */
        public boolean onColorCodeChanged(String colorCode) { return onEngineChanged(colorCode); }
        public boolean onOptionValueChanged(VoiceSettingsDialog dialog, TextView label, int value) { return onVolumeChanged(dialog, label, value); }
        public void onQualityLevelChanged(QualityLevel style) { onStyleChanged(style); }
        public boolean onBookFileChanged(ChmHelper mode) { return onEngineSelected(mode); }
        public boolean onLocaleCodeChanged(String language) { return onLanguageSelected(language); }
    }
}
