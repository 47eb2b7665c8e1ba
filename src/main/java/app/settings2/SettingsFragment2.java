/*
 * Builds a settings page in which each row shows a value stored in MyApp.prefs and opens a picker
 * when tapped. onContentReady runs after the layout exists. It looks up each label and value view
 * by id, shows the entry of a string array at the stored index, and attaches the click listeners.
 * Each picker writes the choice back to MyApp.prefs, saves it, may apply a side effect such as the
 * screen mode or the theme, and redraws its row from the stored value rather than from the tapped
 * position. The redraws look views up through getRootView(), so they rely on the fragment's view
 * still existing when the callbacks fire.
 */
package app.settings2;

import app.filelist.FileListPage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.HistoryModeDialog;
import com.alvario.easyview.dialog.ThreadPriorityDialog;
import com.alvario.easyview.dialog.FormatDialog;
import com.alvario.easyview.dialog.ListPickerDialog;
import com.alvario.easyview.dialog.ScreenModeDialog;
import com.alvario.easyview.dialog.ZoomDialog;
import com.alvario.easyview.dialog.ToggleDialog;

import java.util.List;

import language.LanguageSetting;

import app.remote.ViewUtils;

import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;

import ui.theme.ThemeMode;

import app.settings3.ColorMode;
import app.settings3.ColorScheme;
import app.settings3.LogLevel;
import app.settings3.ViewMode;
import app.settings3.SleepTimer;
import app.settings3.ViewSettings;

/**
 * The layout id is set only in the constructor that takes host callbacks.
 */
public class SettingsFragment2 extends BaseFragment {
    @Override
    public int getTitleResId() {
        return 2131822195;
    }

    @Override
    public void onContentReady() {
        // The base class runs its own setup before any view is looked up here.
        super.onContentReady();
        // A single try covers the whole setup. An exception in one row stops the wiring of every
        // later row, while the earlier rows keep their listeners.
        try {
            Context context = getAppContext();
            TextView sizeLabel = (TextView) getRootView().findViewById(2131298606);
            TextView sizeValue = (TextView) getRootView().findViewById(2131298608);
            // The value text is the array entry at the stored thread priority's index.
            // setArrayItem takes the view itself, not an id to look up.
            ViewUtils.setArrayItem(context, sizeValue, 2130903043, MyApp.prefs.getThreadPriority().getIndex());
            // Label and value share one listener, so tapping either opens the same dialog. The
            // listener captures sizeValue so that the dialog's callback redraws that exact view.
            View.OnClickListener sizeListener = x -> this.showValueDialog(context, sizeValue, x);
            // findViewById returns null when the layout has no such view, so each listener is
            // attached only after a null check.
            if (sizeLabel != null) {
                sizeLabel.setOnClickListener(sizeListener);
            }
            if (sizeValue != null) {
                sizeValue.setOnClickListener(sizeListener);
            }
            // The LanguageSetting built from the language code array supplies the current code,
            // and getLanguageName turns that code into the row's display text.
            LanguageSetting logSetting = new LanguageSetting(context, 2130903083);
            String languageName = MyApp.prefs.getLanguageName(context, logSetting.getCode());
            TextView logLabel = (TextView) getRootView().findViewById(2131298598);
            TextView logValue = (TextView) getRootView().findViewById(2131298600);
            // Three views here (label, value and a third line) all open the same language list.
            TextView logSettings = (TextView) getRootView().findViewById(2131298599);
            ViewUtils.setText(logValue, languageName);
            if (logLabel != null) {
                logLabel.setOnClickListener(x -> showLanguageChoice(x));
            }
            if (logValue != null) {
                logValue.setOnClickListener(x -> showLanguageChoice(x));
            }
            if (logSettings != null) {
                logSettings.setOnClickListener(x -> showLanguageChoice(x));
            }
            // The stored theme mode value goes through ThemeMode.fromId and back out with getId,
            // and the result picks the array entry to show. showZoomDialog repeats the same
            // computation after a change.
            int logLevelIndex = ThemeMode.fromId(MyApp.prefs.getThemeModeValue(context)).getId();
            ViewUtils.showArrayItem(getRootView(), 2131297913, 2130903045, logLevelIndex);
            TextView zoomLabel = (TextView) getRootView().findViewById(2131297912);
            TextView zoomValue = (TextView) getRootView().findViewById(2131297913);
            if (zoomLabel != null) {
                zoomLabel.setOnClickListener(x -> this.showZoomDialog(x));
            }
            if (zoomValue != null) {
                zoomValue.setOnClickListener(x -> this.showZoomDialog(x));
            }
            // The checked state comes from prefs at setup. Only a click listener is attached, and
            // setChecked does not fire click listeners, so this initial state is never saved back.
            SwitchCompat set1 = (SwitchCompat) getRootView().findViewById(2131296728);
            if (set1 != null) {
                set1.setChecked(MyApp.prefs.isFirstOptionEnabled());
                set1.setOnClickListener(x -> onFirstSwitchToggled(set1, context, x));
            }
            // The ViewSettings code is used directly as the array index, so the codes must line up
            // with the positions of that array's entries.
            ViewUtils.showArrayItem(getRootView(), 2131298434, 2130903108, MyApp.prefs.getViewSettings().getCode());
            TextView colorLabel = (TextView) getRootView().findViewById(2131298433);
            TextView colorValue = (TextView) getRootView().findViewById(2131298434);
            TextView colorDesc = (TextView) getRootView().findViewById(2131298435);
            if (colorLabel != null) {
                colorLabel.setOnClickListener(x -> showThemeModeChoice(x));
            }
            if (colorValue != null) {
                colorValue.setOnClickListener(x -> showThemeModeChoice(x));
            }
            if (colorDesc != null) {
                colorDesc.setOnClickListener(x -> showThemeModeChoice(x));
            }
            TextView resolutionLabel = (TextView) getRootView().findViewById(2131298145);
            TextView resolutionValue = (TextView) getRootView().findViewById(2131298146);
            ViewUtils.showArrayItem(getRootView(), 2131298146, 2130903074, MyApp.prefs.getScreenMode().getCode());
            // The callback stores the mode, applies the value read back from prefs, saves it and
            // then redraws the row, all inside its own try.
            View.OnClickListener screenModeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new ScreenModeDialog(getHostActivity(), true, new ScreenModeDialog.Callback() {
                            @Override
                            public boolean onSelected(ViewMode screenMode) {
                                try {
                                    MyApp.prefs.setScreenMode(getHostActivity(), screenMode);
                                    MyApp.prefs.applyScreenMode(getHostActivity(), MyApp.prefs.getScreenMode(), false);
                                    MyApp.prefs.save(context);
                                    ViewUtils.showArrayItem(getRootView(), 2131298146, 2130903074, MyApp.prefs.getScreenMode().getCode());
                                    // Notch modes need Android 9 or newer
                                    if (screenMode.getCode() >= ViewMode.FULL_NOTCH.getCode() && Build.VERSION.SDK_INT < 28) {
                                        // Every mode whose code is at or above FULL_NOTCH counts
                                        // here, so the order of the ViewMode codes decides which
                                        // picks show the error. The mode has already been stored,
                                        // applied and saved by this point.
                                        MessageDispatcher.showLevelResource(getHostActivity().getApplicationContext(), LogLevel.ERROR, 2131821634);
                                    }
                                } catch (Exception e) {
                                }
                                return false;
                            }

                            @Override
                            public boolean onClosed(boolean b) {
                                return super.onClosed(b);
                            }
                        }).show();
                    } catch (Exception e2) {
                    }
                }
            };
            if (resolutionLabel != null) {
                resolutionLabel.setOnClickListener(screenModeListener);
            }
            if (resolutionValue != null) {
                resolutionValue.setOnClickListener(screenModeListener);
            }
            // This switch follows the same pattern as the first one: it is checked from prefs and
            // saved on click.
            SwitchCompat set2 = (SwitchCompat) getRootView().findViewById(2131296726);
            if (set2 != null) {
                set2.setChecked(MyApp.prefs.isSecondOptionEnabled());
                set2.setOnClickListener(x -> onSecondSwitchToggled(set2, context, x));
            }
            // Either condition on its own hides the row: an API level below 26, or ViewUtils
            // reporting the option as unsupported. Nothing here shows the row again.
            if (Build.VERSION.SDK_INT < 26) {
                ViewUtils.hideView(getRootView().findViewById(2131297525));
            }
            if (!ViewUtils.isOptionSupported()) {
                ViewUtils.hideView(getRootView().findViewById(2131297525));
            }
            TextView afLabel = (TextView) getRootView().findViewById(2131298226);
            TextView afValue = (TextView) getRootView().findViewById(2131298228);
            // The af type is stored as a plain int and serves directly as the array index.
            ViewUtils.showArrayItem(getRootView(), 2131298228, 2130903082, MyApp.prefs.getAfType());
            View.OnClickListener afTypeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new ListPickerDialog(getHostActivity(), true, new ListPickerDialog.SelectionListener() {
                            @Override
                            public boolean onItemSelected(int afType) {
                                try {
                                    // On API 30 and later the error message is shown, but the
                                    // choice is still stored, saved and applied afterwards.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        MessageDispatcher.showLevelResource(getHostActivity().getApplicationContext(), LogLevel.ERROR, 2131821635);
                                    }
                                    // Here the value is saved before applyAfType runs, and
                                    // applyAfType gets null for its two extra arguments.
                                    MyApp.prefs.setAfType(getHostActivity(), afType);
                                    MyApp.prefs.save(context);
                                    MyApp.prefs.applyAfType(getHostActivity(), null, null);
                                    ViewUtils.showArrayItem(getRootView(), 2131298228, 2130903082, MyApp.prefs.getAfType());
                                } catch (Exception e) {
                                }
                                return false;
                            }
                        }).show();
                    } catch (Exception e2) {
                    }
                }
            };
            if (afLabel != null) {
                afLabel.setOnClickListener(afTypeListener);
            }
            if (afValue != null) {
                afValue.setOnClickListener(afTypeListener);
            }
            // The color scheme, log level, history mode and sleep timer rows all follow one
            // pattern: show the array entry at the stored index, then wire both label and value to
            // a picker.
            ViewUtils.showArrayItem(getRootView(), 2131298448, 2130903111, MyApp.prefs.getColorScheme().getIndex());
            TextView rotateLabel = (TextView) getRootView().findViewById(2131298447);
            TextView rotateValue = (TextView) getRootView().findViewById(2131298448);
            if (rotateLabel != null) {
                rotateLabel.setOnClickListener(x -> showRotationModeChoice(x));
            }
            if (rotateValue != null) {
                rotateValue.setOnClickListener(x -> showRotationModeChoice(x));
            }
            ViewUtils.showArrayItem(getRootView(), 2131298289, 2130903093, MyApp.prefs.getLogLevel().getIndex());
            TextView screenLabel = (TextView) getRootView().findViewById(2131298288);
            TextView screenValue = (TextView) getRootView().findViewById(2131298289);
            if (screenLabel != null) {
                screenLabel.setOnClickListener(x -> showScreenModeChoice(x));
            }
            if (screenValue != null) {
                screenValue.setOnClickListener(x -> showScreenModeChoice(x));
            }
            ViewUtils.showArrayItem(getRootView(), 2131298245, 2130903085, MyApp.prefs.getHistoryMode().getIndex());
            TextView historyLabel = (TextView) getRootView().findViewById(2131298243);
            TextView historyValue = (TextView) getRootView().findViewById(2131298245);
            if (historyLabel != null) {
                historyLabel.setOnClickListener(x -> this.showModeDialog(x));
            }
            if (historyValue != null) {
                historyValue.setOnClickListener(x -> this.showModeDialog(x));
            }
            // The format row and the pair after it draw no value at setup; tapping them only opens
            // a dialog.
            TextView formatLabel = (TextView) getRootView().findViewById(2131297901);
            if (formatLabel != null) {
                formatLabel.setOnClickListener(x -> this.showFormatDialog(x));
            }
            TextView formatValue = (TextView) getRootView().findViewById(2131297900);
            if (formatValue != null) {
                formatValue.setOnClickListener(x -> this.showFormatDialog(x));
            }
            // Both of these views open showTypeDialog.
            TextView leftColumnOption3 = (TextView) getRootView().findViewById(2131298622);
            if (leftColumnOption3 != null) {
                leftColumnOption3.setOnClickListener(x -> this.showTypeDialog(x));
            }
            TextView typeLabel = (TextView) getRootView().findViewById(2131298621);
            if (typeLabel != null) {
                typeLabel.setOnClickListener(x -> this.showTypeDialog(x));
            }
            // The stored SleepTimer's index picks the shown entry, and showSizePicker redraws the
            // row the same way after a pick.
            ViewUtils.showArrayItem(getRootView(), 2131297894, 2130903042, MyApp.prefs.getSleepTimer().getIndex());
            TextView scrollLabel = (TextView) getRootView().findViewById(2131297893);
            TextView scrollValue = (TextView) getRootView().findViewById(2131297894);
            if (scrollLabel != null) {
                scrollLabel.setOnClickListener(x -> this.showSizePicker(x));
            }
            if (scrollValue != null) {
                scrollValue.setOnClickListener(x -> this.showSizePicker(x));
            }
        } catch (Exception e) {
        }
    }

    /**
     * ValueChangeListener holds the value view passed in from onContentReady, so the row updates
     * after a pick without another lookup by id.
     */
    private void showValueDialog(Context context, TextView valueView, View x) {
        try {
            new ThreadPriorityDialog(getHostActivity(), true, new ValueChangeListener(this, context, valueView)).show();
        } catch (Exception e) {
        }
    }

    /**
     * Static because it needs only its arguments. A switch has already flipped when its click
     * listener fires, so isChecked gives the new state, which is stored and saved at once.
     */
    private static void onFirstSwitchToggled(SwitchCompat set1, Context context, View v) {
        MyApp.prefs.setFirstOptionEnabled(set1.isChecked());
        MyApp.prefs.save(context);
    }

    /**
     * Same as the first switch, applied to the second flag.
     */
    private static void onSecondSwitchToggled(SwitchCompat set2, Context context, View v) {
        MyApp.prefs.setSecondOptionEnabled(set2.isChecked());
        MyApp.prefs.save(context);
    }

    /**
     * Opens a popup menu of the sleep timer array anchored at the tapped view.
     */
    private void showSizePicker(View x) {
        try {
            ViewUtils.showArrayMenu(x, 2130903042, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int id) {
                    try {
                        // The selected id is used as a position; for example, id 2 yields the
                        // SleepTimer at index 2, and the row is then redrawn from the stored
                        // value's index.
                        SleepTimer sleepTimer = SleepTimer.fromIndex(id);
                        MyApp.prefs.setSleepTimer(sleepTimer);
                        // This save uses the host activity as context, while the switches use the
                        // context from getAppContext.
                        MyApp.prefs.save(getHostActivity());
                        ViewUtils.showArrayItem(getRootView(), 2131297894, 2130903042, MyApp.prefs.getSleepTimer().getIndex());
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e2) {
        }
    }

    /**
     * The callback overrides nothing, so whatever is done with the choice is left to
     * ToggleDialog's defaults, and no row is redrawn here.
     */
    private void showTypeDialog(View v) {
        try {
            new ToggleDialog(getHostActivity(), true, new ToggleDialog.ToggleCallback() {
            }).show();
        } catch (Exception e) {
        }
    }

    private void showModeDialog(View v) {
        try {
            new HistoryModeDialog(getHostActivity(), true, new HistoryModeDialog.Callback() {
                @Override
                public boolean onSelected(app.settings3.MenuScope mode) {
                    // the row shows the new choice, as the other rows of the page do
                    ViewUtils.showArrayItem(getRootView(), 2131298245, 2130903085, MyApp.prefs.getHistoryMode().getIndex());
                    // The row is read from prefs before this call, so it shows the new mode only
                    // if the dialog stored the mode before calling back.
                    return super.onSelected(mode);
                }
            }).show();
        } catch (Exception e) {
        }
    }

    private void showFormatDialog(View v) {
        try {
            // As with the type dialog, the empty callback leaves the choice to FormatDialog's
            // defaults.
            new FormatDialog(getHostActivity(), true, new FormatDialog.Callback() {
            }).show();
        } catch (Exception e) {
        }
    }

    private void showZoomDialog(View v) {
        try {
            new ZoomDialog(getHostActivity(), true, new ZoomDialog.Callback() {
                @Override
                public boolean onSelected(ThemeMode themeMode) {
                    try {
                        // Recomputes the row index exactly as onContentReady does, then hands the
                        // choice to the default handler.
                        int logLevelIndex = ThemeMode.fromId(MyApp.prefs.getThemeModeValue(getHostActivity())).getId();
                        ViewUtils.showArrayItem(getRootView(), 2131297913, 2130903045, logLevelIndex);
                    } catch (Exception e) {
                    }
                    return super.onSelected(themeMode);
                }
            }).show();
        } catch (Exception e2) {
        }
    }

    // Lists the available languages with the current one checked
    private void showLanguageChoice(View x) {
        try {
            Context context = getAppContext();
            // Returns without showing a dialog when there is no setting, or when its code is null
            // or throws, because no entry could be checked.
            LanguageSetting setting = MyApp.prefs.getLanguageSetting(context);
            if (setting == null) {
                return;
            }
            String current = null;
            try {
                current = setting.getCode();
            } catch (Exception e) {
            }
            if (current == null) {
                return;
            }
            // Uses the same code array that builds the setting in onContentReady. An empty list
            // also ends here.
            List<String> codes = ViewUtils.getStringList(context, 2130903083);
            if (codes.isEmpty()) {
                return;
            }
            String[] labels = new String[codes.size()];
            // Stays at 0 when no code matches, so the first entry is checked. Matching ignores
            // case, so "EN" matches "en", and if several codes match, the last one wins.
            int checkedItem = 0;
            for (int i = 0; i < codes.size(); i++) {
                labels[i] = MyApp.prefs.getLanguageName(context, (String) codes.get(i));
                if (((String) codes.get(i)).equalsIgnoreCase(current)) {
                    checkedItem = i;
                }
            }
            AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(context);
            // labels and codes share positions, so the tapped index selects the code in the same
            // slot.
            dialogBuilder.setTitle(ViewUtils.getString(context, 2131821447)).setSingleChoiceItems(labels, checkedItem, (di, which) -> selectOption(labels, codes, context, di, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), dialogBuilder);
        } catch (Exception e) {
        }
    }

    private void selectOption(String[] labels, List<String> codes, Context context, DialogInterface di, int which) {
        try {
            // An index past the end of labels skips the update, but the dialog still closes.
            if (labels.length > which) {
                String langCode = (String) codes.get(which);
                // The language is stored and the row's value view is relabelled, then
                // ThemeHelper.refreshActivity is called on the host activity with
                // ColorMode.OPTION.
                MyApp.prefs.setLanguage(getHostActivity(), langCode);
                String langLabel = MyApp.prefs.getLanguageName(context, langCode);
                ViewUtils.setText((TextView) getRootView().findViewById(2131298600), langLabel);
                MyApp.prefs.setLanguage(getHostActivity(), langCode);
                ThemeHelper.refreshActivity(getHostActivity(), ColorMode.OPTION);
            }
        } catch (Exception e) {
        } finally {
            // The dismiss sits in finally, so the dialog closes even when the index check fails or
            // a step throws.
            di.dismiss();
        }
    }

    private void showScreenModeChoice(View x) {
        try {
            Context context = getAppContext();
            AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(context);
            // A single-choice list over the log level array, with the stored level's index
            // checked.
            dialogBuilder.setSingleChoiceItems(2130903093, MyApp.prefs.getLogLevel().getIndex(), (DialogInterface di, int which) -> applyScreenMode(context, di, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), dialogBuilder);
        } catch (Exception e) {
        }
    }

    /**
     * There is no try here, so an exception from fromIndex or save propagates out of the click
     * handler and dismiss is never reached.
     */
    private void applyScreenMode(Context context, DialogInterface di, int which) {
        LogLevel logLevel = LogLevel.fromIndex(which);
        MyApp.prefs.setLogLevel(logLevel);
        MyApp.prefs.save(context);
        ViewUtils.showArrayItem(getRootView(), 2131298289, 2130903093, MyApp.prefs.getLogLevel().getIndex());
        di.dismiss();
    }

    private void showThemeModeChoice(View x) {
        try {
            Context context = getAppContext();
            // The ViewSettings code serves as the checked position, and applyThemeMode turns the
            // tapped position back into a value through ViewSettings.fromCode.
            int currentIndex = MyApp.prefs.getViewSettings().getCode();
            AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(context);
            dialogBuilder.setTitle(ViewUtils.getString(context, 2131822083)).setSingleChoiceItems(2130903108, currentIndex, (DialogInterface di, int which) -> applyThemeMode(context, di, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), dialogBuilder);
        } catch (Exception e) {
        }
    }

    private void applyThemeMode(Context context, DialogInterface di, int which) {
        MyApp.prefs.setViewSettings(ViewSettings.fromCode(which));
        MyApp.prefs.save(context);
        ViewUtils.showArrayItem(getRootView(), 2131298434, 2130903108, MyApp.prefs.getViewSettings().getCode());
        // applyColorMode runs with ColorMode.NONE after the save and the redraw.
        MyApp.prefs.applyColorMode(getHostActivity(), ColorMode.NONE);
        di.dismiss();
    }

    private void showRotationModeChoice(View x) {
        try {
            Context context = getAppContext();
            AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(context);
            // The stored ColorScheme's index is the checked position, and applyRotationMode maps
            // the tapped position back through fromIndex.
            dialogBuilder.setSingleChoiceItems(2130903111, MyApp.prefs.getColorScheme().getIndex(), (DialogInterface di, int which) -> applyRotationMode(context, di, which));
            ThemeHelper.showBuilderDialog(getHostActivity(), dialogBuilder);
        } catch (Exception e) {
        }
    }

    private void applyRotationMode(Context context, DialogInterface di, int which) {
        ColorScheme colorScheme = ColorScheme.fromIndex(which);
        MyApp.prefs.setColorScheme(colorScheme);
        MyApp.prefs.save(context);
        // After saving, ButtonLayoutHelper reapplies the activity theme from prefs, and the row is
        // redrawn after that.
        ButtonLayoutHelper.applyActivityThemeSame(getHostActivity(), MyApp.prefs.getActivityTheme(getAppContext()), true);
        ViewUtils.showArrayItem(getRootView(), 2131298448, 2130903111, MyApp.prefs.getColorScheme().getIndex());
        di.dismiss();
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }

    @Override
    public View onCreateView(LayoutInflater in, ViewGroup root, Bundle args) {
        return super.onCreateView(in, root, args);
    }

    /**
     * Fragments need a public no-argument constructor so the platform can recreate them; this one
     * sets no layoutId.
     */
    public SettingsFragment2() {
    }

    /**
     * Hands the host callbacks to BaseFragment and sets the layout to inflate for this page.
     */
    public SettingsFragment2(FileListPage.HostCallbacks callbacks) {
        super(callbacks);
        this.layoutId = 2131493097;
    }
}
