package app.filelist;

import app.catalog.BookEntry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.RemoveRecordDialog;
import com.alvario.easyview.dialog.RenameDialog;
import com.alvario.easyview.recyclerview.FavFilter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.browse.list.ItemViewHelper;
import app.download.BackgroundTask;
import app.prefs.KeyValueStore;
import app.remote.IntentLauncher;
import app.remote.ItemAdapter;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.LogLevel;
import app.settings3.SortOrder;
import app.settings3.TabMenu;
import app.viewer.MessageDispatcher;
import app.viewer.PendingValueHolder;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

/**
 * 파일 목록 탭 페이지의 공통 기반 클래스.
 */
public abstract class FileListPage {
    private static boolean busy;
    public final int[] favTabIds = {2131297464, 2131297466, 2131297462, 2131297460};
    public final int[] altIconIds = {2131297463, 2131297465, 2131297461, 2131297459};
    public final int[] favIds = {2131297441, 2131297443, 2131297440, 2131297439};
    protected final BackgroundTask backgroundTask = new BackgroundTask();
    public boolean editMode = false;
    public boolean dialogOpen = false;
    public String currentFilter = "";
    protected long lastActionTime = 0L;
    protected String filterText = "";
    protected FavoriteScope favFilter = FavoriteScope.favAll;
    private ViewPager2 viewPager = null;
    private TabPager tabPager = null;
    private FastScrollRecyclerView recyclerView = null;
    private View anchorView = null;
    private final HostCallbacks host;

    /**
     * 페이지를 띄운 호스트가 구현하는 콜백 모음.
     */
	public static abstract class HostCallbacks {
        /** 호스트의 Handler. */
		public abstract android.os.Handler getHandler();
        /** 결과를 받는다. 기본 구현은 아무 일도 하지 않는다. */
		public void onResult(boolean changed, String path) {
        }
        /**
         * 경로 이동 시 호출된다. 기본 구현은 아무 일도 하지 않는다.
         */
        public void onClose() {
        }
		/** 호스트 액티비티. */
		public abstract androidx.appcompat.app.AppCompatActivity getActivity();
        /** 기본 구현은 null을 돌려준다. */
        public IntentLauncher createOptions() {
            return null;
        }
    }

    /**
     * 항목의 플래그를 바꾸고 히스토리 탭과 파일 탭을 갱신한다.
     */
    private static boolean openTabItem(Context ctx, final FileListPage page, final String listItem, final boolean isNewTab) {
        try {
            BookEntry entry = BookEntry.parse(listItem);
            if (entry == null) {
                return false;
            }
            // The entry's starred state follows isNewTab, and its string form becomes the
            // controller's current file before the flag is written.
            entry.setStarred(isNewTab);
            MyApp.controller.currentFile = entry.toString();
            // A negative index means the flag could not be applied, and the method then reports
            // failure before touching any tab or showing a message.
            int index = MyApp.controller.setFileFlag(ctx, MyApp.controller.currentFile, isNewTab);
            if (index < 0) {
                return false;
            }
            TabMenu history = TabMenu.MENU_TAB_HISTORY;
            page.applyItemOption(history.getValue(), RefreshType.INVALIDATE);
            // The visible history tab is patched in place; otherwise it is marked for a full
            // reload on its next show.
            if (TabRefreshState.getCurrentTabType() == TabMenu.MENU_TAB_HISTORY) {
				try {
					// The row is located by the original listItem string, not the updated entry,
					// so the adapter must still hold the old path text at this point.
					int position = page.getAdapter().indexOfPath(listItem);
					if (position >= 0) {
						BookEntry updated = new BookEntry(MyApp.controller.getFileList().getPathAt(index));
						page.getAdapter().getItems().set(position, updated);
						boolean excludeAutoDelete = MyApp.controller.isAutoDeleteHistory();
						List favorites = MyApp.controller.listFavorites(ctx, page.favFilter,
								excludeAutoDelete, true);
						// The whole list is replaced from listFavorites after the single row was
						// set, so the row update above only matters if the positions still line up
						// afterwards.
						page.getAdapter().setItems(favorites, true, true);
						page.getAdapter().invalidateRow(position);
						page.getAdapter().refreshRow(position);
						page.getAdapter().updateRow(position);
					}
				} catch (Exception ignore) {
				}
			}else {page.applyItemOption(history.getValue(), RefreshType.RELOAD);}
			// surface a short status message depending on the new flag state
			if (isNewTab) {
				MessageDispatcher.showNormalResource(ctx, 2131821598);
			} else {
				MessageDispatcher.showNormalResource(ctx, 2131821599);
			}
			// keep the file-list tab in sync (when visible) by removing this entry
			TabMenu currentTab = TabRefreshState.getCurrentTabType();

			// The current tab is read again after the history handling, and on the file tab the
			// entry is removed from the visible list.
			if (currentTab == TabMenu.MENU_TAB_FILE) {
				try {
					int position = page.getAdapter().indexOfPath(listItem);
					if (position >= 0) {
						page.getAdapter().removeAt(position);
					}
					page.getAdapter().refresh();
				} catch (Exception ignore) {
				}
			}
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}

    private void onSecondaryClick(View text, View button) {
        showPathPopup(text);
    }

    /**
     * 히스토리 전체 삭제를 실행하고 히스토리 탭을 다시 불러온다.
     */
    private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
        MyApp.controller.refreshAll2(getActivity());
        MessageDispatcher.showNormalResource(getActivity(), 2131821619);
        TabMenu history = TabMenu.MENU_TAB_HISTORY;
        applyItemOption(history.getValue(), RefreshType.RELOAD);
        if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
			canRefreshTab();
		}
        dialog.dismiss();
    }

    /**
     * 항목을 기록에서 지운다. isFromHistory이면 히스토리/즐겨찾기/책갈피 중 지울 곳을 묻는 대화창을 띄운다.
     * 삭제가 끝나면 onFinish를 실행한다.
     */
    public static void showRemoveDialog(final Context ctx, final FileListPage page, final String path, final boolean isFromHistory, final Runnable onFinish) {
        try {
            if (BookEntry.parse(path) == null) {
                return;
            }
            if (isFromHistory) {
                new RemoveRecordDialog(page.getActivity(), new RemoveRecordDialog.OnConfirmListener() {
					@Override
					public boolean onConfirm(boolean result, boolean result2, boolean result3) {
						try {
							// The access check runs on confirm, not before the dialog opens; if it
							// fails the dialog still closes, because true is returned.
							if (!FileListPage.checkAccessFor(ctx, page, path, isFromHistory)) {
								return true;
							}
							TabMenu history;
							// Each store is touched only when its checkbox was chosen and the path
							// is actually present there, so an absent entry causes no reload.
							if (result && MyApp.controller.getFileList().findIndex(ctx, path) >= 0) {
								MyApp.controller.isHistoryLoaded(ctx);
								history = TabMenu.MENU_TAB_HISTORY;
								TabRefreshState.setFlag(history, RefreshType.RELOAD);
								if (page.getCurrentTab() == history) {
									// resetTab navigates to an empty path, which clears the
									// current filter and may request a reload.
									page.resetTab(false);
								}
							}
							if (result2 && MyApp.controller.getFileStore().findIndex(ctx, path) >= 0) {
								MyApp.controller.refreshFavoriteCategories(ctx);
								TabMenu favorites = TabMenu.MENU_TAB_FAVOR;
								TabRefreshState.setFlag(favorites, RefreshType.RELOAD);
								if (page.getCurrentTab() == favorites) {
									page.resetTab(false);
								}
							}
							if (result3 && MyApp.controller.getFileOpener().hasEntry(ctx, path, true)) {
								MyApp.controller.checkStorage(ctx);
								TabMenu bookmarks = TabMenu.MENU_TAB_BOOKMARK;
								TabRefreshState.setFlag(bookmarks, RefreshType.RELOAD);
								if (page.getCurrentTab() == bookmarks) {
									page.resetTab(false);
								}
							}
							// onFinish runs only when no exception was thrown, after all chosen
							// stores were processed.
							if (onFinish != null) {
								onFinish.run();
							}
						} catch (Exception ignore) {
						}
						return true;
					}
				}).show();
            } else {
                // Here isFromHistory is always false, so openTabItem clears the starred flag.
                boolean removed = openTabItem(ctx, page, path, isFromHistory);
                // onFinish is skipped when the flag change failed.
                if (removed && onFinish != null) {
                    onFinish.run();
                }
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissDialog2(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 선택한 항목들을 처리하고 목록을 새로 고친다.
     */
    private void onDeleteSelected(List list, DialogInterface dialog, int which) {
        BookEntry currentEntry = BookEntry.parse(MyApp.controller.getFileList().getPathFor(getActivity()));
        // An empty key means there is no current entry, and the match check below is then skipped
        // for every item.
        String rawKey = "";
        if (currentEntry != null) {
            rawKey = StoragePaths.stripRootAlias(getActivity(), currentEntry.getFirstSegment());
        }
        for (BookEntry item : (List<BookEntry>) list) {
            // Keys are compared without case and after the root alias is stripped, so the same
            // folder under another alias still matches.
            if (!rawKey.isEmpty() && rawKey.equalsIgnoreCase(StoragePaths.stripRootAlias(getActivity(), item.getFirstSegment()))) {
                // When a selected item shares the current entry's key, the file list is emptied;
                // with several matching items this runs once per match.
                MyApp.controller.getFileList().removeAll(getActivity());
            }
            addToHistory(item.toString(), false);
        }
        MyApp.controller.isHistoryLoaded(getActivity());
        MessageDispatcher.showSystemResource(getActivity(), 2131821663);
        onRefreshClick(null);
        // After the generic refresh, the history and favourites tabs are refilled from
        // listFavorites without excluding auto-deleted entries.
        if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY ||
			    getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
			try {
				List favorites = MyApp.controller.listFavorites(getActivity(), favFilter, false, true);
				getAdapter().setItems(favorites, true, true);
			} catch (Exception ignore) {
			}
		}
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissRemoveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 내용 뷰 조건이 맞고 어댑터가 있으면 목록을 다시 불러온다.
     */
    private void refreshListView() {
        try {
            // The list reloads only when setGone reports true for the content view.
            if (ViewUtils.setGone(getContentView())) {
                if (getAdapter() != null) {
                    getAdapter().reloadList();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 선택한 항목 중 표시 중인 것의 책갈피를 지운다.
     */
    private void onUnfavoriteSelected(List list, DialogInterface dialog, int which) {
        for (BookEntry item : (List<BookEntry>) list) {
            // Only entries marked visible lose their bookmark; hidden entries in the selection are
            // left as they are.
            if (item.isVisible()) {
                MyApp.controller.removeBookmark(getActivity(), item.getFirstSegment());
            }
        }
        MessageDispatcher.showSystemResource(getActivity(), 2131821640);
        onRefreshClick(null);
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissCopyDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 선택한 항목들의 경로를 모아 SyncManager에 넘긴다.
     */
    private void onCopySelected(List list, DialogInterface dialog, int which) {
        ArrayList<String> paths = new ArrayList<String>();
        for (BookEntry item : (List<BookEntry>) list) {
            paths.add(item.toString());
        }
        // The paths are passed as the entries' full string forms, in selection order.
        SyncManager.confirmAndUpload(getActivity(), paths, true);
        MessageDispatcher.showSystemResource(getActivity(), 2131821681);
        onRefreshClick(null);
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissMoveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 탭 버튼 바의 클릭 리스너와 탭별 표시 상태를 설정한다.
     */
    private void bindTabButtons() {
        try {
            View view = getContentView();
            // The content view is hidden first, and refreshListView below reloads only if setGone
            // again reports true.
            ViewUtils.setGone(view);
            onRefreshClick(view);
            refreshListView();
            View selectButton = view.findViewById(2131296679);
            if (selectButton != null) {
                FileListPage page = this;
                selectButton.setOnClickListener(v -> page.showSelectMenu(v));
            }
            View copyButton = view.findViewById(2131296682);
            if (copyButton != null) {
                FileListPage page = this;
                copyButton.setOnClickListener(v -> page.copySelection(v));
            }
            View monitorButton = view.findViewById(2131296687);
            if (monitorButton != null) {
                FileListPage page = this;
                monitorButton.setOnClickListener(v -> page.reloadItems(v));
            }
            View deleteButton = view.findViewById(2131296683);
            if (deleteButton != null) {
                FileListPage page = this;
                deleteButton.setOnClickListener(v -> page.confirmDeleteSelected(v));
                // On the file tab the delete button's checked state is the inverse of the
                // restricted mode.
                if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                    ViewUtils.setChecked(deleteButton, !MyApp.controller.isRestricted());
                }
            }
            View floatButton = view.findViewById(2131296686);
            if (floatButton != null) {
                FileListPage page = this;
                floatButton.setOnClickListener(v -> page.showMoreMenu(v));
            }
            View tapButton = view.findViewById(2131296681);
            if (tapButton != null) {
				tapButton.setOnClickListener(this::onRefreshClick);
			}
            // On the favourites tab the monitor button gets a different label and copy is
            // disabled; copyButton or monitorButton may be null here.
            if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
                ViewUtils.setTextRes(monitorButton, 2131821146);
                ViewUtils.setEnabled(copyButton, false);
            }
            // The floating menu and the tap button are mutually exclusive: the file and history
            // tabs show the float button, and all other tabs show the tap button.
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE ||
				    getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
				ViewUtils.setVisible(floatButton);
				ViewUtils.setGone(tapButton);
			} else {
				ViewUtils.setGone(floatButton);
				ViewUtils.setVisible(tapButton);
			}
            ThemeHelper.applyDefaultTint(view, MyApp.controller.isDarkMode(getActivity()));
        } catch (Exception ignore) {
        }
    }

    private void renderList(List items, SortOrder sortOrder, boolean ascending) {
        applySort(items, sortOrder, ascending);
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuOpened(PopupMenu menu) {
    }

    /**
     * 현재 파일의 이름 변경 대화창을 띄우고, 완료되면 책갈피 탭을 갱신한다.
     */
    private void showBookmarkDialog(Context ctx) {
        try {
            String oldTitle = MyApp.controller.currentFile;
            TabRefreshState.renameDocument(getActivity(), oldTitle, new RenameDialog.OnRenamedListener() {
				@Override
				public void onRenamed(RenameDialog dialog, String name) {
					FileListPage page = FileListPage.this;
					// update bookmark tab/current content after renaming the entry
					TabMenu bookmarks = TabMenu.MENU_TAB_BOOKMARK;
					page.applyItemOption(bookmarks.getValue(), RefreshType.RELOAD);
					FileListPage.this.getAdapter().updateList(true, ItemViewHelper.buildItemList(FileListPage.this.getActivity(), FileListPage.this.getAdapter()));
					if (FileListPage.this.getCurrentTab() == bookmarks) {
						FileListPage.this.canRefreshTab();
					}
				}
			});
        } catch (Exception ignore) {
        }
    }

    /**
     * 현재 탭 순번에 해당하는 표시 뷰만 보이고 나머지는 숨긴다.
     */
    private void updateTabVisibility() {
        try {
            View focusedMode = getToolbar();
            View focusedIcon = getFileTabView();
            View menuPanel = getBottomBar();
            // The three id arrays are indexed together, so they must stay the same length and in
            // the same tab order as getCurrentTabIndex().
            for (int i = 0; i < favTabIds.length; i++) {
                View mode = focusedMode.findViewById(favTabIds[i]);
                View icon = focusedIcon.findViewById(altIconIds[i]);
                View menu = menuPanel.findViewById(favIds[i]);
                // Exactly one index is shown; if the current index is out of range, all views are
                // hidden.
                if (i == getCurrentTabIndex()) {
					ViewUtils.setVisible(mode);
					ViewUtils.setVisible(icon);
					ViewUtils.setVisible(menu);
				} else {
					ViewUtils.setGone(mode);
					ViewUtils.setGone(icon);
					ViewUtils.setGone(menu);
				}
            }
        } catch (Exception ignore) {
        }
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuClosed(PopupMenu menu) {
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuDismissed(PopupMenu menu) {
    }

    /**
     * 정적 상태 값을 바꾼다.
     */
    public static void setDarkMode(Context con, boolean st) {
        // The Context argument is ignored; only the static flag changes, and it is shared by all
        // instances.
        if (busy != st){
            busy = st;
        }
    }

    /**
     * 액티비티의 현재 Configuration을 다시 적용한다.
     */
    public void refreshConfiguration() {
        // If reading the configuration fails, applyConfiguration is still called, with null.
        Configuration newConf = null;
        try {
            newConf = getActivity().getResources().getConfiguration();
        } catch (Exception ignore) {
        }
        try {
            applyConfiguration(newConf);
        } catch (Exception ignore) {
        }
    }

    /**
     * 경로에서 현재 필터 문자열을 만든다. 해석할 수 없으면 빈 문자열.
     */
    public void setCurrentPath(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                currentFilter = "";
                return;
            }
            // The segment is normalised both before and after the root alias is stripped, so the
            // filter matches keys built the same way.
            String raw = ViewUtils.normalizePath(entry.getFirstSegment());
            currentFilter = ViewUtils.normalizePath(StoragePaths.stripRootAlias(getActivity(), raw));
        } catch (Exception ignore) {
        }
    }

    /**
     * 버튼 바의 동작 버튼 클릭 리스너를 설정한다.
     */
    public void bindActionButtons() {
        try {
            ImageButton backButton = getButtonBar().findViewById(2131296692);
            if (backButton != null) {
                FileListPage page = this;
                backButton.setOnClickListener(v -> page.scrollToTop(v));
            }
            ImageButton deleteButton = getButtonBar().findViewById(2131296690);
            if (deleteButton != null) {
                FileListPage page = this;
                deleteButton.setOnClickListener(v -> page.scrollToBottom(v));
            }
            ImageButton cancelButton = getButtonBar().findViewById(2131296693);
            if (cancelButton != null) {
                FileListPage page = this;
                cancelButton.setOnClickListener(v -> page.setOptionOff(v));
            }
            ImageButton hideButton = getButtonBar().findViewById(2131296691);
            if (hideButton != null) {
                FileListPage page = this;
                hideButton.setOnClickListener(v -> page.setOptionOffAlt(v));
            }
            // normalize the appearance of the action widgets once they are bound
            boolean isDarkMode = MyApp.controller.isDarkMode(getActivity());
            ViewUtils.setButtonTint(backButton, isDarkMode);
            ViewUtils.setButtonTint(deleteButton, isDarkMode);
            ViewUtils.setButtonTint(cancelButton, isDarkMode);
            ViewUtils.setButtonTint(hideButton, isDarkMode);

            onTabRefresh();
        } catch (Exception ignore) {
        }
    }

    public void addToFavorites(String path, String description, boolean catchPageFailure) {
        try {
            // The method does nothing if the path is already a favourite, so the store entry is
            // never written twice.
            if (MyApp.controller.isFavorite(getActivity(), path)) {
                return;
            }
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return;
            }
            // catchPageFailure becomes the entry's visible flag and is passed to addFavorite too.
            entry.setVisible(catchPageFailure);
            entry.setNote(description);
            String item = entry.toString();
            // The favourite is written to the controller and then to the file store with the same
            // serialised item and description.
            MyApp.controller.addFavorite(getActivity(), item, catchPageFailure, false);
            MyApp.controller.getFileStore().addFavoriteEntry(getActivity(), item, description, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821577);
            TabMenu filesTab = TabMenu.MENU_TAB_FAVOR;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() ==  filesTab) {
				canRefreshTab();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 어댑터에 필터를 적용한다. isBookmarkOrFindTab()이면 NONE을 쓴다.
     */
    public void setSelectionMode(FavFilter filter) {
        try {
            if (getAdapter() != null) {
                // Bookmark and find tabs always use FavFilter.NONE, whatever filter is passed in.
                if (isBookmarkOrFindTab()) {
                    getAdapter().setFilter(FavFilter.NONE);
                } else {
                    getAdapter().setFilter(filter);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void refreshRows() {
        try {
            bindHeader(getFirstPanel(), true);
            bindHeader(getLeftPanel(), false);
        } catch (Exception ignore) {
        }
    }

    /**
     * 현재 테마의 색을 패널과 버튼에 적용한다. forceTheme가 아니면 테마가 바뀌었을 때만 적용한다.
     */
    public void applyTheme(boolean forceTheme) {
        try {
            // filterText caches the last applied theme name, compared without case, so a repeat
            // call with the same theme does nothing unless forced.
            if (forceTheme || !filterText.equalsIgnoreCase(ThemeHelper.getCurrentTheme())) {
                filterText = ThemeHelper.getCurrentTheme();
                View root = getButtonBar();
                Context ctx = root.getContext();
                ItemAdapter tabList = ThemeHelper.palette;
                ThemeHelper.setViewsColors(ctx, false, Color.parseColor(tabList.backgroundColor), root.findViewById(2131297375));
                boolean isDark = MyApp.controller.isDarkMode(getActivity());
                View header = getFirstPanel();
                View footer = getLeftPanel();
                View listPanel = getFooterView();
                EditText headerText = header.findViewById(2131296995);
                EditText footerText = footer.findViewById(2131296995);
                if (headerText != null && footerText != null) {
                    // The header and footer text is black in dark mode and white otherwise; both
                    // EditTexts must exist for either to be recoloured.
                    int textColor = isDark ? Color.BLACK : Color.WHITE;
                    headerText.setTextColor(ColorStateList.valueOf(textColor));
                    footerText.setTextColor(ColorStateList.valueOf(textColor));
                }
                // Fully transparent (#00000000) is used as the normal background for the paired
                // header and footer ids.
                int bgNormal = Color.parseColor("#00000000");
                ThemeHelper.setViewIdsColors(root.getContext(), true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToViewIds(root.getContext(), 2131230896, true, 2131296474, 2131296473);
                ThemeHelper.setChildViewsColors(root, true, Color.parseColor(tabList.backgroundColor), header.findViewById(2131296474),
                        header.findViewById(2131296473), footer.findViewById(2131296474), footer.findViewById(2131296473));
                ThemeHelper.applyTintToChildViews(root, 2131230903, true, header.findViewById(2131296474),
                        header.findViewById(2131296473), footer.findViewById(2131296474), footer.findViewById(2131296473));
                ThemeHelper.tintImageViews(getActivity(), header);
                ThemeHelper.tintImageViews(getActivity(), footer);
                // The bottom bar is coloured in its own try block, so a failure there does not
                // stop the list panel and status text being themed.
                try {
                    getBottomBar().setBackgroundColor(Color.parseColor(tabList.backgroundColor));
                } catch (Exception ex4) {
                }
                ItemAdapter PD = ThemeHelper.palette;
                listPanel.setBackgroundColor(Color.parseColor(PD.backgroundColor));
                ThemeHelper.applyTintToChildViews(listPanel, 2131230939, true, getStatusText());
                try {
                    getStatusText().setTextColor(Color.parseColor(PD.textColor));
                } catch (Exception ignore) {
                }
                ThemeHelper.setChildIdsColors(header, true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToChildIds(header, 2131230896, true, 2131296474, 2131296473);
                ThemeHelper.setChildIdsColors(footer, true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToChildIds(footer, 2131230896, true, 2131296474, 2131296473);
                // The extra tint for id 2131297980 applies only on the favourites tab; the common
                // list ids are tinted on every tab.
                if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR)
                    ThemeHelper.applyTintToChildIds(listPanel, 2131230931, true, 2131297980);
                ThemeHelper.applyTintToChildIds(listPanel, 2131230931, true,
                        2131296501, 2131296503, 2131296502, 2131296461, 2131296463, 2131296462, 2131296643, 2131296641);
            }
        } catch (Exception ignore) {
        }
    }

    public void removeFromFavorites(String path, boolean includeNote) {
        try {
            // The method does nothing when the path is not a favourite, so no message or reload
            // happens.
            if (!MyApp.controller.isFavorite(getActivity(), path)) {
                return;
            }
            MyApp.controller.removeFavorite(getActivity(), path, includeNote, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821579);
            TabMenu filesTab = TabMenu.MENU_TAB_FAVOR;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() == filesTab) {
				canRefreshTab();
			}
        } catch (Exception ignore) {
        }
    }

    /**
     * 항목의 시각을 지금으로 바꿔 히스토리에 추가/갱신한다.
     */
    public void markAsRecent(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return;
            }
            // An existing history entry is reused so that its stored fields are kept; only its end
            // time is replaced with the current time.
            BookEntry existing = MyApp.controller.findHistoryEntry(getActivity(), entry);
            if (existing != null) {
                entry = existing;
            }
            entry.setEndTime(System.currentTimeMillis());
            MyApp.controller.getFileList().addEntry(getActivity(), entry.toString(), true, true, true, true, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821618);
            TabMenu filesTab = TabMenu.MENU_TAB_HISTORY;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() == filesTab) {
				canRefreshTab();
			}
        } catch (Exception ignore) {
        }
    }

    public boolean hasPermission() {
        return ViewUtils.hasAccess(getActivity());
    }

    /**
     * 경로로 이동하며 검색/선택 상태를 정리하고, 필요하면 목록 새로고침을 요청한다. 항상 false를 돌려준다.
     */
    public boolean navigateTo(String path, boolean silent) {
        // Search is closed and the folder changed before the access check, so these always happen
        // even when the method returns early.
        closeSearch();
        changeFolder(path);

        try {
            getAdapter().clearSelection();
        } catch (Exception ex5) {
        }

        // Any truthy access check returns immediately, so the rest of this method (host close,
        // filter reset, reload request) runs only when hasAccess reports no access; the return
        // value is false either way.
        if(hasPermission() != false){
            return false;
        }

        // Resetting this static flag affects every page that reads StoragePaths, not just this
        // one.
        StoragePaths.initialized = false;

        PendingValueHolder.initBase(getActivity());

        try {
            if (host != null){
                host.onClose();
            }
        } catch (Exception ex) {
        }

        closeSearchView();

        // On the file tab the filter is cleared only when a path is already set and the target is
        // a different path; on every other tab it is always cleared.
        boolean filesTab = (TabMenu.MENU_TAB_FILE == getCurrentTab());
        if(filesTab) {
            // getPath() must not return null here, since isEmpty() is called on it directly.
            if(!getPath().isEmpty()) {
                if (!isCurrentPath(path)) {
                    dialogOpen = false;
                    setCurrentPath("");
                }
            }
        }else{
            dialogOpen = false;
            setCurrentPath("");
        }

        BookEntry next = BookEntry.parse(path);
        if (next != null) {
            String nextKey = StoragePaths.stripRootAlias(getActivity(), next.getFirstSegment());
            // getCurrentKey() must not return null, since isEmpty() is called on it; any exception
            // here escapes, because this part is not inside a try block.
            String curKey = getAdapter().getCurrentKey();

            // A reload is requested when the adapter has no current key yet or the new path's
            // first segment, with the root alias stripped, differs from it; navigating within the
            // same key does not reload.
            if (curKey.isEmpty() || ! curKey.equals(nextKey)) {
                requestRefresh(RefreshType.RELOAD);
            }
        }

        return false;
    }

    /**
     * 현재 탭에 새로고침 표시가 있는지.
     */
    public boolean hasPendingUpdate() {
        // Any flag other than NONE, including INVALIDATE, counts as a pending update.
        return TabRefreshState.getFlag(getCurrentTab()) != RefreshType.NONE;
    }

    public void openItem(String path) {
        openItemAndRefresh(path, false);
    }

    public boolean resetTab(boolean silent) {
        navigateTo("", silent);
        return false;
    }

    /**
     * value가 set의 키 중 하나로 시작하는지.
     */
    protected boolean startsWithAnyPrefix(KeyValueStore set, String value) {
        // An empty set never matches; otherwise the first key that is a prefix of value returns
        // true.
        if (set.isEmpty()) {
            return false;
        }
        for (int i = 0; i < set.size(); ++i) {
            if (!value.startsWith(set.keyAt(i))) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 항목을 불러오고, 성공하면 히스토리 탭을 갱신한다.
     */
    public void openItemAndRefresh(String path, boolean force) {
        try {
            ViewUtils.prepareOpen(getActivity());
            MyApp.controller.currentFile = path;
            // The current file is set before the import, so it keeps the path even when the import
            // fails.
            if (MyApp.controller.importBook(getActivity(), path, true, force)) {
                MessageDispatcher.showNormalResource(getActivity(), 2131821620);
                TabMenu historyTab = TabMenu.MENU_TAB_HISTORY;
                applyItemOption(historyTab.getValue(), RefreshType.INVALIDATE);
                // keep the history tab in sync if it is visible
                if (getCurrentTabIndex() == historyTab.getValue()) {
                    // The history page is taken from the tab host rather than this page, so the
                    // matching row is reloaded in whichever page shows history.
                    FileListPage historyPage = TabRefreshState.getTabHost().getTab(TabRefreshState.getCurrentTabType().getValue());
                    int position = historyPage.getAdapter().indexOfPath(path);
                    if (position >= 0) {
                        historyPage.getAdapter().reloadAt(position);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

}
