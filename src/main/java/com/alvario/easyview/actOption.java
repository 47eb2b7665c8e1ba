/*
 * Settings screen that shows one settings page at a time in its right panel. onCreate builds the
 * layout, creates a main-looper handler and posts WM_OPTION_CREATE_START, whose handling shows the
 * version, opens the main page and applies the theme. Later page switches, theme and language
 * changes and the pass check all arrive as AppMessage values through that same handler. Settings
 * fragments are built lazily, share one host callback object and are swapped by showPage, which
 * tracks the open sub page in currentPage. Back closes an open sub page first and finishes the
 * activity otherwise.
 */
package com.alvario.easyview;

import app.filelist.FileListPage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.settings2.BaseFragment;

import config.ContextConfig;

import com.alvario.easyview.dialog.AppDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.DialogResultHandler;

import java.util.List;

import app.remote.ActivityTracker;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.ErrorLogger;

import app.settings2.AppearanceSettingsFragment;
import app.settings2.CacheSettingsFragment;
import app.settings2.GeneralSettingsFragment;
import settings.MainSettingsFragment;
import app.settings2.SettingsFragment;
import app.settings2.SettingsFragment2;

import app.viewer.AppController;
import app.viewer.PendingTaskCounter;
import app.viewer.PassLockHelper;
import app.viewer.PendingValueHolder;
import app.viewer.PreviewCache;
import app.viewer.SyncManager;
import app.viewer.AdManager;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;
import app.viewer.TransferManager;

import app.settings3.AppMessage;
import app.settings3.ColorMode;

public class actOption extends AppCompatActivity {

	/**
	 * Owns the banner ads: refreshLayout adds the banner, onPause and onResume pause and resume
	 * it, and onDestroy destroys it.
	 */
	private final AdManager adManager = new AdManager(this);
	private final IntentLauncher optionCallback = new IntentLauncher(this);

	/**
	 * Main-looper handler routing AppMessage values to handleMessage; it is also passed to
	 * PassLockHelper.startPassCheck, and onDestroy sets it to null.
	 */
	public Handler handler = null;
	private ViewGroup contentGroup = null;
	/**
	 * Settings pages, each built once on first request and reused on later visits.
	 */
	private MainSettingsFragment mainPage = null;
	private SettingsFragment2 appPage = null;
	private SettingsFragment appActionPage = null;
	private AppearanceSettingsFragment textPage = null;
    private GeneralSettingsFragment imagePage = null;
	private CacheSettingsFragment networkPage = null;

	/**
	 * Open sub page, removed by the next showPage or by onOptionCloseClick; layout_MainClick
	 * clears it, so the main page is never kept here.
	 */
	private BaseFragment currentPage = null;
	/**
	 * False until the first onResume ends, so that resume skips the ad refresh onCreate already
	 * did.
	 */
	private boolean resumedOnce = false;
	private FileListPage.HostCallbacks pageHost = null;

	/**
	 * Set true in onCreate and false in onDestroy; static, so all instances share it.
	 */
	public static boolean created = false;

	// =========================================================================
	// 시작

	private boolean handleMessage(Message objMsg) {
		// Works on a copy of the incoming message; any exception in a case is swallowed and the
		// method ends by returning false, meaning not handled.
		try {
			Message msg = new Message();
			msg.copyFrom(objMsg);

			AppMessage m = AppMessage.fromValue(msg.what);
			switch (m) {
				// Posted 50 ms after onCreate; a failure opening the main page is caught on its
				// own so the theme is still applied.
				case WM_OPTION_CREATE_START:
					try {
						showVersion();
						try {
							layout_MainClick(null);
						} catch (Exception ignore) {
						}
						applyTheme();
					} catch (Exception ignore) {
					}
					return true;

				// Posted by onStart when the pass check is due; the next two cases handle the
				// check's failure and success.
				case WM_AUTH_FINGER_REQ: {
					PassLockHelper.startPassCheck(this, handler, optionCallback, contentGroup);
					return true;
				}

				case WM_PASS_CHECK_ERROR: {
					exitApp();
					return true;
				}

				case WM_PASS_CHECK_OK: {
					ViewUtils.showContent(contentGroup);
					return true;
				}

				// Open dialogs are dismissed before the theme is reapplied.
				case WM_OPTION_CHANGE_THEME:
					BaseDialog.dismissAll();
					applyTheme();
					return true;

				case WM_OPTION_CHANGE_LANG:
					MyApp.app.applyLanguage(actOption.this);
					return true;

				// Page messages open the same pages as the layout_*Click handlers, passing a null
				// view.
				case WM_OPTION_PAGE_MAIN:
					layout_MainClick(null);
					return true;
				case WM_OPTION_PAGE_APP:
					layout_AppClick(null);
					return true;
				case WM_OPTION_PAGE_APP_ACTION:
					layout_AppActionClick(null);
					return true;
				case WM_OPTION_PAGE_TEXT:
					layout_TextViewClick(null);
					return true;
				case WM_OPTION_PAGE_IMAGE:
					layout_ImageViewClick(null);
					return true;
				case WM_OPTION_PAGE_NETWORK:
					layout_NetworkClick(null);
					return true;

                // Requests storage access for the path resolved from the special external SD name.
                case WM_OPTION_PAGE_PERM_SD:
					MyApp.app.requestStorageAccess(this, StoragePaths.resolveSpecialPath(this, "#EXT_SD"));
                    return true;
			}
		} catch (Exception ignore) {
		}

		return false;
	}

	/**
	 * Applies the saved theme, then the window background, then the close icon's night variant and
	 * the text colors of name and data views under the main layout. The icon and color steps share
	 * one try, so a failure in any of them skips the rest.
	 */
	private void applyTheme() {
		ThemeHelper.applySavedTheme(this);
		ThemeHelper.onThemeApplied(this);

		ButtonLayoutHelper.applyActivityThemeSame(this, MyApp.app.getThemeSetting(this), true);

		try {
			getWindow().setBackgroundDrawableResource(ThemeHelper.palette.windowBackgroundRes);
		} catch (Exception ignored) {}

		try {
			ViewUtils.setNightIcon((ImageView) findViewById(R.id.icon_close),
					ThemeHelper.isNightMode(this));

			// 이름/데이터 텍스트 색
			List<View> listPanelViews = ViewUtils.getAllChildViews(
					findViewById(R.id.layout_main));
			View[] listItemTexts = ThemeHelper.getNameViews(listPanelViews);
			View[] listULTexts = ThemeHelper.getDataViews(listPanelViews);

			ThemeHelper.applyColorToViews(this, 2131099803, listItemTexts);
			ThemeHelper.applyColorToViews(this, 2131099804, listULTexts);

			ImageView icon_close = (ImageView) findViewById(R.id.icon_close2);
			if (icon_close != null) {
				ViewUtils.setIconResource(icon_close, R.drawable.ic_close_b);
			}
		} catch (Exception ignored) {}
	}

	private void showVersion() {
		try {
			String strVersionAll = ViewUtils.getVersionName(this);
			TextView txtVersionValue = findViewById(R.id.txtVersion);
			if (txtVersionValue != null) {
				ViewUtils.setText(txtVersionValue, MyApp.app.getLocalString(this, R.string.option_current_version) + " " + strVersionAll);
			}
		} catch (Exception ignore) {
		}
	}

	private void setHeaderTitle(int intTitle) {
		try {
			TextView txtHeaderTitle = findViewById(R.id.txtHeaderTitle);
			txtHeaderTitle.setText(intTitle);
		} catch (Exception ignore) {
		}
	}

	/**
	 * With a main handler, the whole app is asked to exit through WM_APP_EXIT; without one, only
	 * this activity is finished.
	 */
	private void exitApp() {
		if (MyApp.app.getMainHandler() != null) {
			ViewUtils.sendMessage(MyApp.app.getMainHandler(), AppMessage.WM_APP_EXIT.getValue());
		} else {
			MyApp.app.finishActivity(this);
		}
	}

	/**
	 * Builds one host object lazily and shares it among every settings fragment; its getHandler
	 * creates the handler if it is still null.
	 */
	private FileListPage.HostCallbacks getPageHost() {
		if (pageHost == null) {
			pageHost = new FileListPage.HostCallbacks() {
				@Override
				public Handler getHandler() {
					if (handler == null) initHandler();
					return handler;
				}
				@Override
				public IntentLauncher createOptions() {
					return MyApp.app.getBrowseResult();
				}
				@Override
				public AppCompatActivity getActivity() {
					return actOption.this;
				}
			};
		}
		return pageHost;
	}

	/**
	 * The banner container is shown only when ads are neither removed nor ad-free. The banner is
	 * added and the SDK started only while adManager has no containers, so later calls from
	 * onResume do not add a second banner.
	 */
	private void refreshLayout() {
		// 광고 배너 관련
		try {
			MyApp.app.updatePurchaseState(this);
			boolean boolRemoveAd = (MyApp.app.isAdRemoved() || MyApp.app.isAdFree(this));

			// When ads are not skipped but the user is ad-free, the ad manager is destroyed.
			if (!adManager.shouldSkipAds() && MyApp.app.isAdFree(this)) {
				adManager.destroy();
			}

			// - 광고 초기화
			ViewGroup ad_banner_fl = findViewById(R.id.ad_banner);
			ViewUtils.setVisible(ad_banner_fl, !boolRemoveAd);

			if (!adManager.hasNoContainers()) return;

			adManager.setForceBanner(boolRemoveAd);
			adManager.addBanner(ad_banner_fl);
			adManager.initializeSdk(this);
		} catch (Exception ignore) {
		}
	}

	// =========================================================================
	// 수행


	public void layout_AppActionClick(View v) {
		try {
			if (this.appActionPage == null) this.appActionPage = new SettingsFragment(getPageHost());
			showPage(this.appActionPage);
		} catch (Exception ex) {

		}
	}

	public void layout_AppClick(View v) {
		try {
			if (this.appPage == null) this.appPage = new SettingsFragment2(getPageHost());
			showPage(this.appPage);
		} catch (Exception ex) {

		}
	}

	public void layout_ImageViewClick(View v) {
		try {
			if (this.imagePage == null) this.imagePage = new GeneralSettingsFragment(getPageHost());
			showPage(this.imagePage);
		} catch (Exception ex) {

		}
	}

	/**
	 * Shows the main page if it is not yet attached. currentPage is cleared in every case, even
	 * right after showPage set it, so the main page stays beneath the sub pages and is never
	 * removed by showPage or onOptionCloseClick.
	 */
	public void layout_MainClick(View v) {
		try {
			if (this.mainPage == null) this.mainPage = new MainSettingsFragment(getPageHost());
			if (this.mainPage.isAdded()) {
				// Already attached: only the open sub page, if any, is closed.
				if (this.currentPage != null) onOptionCloseClick(null);
			} else {
				showPage(this.mainPage);
			}
		} catch (Exception ex) {

		}
		this.currentPage = null;
	}

	public void layout_NetworkClick(View v) {
		try {
			if (this.networkPage == null) this.networkPage = new CacheSettingsFragment(getPageHost());
			showPage(this.networkPage);
		} catch (Exception ex) {

		}
	}

	public void layout_TextViewClick(View v) {
		try {
			if (this.textPage == null) this.textPage = new AppearanceSettingsFragment(getPageHost());
			showPage(this.textPage);
		} catch (Exception ex) {

		}
	}

	/**
	 * Removes the open sub page and adds the new one to the right panel in a single transaction,
	 * then sets the header title from the fragment; a null fragment does nothing.
	 */
	public void showPage(BaseFragment fragment) {
		if (fragment == null) return;
		try {
			androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (this.currentPage != null) {
				ft.remove(this.currentPage);
			}

			this.currentPage = fragment;
			ft.add(R.id.right_panel, fragment);

			setHeaderTitle(fragment.getTitleResId());

			ft.commit();
		} catch (Exception ignore) {
		}
	}

	// =========================================================================
	// 이벤트

	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource lookup of this activity goes through the context wrapped by
		// ContextConfig.
		super.attachBaseContext(ContextConfig.wrap(newBase));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (SyncManager.onActivityResult(this, requestCode, resultCode, data)) return;
			if (TransferManager.onActivityResult(this, requestCode, resultCode, data)) return;
			if (DialogResultHandler.handleResult(this, requestCode, resultCode, data)) return;
		} catch (Exception ignored) {}
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ignored) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Reapplies the app language after any configuration change.
			MyApp.app.applyLanguage(this);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Set first, so the flag is true even if the setup below fails.
			created = true;
			try {
				// Failures in app-level setup are ignored so the layout still loads.
				PendingValueHolder.initBase(this);
				AppController.prepareActivity(this);
				MyApp.app.initApp(this);
				MyApp.app.applyLanguage(this);
				MyApp.app.applyKeepScreenOn(this);

				AppDialog.optionActive = true;
			} catch (Exception ignored) {
			}

			setContentView(R.layout.main_custom);
			contentGroup = (ViewGroup) findViewById(R.id.layout_main);
			MyApp.app.applyWindowStyle(this, contentGroup, null, ColorMode.NONE);
			MyApp.app.applyScreenOptions(this, this.contentGroup, true);
			MyApp.app.applyActivityFlags(this, false);

			// The handler must exist before refreshLayout and before WM_OPTION_CREATE_START is
			// posted, since postEventWithDelay sends through it.
			initHandler();

			refreshLayout();

			MyApp.app.getDialogHelper(this);

			MyApp.app.ensureBrowseResult(this);

			PreviewCache.init();

			ImageView icon_close = (ImageView) findViewById(R.id.icon_close);
			// The first close icon behaves like the back key; the second icon and the header texts
			// open the app's web page.
			if (icon_close != null) icon_close.setOnClickListener(this::onOptionCloseClick);

			ImageView icon_App = (ImageView) findViewById(R.id.icon_close2);
			if (icon_App != null) icon_App.setOnClickListener(this::onGoHomePageClick);

			TextView txtApp = (TextView) findViewById(R.id.txtApp);
			if (txtApp != null) txtApp.setOnClickListener(this::onGoHomePageClick);

			TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
			if (txtVersion != null) txtVersion.setOnClickListener(this::onGoHomePageClick);

			TextView txtNotice = (TextView) findViewById(R.id.txtNotice);
			if (txtNotice != null) txtNotice.setOnClickListener(this::onGoHomePageClick);

			// Page setup and theming run from the handler 50 ms later, after onCreate has
			// returned.
			postEventWithDelay(AppMessage.WM_OPTION_CREATE_START, 50);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void onDestroy() {
        // Cleared first so it is false even if the cleanup below throws.
        created = false;
		try {
            if (handler != null) {
                try {
                    // Android refuses to quit the main looper (it throws); only another looper is quit.
                    if (handler.getLooper() != Looper.getMainLooper())
                    handler.getLooper().quit();
                } catch (Exception ignore) {
                }
            }
            handler = null;

			try {
				adManager.destroy();
			} catch (Exception ignore) {
			} // AdManager cleanup

			try {
				MyApp.app.releaseResources();
			} catch (Exception ignore) {
			}

			try {
				MyApp.app.detachActivity(this);

				// Each viewer that is showing is told options are done; the main view gets a
				// theme-only update at once and the result 200 ms later.
				if (ActivityTracker.isTextViewing()) {
					MyApp.app.sendToTextView(AppMessage.WM_OPTION_RESULT_OK.getValue());
				}
				if (ActivityTracker.isImageViewing()) {
					MyApp.app.sendToImageView(AppMessage.WM_OPTION_RESULT_OK.getValue());
				}
				if (ActivityTracker.isMainViewing()) {
					MyApp.app.sendToMainView(AppMessage.WM_OPTION_CHANGE_THEME_ONLY.getValue(), 0L);
					MyApp.app.sendToMainView(AppMessage.WM_OPTION_RESULT_OK.getValue(), 200L);
				}

			} catch (Exception ignore) {
			}
		} finally {
			// In finally, so the flag is reset and super.onDestroy runs whatever fails above.
			AppDialog.optionActive = false;
			super.onDestroy();
		}
	}

	public void onGoHomePageClick(View v) {
		// Opens the URL stored in the option_appurl string resource.
		ViewUtils.openUrl(this, ViewUtils.getString(this, R.string.option_appurl));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: the first press closes an open sub page, and a later one finishes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onOptionCloseClick(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onOptionCloseClick(View v) {
		// 0. 서브 페이지가 열려 있으면 메인으로 복귀
		if (this.currentPage != null) {
			androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(this.currentPage);
			ft.commit();
			this.currentPage = null;
			// Restores the main page's title, or option_title if the main page was never built.
			setHeaderTitle(this.mainPage != null
					? this.mainPage.getTitleResId() : R.string.option_title);
			return;
		}

		// 1. 종료 처리
		if (currentPage == null || currentPage instanceof MainSettingsFragment) {
			// Reached only when no sub page is open, so the activity finishes unless it is already
			// finishing.
			if (!isFinishing()) finish();
		}
	}

	@Override
	public void onPause() {
		try {
			// Banners are paused only when the activity stays alive; otherwise onDestroy destroys
			// them.
			if (!isFinishing()) {
				adManager.pauseBanners(this);
			}
		} catch (Exception ignored) {
		} finally {
			// Together with onResume and onCreate, this keeps optionActive true only while the
			// screen is in the foreground.
			AppDialog.optionActive = false;
			super.onPause();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		try {
			MyApp.app.onResumeHook(this);
			MyApp.app.onActivityRestart(this);
			MyApp.app.onActivityStarted(this);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			MyApp.app.applyScreenOptions(this, this.contentGroup, true);

			try {
				PendingValueHolder.initBase(this);
				SyncManager.checkSyncReady(this);
				TransferManager.handleBack(this);
			} catch (Exception ignore) {
			}

			// Skipped on the first resume because onCreate already ran refreshLayout.
			if (resumedOnce) {
				try {
					adManager.resumeBanners(this, false);
					refreshLayout();
				} catch (Exception ignored) {
				}
			}

			ImageView icon_App = (ImageView) findViewById(R.id.icon_close2);
			if (icon_App != null) {
				ViewUtils.setIconResource(icon_App, R.drawable.ic_close_b);
			}
		} catch (Exception ignore) {
		} finally {
            // Set in finally so later resumes refresh ads even if this one failed.
            resumedOnce = true;
			AppDialog.optionActive = true;
		}
	}

	@Override
	protected void onStart() {
		// Example: if the counter is idle before this start, wasStopped is true; after the
		// increment it is no longer idle, so isFirstStart is true and, if authentication is
		// required, the pass check is posted. If another counted activity has already started,
		// wasStopped is false and nothing is posted.
		boolean wasStopped = PendingTaskCounter.isIdle();
		super.onStart();
		PendingTaskCounter.increment();

		boolean isFirstStart = !PendingTaskCounter.isIdle();
		if (wasStopped && isFirstStart && MyApp.app.isAuthRequired()) {
			MyApp.app.pendingRefresh = false;
			postEvent(AppMessage.WM_AUTH_FINGER_REQ);
		}
	}

	@Override
	public void onStop() {
		// Balances the increment in onStart.
		PendingTaskCounter.decrement();
		try {
            ErrorLogger.release();
            MyApp.app.onActivityStopped(this);
		} catch (Exception ignored) {
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		MyApp.app.markActive();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFinishing()) return;

		// The window style is reapplied on every focus change; the button theme only when focus is
		// gained.
		MyApp.app.applyWindowStyle(this, this.contentGroup, null, ColorMode.NONE);
		if (hasFocus) {
			ButtonLayoutHelper.applyActivityThemeSame(this, MyApp.app.getThemeSetting(this), true);
		}
	}

	// =========================================================================
	// 함수 - 메시지

	private void initHandler() {
		// Keeps a handler that already exists, for example one made through getPageHost.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper(), this::handleMessage);
		}
	}

	public void postEvent(AppMessage w) {
		// The numeric value is delivered to handleMessage on the main looper.
		ViewUtils.sendMessage(handler, w.getValue());
	}

	public void postEventWithDelay(AppMessage w, int ms) {
		ViewUtils.sendMessageDelayed(handler, w.getValue(), ms);
	}
}
