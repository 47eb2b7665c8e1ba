/*
 * Builds a reader settings panel for text and background colors and background images, wiring
 * clickable views in the container to handlers that write to the shared MyApp.controller and
 * persist with saveSettings. Preset buttons resolve color resources named from a preset key,
 * custom pickers open ColorInputDialog, and a ViewOptionsDialog handles image path, mode, alpha,
 * black-and-white and pattern choices. After each stored change the optional ColorListener is told
 * what changed, so the host can redraw. Handlers run only after the constructor has called
 * bindClickListeners, and nearly every step swallows exceptions, so a failure leaves settings
 * partly applied with no error shown.
 */
package app.settings;

import app.catalog.BookEntry;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;
import app.remote.ViewUtils;
import app.viewer.AppController;
import app.viewer.FeatureAccessChecker;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.ColorInputDialog;
import com.alvario.easyview.dialog.ViewOptionsDialog;

public class BackgroundSettingsPanel extends BaseSettingsView {
    /**
     * Kept in this class as well as passed to the base constructor; every handler checks it for
     * null, and several steps (such as resetCustomColors inside applyColors) run only when it is
     * set.
     */
    private final ColorListener listener;

    private void applyBlackPreset(AppCompatActivity activity) {
        applyPreset(activity, "black");
    }

    private void applyBluePreset(AppCompatActivity activity) {
        applyPreset(activity, "blue");
    }

    private void applyBrownPreset(AppCompatActivity activity) {
        applyPreset(activity, "brown");
    }

    /**
     * Writes whichever of the two color strings is non-empty, saves, and then notifies the
     * listener; when both are empty nothing happens at all. A background change also clears any
     * background image via resetCustomColors before onColorsChanged, with the third argument
     * reporting whether the background was set, not the caller's flag. Example: ("", "#FF112233")
     * sets only the back color, clears the image, then reports ("", "#FF112233", true).
     */
    private void applyColors(String str, String str2, boolean z) {
        if (!str.isEmpty() || !str2.isEmpty()) {
            try {
                if (!str.isEmpty()) {
                    MyApp.controller.setTextColor2(str);
                }
                // Tracks whether the background was written, because only a new background color
                // should drop the current background image or pattern.
                boolean z2 = false;
                if (!str2.isEmpty()) {
                    MyApp.controller.setBackColor2(str2);
                    z2 = true;
                }
                // Saved before the listener runs, so a listener that re-reads the controller sees
                // stored values.
                MyApp.controller.saveSettings(getActivity());
                ColorListener colorListener = this.listener;
                if (colorListener != null) {
                    if (z2) {
                        resetCustomColors();
                    }
                    colorListener.onColorsChanged(str, str2, z2);
                }
            } catch (Exception unused) {
            }
        }
    }

    private void applyDarkPreset(AppCompatActivity activity) {
        applyPreset(activity, "dark");
    }

    private void applyGrayPreset(AppCompatActivity activity) {
        applyPreset(activity, "gray");
    }

    private void applyGreenPreset(AppCompatActivity activity) {
        applyPreset(activity, "green");
    }

    private void applyPastelBrownPreset(AppCompatActivity activity) {
        applyPreset(activity, "pastel_brown");
    }

    private void applyPastelOlivePreset(AppCompatActivity activity) {
        applyPreset(activity, "pastel_olive");
    }

    private void applyPastelPaperPreset(AppCompatActivity activity) {
        applyPreset(activity, "pastel_paper");
    }

    private void applyPastelSangaPreset(AppCompatActivity activity) {
        applyPreset(activity, "pastel_sanga");
    }

    /**
     * Resolves both colors for the preset key from resources and applies them as a pair; since the
     * background string is normally non-empty, a preset also clears any background image.
     */
    private void applyPreset(Context context, String str) {
        try {
            applyColors(getTextColor(context, str), getBackColor(context, str), true);
        } catch (Exception unused) {
        }
    }

    private void applySilverPreset(AppCompatActivity activity) {
        applyPreset(activity, "silver");
    }

    private void applyWhitePreset(AppCompatActivity activity) {
        applyPreset(activity, "white");
    }

    /**
     * Attaches a handler to each known view in the container, skipping views that are absent from
     * the inflated layout. All bindings share one try block, so an exception on one view leaves
     * the views after it without handlers.
     */
    private void bindClickListeners(AppCompatActivity activity) {
        try {
            SwitchCompat switchCompat = (SwitchCompat) this.container.findViewById(2131296728);
            if (switchCompat != null) {
                // Syncs the switch to the stored flag before the listener is attached, so setting
                // the initial state does not trigger onSwitchChanged.
                switchCompat.setChecked(MyApp.controller.isTextViewThemeEnabled());
                switchCompat.setOnClickListener(view -> onSwitchChanged(switchCompat, activity, view));
            }
            // The lambdas capture the activity passed at construction, and handlers save settings
            // through it or through getActivity().
            TextView textView = (TextView) this.container.findViewById(2131298468);
            if (textView != null) {
                textView.setOnClickListener(view -> applyCurrentColors(activity, view));
            }
            TextView textView2 = (TextView) this.container.findViewById(2131298469);
            if (textView2 != null) {
                textView2.setOnClickListener(view -> clearTextOverride(activity, view));
            }
            TextView textView3 = (TextView) this.container.findViewById(2131298464);
            if (textView3 != null) {
                textView3.setOnClickListener(view -> applyAltColors(activity, view));
            }
            TextView textView4 = (TextView) this.container.findViewById(2131298465);
            if (textView4 != null) {
                textView4.setOnClickListener(view -> clearAltOverride(activity, view));
            }
            TextView textView5 = (TextView) this.container.findViewById(2131296586);
            if (textView5 != null) {
                textView5.setOnClickListener(view -> onTextPickClick(activity, view));
            }
            TextView textView6 = (TextView) this.container.findViewById(2131296585);
            if (textView6 != null) {
                textView6.setOnClickListener(view -> onBackPickClick(activity, view));
            }
            TextView textView7 = (TextView) this.container.findViewById(2131296584);
            if (textView7 != null) {
                textView7.setOnClickListener(view -> onColorPickClick(activity, view));
            }
            TextView textView8 = (TextView) this.container.findViewById(2131296573);
            if (textView8 != null) {
                textView8.setOnClickListener(view -> onBlackClick(activity, view));
            }
            TextView textView9 = (TextView) this.container.findViewById(2131296576);
            if (textView9 != null) {
                textView9.setOnClickListener(view -> onDarkClick(activity, view));
            }
            TextView textView10 = (TextView) this.container.findViewById(2131296577);
            if (textView10 != null) {
                textView10.setOnClickListener(view -> onGrayClick(activity, view));
            }
            TextView textView11 = (TextView) this.container.findViewById(2131296574);
            if (textView11 != null) {
                textView11.setOnClickListener(view -> onBlueClick(activity, view));
            }
            TextView textView12 = (TextView) this.container.findViewById(2131296583);
            if (textView12 != null) {
                textView12.setOnClickListener(view -> onSilverClick(activity, view));
            }
            TextView textView13 = (TextView) this.container.findViewById(2131296588);
            if (textView13 != null) {
                textView13.setOnClickListener(view -> onWhiteClick(activity, view));
            }
            TextView textView14 = (TextView) this.container.findViewById(2131296582);
            if (textView14 != null) {
                textView14.setOnClickListener(view -> onPastelSangaClick(activity, view));
            }
            TextView textView15 = (TextView) this.container.findViewById(2131296581);
            if (textView15 != null) {
                textView15.setOnClickListener(view -> onPastelPaperClick(activity, view));
            }
            TextView textView16 = (TextView) this.container.findViewById(2131296580);
            if (textView16 != null) {
                textView16.setOnClickListener(view -> onPastelOliveClick(activity, view));
            }
            TextView textView17 = (TextView) this.container.findViewById(2131296575);
            if (textView17 != null) {
                textView17.setOnClickListener(view -> onBrownClick(activity, view));
            }
            TextView textView18 = (TextView) this.container.findViewById(2131296578);
            if (textView18 != null) {
                textView18.setOnClickListener(view -> onGreenClick(activity, view));
            }
            TextView textView19 = (TextView) this.container.findViewById(2131296579);
            if (textView19 != null) {
                textView19.setOnClickListener(view -> onPastelBrownClick(activity, view));
            }
        } catch (Exception unused) {
        }
    }

    private String getBackColor(Context context, String str) {
        return resolveColor(context, str, "back");
    }

    // Looks up the color resource named "preset_<preset>_<kind>"
    private int getColorResourceId(Context context, String str, String str2) {
        // Android getIdentifier returns 0 when no color resource of that name exists, for example
        // a preset key with no matching "preset_<key>_back" entry.
        try {
            String str3 = "preset_" + str + "_" + str2;
            return context.getResources().getIdentifier(str3, "color", context.getPackageName());
        } catch (Exception unused) {
            return 0;
        }
    }

    private String getTextColor(Context context, String str) {
        return resolveColor(context, str, "text");
    }

    /**
     * Drops both the image path and the image resource index so a plain color background shows,
     * saves, and tells the listener through onReset.
     */
    private void resetCustomColors() {
        try {
            MyApp.controller.setBackImagePath("");
            MyApp.controller.setBackImageRes(0);
            MyApp.controller.saveSettings(getActivity());
            ColorListener colorListener = this.listener;
            if (colorListener != null) {
                colorListener.onReset();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Converts the looked-up resource to a hex string via ViewUtils; if the lookup or conversion
     * throws, the fixed fallback string is returned so applyColors still receives a non-empty
     * value.
     */
    private String resolveColor(Context context, String str, String str2) {
        try {
            return ViewUtils.getColorHex(context, getColorResourceId(context, str, str2));
        } catch (Exception unused) {
            return "#FF000000";
        }
    }

    /**
     * Called on click, after the switch has already toggled, so isChecked is the new state. Custom
     * colors are reset before onCheckedChanged so the host redraws without a background image.
     */
    private void onSwitchChanged(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        try {
            boolean isChecked = switchCompat.isChecked();
            MyApp.controller.setTextViewThemeEnabled(isChecked);
            MyApp.controller.saveSettings(activity);
            if (this.listener != null) {
                resetCustomColors();
                this.listener.onCheckedChanged(isChecked);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * The activity argument is ignored; the dialog is built from getActivity().
     */
    public void openColorPicker(AppCompatActivity activity) {
        showColorDialog();
    }

    private void pickBackgroundColor(AppCompatActivity activity) {
        String backColor = MyApp.controller.getBackColor();
        // The current background color is passed as both the initial and the reference value of
        // the dialog.
        new ColorInputDialog(getActivity(), backColor, backColor, new ColorInputDialog.ColorInputListener() {
            @Override
            public void onCancel(ColorInputDialog colorInputDialog) {
            }

            @Override
            public void onColorSelected(ColorInputDialog colorInputDialog, String str) {
                // An empty text color leaves text unchanged, so only the background is set, which
                // also clears any background image.
                BackgroundSettingsPanel.this.applyColors("", str, true);
            }
        }).show();
    }

    private void pickTextColor(AppCompatActivity activity) {
        String textColor = MyApp.controller.getTextColor();
        new ColorInputDialog(getActivity(), textColor, textColor, new ColorInputDialog.ColorInputListener() {
            @Override
            public void onCancel(ColorInputDialog colorInputDialog) {
            }

            @Override
            public void onColorSelected(ColorInputDialog colorInputDialog, String str) {
                // Only the text color is written; with an empty background argument no image reset
                // takes place.
                BackgroundSettingsPanel.this.applyColors(str, "", false);
            }
        }).show();
    }

    /**
     * Copies the current text and back colors into the light-slot pair in the controller, then
     * reports the current colors with the background flag forced to true.
     */
    private void applyCurrentColors(AppCompatActivity activity, View view) {
        AppController appController = MyApp.controller;
        appController.setLightTextColor(appController.getTextColor());
        AppController appController2 = MyApp.controller;
        appController2.setLightBackColor(appController2.getBackColor());
        MyApp.controller.saveSettings(activity);
        ColorListener colorListener = this.listener;
        if (colorListener != null) {
            colorListener.onColorsChanged(MyApp.controller.getTextColor(), MyApp.controller.getBackColor(), true);
        }
    }

    /**
     * Empties both light-slot colors, not just the text one, then resets custom colors and
     * re-sends the stored switch state so the host reapplies its theme.
     */
    private void clearTextOverride(AppCompatActivity activity, View view) {
        MyApp.controller.setLightTextColor("");
        MyApp.controller.setLightBackColor("");
        MyApp.controller.saveSettings(activity);
        if (this.listener != null) {
            resetCustomColors();
            this.listener.onCheckedChanged(MyApp.controller.isTextViewThemeEnabled());
        }
    }

    /**
     * Same as applyCurrentColors but stores the current pair into the dark-slot setters.
     */
    private void applyAltColors(AppCompatActivity activity, View view) {
        AppController appController = MyApp.controller;
        appController.setDarkTextColor(appController.getTextColor());
        AppController appController2 = MyApp.controller;
        appController2.setDarkBackColor(appController2.getBackColor());
        MyApp.controller.saveSettings(activity);
        ColorListener colorListener = this.listener;
        if (colorListener != null) {
            colorListener.onColorsChanged(MyApp.controller.getTextColor(), MyApp.controller.getBackColor(), true);
        }
    }

    /**
     * Empties both dark-slot colors and, like clearTextOverride, resets the image and re-sends the
     * switch state only when a listener exists.
     */
    private void clearAltOverride(AppCompatActivity activity, View view) {
        MyApp.controller.setDarkTextColor("");
        MyApp.controller.setDarkBackColor("");
        MyApp.controller.saveSettings(activity);
        if (this.listener != null) {
            resetCustomColors();
            this.listener.onCheckedChanged(MyApp.controller.isTextViewThemeEnabled());
        }
    }

    private void onBackPickClick(AppCompatActivity activity, View view) {
        pickBackgroundColor(activity);
    }

    private void onBlackClick(AppCompatActivity activity, View view) {
        applyBlackPreset(activity);
    }

    private void onBlueClick(AppCompatActivity activity, View view) {
        applyBluePreset(activity);
    }

    private void onBrownClick(AppCompatActivity activity, View view) {
        applyBrownPreset(activity);
    }

    private void onColorPickClick(AppCompatActivity activity, View view) {
        openColorPicker(activity);
    }

    private void onDarkClick(AppCompatActivity activity, View view) {
        applyDarkPreset(activity);
    }

    private void onGrayClick(AppCompatActivity activity, View view) {
        applyGrayPreset(activity);
    }

    private void onGreenClick(AppCompatActivity activity, View view) {
        applyGreenPreset(activity);
    }

    private void onPastelBrownClick(AppCompatActivity activity, View view) {
        applyPastelBrownPreset(activity);
    }

    private void onPastelOliveClick(AppCompatActivity activity, View view) {
        applyPastelOlivePreset(activity);
    }

    private void onPastelPaperClick(AppCompatActivity activity, View view) {
        applyPastelPaperPreset(activity);
    }

    private void onPastelSangaClick(AppCompatActivity activity, View view) {
        applyPastelSangaPreset(activity);
    }

    private void onSilverClick(AppCompatActivity activity, View view) {
        applySilverPreset(activity);
    }

    private void onTextPickClick(AppCompatActivity activity, View view) {
        pickTextColor(activity);
    }

    /**
     * Every callback below returns false from its body and from its catch, whether or not the
     * change succeeded.
     */
    private void showColorDialog() {
        try {
            new ViewOptionsDialog(getActivity(), new ViewOptionsDialog.OptionListener() {
                @Override
                public boolean onNameChanged(String str) {
                    try {
                        // A path that BookEntry cannot parse into an entry is ignored; otherwise
                        // the entry's own path is applied, subject to the feature check in
                        // applyBackgroundImage.
                        BookEntry entry = BookEntry.fromPath(str);
                        if (entry == null) {
                            return false;
                        }
                        BackgroundSettingsPanel.this.applyBackgroundImage(entry.getPath());
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }

                @Override
                public boolean onModeChanged(ImageStyle imageStyle) {
                    try {
                        // The chosen mode is stored as given, but the listener is told STRETCH
                        // whenever a built-in image resource index above 0 is active, so the host
                        // display and the stored mode can differ.
                        MyApp.controller.setBackImageMode(imageStyle);
                        MyApp.controller.saveSettings(BackgroundSettingsPanel.this.getActivity());
                        if (MyApp.controller.getBackImageRes() > 0) {
                            imageStyle = ImageStyle.STRETCH;
                        }
                        if (BackgroundSettingsPanel.this.listener != null) {
                            BackgroundSettingsPanel.this.listener.onStyleChanged(imageStyle);
                        }
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }

                @Override
                public boolean onStyleChanged(ImageFile imageFile) {
                    try {
                        // The ImageFile value chosen in the dialog is stored with
                        // setBackImageAlpha and then forwarded as-is to onImageChanged.
                        MyApp.controller.setBackImageAlpha(imageFile);
                        MyApp.controller.saveSettings(BackgroundSettingsPanel.this.getActivity());
                        if (BackgroundSettingsPanel.this.listener != null) {
                            BackgroundSettingsPanel.this.listener.onImageChanged(imageFile);
                        }
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }

                @Override
                public boolean onSwitchChanged(boolean z) {
                    try {
                        // Stores the boolean flag with setBackImageBw and forwards the same value
                        // to onPatternChanged.
                        MyApp.controller.setBackImageBw(z);
                        MyApp.controller.saveSettings(BackgroundSettingsPanel.this.getActivity());
                        if (BackgroundSettingsPanel.this.listener != null) {
                            BackgroundSettingsPanel.this.listener.onPatternChanged(z);
                        }
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }

                @Override
                public boolean onOptionChanged(int i, boolean z) {
                    try {
                        // Pattern index and the boolean are handed to applyPattern, which sets
                        // contrasting colors before selecting the pattern.
                        BackgroundSettingsPanel.this.applyPattern(i, z);
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }

                @Override
                public boolean onReset() {
                    try {
                        BackgroundSettingsPanel.this.resetCustomColors();
                        return false;
                    } catch (Exception unused) {
                        return false;
                    }
                }
            }).show();
        } catch (Exception unused) {
        }
    }

    private void onWhiteClick(AppCompatActivity activity, View view) {
        applyWhitePreset(activity);
    }

    /**
     * Only re-syncs the theme switch with the stored flag; other views keep their current state.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            SwitchCompat switchCompat = (SwitchCompat) this.container.findViewById(2131296728);
            if (switchCompat != null) {
                switchCompat.setChecked(MyApp.controller.isTextViewThemeEnabled());
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void refreshAll(AppCompatActivity activity) {
        // When the controller reports a light background, the picker buttons and one extra view
        // get a fixed dark text color and light-variant backgrounds; otherwise their styling is
        // left untouched. The switch is refreshed in both cases.
        if (MyApp.controller.isLightBackground(getActivity())) {
            try {
                TextView textView = (TextView) this.container.findViewById(2131296586);
                TextView textView2 = (TextView) this.container.findViewById(2131296585);
                TextView textView3 = (TextView) this.container.findViewById(2131296584);
                TextView textView4 = (TextView) this.container.findViewById(2131298335);
                ViewUtils.setViewTextColor(textView, -16777216);
                ViewUtils.setViewTextColor(textView2, -16777216);
                ViewUtils.setViewTextColor(textView3, -16777216);
                ViewUtils.setViewTextColor(textView4, -16777216);
                ViewUtils.setViewBackground(textView, 2131230935);
                ViewUtils.setViewBackground(textView2, 2131230935);
                ViewUtils.setViewBackground(textView3, 2131230935);
                ViewUtils.setViewBackground(textView4, 2131230936);
            } catch (Exception unused) {
            }
        }
        refresh(activity);
    }

    /**
     * Callback contract for the host; it extends Host so the same object can also serve as the
     * base view's host.
     */
    public static abstract class ColorListener extends Host {
        public abstract void onCheckedChanged(boolean z);

        public abstract void onColorsChanged(String str, String str2, boolean z);

        public abstract void onImageChanged(ImageFile imageFile);

        public abstract void onImagePathChanged(String str);

        public abstract void onPatternChanged(boolean z);

        public abstract void onPresetSelected(int i);

        public abstract void onReset();

        public abstract void onStyleChanged(ImageStyle imageStyle);
    }

    /**
     * The base constructor runs first and must set up container, since bindClickListeners looks
     * views up in it immediately afterwards.
     */
    public BackgroundSettingsPanel(AppCompatActivity activity, boolean z, ViewGroup viewGroup, ColorListener colorListener) {
        super(activity, z, viewGroup, colorListener);
        this.listener = colorListener;
        bindClickListeners(activity);
    }

    private void applyBackgroundImage(String str) {
        // Clearing the image (null or empty path) is always allowed; setting a real path needs
        // FeatureAccessChecker.hasStandardOrPro to pass, and otherwise the call does nothing and
        // no listener is notified.
        if (str == null || str.isEmpty() || FeatureAccessChecker.hasStandardOrPro(getActivity())) {
            try {
                MyApp.controller.setBackImagePath(str);
                AppController appController = MyApp.controller;
                // The image resource index is written back with its current value, so setting a
                // path leaves the built-in image index as it was.
                appController.setBackImageRes(appController.getBackImageRes());
                MyApp.controller.saveSettings(getActivity());
                ColorListener colorListener = this.listener;
                if (colorListener != null) {
                    colorListener.onImagePathChanged(str);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * The ordering matters: the color calls set a non-empty background, which runs
     * resetCustomColors and zeroes the image resource, and only then does applyPresetIndex store
     * i. Example with z true and i = 3: text gets "#FF000000", back gets "#FFFFFFFF", the image
     * resource is cleared to 0 and then set to 3, and the listener sees TILE before
     * onPresetSelected(3).
     */
    private void applyPattern(int i, boolean z) {
        try {
            applyColors("", "", false);
            if (z) {
                applyColors("#FF000000", "#FFFFFFFF", false);
            } else {
                applyColors("#FFFFFFFF", "#FF000000", false);
            }
            ColorListener colorListener = this.listener;
            if (colorListener != null) {
                colorListener.onStyleChanged(ImageStyle.TILE);
            }
            applyPresetIndex(i);
        } catch (Exception unused) {
        }
    }

    /**
     * Selects a built-in background by index, clears any file path so the two sources do not
     * compete, saves, and reports the index to the listener.
     */
    private void applyPresetIndex(int i) {
        try {
            MyApp.controller.setBackImagePath("");
            MyApp.controller.setBackImageRes(i);
            MyApp.controller.saveSettings(getActivity());
            ColorListener colorListener = this.listener;
            if (colorListener != null) {
                colorListener.onPresetSelected(i);
            }
        } catch (Exception unused) {
        }
    }
}
