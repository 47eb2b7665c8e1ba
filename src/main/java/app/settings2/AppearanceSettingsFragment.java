/*
 * Builds the colors settings screen: onContentReady looks up each view in the layout, shows the
 * stored values and attaches click handlers. Each handler does one of three things: flips a
 * switch-backed boolean, opens a selection dialog whose callback maps the chosen index to a
 * preference, or opens a separate dialog whose listener is one of the small classes that hold this
 * fragment. Every change is written to the shared MyApp.prefs object and saved at once with the
 * application context. The matching label is then redrawn from the stored value. The handlers
 * exist only after onContentReady has run, and all lookups go through getRootView.
 */
package app.settings2;

import app.filelist.FileListPage;
import app.reader.options.ListIndexMapper;
import app.reader.options.TapType;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.ReaderAction;
import app.viewer.ButtonLayoutHelper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.ColorDialog;
import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.dialog.CustomDialog;
import com.alvario.easyview.dialog.InfoDialog;
import com.alvario.easyview.dialog.VoiceSettingsDialog;

public class AppearanceSettingsFragment extends BaseFragment {
    public AppearanceSettingsFragment(FileListPage.HostCallbacks hc) {
        super(hc);
        // Stores the colors layout id in layoutId for the base fragment; the no-argument
        // constructor below does not set it.
        this.layoutId = R.layout.frag_colors_settings;
    }

    /**
     * Lets the user pick the list mode from the staystop3 array; ListIndexMapper.fromCode turns
     * the chosen index into a mode before it is stored.
     */
    private void showModeDialog(final View v) {
        try {
            // Captured before the dialog opens, so the callback, which runs later, saves with this
            // same context.
            final Context lContext = this.getAppContext();
            ButtonLayoutHelper.showSelectDialog(v, R.array.setting_opts_staystop3, -1, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    try {
                        MyApp.prefs.setColorsLsMode(ListIndexMapper.fromCode(i));
                        MyApp.prefs.save(lContext);
                        // Redraws the label from the stored mode's getCode rather than from i, so
                        // the text shows whatever fromCode made of the choice.
                        ViewUtils.setArrayText(AppearanceSettingsFragment.this.getRootView(), R.id.colors_lsmode_arg,R.array.setting_opts_staystop3, MyApp.prefs.getColorsLsMode().getCode());
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Static route into the private setTextFromList of the given fragment, used by the list dialog
     * callback.
     */
    static void forwardListValue(AppearanceSettingsFragment settingsFragment, int id, String[] items, int index) {
        settingsFragment.setTextFromList(id, items, index);
    }

    private void showListDialog(final View v) {
        try {
            final Context lContext = this.getAppContext();
            // Fetched once and shared with the callback, so the label comes from the same array
            // the dialog listed and index i lines up with it.
            final String[] items = MyApp.prefs.getListItems(this.getHostActivity());
            ButtonLayoutHelper.showChoiceDialogArray(v, items, -1, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    try {
                        // Stores the raw position i as the list index with no mapping, unlike the
                        // mode, style and icon dialogs.
                        MyApp.prefs.setColorsListIndex(i);
                        MyApp.prefs.save(lContext);
                        AppearanceSettingsFragment.forwardListValue(AppearanceSettingsFragment.this, R.id.colors_list_arg, items, i);
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Opens the color picker in text mode; pickTextLongPress below differs only in passing
     * TapType.LONG_PRESS.
     */
    private void pickText(final View v) {
        MyApp.prefs.showColorPicker(this.getHostActivity(), true, ColorMode.TEXT);
    }

    private void pickTextLongPress(final View v) {
        MyApp.prefs.showColorPickerForTap(this.getHostActivity(), true, ColorMode.TEXT, TapType.LONG_PRESS);
    }

    /**
     * Same flow as the style dialog but for the icon setting: ReaderAction.fromIndex converts the
     * position, then the label is redrawn from getIndex of the stored action.
     */
    private void showIconDialog(final View v) {
        try {
            final Context lContext = this.getAppContext();
            ButtonLayoutHelper.showSelectDialog(v, R.array.setting_opts_staystop1, -1, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    try {
                        MyApp.prefs.setColorsIcon(ReaderAction.fromIndex(i));
                        MyApp.prefs.save(lContext);
                        ViewUtils.setArrayText(AppearanceSettingsFragment.this.getRootView(), R.id.colors_icon_arg,R.array.setting_opts_staystop1, MyApp.prefs.getColorsIcon().getIndex());
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Picks the colors style from the staystop1 array, stores ReaderAction.fromIndex(i) and saves
     * at once.
     */
    private void showStyleDialog(final View v) {
        try {
            final Context lContext = this.getAppContext();
            ButtonLayoutHelper.showSelectDialog(v, R.array.setting_opts_staystop1, -1, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int i) {
                    try {
                        MyApp.prefs.setColorsStyle(ReaderAction.fromIndex(i));
                        MyApp.prefs.save(lContext);
                        ViewUtils.setArrayText(AppearanceSettingsFragment.this.getRootView(), R.id.colors_style_arg,R.array.setting_opts_staystop1, MyApp.prefs.getColorsStyle().getIndex());
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Static, so the lambda in onContentReady needs only the captured context; the clicked view is
     * not used.
     */
    private static void showInfoDialog(final Context lContext, final View view) {
        ViewUtils.showMessage(lContext, R.string.info_general);
    }

    /**
     * Called from the switch's click listener, which runs after the switch has toggled itself, so
     * isChecked is the new state the user chose; every change is saved at once.
     */
    private static void toggleOptionA(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setColorsPlaySound(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    private void showConfirmDialog(final View view) {
        try {
            // Raised before the InfoDialog is created; nothing in this class clears it again.
            AppDialog.fromSettings = true;
            new InfoDialog(this.getHostActivity(),
                    true, new AppearanceDialogHost(this)).show();
        } catch (Exception ignored) {}
    }

    /**
     * Same pattern as toggleOptionA, writing the auto-crop flag from the new switch state.
     */
    private static void toggleOptionB(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setColorsAutoCrop(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    /**
     * The voice settings dialog gets its launcher through AppearanceDialogSource, which calls back
     * into this fragment's host.
     */
    private void showPickerDialog(final View view) {
        try {
            new VoiceSettingsDialog(this.getHostActivity(), true, new AppearanceDialogSource(this)).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the auto-stop flag from the toggled state; here the switch parameter is named toggle
     * and v is the clicked view.
     */
    private static void toggleOptionC(final SwitchCompat toggle, final Context lContext, final View v) {
        MyApp.prefs.setColorsAutoStop(toggle.isChecked());
        MyApp.prefs.save(lContext);
    }

    /**
     * ConfirmDialog receives AppearanceChoiceCallback, whose confirm and alternate handlers leave
     * every setting unchanged.
     */
    private void showChoiceDialog(final View view) {
        try {
            new ConfirmDialog(this.getHostActivity(), new AppearanceChoiceCallback(this)).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same load-free pattern as the other toggles: the new checked state goes to the auto-size
     * flag and is saved.
     */
    private static void toggleOptionD(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setColorsAutoSize(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    /**
     * Writes the auto-scroll flag from the switch's new state and saves it.
     */
    private static void toggleOptionZero(final SwitchCompat v, final Context lContext, final View clicked) {
        MyApp.prefs.setColorsAutoScroll(v.isChecked());
        MyApp.prefs.save(lContext);
    }

    private void showCustomDialog(final View view) {
        try {
            // As in showConfirmDialog, fromSettings is raised before the dialog is built;
            // AppearanceDialogCallback reapplies the colors profile to the progress dialog when
            // toggle X changes.
            AppDialog.fromSettings = true;
            new CustomDialog(this.getHostActivity(), true, new AppearanceDialogCallback(this)).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Expands or collapses the image group, using the ViewGroup and icon that were captured when
     * onContentReady ran.
     */
    private static void toggleImageGroup(final ViewGroup vg, final ImageView icon, final View view) {
        ViewUtils.toggleSection(vg, icon);
    }

    /**
     * Re-reads the list items on each call and lets setTextFromList clamp i into range; any
     * exception, such as one from getListItems, leaves the label as it was.
     */
    private void setListValue(int id, int i) {
        try {
            this.setTextFromList(id, MyApp.prefs.getListItems(this.getHostActivity()), i);
        } catch (Exception ignored) {}
    }

    /**
     * Opened from both the color info row and its value label.
     */
    private void showColorDialog(final View view) {
        try {
            new ColorDialog(this.getHostActivity(), new ColorDialog.ColorDialogCallback() {
                @Override
                public boolean onConfirm(ColorDialog dialog, boolean changed) {
                    // Only forwards to the base callback, so the result and any effect are those
                    // of ColorDialogCallback.onConfirm.
                    return super.onConfirm(dialog, changed);
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getTitleResId() {
        // String resource used as this page's title.
        return R.string.title_colors_settings;
    }

    @Override
    public void onContentReady() {
        // Base setup runs before any of the view lookups below.
        super.onContentReady();
        // A single try wraps the whole setup: if any step throws, every view after that point is
        // left without its value and handler.
        try {
            // Application context, captured once and reused by the static toggles and the info
            // dialog.
            final Context lContext = this.getAppContext();
            TextView textView = this.getRootView().findViewById(R.id.colors_info);
            if (textView != null) {
                textView.setOnClickListener(v -> AppearanceSettingsFragment.showInfoDialog(lContext, v));
            }
            textView = this.getRootView().findViewById(R.id.colors_ok);
            if (textView != null) {
                textView.setOnClickListener(this::showConfirmDialog);
            }
            // The section header toggles the image group; the group is forced collapsed on every
            // setup, whatever state it was in before.
            View section = (ViewGroup) this.getRootView().findViewById(R.id.colors_colormat_info);
            ViewGroup imageGroup = this.getRootView().findViewById(R.id.colors_image_group);
            ImageView icon = this.getRootView().findViewById(R.id.colors_colormat_iicon);
            if (section != null) {
                ViewUtils.setSectionExpanded(imageGroup, icon, false);
                section.setOnClickListener(v -> AppearanceSettingsFragment.toggleImageGroup(imageGroup, icon, v));
            }
            // textView now refers to the text pick button. The light-theme block below restyles it
            // along with the long-press button, so that block must stay before textView is
            // reassigned to colors_images.
            textView = (Button) this.getRootView().findViewById(R.id.colors_text_pick);
            if (textView != null) {
                textView.setOnClickListener(this::pickText);
            }
            Button button = this.getRootView().findViewById(R.id.colors_text_pick2);
            if (button != null) {
                button.setOnClickListener(this::pickTextLongPress);
            }
            // On a light theme both pick buttons get black text and the white ripple background.
            if (MyApp.prefs.isLightTheme(lContext)) {
                ViewUtils.setTextColor(textView, Color.BLACK);
                ViewUtils.setTextColor(button, Color.BLACK);
                ViewUtils.setBackgroundRes(textView, R.drawable.ripple_white);
                ViewUtils.setBackgroundRes(button, R.drawable.ripple_white);
            }
            textView = this.getRootView().findViewById(R.id.colors_images);
            if (textView != null) {
                textView.setOnClickListener(this::showPickerDialog);
            }
            textView = this.getRootView().findViewById(R.id.colors_choice);
            if (textView != null) {
                textView.setOnClickListener(this::showChoiceDialog);
            }
            textView = this.getRootView().findViewById(R.id.colors_customize);
            if (textView != null) {
                textView.setOnClickListener(this::showCustomDialog);
            }
            // The info row and the value label open the same dialog; the list, style, icon and
            // mode settings below repeat this pairing.
            TextView list_info = this.getRootView().findViewById(R.id.colors_color_info);
            TextView list_arg = this.getRootView().findViewById(R.id.colors_color_arg);
            if (list_info != null) {
                list_info.setOnClickListener(this::showColorDialog);
            }
            if (list_arg != null) {
                list_arg.setOnClickListener(this::showColorDialog);
            }
            // Fills the list label from the stored index before the handlers are attached;
            // setTextFromList clamps an out-of-range index.
            this.setListValue(R.id.colors_list_arg, MyApp.prefs.getColorsListIndex());
            list_info = this.getRootView().findViewById(R.id.colors_list_info);
            list_arg = this.getRootView().findViewById(R.id.colors_list_arg);
            if (list_info != null) {
                list_info.setOnClickListener(this::showListDialog);
            }
            if (list_arg != null) {
                list_arg.setOnClickListener(this::showListDialog);
            }
            // Each switch is first set from prefs and then given a listener; setChecked does not
            // fire the click listener, so loading the stored value causes no save.
            textView = this.getRootView().findViewById(R.id.colors_playsound_sw);
            if (textView != null) {
                // The cast assumes the view with this id is a SwitchCompat; a view of another type
                // throws ClassCastException and ends the setup here.
                SwitchCompat switchCompat = (SwitchCompat) textView;
                switchCompat.setChecked(MyApp.prefs.isColorsPlaySound());
                switchCompat.setOnClickListener(v -> AppearanceSettingsFragment.toggleOptionA(switchCompat, lContext, v));
            }
            textView = this.getRootView().findViewById(R.id.colors_autocrop_sw);
            if (textView != null) {
                SwitchCompat switchCompat = (SwitchCompat) textView;
                switchCompat.setChecked(MyApp.prefs.isColorsAutoCrop());
                switchCompat.setOnClickListener(v -> AppearanceSettingsFragment.toggleOptionB(switchCompat, lContext, v));
            }
            textView = this.getRootView().findViewById(R.id.colors_autostop_sw);
            if (textView != null) {
                SwitchCompat switchCompat = (SwitchCompat) textView;
                switchCompat.setChecked(MyApp.prefs.isColorsAutoStop());
                switchCompat.setOnClickListener(v -> AppearanceSettingsFragment.toggleOptionC(switchCompat, lContext, v));
            }
            // Style and icon both take their labels from the staystop1 array, indexed by the
            // stored action's getIndex.
            ViewUtils.setArrayText(this.getRootView(), R.id.colors_style_arg,R.array.setting_opts_staystop1, MyApp.prefs.getColorsStyle().getIndex());
            TextView style_info = this.getRootView().findViewById(R.id.colors_style_info);
            TextView style_arg = this.getRootView().findViewById(R.id.colors_style_arg);
            if (style_info != null) {
                style_info.setOnClickListener(this::showStyleDialog);
            }
            if (style_arg != null) {
                style_arg.setOnClickListener(this::showStyleDialog);
            }
            ViewUtils.setArrayText(this.getRootView(), R.id.colors_icon_arg,R.array.setting_opts_staystop1, MyApp.prefs.getColorsIcon().getIndex());
            TextView icon_info = this.getRootView().findViewById(R.id.colors_icon_info);
            TextView icon_arg = this.getRootView().findViewById(R.id.colors_icon_arg);
            if (icon_info != null) {
                icon_info.setOnClickListener(this::showIconDialog);
            }
            if (icon_arg != null) {
                icon_arg.setOnClickListener(this::showIconDialog);
            }
            // Mode takes its label from the staystop3 array, indexed by the stored mode's getCode.
            ViewUtils.setArrayText(this.getRootView(), R.id.colors_lsmode_arg,R.array.setting_opts_staystop3, MyApp.prefs.getColorsLsMode().getCode());
            TextView lsmode_info = this.getRootView().findViewById(R.id.colors_lsmode_info);
            TextView lsmode_arg = this.getRootView().findViewById(R.id.colors_lsmode_arg);
            if (lsmode_info != null) {
                lsmode_info.setOnClickListener(this::showModeDialog);
            }
            if (lsmode_arg != null) {
                lsmode_arg.setOnClickListener(this::showModeDialog);
            }
            // Auto-size and auto-scroll follow the same load-then-listen pattern as the switches
            // above.
            textView = this.getRootView().findViewById(R.id.colors_autosize_sw);
            if (textView != null) {
                SwitchCompat switchCompat = (SwitchCompat) textView;
                switchCompat.setChecked(MyApp.prefs.isColorsAutoSize());
                switchCompat.setOnClickListener(v -> AppearanceSettingsFragment.toggleOptionD(switchCompat, lContext, v));
            }
            textView = this.getRootView().findViewById(R.id.colors_autoscroll_sw);
            if (textView != null) {
                SwitchCompat switchCompat = (SwitchCompat) textView;
                switchCompat.setChecked(MyApp.prefs.isColorsAutoScroll());
                switchCompat.setOnClickListener(v -> AppearanceSettingsFragment.toggleOptionZero(switchCompat, lContext, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows array[index] in the TextView with the given id, with index clamped to the array
     * bounds; it does nothing for a null array or a missing view.
     */
    private void setTextFromList(int id, String[] array, int index) {
        if (array == null) {
            return;
        }
        try {
            TextView textView = this.getRootView().findViewById(id);
            if (textView == null) {
                return;
            }
            // Example: with 3 items, index 5 becomes 2 and index -1 becomes 0.
            int clamped = index;
            if (index >= array.length) {
                clamped = array.length - 1;
            }
            // For an empty array, clamped is -1 and safeIndex 0, so array[0] throws and the catch
            // leaves the text unchanged.
            int safeIndex = clamped;
            if (clamped < 0) {
                safeIndex = 0;
            }
            ViewUtils.setText(textView, array[safeIndex]);
        } catch (Exception ignored) {
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor; this one sets no
     * layoutId and passes no host callbacks.
     */
    public AppearanceSettingsFragment() {
    }

    /**
     * This override and onCreateView below only delegate to BaseFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
