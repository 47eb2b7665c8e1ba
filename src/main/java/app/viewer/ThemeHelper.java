/*
 * Keeps one process-wide theme state and applies it to activities, views, dialogs and a
 * NavigationView; the state is the palette colour set, the current theme name, a status-bar flag
 * and a lazily built ThemeManager. applyTheme is the main path: it stores the mode in
 * ThemePreferences and reads it back, then applyPalette resolves it, fills palette from the
 * matching colour resources and sets the window background, and finally the activity style is
 * chosen. The tint and colour helpers paint backgrounds and text by view id, by view object or by
 * the suffix of a view's id name, choosing black or white text from isNightMode. Theme switches
 * save the new mode, post recreate messages and call Activity.recreate. Almost every method
 * catches Exception and returns quietly, so a failure shows only as an empty string, a null dialog
 * or a view left unchanged.
 */
package app.viewer;

import app.dialog2.DialogFactory;
import app.theme.ThemeInfo;
import app.theme.ThemeStyle;
import ui.theme.ThemeMode;
import ui.theme.ThemePreferences;
import ui.theme.ThemeManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.remote.ColorUtils;
import app.remote.ColorKeys;
import app.remote.ItemAdapter;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.ColorMode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static holder for the shared palette, the current theme name and a lazily built ThemeManager;
 * every member is static, so one state is shared by the whole process.
 */
public abstract class ThemeHelper {
    /**
     * Filled in place by applyDefaultPalette, applyDarkPalette or applyBlackPalette; applyTheme
     * and applyNavigationStyle both use this one instance, so every caller sees the colours of the
     * last palette applied.
     */
    public static final ItemAdapter palette = new ItemAdapter();
    /**
     * Copied from the passed palette's lightBackground in applyAndStoreTheme; it stays false until
     * that runs.
     */
    public static boolean statusBarLight = false;
    /** The theme attributes whose colours the viewers paint their top and bottom bars with. */
    public static final ColorKeys colorKeys = new ColorKeys();
    /**
     * Starts as "dark". applyTheme overwrites it only when applyAndStoreTheme returns a non-empty
     * name, while setCurrentTheme overwrites it with any value, null included.
     */
    private static String currentTheme = "dark";
    /**
     * Built on the first getThemeStore call and reused afterwards, so only the Context from that
     * first call reaches the ThemeManager constructor.
     */
    private static ThemeManager themeStore;

    public static String getCurrentTheme() {
        return currentTheme;
    }

    public static void setCurrentTheme(String theme) {
        currentTheme = theme;
    }

    public static ThemeManager getThemeStore(Context context) {
        if (themeStore == null) {
            themeStore = new ThemeManager(context);
        }
        return themeStore;
    }

    public static ThemePreferences getThemePrefs(Context context) {
        return getThemeStore(context).getStore();
    }

    /**
     * Returns the views whose id name ends in "_name", in list order; filterViewsBySuffix
     * describes what happens when an id name is missing.
     */
    public static View[] getNameViews(List<? extends View> list) {
        return filterViewsBySuffix(list, "_name");
    }

    public static View[] getDataViews(List<? extends View> list) {
        return filterViewsBySuffix(list, "_data");
    }

    /**
     * The color argument is passed on as a resource id to setBackgroundResource. Each id is looked
     * up in context, which must be an Activity, and ids that are not found are skipped one by one.
     */
    public static void applyTintToViewIds(Context context, int color, boolean isNightMode, Integer... viewIds) {
        if (context == null) {
            return;
        }

        for (Integer viewId : viewIds) {
            applyTintToViewId(context, viewId, color, isNightMode);
        }
    }

    /**
     * Null entries are skipped. The same background and text rule as applyTintToViewId applies to
     * each remaining view.
     */
    public static void applyTintToViews(Context context, int color, boolean isNightMode, View... views) {
        if (context == null) {
            return;
        }

        for (View view : views) {
            if (view != null) {
                applyTintToView(context, view, color, isNightMode);
            }
        }
    }

    /**
     * Each id is searched in parent's subtree with View.findViewById, so no Activity is needed. An
     * id that is not found gives a null view, which applyTintToChildView ignores.
     */
    public static void applyTintToChildIds(View parent, int color, boolean isNightMode, Integer... viewIds) {
        if (parent == null) {
            return;
        }

        for (Integer viewId : viewIds) {
            applyTintToChildId(parent, viewId, color, isNightMode);
        }
    }

    public static void applyTintToChildViews(View parent, int color, boolean isNightMode, View... views) {
        if (parent == null) {
            return;
        }

        for (View view : views) {
            if (view != null) {
                applyTintToChildView(parent, view, color, isNightMode);
            }
        }
    }

    /**
     * A colorRes of 0 is taken as "no colour", and the call does nothing before any lookup is
     * made.
     */
    public static void applyColorToViewIds(Context context, int colorRes, Integer... viewIds) {
        if (context == null) {
            return;
        }

        if (colorRes == 0) {
            return;
        }

        for (Integer viewId : viewIds) {
            applyColorToViewId(context, viewId, colorRes);
        }
    }

    /**
     * Null views are passed on as well, and applyColorToView returns early for them.
     */
    public static void applyColorToViews(Context context, int colorRes, View... views) {
        if (context == null) {
            return;
        }

        if (colorRes == 0) {
            return;
        }

        for (View view : views) {
            applyColorToView(context, view, colorRes);
        }
    }

    /**
     * Tints every ImageView under root once, using the same night flag for all of them.
     * ImageButton extends ImageView, so this also covers the buttons that tintImageButtons
     * handles, and calling both methods tints those buttons twice.
     */
    public static void tintImageViews(Context context, View root) {
        if (context == null) {
            return;
        }

        if (root == null) {
            return;
        }

        try {
            boolean isNight = isNightMode(context);
            List<View> all = ViewUtils.getAllChildren(root);

            for (View child : all) {
                if (child instanceof ImageView) {
                    ViewUtils.tintImage((ImageView) child, isNight);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the views the same way as tintImageViews but only touches ImageButton instances.
     */
    public static void tintImageButtons(Context context, View root) {
        if (context == null) {
            return;
        }

        if (root == null) {
            return;
        }

        try {
            boolean isNight = isNightMode(context);
            List<View> all = ViewUtils.getAllChildren(root);

            for (View child : all) {
                if (child instanceof ImageButton) {
                    ViewUtils.tintImage((ImageButton) child, isNight);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns MyApp.data.isLightBackground as is. The dialog style choice, the black-text branches
     * and the darkening in applyColorToView all branch on this value.
     */
    public static boolean isNightMode(Context context) {
        return MyApp.data.isLightBackground(context);
    }

    /**
     * view must not be null, because its context is read without a check.
     */
    public static boolean isNightMode(View view) {
        return MyApp.data.isLightBackground(view.getContext());
    }

    /**
     * applyTheme calls this right after storing a mode, so the palette follows the value the store
     * returns rather than the argument that was passed in.
     */
    public static ThemeMode readThemeMode(Context context) {
        return getThemeStore(context).getTheme(context);
    }

    /**
     * The name is resolved first, with null or empty treated as DARK's name, and is then converted
     * back into a ThemeMode.
     */
    public static ThemeMode parseThemeMode(Activity activity, String themeName) {
        return ThemeMode.fromName(resolveThemeName(activity, themeName));
    }

    /**
     * Example: null becomes ThemeMode.DARK.getName(), then fromName gives DARK, and the result is
     * the name of whatever ThemeMode.resolve returns for c and DARK. That returned name need not
     * equal the input name.
     */
    public static String resolveThemeName(Context c, String themeName) {
        if (themeName == null || themeName.isEmpty()) {
            themeName = ThemeMode.DARK.getName();
        }

        return ThemeMode.resolve(c, ThemeMode.fromName(themeName)).getName();
    }

    /**
     * Returns "" for any null argument or for an exception from the first resolve call. Otherwise
     * it returns applyPalette's result, which is itself "" when applyPalette fails. The palette
     * parameter hides the static field of the same name, so statusBarLight is read from the
     * palette that was passed in.
     */
    public static String applyAndStoreTheme(Activity activity, ItemAdapter palette, ThemeMode mode, boolean updateWindow) {
        if (activity == null) {
            return "";
        }

        if (palette == null) {
            return "";
        }

        if (mode == null) {
            return "";
        }

        try {
            ThemeMode.resolve(activity, mode).getName();
            String applied = applyPalette(activity, palette, mode, updateWindow);
            statusBarLight = palette.lightBackground;

            return applied;
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * The returned name is discarded here, so unlike applyTheme this path leaves currentTheme
     * unchanged.
     */
    public static void applyNamedTheme(Activity activity, ItemAdapter palette, String themeName, boolean updateWindow) {
        applyAndStoreTheme(activity, palette, parseThemeMode(activity, themeName), updateWindow);
    }

    /**
     * Passes 0 for the title and message colour resources and dialog_accent for the button colour.
     * Returns the shown dialog, or null.
     */
    public static androidx.appcompat.app.AlertDialog showBuilderDialog(Context c, androidx.appcompat.app.AlertDialog.Builder b) {
        return createAndShowDialog(b, 0, 0, R.color.dialog_accent);
    }

    /**
     * Always passes forceDark as true; the light or dark style is chosen in
     * createThemedDialogBuilder.
     */
    public static androidx.appcompat.app.AlertDialog.Builder createDialogBuilder(Context c) {
        return createThemedDialogBuilder(c, true);
    }

    /**
     * Returns null without showing anything when the factory returns null or any step throws, so
     * callers must check for null.
     */
    private static androidx.appcompat.app.AlertDialog createAndShowDialog(androidx.appcompat.app.AlertDialog.Builder builder, int titleColorRes, int messageColorRes, int buttonColorRes) {
        try {
            androidx.appcompat.app.AlertDialog d = DialogFactory.buildStyledDialog(builder, titleColorRes, messageColorRes, buttonColorRes);

            if (d == null) {
                return null;
            }

            d.show();
            return d;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Both strings are looked up before the dialog is built, and if either lookup throws, no
     * dialog appears.
     */
    public static void showConfirmDialogRes(Context c, int titleResId, int messageResId, Runnable onOk) {
        if (c == null) {
            return;
        }

        if (onOk == null) {
            return;
        }

        try {
            showConfirmDialog(c, ViewUtils.getResourceString(c, titleResId), ViewUtils.getResourceString(c, messageResId), onOk);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null or empty title only leaves out the title, but a null message throws in replace and
     * the catch means no dialog is shown. onOk runs only from the positive button, and Cancel only
     * closes the dialog.
     */
    public static void showConfirmDialog(Context c, String title, String message, Runnable onOk) {
        if (c == null) {
            return;
        }

        if (onOk == null) {
            return;
        }

        try {
            // '|' in the message marks a line break
            String displayMessage = message.replace('|', '\n');
            androidx.appcompat.app.AlertDialog.Builder b = createDialogBuilder(c);

            if (title != null && !title.isEmpty()) {
                b = b.setTitle(title);
            }

            showBuilderDialog(c, b.setMessage(displayMessage).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.btn_ok, (dialog, which) -> runDialogAction(onOk, dialog, which))
                    .setNegativeButton(R.string.app_cancel, (dialog, which) -> onDialogCancel(dialog, which)));
        } catch (Exception ignored) {
        }
    }

    /**
     * There are no null checks here: a null message throws in replace and nothing is shown. The OK
     * handler does nothing, and the button click closes the dialog on its own.
     */
    public static void showMessageDialog(Context c, String title, String message) {
        try {
            String displayMessage = message.replace('|', '\n');
            showBuilderDialog(c, createDialogBuilder(c)
                    .setTitle(title)
                    .setMessage(displayMessage)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onDialogOk(dialog, which)));
        } catch (Exception ignored) {
        }
    }

    /**
     * context must be an Activity. Any other Context fails the cast, the exception is caught, and
     * no colour is applied.
     */
    public static void applyColorToViewId(Context context, int viewId, int colorRes) {
        if (context == null) {
            return;
        }

        try {
            Activity activity = (Activity) context;
            View view = activity.findViewById(viewId);

            if (view == null) {
                return;
            }

            applyColorToView(context, view, colorRes);
        } catch (Exception ignored) {
        }
    }

    /**
     * The colour resource is read as a string and upper-cased, so the white comparison below
     * matches lower-case hex as well.
     */
    public static void applyColorToView(Context context, View view, int colorRes) {
        if (context == null) {
            return;
        }

        if (view == null) {
            return;
        }

        if (colorRes == 0) {
            return;
        }

        try {
            String colorHex = ViewUtils.getResourceString(context, colorRes).toUpperCase();
            boolean isNight = isNightMode(context);

            // White turns black; other colors are blended halfway toward black
            if (isNight) {
                // Both the 8-digit ARGB form and the 6-digit RGB form of white are matched.
                if (colorHex.equals("#FFFFFFFF") || colorHex.equals("#FFFFFF")) {
                    colorHex = "#FF000000";
                } else {
                    colorHex = ColorUtils.blendHex(colorHex, "#FF000000", 0.5f);
                }
            }

            // Color.parseColor throws on a string it cannot parse, and the catch then leaves the
            // view's text colour unchanged.
            ViewUtils.setTextColor(view, Color.parseColor(colorHex));
        } catch (Exception ignored) {
        }
    }

    public static void applyTintToViewId(Context context, int viewId, int tintColorRes, boolean applyWindow) {
        if (context == null) {
            return;
        }

        try {
            Activity activity = (Activity) context;
            View view = activity.findViewById(viewId);

            if (view == null) {
                return;
            }

            ViewUtils.setBackgroundResource(view, tintColorRes);
            boolean isNight = isNightMode(view);
            // tintColorRes becomes the background. Text becomes opaque black (-16777216) only when
            // isNightMode(view) and applyWindow are both true, and opaque white (-1) otherwise.
            // Example: applyWindow false always gives white text.
            boolean applyWhite = isNight && applyWindow;

            ViewUtils.setTextColor(view, applyWhite ? -16777216 : -1);
        } catch (Exception ignored) {
        }
    }

    public static void applyTintToView(Context context, View view, int tintColorRes, boolean applyWindow) {
        if (context == null) {
            return;
        }

        if (view == null) {
            return;
        }

        try {
            ViewUtils.setBackgroundResource(view, tintColorRes);
            boolean isNight = isNightMode(view);
            // Same background and text rule as applyTintToViewId.
            boolean applyWhite = isNight && applyWindow;

            ViewUtils.setTextColor(view, applyWhite ? -16777216 : -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null parent throws in findViewById and is caught. A missing id yields null, which
     * applyTintToChildView returns on.
     */
    public static void applyTintToChildId(View parent, int viewId, int tintColorRes, boolean applyWindow) {
        try {
            applyTintToChildView(parent, parent.findViewById(viewId), tintColorRes, applyWindow);
        } catch (Exception ignored) {
        }
    }

    public static void applyTintToChildView(View parent, View view, int tintColorRes, boolean applyWindow) {
        if (parent == null) {
            return;
        }

        if (view == null) {
            return;
        }

        try {
            ViewUtils.setBackgroundResource(view, tintColorRes);
            boolean isNight = isNightMode(view);
            // Same background and text rule as applyTintToViewId.
            boolean applyWhite = isNight && applyWindow;

            ViewUtils.setTextColor(view, applyWhite ? -16777216 : -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the applyTint helpers, color here is a colour value applied with setBackgroundColor,
     * not a resource id. Text is black only when the isNightMode flag and isNightMode(context) are
     * both true, and white otherwise. The Activity cast happens inside the loop, so a non-Activity
     * context throws at the first id and no view is coloured.
     */
    public static void setViewIdsColors(Context context, boolean isNightMode, int color, Integer... viewIds) {
        if (context == null) {
            return;
        }

        try {
            int defaultTextColor = -1;

            if (isNightMode && isNightMode(context)) {
                defaultTextColor = -16777216;
            }

            for (Integer viewId : viewIds) {
                Activity activity = (Activity) context;
                View view = activity.findViewById(viewId);

                if (view != null) {
                    ViewUtils.setBackgroundColor(view, color);
                    ViewUtils.setTextColor(view, defaultTextColor);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Views whose id name starts with "btn" keep their background but still get the text colour.
     * Views with a null id name get both colours.
     */
    public static void setViewsColors(Context context, boolean isNightMode, int color, View... views) {
        if (context == null) {
            return;
        }

        try {
            int defaultTextColor = -1;

            if (isNightMode && isNightMode(context)) {
                defaultTextColor = -16777216;
            }

            for (View view : views) {
                if (view != null) {
                    String id = ViewUtils.getIdName(view);
                    boolean skip = id != null && id.startsWith("btn");

                    if (!skip) {
                        ViewUtils.setBackgroundColor(view, color);
                    }

                    ViewUtils.setTextColor(view, defaultTextColor);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The black-text check uses parent's context. Ids not found under parent are skipped.
     */
    public static void setChildIdsColors(View parent, boolean isNightMode, int color, Integer... viewIds) {
        if (parent == null) {
            return;
        }

        try {
            int defaultTextColor = -1;

            if (isNightMode && isNightMode(parent)) {
                defaultTextColor = -16777216;
            }

            for (Integer viewId : viewIds) {
                View view = parent.findViewById(viewId);

                if (view != null) {
                    ViewUtils.setBackgroundColor(view, color);
                    ViewUtils.setTextColor(view, defaultTextColor);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike setViewsColors there is no id-name exception, so every non-null view gets both the
     * background and the text colour.
     */
    public static void setChildViewsColors(View parent, boolean isNightMode, int color, View... views) {
        if (parent == null) {
            return;
        }

        try {
            int defaultTextColor = -1;

            if (isNightMode && isNightMode(parent)) {
                defaultTextColor = -16777216;
            }

            for (View view : views) {
                if (view != null) {
                    ViewUtils.setBackgroundColor(view, color);
                    ViewUtils.setTextColor(view, defaultTextColor);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A view whose id name is null is skipped.
     */
    public static void applyTintToList(List<View> views, boolean applyWindow, int whiteColor, int accentColor) {
        // A null list, or a view whose id-name lookup throws, ends the loop at that point; views
        // already handled keep their new colours.
        try {
            for (View view : views) {
                String id = ViewUtils.getIdName(view);

                if (id == null) {
                    continue;
                }

                // The id suffix decides the text color; "_none" views are left alone
                if (id.endsWith("_name")) {
                    ViewUtils.setTextColor(view, whiteColor);
                } else if (id.endsWith("_data")) {
                    ViewUtils.setTextColor(view, accentColor);
                } else if (!id.endsWith("_none")) {
                    ViewUtils.setTextColor(view, whiteColor);
                }

                // Example: with applyWindow set, an id ending in "_dialog_title" ends in none of
                // "_name", "_data" or "_none", so it first gets whiteColor text and then the
                // btn_frame background.
                if (applyWindow) {
                    if (id.endsWith("_dialog_title")) {
                        ViewUtils.setBackgroundResource(view, R.drawable.btn_frame);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void applyTintToTree(View root, boolean applyWindow, int whiteColor, int accentColor) {
        try {
            List<View> allViews = new ArrayList<>();
            // Descendants are gathered into a fresh list by ViewUtils.collectChildren before the
            // suffix rules run over them.
            ViewUtils.collectChildren(allViews, root);
            applyTintToList(allViews, applyWindow, whiteColor, accentColor);
        } catch (Exception ignored) {
        }
    }

    public static String applyPalette(Activity activity, ItemAdapter a, ThemeMode m, boolean updateWindow) {
        if (activity == null) {
            return "";
        }

        if (a == null) {
            return "";
        }

        if (m == null) {
            return "";
        }

        try {
            ThemeMode resolvedMode = ThemeMode.resolve(activity, m);

            // After resolve, any mode other than BLACK or DARK gets the default palette.
            if (resolvedMode == ThemeMode.BLACK) {
                applyBlackPalette(activity, a);
            } else if (resolvedMode == ThemeMode.DARK) {
                applyDarkPalette(activity, a);
            } else {
                applyDefaultPalette(activity, a);
            }

            // The window background comes from the windowBackgroundRes just written to the
            // palette. It is set only when updateWindow is true and the activity has a window.
            if (updateWindow) {
                if (activity.getWindow() != null) {
                    activity.getWindow().setBackgroundDrawableResource(a.windowBackgroundRes);
                }
            }

            // The palette methods catch their own exceptions, so a palette that was only partly
            // filled still returns the resolved name here.
            return resolvedMode.getName();
        } catch (Exception ignored) {
        }

        return "";
    }

    public static void applyDefaultPalette(Context c, ItemAdapter a) {
        // If any resource lookup throws, the fields after it keep the values of the previously
        // applied theme, including lightBackground.
        try {
            a.backgroundRes = R.color.app_window_background;
            a.textIconColorRes = R.color.app_icon_tint;
            a.borderAccentColorRes = R.color.app_dialog_title_accent;
            a.windowBackgroundRes = R.color.app_window_background;
            a.surfaceColor = ViewUtils.getResourceString(c, R.color.app_surface);
            a.surfaceAltColor = ViewUtils.getResourceString(c, R.color.app_surface_alt);
            a.backgroundColor = ViewUtils.getResourceString(c, a.windowBackgroundRes);
            a.drawableTintColor = ViewUtils.getResourceString(c, R.color.app_drawable_white_tint);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.app_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.app_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.app_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.app_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.app_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.app_state_accent_end);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.app_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.app_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.app_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.app_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.app_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.app_state_accent_end);
            // Must run after surfaceColor is set, because fillDerivedColors copies it into
            // listBackground.
            fillDerivedColors(c, a);
            // Computed last, from the background just read, so it matches this call's colours and
            // feeds statusBarLight.
            a.lightBackground = ColorUtils.isLightHex(a.backgroundColor);
        } catch (Exception ignored) {
        }
    }

    public static void applyDarkPalette(Context c, ItemAdapter a) {
        // Same field order and failure behaviour as applyDefaultPalette, using the dark_
        // resources.
        try {
            a.backgroundRes = R.color.dark_bg;
            a.textIconColorRes = R.color.dark_text_icon;
            a.borderAccentColorRes = R.color.dark_border_accent;
            a.windowBackgroundRes = R.color.dark_bg;
            a.surfaceColor = ViewUtils.getResourceString(c, R.color.dark_surface);
            a.surfaceAltColor = ViewUtils.getResourceString(c, R.color.dark_surface_alt);
            a.backgroundColor = ViewUtils.getResourceString(c, a.windowBackgroundRes);
            a.drawableTintColor = ViewUtils.getResourceString(c, R.color.dark_drawable_white_tint);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.dark_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.dark_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.dark_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.dark_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.dark_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.dark_state_accent_end);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.dark_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.dark_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.dark_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.dark_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.dark_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.dark_state_accent_end);
            fillDerivedColors(c, a);
            a.lightBackground = ColorUtils.isLightHex(a.backgroundColor);
        } catch (Exception ignored) {
        }
    }

    public static void applyBlackPalette(Context c, ItemAdapter a) {
        // Same field order and failure behaviour as applyDefaultPalette, using the black_
        // resources.
        try {
            a.backgroundRes = R.color.black_bg;
            a.textIconColorRes = R.color.black_text_icon;
            a.borderAccentColorRes = R.color.black_border_accent;
            a.windowBackgroundRes = R.color.black_bg;
            a.surfaceColor = ViewUtils.getResourceString(c, R.color.black_surface);
            a.surfaceAltColor = ViewUtils.getResourceString(c, R.color.black_surface_alt);
            a.backgroundColor = ViewUtils.getResourceString(c, a.windowBackgroundRes);
            a.drawableTintColor = ViewUtils.getResourceString(c, R.color.black_drawable_white_tint);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.black_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.black_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.black_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.black_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.black_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.black_state_accent_end);
            a.stateWhiteStart = ViewUtils.getResourceString(c, R.color.black_state_white_start);
            a.stateWhiteEnd = ViewUtils.getResourceString(c, R.color.black_state_white_end);
            a.stateWhiteSoftStart = ViewUtils.getResourceString(c, R.color.black_state_white_soft_start);
            a.stateWhiteSoftEnd = ViewUtils.getResourceString(c, R.color.black_state_white_soft_end);
            a.stateAccentStart = ViewUtils.getResourceString(c, R.color.black_state_accent_start);
            a.stateAccentEnd = ViewUtils.getResourceString(c, R.color.black_state_accent_end);
            fillDerivedColors(c, a);
            a.lightBackground = ColorUtils.isLightHex(a.backgroundColor);
        } catch (Exception ignored) {
        }
    }

    public static androidx.appcompat.app.AlertDialog.Builder createDialogBuilderWithStyle(Context c, ThemeStyle style, boolean forceDark) {
        // Only themeResId from the built ThemeInfo is used, as the theme of the
        // AlertDialog.Builder.
        ThemeInfo dialogStyle = BaseDialog2.buildStyle(c, style, forceDark);
        return new androidx.appcompat.app.AlertDialog.Builder(c, dialogStyle.themeResId);
    }

    public static androidx.appcompat.app.AlertDialog.Builder createThemedDialogBuilder(Context c, boolean forceDark) {
        // isNightMode true picks ThemeStyle.LIGHT, and false picks ThemeStyle.DARK.
        return createDialogBuilderWithStyle(c, isNightMode(c) ? ThemeStyle.LIGHT : ThemeStyle.DARK, forceDark);
    }

    /**
     * Button callbacks with no body; the click on the button closes the dialog by itself.
     */
    private static void onDialogOk(DialogInterface d, int w) {
    }

    private static void onDialogCancel(DialogInterface d, int w) {
    }

    /**
     * Exceptions thrown by the caller's action are swallowed so they never leave the click
     * listener.
     */
    private static void runDialogAction(Runnable r, DialogInterface d, int w) {
        try {
            r.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: views with id names a_name and b_data, with suffix "_name", give [a_name]. A view
     * with a null id name makes endsWith throw, and the catch then returns an empty array for the
     * whole list, not only for that view.
     */
    public static View[] filterViewsBySuffix(List<? extends View> views, String suffix) {
        try {
            List<View> filtered = new ArrayList<>();

            for (int i = 0; i < views.size(); i++) {
                if (ViewUtils.getIdName(views.get(i)).endsWith(suffix)) {
                    filtered.add(views.get(i));
                }
            }

            View[] arr = new View[filtered.size()];

            for (int i = 0; i < filtered.size(); i++) {
                arr[i] = filtered.get(i);
            }

            return arr;
        } catch (Exception ignored) {
        }

        return new View[0];
    }

    /**
     * Posts WM_RECREATE_REQ through three MyApp.data posting methods and then
     * WM_OPTION_CHANGE_THEME, each with an empty argument array, before calling recreate. If any
     * post throws, recreate is skipped.
     */
    public static void recreateActivity(Activity a, ColorMode mode) {
        try {
            MyApp.data.postToMainHandlerNow(AppMessage.WM_RECREATE_REQ.getValue(), new String[0]);
            MyApp.data.postSimpleMessage(AppMessage.WM_RECREATE_REQ.getValue(), new String[0]);
            MyApp.data.postToHandler(AppMessage.WM_RECREATE_REQ.getValue(), new String[0]);
            MyApp.data.postToMainHandlerNow(AppMessage.WM_OPTION_CHANGE_THEME.getValue(), new String[0]);
            a.recreate();
        } catch (Exception ignored) {
        }
    }

    public static void refreshActivity(Activity a, ColorMode mode) {
        recreateActivity(a, mode);
    }

    /**
     * Order: the mode is saved with setTheme2 using themeMode.name() rather than getName(),
     * loadList runs next, and the activity is recreated last. A null themeMode throws on name(),
     * and nothing else happens.
     */
    public static void applyThemeAndRecreate(Activity a, ColorMode mode, ThemeMode themeMode) {
        try {
            MyApp.data.setTheme2(themeMode.name());
            MyApp.data.loadList(a);
            recreateActivity(a, mode);
        } catch (Exception ignored) {
        }
    }

    public static void switchToDarkTheme(Activity a, ColorMode mode) {
        try {
            applyThemeAndRecreate(a, mode, MyApp.data.getDarkTheme());
        } catch (Exception ignored) {
        }
    }

    public static void switchToLightTheme(Activity a, ColorMode mode) {
        try {
            applyThemeAndRecreate(a, mode, MyApp.data.getLightTheme());
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares the current theme to the light theme with ==. Only an equal light theme switches to
     * the dark theme; any other current theme switches to the light one.
     */
    public static void toggleTheme(Activity a, ColorMode mode) {
        try {
            ThemeMode current = MyApp.data.getTheme(a);
            ThemeMode other = MyApp.data.getLightTheme();
            ThemeMode target = current == other ? MyApp.data.getDarkTheme() : other;
            applyThemeAndRecreate(a, mode, target);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when the flag is false. When it is true, the flag is also passed as
     * applyWindow, so "_dialog_title" views get btn_frame. Text becomes black (-16777216) for
     * "_name" and other ids and dark grey (-12303292) for "_data".
     */
    public static void applyTintToViewList(List<View> views, boolean onlyInNightMode) {
        if (!onlyInNightMode) {
            return;
        }

        applyTintToList(views, onlyInNightMode, -16777216, -12303292);
    }

    /**
     * enabled is also passed as applyWindow, so whenever tinting happens, the "_dialog_title"
     * framing happens too.
     */
    public static void applyTintWhenEnabled(View root, boolean enabled, int whiteColor, int accentColor) {
        if (!enabled) {
            return;
        }

        applyTintToTree(root, enabled, whiteColor, accentColor);
    }

    /**
     * Uses the same black and dark grey pair as applyTintToViewList.
     */
    public static void applyDefaultTint(View root, boolean enabled) {
        applyTintWhenEnabled(root, enabled, -16777216, -12303292);
    }

    public static void onThemeApplied(Activity a) {
    }

    public static void applyNavigationStyle(Context context, NavigationView nav) {
        if (nav == null) {
            return;
        }

        try {
            // Reads the shared palette, so the result reflects the most recent palette method that
            // ran.
            int bgFallback = Color.parseColor(ThemeHelper.palette.backgroundColor);
            nav.setBackgroundColor(bgFallback);

            try {
                ThemeMode m = MyApp.data.getTheme(context);

                // A light background overrides the stored mode to LIGHT for the header choice. A
                // BLACK or any other mode falls through to the plain sidebar_header.
                if (MyApp.data.isLightBackground(context)) {
                    m = ThemeMode.LIGHT;
                }

                int sidebarHeader;

                if (m == ThemeMode.DARK) {
                    sidebarHeader = R.drawable.sidebar_header_dark;
                } else if (m == ThemeMode.LIGHT) {
                    sidebarHeader = R.drawable.sidebar_header_light;
                } else {
                    sidebarHeader = R.drawable.sidebar_header;
                }

                try {
                    View header = nav.getHeaderView(0);

                    if (header != null) {
                        try {
                            header.setBackgroundResource(sidebarHeader);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }

            // Item text is surfaceColor blended with backgroundColor at 0.9. All three state
            // entries map to this one colour, so text looks the same whether enabled, pressed or
            // selected.
            int idleText = Color.parseColor(ColorUtils.blendHex(ThemeHelper.palette.surfaceColor, ThemeHelper.palette.backgroundColor, 0.9F));

            int[][] stateAttrs = new int[][]{
                    {android.R.attr.state_enabled},
                    {android.R.attr.state_pressed},
                    {android.R.attr.state_selected}
            };

            int[] statesText = new int[]{idleText, idleText, idleText};
            ColorStateList textCsl = new ColorStateList(stateAttrs, statesText);
            nav.setItemTextColor(textCsl);

            // Icons use a 0.6 blend. All five state entries share it, so the icon tint never
            // changes with the enabled, checked, pressed or selected state.
            int accentLight = Color.parseColor(ColorUtils.blendHex(ThemeHelper.palette.surfaceColor, ThemeHelper.palette.backgroundColor, 0.6F));

            int[][] iconStates = new int[][]{
                    {-android.R.attr.state_enabled},
                    {android.R.attr.state_enabled},
                    {-android.R.attr.state_checked},
                    {android.R.attr.state_pressed},
                    {android.R.attr.state_selected}
            };

            int[] iconColors = new int[]{accentLight, accentLight, accentLight, accentLight, accentLight};
            ColorStateList iconCsl = new ColorStateList(iconStates, iconColors);
            nav.setItemIconTintList(iconCsl);
        } catch (Exception ignored) {
        }
    }

    public static void applySavedTheme(Activity a) {
        // The saved theme name is resolved before applyTheme, which stores it and resolves it
        // again inside applyPalette.
        applyTheme(a, ThemeMode.resolve(a, ThemeMode.fromName(MyApp.data.getCurrentThemeName(a))));
    }

    public static void applyTheme(Activity a, ThemeMode m) {
        if (a == null) {
            return;
        }

        if (m == null) {
            return;
        }

        try {
            // Store the chosen mode, then apply the stored mode's palette and activity theme
            ThemePreferences prefs = getThemePrefs(a);
            prefs.setTheme(m);
            ThemeMode mode = readThemeMode(a);
            String applied = applyAndStoreTheme(a, ThemeHelper.palette, mode, true);

            // An empty name means the palette step got a null or failed, so the previous
            // currentTheme is kept.
            if (!applied.isEmpty()) {
                currentTheme = applied;
            }

            // The Dark style is used when isNightMode(a) is true or reader mode is on. Otherwise
            // BLACK gets the Black style and every other mode gets the base style.
            // Activity.setTheme affects only views inflated afterwards, so this must run before
            // the content view is set.
            if (!isNightMode(a) && !MyApp.data.isReaderMode(a)) {
                if (mode == ThemeMode.BLACK) {
                    a.setTheme(R.style.Theme_Easyview_Black);
                } else {
                    a.setTheme(R.style.Theme_Easyview);
                }
            } else {
                a.setTheme(R.style.Theme_Easyview_Dark);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The text, accent and list colours that views read from the palette, taken from the text/icon
     * and accent resources and the surface colour the palette method has just set.
     */
    private static void fillDerivedColors(Context c, ItemAdapter a) {
        a.textColor = ViewUtils.getResourceString(c, a.textIconColorRes);
        a.accent = ViewUtils.getResourceString(c, a.borderAccentColorRes);
        a.listBackground = a.surfaceColor;
    }
}
