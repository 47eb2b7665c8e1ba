package com.alvario.easyview;
import app.reader.options.ViewMode;
import app.reader.options.KeyAction;

import page.PageModel;
import app.settings.TextViewSettingsPage;
import app.settings.FileListPageView;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.FileSaveDialog;
import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.dialog.ItemEditDialog;
import com.alvario.easyview.dialog.EntryEditDialog;
import com.alvario.easyview.dialog.BookmarkListDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.ezview.NoteStore;
import com.alvario.easyview.service.ttsService;
import java.util.List;
import java.util.Timer;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.tts.TtsManager;
import app.remote.ActivityTracker;
import app.remote.IntentLauncher;
import util.ScreenUtils;
import app.remote.ViewUtils;

import app.viewer.PreviewCache;
import app.viewer.NavHistory;
import app.viewer.AppController;
import app.viewer.MessageDispatcher;
import app.viewer.MediaSessionHelper;
import app.viewer.PendingValueHolder;
import app.viewer.SyncManager;
import app.viewer.AdManager;
import app.viewer.BookmarkManager;
import app.viewer.PagePreloader;
import viewer.PageInfo;
import app.viewer.OneShotFlags;
import app.viewer.FileOps;
import app.viewer.FileSetup;
import app.viewer.ThemeHelper;

import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;

import app.dropbox.FileTaskManager;

import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import html.HtmlRenderer;
import font.FontHelper;
import app.decode.ThumbnailUtil;

public class actViewText extends AppCompatActivity {
	private final int initialContentOffset;

	private ImageView brightnessIcon;
	private final AdManager pageStore;
	private PowerManager.WakeLock wakeLock2;
	private final PowerManager.WakeLock wakeLock;
	public static int instanceCount;
	private final boolean keepScreenOn;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate resets the static TTS and auto-scroll state before settings load, because these
		// statics outlive a single activity instance.
		ActivityTracker.markCreated();
		// Counts live instances of this activity. onDestroy decrements it and clamps it at zero,
		// so an unmatched destroy never leaves it negative.
		instanceCount++;
		ActivityTracker.onEnd(this);
		
		lastActivityTime = 0L;
		ttsAutoResume = true;
		autoScroll = false;
		TtsManager.skipCheck = false;
	
		// These flags are set first, inside their own try block, so a failure here cannot stop the
		// activity from being created.
		try {
			MyApp.appController.startupDone = true;
			actMain.needsRefresh = true;
		} catch (Exception ignored) {
		}
		
		// Controller setup and the switch to text view mode run inside one try block, so a failure
		// leaves the layout steps below still able to run.
		try {
			AppController.initApp(this);
			MyApp.appController.initApp(this);
			MyApp.appController.reloadSettings(this);
			FileOps.setViewMode(ViewMode.TEXT, this);
		} catch (Exception ignored) {
		}
		// Keep-screen-on is only requested here when the main view is not also viewing.
		setKeepScreenOn(!ActivityTracker.isMainViewing());
		MyApp.appController.keepScreenOn(this);
		setContentView(R.layout.acttexteditor);
		// The wake lock is fetched only once, so an existing lock is never replaced.
		if (wakeLock2 == null) wakeLock2 = MyApp.appController.getWakeLock(this);
		rootView = (ViewGroup) findViewById(R.id.layTextViewRoot);
		try {
			rootView.setKeepScreenOn(true);
			// 128 is passed as a raw visibility flag value. A failure here is swallowed, so the
			// rest of the screen setup still runs.
			rootView.setSystemUiVisibility(128);
		} catch (Exception ignored) {
		}
		MyApp.appController.updateScreen(this, rootView, true);
		ScreenUtils.applyFullscreen(this);

		MyApp.appController.onResumeHook(this);
		MyApp.appController.onFullscreenChanged(this, false);
		
		MyApp.appController.updateBatteryView(this, null);
		
		initLayout();
		FileSetup.init(this);
		FontHelper.applyToActivity(this);
		ThumbnailUtil.clearCache();
		MyApp.appController.applyViewFlags(this);
		
		initViews();
		
		initTTS();
		initHandler();
		initLineSpace();
		initBrightness();
		initMasks();
		initContentMasks();

		// This runs the close handler with a null view so that the view-options panel starts in
		// its closed state.
		onViewOptionCloseClick(null);
		attachPageNavigator();

		SyncManager.resetLastSync();
		MyApp.appController.resetPending();
		MyApp.appController.resetFlags();
		PreviewCache.init();
		PagePreloader.cancelAll();
		
		// 一時的なファイル再生位置をリセット

		MyApp.appController.clearTempTtsPrefs(getBaseContext());
		// -1 means no TTS position is selected. It is set after the temporary TTS prefs are
		// cleared and before reloadTTS().
		ttsController.currentIndex = -1;
		MyApp.appController.clearOldTtsPosition(getBaseContext());
		initVolumeKeyListener();
		reloadTTS();
		saveToPage();
		// The result is CANCELED by default. Only a path that sets another result later changes
		// what the caller receives.
		setResult(RESULT_CANCELED);

		// If the controller does not allow viewing, a close-with-error message is posted with a
		// 100 argument and no file is loaded.
		if (!MyApp.appController.isAllowed()) {
			postMessage(AppMessage.WM_VIEW_CLOSE_ERROR, 100);
			return;
		}

		// 保存状態から前回のファイルを復元
		String sState = "";
		// On a restart, the last file is read from the saved state. The branch below only runs
		// when that stored value is empty. In that case, a non-empty backup text replaces it when
		// pickNewer returns a result.
		if (savedInstanceState != null) {
			try {
				sState = savedInstanceState.getString("LAST_FILE", "");
				if (sState != null && sState.isEmpty()) {
					String newFile = MyApp.appController.pickNewer(getBaseContext(), sState);
					if (newFile != null) {
						String backupText = MyApp.appController.getBackupText(this);
						if (!backupText.isEmpty()) {
							sState = backupText;
						}
					}
					getTextViewer().ttsStart = savedInstanceState.getBoolean("TTS_START");
				}
			} catch (Exception ignored) {
			}
		} else MyApp.appController.clearTempTtsPrefs(this);
		
		try {
			// getString can still give null if the key holds a null, so sState is normalised to ""
			// before the isEmpty checks.
			if (sState == null) sState = "";
			// getAction() is not null-checked. A null action throws, and the surrounding catch
			// then skips the TTS_START handling.
			if (getIntent() != null && getIntent().getAction().contains("TTS_START")) {
				// For a TTS_START launch with no restored file, the last cached book text is used.
				// TTS autostart is only set when some text was found.
				if (sState.isEmpty()) sState = MyApp.appController.getLastCachedBookText(getBaseContext());
				if (!sState.isEmpty()) {
					getTextViewer().ttsStart = true;
				}
			}
		} catch (Exception ignored) {
		}
		
		// On a successful parse, onLoaded clears the last book and pending state, posts the
		// close-error message, and then requests an automatic threaded open of the path. If the
		// parse returns null, nothing happens. Any exception falls through to onFailed.
		FileOps.LoadCallback callback = new FileOps.LoadCallback() {
			@Override
			public void onLoaded(String path, boolean retry) {
				try {
					BookEntry parsed = BookEntry.parse(path);
					if (parsed != null) {
						MyApp.appController.clearLastBook(getBaseContext());

						MyApp.appController.resetPending();
						MyApp.appController.postToHandler(AppMessage.WM_VIEW_CLOSE_ERROR.getValue(), new String[0]);
						
						actViewText.dispatchAction(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
					}
				} catch (Exception ignored) {
					onFailed();
				}
			}

			@Override
			public void onFailed() {
				// No close request is sent while the activity is already closing.
				if (actViewText.isClosing(actViewText.this)) return;
				actViewText.dispatchRequest(actViewText.this, AppMessage.WM_VIEW_CLOSE_ERROR, new String[0]);
			}
		};
		// A non-empty restored path is loaded directly. Otherwise the path is taken from the
		// launching intent.
		if (sState != null && !sState.isEmpty()) callback.onLoaded(sState, false);
		else FileOps.openIntentResolved(this, getUiHandler(), callback);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are ignored while finishing, or when the controller says to skip
		// them. Otherwise settings, flags, navigator and layout are re-applied in that order.
		if (isFinishing()) return;
		if (MyApp.appController.shouldSkipConfigChange(this)) return;

		try {
			isSearchActive();
			MyApp.appController.reloadSettings(this);
			PendingValueHolder.initBase(getBaseContext());
			MyApp.appController.refreshAppFlags(this);
			attachPageNavigator();
			reapplyLayout();
			bindServicesIfTts();
		} catch (Exception ignored) {
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// The counter is clamped at zero so that an extra destroy call cannot make it
			// negative.
			if (--instanceCount < 0) instanceCount = 0;
			ActivityTracker.onEnd(this);
			MyApp.appController.startupDone = true;
			actMain.needsRefresh = true;
			cleanUpOnFinish();
		} finally {
			// Done in finally so that the view mode change and super.onDestroy() still run even if
			// cleanup throws.
			FileOps.onViewModeChanged(ViewMode.TEXT);
			super.onDestroy();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// On every key-down, isAutoScroll records whether the key was BACK, and the mouse
			// action is reset.
			isAutoScroll = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
			mouseAction = KeyAction.NONE;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// A hover enter or exit that follows a BACK key-down clears the flag and loads the
		// right-mouse-button action instead.
		if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
			if (isAutoScroll) {
				isAutoScroll = false;
				mouseAction = MyApp.appController.loadRightMouseButton();
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Key events go first to the text viewer, then to handleKeyDown, then to the media
			// session. Volume keys come last.
			isSeeking = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (getTextViewer() != null) getTextViewer().onKeyDownEvent(keyCode, event);
			}
			if (handleKeyDown(keyCode, event)) {
				return true;
			}
			if (MediaSessionHelper.handleKeyEvent(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Volume keys are only remapped while TTS is inactive and a non-NONE action is
				// configured. A mapped key is consumed even when allowAction refuses it, so the
				// system volume does not change.
				if (!ttsController.isActive()) {
					ReaderAction action = MyApp.appController.getKeyVolumeUp();
					if (action != ReaderAction.NONE) {
						try {
							if (getTextViewer() != null) getTextViewer().keyStarted = MediaSessionHelper.started;
						} catch (Exception ignored) {
						}
						if (MediaSessionHelper.allowAction(true)) {
							dispatchVolumeKey(action, MediaAction.VOLUME_UP, true);
						}
						return true;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!ttsController.isActive()) {
					ReaderAction action = MyApp.appController.loadVolumeDownKey();
					if (action != ReaderAction.NONE) {
						try {
							if (getTextViewer() != null) getTextViewer().keyStarted = MediaSessionHelper.started;
						} catch (Exception ignored) {
						}
						if (MediaSessionHelper.allowAction(true)) {
							dispatchVolumeKey(action, MediaAction.VOLUME_DOWN, true);
						}
						return true;
					}
				}
			}
		} catch (Exception ignored) {
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Each handler returns true when it took the result, which stops the result from
			// reaching the next handler or super.
			if (FileOps.getTaskManager().onActivityResult(this, requestCode, resultCode, data)) return;
			try {
				if (SyncManager.onActivityResult(this, requestCode, resultCode, data)) return;
			} catch (Exception ignored) {
			}
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ignored) {
		}
	}

	/************************
	 * ヘッダーバーのファイルメニュー関連
	 *************************/

	public void onFileListClick(View v) {
		showJumpDialog(false);
	}
	public void onFolderListClick(View v) {
		showJumpDialog(true);
	}

	public void onFileConvert(View v) {
		try {
			if (getTextViewer() == null) return;
			getTextViewer().convertFile(currentFilePath());
		} catch (Exception e) {
		}
	}
	
	public void onFileMenu_Close(View v) {
		setHeaderVisible(false);
	}

	public void onFileMenu_ReadDone(View v) {
		if (getTextViewer() == null) return;
		try {
			MyApp.appController.confirmRemoveFile(this, getUiHandler(), currentFilePath());
		} catch (Exception e) {
		}
	}

	public void onFileMenu_DeleteOpenNext(View v) {
		if (getTextViewer() == null) return;
		try {
			MyApp.appController.confirmDeleteFile(this, getUiHandler(), currentFilePath());
		} catch (Exception e) {
		}
	}

	public void onFileSave(View v) {
		try {
			if (getTextViewer() == null) return;
			
			BookEntry parsed = BookEntry.parse(currentFilePath());
			if (parsed == null) return;
			
			// Only the first segment of the parsed path is saved, and only when it has a text file
			// name.
			String filePath = parsed.getFirstSegment();
			if (!FileType.isTxtName(filePath)) return;
			
			String sParent = ViewUtils.getParentDir(filePath);
			String fname = ViewUtils.getFileName(filePath);

			FileSaveDialog.Callback callback = new FileSaveDialog.Callback() {
				@Override
				public boolean onResult(FileSaveDialog window, boolean bOverwrite) {
					actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);

					Runnable task = new Runnable() {
						@Override
						public void run() {
							boolean bSaveOver = false;
							try {
								String sFilePrefix = ViewUtils.getStringById(getBaseContext(), R.string.msgModified);
								// By default the save goes next to the original file, with the
								// modified-message prefix added. For example, a.txt becomes
								// <prefix>_a.txt. When overwriting, the original name is kept.
								String sNewFileName = sFilePrefix + "_" + fname;
								
								if (bOverwrite) sNewFileName = fname;
								String sFullPath = ViewUtils.combinePath(sParent, sNewFileName);

								TextBuilder chars = actViewText.getEzViewText(actViewText.this).textBuilder;
								// The write runs on the background task. The modified flag is
								// cleared and the view refreshed only on success, and the refresh
								// is done on the UI thread.
								bSaveOver = SafFileUtils.writeCharsToFile(getBaseContext(), sFullPath, chars.chars, chars.size());
								if (bSaveOver) {
									actViewText.getEzViewText(actViewText.this).setModified(false);
									ThreadUtils.runOnUi(actViewText.this,
											new Runnable() {
												@Override
												public void run() {
													try {
														actViewText.refreshAfterSave(actViewText.this);
													} catch (Exception ignored) {
													}
												}
											});
								}
							} catch (Exception ignored) {
								
							} finally {
								// In finally, so the progress dialog always closes and exactly one
								// success or failure message is shown.
								actViewText.dispatchRequest(actViewText.this, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
								if (bSaveOver)
									MessageDispatcher
											.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msgEntryFileSave);
								else
									MessageDispatcher
											.showLevelResource(getBaseContext(), LogLevel.SYSTEM, R.string.msgEntryFileFailedToSave);
							}
						}
					};
					actViewText.getBackgroundTask(actViewText.this).execute(task);
					return super.onResult(window, bOverwrite);
				}
			};
			new FileSaveDialog(this, filePath, callback).dismissDialog();
		} catch (Exception e) {
		}
	}

	/***********************
	 * リンクメニュー
	 **********************/
	public void onGoLinkPrev(View v) {
		attachPageNavigator();
		appSettings.goBack(this);
	}
	public void onGoLinkNext(View v) {
		attachPageNavigator();
		appSettings.goForward(this);
	}
	public void onHideLinkMenu(View v) {
		attachPageNavigator();
		appSettings.resetHistory(this);
	}

	/***********************
	 * ブックマークメニュー
	 **********************/
	public void onBookmark_AddClick(View v) {
		addBookmark(MyApp.appController.isBookmarkAddDirect());
	}

	public void onBookmark_ListClick(View v) {
		try {
			new BookmarkListDialog(this, currentFilePath(),
					new ListDialog.Callback() {
						@Override
						public boolean onItemSelected(String sKey) {
							try {
								SyncManager.bBackColorChanged = false;
								actViewText.setTitle(actViewText.this, actViewText.getFilePath(actViewText.this));
								// The title is reset before the empty-key check, so it is reset
								// even when nothing is opened.
								if (sKey.isEmpty()) return false;
								actViewText.getTtsController(actViewText.this).shutdown();
								actViewText.getNoteStore(actViewText.this).reset();
								String filePath = MyApp.appController.resolveFilePath(getBaseContext(), sKey);
								String orgFile = actViewText.getFilePath(actViewText.this);
								actViewText.displayText(actViewText.this, orgFile);
								SyncManager.bBackColorChanged = true;
								FileOps.getTaskManager().openFile(actViewText.this, actViewText.handlerOf(actViewText.this),
										new FileTaskManager.TaskListener() {
										}, filePath, FileKind.AUTO, true);
								return true;
							} catch (Exception e) {
							}
							return false;
						}

						@Override
						public void onReload() {
							actViewText.setTitle(actViewText.this, actViewText.getFilePath(actViewText.this));
						}
					}).show();
		} catch (Exception e) {
		}
	}

	public void onBookmarkDel(View v) {
		bookmarkManager.showDeleteDialog(this);
	}

	/***********************
	 * 履歴メニュー
	 **********************/
	public void onHistory_ListClick(View v) {
		try {
			new HistoryDialog(this, new ListDialog.Callback() {
				@Override
				public boolean onItemSelected(String sKey) {
					try {
						if (sKey.isEmpty()) return false;
						actViewText.getTtsController(actViewText.this).shutdown();
						actViewText.getNoteStore(actViewText.this).reset();

						FileOps.getTaskManager().openFile(actViewText.this,
								actViewText.handlerOf(actViewText.this), new FileTaskManager.TaskListener() {
								}, sKey, FileKind.AUTO, true);
						return true;
					} catch (Exception e) {
					}
					return false;
				}

				@Override
				public void onReload() {
				}
			}).show();
		} catch (Exception e) {
		}
	}

	/***********************
	 * ファイル一覧
	 **********************/

	public void onImageFileListClick(View v) {
		isSearchActive();
		showFileListDialog("");
	}

	public void showFileListDialog(String currentPath) {
		try {
			isSearchActive();
			final List fileArray = FileOps.getInstance().getBookList(getBaseContext());
			final KeyValueStore tempPath = FileOps.getInstance().getSettingsStore().getSnapshot();
			KeyValueStore tempDir = new KeyValueStore();
			// A copy of the settings snapshot is made so that the dialog callbacks read a fixed
			// map.
			for (int i = 0; i < tempPath.size(); i++) {
				tempDir.putString(tempPath.keyAt(i), tempPath.getValueAt(i));
			}
			boolean bPrefetchDone = false;
			if (getTextViewer() != null) bPrefetchDone = getTextViewer().setReadingMode(false);

			new ImageViewerDialog(this, bPrefetchDone, fileArray, currentPath, new ImageViewerDialog.Callback() {
				@Override
				public String resolvePath(String sValue) {
					String sPath = tempDir.getString(sValue);
					// Values with no mapping are used as their own path. If no display name is
					// found, the raw value is shown.
					if (sPath.isEmpty()) sPath = sValue;
					String sName;
					if (HtmlRenderer.isTag(sValue)) {
						sName = FileOps.getInstance().resolveDisplayName(getBaseContext(), sValue);
					} else {
						sName = FileOps.getInstance().getDisplayName(getBaseContext(), sPath);
					}
					if (sName == null || sName.isEmpty()) {
						sName = sValue;
					}
					return sName;
				}
					
				@Override
				public boolean shouldCloseOnDoubleTap(String path) {
					try {
						String content = FileOps.getInstance().getContent(getBaseContext(), path);
						if (content.isEmpty()) return false;
						BookEntry parsed = BookEntry.parse(actViewText.getFilePath(actViewText.this));
						if (parsed == null) return false;
						List files = parsed.getSegments();
						// The segments are saved to the recent list only when FileOps has not
						// already marked a recent open.
						if (!FileOps.getInstance().recentOpened) {
							FileOps.getInstance().saveRecent(getBaseContext(), files, content);
						}
						actViewText.dispatchRequest(actViewText.this, AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[]{parsed.toString()});
						return true;
					} catch (Exception ignored) {
					}
					return false;
				}
					
				@Override
				public void onDismissed() {
					// Auto-resume of TTS is off while the dialog is dismissed and back on when it
					// closes.
					actViewText.ttsAutoResume = false;
				}
				@Override
				public void onClose() {
					actViewText.ttsAutoResume = true;
				}
			}).dismissDialog();
		} catch (Exception e) {
		}
	}

	/***********************
	 * ルビ設定 ルビ生成
	 **********************/
	public void onFuriPopup_Gen(View v) {
		try {
			// This toggles ruby generation, then reloads the list and refreshes the settings page
			// so the change appears at once.
			boolean enabled = !MyApp.appController.isRubyGenerate();
			MyApp.appController.setRubyGenerate(enabled);
			MyApp.appController.loadList(getBaseContext());
			getSettingsListener().refresh();
		} catch (Exception ignored) {
		}
	}

	/***********************
	 * ルビ設定 辞書名編集
	 **********************/
	public void onFuriPopup_DicName(View v) {
		try {
			new EntryEditDialog(this, true, new EntryEditDialog.SaveListener() {
				@Override
				public boolean onResult(boolean bApply) {
					if (bApply) {
						try {
							if (actViewText.getEzViewText(actViewText.this) != null) {
								// Excluded words are cleared before the ruby data is reloaded, so
								// the reload picks up the edited dictionary.
								actViewText.getEzViewText(actViewText.this).clearExcluded();
								actViewText.getEzViewText(actViewText.this).reloadFuri();
							}
							actViewText.getPageViewer(actViewText.this).refresh();

						} catch (Exception ignored) {
						}
					}
					return super.onResult(bApply);
				}
			}).dismissDialog();
		} catch (Exception ignored) {
		}
	}

	/***********************
	 * ルビ設定 除外ワード編集
	 ***********************/
	public void onFuriPopup_DicExclude(View v) {
		try {
			new ItemEditDialog(this, true, new ItemEditDialog.CloseGuard() {
				@Override
				public boolean canClose(boolean bApply) {
					if (bApply) {
						try {
							if (actViewText.getEzViewText(actViewText.this) != null) {
								actViewText.getEzViewText(actViewText.this).clearExcluded();
								actViewText.getEzViewText(actViewText.this).reloadFuri();
							}
							actViewText.getPageViewer(actViewText.this).refresh();
						} catch (Exception ignored) {
						}
					}
					return super.canClose(bApply);
				}
			}).dismissDialog();
		} catch (Exception e) {
		}
	}

	/**************************
	 * ダイアログボタンイベント
	 *************************/
	public void btnTextFindType_AllClick(View v) {
		try {
			DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogCancel(dialog, which);
				}
			};
			DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDialogConfirm(dialog, which);
				}
			};
			final AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(this);
			builder.w(R.string.btnTextFind)
					.r(getTtsLabelRes(), onClickNegative)
					.k(getLayoutStyleId(), onClickPositive);

			ThemeHelper.showBuilderDialog(getBaseContext(), builder);
		} catch (Exception ignored) {
		}
	}

	/***********************
	 * 音声操作
	 **********************/
	public void ttsPlay() {
		try {
			ttsController.play(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public void ttsPause() {
		try {
			ttsController.pause(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public void onTtsPrevious() {
		try {
			ttsPrevious();
		} catch (Exception ignored) {
		}
	}

	public void ttsResume() {
		try {
			ttsController.resume(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public void ttsStop() {
		try {
			ttsController.stop(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public void ttsNext() {
		try {
			ttsController.next(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public void ttsPrevious() {
		try {
			ttsController.previous(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	private ViewGroup rootView;

	private static ttsService.TtsListener ttsCallback;
	private boolean closing;
	private long lastBackTapTime;
	private final ViewMode viewType = ViewMode.TEXT;
	public static long lastActivityTime;
	private final boolean readOnly;
	private PageModel pageModel;
	private final TextBuilder bookContent;

	private final TtsController ttsController;
	public static boolean ttsAutoResume = true;
	private final BackgroundTask dialogC;
	private final BackgroundTask bookmarkStore2;
	private final BackgroundTask dialogB;

	private boolean autoScroll;
	private final boolean autoScrollEnabled;

	private final ColorMode textKind = ColorMode.TEXT;

	private boolean isSeeking;
	private final int columnCount;
	private final OneShotFlags audioFocus;

	private int cursorPos;
	private int pageIndex;
	private FileListPageView bannerView;
	private TextViewSettingsPage.Listener pageListener;
	private final KeyValueStore fileStore;
	private LinearLayout buttonBar;
	private final IntentLauncher bookmarkStore;

	private final List entryList;
	private final NoteStore noteStore;
	private final NavHistory appSettings;
	private final BookmarkManager bookmarkManager;
	private Handler handler;
	private String savedPath;
	private String savedText;
	private LinearLayout menuBar;
	private boolean isAutoScroll;
	private KeyAction mouseAction;
	private PageInfo pageInfo;
	private MediaSessionHelper.State mediaState;
	private Timer timer;
}
