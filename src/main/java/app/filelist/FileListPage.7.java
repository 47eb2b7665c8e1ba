package app.filelist;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.dropbox.FileTaskManager;
import app.prefs.SynchronizedStore;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.CustomValue;
import app.settings3.FontSize;
import app.settings3.ResetState;
import app.settings3.TabMenu;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PendingValueHolder;
import app.viewer.PreviewCache;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.dialog.StyleChoiceDialog;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.FontListItemData;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

public abstract class FileListPage {
    protected final BackgroundTask folderCache = new BackgroundTask();
    protected final BackgroundTask backgroundQueue = new BackgroundTask();
    protected final BackgroundTask saveTaskQueue = new BackgroundTask();
    private final HostCallbacks host;
    private final List<BookEntry> items = new ArrayList<>();
    public final int[] favTabIds = { R.id.layer_toolbar_1, R.id.layer_toolbar_2, R.id.layer_toolbar_3, R.id.layer_toolbar_4 };
    public final int[] altIconIds = { R.id.layer_bottombar_1, R.id.layer_bottombar_2, R.id.layer_bottombar_3, R.id.layer_bottombar_4 };
    public final int[] favIds = { R.id.tab_cont_0, R.id.tab_cont_1, R.id.tab_cont_2, R.id.tab_cont_3 };
    public boolean clickBlocked = false;
    public boolean gridAllowed = true;
    public boolean refreshPending = false;
    public boolean dialogOpen = false;
    public String currentFilter = "";
    protected final SynchronizedStore pathHistory = new SynchronizedStore();
    public boolean enabled = true;
    public String currentPath = "";
    protected long lastUpdateTime = 0;
    protected boolean paused = false;
    protected LayoutMode layoutMode = LayoutMode.VERT;
    private int tabIndex = 0;
    private PreviewCache.Callback bookmarkSource;
    private FontSize gridSize;
    private TabPagerAdapter adapter2 = null;
    private FileListController listAdapter = null;
    private TextView emptyText = null;
    private FileListManager adapter = null;
    private FastScrollRecyclerView recyclerView = null;
    private FileTaskManager.TaskListener dialogCallback;
    private View rootView = null;
    private View emptyView = null;
    private View progressView = null;
    private View bottomBar = null;
    private ViewGroup contentLayout = null;
    private ViewGroup rightContainer = null;

    public void onCopyItemsClick(View v) {
        try {
        	// 선택
            List<BookEntry> selectedItems = getAdapter().getCheckedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
            	return;
            }
            // The first checked item's text is used as the dialog title, so the list must be
            // non-empty, which the check above ensures.
            String title = selectedItems.get(0).toString();
            new StyleChoiceDialog(getActivity(), title, new StyleChoiceDialog.ResultCallback() {
            	@Override
            	public void onCancelled(final DialogInterface dialog) {
            		super.onCancelled(dialog);
            	}
            	@Override
            	public void onResult(final DialogInterface dialog, final PageViewMode style, final ViewDirection direction) {
            		try {
                    	CustomValue v2 = new CustomValue(style, direction);
            			for (BookEntry item : selectedItems) {
                            // Only visible items get the chosen style; the style is stored under
                            // each item's first segment, so items sharing a segment share one
                            // setting.
                            if (item.isVisible()) MyApp.app.saveViewStyle(getActivity(), item.getFirstSegment(), v2);
            			}
                        // 메세지
                        MessageDispatcher.showSystemResource(getActivity(), R.string.toast_group_set);
                        // The list is refreshed before the dialog closes so the new grouping shows
                        // at once.
                        onRefreshClick(null);
                		dialog.dismiss();
            		} catch (Exception ex) {}
            	}
            }).showDialog();
        } catch (Exception ex) {}
    }
    public ViewGroup getContentView() {
    	try {
    		if (contentLayout == null) {
    			contentLayout = (ViewGroup)getButtonBar().findViewById(R.id.auto_layout);
    		}
    		return contentLayout;
    	} catch (Exception ex) {
    		return null;
    	}
    }

	public void onDeleteClick(View v) {
        try {
        	// 선택
            List<BookEntry> items = getAdapter().getCheckedItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            AlertDialog.Builder dlg = ThemeHelper.createDialogBuilder(getActivity())
					.i(R.string.dlg_comfirm_delete)
					.r(R.string.btn_ok, (dialog, whichButton) -> onUnfavoriteSelected(items, dialog, whichButton))
					.k(R.string.btn_cancel, FileListPage::dismissCopyDialog);
            ThemeHelper.showBuilderDialog(getActivity(), dlg);
        } catch (Exception ex) {}
    }
    public ViewGroup getRightContainer() {
    	try {
    		if (rightContainer == null) {
    			rightContainer = (ViewGroup)getButtonBar().findViewById(R.id.btn_right_container);
    		}
    		return rightContainer;
    	} catch (Exception ex) {
    		return null;
    	}
    }
    public void onMoveClick(View v) {
        try {
        	// Moving needs both the feature access check and the app-level permission; either
        	// failing leaves the action silently.
        	if (!FeatureAccessChecker.requireEcAccess(getActivity())) {
        		return;
        	}
        	if (!MyApp.app.isMoveAllowed()) {
        		return;
        	}
        	// 선택
            List<BookEntry> items = getAdapter().getCheckedItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            AlertDialog.Builder dlg = ThemeHelper.createDialogBuilder(getActivity())
					.i(R.string.dlg_comfirm_move)
					.r(R.string.btn_ok, (dialog, whichButton) -> onCopySelected(items, dialog, whichButton))
					.k(R.string.btn_cancel, FileListPage::dismissMoveDialog);
            ThemeHelper.showBuilderDialog(getActivity(), dlg);
        } catch (Exception ex) {}
    }

	public View getFooterView() {
        try {
            if (bottomBar == null) {
                // 아래 바
                View bottomView = getBottomBar();
                if (bottomView == null) return null;
                // The footer, left panel and first panel are looked up once by the tab index at
                // first use and then cached; they stay tied to that tab. The index must be 0 to 3
                // to fit the id arrays, otherwise the lookup fails and null is returned.
                bottomBar = bottomView.findViewById(favIds[getCurrentTabIndex()]);
            }
            return bottomBar;
        } catch (Exception ex) {
        	return null;
        }
    }
    // 메뉴
    public void onMenuClick(View v) {
        try {
        	TabMenu menu = getCurrentTab();
            // On the file, history, favourite and bookmark tabs the menu button redraws the
            // current list or view; any other tab falls back to a full refresh.
            if (menu == TabMenu.MENU_TAB_FILE || menu == TabMenu.MENU_TAB_HISTORY || menu == TabMenu.MENU_TAB_FAVOR || menu == TabMenu.MENU_TAB_BOOKMARK) {
                if (isListShown()) {
                    refreshListView();
                } else {
                    refreshView();
                }
            } else {
            	onRefreshClick(v);
            }
        } catch (Exception ex) {}
    }
    public View getLeftPanel() {
        try {
            if (progressView == null) {
                progressView = getFileTabView().findViewById(altIconIds[getCurrentTabIndex()]);
            }
            return progressView;
        } catch (Exception ex) {
        	return null;
        }
    }
    public View getFirstPanel() {
        try {
            if (emptyView == null) {
                emptyView = getToolbar().findViewById(favTabIds[getCurrentTabIndex()]);
            }
            return emptyView;
        } catch (Exception ex) {
        	return null;
        }
    }
    public void onRefreshClick2(View v) {
        try {
            toggleHiddenFiles();
        } catch (Exception ex) {}
    }
    /**
     * Grid mode is downgraded to the vertical list when grids are not allowed, and the field
     * itself is overwritten, so later calls see VERT too.
     */
    public LayoutMode getViewMode() {
    	if (!gridAllowed && layoutMode == LayoutMode.GRID) {
    		layoutMode = LayoutMode.VERT;
    	}
        return layoutMode;
    }
    public FileListManager getAdapter() {
        if (adapter == null) {
            initAdapter();
        }
        return adapter;
    }
    protected FileTaskManager.TaskListener getOperationListener() {
        if (dialogCallback == null) {
            dialogCallback = new FileTaskManager.TaskListener() {
                @Override
                public boolean onPrompt(AppCompatActivity activity, String path, List items) {
                    return prepareList(activity, path, items, false);
                }
                @Override
                public boolean onPromptList(AppCompatActivity activity, String path, List items) {
                    return prepareList(activity, path, items, true);
                }
                // 목록을 준비한다.
                public boolean prepareList(final AppCompatActivity activity, final String path, final List<BookEntry> list, final boolean isList) {
                    try {
                    	// The adapter is unlocked first so the list can accept the new items even
                    	// if filtering fails below.
                    	getAdapter().setLocked(false);
                        // 방금 구한 목록 필터링
                        final List<BookEntry> newList = filterItems(activity, path, list);
                        // A null from filtering means the result is dropped and the prompt reports
                        // false to the task manager.
                        if (newList == null) return false;
                        // 현재 목록이면
                        final boolean isCur = getCurrentTab() == TabMenu.MENU_TAB_FILE && isCurrentPath(path);
                        // 목록 적용 (백그라운드)
                        if (isCur) {
                            // Clearing the path history must happen before the background load is
                            // queued, because the queued task rebuilds the current list.
                            pathHistory.clear();
                        }
                        // Sorting runs on the background queue; the UI update is posted back to
                        // the UI thread once sorting finishes.
                        backgroundQueue.execute(() -> loadInBackground(isCur, activity, newList, path, isList));
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }
                private void openAndRefresh(final AppCompatActivity activity, final String path, final List<BookEntry> list, final boolean isList) {
                    FileListPage.this.openPath(activity, path, list, isList);
                    // updateView is called only when the adapter has flagged itself, which avoids
                    // a redraw after every open.
                    if (getAdapter().needsRefresh) {
                        getAdapter().updateView();
                    }
                }
				private void loadInBackground(boolean isCur, final AppCompatActivity activity, final List<BookEntry> list, final String path, final boolean isList) {
					try {
						// The progress indicator opens before sorting and is closed in finally, so
						// it also closes after an exception; on success the close message is sent
						// twice, before the UI post and again in finally.
						ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_NOW.getValue());
						// 목록 구성
						if (isCur) {
						    buildSortedFileList(activity, list);
						} else {
							prepareSortedList(activity, path, list);
						}
                        ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
                        // The view must be touched only on the UI thread, so openPath and any
                        // pending adapter update run through runOnUi.
                        ThreadUtils.runOnUi(getActivity(), () -> openAndRefresh(activity, path, list, isList));
					} catch (Exception ex) {
					} finally {
						ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
					}
				}
            };
        }
        return dialogCallback;
    }
    protected PreviewCache.Callback getFileListener() {
        if (bookmarkSource != null) return bookmarkSource;
        bookmarkSource = new PreviewCache.Callback() {
        	// 항목 갱신 통지
        	@Override
        	public void onItem(Context activity, String path) {
            	try {
    		        ViewUtils.sendMessage(MyApp.app.getMainHandler(), AppMessage.CODE_FILELIST_UPDATE_ITEM.getValue(), "file", path);
            	} catch (Exception ex) {}
        	}
        	// 끝남
        	@Override
        	public void onDone(Context context) {
            	try {
                    MyApp.app.postMessage(AppMessage.WM_FILELIST_INVALIDATE.getValue(), new String[0]);
            	} catch (Exception ex) {}
        	}
        };
        return bookmarkSource;
    }
    public void onFilterClick(View v) {
        // 옵션창 보여주기
        try {
            new OptionDialog(getActivity(), new OptionDialog.Listener() {
                @Override
                public boolean onConfirm(OptionDialog self) {
                    try {
                        if (getActivity().isFinishing()) {
                        	return true;
                        }
                    } catch (Exception ex) {}
                    closeSearchView();
                    // 옵션 확인 통지
                    MyApp.app.postMessage(AppMessage.WM_FILELIST_OPTION_OK.getValue(), new String[0]);
                    return true;
                }
            }).showDialog();
        } catch (Exception ex) {}
    }
    public int getCurrentTabIndex() {
        return tabIndex;
    }
    public void onViewOptionClick(View v) {
    	// 옵션창 보여주기
    	try {
            // 새로고침
            onRefreshClick(v);
            // 통지
            MyApp.app.postMessage(AppMessage.WM_VIEW_OPTION.getValue(), new String[0]);
            // 창 열기
            MyApp.app.openViewOptions(v.getContext());
    	} catch (Exception ex) {}
    }
    public TabMenu getCurrentTab() {
    	return TabMenu.fromValue(getCurrentTabIndex());
    }
    /**
     * The order matters: refresh and close search first, then reset the folder, base values and
     * path. It always returns false.
     */
    public boolean resetState() {
        onRefreshClick(null);
        closeSearch();
        changeFolder("");
        PendingValueHolder.initBase(getActivity());
        dialogOpen = false;
        setCurrentPath("");
        return false;
    }
    public FileListController getListView() {
    	return listAdapter;
    }
    /**
     * 새로고침
     */
    public boolean canRefreshTab() {
        return reloadList(true);
    }

    public TextView getStatusText() {
        try {
            if (emptyText == null) {
                // The status text depends on the footer view; if the footer is null the lookup
                // throws and null is returned.
                emptyText = getFooterView().findViewById(R.id.btn_href_path_pos);
            }
            return emptyText;
        } catch (Exception ex) {
        	return null;
        }
    }

    public boolean reloadList(boolean same) {
        // When hasPermission returns true the reload is skipped before any state is touched, and
        // the caller gets false.
        if (hasPermission()) return false;
        MyApp.app.beginReload();
        PendingValueHolder.initBase(getActivity());
        try {
            onRefreshClick(null);
            closeSearch();
            // 위치 잡기용 아이템 목록을 준비한다.
            if (!getAdapter().isPendingScroll()) {
                getAdapter().scheduleScrollTo(same, ItemViewHelper.buildItemListWith(getActivity(), getAdapter(), MyApp.app.currentPath));
            }
            PendingValueHolder.setPendingText("");
            // 재구성 필요
            ItemViewHelper.reloadNeeded = true;
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
            	final String path = StoragePaths.stripRootAlias(getActivity(), MyApp.app.currentPath);
            	// 새로 읽어야 하면 캐시 정리
            	final RefreshType option = getViewOption();
            	// An empty list is always reloaded even when the tab's refresh flag says
            	// otherwise, so a tab that never loaded is not stuck showing nothing; only a
            	// RELOAD result clears the folder cache for the path.
            	final RefreshType value = option != RefreshType.RELOAD && getAdapter().getItemCount() <= 0 ? RefreshType.RELOAD : option;
            	if (value == RefreshType.RELOAD) {
            		FileOps.getCacheManager().clearCache(getActivity(), path);
            	}
            	return navigateTo(path, false);
            } else {
            	return resetTab(false);
            }
        } finally {
            MyApp.app.loadState = ResetState.NONE;
        }
    }
    public RefreshType getViewOption() {
        return TabRefreshState.getFlag(getCurrentTab());
    }
    protected void applyItemOption(int position, RefreshType value) {
        try {
            if (adapter2 == null) return;
            adapter2.getTabOrNull(position).requestRefresh(value);
        } catch (Exception ex) {}
    }
    public AppCompatActivity getActivity() {
        return host.getActivity();
    }
    public void requestRefresh(RefreshType value) {
        TabRefreshState.setFlag(getCurrentTab(), value);
    }
    public List<BookEntry> getSelectedItems() {
        return items;
    }
    public void saveOptionEnabled(RefreshType flag, boolean value) {
    	TabRefreshState.setFlagChecked(getCurrentTab(), flag, value);
    }
    public boolean initAdapter() {
    	try {
    		// The layout id is read before the list exists, so the view holder factory gets the
    		// layout for the current mode.
    		final int layout = getLayoutResId();
    		recyclerView = (FastScrollRecyclerView) rootView.findViewById(2131297558);
	        // 목록 동작
	        final ListItemCallbacks.SelectionListener listener = new ListItemCallbacks.SelectionListener() {
	            private void updateItemCheck(ListItemHolder holder, View v) {
	                if (holder.isLocked()) {
	                    return;
	                }
	                getAdapter().updateItem(holder);
	            }
	            private void handleItemClick(FileViewHolderFactory.ItemHolder h, RecyclerView.ViewHolder aVh, BookEntry entry, final View v) {
	                try {
	                    if (clickBlocked) {
	                        return;
	                    }
	                    // Clicks on an area that is not visible are ignored, which prevents
	                    // actions from hidden cells.
	                    if (ViewUtils.isVisible(h.getClickArea()) == false) return;
	                    // 클릭 통지
	                    final int pos = aVh.j();
	                    FileListPage.callOnItemLongPress(FileListPage.this, getAdapter(), v, entry.toString(), pos, pos);
	                } catch (Exception ex) {}
	            }
	            private void bindHolder(final RecyclerView.ViewHolder aVh, int position, final ListItemHolder info, final View v) {
	                FileListPage.bindViewHolder(FileListPage.this, aVh, position, info);
	            }

	            @Override
	            public AppCompatActivity getContextActivity() {
	                return getHostActivity();
	            }

	            @Override
	            public void onBindItem(final RecyclerView.ViewHolder aVh, int position, final ListItemHolder info) {
	                if (aVh == null) {
	                    return;
	                }
	                try {
	                    // A negative position means the holder is no longer bound to an item, so
	                    // binding stops.
	                    if (aVh.j() < 0) return;
	                    final FileViewHolderFactory.ItemHolder h = (FileViewHolderFactory.ItemHolder)aVh;
	                    final FontListItemData item = (FontListItemData) info.getData();
	                    if (item.entry == null) {
	                        return;
	                    }
	                    // A copy of the entry is made so the click listeners below keep the item
	                    // as it was at bind time.
	                    final BookEntry entry = new BookEntry(item.entry);
			            final boolean isGrid = getViewMode() == LayoutMode.GRID;
	                    // 정보 표시/선택
	                    try {
	                    	// The separate select area is wired only in list mode; in grid mode it
	                    	// keeps no handler from this bind.
	                    	if (!isGrid) {
	                    		if (h.getSelectArea() != null) {
	                    			ViewUtils.applyStyle(h.getSelectArea(), MyApp.app.getClickStyle(getContextActivity()));
	                    			h.getSelectArea().setOnClickListener(v -> updateItemCheck(info, v));
	                    		}
	                    	}
		                    // 클릭 통지
		                    final View.OnClickListener listener = v -> handleItemClick(h, aVh, entry, v);
		                    if (h.getClickArea() != null) {
		                        // 클릭 이벤트를 따로 설정
		                        ViewUtils.applyStyle(h.getClickArea(), MyApp.app.getClickStyle(getContextActivity()));
		                        h.getClickArea().setOnClickListener(listener);
		                    }
		                    final View icon = h.getIconView();
		                    if (icon != null) {
		                        icon.setOnClickListener(listener);
		                    }
		                    final View cover = h.getCoverView();
		                    if (cover != null) {
		                    	cover.setOnClickListener(listener);
		                    }
		                    // 체크 통지
		                    if (h.getCheckBox() != null) {
		                        // The checkbox state is set only while selection mode is on; in
		                        // normal mode the box keeps whatever state it had before.
		                        if ((isSelecting(FileListPage.this))) {
		                            h.getCheckBox().setChecked(info.checked);
		                        }
		                        h.getCheckBox().setOnClickListener(v -> bindHolder(aVh, position, info, v));
		                    }
	                    } catch (Exception ex) {}
	                    // 선택
	                    final boolean selected = info.isSelected();
	                    final String bookmarkUri = getDefaultTitle();
	                    // 셀 지오메트리 조정
	                    View textview = h.getTextContainer();
	                    final int cellWidth = getAdapter().getItemWidth();
	                    final View imageView = h.getImageView();
	                    // Cells are only reshaped in grid mode with a known width, making the
	                    // image square: width 300 gives height 300.
	                    if (cellWidth > 0 && isGrid) {
	                        // 높이
	                    	try {
		                        if (imageView != null && imageView.getLayoutParams().height != cellWidth) {
		                            imageView.getLayoutParams().height = cellWidth;
		                            // 웹사이트 아이콘 위치 조정
		                            View urlIcon = h.getSiteIconView();
		                            if (urlIcon != null) {
				                        if (MyApp.app.isSiteIconHidden()) {
		                                    ViewUtils.hideView(urlIcon);
				                        } else {
		                                    ViewUtils.showView(urlIcon);
		                                    // 높이 변경
											final int fsize = cellWidth * 2 / 5;
											if (urlIcon.getLayoutParams().height != fsize) {
												urlIcon.getLayoutParams().height = fsize;
											}
				                        }
		                            }
		                        }
	                    	} catch (Exception ex) {}
	                        // 높이 분리
	                    	try {
		                        // The text area fills the rest of the cell once the image height
		                        // is fixed.
		                        if (textview != null && textview.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
		                            textview.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		                        }
	                    	} catch (Exception ex) {}
	                    }
	                    // 상태표시
	                    ItemViewHelper.bindItem(entry.toString(), getContextActivity(), true, h, getAdapter(), position, selected, entry, bookmarkUri);
	                } catch (Exception ex) {}
	            }
	            @Override
	            public void onBindEnd() {
	            	super.onBindEnd();
	            	try {
	            		MyApp.app.refreshScreen(getContextActivity(), null, null, true);
	            	} catch (Exception ex) {}
	            }
	            @Override
	            public boolean onLongClick(View v, ListItemHolder info, RecyclerView.ViewHolder aVh) {
	                try {
			            // Pending open state is cleared before handling, so an earlier target is
			            // never reused by this press.
			            MyApp.app.clearPending();
			            MyApp.app.setPendingPath(null);
			            MyApp.app.setPendingTarget(null);
	                } catch (Exception ex) {}
	                try {
	                    final int pos = aVh.j();
	                    final BookEntry entry = ((FontListItemData)info.getData()).entry;
	                    if (entry == null) {
	                        return false;
	                    }
	                    try {
	                        // In selection mode a long press toggles the item instead of opening
	                        // it.
	                        if (isSelecting(FileListPage.this)) {
	                            bindViewHolder(FileListPage.this, aVh, pos, info);
	                            return true;
	                        }
	                    } catch (Exception ex) {}
	                    // Locked items are opened with the last flag false.
	                    return callOpenEntry(FileListPage.this, getAdapter(), v, pos, entry.toString(), !info.isLocked());
	                } catch (Exception ex) {
	                    return false;
	                }
	            }
	            @Override
	            public void onSelectionChanged(boolean isSelected, RecyclerView.ViewHolder aVh) {
	            }
	            @Override
	            public void onInputEnabled(boolean enabled) {
	                if (getViewPager(FileListPage.this) != null) {
	                	try {
		                	// Swiping is enabled only when input is enabled and the app setting
		                	// allows it; setUserInputEnabled is called only when the value
		                	// actually changes.
		                	enabled = enabled ? MyApp.app.isSwipeEnabled() : false;
		                	if (getViewPager(FileListPage.this).e() != enabled) {
		                		getViewPager(FileListPage.this).setUserInputEnabled(enabled);
		                	}
	                	} catch (Exception ex) {}
	                }
	            }

				@Override
				public boolean onMenuRequest(View aView, ListItemHolder aInfo, RecyclerView.ViewHolder aVh) {
	            	try {
	            		// The find tab has no item menu, so the request reports not handled.
	            		if (getCurrentTab() == TabMenu.MENU_TAB_FIND) return false;
		        		onMenuClick(aView);
		        		return true;
	            	} catch (Exception ex) {
	            		return false;
	            	}
				}
				@Override
				public void onZoomIn() {
					super.onZoomIn();
					try {
						final FontSize value = MyApp.app.getGridSize(getCurrentTab());
                        // Zooming stops at the largest size; the first visible item is saved
                        // before the size change so the list can return to it after the grid is
                        // rebuilt.
                        if (value == FontSize.getMaximum()) return;
	                	try {
	                        getAdapter().saveFirstVisible();
	                	} catch (Exception ex) {}
                        // 줌인
                        final FontSize newValue = FontSize.fromIndex(value.getIndex() + 1);
	                    MyApp.app.setGridSize(getCurrentTab(), newValue);
	                    MyApp.app.saveSettings(getContextActivity());
	                    // 통지
	                    ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.WM_FILELIST_GRID_CHANGE.getValue());
					} catch (Exception ex) {}
				}
				@Override
				public void onZoomOut() {
					super.onZoomOut();
					try {
						final FontSize iValue = MyApp.app.getGridSize(getCurrentTab());
                        // Zooming out stops at the smallest size; each step moves the size index
                        // by one, and the new size is saved to settings right away.
                        if (iValue == FontSize.getMinimum()) return;
	                	try {
	                        getAdapter().saveFirstVisible();
	                	} catch (Exception ex) {}
                        // 줌아웃
                        final FontSize newValue = FontSize.fromIndex(iValue.getIndex() - 1);
	                    MyApp.app.setGridSize(getCurrentTab(), newValue);
	                    MyApp.app.saveSettings(getContextActivity());
	                    // 통지
	                    ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.WM_FILELIST_GRID_CHANGE.getValue());
					} catch (Exception ex) {}
				}
	        };
	        // The first call builds the adapter and returns true; later calls only swap the
	        // listener and reapply the column setting, and return false.
	        if (adapter == null) {
	            adapter = new FileListManager(getCurrentTabIndex(), null, recyclerView, Collections.singletonList(new FileViewHolderFactory(layout)), listener);
	            // 기존 값 적용
	            adapter.setColumnSetting(getCurrentTabIndex());
				return true;
	        }
	        adapter.setAdapterListener(listener);
	        // 기존 값 적용
	        adapter.setColumnSetting(getCurrentTabIndex());
    	} catch (Exception ex) {
    	}
        return false;
    }
    public String getPath() {
        try {
            // An empty filter is filled from the app's current path before being returned.
            if (currentFilter.isEmpty()) {
                setCurrentPath(MyApp.app.currentPath);
            }
        } catch (Exception ex) {}
        return currentFilter;
    }
}
