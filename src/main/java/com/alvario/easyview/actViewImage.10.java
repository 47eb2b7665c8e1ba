package com.alvario.easyview;

import app.reader.options.KeyAction;
import app.reader.options.ListIndexMapper;
import app.reader.options.PageAction;
import app.reader.options.ViewMode;
import app.catalog.BookEntry;
import app.catalog.FileType;
import cleanup.SessionCleaner;
import app.dropbox.FileTaskManager;
import app.dropbox.OneDriveStorage;
import app.decode.ThumbnailUtil;
import font.FontHelper;
import app.remote.ActivityTracker;
import app.remote.ContextHolder;
import app.remote.RemoteProfile;
import remote.SavePosition;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.StorageType;
import remote.TaskPool;
import app.remote.ViewUtils;
import app.settings.FileListPageView;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.tts.TtsManager;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;
import app.viewer.AdManager;
import app.viewer.AppController;
import viewer.CacheDirs;
import viewer.DisplayHelper;
import app.viewer.FileOps;
import app.viewer.FileSetup;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PagePreloader;
import app.viewer.PhoneCallMonitor;
import app.viewer.PreviewCache;
import app.viewer.SyncManager;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.Timer;

public class actViewImage extends AppCompatActivity {

	// 起動中のインスタンス数
	public static int activeCount;
	public static long lastCheckTime;
	public static boolean defaultEnabled = true;
	public static int lastRequestCode = -1;

	// タッチ操作
	protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
	// 最後にタッチした座標
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);

	private final boolean isReadOnly;
	private final int startMode;
	private final ViewMode viewMode;
	private final ColorMode bitmapLoader2;
	private final boolean autoRotate;
	private final AdManager menuController;
	private final SavePosition authInfo;
	private final SavePosition firstPageSlot;
	private final OneShotFlags activityGuard;
	private final NavHistory animator2;
	protected WebtoonRecyclerView webtoonView;
	protected int scrollPosition;
	protected int scrollOffset;
	ReaderMenuPanel dialogHelper;
	private final PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock cpuWakeLock;
	private ViewGroup contentLayout;
	private ViewGroup bottomBar;
	private boolean webtoonMode;
	private int currentPage;
	private WebtoonViewController webtoonAdapter;
	private long lastTouchTime;
	// onKeyDown を経由したキーのみ onKeyUp で処理する
	private boolean isDialogShown;
	private boolean initialized;
	private Timer clockTimer;
	private PreferencesPanel.PreferencesListener callback;
	private FileListPageView effectManager;
	private boolean backKeyPressed;
	private KeyAction direction;
	private final TtsController ttsController;
	private PhoneCallMonitor notifier;
	// テーマ変更を onResume 後に通知する
	private boolean themeChanged;
	private Timer refreshTimer;

	/**
	 * Sets up shared controller state, the layout, the panels and the viewer, then opens a file.
	 * The file comes from the saved state when there is one, otherwise from the launch intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Counts live viewer instances. onDestroy decrements this count and clamps it at zero.
		activeCount++;
		ActivityTracker.onBegin(this);
		lastCheckTime = 0L;
		TtsManager.initialized = false;

		try {
			MyApp.controller.startedFlag = true;
			actMain.active = true;
		} catch (Exception e) {
		}
		try {
			AppController.initApp(this);
			MyApp.controller.initActivity(this);
			MyApp.controller.loadSettings(this);
			FileOps.setViewMode(ViewMode.IMAGE, this);
		} catch (Exception e) {

		}
		// The keep-awake flag is the inverse of whether the main activity is active.
		setKeepAwake(!ActivityTracker.isMainActive());
		MyApp.controller.applyKeepScreenOn(this);
		setContentView(R.layout.activity_view_image);
		if (cpuWakeLock == null) cpuWakeLock = MyApp.controller.getWakeLock(this);
		contentLayout = findViewById(R.id.content_layout);
		bottomBar = findViewById(R.id.bottom_bar);
		try {
			contentLayout.setKeepScreenOn(true);
			contentLayout.setSystemUiVisibility(128);
		} catch (Exception e) {

		}
		MyApp.controller.updateScreen(this, contentLayout, true);
		ContextHolder.setCurrent(this);
		MyApp.controller.onResumeHook(this);
		// Marked initialized only after the layout and the controller hooks are in place.
		initialized = true;
		MyApp.controller.onFullscreenChanged(this, false);
		MyApp.controller.updateBatteryView(this, null);
		applyTheme();
		FileSetup.init(this);
		FontHelper.applyFont(this);
		ThumbnailUtil.clearCache();
		MyApp.controller.getDialogHelper(this);
		initPreviewPanel();
		hideControls();

		initRootHandler();
		initBottomBar();
		initViewer();
		initTopBar();
		setupToolbar();
		initStatusBar();

		onViewOptionCloseClick(null);
		applyViewerSettings();

		SyncManager.resetLastSync();
		applyViewerTheme();

		// オプションのキャッシュをリフレッシュ
		MyApp.controller.refreshSettings();
		MyApp.controller.clearTempState();
		PreviewCache.init();
		PagePreloader.cancelAll();
		ttsController.savedPage = -1;

		initGestureArea();

		initOptions();
		initCallbacks();
		// The default result is cancelled, so an early close reports no success to the caller.
		setResult(RESULT_CANCELED);

		// If the controller is not ready, a close-with-error message is posted after 100 and no
		// file is opened.
		if (!MyApp.controller.isReady()) {
			postMessageWithArgs(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
			return;
		}
		// 保存された状態から最後のファイルとページを復帰する
		currentPage = -1;
		String lastFile = "";
		if (savedInstanceState != null) {
			try {
				lastFile = savedInstanceState.getString("LAST_FILE", "");
				currentPage = savedInstanceState.getInt("LAST_SPLIT_PAGE", -1);
				// The backup text replaces the saved file only under this exact condition. When
				// the backup parses, its getRotation value becomes the restored page.
				if (lastFile != null && lastFile.isEmpty()
						&& MyApp.controller.pickNewer(getBaseContext(), lastFile) != null) {
					String backupFile = MyApp.controller.getBackupText(this);
					if (!backupFile.isEmpty()) {
						try {
							BookEntry book2 = BookEntry.parse(backupFile);
							if (book2 != null) currentPage = book2.getRotation();
						} catch (Exception e) {
						}
						lastFile = backupFile;
					}
				}
			} catch (Exception e) {

			}
		} else {
			// A fresh start, with no saved state, discards the temporary TTS preferences from an
			// earlier session.
			MyApp.controller.clearTempTtsPrefs(this);
		}
		// Shared by both paths below: the file from saved state is passed straight to onLoaded,
		// while an intent file goes through openIntentResolved first.
		FileOps.LoadCallback loader2 = new FileOps.LoadCallback() {
			@Override
			public void onError() {
				sendTouchMessage(AppMessage.WM_VIEW_CLOSE_ERROR, new String[0]);
			}

			@Override
			public void onLoaded(String resultFile, boolean isFolder) {
				try {
					// A resolved name that does not parse is ignored silently. Any exception is
					// turned into onError, which closes the viewer with an error.
					BookEntry book = BookEntry.parse(resultFile);
					if (book != null) {
						ReaderView.defaultFileType = FileType.typeOfViewable(book.toString());
						MyApp.controller.refreshFromContext(getBaseContext());
						MyApp.controller.refreshSettings();
						MyApp.controller.postSimpleMessage(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
						postMessageWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{resultFile});
					}
				} catch (Exception e) {
					onError();
				}
			}
		};
		// An empty or null saved name falls back to resolving the launch intent.
		if (lastFile == null || lastFile.isEmpty())
		FileOps.openIntentResolved(this, getHandlerSafe(), loader2);
		else loader2.onLoaded(lastFile, false);
	}

	/**
	 * Runs teardown in a fixed order: history and position are saved first, then timers, views,
	 * caches, TTS, receivers and pools are released. Each failing step is swallowed so that
	 * FileOps.clearViewMode and super.onDestroy in the finally block always run.
	 */
	@Override
	public void onDestroy() {
		try {
			// Guards the shared instance counter so it never goes below zero, even if onDestroy
			// runs without a matching onCreate increment.
			if (--activeCount < 0) {
				activeCount = 0;
			}
			ActivityTracker.onBegin(this);
			MyApp.controller.startedFlag = true;
			actMain.active = true;
			try {
				BookEntry bookEntry = BookEntry.parse(getCurrentFileName());
				if (bookEntry != null) {
					// Close marking and the history save happen only when the controller agrees.
					// The last position is saved for every parsed entry.
					if (MyApp.controller.shouldMarkClosed(getApplicationContext(), bookEntry)) {
						markFileClosed(bookEntry.toString());
						MyApp.controller.getHistory().save();
					}
					saveLastPosition(bookEntry, bookEntry.getPosition());
				}
				MyApp.controller.getHistory().detach(this);
				MyApp.controller.resetState();
				MyApp.controller.clearColorMode(bitmapLoader2);
				// Session-wide cleanup runs only when the activity is really finishing, not when
				// it is being recreated (for example on rotation).
				if (isFinishing()) {
					SessionCleaner.cleanUp();
				}
				cancelTimers();
				releaseViews();
				clearImageCache();
				CacheDirs.reset();
				CacheDirs.delete(CacheDirs.get(this));
				ttsController.shutdown();
				TtsManager.shutdown();
				MyApp.controller.clearTempTtsPrefs(getBaseContext());
				MyApp.controller.clearTempFiles(getBaseContext());
				MediaSessionHelper.release(viewMode);
				closeDialogs();
				unregisterReceivers();
				ttsController.clear();
				TaskPool.clear();
				FileOps.getCacheManager().release();
				PagePreloader.cancelAll();
				SavePosition position = authInfo;
				if (position != null) {
					position.release();
				}
				// Records the current file name before the active view closes the file, while the
				// name can still be read.
				MyApp.controller.saveLastFile(getCurrentFileName());
				if (getActiveView() != null) {
					getActiveView().closeFile();
				}
			} catch (Exception e) {
			}
			try {
				menuController.destroy();
			} catch (Exception e) {
			}
			// Copied to a local so the null check and stopScroll use the same reference.
			WebtoonViewController controller = webtoonAdapter;
			if (controller != null) {
				controller.pager.stopScroll();
				webtoonAdapter.pager.clearItems();
				webtoonAdapter.pager.release();
			}
		} catch (Exception e) {
		} finally {
			FileOps.clearViewMode(ViewMode.IMAGE);
			super.onDestroy();
		}
	}

	public void onFileConvert(View view) {
		try {
			if (getActiveView()==null) return;
			getActiveView().convertFile(getCurrentFileName());
		} catch (Exception e){}
	}

	public void onFileExport(View view) {
		try {
			if (getActiveView()==null) return;
			String exportPath = getActiveView().exportPath;
			if (exportPath.isEmpty()) exportPath = getActiveView().fallbackPath;
			if (exportPath.isEmpty()) exportPath = getActiveView().lastPath;
			if (exportPath.isEmpty()) exportPath = getCurrentFileName();
			BookEntry bookEntry = BookEntry.parse(exportPath);
			exportPath = StoragePaths.resolveAbsolute(this, (bookEntry != null)?bookEntry.getFirstSegment():exportPath);
			ViewUtils.showShareDialog(this,MyApp.controller.getStringRes(this, R.string.title_export_archive), MyApp.controller.getStringRes(this, R.string.warn_export_archive), exportPath);
		} catch (Exception e){}
	}

	public void onFileListClick(View view) {
		showPageJumpDialog(false);
	}

	public void onFileMenu_Close(View view) {
		setPreviewVisible(false);
	}

	public void onFileMenu_DeleteOpenNext(View view) {
		if (this.webtoonMode) return;
		if (getActiveView() == null) return;
		try {
			MyApp.controller.confirmDeleteFile(this,getHandlerSafe(),getActiveView().getFileName());
		} catch (Exception e){}
	}

	public void onFileMenu_ReadDone(View view) {
		if (this.webtoonMode) return;
		if (getActiveView() == null) return;
		try {
			MyApp.controller.confirmRemoveFile(this,getHandlerSafe(),getActiveView().getFileName());
		} catch (Exception e){}
	}

	public void onFolderListClick(View view) {
		showPageJumpDialog(true);
	}

	/**
	 * ACTION_HOVER_ENTER (9) and ACTION_HOVER_EXIT (10) clear a pending back press and reload the
	 * right mouse button mapping into direction.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (event.getAction() == 10 || event.getAction() == 9) {
			if (backKeyPressed) {
				backKeyPressed = false;
				direction = MyApp.controller.loadRightMouseButton();
			}
		}
		return super.onGenericMotionEvent(event);
	}

	public void onGoLinkNext(View view) {
		applyViewerSettings();
		animator2.goForward(this);
	}

	public void onGoLinkPrev(View view) {
		applyViewerSettings();
		animator2.goBack(this);
	}

	public void onHideLinkMenu(View view) {
		applyViewerSettings();
		animator2.resetHistory(this);
	}

	public void onHistory_ListClick(View v) {
		try {
			new HistoryDialog(this, new ListDialog.Listener() {

				@Override
				public void onCancel() {
				}

				@Override
				public boolean onSelected(String text) {
					try {
						if (text.isEmpty()) return false;
						FileTaskManager manager = FileOps.getCacheManager();
						manager.openFile(actViewImage.this, getHandlerSafe(), new FileTaskManager.TaskListener() {
						}, text, FileKind.AUTO, true);
						return true;
					} catch (Exception e){
						return false;
					}
				}
			}).show();
		} catch (Exception e){

		}
	}

	/**
	 * Sets isDialogShown, so onKeyUp handles only keys whose down event arrived here. Volume keys
	 * are consumed whenever an action is mapped to them, even if allowAction blocks that action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			isDialogShown = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && (getActiveView() != null)) {
				getActiveView().getKeyAction(keyCode, event);
			}
			if (MediaSessionHelper.handleKeyEvent(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				ReaderAction volRightAction = MyApp.controller.getImageVolumeUpKey();
				if (volRightAction != ReaderAction.NONE) {
					try {
						if (getActiveView() != null) {
							// Copies the held state of the media session onto the view before the
							// volume action runs.
							getActiveView().keyHeld = MediaSessionHelper.started;
						}
					} catch (Exception e){}
					if (MediaSessionHelper.allowAction(true)) {
						handleVolumeKey(volRightAction, MediaAction.VOLUME_UP, true);
					}
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				ReaderAction volLeftAction = MyApp.controller.getImageVolumeDownKey();
				if (volLeftAction != ReaderAction.NONE) {
					try {
						if (getActiveView() != null) {
							getActiveView().keyHeld = MediaSessionHelper.started;
						}
					} catch (Exception e){}
					if (MediaSessionHelper.allowAction(true)) {
						handleVolumeKey(volLeftAction, MediaAction.VOLUME_DOWN, true);
					}
					return true;
				}
			}
		} catch (Exception e) {
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always clears the held-key and turbo-scroll state first, so a release never leaves repeat
	 * scrolling running.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		MediaSessionHelper.started = false;
		if (getActiveView() != null) {
			getActiveView().keyHeld = false;
			getActiveView().resetTurboScroll();
		}
		// A key-up with no matching key-down in this activity goes straight to the default
		// handling.
		if (!isDialogShown) {
			return super.onKeyUp(keyCode, event);
		}
		isDialogShown = false;

		try {

			if (event.getAction() == KeyEvent.ACTION_UP && (getActiveView() != null)) {
				PageAction act = getActiveView().getKeyAction(keyCode, event);
				// A page action mapped by the view takes priority over the back-key and meta-key
				// handling below.
				if (act != PageAction.NONE) {
					switch (act) {
						case PAGE_PREV:
							refreshView(false);
							break;
						case PAGE_NEXT:
							refreshView(true);
							break;
						case VIEW_OPTION:
							sendTouchMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
							break;
						case AUTO_SCROLL:
							sendTouchMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
							break;
						case VIEW_CLOSE:
							sendTouchMessage(AppMessage.WM_VIEW_CLOSE);
							break;
						default:
							break;
					}
					return true;
				}
			}

			// Back with a pending press and no mapped direction runs the configured back action.
			// With a mapped direction and no pending press, that direction is dispatched instead.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (backKeyPressed || direction == KeyAction.NONE) {
					if (backKeyPressed && direction == KeyAction.NONE) {
						ListIndexMapper act = MyApp.controller.getKeyBack2();
						// Jump-to-last turns into close when the current page is already the last
						// one, for example page index 9 of 10 pages.
						if (act == ListIndexMapper.PAGE_LAST && getCurrentPage() + 1 >= getPageMaxCount()) {
							act = ListIndexMapper.CLOSE;
						}
						else if (act == ListIndexMapper.PAGE_LAST_FIRST){
							final int current = getCurrentPage();
							final int max = getPageMaxCount();
							// Last-then-first closes unless the viewer is on the first page, index
							// 0, with more than one page.
							if (current+1 > 1 || current + 1 >= max) {
								act = ListIndexMapper.CLOSE;
							}
						}

						if (act == ListIndexMapper.PAGE_LAST || act == ListIndexMapper.PAGE_LAST_FIRST) {
							// Jumps to the real last page index, which may differ from
							// getPageMaxCount.
							setCurrentPage(getRealPageMaxCount() - 1);
							return true;
						}

						else {
							// Before the viewer finishes, it first tries to go back to a previous
							// item.
							if (tryNavigatePrevious(true))return true;
							finishViewer();
						}
						return true;
					}
				} else {
					KeyAction keyAct = direction;
					handleKeyAction(keyAct);
					return true;
				}
			}
			if (handleKeyWithMeta(keyCode, event)) {
				return true;
			}

		} catch (Exception e) {
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onMenu_ImageAutoScroll(View view) {
		toggleAutoScrollButton();
		if (!isAutoScrolling()) {
			startAutoScroll();
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		try {
			refreshMultiWindow();
		} catch (Exception e){}
	}

	public void onMyBannerClick(View view) {
		dismissMyBanner();
		MyApp.controller.onBannerClicked(this);
	}

	/**
	 * A new intent replaces the stored one, so later getIntent calls see it. If
	 * handleNewIntentFile takes the file, the intent resolver is skipped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			setIntent(intent);
			MyApp.controller.postSimpleMessage(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
			if (handleNewIntentFile(intent)) return;

			FileOps.openIntentResolved(this, getHandlerSafe(), new FileOps.LoadCallback() {
				@Override
				public void onError() {
				}

				@Override
				public void onLoaded(String resultFile, boolean isFolder) {
					try {
						BookEntry book=BookEntry.parse(resultFile);
						if (book!=null) {
							ReaderView.defaultFileType = FileType.typeOfViewable(book.toString());
							// Moves the current file name to the old slot before the new file is
							// opened.
							getActiveView().moveFileNameToOld();
							postMessageWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, 0, new String[]{resultFile});
						}
					} catch (Exception e){}
				}
			});
		} catch (Exception e) {
		}
	}

	public void onNoActionClick(View view) {
		ViewUtils.showNoActionDialog(this);
		dismissMyBanner();
	}

	public void onOptionLinkMenu(View view) {

		try {

				BaseDialog2 optionDialog = new OptionDialog(this);

				optionDialog.setDismissAction(dialog -> onOptionsDialogDismiss(view, dialog));

				optionDialog.show();

		} catch (Exception e) {
			//処理なし
		}

	}

	public void onPagePreviewClick(View view) {
		//プレビュー有効化（無効化）
		try {
			if (getActiveView()==null) return;
			// Preview is forced off in popup mode and in webtoon mode with an adapter, and the
			// user is told it is not available.
			if (MyApp.controller.isPopupMode(this) || (webtoonMode && webtoonAdapter != null)){
				MyApp.controller.setPageMovePreview(false);
				MyApp.controller.refreshPreviewState(this);
				applyTint((ImageView) findViewById(R.id.img_preview_enable), false);
				MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, R.string.home_no_preview);
				dismissMyBanner();
				return;
			}
			final String STATE_ON = "ON";
			final String STATE_OFF = "OFF";
			final String SEPARATOR = " ";
			MyApp.controller.setPageMovePreview2(!MyApp.controller.isPageMovePreview());
			MyApp.controller.refreshPreviewState(this);

			applyTint((ImageView) findViewById(R.id.img_preview_enable), MyApp.controller.isPageMovePreview());
			String messageText = MyApp.controller.getStringRes(this, R.string.home_preview_view) + SEPARATOR;
			messageText += MyApp.controller.isPageMovePreview() ? STATE_ON : STATE_OFF;
			MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.NORMAL, messageText, false);
			// When preview turns on, the current page is shown at once and the banner stays
			// visible.
			if (MyApp.controller.isPageMovePreview()) {
				setPageIndex(getCurrentPage());
				getActiveView().showPageInfo();
				return;
			}
			dismissMyBanner();
		} catch (Exception e) {
			//処理なし
		}
	}

	/**
	 * Saves the reading state and pauses the view and background work. super.onPause always runs,
	 * because it sits in the finally block.
	 */
	@Override
	public void onPause() {
		try {
			MyApp.controller.updateActivityState(this);
			// When the guard refuses, nothing is saved or paused.
			if (!activityGuard.canPause()) {
				return;
			}
			saveReadingState();
			try {
				// The ad controller is paused only when the activity is not finishing. onDestroy
				// destroys it in that case.
				if (!isFinishing()) {
					menuController.pause(this);
				}
			} catch (Exception e) {
			}
			try {
				if (!webtoonMode && getActiveView() != null) {
					getActiveView().pauseView();
				}
				stopAutoScroll();
			} catch (Exception e) {
			}
			if (MyApp.controller.isSyncPending()) {
				MyApp.controller.saveSyncState(this);
			}
			pauseBackgroundTasks();
		} catch (Exception e) {
		} finally {
			super.onPause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Cloud setup runs only when the first permission for this request code was granted.
			// An empty result, as after a cancelled dialog, is ignored.
			if (requestCode == 30003) {
				if (grantResults.length == 0) {
					return;
				}
				if (grantResults[0] != 0) {
					return;
				}
				StorageType gdrive = StorageType.GDRIVE;
				if (FileTaskManager.currentStorage == gdrive) {
					FileOps.initCloud(this);
					FileOps.getCacheManager().signIn(this);
					FileOps.getCacheManager().getAccount().attach(this);
					RemoteProfile profile = new RemoteProfile();
					profile.setType(gdrive);
					FileOps.getCacheManager().setRemote(this, profile);
					// Sign-in and attach are repeated in a separate try, so a failure there still
					// leaves the remote set.
					try {
						FileOps.getCacheManager().signIn(this);
						FileOps.getCacheManager().getAccount().attach(this);
					} catch (Exception e) {
					}
					FileOps.getCacheManager().setRemote(this, profile);
				} else {
					StorageType onedrive = StorageType.ONEDRIVE;
					if (FileTaskManager.currentStorage == onedrive) {
						// OneDrive login is attempted only when that storage reports it is
						// available. Otherwise an error message is shown.
						if (!OneDriveStorage.isAvailable()) {
							MessageDispatcher.showLevelResource(getApplicationContext(), LogLevel.ERROR, 2131821634);
							return;
						}
						FileOps.initCloud(this);
						RemoteProfile profile = new RemoteProfile();
						profile.setType(onedrive);
						FileOps.getCacheManager().setRemote(this, profile);
						FileOps.getCacheManager().getAccount().attach(this);
						FileOps.getCacheManager().getAccount().authorized = true;
						FileOps.getCacheManager().getOneDrive().login();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			StoragePaths.refresh(this);
			MyApp.controller.setRestarted(true);
			MyApp.controller.updateScreen(this, contentLayout, false);
			SyncManager.resetLastSync();
			applyViewerTheme();
			MyApp.controller.applyOrientation(this);
			MyApp.controller.reloadFonts(getApplicationContext());
			MyApp.controller.restoreScreen(this, contentLayout, wakeLock, bitmapLoader2, true, true);
			if (getActiveView() != null) {
				getActiveView().resumeView();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception e) {
		}
	}

	/**
	 * Re-registers this activity as current before the guard check, so that happens even when the
	 * rest of the resume is skipped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onBegin(this);
		ContextHolder.setCurrent(this);
		DisplayHelper.apply(this);
		try {
			MyApp.controller.updateActivityState(this);
			if (!activityGuard.canResume()) {
				return;
			}
			MyApp.controller.registerReceivers(this);
			PreviewCache.init();
			MyApp.controller.applyScreenSettings(this, contentLayout, wakeLock);
			try {
				setKeepAwake(false);
				MyApp.controller.refreshBanners(this);
				FileOps.getCacheManager().resume(this);
				SyncManager.resetLastSync();
				SyncManager.syncNow(this);
			} catch (Exception e) {
			}
			try {
				menuController.resume(this, false);
				applyTheme();
			} catch (Exception e) {
			}
			applyViewerTheme();
			applyViewerSettings();
		} catch (Exception e) {
		} finally {
			// 保留中のテーマ変更を通知
			if (this.themeChanged) {
				this.themeChanged = false;
				postMessageWithArgs(AppMessage.WM_OPTION_CHANGE_THEME, 200);
			}
		}
	}
}
