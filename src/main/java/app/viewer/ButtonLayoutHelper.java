/*
 * Shared UI helpers for the reader screen. They show single-choice lists either as a popup menu or
 * as an AlertDialog, depending on config. They resolve a bar colour through resolveTheme and apply
 * it to the status or navigation bar of an activity or window. They tint arrow icons to contrast
 * with the reader background. They place the menu and ad buttons in a CoordinatorLayout corner.
 * arrangeAdButtons sets the menu button's layout first, because positionAdView may read those
 * params to stack the ad button under it.
 */
package app.viewer;

import app.reader.options.PageAction;
import app.reader.options.TouchCorner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.remote.ArgbColor;
import app.remote.ColorUtils;
import app.remote.ViewUtils;
import app.settings.ViewStyles;
import app.settings3.ColorIndex;
import app.settings3.ColorMode;
import app.settings3.Corner;
import app.settings3.TriggerType;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.BackColorSource;

import java.util.Arrays;
import java.util.List;

public abstract class ButtonLayoutHelper {

    /**
     * Holds the colour resolveTheme picked and whether it counts as light. The bar setters take
     * the light flag alongside the colour.
     */
    private static class ThemeInfo {
        int color;
        boolean light;

        public ThemeInfo(int colorInt, boolean light) {
            this.color = colorInt;
            this.light = light;
        }
    }

    /**
     * items_array is an array resource id, which is loaded as a string list before the shared
     * dialog path runs.
     */
    public static void showSelectDialog(View parent, int items_array, int selected, ViewUtils.SelectionCallback listener) {
        if (parent == null) return;

        try {
            showChoiceDialog(parent, ViewUtils.getStringList(parent.getContext(), items_array), selected, listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Nothing is shown when the parent or the listener is null. In popup mode the selected index
     * is not passed on. In dialog mode the list is copied into an array for setSingleChoiceItems,
     * with selected as the checked row. Any exception means no dialog appears.
     */
    public static void showChoiceDialog(View parent, List<String> items, int selected, ViewUtils.SelectionCallback listener) {
        if (parent == null) return;
        if (listener == null) return;

        try {

            if (MyApp.config.isPopupMode()) {

                ViewUtils.showPopupMenu(parent, items, listener);

            } else {

                final Context context = parent.getContext();
                String[] options = new String[items.size()];

                for (int ix = 0; ix < items.size(); ix++)
                    options[ix] = items.get(ix);

                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);


                // Tapping a row reports its index and then closes the dialog. A selection
                // therefore never leaves the dialog open.
                builder.setSingleChoiceItems(options, selected, (dialog, which) -> notifyAndDismiss(listener, dialog, which));

                ThemeHelper.showBuilderDialog(context, builder);
            }

        } catch (Exception ignored) {
        }

    }

    public static void showChoiceDialogArray(View parent, String[] items, int selected, ViewUtils.SelectionCallback listener) {
        if (parent == null) return;

        try {
            showChoiceDialog(parent, Arrays.asList(items), selected, listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Colours are chosen by priority: a forced white bar, then a non-zero custom bar colour, then
     * the theme colour when setDefault is true or colorInt is 0, and finally colorInt itself. With
     * no override, colorInt black and setDefault false, the result stays black and is not light.
     */
    private static ThemeInfo resolveTheme(Context context, int colorInt, boolean setDefault) {
        ThemeInfo info = new ThemeInfo(colorInt, ColorUtils.isLight(colorInt));

        try {
            boolean forceWhite = MyApp.config.isWhiteBarForced(context);
            int customBackColor = MyApp.config.getCustomBarColor();

            if (forceWhite) {
                customBackColor = Color.WHITE;
            }

            if (customBackColor != 0) {
                info.color = customBackColor;
                info.light = ColorUtils.isLight(info.color);
            } else {
                if (setDefault || (colorInt == 0)) {
                    info.color = MyApp.config.getThemeColor(context);
                }
                info.light = ColorUtils.isLight(info.color);
            }
        } catch (Exception e) {
            // On failure the colour becomes 0, and light keeps the last value computed.
            info.color = 0;
        }

        return info;
    }

    private static void notifyAndDismiss(ViewUtils.SelectionCallback listener, DialogInterface dialog, int which) {
        listener.onSelected(which);
        dialog.dismiss();
    }

    /**
     * The tint is black on a light background and white otherwise. If converting it through
     * ArgbColor and ColorUtils throws, the plain colour is used. A negative alpha means the shared
     * opacity from ViewStyles.
     */
    public static void applyIconTint(ImageView view, boolean lightBackground, float alpha) {
        int tintColor = Color.WHITE;
        if (lightBackground) {
            tintColor = Color.BLACK;
        }

        try {
            tintColor = ColorUtils.parseColorOrDefault(ArgbColor.withAlpha(tintColor, 1.0f));
        } catch (Exception ignored) {
        }

        ViewUtils.setTint(view, tintColor);

        if (alpha < 0) {
            alpha = ViewStyles.getOpacity();
        }

        ViewUtils.setAlpha(view, alpha);
    }

    public static void applyDefaultIcon(BackColorSource readerView, ImageView iconView) {
        applyIcon(readerView, iconView, -1);
    }

    /**
     * The light/dark decision comes from the reader's current background colour. It picks both the
     * drawable, arrow on light and arrow_dark otherwise, and the tint, so the icon contrasts with
     * the page.
     */
    public static void applyIcon(BackColorSource readerView, ImageView iconView, float alpha) {
        try {
            boolean light = ColorUtils.isLight(readerView.getBackColorInt());

            int drawableId = R.drawable.arrow_dark;
            if (light) {
                drawableId = R.drawable.arrow;
            }

            applyIconTint(iconView, light, alpha);
            ViewUtils.setImageResource(iconView, drawableId);
        } catch (Exception ignored) {
        }
    }

    /**
     * This resolves the colour and then applies it to the activity's navigation bar.
     */
    public static void applyStatusBarTheme(Activity activity, int colorInt, boolean setDefault) {
        ThemeInfo info = resolveTheme(activity, colorInt, setDefault);
        ViewUtils.setNavigationBarColor(activity, info.color, info.light);
    }

    public static void applyWindowTheme(Context context, Window window, int colorInt, boolean setDefault) {
        ThemeInfo info = resolveTheme(context, colorInt, setDefault);
        ViewUtils.setWindowNavigationBarColor(window, info.color, info.light);
    }

    /**
     * navColorInt goes to applyStatusBar, which sets the status bar. statusColorInt goes to
     * applyStatusBarTheme, which sets the navigation bar.
     */
    public static void applyActivityTheme(Activity activity, int navColorInt, int statusColorInt, boolean setDefault) {
        applyStatusBar(activity, navColorInt, setDefault);
        applyStatusBarTheme(activity, statusColorInt, setDefault);
    }

    public static void applyActivityThemeSame(Activity activity, int colorInt, boolean setDefault) {
        applyActivityTheme(activity, colorInt, colorInt, setDefault);
    }

    /**
     * colorInt1 sets the window's status bar and colorInt2 sets its navigation bar.
     */
    public static void applyWindowThemes(Context context, Window window, int colorInt1, int colorInt2, boolean setDefault) {
        applyWindowStatusBar(context, window, colorInt1, setDefault);
        applyWindowTheme(context, window, colorInt2, setDefault);
    }

    public static void applyWindowThemeSame(Context context, Window window, int colorInt, boolean setDefault) {
        applyWindowThemes(context, window, colorInt, colorInt, setDefault);
    }

    public static void applyStatusBar(Activity activity, int colorInt, boolean setDefault) {
        ThemeInfo info = resolveTheme(activity, colorInt, setDefault);
        ViewUtils.setStatusBarColor(activity, info.color, info.light);
    }

    public static void applyWindowStatusBar(Context context, Window window, int colorInt, boolean setDefault) {
        ThemeInfo info = resolveTheme(context, colorInt, setDefault);
        ViewUtils.setWindowStatusBarColor(window, info.color, info.light);
    }

    /**
     * The menu button is laid out only when the trigger type is BUTTON; otherwise it is hidden. An
     * ad button that is already visible is then repositioned, because its place depends on the
     * menu button's corner and margins.
     */
    public static void arrangeAdButtons(BackColorSource readerView, ColorMode workingColorMode, ImageView menuButton, ImageView adButton, boolean isVisible) {
        try {

            if (MyApp.config.getRunType() == TriggerType.BUTTON) {

                try {
                    // The option alpha is a percentage, so 80 becomes 0.8f.
                    applyIcon(readerView, menuButton, MyApp.config.getOptionAlpha() * 0.01f);

                    CoordinatorLayout.LayoutParams layoutParam = ((CoordinatorLayout.LayoutParams) menuButton.getLayoutParams());
                    layoutParam.gravity = Gravity.TOP | Gravity.END;

                    int dm_top_margin = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_top_margin);
                    int dm_right_margin = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_right_margin);

                    // The extra margins stay 0 unless some corner action exists for this colour
                    // mode. Adding them below is then a no-op.
                    int dm_top_margin2 = 0;
                    int dm_right_margin2 = 0;
                    if (MyApp.config.hasCornerAction(workingColorMode)) {
                        dm_top_margin2 = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_top_margin2);
                        dm_right_margin2 = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_right_margin2);
                    }

                    // Each branch sets the gravity for its corner and adds the extra margin only
                    // if that same corner has a page action. For example, a base of 16 px and an
                    // extra of 40 px put the button 56 px in from the edges. Any position other
                    // than the three named ones, top right included, uses TOP|END.
                    Corner uiCorner = MyApp.config.getOptionButtonPos();
                    if (uiCorner == Corner.TOP_LEFT) {
                        layoutParam.gravity = Gravity.TOP | Gravity.START;

                        if (MyApp.config.getCornerAction(workingColorMode, TouchCorner.TOP_LEFT) != PageAction.NONE) {
                            dm_top_margin += dm_top_margin2;
                            dm_right_margin += dm_right_margin2;
                        }

                    } else if (uiCorner == Corner.BOTTOM_LEFT) {
                        layoutParam.gravity = Gravity.BOTTOM | Gravity.START;

                        if (MyApp.config.getCornerAction(workingColorMode, TouchCorner.BOTTOM_LEFT) != PageAction.NONE) {
                            dm_top_margin += dm_top_margin2;
                            dm_right_margin += dm_right_margin2;
                        }

                    } else if (uiCorner == Corner.BOTTOM_RIGHT) {
                        layoutParam.gravity = Gravity.BOTTOM | Gravity.END;

                        if (MyApp.config.getCornerAction(workingColorMode, TouchCorner.BOTTOM_RIGHT) != PageAction.NONE) {
                            dm_top_margin += dm_top_margin2;
                            dm_right_margin += dm_right_margin2;
                        }
                    } else {
                        layoutParam.gravity = Gravity.TOP | Gravity.END;

                        if (MyApp.config.getCornerAction(workingColorMode, TouchCorner.TOP_RIGHT) != PageAction.NONE) {
                            dm_top_margin += dm_top_margin2;
                            dm_right_margin += dm_right_margin2;
                        }
                    }

                    // Opposite margins get equal values, so the same numbers apply whichever edges
                    // the gravity anchors to.
                    layoutParam.topMargin = dm_top_margin;
                    layoutParam.bottomMargin = dm_top_margin;
                    layoutParam.leftMargin = dm_right_margin;
                    layoutParam.rightMargin = dm_right_margin;

                    menuButton.setLayoutParams(layoutParam);
                } catch (Exception ignored) {
                }

                // Visibility is set outside the inner try, so it still applies when the layout
                // params cannot be updated.
                ViewUtils.setVisible(menuButton, isVisible);
            } else {
                // Trigger type is not a button
                // Just hide button if any
                ViewUtils.hide(menuButton);
            }

            if (ViewUtils.isVisible(adButton)) {
                positionAdView(readerView, workingColorMode, adButton, menuButton, true);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Visibility is applied first. A bottom ad uses ad_top_margin and icon_right_margin at
     * BOTTOM|END. A top ad starts from icon_top_margin, and its margins are then adjusted to avoid
     * the top-right corner.
     */
    public static void positionAdView(BackColorSource readerView, ColorMode workingColorMode, ImageView adButton, ImageView menuButton, boolean showAd) {
        try {
            ViewUtils.setVisible(adButton, showAd);

            int dp_top_margin = menuButton.getResources().getDimensionPixelSize(R.dimen.ad_top_margin);
            int dp_right_margin = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_right_margin);

            boolean bottomRightAd = MyApp.config.getAdPosition() == ColorIndex.BOTTOM;

            CoordinatorLayout.LayoutParams layoutParam2 = ((CoordinatorLayout.LayoutParams) adButton.getLayoutParams());
            if (bottomRightAd) {
                layoutParam2.gravity = Gravity.BOTTOM | Gravity.END;
            } else {
                layoutParam2.gravity = Gravity.TOP | Gravity.END;
            }

            if (!bottomRightAd) {
                dp_top_margin = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_top_margin);

                // Without a menu button, the top-right touch corner is avoided when it has an
                // action by adding the same extra margins the menu button would get.
                if (MyApp.config.getRunType() != TriggerType.BUTTON) {
                    if (MyApp.config.getCornerAction(workingColorMode, TouchCorner.TOP_RIGHT) != PageAction.NONE) {
                        int dp_top_margin2 = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_top_margin2);
                        int dp_right_margin2 = menuButton.getResources().getDimensionPixelSize(R.dimen.icon_right_margin2);

                        dp_top_margin += dp_top_margin2;
                        dp_right_margin += dp_right_margin2;
                    }
                } else {
                    // With the menu button at top right, this relies on arrangeAdButtons having
                    // already set the menu's params.
                    if (MyApp.config.getOptionButtonPos() == Corner.TOP_RIGHT) {

                        // place the ad button just below the menu button
                        try {
                            CoordinatorLayout.LayoutParams layoutParam = ((CoordinatorLayout.LayoutParams) menuButton.getLayoutParams());
                            int dm_menu_height = layoutParam.height;
                            // A WRAP_CONTENT or MATCH_PARENT height is negative, so the height
                            // falls back to the laid-out height and then to the measured height.
                            if (dm_menu_height <= 0) {
                                dm_menu_height = menuButton.getHeight();
                            }

                            if (dm_menu_height <= 0) {
                                dm_menu_height = menuButton.getMeasuredHeight();
                            }

                            int dm_menu_margin_bottom = menuButton.getResources().getDimensionPixelSize(R.dimen.reader_item_marging_2);

                            // For example, a menu top margin of 56, a height of 48 and a gap of 8
                            // give 112. The right margin copies the menu's left margin, which
                            // equals its right margin.
                            dp_top_margin = layoutParam.topMargin + dm_menu_height + dm_menu_margin_bottom;
                            dp_right_margin = layoutParam.leftMargin;
                        } catch (Exception ignored) {
                        }

                    }
                }
            }

            layoutParam2.topMargin = dp_top_margin;
            layoutParam2.bottomMargin = dp_top_margin;
            layoutParam2.leftMargin = dp_right_margin;
            layoutParam2.rightMargin = dp_right_margin;

            adButton.setLayoutParams(layoutParam2);
            // The ad icon is tinted after placement using the default opacity.
            applyDefaultIcon(readerView, adButton);
        } catch (Exception ignored) {
        }
    }

}
