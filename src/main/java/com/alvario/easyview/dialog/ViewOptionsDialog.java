/*
 * A bottom-anchored options dialog lets the user pick an image name from a file browser, choose a
 * mode and a style from popup menus, toggle automatic sizing, clear the name, and fire one of six
 * preset options. The name, mode, style, switch and reset handlers write into MyApp.settings, save
 * through the activity, and then report to the OptionListener given at construction; preset taps
 * only report to the listener. The field selectedValue is shared by the file browser callbacks and
 * this dialog's dismiss callback, and it is cleared whenever either closes. The constructor wires
 * every view before attachContent, and the window is sized only once the dialog is shown.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;

import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;

import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

/**
 * Builds its content from R.layout.viewopt_dialog through BaseDialog and keeps no state beyond the
 * listener and the last picked name.
 */
public class ViewOptionsDialog extends BaseDialog {

    /**
     * Passed to the base constructor, so every instance uses the same theme.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Receives each change the dialog makes; the dialog ignores the booleans these methods return,
     * and onClosed has an empty default so implementers need not override it.
     */
    public static abstract class OptionListener {

        public abstract boolean onNameChanged(String value);
        public abstract boolean onModeChanged(ImageStyle value);
        public abstract boolean onStyleChanged(ImageFile value);
        public abstract boolean onSwitchChanged(boolean value);
        /**
         * The id is a drawable resource of the tapped preset; presets two to four pass viewAttr
         * true, and presets one, five and six pass false.
         */
        public abstract boolean onOptionChanged(int id, boolean viewAttr);
        public abstract boolean onReset();
        public void onClosed() {

            // nothing to do
        }
    }
    private final OptionListener listener;
    /**
     * Name of the last item clicked in the file browser, or empty when none has been clicked since
     * the browser or this dialog last closed; it drives the second-click dismissal in
     * onFileClicked.
     */
    private String selectedValue = "";

    public ViewOptionsDialog(
            AppCompatActivity activity,
            OptionListener listener
    ) {

        // getContentView is used right after this, so the layout must be inflated by the base
        // constructor before any lookup below.
        super(activity, R.layout.viewopt_dialog, 0, THEME, true);

        this.listener = listener;

        // Reused for each lookup; every block runs only when the id exists in the layout, so a
        // layout without a control simply leaves it unwired.
        View view = null;

        if ((view = getContentView().findViewById(R.id.reset)) != null) {
            view.setOnClickListener(v -> onResetClicked(activity, v));
            ViewUtils.setViewLabel(view, R.string.viewopt_title_reset);
        }

        if ((view = getContentView().findViewById(R.id.option1)) != null) {
            view.setOnClickListener(v -> onPresetOneClicked(activity, v));
        }

        if ((view = getContentView().findViewById(R.id.option2)) != null) {
            view.setOnClickListener(v -> onPresetTwoClicked(activity, v));
        }

        if ((view = getContentView().findViewById(R.id.option3)) != null) {
            view.setOnClickListener(v -> onPresetThreeClicked(activity, v));
        }

        if ((view = getContentView().findViewById(R.id.option4)) != null) {
            view.setOnClickListener(v -> onPresetFourClicked(activity, v));
        }

        if ((view = getContentView().findViewById(R.id.option5)) != null) {
            view.setOnClickListener(v -> onPresetFiveClicked(activity, v));
        }

        if ((view = getContentView().findViewById(R.id.option6)) != null) {
            view.setOnClickListener(v -> onPresetSixClicked(activity, v));
        }

        // Tapping the title opens the file browser rather than changing anything directly.
        if ((view = getContentView().findViewById(R.id.title)) != null) {
            view.setOnClickListener(v -> showPicker(activity, v));
            ViewUtils.setViewLabel(view, R.string.viewopt_title_title);
        }

        final View item1;
        final View item2;
        final View styleItem1;
        final View styleItem2;
        View.OnClickListener onClick;

        item1 = getContentView().findViewById(R.id.mode1);
        item2 = getContentView().findViewById(R.id.mode2);
        // Both mode views share one listener, and the popup is always anchored on item2, whichever
        // view was tapped.
        onClick = v -> showModeDialog(item2, activity, v);
        if (item1 != null) {
            item1.setOnClickListener(onClick);
        }
        if (item2 != null) {
            item2.setOnClickListener(onClick);
        }
        // Shows the saved mode code in item2 so the view matches settings when the dialog opens.
        ViewUtils.setupPickerView(activity, item2,
                R.array.viewopt_modes, MyApp.settings.getImageStyle().getCode());
        ViewUtils.setViewLabel(item1, R.string.viewopt_title_mode);
        ViewUtils.setViewLabel(item2, R.string.viewopt_title_mode);

        styleItem1 = getContentView().findViewById(R.id.style1);
        styleItem2 = getContentView().findViewById(R.id.style2);
        // Same pattern as the mode pair: both views open one popup anchored on styleItem2, which
        // also displays the saved style code.
        onClick = v -> showStyleDialog(styleItem2, activity, v);
        if (styleItem1 != null) {
            styleItem1.setOnClickListener(onClick);
        }
        if (styleItem2 != null) {
            styleItem2.setOnClickListener(onClick);
        }
        ViewUtils.setupPickerView(activity, styleItem2,
                R.array.viewopt_styles, MyApp.settings.getImageFile().getCode());
        ViewUtils.setViewLabel(styleItem1, R.string.viewopt_title_style);
        ViewUtils.setViewLabel(styleItem2, R.string.viewopt_title_style);

        // The saved state is applied before a listener exists, and a click listener rather than a
        // checked-change listener is used, so only user taps reach onSwitchToggled.
        SwitchCompat swit = getContentView().findViewById(R.id.autossize);
        if (swit != null) {
            swit.setChecked(MyApp.settings.isAutoSize());
            swit.setOnClickListener(v -> onSwitchToggled(swit, activity, v));
        }

        setDialogListener(new DialogCallback() {

            @Override
            public void onDismissed() {
                try {
                    // Cleared first so the next browser session starts with no remembered pick;
                    // any exception from the listener is swallowed.
                    selectedValue = "";
                    listener.onClosed();
                } catch (Exception ignored) {}
            }

            @Override
            public void onShown() {

                super.onShown();

                try {
                    Window window = getDialog().getWindow();
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    // The dim flag is added with an amount of zero, so the screen behind the
                    // dialog is not darkened.
                    attrs.dimAmount = 0;
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } catch (Exception ignored) {}

                // adjust the window gravity and height

                try {
                    // The gravity and height change is applied only when ViewUtils.isActivityAlive
                    // reports true for the activity; otherwise the window keeps the layout from
                    // the base dialog.
                    if (ViewUtils.isActivityAlive(getActivity())) {
                        getDialog().getWindow().setGravity(Gravity.BOTTOM);
                        DisplayMetrics metrics = ViewUtils.getDisplayMetrics(activity);
                        if (metrics != null) {
                            // Half the screen height in portrait, 60 percent in landscape; with
                            // heightPixels 2000 the peek height is 1000, and with 1080 in
                            // landscape it is (int) 648.0 = 648.
                            int height = metrics.heightPixels / 2;
                            if (ViewUtils.isLandscape(activity)) {
                                height = (int) (metrics.heightPixels * 0.60f);
                            }
                            getDialog().getBehavior()
                                    .setPeekHeight(height);
                            // The content is made as tall as the whole display, while the height
                            // above only sets how much of it first shows.
                            contentView.getLayoutParams()
                                    .height = metrics.heightPixels;
                        }
                    }
                } catch (Exception ignored) {}
            }
        });

        // Runs last, after every listener and label is set.
        attachContent();
    }

    /**
     * Clears the image name and resets the index to 0, saving before onReset so the listener sees
     * the stored values.
     */
    private void onResetClicked(AppCompatActivity activity, View view) {

        try {
            MyApp.settings.setImageName("");
            MyApp.settings.setImageIndex(0);
            MyApp.settings.save(activity);
            listener.onReset();
        } catch (Exception ignored) {}
    }

    private void onPresetOneClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option1, false);
    }

    /**
     * The click has already flipped the switch, so isChecked gives the new state; it is saved
     * before the listener is told.
     */
    private void onSwitchToggled(SwitchCompat swit, AppCompatActivity activity, View view) {

        try {

            boolean checked = swit.isChecked();

            MyApp.settings.setAutoSize(checked);

            MyApp.settings.save(activity);

            OptionListener oldListener = listener;

            if (oldListener != null) {
                oldListener.onSwitchChanged(checked);
            }
        } catch (Exception ignored) {}
    }

    private void onPresetTwoClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option2, true);
    }

    private void onPresetThreeClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option3, true);
    }

    private void onPresetFourClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option4, true);
    }

    private void onPresetFiveClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option5, false);
    }

    private void onPresetSixClicked(AppCompatActivity activity, View view) {

        notifyOption(activity, R.drawable.viewopt_option6, false);
    }

    /**
     * Opens a file browser of type ffImage starting at the saved image path; a click in it sets
     * the image name without closing the browser unless it repeats the last pick.
     */
    private void showPicker(AppCompatActivity activity, View view) {

        try {
            String filePath = MyApp.settings.getImagePath();
            new FileListDialog(
                    activity,
                    PickerType.ffImage,
                    filePath,
                    true,
                    new DialogAdapter() {

                        @Override
                        public void onClose(DialogInterface dialog) {
                            // Closing, selecting or changing folder all forget the last click, so
                            // a repeat only counts between consecutive clicks in one browser
                            // session and folder.
                            selectedValue = "";
                            super.onClose(dialog);
                        }

                        @Override
                        public boolean onSelect(DialogInterface dialog, String value) {
                            selectedValue = "";
                            return super.onSelect(dialog, value);
                        }

                        @Override
                        public boolean onFolderChanged(DialogInterface dialog, String value) {
                            selectedValue = "";
                            return super.onFolderChanged(dialog, value);
                        }

                        @Override
                        public boolean onFileClicked(DialogInterface dialog, String value) {

                            try {

                                // Values that do not parse to an entry are ignored; only the
                                // entry's first segment is stored as the name.
                                BookEntry entry = BookEntry.parse(value);
                                if (entry != null) {
                                    String name = entry.getFirstSegment();
                                    // a second pick of the same item closes the picker
                                    boolean dismiss =
                                            selectedValue.equalsIgnoreCase(name);
                                    selectedValue = name;
                                    MyApp.settings.setImageName(name);
                                    MyApp.settings.save(activity);
                                    listener.onNameChanged(name);
                                    if (dismiss) {
                                        dialog.dismiss();
                                    }
                                }
                            } catch (Exception ignored) {}

                            return false;
                        }
                    }).show();

        } catch (Exception ignored) {}
    }

    /**
     * The popup lists R.array.viewopt_modes and the chosen index goes straight to
     * ImageStyle.fromCode, so the array order must follow the style codes.
     */
    private void showModeDialog(View disable, AppCompatActivity activity, View view) {

        try {
            ViewUtils.showPopupMenu(disable,
                    R.array.viewopt_modes,
                    new ViewUtils.SelectionCallback() {

                        @Override
                        public boolean onSelected(int index) {
                            try {
                                ImageStyle value = ImageStyle.fromCode(index);
                                MyApp.settings.setImageStyle(value);
                                MyApp.settings.save(activity);
                                // The view is refreshed from the value read back out of settings,
                                // not from the local value, then the listener is told.
                                ViewUtils.setupPickerView(activity, disable, R.array.viewopt_modes,
                                        MyApp.settings.getImageStyle()
                                        .getCode());
                                listener.onModeChanged(value);
                            } catch (Exception e) {}
                            // Returns true even when converting, saving or notifying threw.
                            return true;
                        }
                    });
        } catch (Exception ignored) {}
    }

    /**
     * Same flow as showModeDialog, using R.array.viewopt_styles and ImageFile codes.
     */
    private void showStyleDialog(View disable, AppCompatActivity activity, View view) {

        try {
            ViewUtils.showPopupMenu(disable,
                    R.array.viewopt_styles,
                    new ViewUtils.SelectionCallback() {

                        @Override
                        public boolean onSelected(int index) {
                            try {
                                ImageFile value = ImageFile.fromCode(index);
                                MyApp.settings.setImageFile(value);
                                MyApp.settings.save(activity);
                                ViewUtils.setupPickerView(activity, disable, R.array.viewopt_styles,
                                        MyApp.settings.getImageFile()
                                        .getCode());
                                listener.onStyleChanged(value);
                            } catch (Exception ignored) {}
                            return true;
                        }
                    });
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing without a listener and swallows any exception the listener throws.
     */
    private void notifyOption(AppCompatActivity activity, int resId, boolean viewAttr) {

        if (listener == null) {
            return;
        }

        try {
            listener.onOptionChanged(resId, viewAttr);
        } catch (Exception ignored) {}
    }
}
