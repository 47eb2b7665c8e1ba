/*
 * Builds an options dialog whose switch, checkboxes, font-size row and color row edit working
 * copies of title-related settings read from MyApp.controller. The constructor loads each value
 * into a field, sets the matching widget from it and attaches a click handler that copies the
 * widget state back into that field. Font size is changed through a list popup served by
 * SizePickListener, and color through a ColorInputDialog. The controller is written only in
 * saveSettings, on dismissal, which writes every field back, calls loadList and then notifies the
 * SaveListener.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.IconSize;

/**
 * The widget handlers and saveSettings share the edited values through these fields for the
 * lifetime of the dialog.
 */
public class ViewOptionsDialog2 extends BaseDialog2 {

    /**
     * The constructor replaces these defaults with controller values before binding widgets, and
     * saveSettings passes each one to the setter paired with its getter; for example, showGuides
     * comes from isBatteryShown and goes to setTitleBattery.
     */
    private boolean enabledSwitch = true;
    private boolean showGuides = true;
    private boolean highlightLines = true;
    private boolean wordWrap = true;
    private boolean autoIndent = true;
    private boolean spellCheck = false;
    private boolean boldText = false;
    private boolean italicText = false;
    private boolean underlineText = false;
    private boolean monospace = false;
    private boolean smoothScroll = false;
    private boolean showToolbar = true;
    /**
     * Goes to setTitleColorText when mode is TEXT and to setTitleColor otherwise; it is
     * package-private, so classes in this package can assign it.
     */
    String colorValue = "";
    /**
     * Package-private, so SizePickListener can replace it when a size is picked.
     */
    IconSize fontSize = IconSize.SMALL;

    /**
     * May be null, which saveSettings checks before calling it.
     */
    private final SaveListener listener;
    /**
     * Chooses the controller color getter and setter, and whether the color row is visible.
     */
    private final ColorMode mode;
    private static final ThemeStyle theme = ThemeStyle.DARK;

    /**
     * Subclass this to run code after saveSettings has written the values and called loadList.
     */
    public abstract static class SaveListener {
        public abstract void onSaved();
    }

    public ViewOptionsDialog2(final AppCompatActivity activity, ColorMode mode, SaveListener saveListener) {
        // The base constructor must set up the layout first, or the getContentView lookups below
        // would find no widgets.
        super(activity, R.layout.view_title_options_dialog, 0, theme, true);

        this.listener = saveListener;
        this.mode = mode;

        // If colorValue is not replaced later, this same stored value is written back on save.
        colorValue = mode == ColorMode.TEXT ? MyApp.controller.getTitleColor() : MyApp.controller.getViewTitleColor();

        enabledSwitch = MyApp.controller.loadTitleShow();

        SwitchCompat swTitlePanel = getContentView().findViewById(R.id.swTitlePanel);
        // Each widget is optional; when a lookup returns null, the field keeps the loaded value
        // and is saved back unchanged.
        if (swTitlePanel != null) {
            swTitlePanel.setChecked(enabledSwitch);
            // A checkable view toggles itself before its click listener runs, so isChecked here
            // gives the state the user now sees.
            swTitlePanel.setOnClickListener(vw -> onEnabledSwitchToggled(swTitlePanel, vw));
        }

        showGuides = MyApp.controller.isBatteryShown();
        CheckBox chkBattery = getContentView().findViewById(R.id.chkBattery);
        if (chkBattery != null) {
            chkBattery.setChecked(showGuides);
            chkBattery.setOnClickListener(vw -> onShowGuidesToggled(chkBattery, vw));
        }

        highlightLines = MyApp.controller.isTitleTime();
        CheckBox chkHighlightLines = getContentView().findViewById(R.id.chkHighlightLines);
        if (chkHighlightLines != null) {
            chkHighlightLines.setChecked(highlightLines);
            chkHighlightLines.setOnClickListener(vw -> onHighlightLinesToggled(chkHighlightLines, vw));
        }

        wordWrap = MyApp.controller.isFileTitleShown();
        CheckBox chkWordWrap = getContentView().findViewById(R.id.chkWordWrap);
        if (chkWordWrap != null) {
            chkWordWrap.setChecked(wordWrap);
            chkWordWrap.setOnClickListener(vw -> onWordWrapToggled(chkWordWrap, vw));
        }

        autoIndent = MyApp.controller.isTitlePage();
        CheckBox chkAutoIndent = getContentView().findViewById(R.id.chkAutoIndent);
        if (chkAutoIndent != null) {
            chkAutoIndent.setChecked(autoIndent);
            chkAutoIndent.setOnClickListener(vw -> onAutoIndentToggled(chkAutoIndent, vw));
        }

        spellCheck = MyApp.controller.isPagePerTitle();
        CheckBox chkSpellCheck = getContentView().findViewById(R.id.chkSpellCheck);
        if (chkSpellCheck != null) {
            chkSpellCheck.setChecked(spellCheck);
            chkSpellCheck.setOnClickListener(vw -> onSpellCheckToggled(chkSpellCheck, vw));
        }

        boldText = MyApp.controller.isTitleTimeUsed();
        CheckBox chkBoldText = getContentView().findViewById(R.id.chkBoldText);
        if (chkBoldText != null) {
            chkBoldText.setChecked(boldText);
            chkBoldText.setOnClickListener(vw -> onBoldToggled(chkBoldText, vw));
        }

        italicText = MyApp.controller.loadTitleTime24();
        CheckBox chkItalicText = getContentView().findViewById(R.id.chkItalicText);
        if (chkItalicText != null) {
            chkItalicText.setChecked(italicText);
            chkItalicText.setOnClickListener(vw -> onItalicToggled(chkItalicText, vw));
        }

        underlineText = MyApp.controller.loadTitleOverlay();
        CheckBox chkUnderlineText = getContentView().findViewById(R.id.chkUnderlineText);
        if (chkUnderlineText != null) {
            chkUnderlineText.setChecked(underlineText);
            chkUnderlineText.setOnClickListener(vw -> onUnderlineToggled(chkUnderlineText, vw));
        }

        monospace = MyApp.controller.isTitleMargin();
        CheckBox chkMonospace = getContentView().findViewById(R.id.chkMonospace);
        if (chkMonospace != null) {
            chkMonospace.setChecked(monospace);
            chkMonospace.setOnClickListener(vw -> onMonospaceToggled(chkMonospace, vw));
        }

        smoothScroll = MyApp.controller.isTitlePosition();
        CheckBox chkSmoothScroll = getContentView().findViewById(R.id.chkSmoothScroll);
        if (chkSmoothScroll != null) {
            chkSmoothScroll.setChecked(smoothScroll);
            chkSmoothScroll.setOnClickListener(vw -> onSmoothScrollToggled(chkSmoothScroll, vw));
        }

        showToolbar = MyApp.controller.isTitleFontNarrow();
        CheckBox chkShowToolbar = getContentView().findViewById(R.id.chkShowToolbar);
        if (chkShowToolbar != null) {
            chkShowToolbar.setChecked(showToolbar);
            chkShowToolbar.setOnClickListener(vw -> onShowToolbarToggled(chkShowToolbar, vw));
        }

        fontSize = MyApp.controller.getTitleFontSize();
        TextView title = getContentView().findViewById(R.id.tvFontSize);
        TextView item = (TextView) getContentView().findViewById(R.id.tvFontSizeValue);
        // The title and value views share one listener; the popup is anchored to whichever view
        // was tapped, and the result goes into the value view.
        View.OnClickListener ocl = view -> onFontClicked(activity, item, view);
        if (title != null) title.setOnClickListener(ocl);
        if (item != null) {
            // Shows the entry of style_font_size_list at the current size's index.
            ViewUtils.setListText(activity, item, R.array.style_font_size_list, fontSize.getIndex());
            item.setOnClickListener(ocl);
        }

        // The row is visible only in TEXT and IMAGE modes, but the handlers below are still
        // attached whenever the three views exist.
        ViewUtils.setVisible(getContentView().findViewById(R.id.llTextColor), mode == ColorMode.TEXT || mode == ColorMode.IMAGE);
        TextView title2 = getContentView().findViewById(R.id.tvTextColor);
        TextView item2 = getContentView().findViewById(R.id.tvTextColorValue);
        View sample = getContentView().findViewById(R.id.vwColorSample);
        // If any of the three views is missing, no color handler is bound.
        if (title2 != null && item2 != null && sample != null) {
            try {
                // parseColor throws for a string that is neither a #RRGGBB or #AARRGGBB value nor
                // a known color name; the text then keeps its layout color.
                ViewUtils.setTextColor(item2, Color.parseColor(resolveTextColor()));
            } catch (Exception e) { }
            View.OnClickListener ocl2 = view -> onColorClicked(item2, view);
            sample.setOnClickListener(ocl2);
            title2.setOnClickListener(ocl2);
            item2.setOnClickListener(ocl2);
        }

        // In reader mode, the text in the color selection area is set to white.
        if (MyApp.controller.isReaderMode(activity)) {
            try {
                ViewUtils.setTextColorAll(getContentView().findViewById(R.id.llColorSelection), Color.WHITE);
            } catch (Exception e) {}
        }

        // Settings are written back when the dialog is dismissed
        setPositiveButton(android.R.string.ok, ViewOptionsDialog2::onOkClicked).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This runs from the dismiss listener rather than from the OK handler, which is
                // empty.
                saveSettings(activity);
            }
        }).createAlertDialog();

        rebuild();

        addLifecycle(new BaseDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
            }
        });
    }

    /**
     * The setters run in order; the first one that throws stops the rest, skips loadList and the
     * listener, and its exception is dropped.
     */
    private void saveSettings(Context activity) {
        try {
            MyApp.controller.setTitleShow(enabledSwitch);

            MyApp.controller.setTitleBattery(showGuides);
            MyApp.controller.setTitleTime(highlightLines);
            MyApp.controller.setTitleFile(wordWrap);
            MyApp.controller.setTitlePage(autoIndent);
            MyApp.controller.setTitlePerPage(spellCheck);
            MyApp.controller.setTitleTimeUsed(boldText);
            MyApp.controller.setTitleTime24(italicText);
            MyApp.controller.setTitleOverlay(underlineText);
            MyApp.controller.setTitleMargin(monospace);
            MyApp.controller.setTitlePosition(smoothScroll);
            MyApp.controller.setTitleFontNarrow(showToolbar);

            MyApp.controller.setTitleFontSize(fontSize);
            // Example: mode TEXT sends colorValue to setTitleColorText; IMAGE or any other mode
            // sends it to setTitleColor.
            if (mode == ColorMode.TEXT) {
                MyApp.controller.setTitleColorText(colorValue);
            } else {
                MyApp.controller.setTitleColor(colorValue);
            }

            // Runs after every setter and before the listener is notified.
            MyApp.controller.loadList(activity);

            if (listener != null) listener.onSaved();
        } catch (Exception e) { }
    }

    private String resolveTextColor() {
        String value = mode == ColorMode.TEXT ? MyApp.controller.getTitleColor() : MyApp.controller.getViewTitleColor();
        if (value == null || value.isEmpty() || value.equals("@TEXT_COLOR")) {
            value = mode == ColorMode.TEXT ? MyApp.controller.getTextColor() : "#DFDFDF";
        }
        return value;
    }

    /**
     * The toggle handlers only update their working field; the view argument is unused, and
     * nothing is stored until saveSettings.
     */
    private void onEnabledSwitchToggled(SwitchCompat switchView, View view) {
        enabledSwitch = switchView.isChecked();
    }

    private void onShowGuidesToggled(CheckBox checkBox, View view) {
        showGuides = checkBox.isChecked();
    }

    private void onSmoothScrollToggled(CheckBox checkBox, View view) {
        smoothScroll = checkBox.isChecked();
    }

    private void onShowToolbarToggled(CheckBox checkBox, View view) {
        showToolbar = checkBox.isChecked();
    }

    private void onFontClicked(AppCompatActivity activity, TextView textView, View view) {
        // Each click creates a new SizePickListener holding this dialog, so the pick lands in
        // fontSize.
        ViewUtils.showListPopup(view, R.array.style_font_size_list, new SizePickListener(this, activity, textView));
    }

    private void onColorClicked(TextView textView, View view) {
        try {
            String value = mode == ColorMode.TEXT ? MyApp.controller.getTitleColor() : MyApp.controller.getViewTitleColor();
            // The color dialog starts from the stored color, not from colorValue, and receives
            // "@TEXT_COLOR", the same marker resolveTextColor treats as a fallback.
            new ColorInputDialog(getActivity(), value, "@TEXT_COLOR", new ColorPickListener(this, textView)).show();
        } catch (Exception e) { }
    }

    /**
     * Does no work itself; saving is left to the dismiss listener.
     */
    private static void onOkClicked(DialogInterface dialogInterface, int i) {
    }

    /**
     * Like the handlers above, it only copies the checkbox state into its field.
     */
    private void onHighlightLinesToggled(CheckBox checkBox, View v) {
        highlightLines = checkBox.isChecked();
    }

    private void onWordWrapToggled(CheckBox checkBox, View v) {
        wordWrap = checkBox.isChecked();
    }

    private void onAutoIndentToggled(CheckBox checkBox, View v) {
        autoIndent = checkBox.isChecked();
    }

    private void onSpellCheckToggled(CheckBox checkBox, View v) {
        spellCheck = checkBox.isChecked();
    }

    private void onBoldToggled(CheckBox checkBox, View v) {
        boldText = checkBox.isChecked();
    }

    private void onItalicToggled(CheckBox checkBox, View v) {
        italicText = checkBox.isChecked();
    }

    private void onUnderlineToggled(CheckBox checkBox, View v) {
        underlineText = checkBox.isChecked();
    }

    private void onMonospaceToggled(CheckBox checkBox, View v) {
        monospace = checkBox.isChecked();
    }
}
