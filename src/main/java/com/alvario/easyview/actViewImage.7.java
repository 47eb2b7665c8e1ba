package com.alvario.easyview;

import app.reader.PageSource;
import app.spen.ReadingListener;
import app.reader.options.PageViewMode;
import app.reader.options.ViewMode;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.settings.FileListPageView;
import app.settings.PreferencesPanel;
import app.settings.ReaderMenuPanel;
import app.settings.RotationPanel;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import types.ExitAction;
import app.settings3.LogLevel;
import app.dropbox.FileTaskManager;
import app.dropbox.TlsStreamProxy;
import app.download.BackgroundTask;
import app.remote.ActivityTracker;
import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.tts.TtsManager;
import app.viewer.ExitState;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.NavHistory;
import app.viewer.OneShotFlags;
import app.viewer.PassLockHelper;
import app.viewer.SyncManager;
import app.viewer.ThemeHelper;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.PasswordDialog;
import com.alvario.easyview.ezview.ViewerCore;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.List;
import java.util.Random;
import java.util.Timer;

public class actViewImage extends AppCompatActivity {

	public static long lastCheckTime;
	public static boolean sAutoHideOnStop = true;
	protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final int displayMode;
	private final ViewMode settings;
	private final ColorMode colorMode;
	private final NavHistory navHistory;
	private final IntentLauncher authInfo;
	private final ViewerCore viewer;
	private final OneShotFlags activityGuard;
	private final List pageList2;
	private final BackgroundTask backgroundTask;
	private final SyncManager syncManager;
	protected WebtoonRecyclerView webtoonView;
	protected volatile boolean isWorking;
	ReaderMenuPanel dialogHelper;
	private final PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock cpuWakeLock;
	private ViewGroup contentLayout;
	private boolean webtoonMode;
	private int currentPage;
	private WebtoonViewController webtoonAdapter;
	private Handler handler;
	private ReadingListener fileHolder;
	private PageSource pageSource;
	private PreferencesPanel.Listener preferencesListener;
	private FileListPageView.Listener fileListListener;
	private int columns;
	private final TtsController ttsController;
	private MediaSessionHelper mediaSessionHelper;
	private boolean isFullscreen;
	private Timer autoScrollTimer;

	/**
	 * Handles one message for the image viewer on the handler thread. Returns true when handled
	 * here; cases that end in break, and the default, fall to the shared dispatcher and then to
	 * handleAppMessage.
	 */
	private boolean handleViewMessage(Message msg) {
		// The message is copied first so the switch reads a private copy; the original may be
		// recycled once the handler returns while posted work still runs.
		Message safeMsg = new Message();
		safeMsg.copyFrom(msg);

		try {
			MyApp.appController.loadImage(handler);
			AppMessage result = AppMessage.fromValue(safeMsg.what);

			// Starts empty so cases that parse "file" see "" rather than null when the bundle is
			// missing; Integer.parseInt("") then throws and is caught.
			String file = "";
			try {
				// safeMsg 안에 file 봉투 있는지 확인합니다.
				if (safeMsg.getData() != null) {
					file = safeMsg.getData().getString("file");
					// list and stream are read but not used here
					try {
						safeMsg.getData().getStringArrayList("list");
						safeMsg.getData().getBoolean("stream");
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}

			// Cases ending in break (toon page, toon smooth, webtoon refresh, open previous, touch
			// auto scroll) are also offered to MessageDispatcher afterwards; changing them to
			// return true stops that.
			switch (result) {
				case WM_INVALIDATE: {
					return true;
				}
				case CODE_UPDATE_SEEK_BAR: {
					try {
						ProgressBar seekBar = getSeekBar();
						if (seekBar != null) {
							updateProgress(seekBar.getProgress());
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_PAGE_PREV: {
					refreshView(false);
				}
				return true;
				case WM_VIEW_PAGE_NEXT: {
					refreshView(true);
				}
				return true;
				case WM_VIEW_PAGE_PREV_LONG: {
					refreshView(false);
				}
				return true;
				case WM_VIEW_PAGE_NEXT_LONG: {
					refreshView(true);
				}
				return true;
				case AUTO_SCROLL_PAGE: {
					try {
						MyApp.appController.scheduleWake();

						// Uses getPageCount() as the exclusive bound; nextInt throws on a zero
						// count, and the surrounding catch swallows it, so an empty book ends the
						// tick silently.
						int nNext = getCurrentPage() + 1;
						if (MyApp.appController.isShuffleView()) {
							// In shuffle mode the next page is random in [0, count), so the
							// end-of-book branch below can never fire in shuffle mode.
							nNext = new Random().nextInt(getPageCount());
						}

						// Past the last page: with no navigator auto scroll stops; otherwise
						// moveNext true stops, and false rewinds to page 0 of the current file.
						if (nNext >= getPageCount()) {
							if (getFileNavigator() == null) {
								onAutoScrollEnd();
							} else {
								if (getFileNavigator().moveNext(MyApp.appController.getAutoScrollRepeat2(), false)) {
									onAutoScrollEnd();
								} else {
									goToPage(0);
								}
							}
							return true;
						}
						refreshView(true);
					} catch (Exception e) {
					}
				}
				return true;
				case AUTO_SCROLL_LINE: {
					// Scrolls down by columns pixels per tick while the list can still move down;
					// at the bottom auto scroll ends.
					if (webtoonView != null && webtoonView.canScrollVertically(1)) {
						if (webtoonView != null) {
							webtoonView.scrollBy(0, columns);
						}
					} else {
						onAutoScrollEnd();
					}
				}
				return true;
				case WM_VIEW_CHANGE: {
					loadCurrentFile(true);
				}
				return true;
				case WM_FILE_TOON_PAGE: {
					// A negative toonPage means no target, so both toon cases skip. The first
					// jumps without animation, then 200 ms later the smooth pass settles, then
					// WM_VIEW_CHANGE reloads.
					int page = viewer.toonPage;
					if (page >= 0) {
						scrollToToonPage(page, false, false);
						postViewMessageDelayed(AppMessage.WM_FILE_TOON_PAGE_SMOOTH, 200);
					}
				}
				break;
				case WM_FILE_TOON_PAGE_SMOOTH: {
					int page = viewer.toonPage;
					if (page >= 0) {
						scrollToToonPage(page, true, false);
						postViewMessage(AppMessage.WM_VIEW_CHANGE);
					}
				}
				break;
				case WM_UPDATE_ALL_IMAGE_WEBTOON: {
					// webtoonAdapter is not null-checked here; the outer catch absorbs a failure
					// and the message then goes to handleAppMessage.
					webtoonAdapter.adapter.refreshAllImages();
				}
				break;
				case WM_VIEW_CHANGE_TITLE_BAR: {
					updateTitleBar(true);
				}
				return true;
				case WM_OPTION_RESULT_OK: {
					try {
						// Reapplies all settings after the options screen closes. The two posted
						// messages run later, after this block has finished its layout work.
						getListener().setBackColorMode(MyApp.appController.getBackColorMode());

						MyApp.appController.loadList(this);
						MyApp.appController.applyKeepScreenOn(this);
						MyApp.appController.resetTime();
						MyApp.appController.applyViewOptions(this, contentLayout, wakeLock, colorMode, true, true);

						TtsManager.setActivated(MyApp.appController.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.appController.isBtResumeDisabled());
						setupToolbarButtons(true);

						postViewMessage(AppMessage.WM_VIEW_CHANGE);
						postViewMessage(AppMessage.WM_VIEW_CHANGE_TITLE_BAR);

						MyApp.appController.adjustActivityLayout(this);
						MyApp.appController.updateClockView(this);

						if (getListener() != null) {
							// Auto two-page mode reloads the current file so page pairing is
							// rebuilt; other modes only reset and redraw the layout.
							if (getListener().getSplitMode() == PageViewMode.AUTO_TWO_PAGE) {
								reloadTwoPage(getCurrentFileName(), false);
							} else {
								resetPageLayout();
								updatePageLayout();
								getListener().refreshPages();
							}
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CHANGE_BRIGHT: {
					updateBrightness();
				}
				return true;
				case WM_VIEW_SET_PAGE: {
					try {
						// The page index travels as the "file" string; a non-numeric value is
						// ignored.
						int pageIndex = Integer.parseInt(file);
						goToPage(pageIndex);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CLOSE:
				case WM_VIEW_CLOSE_ERROR: {
					closeView();
				}
				return true;
				case WM_VIEW_CLOSE_HIDE: {
					try {
						setVisible(false);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_CLOSE_DIRECT: {
					try {
						finish();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_OPTION_CHANGE_THEME: {
					try {
						// Cleared before recreate so the new instance does not inherit the flag
						// set by the _REQ message.
						isFullscreen = false;
						BaseDialog.dismissAll();
						recreate();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_OPTION_CHANGE_LANG: {
					// Falls through into the headset cases and returns true.
					MyApp.appController.applyLanguage(this);
				}
				case MSG_HEADSET_CONNECT:
				case MSG_HEADSET_DISCONNECT:
					return true;
				case WM_RECREATE_REQ:
				case WM_OPTION_CHANGE_THEME_REQ: {
					// Set by the request message before the actual theme change or recreate
					// message arrives.
					isFullscreen = true;
				}
				return true;
				case MSG_DEVICE_LOGIN_REQ: {
					FileOps.getCacheManager().refreshGdrive(this);
				}
				return true;
				case MSG_SHOW: {
					int code = FileOps.getCacheManager().getCurrentErrorCode();
					// Code 0 means no pending error; only a nonzero code is reported.
					if (code != 0) {
						MyApp.appController.handleMessageIfNeeded(this, AppMessage.MSG_ERROR, code);
					}
				}
				return true;
				case WM_TITLE_BAR_UPDATE: {
					MyApp.appController.adjustActivityLayout(this);
					MyApp.appController.updateClockView(this);
					updateLayout();
				}
				return true;
				case WM_MSG_PROGRESS_DELAY_CLOSE: {
					if (getListener() != null) getListener().setLoading(false);
					MyApp.appController.closeProgressDialog();
				}
				return true;
				case WM_MSG_PROGRESS_SHOW: {
					MyApp.appController.setCurrentFileSync(this, MyApp.appController.progressState);
				}
				return true;
				case WM_MSG_CONVERT_OK: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.SYSTEM, MyApp.appController.getStringRes(this, 2131821669), true);
				}
				return true;
				case WM_MSG_CONVERT_ERROR: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.ERROR, MyApp.appController.getStringRes(this, 2131821668), true);
				}
				return true;
				case WM_MSG_CONVERT_TYPE_ERROR: {
					MessageDispatcher.showLevelTextFlagged(getApplicationContext(), LogLevel.ERROR, MyApp.appController.getStringRes(this, 2131821671), true);
				}
				return true;
				case WM_PASS_CHECK_OK: {
					ViewUtils.showView(contentLayout);
				}
				return true;
				case WM_PASS_CHECK_ERROR: {
					requestExit();
				}
				return true;
				case WM_AUTH_FINGER_REQ: {
					PassLockHelper.startPassCheck(this, handler, authInfo, contentLayout);
				}
				return true;
				case WM_FILE_OPEN_ZIP_PASS_REQ: {
					// Both flags are lowered while the password dialog is up so leaving the
					// activity for the dialog does not resume TTS or auto hide; each dialog
					// outcome restores them.
					actViewText.ttsAutoResume = false;
					sAutoHideOnStop = false;
					// Captured in a final local because the anonymous listener needs it after this
					// method returns.
					final String zipFile = file;
					new PasswordDialog(this, file, "", new PasswordDialog.PasswordListener() {
						@Override
						public void onCancel() {
							actViewText.ttsAutoResume = true;
							actViewImage.sAutoHideOnStop = true;
							super.onCancel();
						}

						@Override
						public void onPassword(String strPass) {
							actViewText.ttsAutoResume = true;
							actViewImage.sAutoHideOnStop = true;
							actViewImage.openZipWithPassword(actViewImage.this, zipFile);
						}
					}).show();
				}
				return true;
				case WM_FILE_OPEN_PREV_NEXT_SELECT: {
					BookEntry fileInfo = BookEntry.parse(file);
					if (fileInfo == null) {
						return false;
					}
					showActionDialog(ExitAction.OPEN_NEXT, fileInfo.toString());
				}
				return true;
				case WM_FILE_OPEN_REQ_THREAD: {
					MyApp.appController.prepareFileOpen(this);
					BookEntry fileObt = BookEntry.parse(file);
					if (fileObt == null) {
						return false;
					}

					try {
						MyApp.appController.adjustActivityLayout(this);
						getListener().loadFileAsync(fileObt.toString(), fileObt.getPageFloor(), currentPage);
						clearState();
					} catch (Exception e) {
					}
				}
				return true;
				case WM_FILE_OPEN_REQ_THREAD_MAIN: {
					openImageView();
				}
				return true;
				case WM_FILE_OPEN_REQ_AUTO: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					// When the path does not exist locally but is a resource URI, the cache
					// manager opens it in the background instead of opening directly.
					if (!new FileValidator(this, info.getFirstSegment()).exists() && StoragePaths.isResourceUri(this, file)) {
						FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
						return true;
					}

					MyApp.appController.adjustActivityLayout(this);
					openFile(file, FileKind.IMAGE);
				}
				return true;
				case WM_FILE_OPEN_REQ_IMAGE:
				case WM_FILE_OPEN_REQ_AUTO_THREAD: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					// Same as the auto case, but supported archives skip the cache route and are
					// opened directly.
					if (!new FileValidator(this, info.getFirstSegment()).exists()
							&& StoragePaths.isResourceUri(this, file)
							&& !TlsStreamProxy.isSupportedArchive(getApplicationContext(), info.getFirstSegment())) {
						FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
						return true;
					}

					MyApp.appController.adjustActivityLayout(this);
					openFileDirect(info.toString(), FileKind.IMAGE);
				}
				return true;
				case WM_FILE_OPEN_NEXT: {
					MyApp.appController.openNextFile(this, getHandlerSafe());
				}
				return true;
				case WM_FILE_OPEN_PREV: {
					MyApp.appController.openPreviousFile(this, getHandlerSafe());
				}
				break;
				case CODE_FILE_OPEN_REQ_AUTO: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.AUTO, false);
				}
				return true;
				case CODE_FILE_OPEN_REQ_TEXT: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.TEXT, false);
				}
				return true;
				case CODE_FILE_OPEN_REQ_IMAGE: {
					FileOps.getCacheManager().openFile(this, handler, new FileTaskManager.TaskListener() {}, file, FileKind.IMAGE, false);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE_START: {
					MyApp.appController.adjustActivityLayout(this);
					openFileAt(file, getFileViewMode(file), true);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE: {
					MyApp.appController.adjustActivityLayout(this);
					openFileAt(file, getFileViewMode(file), false);
				}
				return true;
				case WM_FILE_OPEN_REQ_TOON_MODE_PREV_NEXT: {
					if (ActivityTracker.isMainViewing()) {
						// When the main screen is showing, the secondary view is closed first and
						// the file is handed to the main handler 200 ms later, so the close is
						// handled before the open.
						MyApp.appController.postToSecondaryHandler(AppMessage.WM_VIEW_CLOSE.getValue(), 0L, new String[0]);
						MyApp.appController.postToMainHandler(AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), 200L, new String[]{file});
					} else {
						MyApp.appController.adjustActivityLayout(this);
						openFileAt(file, getFileViewMode(file), false);
					}
				}
				return true;
				case WM_FILE_TOON_PAGE_SETDATA: {
					openToonFileList(pageList2, file);
				}
				return true;
				case WM_FILE_OPEN_REQ: {
					MyApp.appController.prepareFileOpen(this);

					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					MyApp.appController.adjustActivityLayout(this);
					FileType ft = FileType.typeOfViewable(info.getPath());
					// Files that are neither images nor archives are passed to the main handler to
					// open with another viewer.
					if (!FileType.isImageType(ft) && !FileType.isArchive(ft)) {
						MyApp.appController.postToMainHandlerNow(AppMessage.WM_FILE_OPEN_REQ.getValue(), new String[]{file});
					} else {
						getListener().loadFile(info.toString(), info.getPageFloor(), currentPage);
						clearState();
					}
				}
				return true;
				case WM_FILE_OPEN_REQ_TWOPAGE_BLANK: {
					getListener().openTwoPageBlank();
					clearState();
				}
				return true;
				case WM_FILE_OPEN_REQ_TWOPAGE: {
					BookEntry info = BookEntry.parse(file);
					if (info == null) {
						return false;
					}

					getListener().openTwoPageFile(info.toString());
					clearState();
				}
				return true;
				case WM_VIEW_PAGE_PREVIEW_ON: {
					try {
						showPagePreview(Integer.parseInt(file));
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_PAGE_PREVIEW_OFF: {
					hidePagePreview();
				}
				return true;
				case CODE_TWO_PAGE_NOW: {
					onTwoPage_CurClick(null);
				}
				return true;
				case CODE_CHANGE_VIEW_DIRECT: {
					toggleViewDirection(null);
				}
				return true;
				case CODE_CHANGE_PAGE_ORDER: {
					toggleAutoPlay(null);
				}
				return true;
				case CODE_AUTO_CROP_ON_OFF: {
					toggleOption(null);
				}
				return true;
				case CODE_CHANGE_THEME_LIGHT: {
					ThemeHelper.switchToLightTheme(this, colorMode);
				}
				return true;
				case CODE_CHANGE_THEME_DARK: {
					ThemeHelper.switchToDarkTheme(this, colorMode);
				}
				return true;
				case CODE_CHANGE_THEME_ON_OFF: {
					ThemeHelper.toggleTheme(this, colorMode);
				}
				return true;
				case WM_MSG_FILE_FIRST: {
					MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821595, false);
				}
				return true;
				case WM_MSG_FILE_LAST: {
					MessageDispatcher.showLevelResourceFlagged(getApplicationContext(), LogLevel.SYSTEM, 2131821596, false);
				}
				return true;
				case TTS_SPEAK_START:
					// Falls through to return true with the TTS open start case.
					onTtsSpeakStart();
				case WM_FILE_OPEN_TTS_SPEAK_START:
					return true;
				case TTS_SPEAK_STOP: {
					onTtsSpeakStop();
					MyApp.appController.hideTtsNotification(this);
					MyApp.appController.releaseTts(getBaseContext());
				}
				return true;
				case TTS_SPEAK_CLOSE: {
					onTtsSpeakClose();
				}
				return true;
				case TTS_SPEAK_RESUME: {
					onTtsSpeakResume();
				}
				return true;
				case TTS_SPEAK_PAUSE: {
					onTtsSpeakPause();
				}
				return true;
				case TTS_SPEAK_DONE: {
					onTtsSpeakDone();
				}
				return true;
				case TTS_SPEAK_ERROR: {
					onTtsSpeakError();
				}
				return true;
				case WM_NOTI_TTS_START: {
					startTts();
				}
				return true;
				case WM_NOTI_TTS_PAUSE: {
					// Pause is only forwarded while speaking, so a pause with nothing playing does
					// nothing.
					if (ttsController.isSpeaking()) {
						dispatchViewMessage(AppMessage.TTS_SPEAK_PAUSE);
					}
				}
				return true;
				case WM_NOTI_TTS_STOP: {
					stopTts();
				}
				return true;
				case WM_NOTI_TTS_OPTION: {
					btnQuickMenu_TTS_OptionClick(null);
				}
				return true;
				case WM_AUTO_SCROLL_START_CLICK: {
					startAutoScroll(true);
				}
				return true;
				case WM_AUTO_SCROLL_START: {
					setAutoScrolling(true);
					updateAutoScrollState();
				}
				return true;
				case WM_AUTO_SCROLL_STOP: {
					setAutoScrolling(false);
					updateAutoScrollState();
				}
				return true;
				case WM_TOUCH_VIEW_OPTION_AUTO: {
					showAutoViewOption();
				}
				return true;
				case WM_TOUCH_VIEW_OPTION: {
					onViewMenuClick(getListener());
				}
				return true;
				case WM_TOUCH_OPTION: {
					btnOptionClick(null);
				}
				return true;
				case WM_TOUCH_ROTATE_LEFT: {
					RotationPanel.rotateLeft(this, getRotationTarget());
				}
				return true;
				case WM_TOUCH_ROTATE_RIGHT: {
					RotationPanel.rotateRight(this, getRotationTarget());
				}
				return true;
				case WM_TOUCH_AUTO_SCROLL: {
					btnQuickMenu_AutoScrollClick(getListener());
				}
				break;
				case WM_TOUCH_FILE_DELETE: {
					deleteCurrentFile();
				}
				return true;
				case WM_TOUCH_APP_EXIT: {
					if (ActivityTracker.isMainViewing()) {
						// Marks the exit and records the time before going to background; the main
						// handler is then told to exit in both branches.
						ExitState.exitRequested = true;
						lastCheckTime = System.currentTimeMillis();
						moveToBackground();
					} else {
						exitApp();
					}
					MyApp.appController.postToMainHandlerNow(AppMessage.WM_TOUCH_APP_EXIT.getValue(), new String[0]);
				}
				return true;
				case WM_TOUCH_GOTO_HOMESCREEN: {
					MyApp.appController.goToHomeScreen(this);
				}
				return true;
				case WM_VIEW_CHANGE_BACK_COLOR: {
					try {
						if (safeMsg.getData() != null) {
							// Colors arrive as strings in the bundle; a missing or bad value
							// throws and the whole change is skipped.
							int beg = Integer.parseInt(safeMsg.getData().getString("beg"));
							int end = Integer.parseInt(safeMsg.getData().getString("end"));
							boolean grad = Boolean.parseBoolean(safeMsg.getData().getString("grad"));
							boolean garo = Boolean.parseBoolean(safeMsg.getData().getString("garo"));

							if (getListener() != null) {
								if (getListener().getOnListener() != null) {
									getListener().getOnListener().onBackColorChanged(beg, end, grad, garo);
								}
							}
						}
					} catch (Exception e) {
					}
				}
				return true;
				case WM_VIEW_GO_PAGE: {
					checkPlayback();
				}
				return true;
				case WM_PAGE_ANI: {
				}
				return true;
				case WM_PAGE_ANI_PREV: {
					try {
						// Previous and next use the same animation resource.
						ViewUtils.startAnimation(getListener(), 2130772032);
					} catch (Exception e) {
					}
				}
				return true;
				case WM_PAGE_ANI_NEXT: {
					try {
						ViewUtils.startAnimation(getListener(), 2130772032);
					} catch (Exception e) {
					}
				}
				return true;
				default:
					break;
			}
			// anything not finished above goes to the shared dispatcher first
			if (MessageDispatcher.handleMessage(this, safeMsg, result)) {
				return true;
			}
		} catch (Exception e) {
		}
		// Reached on break, default, any unhandled dispatcher result, and after any exception, so
		// a failed case is still offered to the general handler.
		return handleAppMessage(safeMsg);
	}

}
