/*
 * Dialog that lists the app's settings backup files and lets the user make a new backup, download
 * one, upload or delete one, or pass one back to the caller through SelectionListener. It also
 * lets the user pick the remote storage profile used for these transfers. The constructor builds
 * the list, wires the buttons, loads the source profiles and then creates the dialog. Each time
 * the dialog is shown, it resizes its content and calls reloadList, which reads the backup files
 * on a worker thread and posts the entries back to the UI thread for FileListManager. Rows and
 * long-press titles get their date and tags from FileInfo, and long presses go through
 * ConfigItemLongClick, which uses the package accessors and the shared selectedPath field. Uploads
 * and downloads go through TransferManager and only start when its platform is ready and it is
 * configured.
 */
package com.alvario.easyview.dialog;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;

import app.download.ThreadUtils;

import app.dropbox.FileTaskManager;
import app.dropbox.RemoteFileCache;

import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.settings3.Source;

import app.viewer.AppController;
import app.viewer.CacheOptions;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.ThemeHelper;
import app.viewer.TransferManager;

import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.FontListItemData;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BackupConfig extends BaseDialog2 {
	private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

	/**
	 * Display fields for one backup row, derived from a raw entry string; every field is a
	 * non-null string and is empty when it does not apply.
	 */
	public static class FileInfo {
		public String path = "";
		public String date = "";
		public String autoTag = "";
		public String typeTag = "";
		public String otherTag = "";

		public FileInfo(Context context, String rawPath) {
			load(context, rawPath);
		}

		public FileInfo reset() {
			path = "";
			date = "";
			autoTag = "";
			typeTag = "";
			otherTag = "";
			return this;
		}

		public FileInfo load(Context context, String rawPath) {
			fill(context, this, rawPath);
			return this;
		}

		/**
		 * Returns false when out is null or any step throws. Because reset runs first, a failure
		 * leaves only the fields that were set before the exception, such as path. Returns true
		 * once every field is filled.
		 */
		public static boolean fill(Context context, FileInfo out, String rawPath) {
			if(out == null) {
				return false;
			}
			try {
				out.reset();
				BookEntry entry = new BookEntry();
				entry.reparse(rawPath);
				// The path shown and tested is the first segment of the parsed entry with its root
				// alias stripped.
				String entryPath = StoragePaths.stripRootAlias(context, entry.getFirstSegment());
				String ext = ViewUtils.getExtension(entryPath).toLowerCase();
				String otherString = ViewUtils.getString(context, R.string.other).toLowerCase();
				// typeTag starts as the s_sd string and is replaced only when the path is on the
				// extended SD card, so the "#" tag below is set whenever that string is non-empty.
				String typeTag = ViewUtils.getString(context, R.string.s_sd);
				if(StoragePaths.isSdPath(context, entryPath)) {
					typeTag = ViewUtils.getString(context, R.string.s_sd);
				} else if(StoragePaths.isExtSdPath(context, entryPath)) {
					typeTag = ViewUtils.getString(context, R.string.s_extsd);
				}
				out.path = entryPath;
				if(!typeTag.isEmpty()) {
					out.typeTag = "#" + typeTag;
				}
				AppController controller = MyApp.controller;
				// The extension is lowercased, so a name ending in .EZVCFG_AUTO is also tagged
				// "(auto)".
				if(ext.equals((".ezvcfg_auto"))) {
					out.autoTag = "(auto)";
				}
				// Files not starting with the expected prefix are tagged as foreign
				if(ViewUtils.getFileName(entry.getFirstSegment()).toLowerCase().startsWith(otherString + "_")) {
					out.otherTag = "";
				} else {
					out.otherTag = "(other)";
				}
				// lastModified is taken as milliseconds and formatted with the default locale's
				// date-time style.
				long lastModified = new FileValidator(context, entry.getFirstSegment()).lastModified();
				Date dt = new Date();
				dt.setTime(lastModified);
				out.date = DateFormat.getDateTimeInstance().format(dt);
				return true;
			} catch(Exception e) {
				return false;
			}
		}
	}

	/**
	 * Entry chosen by the last long press; ConfigItemLongClick clears it on each press, sets it
	 * for files, and uploads from it.
	 */
	protected String selectedPath = "";
	/**
	 * Created once by setupLifecycle's sibling setupLifecycle… see setupLongClick; a null value
	 * makes row long presses return false.
	 */
	protected ItemLongClickListener longClickListener = null;
	public static abstract class ItemLongClickListener {
		public abstract boolean onItemLongClick(FileListManager listManager, View view, String path, int position, long id);
	}

	public static abstract class SelectionListener {
		public abstract boolean onConfigSelected(BackupConfig config, String configRefreshPath);
		public void onClosed(BackupConfig config) {
		}
	}

	private final SelectionListener selectionListener;
	/**
	 * Points at this dialog, so anonymous listeners and the static accessors can reach the outer
	 * instance.
	 */
	private final BackupConfig self = this;
	private FileListManager fileList = null;

	// Accessors used by ConfigItemLongClick
	static BackupConfig getSelf(BackupConfig config) {
		return config.self;
	}

	static SelectionListener getSelectionListener(BackupConfig config) {
		return config.selectionListener;
	}

	static boolean callDeleteBackup(BackupConfig config, AppCompatActivity activity, String entry) {
		return config.deleteBackup(activity, entry);
	}

	/**
	 * Guarded so that only one ConfigItemLongClick is ever attached to this dialog.
	 */
	private void setupLongClick(AppCompatActivity activity) {
		if(longClickListener != null) {
			return;
		}
		longClickListener = new ConfigItemLongClick(this, activity);
	}

	/**
	 * Registers the show handler only when the builder has no callback yet, so a callback that is
	 * already set is not replaced.
	 */
	private void setupLifecycle(AppCompatActivity activity) {
		if(getBuilder().getCallback() != null) {
			return;
		}
		addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				try {
					Window window = getDialogInstance().getWindow();
					if(window != null) {
						Rect sizeRect = new Rect();
						View decor = window.getDecorView();
						decor.getWindowVisibleDisplayFrame(sizeRect);
						// Sizes the content to the visible display frame: a 1200 px high frame
						// gives a minimum height of 600 and a layout height of 1200. Failures here
						// are swallowed, so reloadList below still runs on every show.
						getContentView().setMinimumHeight((int)(0.5f * sizeRect.height()));
						getContentView().getLayoutParams().height = sizeRect.height();
					}
				} catch(Exception ignored) {
				}
				reloadList(activity);
			}

			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Returns true only when the entry parses, the file exists and delete succeeds. An empty,
	 * unparsable or missing entry returns false with no message, and a failed delete shows an
	 * error and returns false.
	 */
	private boolean deleteBackup(AppCompatActivity activity, String entry) {
		try {
			if(entry.isEmpty()) {
				return false;
			}
			BookEntry bookEntry = BookEntry.parse(entry);
			if(bookEntry == null) {
				return false;
			}
			FileValidator validator = new FileValidator(activity, bookEntry.getFirstSegment());
			if(validator.exists() == false) {
				return false;
			}
			if(validator.delete()) {
				MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.backups_validated);
				return true;
			} else {
				MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.file_corrupted);
			}
		} catch(Exception ignored) {
		}
		return false;
	}

	/**
	 * Acts on every row, not only on the ones the user ticked, because all rows are checked before
	 * getCheckedItems is read.
	 */
	private void deleteSelectedFiles(AppCompatActivity activity) {
		if(fileList == null) {
			return;
		}
		try {
			if(fileList.getItemCount() <= 0) {
				return;
			}
			fileList.setAllChecked(true);
			List<BookEntry> checkedItems = fileList.getCheckedItems();
			if(checkedItems == null || checkedItems.isEmpty()) {
				return;
			}
			FileTaskManager manager = new FileTaskManager();
			// selectStorageFor runs before getCurrentStorage for each item, so the cache used
			// matches that item's path.
			for(BookEntry item : checkedItems) {
				manager.selectStorageFor(activity, item.getFirstSegment());
				RemoteFileCache cache = manager.getCurrentStorage();
				cache.downloadMultiple(activity, null, null, new String[] {item.getFirstSegment()});
			}
			MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.configsfiles_removed);
			// Reloads from disk afterwards so the list reflects what remains.
			reloadList(activity);
		} catch(Exception ignored) {
		}
	}

	private void setupFileList(AppCompatActivity activity) {
		ListItemCallbacks.SelectionListener selectionCallback = new ListItemCallbacks.SelectionListener() {
			@Override
			public AppCompatActivity getActivity() {
				return activity;
			}

			@Override
			public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder model) {
				if(holder == null) {
					return;
				}
				try {
					FileViewHolderFactory.ItemViewHolder bookHolder = (FileViewHolderFactory.ItemViewHolder) holder;
					FontListItemData itemData = (FontListItemData) model.getData();
					View itemView = bookHolder.itemView;
					String path = itemData.name;
					FileInfo fileInfo = new FileInfo(itemView.getContext(), path);
					ViewGroup layout = (ViewGroup) itemView.findViewById(R.id.layTitle);
					showIn(activity, layout);
					final TextView textDate = (TextView) itemView.findViewById(R.id.textDate);
					final TextView textAuto = (TextView) itemView.findViewById(R.id.textAuto);
					final TextView textType = (TextView) itemView.findViewById(R.id.textType);
					final TextView textOther = (TextView) itemView.findViewById(R.id.textOther);
					ViewUtils.showView(textDate);
					ViewUtils.showView(textAuto);
					ViewUtils.showView(textType);
					// textOther stays hidden because otherTag is shown inside textType instead.
					ViewUtils.hideView(textOther);
					ViewUtils.setText(textDate, fileInfo.date);
					ViewUtils.setText(textAuto, fileInfo.autoTag);
					// Tags are joined and trimmed, so typeTag "#A" with an empty otherTag shows
					// "#A" without a trailing space.
					ViewUtils.setText(textType, (fileInfo.typeTag + " " + fileInfo.otherTag).trim());
					if(bookHolder.getThumbnailView() != null) {
						bookHolder.getThumbnailView().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								toggleArrow(model, bookHolder, view);
							}
						});
					}
				} catch(Exception ignored) {
				}
			}

			@Override
			public boolean onItemLongClick(View view, ListItemHolder model, RecyclerView.ViewHolder holder) {
				try {
					if(longClickListener == null) {
						return false;
					}
					// The adapter position is passed as both position and id. The press counts as
					// handled only when a long-click listener exists.
					int position = holder.getAdapterPosition();
					String path = ((FontListItemData)model.getData()).name;
					longClickListener.onItemLongClick(fileList, view, path, position, position);
					return true;
				} catch(Exception ignored) {
				}
				return false;
			}

			@Override
			public boolean onItemClick(View view, ListItemHolder model, RecyclerView.ViewHolder holder) {
				// Returning false leaves plain taps unhandled by this dialog.
				return false;
			}

			@Override
			public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
				try {
					FileViewHolderFactory.ItemViewHolder bookHolder = (FileViewHolderFactory.ItemViewHolder) holder;
					bookHolder.getThumbnailView().setRotation(expanded ? 180 : 0);
				} catch(Exception ignored) {
				}
			}

			// Only non-leaf rows expand. The arrow is set to its final angle and then animated to
			// that same angle, which is 180 when expanded and 0 when collapsed.
			private void toggleArrow(ListItemHolder model, FileViewHolderFactory.ItemViewHolder bookHolder, View view) {
				if(!model.isLeaf()) {
					fileList.updateItem(model);
					View arrow = bookHolder.getThumbnailView();
					if(arrow != null) {
						float degrees = model.isExpanded() ? 180 : 0;
						arrow.setRotation(degrees);
						arrow.animate().rotation(degrees).start();
					}
				}
			}
		};
		final RecyclerView listView = (RecyclerView)getContentView().findViewById(R.id.infoRecyclerView);
		// fileList is assigned here and used right after in the constructor, so this method must
		// run before any code that touches fileList.
		fileList = new FileListManager(null, listView, Collections.singletonList(new FileViewHolderFactory(R.layout.item_book)), selectionCallback);
		// A flat list with no animation and no filter.
		fileList.setTreeMode(false);
		fileList.setAnimateEnabled(false);
		fileList.setFilterActive(false);
	}

	/**
	 * The switch state is saved as soon as it changes; there is no separate confirm step.
	 */
	private static void onBackupAutoToggled(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
		MyApp.controller.setBackupAuto(switchCompat.isChecked());
		MyApp.controller.saveSettings(activity);
	}

	private void onPickerClick(AppCompatActivity activity, View view) {
		openPickerDialog(activity);
	}

	private void onDownloadClick(AppCompatActivity activity, View view) {
		try {
			// When the platform is not ready an error is shown; when it is ready but not
			// configured the click does nothing.
			if(!TransferManager.isPlatformReady()) {
				MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, R.string.popup_select_platform);
				return;
			}
			if(!TransferManager.isConfigured()) {
				return;
			}
			downloadConfig(activity);
		} catch(Exception ignored) {
		}
	}

	private void onBackupClick(AppCompatActivity activity, View view) {
		runBackup(activity);
	}

	private void onResetClick(AppCompatActivity activity, View view) {
		confirmReset(activity);
	}

	/**
	 * Runs on cancel and tells the caller, through onClosed, that the dialog has closed.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		try {
			if(self.selectionListener != null) {
				self.selectionListener.onClosed(self);
			}
		} catch(Exception ignored) {
		}
	}

	private static void ignoreDialogClick(DialogInterface dialog, int which) {
	}

	private void onConfirmDelete(AppCompatActivity activity, DialogInterface dialog, int which) {
		deleteSelectedFiles(activity);
	}

	/**
	 * Must run on the UI thread. It also shows the RecyclerView, which the constructor keeps
	 * hidden until the first load.
	 */
	private void applyLoadedItems(List<BookEntry> callbackRunnable) {
		try {
			fileList.loadItems(callbackRunnable, true, true);
			ViewUtils.showView(fileList.getRecyclerView());
		} catch(Exception ignored) {
		}
	}

	/**
	 * Runs off the UI thread. When no files are found the list is reloaded empty, so entries for
	 * removed files are cleared.
	 */
	private void loadFilesInBackground(AppCompatActivity activity) {
		try {
			// The progress message goes through the dialog builder's handler, so it can be posted
			// from this worker thread.
			MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY);
			List<File> files = MyApp.controller.listBackupFiles(activity);
			// A null result is treated as no files, and entries that BookEntry.openFile cannot
			// open are skipped.
			if(files == null) {
				files = new ArrayList<>();
			}
			List<BookEntry> bookEntries = new ArrayList<>();
			for(File file : files) {
				BookEntry book = BookEntry.openFile(file);
				if(book == null) {
					continue;
				}
				bookEntries.add(book);
			}
			// The list is handed to the UI thread, because FileListManager and its views must not
			// be touched from this worker thread.
			ThreadUtils.runOnUi(activity, new Runnable() {
				@Override
				public void run() {
					applyLoadedItems(bookEntries);
				}
			});
		} catch(Exception ignored) {
		} finally {
			// The progress message is always closed, including after an exception.
			MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
		}
	}

	public BackupConfig(AppCompatActivity activity, Handler sourceHandler, SelectionListener selectionListener) {
		// The fixed order matters here: setupFileList must precede the fileList calls below, and
		// createAlertDialog runs only after every listener and the source list are set up.
		super(activity, R.layout.dialog_config, R.id.outsideContents, THEME, true, true);
		this.selectionListener = selectionListener;
		setupLongClick(activity);
		setupLifecycle(activity);
		setupFileList(activity);
		String localBackground = ThemeHelper.palette.listBackground;
		fileList.getRecyclerView().setBackgroundColor(Color.parseColor(localBackground));
		// Hidden until applyLoadedItems shows it after the first load.
		ViewUtils.hideView(fileList.getRecyclerView());
		ViewUtils.setTooltipRes(getContentView().findViewById(R.id.layAdd), R.string.preferences_saved);
		FileOps.obtainTaskRunner(activity);
		TextView textPrefs = (TextView) getContentView().findViewById(R.id.buttonPrefs);
		if(textPrefs != null) {
			textPrefs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openPreferences(view);
				}
			});
		}
		TextView textUpload = (TextView) getContentView().findViewById(R.id.buttonSettings);
		if(textUpload != null) {
			ViewUtils.setText(textUpload, MyApp.controller.getStringRes(activity, R.string.app));
		}
		ImageButton buttonClose = (ImageButton) getContentView().findViewById(R.id.buttonClose);
		if(buttonClose != null) {
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseClicked(view);
				}
			});
		}
		try {
			SwitchCompat switchAllPlaylists = (SwitchCompat) getContentView().findViewById(R.id.switchAuto);
			if(switchAllPlaylists != null) {
				// The switch starts from the saved auto-backup setting.
				switchAllPlaylists.setChecked(MyApp.controller.isBackupAuto());
				switchAllPlaylists.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackupAutoToggled(switchAllPlaylists, activity, view);
					}
				});
			};
		} catch(Exception ignored) {
		}
		try {
			View buttonSettings = getContentView().findViewById(R.id.buttonPicker);
			if(buttonSettings != null) {
				buttonSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPickerClick(activity, view);
					}
				});
			}
		} catch(Exception ignored) {
		}
		try {
			View buttonSettings = getContentView().findViewById(R.id.buttonDownload);
			if(buttonSettings != null) {
				buttonSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDownloadClick(activity, view);
					}
				});
			}
		} catch(Exception ignored) {
		}
		try {
			ImageButton buttonOrderStyle = (ImageButton) getContentView().findViewById(R.id.buttonBackup);
			if(buttonOrderStyle != null) {
				buttonOrderStyle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackupClick(activity, view);
					}
				});
			}
		} catch(Exception ignored) {
		}
		try {
			ImageButton buttonReset = (ImageButton) getContentView().findViewById(R.id.buttonReset);
			if(buttonReset != null) {
				buttonReset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onResetClick(activity, view);
					}
				});
			}
		} catch(Exception ignored) {
		}
		// Fills the source title and picker lists before the dialog is created.
		loadRemoteSources();
		setCancelAction(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDialogDismissed(dialog);
			}
		}).createAlertDialog();
		rebuild();
	}

	/**
	 * Icons are chosen when the picker opens and overwrite the 0 placeholders that
	 * loadRemoteSources put in the list. The three lists must share indexes, because
	 * ProfileSelectListener receives sourceEntries and the picker shows labels and icons by
	 * position.
	 */
	private void showSourcePicker(final List<String> sourceLabels, final List<RemoteProfile> sourceEntries, final List<Integer> sourceIcons, View view) {
		try {
			if(sourceLabels == null || sourceLabels.isEmpty()) {
				return;
			}
			for(int i = 0; i < sourceLabels.size(); i++) {
				try {
					RemoteProfile entry = sourceEntries.get(i);
					int icon = 0;
					// A null entry, the local-storage row at index 0, gets the settings icon.
					// Protocols not listed here fall back to the Dropbox icon.
					if(entry != null) {
						StorageType protocol = entry.getProtocol();
						if(protocol == StorageType.GDRIVE) {
							icon = R.drawable.ic_source_gdrive;
						} else if(protocol == StorageType.DROPBOX) {
							icon = R.drawable.ic_source_dropbox;
						} else if(protocol == StorageType.ONEDRIVE) {
							icon = R.drawable.ic_source_onedrive;
						} else if(protocol == StorageType.FTP || protocol == StorageType.SFTP) {
							icon = R.drawable.ic_source_ftp;
						} else if(protocol == StorageType.WEBDAV) {
							icon = R.drawable.ic_source_webdav;
						} else {
							icon = R.drawable.ic_source_dropbox;
						}
					} else {
						icon = R.drawable.ic_settings;
					}
					// A failure for one row, such as sourceIcons being shorter than sourceLabels,
					// skips only that row's icon.
					sourceIcons.set(i, icon);
				} catch(Exception ignored) {
				}
			}
			TallListDialog picker = new TallListDialog(getActivity(), true, sourceLabels, sourceIcons,
					new ProfileSelectListener(BackupConfig.this, sourceEntries));
			picker.showDialog();
		} catch(Exception ignored) {
		}
	}

	private void openPickerDialog(AppCompatActivity activity) {
		try {
			ShowHideAppDialog.SelectionCallback listener = new ShowHideAppDialog.SelectionCallback() {
			};
			new ShowHideAppDialog(activity, null, listener).showDialog();
		} catch(Exception ignored) {
		}
	}

	/**
	 * Confirming runs deleteSelectedFiles, which acts on every listed backup; cancelling does
	 * nothing.
	 */
	private void confirmReset(AppCompatActivity activity) {
		try {
			AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.confirm_delete)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ignoreDialogClick(dialog, which);
						}
					})
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onConfirmDelete(activity, dialog, which);
						}
					});
			ThemeHelper.showBuilderDialog(activity, builder);
		} catch(Exception ignored) {
		}
	}

	private void openPreferences(View view) {
		try {
			PreferencesDialog preferencesDialog = new PreferencesDialog(
					getActivity(), new PreferencesDialog.PreferencesListener() {
				@Override
				public boolean onConfirmed(PreferencesDialog preferencesDialog, boolean savePrefs, boolean flagApplyAll, boolean flagApplyApp, boolean flagApplyList, boolean flagApplyBook) {
					try {
						// A failure while closing the preferences dialog is swallowed, so the
						// reset and restore still run.
						preferencesDialog.handleClose();
					} catch(Exception ignored) {
					}
					MyApp.controller.resetAndRestore(getActivity(), savePrefs, flagApplyAll, flagApplyApp, flagApplyList, flagApplyBook);
					return true;
				}
			});
			preferencesDialog.showDialog();
		} catch(Exception ignored) {
		}
	}

	private void runBackup(AppCompatActivity activity) {
		try {
			SettingsDialog cacheDialog = new SettingsDialog(
					activity, new SettingsDialog.SettingsListener() {

						@Override
						public boolean onSave(SettingsDialog cacheDialog,
										 CacheOptions config) {
							MyApp.controller.setCacheOptions(config);
							MyApp.controller.saveSettings(activity);
							Source autoUpload = MyApp.controller.getBackupUpload();
							boolean isConfigured = TransferManager.isConfigured();
							// Upload-only mode requires a configured transfer. In that mode the
							// local copy is deleted after the upload finishes.
							boolean uploadAllFiles = isConfigured && autoUpload == Source.UPLOAD_ONLY;
							boolean uploadIfAvailable = isConfigured && autoUpload != Source.NONE;
							if(MyApp.controller.backupSettings(activity, uploadAllFiles, false)) {
								String targetPath = MyApp.controller.backupPath;
								// Falls back to the local backup path only in upload-only mode
								// when backupPath is empty.
								if(uploadAllFiles && targetPath.isEmpty()) {
									targetPath = MyApp.controller.backupLocalPath;
								}
								new FileValidator(activity, targetPath);
								if(isConfigured && uploadIfAvailable && !targetPath.isEmpty()) {
									uploadConfig(activity, targetPath, uploadAllFiles);
								}
								reloadList(activity);
								return true;
							}
							return false;
						}
					});
			cacheDialog.showDialog();
		} catch(Exception ignored) {
		}
	}


	private void onCloseClicked(View view) {
		try {
			handleClose();
		} catch(Exception ignored) {
		}
	}

	/**
	 * When deleteSrcFile is true, the local file is removed once the upload succeeds; after an
	 * error it is kept.
	 */
	private void uploadConfig(AppCompatActivity activity, String localPath, boolean deleteSrcFile) {
		try {
			if(!TransferManager.isPlatformReady()) {
				MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, R.string.popup_select_platform);
				return;
			}
			if(!TransferManager.isConfigured()) {
				return;
			}
			// start is called before getInstance, so the transfer manager is running before the
			// upload begins.
			TransferManager.start(activity);
			TransferManager.getInstance().startUpload(activity, null, localPath, new TransferManager.TransferCallback() {
				@Override
				public void onUploaded(String destFilePath) {
					super.onUploaded(destFilePath);
					if(deleteSrcFile) {
						SafFileUtils.deleteFile(activity, localPath);
					}
				}

				@Override
				public void onError(String msg) {
					super.onError(msg);
				}
			});
		} catch(Exception ignored) {
		}
	}

	private void downloadConfig(AppCompatActivity activity) {
		try {
			if(!TransferManager.isPlatformReady()) {
				MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, R.string.popup_select_platform);
				return;
			}
			if(!TransferManager.isConfigured()) {
				return;
			}
			TransferManager.start(activity);
			TransferManager.getInstance().startDownload(activity, null, new TransferManager.TransferCallback() {
				@Override
				public void onError(String msg) {
					super.onError(msg);
				}

				@Override
				public void onDownloaded(String filePath) {
					// When SafFileUtils does not report the downloaded file as recent, the path
					// passed on is ezview.ezvcfg in the same directory instead. The listener is
					// then given a null dialog.
					if(!SafFileUtils.isRecent(activity, filePath)) {
						String localDir = ViewUtils.getParentPath(filePath);
						filePath = ViewUtils.joinPath(localDir, "ezview.ezvcfg");
					}
					if(selectionListener != null) {
						selectionListener.onConfigSelected(null, filePath);
					}
				}
			});
		} catch(Exception ignored) {
		}
	}

	/**
	 * Resets flat mode and subfolder expansion on the calling thread, then starts a new loader
	 * thread. Each call starts its own thread.
	 */
	private void reloadList(AppCompatActivity activity) {
		try {
			fileList.setTreeMode(false);
			fileList.setExpandSubfolders(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadFilesInBackground(activity);
				}
			}).start();
		} catch(Exception ignored) {
		}
	}

    public void showRemoteInfo(RemoteProfile entry) {
		try {
			TextView text = (TextView) getContentView().findViewById(R.id.textTitle);
			ImageView image = (ImageView) getContentView().findViewById(R.id.imageSource);
			// With no profile, the title is the local-storage string, the icon is ic_source_none
			// and the path row is hidden.
			String title = ViewUtils.getString(getActivity(), R.string.local_storage);
			if(entry != null) {
				title = entry.getDirectory();
				if(image != null) {
					StorageType type = entry.getProtocol();
					image.setImageResource(MyApp.controller.getStorageIcon(type));
					// The editable sync path row is shown only for non-cloud providers; it is also
					// hidden when the image view is missing.
					if(SyncManager.isNonCloudProvider(type)) {
						ViewUtils.showView(getContentView().findViewById(R.id.layPath));
						EditText editText = (EditText) getContentView().findViewById(R.id.buttonPath);
						ViewUtils.setEditText(editText, MyApp.controller.getSyncPath());
					} else {
						ViewUtils.hideView(getContentView().findViewById(R.id.layPath));
					}
				} else {
					ViewUtils.hideView(getContentView().findViewById(R.id.layPath));
				}
				ViewUtils.showView(image);
			} else {
				if(image != null) {
					image.setImageResource(R.drawable.ic_source_none);
				}
				ViewUtils.showView(image);
				ViewUtils.hideView(getContentView().findViewById(R.id.layPath));
			}
			ViewUtils.setText(text, title);
		} catch(Exception ignored) {
		}
	}

	public void loadRemoteSources() {
		try {
			showRemoteInfo(MyApp.controller.getProfile(MyApp.controller.getRemoteSourceId()));
			final List<RemoteProfile> sourceEntries = new ArrayList<>();
			final List<String> sourceLabels = new ArrayList<>();
			final List<Integer> sourceIcons = new ArrayList<>();
			// Index 0 is always the local-storage row, with a null profile and a placeholder icon.
			sourceEntries.add(null);
			sourceLabels.add(ViewUtils.getString(getActivity(), R.string.local_storage));
			sourceIcons.add(0);
			// The profiles are copied before sorting, so the controller's own list is not
			// reordered.
			List<RemoteProfile> entryList = new ArrayList<>(MyApp.controller.getEntries());
			ViewUtils.sortList(entryList);
			for(RemoteProfile entry : entryList) {
				StorageType sourceID = entry.getProtocol();
				// Only these six protocols are offered; profiles with any other protocol get no
				// picker row.
				if(sourceID == StorageType.DROPBOX
						|| sourceID == StorageType.GDRIVE
						|| sourceID == StorageType.ONEDRIVE
						|| sourceID == StorageType.FTP
						|| sourceID == StorageType.SFTP
						|| sourceID == StorageType.WEBDAV
				) {
					sourceEntries.add(entry);
					String localPath = entry.getDirectory();
					// Below Android Q, each label is prefixed with the protocol in brackets, for
					// example "[<protocol>] <directory>".
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						localPath = "[" + entry.getProtocol() + "] " + localPath;
					}
					sourceLabels.add(localPath);
					sourceIcons.add(0);
				}
			}
			TextView textTitle = (TextView) getContentView().findViewById(R.id.textTitle);
			TextView buttonSource = (TextView) getContentView().findViewById(R.id.buttonSource);
			// The title text and the source button open the same picker, which is built from the
			// lists captured here.
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSourcePicker(sourceLabels, sourceEntries, sourceIcons, view);
				}
			};
			if(textTitle != null) {
				textTitle.setOnClickListener(clickListener);
			}
			if(buttonSource != null) {
				buttonSource.setOnClickListener(clickListener);
			}
		} catch(Exception ignored) {
		}
	}
}
