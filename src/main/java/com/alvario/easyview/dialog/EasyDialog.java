/*
 * Wraps an AppCompat AlertDialog around an inflated layout, resolving its theme, tracking open
 * dialogs and handling show and dismissal. createDialog inflates the root and applies a theme
 * through setTheme, prepareTheme, buildThemeInfo and resolveTheme. build then creates the
 * AlertDialog.Builder and marks the object initialized, and show creates the dialog, lists it in
 * the static openDialogs stack and installs the show and dismiss listeners. onShown styles the
 * window and notifies listeners; onDismissed unlists the dialog, notifies listeners and drops the
 * activity reference. Builder setters and show do nothing useful until build has run.
 */
package com.alvario.easyview.dialog;

import app.reader.options.ViewMode;
import app.theme.ThemeInfo;
import app.theme.ThemeStyle;
import ui.theme.ThemeMode;
import app.download.ThreadUtils;
import app.remote.ItemAdapter;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class EasyDialog {

	/**
	 * Stack of shown AlertDialogs shared by every instance, newest at index 0; addToStack,
	 * removeFromStack and dismissAll are the only writers here.
	 */
	protected static final List openDialogs = new ArrayList();
	/**
	 * Goes up in createDialog and down in onDismissed, floored at zero so extra dismissals cannot
	 * drive it negative.
	 */
	public static int openCount = 0;

	/**
	 * Mode registered with MessageDispatcher in build and released again on dismissal.
	 */
	protected final ViewMode handler = ViewMode.DIALOG;
	protected final ItemAdapter settings = new ItemAdapter();
	/**
	 * Set by createDialog; setTheme passes it to prepareTheme as followAppTheme, and
	 * applyStatusBarColor only acts when it is true.
	 */
	protected boolean cancelable = false;
	/**
	 * Copied from ThemeInfo.fullWidth by setTheme; updateWidth then widens the root to the visible
	 * display frame instead of the dialogWidth dimension.
	 */
	protected boolean matchWindow = false;
	protected boolean transparentBackground = false;
	/**
	 * Chooses which soft input mode setSoftInputAdjust applies, both before the dialog is shown
	 * and again in onShown.
	 */
	protected boolean adjustResizeInput = false;
	/**
	 * Set by build(); show() returns at once until it is true, and a later build() only recreates
	 * the AlertDialog.
	 */
	protected boolean initialized = false;

	protected ThemeStyle theme = ThemeStyle.DARK;
	protected ThemeInfo themeInfo = null;
	private DialogCallback callback = null;
	/**
	 * Id of a view that must exist in the root for ads to load on show; zero or less means no ads.
	 */
	private int contentId = 0;
	private ViewGroup rootView;
	private AlertDialog.Builder builder;
	private AdManager adManager = null;
	private AlertDialog dialog;
	/**
	 * While true, a click on the root or any focus change on it closes the dialog; see
	 * setClickToDismiss.
	 */
	protected boolean autoClose = false;
	/**
	 * Whether show adds this dialog to openDialogs and onDismissed removes it.
	 */
	private boolean trackInStack = true;
	/**
	 * Auto-dismiss needs both this timer and a positive delay; onShown then schedules a
	 * DismissTimerTask with that delay.
	 */
	private Timer autoDismissTimer = null;
	private long autoDismissDelay = 0;
	private int reserved = 0;
	/**
	 * Applied to the window attributes in show() and again in onShown.
	 */
	private int gravity = Gravity.CENTER;
	private DialogInterface.OnDismissListener dismissListener = null;
	private DialogInterface.OnShowListener showListener = null;

	private LinearLayout adContainer;
	private AppCompatActivity activity;

	/**
	 * Private: instances come from create or createDialog, which also run the hooks, inflate the
	 * root and set the theme.
	 */
	private EasyDialog(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Creates the AdManager once, attaches a banner to the adContainer view in the root and
	 * initializes the ad SDK; any exception leaves the dialog without ads.
	 */
	private void setupAds(Context context) {
		try {
			if (this.adManager == null) {
				this.adManager = new AdManager(context);
			}

			boolean forceBanner = MyApp.instance.shouldForceBanner() || MyApp.instance.isAdFree(context);
			if (!this.adManager.shouldSkipAds() && MyApp.instance.isAdFree(context)) {
				this.adManager.destroy();
			}

			this.adManager.setForceBanner(forceBanner);
			this.adContainer = (LinearLayout) this.rootView.findViewById(R.id.adContainer);
			this.adManager.addBanner(this.adContainer);
			this.adManager.initializeSdk(context);
		} catch (Exception ex) {
		}

	}

	/**
	 * Reports true when openDialogs has an entry; if reading the list throws, reports false.
	 */
	public static boolean hasOpenDialogs() {
		boolean empty;
		try {
			empty = openDialogs.isEmpty();
		} catch (Exception ex) {
			return false;
		}

		return !empty;
	}

	/**
	 * Focus listener set by setClickToDismiss: gaining or losing focus both close the dialog while
	 * autoClose is on and a dialog exists.
	 */
	private void onFocusChanged(View view, boolean hasFocus) {
		try {
			if (this.autoClose && this.getDialog() != null) {
				this.dismiss3();
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Show listener installed by show(). Most stages have their own try, so one failing stage does
	 * not stop the later ones, and the outer try swallows the rest.
	 */
	private void onShown(DialogInterface dialogInterface) {
		try {
			ActionBar actionBar = this.getActivity().getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} catch (Exception ex) {
		}

		try {
			Window window = this.dialog.getWindow();
			if (window != null) {
				try {
					window.clearFlags(131080);
					this.setSoftInputAdjust(this.adjustResizeInput);
				} catch (Exception ex) {
				}
			}

			// Plain themes paint the decor view with a color resource; edge-to-edge or fullscreen
			// themes go through applyBackgroundFor instead.
			if (!this.isEdgeToEdge() && !this.isFullscreen()) {
				try {
					int color = ViewUtils.getColor(this.getContext(), 2131099705);
					// themeInfo comes from setTheme; were it null this throws and the color step
					// is skipped.
					ThemeStyle style = this.themeInfo.style;
					if (style == ThemeStyle.BLACK || style == ThemeStyle.BLACK_FULL) {
						color = ViewUtils.getColor(this.getContext(), 2131099705);
					}

					if (window != null) {
						window.getDecorView().setBackgroundColor(color);
					}
				} catch (Exception ex) {
				}
			} else {
				try {
					this.applyBackgroundFor(this.getActivity(), this.rootView);
				} catch (Exception ex) {
				}
			}

			// System UI visibility follows the app's screen mode
			boolean navigationHidden = false;
			if (window != null) {
				try {
					app.settings3.ViewMode screenMode = MyApp.instance.getScreenMode();
					navigationHidden = screenMode.isHidden();
					try {
						boolean statusBarHidden = screenMode.isNonNormal();
						boolean immersive = screenMode.isNotched();
						View decorView = window.getDecorView();
						int visibility = decorView.getSystemUiVisibility();
						int flags = ViewUtils.setFlag(visibility, 1, statusBarHidden || navigationHidden);
						flags = ViewUtils.setFlag(flags, 1024, navigationHidden && immersive);
						flags = ViewUtils.setFlag(flags, 4, navigationHidden);
						flags = ViewUtils.setFlag(flags, 256, statusBarHidden);
						flags = ViewUtils.setFlag(flags, 2, statusBarHidden);
						flags = ViewUtils.setFlag(flags, 512, statusBarHidden);
						flags = ViewUtils.setFlag(flags, 4096, statusBarHidden);
						flags = ViewUtils.setFlag(flags, 2048, statusBarHidden);
						if (flags != visibility) {
							decorView.setSystemUiVisibility(flags);
						}
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
			}

			// Starts as the navigation-hidden result above and is replaced by the screen-mode
			// decision below whenever a window exists.
			boolean useFullscreen = navigationHidden;
			if (window != null) {
				try {
					app.settings3.ViewMode screenMode = MyApp.instance.getScreenMode();
					boolean fullscreen = false;
					try {
						ViewUtils.setupWindowInsets(this.getActivity());
						boolean hideNavigation = true;
						// FULL and FULL_NOTCH give fullscreen with navigation kept; FULL_HIDE and
						// FULL_NOTCH_HIDE are fullscreen and add two more flags; any other mode
						// leaves the visibility unchanged.
						if (screenMode == app.settings3.ViewMode.FULL || screenMode == app.settings3.ViewMode.FULL_NOTCH) {
							fullscreen = true;
							hideNavigation = false;
						} else if (screenMode == app.settings3.ViewMode.FULL_HIDE || screenMode == app.settings3.ViewMode.FULL_NOTCH_HIDE) {
							fullscreen = true;
						} else {
							hideNavigation = false;
						}

						if (fullscreen) {
							window.getDecorView().setSystemUiVisibility(hideNavigation ? 5380 | 2 | 512 : 5380);
						}
					} catch (Exception ex) {
					}

					useFullscreen = fullscreen;
				} catch (Exception ex) {
				}
			}

			// Hides the decor view while width, gravity and the callbacks run; restoreDecorView
			// shows it again further down, so the two calls must stay paired and in this order.
			this.clearDecorView();

			try {
				ButtonLayoutHelper.applyWindowThemeSame(this.getActivity(), window, MyApp.instance.getThemeColor(this.getContext()), useFullscreen);
			} catch (Exception ex) {
			}

			this.updateWidth();

			if (window != null) {
				try {
					// Reapplies the gravity stored by setGravity2 now that the window is themed.
					window.setGravity(this.gravity);
					WindowManager.LayoutParams attributes = window.getAttributes();
					attributes.gravity = this.gravity;
					window.setAttributes(attributes);
				} catch (Exception ex) {
				}
			}

			// A BaseDialog callback is told by its own name (it hands on to onShow).
			if (this.callback instanceof BaseDialog.DialogCallback) {
				((BaseDialog.DialogCallback) this.callback).onShown();
			} else if (this.callback != null) {
				this.callback.onShow();
			}

			if (this.showListener != null) {
				this.showListener.onShow(dialogInterface);
			}

			this.restoreDecorView();

			// Ads load only when setAdContainerId left a positive id and that view exists in the
			// root; the banner container is then looked up before setupAds and sized by
			// updateAdLayout.
			try {
				int contentId = this.contentId;
				if (contentId > 0 && (this.adContainer = (LinearLayout) this.rootView.findViewById(contentId)) != null) {
					this.adContainer = (LinearLayout) this.rootView.findViewById(R.id.adContainer);
					this.setupAds(this.rootView.getContext());
					this.updateAdLayout();
				}
			} catch (Exception ex) {
			}

			// Delay is in milliseconds, as Timer.schedule takes it.
			if (this.autoDismissDelay > 0L && this.autoDismissTimer != null) {
				this.autoDismissTimer.schedule(new DismissTimerTask(this), this.autoDismissDelay);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Dismiss listener installed by show(). The finally clears the activity reference on every
	 * exit, so afterwards getActivity returns null and steps that need the activity fail inside
	 * their try.
	 */
	private void onDismissed(DialogInterface dialogInterface) {
		try {
			--openCount;
			if (openCount < 0) {
				openCount = 0;
			}

			Context context = this.getActivity();
			// Hides the keyboard and clears text fields before the dispatcher for this dialog's
			// mode is released.
			this.hideKeyboardAndClear(context);
			MessageDispatcher.releaseForMode(this.handler);

			if (this.trackInStack) {
				removeFromStack(this.dialog);
			}

			// If the activity is finishing, the method stops here: the ads, dismiss listener and
			// callback are all skipped. The keyboard clearing, dispatcher release and stack removal
			// above still run.
			try {
				if (this.getActivity() != null && this.getActivity().isFinishing()) {
					return;
				}
			} catch (Exception ex) {
			}

			// Runs the onBeforeShow hook, then lets the ad manager show any pending banner.
			this.onBeforeShow();
			this.resumeAds();

			// Checked again because the hook and ad calls ran since the first check.
			if (this.getActivity() != null && this.getActivity().isFinishing()) {
				return;
			}

			if (this.dismissListener != null) {
				this.dismissListener.onDismiss(this.getDialog());
			}

			// Only one of the two callback paths runs, after the dismiss listener.
			if (this.callback instanceof BaseDialog.DialogCallback) {
				((BaseDialog.DialogCallback) this.callback).onDismissed();
				return;
			} else if (this.callback != null) {
				this.callback.onDismiss();
				return;
			}
		} catch (Exception ex) {
			return;
		} finally {
			this.activity = null;
		}

	}

	/**
	 * Removes the first entry equal to the dialog and reports whether one was found; false on a
	 * miss, an empty stack or an error.
	 */
	public static boolean removeFromStack(AlertDialog alertDialog) {
		try {
			List dialogs = openDialogs;
			int size = dialogs.size();
			if (size > 0) {
				int index = dialogs.indexOf(alertDialog);
				if (index >= 0) {
					dialogs.remove(index);
					return true;
				}
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * When either flag is set, paints white on the activity's decor view if an activity is given,
	 * otherwise on the view itself; the tint is then applied with true exactly when edge-to-edge
	 * or fullscreen was requested.
	 */
	public static void applyBackgroundColor(AppCompatActivity activity, View v, boolean edgeToEdge, boolean fullscreen) {
		if (edgeToEdge || fullscreen) {
			try {
				int color;
				if (activity != null) {
					activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#FFFFFF"));
				} else {
					color = Color.parseColor("#FFFFFF");
					ViewUtils.setBackgroundColor(v, color);
				}
			} catch (Exception ex) {
			}

			edgeToEdge = true;
		}

		if (!edgeToEdge && !fullscreen) {
			ThemeHelper.applyDefaultTint(v, false);
		} else {
			ThemeHelper.applyDefaultTint(v, true);
		}

	}

	public static void applyBackgroundToGroup(AppCompatActivity activity, ViewGroup group, boolean isEdgeToEdge, boolean isFullscreen) {
		applyBackgroundColor(activity, group, isEdgeToEdge, isFullscreen);
	}

	/**
	 * Reads the flags from the ThemeInfo; a null themeInfo throws here and nothing is applied.
	 */
	public static void applyTheme(AppCompatActivity activity, ViewGroup group, ThemeInfo themeInfo) {
		try {
			applyBackgroundToGroup(activity, group, themeInfo.edgeToEdge, themeInfo.fullscreen);
		} catch (Exception ex) {
		}

	}

	public static void addToStack(AlertDialog alertDialog) {
		try {
			// a dialog shown again (a menu dialog shows as it is built and again when opened) is
			// listed once, so its one dismissal clears it
			openDialogs.remove(alertDialog);
			// Inserted at the front, so index 0 holds the most recently shown tracked dialog.
			openDialogs.add(0, alertDialog);
		} catch (Exception ex) {
		}

	}

	public static EasyDialog create(AppCompatActivity activity, int rootResId, boolean cancelable) {
		return createDialog(activity, rootResId, cancelable);
	}

	/**
	 * Empties the shared stack before dismissing from a copy, so each onDismissed's
	 * removeFromStack finds nothing and cannot change the list being walked; a dialog whose
	 * dismiss throws is still dropped from the copy.
	 */
	public static void dismissAll() {
		try {
			List dialogs = openDialogs;
			List list = new ArrayList(dialogs);
			dialogs.clear();
			while (!list.isEmpty()) {
				try {
					((AlertDialog) list.get(0)).dismiss();
				} catch (Exception ex) {
				}

				list.remove(0);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * cancelable is set before setTheme because setTheme passes it as followAppTheme; the onAttach
	 * and onInit hooks run before inflation, so the root is still null inside them.
	 */
	public static EasyDialog createDialog(AppCompatActivity activity, int rootResId, boolean cancelable) {
		EasyDialog easyDialog = new EasyDialog(activity);
		++openCount;
		easyDialog.onAttach(activity);
		easyDialog.cancelable = cancelable;
		easyDialog.onInit();
		easyDialog.rootView = (ViewGroup) LayoutInflater.from(activity).inflate(rootResId, (ViewGroup) null);
		easyDialog.setTheme(easyDialog.theme);
		return easyDialog;
	}

	/**
	 * Turns AUTO and AUTO_FULL into a concrete style from the stored theme mode, keeping the _FULL
	 * form; unknown modes become DARK or DARK_FULL. An exception returns the style as far as it
	 * had been resolved.
	 */
	public static ThemeStyle resolveTheme(Context context, ThemeStyle themeStyle, boolean followAppTheme) {
		try {
			if (themeStyle == ThemeStyle.AUTO) {
				ThemeMode mode = ThemeMode.resolve(context, ThemeHelper.readThemeMode(context));
				if (mode == ThemeMode.DARK) {
					themeStyle = ThemeStyle.DARK;
				} else if (mode == ThemeMode.LIGHT) {
					themeStyle = ThemeStyle.LIGHT;
				} else if (mode == ThemeMode.BLACK) {
					themeStyle = ThemeStyle.BLACK;
				} else {
					themeStyle = ThemeStyle.DARK;
				}
			} else if (themeStyle == ThemeStyle.AUTO_FULL) {
				ThemeMode mode = ThemeMode.resolve(context, ThemeHelper.readThemeMode(context));
				if (mode == ThemeMode.DARK) {
					themeStyle = ThemeStyle.DARK_FULL;
				} else if (mode == ThemeMode.LIGHT) {
					themeStyle = ThemeStyle.LIGHT_FULL;
				} else if (mode == ThemeMode.BLACK) {
					themeStyle = ThemeStyle.BLACK_FULL;
				} else {
					themeStyle = ThemeStyle.DARK_FULL;
				}
			}

			// Example: an app theme named system-something with DARK_FULL requested becomes
			// "DARK_FULL"; a name with no matching constant makes valueOf throw, and the earlier
			// style is returned.
			if (followAppTheme) {
				String name = MyApp.instance.getThemeName(context);
				name = name.toUpperCase();
				if (name.startsWith("SYSTEM") || name.startsWith("TIMED") || name.startsWith("USER")) {
					name = "DARK";
				}

				if (themeStyle.name().contains("_FULL")) {
					name = name + "_FULL";
				}

				themeStyle = ThemeStyle.valueOf(name);
			}

			// && binds tighter than ||, so fullscreen mode forces LIGHT or LIGHT_FULL even when
			// followAppTheme is false; transparent styles are never changed.
			if ((followAppTheme && MyApp.instance.isLightMode(context) || MyApp.instance.isFullscreenMode(context)) && !themeStyle.name().startsWith("TRANSPARENT")) {
				if (themeStyle.name().contains("_FULL")) {
					themeStyle = ThemeStyle.LIGHT_FULL;
				} else {
					themeStyle = ThemeStyle.LIGHT;
				}
			}
		} catch (Exception ex) {
		}

		return themeStyle;
	}

	/**
	 * DIALOG is resolved as AUTO. Each of the six concrete styles maps to a theme and alert
	 * resource pair and a style name, with the _FULL ones also setting fullWidth; any other style
	 * leaves those fields unset here.
	 */
	public static ThemeInfo buildThemeInfo(Context context, ThemeStyle themeStyle, boolean followAppTheme) {
		ThemeInfo themeInfo = new ThemeInfo();

		try {
			themeInfo.transparent = false;
			ThemeStyle requested = themeStyle == ThemeStyle.DIALOG ? ThemeStyle.AUTO : themeStyle;
			ThemeStyle style = resolveTheme(context, requested, followAppTheme);
			// resolveTheme can hand back AUTO or AUTO_FULL when it fails early or the app theme
			// name is AUTO; these fall back to the light styles.
			if (style == ThemeStyle.AUTO) {
				style = ThemeStyle.LIGHT;
			} else if (style == ThemeStyle.AUTO_FULL) {
				style = ThemeStyle.LIGHT_FULL;
			}

			if (style == ThemeStyle.BLACK) {
				themeInfo.themeResId = 2131886415;
				themeInfo.alertThemeResId = 2131886429;
				themeInfo.styleName = "black";
			} else if (style == ThemeStyle.DARK) {
				themeInfo.themeResId = 2131886417;
				themeInfo.alertThemeResId = 2131886429;
				themeInfo.styleName = "dark";
			} else if (style == ThemeStyle.LIGHT) {
				themeInfo.themeResId = 2131886420;
				themeInfo.alertThemeResId = 2131886430;
				themeInfo.styleName = "light";
			} else if (style == ThemeStyle.BLACK_FULL) {
				themeInfo.themeResId = 2131886416;
				themeInfo.alertThemeResId = 2131886429;
				themeInfo.styleName = "black";
				themeInfo.fullWidth = true;
			} else if (style == ThemeStyle.DARK_FULL) {
				themeInfo.themeResId = 2131886418;
				themeInfo.alertThemeResId = 2131886429;
				themeInfo.styleName = "dark";
				themeInfo.fullWidth = true;
			} else if (style == ThemeStyle.LIGHT_FULL) {
				themeInfo.themeResId = 2131886421;
				themeInfo.alertThemeResId = 2131886430;
				themeInfo.styleName = "light";
				themeInfo.fullWidth = true;
			}

			themeInfo.style = style;
			boolean light = MyApp.instance.isLightTheme(context, style);
			if (followAppTheme) {
				light = MyApp.instance.isLightMode(context);
			}

			// From the style, or from the app's light mode when following the app theme;
			// fullscreen mode then forces it true.
			themeInfo.edgeToEdge = light;
			themeInfo.fullscreen = MyApp.instance.isFullscreenMode(context);
			themeInfo.dark = themeInfo.fullscreen;
			if (themeInfo.fullscreen) {
				themeInfo.edgeToEdge = true;
			}

			// An edge-to-edge result overrides the mapping above with the light resource pair,
			// keeping the full or plain form of the style; fullWidth stays as set above.
			if (themeInfo.edgeToEdge) {
				themeInfo.styleName = "light";
				boolean full = style.name().endsWith("_FULL");
				if (full) {
					themeInfo.style = ThemeStyle.LIGHT_FULL;
					themeInfo.themeResId = 2131886421;
					themeInfo.alertThemeResId = 2131886430;
				} else {
					themeInfo.style = ThemeStyle.LIGHT;
					themeInfo.themeResId = 2131886420;
					themeInfo.alertThemeResId = 2131886430;
				}
			}
		} catch (Exception ex) {
		}

		return themeInfo;
	}

	/**
	 * Builds the ThemeInfo, then stores the theme mode named by its styleName through ThemeHelper
	 * and the adapter; a failure there still returns the ThemeInfo.
	 */
	public static ThemeInfo prepareTheme(AppCompatActivity activity, ItemAdapter settings, ThemeStyle themeStyle, boolean followAppTheme) {
		ThemeInfo themeInfo = buildThemeInfo(activity, themeStyle, followAppTheme);
		try {
			ThemeMode mode = ThemeMode.fromName(themeInfo.styleName);
			ThemeHelper.applyAndStoreTheme(activity, settings, mode, false);
		} catch (Exception ex) {
		}

		return themeInfo;
	}

	public void dismissKeyboard() {
		Context context = this.getActivity();
		this.hideKeyboardAndClear(context);
	}

	public boolean isFullscreen() {
		ThemeInfo themeInfo = this.themeInfo;
		if (themeInfo == null) {
			return false;
		}

		return themeInfo.fullscreen;
	}

	/**
	 * Fullscreen counts as edge-to-edge too; a null themeInfo counts as neither.
	 */
	public boolean isEdgeToEdge() {
		ThemeInfo themeInfo = this.themeInfo;
		if (themeInfo == null) {
			return false;
		}

		return themeInfo.edgeToEdge || themeInfo.fullscreen;
	}

	/**
	 * Empty hook; onDismissed calls it before resuming ads.
	 */
	public void onBeforeShow() {
	}

	/**
	 * Empty hook run by createDialog before the root is inflated.
	 */
	public void onInit() {
	}

	public EasyDialog setTrackInStack(boolean trackInStack) {
		this.trackInStack = trackInStack;
		return this;
	}

	/**
	 * Ad-free or ads-disabled app state forces the id to zero, and a non-positive id hides the ad
	 * views straight away.
	 */
	public EasyDialog setAdContainerId(int resId) {
		this.contentId = resId;
		if (MyApp.instance.isAdFree() || !MyApp.instance.isAdsEnabled() || MyApp.instance.isAdFree(this.getContext())) {
			this.contentId = 0;
		}

		if (this.contentId <= 0) {
			return this.hideAds();
		}

		return this;
	}

	/**
	 * Stores the resolved style back in theme, so getTheme returns, for example, DARK rather than
	 * AUTO when the stored mode is dark. Must precede build(), which reads themeInfo for the
	 * builder's theme resource.
	 */
	public EasyDialog setTheme(ThemeStyle themeStyle) {
		this.matchWindow = false;
		this.theme = themeStyle;
		ThemeInfo themeInfo = prepareTheme(this.getActivity(), this.settings, this.theme, this.cancelable);
		this.themeInfo = themeInfo;
		this.theme = themeInfo.style;
		this.matchWindow = themeInfo.fullWidth;
		this.transparentBackground = themeInfo.transparent;
		return this;
	}

	/**
	 * Builder setters need build() first: before it getBuilder returns null and the call is
	 * dropped inside the try.
	 */
	public EasyDialog setTitle(int title) {
		try {
			this.getBuilder().setTitle(title);
		} catch (Exception ex) {
		}

		return this;
	}

	/**
	 * Turning it off clears only the focus listener; the click listener stays but does nothing
	 * while autoClose is false.
	 */
	public EasyDialog setClickToDismiss(boolean flag) {
		this.autoClose = flag;
		if (flag) {
			this.rootView.setOnFocusChangeListener((view, focus) -> {
				this.onFocusChanged(view, focus);
			});
			this.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (EasyDialog.this.autoClose && EasyDialog.this.getDialog() != null) {
							EasyDialog.this.dismiss3();
						}
					} catch (Exception ex) {
					}

				}
			});
			// The click listener alone would make the root focusable (Android 8 and up): out of touch
			// mode it would take the window's first focus and close the dialog as it shows.
			this.rootView.setFocusable(false);
		} else {
			this.rootView.setOnFocusChangeListener(null);
		}

		return this;
	}

	public EasyDialog setGravity2(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public EasyDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
		try {
			this.getBuilder().setNegativeButton(resId, listener);
		} catch (Exception ex) {
		}

		return this;
	}

	public EasyDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		try {
			this.getBuilder().setNeutralButton(resId, listener);
		} catch (Exception ex) {
		}

		return this;
	}

	public EasyDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
		try {
			this.getBuilder().setOnCancelListener(listener);
		} catch (Exception ex) {
		}

		return this;
	}

	/**
	 * Kept here rather than given to the builder because show() installs its own dismiss listener;
	 * onDismissed calls this one unless the activity is finishing.
	 */
	public EasyDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {

		try {
			this.dismissListener = onDismissListener;
		} catch (Exception ex) {
		}

		return this;
	}

	/**
	 * Runs once the dialog is shown, after the callback's onShow.
	 */
	public EasyDialog setOnShowListener(DialogInterface.OnShowListener listener) {
		this.showListener = listener;
		return this;
	}

	public EasyDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
		try {
			this.getBuilder().setOnKeyListener(listener);
		} catch (Exception ex) {
		}

		return this;
	}

	/**
	 * Notified near the end of onShown, and last in onDismissed.
	 */
	public void setCallback(DialogCallback c) {
		this.callback = c;
	}

	public EasyDialog setNeutralButton(int resId, DialogInterface.OnClickListener onClickListener) {
		try {
			this.getBuilder().setPositiveButton(resId, onClickListener);
		} catch (Exception ex) {
		}

		return this;
	}

	public void onAttach(AppCompatActivity activity) {
	}

	/**
	 * Only while following the app theme, applies the theme mode named by themeInfo.styleName to
	 * the activity.
	 */
	public void applyStatusBarColor(AppCompatActivity activity) {
		try {
			if (this.cancelable) {
				ThemeMode themeMode = ThemeMode.fromName(this.themeInfo.styleName);
				ThemeHelper.applyTheme(activity, themeMode);
			}
		} catch (Exception ex) {
		}

	}

	public void applyBackgroundFor(AppCompatActivity activity, ViewGroup viewGroup) {
		boolean isEdgeToEdge = this.isEdgeToEdge();
		boolean isFullscreen = this.isFullscreen();
		applyBackgroundToGroup(activity, viewGroup, isEdgeToEdge, isFullscreen);
	}

	/**
	 * Each missing dialog, window or decor view ends the call quietly; restoreDecorView follows
	 * the same path to show it again.
	 */
	public void clearDecorView() {
		try {
			Dialog dialog = this.dialog;
			if (dialog == null) {
				return;
			}

			Window window = dialog.getWindow();
			if (window == null) {
				return;
			}

			View decorView = window.getDecorView();
			if (decorView == null) {
				return;
			}

			ViewUtils.hideView(decorView);
		} catch (Exception ex) {
		}

	}

	/**
	 * Needs the dialog from show or createAlertDialog; before that the call throws inside the try
	 * and does nothing.
	 */
	public void attachContent() {
		try {
			this.getDialog().setView(this.rootView);
		} catch (Exception ex) {
		}

	}

	/**
	 * Off the main thread it returns before either step, so a dismiss from a DismissTimerTask on
	 * its Timer thread neither hides the keyboard nor clears fields.
	 */
	public void hideKeyboardAndClear(Context context) {
		try {
			boolean mainThread = ThreadUtils.isMainThread(false);
			if (!mainThread) {
				return;
			}

			AppCompatActivity activity = this.getActivity();
			ViewUtils.clearFocus(activity);

			// The keyboard is hidden only when a view in the dialog has focus; every EditText
			// found in the root is then cleared.
			View view = this.getDialog().getCurrentFocus();
			if (view != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(this.getDialog().getCurrentFocus().getWindowToken(), 2);
			}
		} catch (Exception ex) {
		}

		try {
			List list = new ArrayList();
			ViewUtils.collectViews(list, this.rootView);

			for (Object obj : list) {
				View widget = (View) obj;
				if (widget instanceof EditText || widget instanceof TextInputEditText) {
					ViewUtils.clearEditText((View) obj);
				}
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Reuses a dialog made by createAlertDialog or an earlier show; the show and dismiss listeners
	 * are set on every call, replacing earlier ones.
	 */
	public void show() {
		try {
			if (!this.initialized) {
				return;
			}

			if (this.dialog == null) {
				this.dialog = this.getBuilder().create();
				this.dialog.setView(this.rootView);
			}

			if (this.trackInStack) {
				addToStack(this.dialog);
			}

			// Soft input mode and gravity go on before show(); onShown applies them again once the
			// window is up.
			this.setSoftInputAdjust(this.adjustResizeInput);

			try {
				WindowManager.LayoutParams lp = this.dialog.getWindow().getAttributes();
				lp.gravity = this.gravity;
				this.dialog.getWindow().setAttributes(lp);
				this.dialog.getWindow().setGravity(this.gravity);
			} catch (Exception ex) {
			}

			this.dialog.setOnShowListener((dialog) -> {
				this.onShown(dialog);
			});
			this.dialog.setOnDismissListener((dialog) -> {
				this.onDismissed(dialog);
			});
			this.dialog.show();
		} catch (Exception ex) {
		}

	}

	/**
	 * Sizes the ad container to the window width, then rebuilds its children as the ad view
	 * followed by the close image, looked up before removeAllViews so it can be added back.
	 */
	public void updateAdLayout() {
		try {
			if (this.getDialog() != null && this.adManager != null && this.adContainer != null) {
				try {
					Window window = this.getDialog().getWindow();
					if (window != null) {
						this.adContainer.getLayoutParams().width = window.getDecorView().getWidth();
					}
				} catch (Exception ex) {
				}

				ImageView close = (ImageView) this.adContainer.findViewById(R.id.close);
				AdView adView = this.adManager.getOrCreateAdView(this.adContainer);
				this.adContainer.removeAllViews();
				this.adContainer.addView(adView);
				this.adContainer.addView(close);
				this.adManager.onContainerAttached(this.adContainer);
			}
		} catch (Exception ex) {
		}

	}

	public void restoreDecorView() {
		try {
			Dialog dialog = this.dialog;
			if (dialog == null) {
				return;
			}

			Window window = dialog.getWindow();
			if (window == null) {
				return;
			}

			View decorView = window.getDecorView();
			if (decorView == null) {
				return;
			}

			ViewUtils.showView(decorView);
		} catch (Exception ex) {
		}

	}

	/**
	 * Sets only a minimum width on the root: the visible display frame width for full-width
	 * themes, otherwise the dialogWidth dimension.
	 */
	public void updateWidth() {
		try {
			if (this.matchWindow) {
				Window window = this.dialog.getWindow();
				if (window != null) {
					View decorView = window.getDecorView();
					Rect rect = new Rect();
					decorView.getWindowVisibleDisplayFrame(rect);
					this.rootView.setMinimumWidth(rect.width());
				}
			} else {
				Window window = this.dialog.getWindow();
				if (window != null) {
					AppCompatActivity activity = this.getActivity();
					int pixel = ViewUtils.getDimensionPixel(activity, R.dimen.dialogWidth);
					this.rootView.setMinimumWidth(pixel);
				}
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Does nothing before the dialog exists or off the main thread.
	 */
	public void setSoftInputAdjust(boolean showInput) {
		if (this.dialog == null) {
			return;
		}

		try {
			boolean isMainThread = ThreadUtils.isMainThread(false);
			if (!isMainThread) {
				return;
			}

			Window window = this.dialog.getWindow();
			if (window == null) {
				return;
			}

			if (showInput) {
				window.setSoftInputMode(5);
			} else {
				window.setSoftInputMode(2);
			}
		} catch (Exception ex) {
		}

	}

	public EasyDialog build() {
		// Built once: a later build() at the end of a subclass's button chain creates the alert
		// dialog from the builder that holds those buttons.
		if (this.initialized) {
			return this.createAlertDialog();
		}
		// Paints the root first, then creates the builder with the theme's resource id; a null
		// themeInfo leaves the builder null.
		ThemeInfo themeInfo = this.themeInfo;
		AppCompatActivity activity = this.getActivity();
		applyTheme(activity, this.rootView, themeInfo);

		try {
			themeInfo = this.themeInfo;
			activity = this.getActivity();
			this.builder = new AlertDialog.Builder(activity, themeInfo.themeResId);
		} catch (Exception ex) {
		}

		try {
			this.applyStatusBarColor(this.getActivity());
		} catch (Exception ex) {
		}

		this.initialized = true;

		try {
			this.rootView.setSoundEffectsEnabled(false);
		} catch (Exception ex) {
		}

		// Releases the NONE mode before registering this dialog's mode with the activity.
		ViewMode mode = ViewMode.NONE;
		MessageDispatcher.releaseForMode(mode);
		activity = this.getActivity();
		MessageDispatcher.initHandler(activity, this.handler);
		return this;
	}

	/**
	 * Only acts once ads were set up in onShown, since adContainer and adManager stay null
	 * otherwise.
	 */
	public void resumeAds() {
		try {
			if (this.getDialog() != null && this.adContainer != null) {
				AdManager adManager = this.adManager;
				if (adManager == null) {
					return;
				}

				ViewGroup viewGroup = this.rootView;
				Context context = viewGroup.getContext();
				adManager.showNextPendingBanner(context);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Needs the builder from build(); it is what a second build() call runs.
	 */
	public EasyDialog createAlertDialog() {
		try {
			AlertDialog.Builder builder = this.getBuilder();
			AlertDialog alertDialog = builder.create();
			this.dialog = alertDialog;
			// The content goes in at creation, so it is there whichever order the subclass calls
			// createAlertDialog and rebuild in.
			alertDialog.setView(this.rootView);
		} catch (Exception ex) {
		}

		return this;
	}

	/**
	 * Clears the keyboard and fields first, then dismisses; the dialog's dismiss listener,
	 * onDismissed, does the stack, counter and callback work.
	 */
	public void dismiss3() {
		try {
			AppCompatActivity activity = this.getActivity();
			this.hideKeyboardAndClear(activity);
			AppCompatDialog dialog = this.dialog;
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Needs the inflated root, so it cannot be used inside onAttach or onInit.
	 */
	public Context getContext() {
		return this.rootView.getContext();
	}

	public ThemeStyle getTheme() {
		return this.theme;
	}

	public AlertDialog getDialog() {
		return this.dialog;
	}

	public AlertDialog.Builder getBuilder() {
		return this.builder;
	}

	public DialogCallback getCallback() {
		return this.callback;
	}

	public AppCompatActivity getActivity() {
		return this.activity;
	}

	public ViewGroup getRootView() {
		return this.rootView;
	}

	/**
	 * Hides the adContainer view and, when contentId is positive, the view it names.
	 */
	public EasyDialog hideAds() {
		View view = this.rootView.findViewById(R.id.adContainer);
		ViewUtils.hideView(view);
		int contentId = this.contentId;
		if (contentId > 0) {
			view = this.rootView.findViewById(contentId);
			ViewUtils.hideView(view);
		}

		return this;
	}

	/**
	 * Both hooks do nothing by default; a plain callback gets onShow from onShown and onDismiss
	 * from onDismissed.
	 */
	public abstract static class DialogCallback {

		public DialogCallback() {
		}

		public void onDismiss() {
		}

		public void onShow() {
		}
	}
}
