package com.alvario.easyview;

import app.reader.options.ActionListener;
import app.reader.options.AutoScrollType;
import app.reader.options.KeyAction;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.ViewMode;

import app.loader.BitmapLoader;
import app.spen.ReadingListener;

import app.settings.FileListPageView;
import app.settings.GestureSettings;
import app.settings.ReaderMenuPanel;
import app.settings.RotationPanel;
import app.settings.SettingsPanel2;
import app.settings.SettingsPanel5;

import app.catalog.BookEntry;
import app.catalog.FileType;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.AddBookmarkDialog;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkListDialog;
import com.alvario.easyview.dialog.LongPressDialog;
import com.alvario.easyview.dialog.ReaderSettingsDialog;
import com.alvario.easyview.dialog.VoiceSettingsDialog;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.List;
import java.util.Timer;

import app.download.BackgroundTask;

import app.tts.TtsManager;

import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.remote.ShortcutBuilder;
import app.remote.ViewUtils;

import app.viewer.AdManager;
import app.viewer.AppController;
import app.viewer.BookmarkAdder;
import app.viewer.BookmarkManager;
import app.viewer.DisplayHelper;
import app.viewer.FileOps;
import app.viewer.MediaSessionHelper;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import app.viewer.PhoneCallMonitor;
import app.viewer.SyncManager;
import app.viewer.TtsEngines;

import app.cache.CacheManager;

import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.FileNext;
import app.settings3.LogLevel;
import app.settings3.SpeechOption;

public class actViewImage extends AppCompatActivity {
	public static int activeCount;
	public static boolean mediaSessionEnabled = true;

	protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);

	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);

	private final boolean isReadOnly;
	private final int viewMode;
	private final ViewMode settings;
	private final ColorMode colorMode;
	private final List viewList;
	private final AdManager menuController;
	final IntentLauncher firstPageSlot;
	final IntentLauncher authInfo;
	private final com.alvario.easyview.ezview.ViewerCore viewer;
	private final OneShotFlags activityGuard;
	private final List pendingList;
	private final BackgroundTask loader, animator;
	private final BookmarkManager bookmarkManager;

	protected WebtoonRecyclerView webtoonView;
	protected int viewLeft;
	protected int viewTop;
	protected int viewRight;
	protected int viewBottom;
	protected volatile boolean autoScrollPaused;

	ReaderMenuPanel dialogHelper;
	private ViewGroup bottomBar;
	private boolean webtoonMode;
	private int currentPosition;
	private WebtoonViewController webtoonAdapter;
	private String bookPath;
	private int lastOrientation;
	private boolean isDialogShown;
	private boolean skipNextReopen;
	private ActionListener actionListener;
	private Timer autoScrollTimer;
	private ReadingListener readingListener;
	private BitmapLoader bitmapLoader;
	private FileListPageView.PageCallback cropCallback;
	private SettingsPanel5.Listener animationListener;
	private RotationPanel.RotationListener keyHandler;
	private GestureSettings.Listener gestureController;
	private SettingsPanel2.Listener menuListener;
	private boolean backKeyPressed;
	private KeyAction direction;
	private final TtsController ttsController;
	private PhoneCallMonitor notifier;
	private final boolean isTablet;

	public void btnControl_TTS_PosRestoreClick(View view) {
		try { if(tryClose()) ttsController.restorePosition(); }
		catch(Exception ignored) {}
	}

	public void btnControl_TTS_TimerClick(View view) {
		try {
			// A positive elapsed time means a sleep timer is running, so a tap cancels it; with no
			// timer the tap opens the timer menu instead.
			if(ttsController.elapsedTime > 0L) {
				try {
					resetTtsPosition();
					ttsController.elapsedTime = 0L;
				} catch(Exception ignored) {}
			} else showTimerMenu(view);

			// The icon is refreshed after either branch so it matches the timer state just set.
			updateFavoriteIcon();
		} catch(Exception ignored) {}
	}

	public void btnFileDown_CancelClick(View view) {
		MyApp.controller.startPlayback(this, false);
	}

	public void btnOptionClick(View view) {
		try {
			saveState(true);
			menuController.setCallback(null);
			ViewUtils.setPanelVisible((LinearLayout) findViewById(2131297248), false);
			Intent intent = new Intent(this, actOption.class);
			intent.addFlags(AppController.getActivityFlags());
			startActivity(intent);
		} catch (Exception ignored) {}
	}

	public void btnOptionViewClick(View view) {
		hideMenus(false, false);
		showViewOptions();
	}

	public void btnQuickMenu_AutoScrollClick(View view) {
		// Returns without doing anything while no viewer is loaded, so the button is inert before
		// a file opens. A running TTS session is stopped before the toggle, so speech and auto
		// scroll are not both active.
		if (getCurrentViewer() == null) {
			return;
		}
		if (ttsController.isSpeaking()) {
			sendCommand(AppMessage.TTS_SPEAK_STOP);
		}
		// Acts as a toggle: isAutoScrolling is false while paused or with no timer, so a paused
		// scroll is restarted rather than stopped.
		if (isAutoScrolling()) {
			stopAutoScroll();
		} else {
			startAutoScroll();
		}
	}

	public void btnQuickMenu_AutoScroll_OptionClick(View view) {
		try {
			new ReaderSettingsDialog(actViewImage.this, R.string.autoscroll_option_menu, false, new ReaderSettingsDialog.OptionListener() {
				@Override
				public boolean onIntervalChanged(int value) {
					try {
						// A running scroll is restarted so the new interval takes effect; a
						// stopped scroll stays stopped.
						if(actViewImage.this.isAutoScrolling()) actViewImage.this.startAutoScroll();
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public boolean onSpeedChanged(int value) {
					try {
						actViewImage.getViewer(actViewImage.this).setAutoScrollSpeed(value);
						if(actViewImage.this.isAutoScrolling()) actViewImage.this.startAutoScroll();
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public boolean onTypeChanged(AutoScrollType value) {
					// The running state is captured before stopAutoScroll, because afterwards
					// isAutoScrolling would always read false and the scroll could not be resumed.
					boolean isAuto = actViewImage.this.isAutoScrolling();
					try {
						// The scroll is stopped before the type changes, so the new type is never
						// applied to a running timer.
						actViewImage.this.stopAutoScroll();
						actViewImage.getViewer(actViewImage.this).setAutoScrollType(value);
					} catch (Exception ignored) {}
					if(isAuto) actViewImage.this.startAutoScroll();
					try{
						// Outside webtoon layouts only the PAGE type is accepted without a notice;
						// any other type shows an info message.
						if(!actViewImage.getPageViewMode(actViewImage.this, actViewImage.getBookPath(actViewImage.this)).isWebToon() && value != AutoScrollType.PAGE) {
							MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.ERROR, R.string.AUTO_SCROLL_TYPE_INFO, false);
						}
					} catch(Exception ignored) {}
					return false;
				}

				@Override
				public void onMediaButtonOptionChanged() {
					try {
						TtsManager.setActivated(MyApp.controller.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.controller.isBtResumeDisabled());
					} catch (Exception ignored) {}
				}
				@Override
				public boolean onVisibilityChanged(boolean value) {
					// Showing the option panel marks auto scroll active only when a viewer exists
					// and a scroll is running; hiding it always clears the flag.
					if (value) actViewImage.setAutoScrollActive(actViewImage.this, actViewImage.getViewer(actViewImage.this) != null && actViewImage.this.isAutoScrolling());
					else actViewImage.setAutoScrollActive(actViewImage.this, false);
					return true;
				}
				@Override
				public void onShow() {}
				@Override
				public void onMediaSessionChanged() {
					MediaSessionHelper.registerSession(actViewImage.this, actViewImage.getViewerConfig(actViewImage.this), MyApp.controller.isBtUsed(), actViewImage.getListener(actViewImage.this));
				}
			}).show();
		} catch(Exception ignored) {}
	}

	public void btnQuickMenu_TTSClick(View view) {
		toggleTts(MyApp.controller.isTtsAutoStart());
	}

	public void btnQuickMenu_TTS_OptionClick(View view) {
		try {
			// The engine name is captured before the dialog opens, so onDismiss can tell whether a
			// different engine was picked.
			String previousEngine = TtsManager.engineName;
			new VoiceSettingsDialog(this, false, new VoiceSettingsDialog.Listener() {
				private void restartIfChanged(boolean changed) {
					if (changed) {
						actViewImage.restartTts(actViewImage.this, false);
					}
				}

				@Override
				public IntentLauncher getIntentLauncher() {
					return actViewImage.getIntentLauncher(actViewImage.this);
				}

				@Override
				public boolean isSpeaking() {
					try {
						return actViewImage.getTtsController(actViewImage.this).isSpeaking();
					} catch (Exception ignored) {
						return false;
					}
				}

				@Override
				public void onMediaButtonOptionChanged() {
					try {
						TtsManager.setActivated(MyApp.controller.isBtPlayDisabled());
						TtsManager.setSuspended(MyApp.controller.isBtResumeDisabled());
					} catch (Exception ignored) {}
				}

				@Override
				public void onShow(VoiceSettingsDialog dialog) {}

				@Override
				public void onMediaSessionEnabled() {
					actViewImage.mediaSessionEnabled = true;
					MediaSessionHelper.registerSession(actViewImage.this, actViewImage.getViewerConfig(actViewImage.this), MyApp.controller.isBtUsed(), actViewImage.getListener(actViewImage.this));
					// Setting started to false lets the phone call monitor register again with the
					// new media session.
					PhoneCallMonitor.started = false;
				}

				@Override
				public boolean onSaveOptions(VoiceSettingsDialog dialog, boolean changed) {
					try {
						actViewImage.saveTtsOptions(actViewImage.this);
					} catch (Exception ignored) {}
					return super.onSaveOptions(dialog, changed);
				}

				@Override
				public void onLanguageChanged(String language) {
					try {
						// An empty stored locale is replaced with the default and saved before the
						// engine is reinitialised with it.
						if (MyApp.controller.getTtsLocale().isEmpty()) {
							AppController controller = MyApp.controller;
							controller.setTtsLocale(controller.getDefaultTtsLocale());
							MyApp.controller.saveSettings(actViewImage.this.getBaseContext());
						}
						// Reinitialisation happens only when a TTS manager exists and the
						// controller is ready; otherwise the new language is only stored.
						if (TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)) != null && actViewImage.getTtsController(actViewImage.this).isReady()) {
							TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)).setEngine(TtsEngines.getDefault(actViewImage.this.getBaseContext()));
							try {
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this))
										.init(TtsEngines.getDefault(actViewImage.this.getBaseContext()), MyApp.controller.getTtsLocale(), false);
							} catch (Exception ignored) {}
							try {
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)).setSpeechRate(MyApp.controller.getTtsSpeed());
								TtsController.getTtsManager(actViewImage.getTtsController(actViewImage.this)).setPitch(MyApp.controller.getTtsPitch());
							} catch (Exception ignored) {}
							actViewImage.getTtsController(actViewImage.this).applySettings();
							// Speech restarts after a 200 ms delay, giving the reinitialised
							// engine time before it is asked to speak.
							actViewImage.this.sendCommandDelayed(AppMessage.TTS_SPEAK_START, 200);
						}
					} catch (Exception ignored) {}
				}

				@Override
				public boolean onPanelToggled(VoiceSettingsDialog dialog, boolean shown) {
					try {
						// While the panel is open playback is paused and the panel refreshed;
						// closing it brings back the TTS controls.
						if (shown) {
							actViewImage.pauseTtsPlayback(actViewImage.this);
							actViewImage.updateTtsPanel(actViewImage.this);
						} else {
							actViewImage.this.showTtsControls();
						}
					} catch (Exception ignored) {}
					return super.onPanelToggled(dialog, shown);
				}

				@Override
				public boolean onSpeedChanged(int value) {
					try {
						actViewImage.getTtsController(actViewImage.this).setSpeed(value);
					} catch (Exception ignored) {}
					return false;
				}

				@Override
				public void onMediaSessionDisabled() {
					actViewImage.mediaSessionEnabled = false;
				}

				@Override
				public boolean onPitchChanged(int value) {
					try {
						actViewImage.getTtsController(actViewImage.this).setPitch(value);
					} catch (Exception ignored) {}
					return false;
				}

				@Override
				public void onDismiss(VoiceSettingsDialog dialog, boolean changed) {
					try {
						actViewImage.onTtsDialogClosed(actViewImage.this);
						Runnable runnable = () -> restartIfChanged(changed);
						// A different TTS engine was picked in the dialog
						if (!previousEngine.isEmpty() && !TtsManager.engineName.isEmpty() && !previousEngine.equalsIgnoreCase(TtsManager.engineName)) {
							// The restart is deferred until the user confirms the engine change;
							// otherwise it runs at once.
							MyApp.controller.confirmEngineChange(actViewImage.this, runnable);
						} else {
							runnable.run();
						}
					} catch (Exception ignored) {}
				}

				@Override
				public boolean onTextColorChanged(String color) {
					try {
						actViewImage.getViewer(actViewImage.this).setTTS_TextColor(color);
						actViewImage.getViewer(actViewImage.this).redraw();
					} catch (Exception ignored) {}
					return super.onTextColorChanged(color);
				}

				@Override
				public void onSpeechOptionChanged(SpeechOption option) {
					super.onSpeechOptionChanged(option);
					TtsManager.applyOption(option);
				}
			}).show();
		} catch (Exception ignored) {}
	}

	public void btnQuickMenu_TTS_PauseClick(View view) {
		pauseTts();
	}

	public void btnShortcutClick(View view) {
		try {
			if (getCurrentViewer() != null) {
				if (Build.VERSION.SDK_INT >= 26) {
					BookEntry book = BookEntry.parse(getCurrentPath());
					if (book == null) {
						return;
					}
					MyApp.controller.requestPinShortcut(this, ShortcutBuilder.create(this, book.getPath()));
				} else {
					MessageDispatcher.showLevelResource(getBaseContext(), LogLevel.ERROR, 2131821634);
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * direction true takes the footer of the current webtoon item as the folder, false takes its
	 * subtitle; outside webtoon mode the viewer handles the move.
	 */
	public void openAdjacentFile(boolean direction) {
		try {
			if (webtoonMode) {
				if (webtoonAdapter == null) {
					return;
				}
				final boolean confirmOpen = MyApp.controller.isConfirmOpen();
				String down = webtoonAdapter.getCurrentSubtitle();

				String folderPath = direction ? webtoonAdapter.getCurrentFooter() : down;
				String path = "";
				BookEntry book = openFile(folderPath, direction);
				if (book != null) {
					path = book.toString();
				}

				// A file found locally is opened at once, through a selection prompt when
				// confirm-open is on; otherwise the cache is cleared and the controller searches
				// for the target.
				if (!path.isEmpty()) {
					if (confirmOpen) {
						postCommandWithArgs(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, path);
					} else {
						postCommandWithArgs(AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, path);
					}
				} else {
					try {
						webtoonAdapter.adapter.clearCache();
						webtoonAdapter.adapter.invalidate();
					} catch (Exception ignored) {
					}
					MyApp.controller.openTarget(actViewImage.this, direction, folderPath, MyApp.controller.isShuffleView(), new FileOps.ResultListener() {
						@Override
						public void onResult(String value) {
							try {
								if (!value.isEmpty()) {
									if (confirmOpen) {
										actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, new String[]{value});
									} else {
										actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START, new String[]{value});
									}
								} else {
									// An empty result shows a failure message; direction false
									// reports no next file and true reports no previous file.
									if (!direction) {
										MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.SYSTEM, R.string.FILE_OPEN_NEXTFILE_FAIL, false);
									} else {
										MessageDispatcher.showLevelResourceFlagged(actViewImage.this.getApplicationContext(), LogLevel.SYSTEM, R.string.FILE_OPEN_PREFILE_FAIL, false);
									}
								}
							} catch (Exception ignored) {
							}
						}
					});
				}
			} else {
				if (getCurrentViewer() == null) {
					return;
				}
				getCurrentViewer().openAdjacentFile(direction);
			}
		} catch(Exception ignored) {}
	}

	public void navigateAdjacentFile(boolean direction) {
		try {
			// With FileNext set to NONE, moving to an adjacent file is switched off entirely.
			if (MyApp.controller.getFileNext() == FileNext.NONE) {
				return;
			}
			openAdjacentFile(direction);
		} catch(Exception ignored) {}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// direction is reset on every key-down; backKeyPressed records whether the key is
		// KEYCODE_BACK (4).
		if (event.getAction() == 0) {
			direction = KeyAction.NONE;
		}
		if (event.getAction() == 0) {
			backKeyPressed = event.getKeyCode() == 4;
			direction = KeyAction.NONE;
		}
		return super.dispatchKeyEvent(event);
	}

	public void openRelatedFile(boolean forward) {
		try {
			// The webtoon cache is cleared first; when no webtoon adapter exists the exception is
			// swallowed and the related file is still looked up.
			webtoonAdapter.adapter.clearCache();
			webtoonAdapter.adapter.invalidate();
		} catch (Exception ignored) {}
		try {
			String path = getCurrentPath();
			AppController controller = MyApp.controller;
			controller.openRelatedTarget(this, forward, path, controller.isShuffleView(), new FileOps.ResultListener() {
				@Override
				public void onResult(String value) {
					try {
						// An empty result means no related file, and nothing is opened.
						if (!value.isEmpty()) {
							actViewImage.dispatchCommandWithArgs(actViewImage.this, AppMessage.WM_FILE_OPEN_REQ_TOON_MODE_START,
									new String[]{value});
						}
					} catch (Exception ignored) {}
				}
			});
		} catch (Exception ignored) {}
	}

	public void applyDisplayOptions() {
		try {
			int margin = MyApp.controller.getMarginWidth();
			int right = MyApp.controller.getMarginWidth();
			int top = MyApp.controller.getMarginTop();
			int bottom = MyApp.controller.getBottomMargin();
			// right is already read from the margin width, so both horizontal paddings are always
			// equal whether or not this flag is set.
			if (MyApp.controller.isMarginWidthSame()) right = margin;
			ViewUtils.applyPadding(bottomBar, margin, top, right, bottom);

			// In webtoon mode any pending update is flushed so the list picks up the new padding.
			if (webtoonMode) {
				webtoonAdapter.flushPendingUpdate();
			}
		} catch (Exception ignored) {
		}
	}

	public void addBookmark(boolean direct) {
		try {
			BookmarkAdder.show(this, getCurrentPath(), getCurrentPage(), getPageCount(), "", new AddBookmarkDialog.Listener() {
				@Override
				public void onAdded(AddBookmarkDialog dialog, String name) {
					actViewImage.refreshBookmarks(actViewImage.this, true);
					BookmarkAdder.dismiss();
				}
			}, direct);
		} catch (Exception ignored) {}
	}

	/**
	 * True only while a timer exists and the scroll is not paused; a paused scroll with a live
	 * timer counts as not scrolling.
	 */
	public boolean isAutoScrolling() {
		return !autoScrollPaused && autoScrollTimer != null;
	}

	public boolean showLongPressMenu(View view) {
		try {
			new LongPressDialog(this).show();
		} catch (Exception ignored) {}
		return true;
	}

	/**
	 * Without a webtoon view no size is known, so every tap maps to PageAction.NONE.
	 */
	protected PageAction getTouchAction(ColorMode region, TapType type, MotionEvent event) {
		return webtoonView != null ? MyApp.controller.handleTouch(region, type, webtoonView.getWidth(), webtoonView.getHeight(), event) : PageAction.NONE;
	}

	/**
	 * The touch zones split the view into fifths: for a 1000 px high view, top is y < 400 and
	 * bottom is y > 600, leaving 400–600 as a middle band. Left and right use the same split on
	 * the width.
	 */
	protected boolean isTouchInBottomArea(MotionEvent event) {
		return webtoonView != null && event.getY() > webtoonView.getHeight() * 3f / 5f;
	}

	protected boolean isTouchInLeftArea(MotionEvent event) {
		return webtoonView != null && event.getX() < webtoonView.getWidth() * 2f / 5f;
	}

	protected boolean isTouchInRightArea(MotionEvent event) {
		return webtoonView != null && event.getX() > webtoonView.getWidth() * 3f / 5f;
	}

	/**
	 * Starting goes through setAutoScrolling(false); the same entry point also serves to restart
	 * with new interval or speed values.
	 */
	public void startAutoScroll() {
		setAutoScrolling(false);
	}

	protected boolean isTouchInTopArea(MotionEvent event) {
		return webtoonView != null && event.getY() < webtoonView.getHeight() * 2f / 5f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// The cache manager gets the result first, then the sync manager; only a result
			// neither handles reaches the default handling.
			if (FileOps.getCacheManager().handleActivityResult(this, requestCode, resultCode, intent)) {
				return;
			}
			try {
				if (SyncManager.handleActivityResult(this, requestCode, resultCode, intent)) {
					return;
				}
			} catch (Exception ignored) {}
			super.onActivityResult(requestCode, resultCode, intent);
		} catch (Exception ignored) {}
	}

	public void onBookmarkDel(View view) {
		bookmarkManager.showDeleteDialog(this);
	}

	public void onBookmark_AddClick(View view) {
		addBookmark(MyApp.controller.isBookmarkAddDirect());
	}

	public void onBookmark_ListClick(View view) {
		try {
			new BookmarkListDialog(actViewImage.this, getCurrentPath(), new BaseListDialog.Listener() {
				@Override
				public void onClose() {
					actViewImage.applyPageName(actViewImage.this, actViewImage.getBookPath(actViewImage.this));
				}

				@Override
				public boolean onSelect(String value) {
					try {
						// skipNext is cleared before the selection is checked, so an empty or
						// failed selection leaves it false. It is set to true only just before the
						// bookmarked file opens.
						SyncManager.skipNext = false;
						actViewImage.applyPageName(actViewImage.this, actViewImage.getBookPath(actViewImage.this));
						if(value.isEmpty()) return false;
						String bookPath = MyApp.controller.resolveFilePath(actViewImage.this.getBaseContext(), value);
						String pending = actViewImage.getBookPath(actViewImage.this);
						// The current path is stored as pending before the bookmarked file opens,
						// so it is still known after the switch.
						actViewImage.setPendingPath(actViewImage.this, pending);
						SyncManager.skipNext = true;
						CacheManager cacheManager = FileOps.getCacheManager();
						cacheManager.openFile(actViewImage.this, actViewImage.getHandler(actViewImage.this), new CacheManager.TaskListener() {
						}, bookPath, FileKind.AUTO, true);
						return true;
					} catch (Exception ignored) {}
					return false;
				}
			}).show();
		} catch (Exception ignored) {}
	}

	public void onChange_TwoPageCur(View view) {
		try {
			// Split mode only applies to the page viewer, never to webtoon mode.
			if(webtoonMode || this.getCurrentViewer() == null) return;
			this.getCurrentViewer().setUserSplitMode(!this.getCurrentViewer().isUserSplitMode());
			String text = ViewUtils.getStringResource(actViewImage.this, R.string.Main_LINE_V_MODE_CHAR);
			if(getCurrentViewer().isUserSplitMode()) text += " \u21d2 ON";
			else text += " \u21d2 OFF";
			MessageDispatcher.showLevelTextFlagged(actViewImage.this, LogLevel.SYSTEM, text, false);
			this.getCurrentViewer().redraw();
		} catch(Exception ignored) {}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// A finishing activity, or one the controller says to skip, ignores the change, so nothing
		// is rebuilt for a closing screen.
		if (isFinishing()) {
			return;
		}
		if (MyApp.controller.shouldIgnoreConfigChange(this)) {
			return;
		}
		try {
			applyTheme();
			MyApp.controller.applyScreenSettings(this);
			DisplayHelper.update(this);
			MyApp.controller.applyLocale(this);
			updateLayout();
			updateToolbars();
			try {
				WebtoonViewController controller = webtoonAdapter;
				if (controller != null) {
					controller.refreshLayout();
				}
			} catch (Exception ignored) {}
			if (getCurrentViewer() != null) {
				updateStatusBar();
				int previousOrientation = lastOrientation;
				int orientation = configuration.orientation;
				// Orientation-dependent work runs only when the orientation really changed; other
				// configuration changes refresh only the layout and bars.
				if (previousOrientation != orientation) {
					lastOrientation = orientation;
					saveOrientationState();
					getCurrentViewer().onScreenSizeChanged(configuration.screenWidthDp, configuration.screenHeightDp);
					String path = getCurrentPath();
					BookEntry book = BookEntry.parse(path);
					PageViewMode mode = getFileViewMode(path);
					// Two-page display counts only for archive files; any other book type is
					// treated as single page here.
					boolean twoPageShown = book != null && FileType.isArchive(book.getPath()) && getCurrentViewer().isTwoPageShown();
					// Reopen the file so the page layout follows the new orientation
					if (mode == PageViewMode.AUTO_TWO_PAGE) {
						// skipNextReopen suppresses exactly one reopen and is then cleared, so the
						// next rotation reopens the file again.
						if (!skipNextReopen) {
							if (!path.isEmpty()) {
								reopenFile(path, false);
							}
						} else {
							skipNextReopen = false;
						}
					} else if (mode.isWebToon()) {
						if (webtoonMode && webtoonAdapter != null) {
							// A live webtoon list is refreshed after 500 ms instead of being
							// reopened; without an adapter the viewer reloads its images in both
							// directions.
							postCommandDelayed(AppMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
						} else {
							getCurrentViewer().reloadImages(true);
							getCurrentViewer().reloadImages(false);
						}
					} else if (mode == PageViewMode.AUTO && MyApp.controller.getPageColumns() > 1) {
						// In AUTO with more than one column, the skip flag is honoured only when
						// two pages are not shown; with two pages shown the file is always
						// reopened.
						if (skipNextReopen && !twoPageShown) {
							skipNextReopen = false;
						} else if (!path.isEmpty()) {
							reopenFile(path, false);
						}
					} else if (skipNextReopen && !twoPageShown) {
						skipNextReopen = false;
					} else if (!path.isEmpty()) {
						reopenFile(path, false);
					}
				}
			}
		} catch (Exception ignored) {}
	}
}
