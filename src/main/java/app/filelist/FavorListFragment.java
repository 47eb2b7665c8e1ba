/*
 * Runs the favorites tab of the file list. A drawer menu lists favor categories with entry counts,
 * and long-pressing an entry opens a dialog to hide, remove or rename it. Choosing a category
 * normalizes its name and sets it as the query. In FILE_LIST mode its entries are loaded on a
 * background task; otherwise a reload message is posted. Loaded entries pass through sortAndStore,
 * which filters them, puts folders before files and hands the result to loadList. resetTab decides
 * per refresh type whether to skip, redraw the adapter, or reload from the database on the
 * folderCache executor.
 */
package app.filelist;

import app.catalog.BookEntry;
import app.download.ThreadUtils;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FileList2;
import app.settings3.FontSize;
import app.settings3.TabMenu;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.FileActionDialog;
import com.alvario.easyview.dialog.InputDialog;
import com.alvario.easyview.dialog.ListDialog;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.google.android.material.navigation.NavigationView;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavorListFragment extends FileListPage {

    /**
     * Sets refreshPending from construction, so a refresh is already marked as pending before the
     * page is first reset.
     */
    public FavorListFragment(HostCallbacks host, boolean detailMode, FontSize fontSize, LayoutMode layoutMode) {
        super(host, TabMenu.MENU_TAB_FAVOR.getValue(), detailMode, fontSize, layoutMode);
        this.refreshPending = true;
    }

    /**
     * Static entry point used by the drawer's long-click handler, which runs inside an anonymous
     * listener; it only forwards to the instance method.
     */
    static void onFileLongClick(FavorListFragment self, android.view.View view, String path) {
        self.showFileActionDialog(view, path);
    }

    private void showFileActionDialog(android.view.View view, final String path) {
        try {
            // The hidden state is read before the dialog opens so that onToggled can compare it
            // with the state afterwards and reload only when it actually changed.
            final boolean isHide = MyApp.instance.isHiddenFavor(getActivity(), path);
            FileActionDialog dialog = new FileActionDialog(getActivity(), path, new FileActionDialog.EditResultListener() {

                @Override
                public void onToggled(FileActionDialog u1_) {
                    super.onToggled(u1_);
                    try {
                        if (isHide != MyApp.instance.isHiddenFavor(getActivity(), path)) {
                            // Same three-step sequence as rename and remove: hide the navigation
                            // after 20 ms, mark the page for a full reload, then post the list
                            // reload after 150 ms so it runs after the hide.
                            ViewUtils.postMessage(getHandler(), AppMessage.WM_NAV_HIDE.getValue(), 20);
                            requestRefresh(RefreshType.RELOAD);
                            ViewUtils.postMessage(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150);
                        }
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onRemoved(FileActionDialog u1_, final String name) {
                    super.onRemoved(u1_, name);
                    try {
                        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
                        // Removal is not done here; it only asks for confirmation, and the
                        // category is removed in onRemoveConfirmed from the positive button, while
                        // the negative button does nothing.
                        builder.setTitle(2131820902)
                                .setMessage(2131820802)
                                .setPositiveButton(ViewUtils.getString(getActivity(), 2131820774), (dialog, which) -> onRemoveConfirmed(name, dialog, which))
                                .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
                        ThemeHelper.showBuilderDialog(getActivity(), builder);
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onRenamed(FileActionDialog u1_, String oldName, String newName) {
                    super.onRenamed(u1_, oldName, newName);
                    try {
                        ViewUtils.postMessage(getHandler(), AppMessage.WM_NAV_HIDE.getValue(), 20);
                        // The category is renamed in the favor manager before the reload is
                        // requested, so the reload sees the new name.
                        MyApp.instance.getFavorManager().renameCategory(getActivity(), oldName, newName, true);
                        requestRefresh(RefreshType.RELOAD);
                        ViewUtils.postMessage(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150);
                    } catch (Exception e1) {
                    }
                }

                // Reached only from the confirmation dialog's positive button; name is the
                // category reported by the action dialog.
                private void onRemoveConfirmed(String name, DialogInterface dialog, int which) {
                    try {
                        ViewUtils.postMessage(getHandler(), AppMessage.WM_NAV_HIDE.getValue(), 20);
                        MyApp.instance.getFavorManager().removeCategory(getActivity(), name, true);
                        requestRefresh(RefreshType.RELOAD);
                        ViewUtils.postMessage(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150);
                    } catch (Exception e1) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e1) {
        }
    }

    /**
     * Opens the category in whatever list mode the app currently holds; null asks for the full
     * favorites list.
     */
    private void openFavor(String name) {
        FileList2 fileList2 = MyApp.instance.getListMode();
        openList(fileList2, name);
    }

    private void openList(FileList2 fileList2, final String title2) {
        ViewUtils.postMessage(getHandler(), AppMessage.WM_NAV_HIDE.getValue(), 20);
        // The raw name is normalized by the favor manager before use; the normalized value becomes
        // both the query and the status title.
        String title = MyApp.instance.getFavorManager().normalizeCategory(title2);
        setQuery(title);
        requestRefresh(RefreshType.RELOAD);
        // A null or empty normalized title means no category is selected, so the tab is reset to
        // the plain favorites view instead of loading entries.
        if (title == null || title.isEmpty()) {
            FileList2 favorMode = FileList2.FAVOR_LIST;
            resetTab(false);
            return;
        }
        if (fileList2 == FileList2.FILE_LIST) {
            try {
                // In FILE_LIST mode the entries are gathered off the UI thread; the progress
                // message is sent before the task starts and is closed in the finally block of
                // loadFilesInto.
                final List<BookEntry> items = new ArrayList<>();
                MyApp.instance.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY.getValue());
                backgroundTask.execute(() -> {
                    loadFilesInto(title, items);
                });
            } catch (Exception e1) {
            }
        } else {
            // In other list modes no entries are loaded here; the delayed reload message rebuilds
            // the list from the query set above.
            ViewUtils.postMessage(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150);
        }
    }

    /**
     * Status title rule: a null query shows one fixed string, an empty query shows another, and
     * any other query is shown as it is.
     */
    private String titleOrDefault(final String query) {
        if (query == null) {
            return ViewUtils.getString(getActivity(), 2131820901);
        }
        return query.isEmpty() ? ViewUtils.getString(getActivity(), 2131820909) : query;
    }

    /**
     * Rebuilds the navigation drawer from scratch on every call: the menu is cleared, categories
     * are imported, and per-subject counts are recomputed from the favor manager's current items.
     */
    private void buildDrawerMenu() {
        try {
            DrawerLayout root = (DrawerLayout) getRightContainer();
            NavigationView navigationView = root.findViewById(2131297634);
            ThemeHelper.applyNavigationStyle(getActivity(), navigationView);
            Menu menu = navigationView.getMenu();
            menu.clear();
            MyApp.instance.getFavorManager().importCategories(getActivity());
            KeyValueStore subjectCounts = MyApp.instance.getFavorManager().buildTabMenu(getActivity(), true);
            KeyValueStore subjectItemCounts = new KeyValueStore();
            Iterator<BookEntry> it = MyApp.instance.getFavorManager().getItems().iterator();
            // Example: items with subjects "", "A", "A" give totalItems2 = 3, subjectItems = 1 and
            // a count of 2 under "A" in subjectItemCounts.
            int totalItems2 = 0;
            int subjectItems = 0;
            // count all entries, those without a subject, and those per subject
            while (it.hasNext()) {
                String subject = it.next().getSubject();
                totalItems2++;
                if (subject.isEmpty()) {
                    subjectItems++;
                } else {
                    subjectItemCounts.putInt(subject, subjectItemCounts.getInt(subject) + 1);
                }
            }
            // The three fixed entries use ids 9999990 to 9999992; category entries start at
            // 99999999 + i, so the two ranges cannot collide.
            MenuItem m1 = menu.add(0, 9999990, 0, ViewUtils.getString(getActivity(), 2131820907));
            m1.setIcon(2131231349);
            m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        new ListDialog(getActivity(), new ListDialog.OptionListener() {

                            @Override
                            public void onDismissed(ListDialog b2_) {
                                super.onDismissed(b2_);
                            }

                            @Override
                            public void onConfirmed(ListDialog b2_) {
                                super.onConfirmed(b2_);
                                // Only a confirmed list dialog leads to canRefreshTab; dismissing
                                // it does nothing beyond the base handling.
                                canRefreshTab();
                            }
                        }).show();
                    } catch (Exception e1) {
                    }
                    // Returning false leaves the click unconsumed, so the menu's default handling
                    // still runs.
                    return false;
                }
            });
            MenuItem m2 = menu.add(0, 9999991, 0, ViewUtils.getString(getActivity(), 2131820900));
            m2.setIcon(2131231059);
            m2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ViewUtils.postMessage(getHandler(), AppMessage.WM_NAV_HIDE.getValue(), 20);
                    try {
                        new InputDialog(getActivity(), "", new InputDialog.TextInputListener() {

                            @Override
                            public void onChange(InputDialog s1_, String oldValue, String newValue) {
                                super.onChange(s1_, oldValue, newValue);
                                // The text entered in the input dialog, which starts empty, is
                                // added as a new category.
                                MyApp.instance.getFavorManager().addCategory(getActivity(), newValue, true);
                            }
                        }).show();
                    } catch (Exception e1) {
                    }
                    return false;
                }
            });
            // menu item id -> favor key, used for clicks and long clicks
            final KeyValueStore menuItems = new KeyValueStore();
            // The "all" entry shows the total count of every favor item, whatever its subject.
            MenuItem m3 = menu.add(0, 9999992, 0, ViewUtils.getString(getActivity(), 2131820901) + " (" + totalItems2 + ")");
            m3.setOnMenuItemClickListener(item -> {
                return openAllItem(item);
            });
            // Keys are stored as the decimal string of the menu item id, which both the click
            // handler and the long-click setup later read back.
            menuItems.put("" + m3.getItemId(), MyApp.instance.getFavorKey(null));
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onFavorMenuClick(menuItems, item);
                }
            };
            // One menu entry per category from buildTabMenu; an entry whose trimmed key is empty
            // shows the count of items without a subject, and the others look up the per-subject
            // count.
            for (int i = 0; i < subjectCounts.size(); i++) {
                String key = subjectCounts.keyAt(i);
                String value = subjectCounts.valueAt(i);
                key = key.trim();
                String str = key.isEmpty() ? value + " (" + subjectItems + ")" : value + " (" + subjectItemCounts.getInt(value) + ")";
                MenuItem m5 = menu.add(0, 99999999 + i, 0, str);
                m5.setOnMenuItemClickListener(listener);
                String replaceKey = MyApp.instance.getFavorKey(key);
                // An entry is added to the id map only when its favor key is non-empty, so only
                // those entries get a lookup target and a long-click handler.
                if (!replaceKey.isEmpty()) {
                    menuItems.put("" + m5.getItemId(), replaceKey);
                }
            }
            // Long-click handlers are attached each time the drawer opens, by looking up each
            // stored menu item id as a view id inside the drawer view.
            root.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerOpened(android.view.View drawerView) {
                    super.onDrawerOpened(drawerView);
                    int i = 0;
                    try {
                        while (i < menuItems.size()) {
                            try {
                                String key = menuItems.keyAt(i);
                                String value = menuItems.valueAt(i);
                                // A key that does not parse, or whose view is missing, is skipped
                                // by the inner catch, so the remaining entries still get their
                                // handler.
                                int id = Integer.parseInt(key);
                                if (id > 0) {
                                    android.view.View view = drawerView.findViewById(id);
                                    if (view != null) {
                                        view.setOnLongClickListener(v -> onItemLongClick(view, value, v));
                                    }
                                }
                            } catch (Exception e1) {
                            }
                            i++;
                        }
                    } catch (Exception e1) {
                    }
                }

                // Returning true consumes the long click; if opening the dialog throws, false lets
                // the view handle it normally.
                private boolean onItemLongClick(android.view.View view, String name, android.view.View v) {
                    try {
                        onFileLongClick(FavorListFragment.this, view, name);
                        return true;
                    } catch (Exception e1) {
                        return false;
                    }
                }
            });
            // The drawer is opened right after the menu and listeners are in place.
            root.openDrawer(8388611);
        } catch (Exception e1) {
        }
    }

    /**
     * Runs on backgroundTask; the finally block always closes the progress message that openList
     * opened, even when loading or sorting fails.
     */
    private void loadFilesInto(String name, List<BookEntry> items) {
        try {
            MyApp.instance.getFavorManager().loadEntries(getActivity(), name, items);
            sortAndStore(items);
        } catch (Exception ex) {
        } finally {
            MyApp.instance.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
        }
    }

    private void onMenuButtonClick(android.view.View view) {
        toggleDrawer();
    }

    private boolean onFavorMenuClick(final KeyValueStore menuItems, MenuItem item) {
        return openFavorItem(item, menuItems);
    }

    private void reloadItems() {
        getAdapter().refreshData(true);
    }

    private void refreshItems() {
        getAdapter().refreshData(true);
    }

    /**
     * Runs on the folderCache executor from resetTab and reloads the entries for the current title
     * from the database, with progress shown for the whole query.
     */
    private void loadFromDb() {
        try {
            MyApp.instance.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY.getValue());
            List<BookEntry> items2 = MyApp.instance.queryEntries(getActivity(), getCurrentTitle(), false);
            sortAndStore(items2);
        } catch (Exception e1) {
        } finally {
            MyApp.instance.sendMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
        }
    }

    /**
     * The clicked item's id is turned back into its string key to find the favor key stored for it
     * while the menu was built.
     */
    private boolean openFavorItem(MenuItem item, final KeyValueStore menuItems) {
        try {
            openFavor(menuItems.get("" + item.getItemId()));
            return true;
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Returns false even though the full list is opened, so the click is not reported as consumed.
     */
    private boolean openAllItem(MenuItem item) {
        openFavor(null);
        return false;
    }

    /**
     * Each entry is serialized into a KeyValueStore under a sort key and read back in sorted
     * order. For example, the file "/A/B.txt" gets the key "1/a/b.txt", while a folder's key
     * starts with "0", so all folders come before all files.
     */
    private void sortAndStore(List<BookEntry> items) {
        try {
            TextBuilder keyBuf = new TextBuilder();
            KeyValueStore electroSpineStore = new KeyValueStore();
            for (BookEntry item : items) {
                if (item == null) {
                    continue;
                }
                try {
                    // favFilter limits the result to folders only or to files only; any other
                    // value keeps both kinds.
                    if (favFilter == FavoriteFilter.favFolder && !item.isFolder()) continue;
                    if (favFilter == FavoriteFilter.favFile && item.isFolder()) continue;
                    String title = item.getPath().toLowerCase();
                    // folders sort before files
                    String sortKey;
                    if (item.isFolder()) {
                        String suffix = ViewUtils.pathSuffix(title);
                        sortKey = "0" + ViewUtils.pathPrefix(title) + " " + suffix;
                    } else {
                        sortKey = "1" + title;
                    }
                    // The serialized entry passes through StoragePaths.resolvePath before storage;
                    // entries that fail at any step are dropped by the per-item catch.
                    String path = item.serialize(keyBuf);
                    String fav = StoragePaths.resolvePath(getActivity(), path);
                    electroSpineStore.put(sortKey, fav);
                } catch (Exception e) {
                }
            }
            // The caller's list is cleared and refilled in place, so it ends up holding the
            // sorted, filtered entries.
            items.clear();
            for (int i = 0; i < electroSpineStore.sortedSize(); i++) {
                try {
                    // Entries that fail to deserialize or come back null are left out of the
                    // result.
                    BookEntry item = BookEntry.deserialize(electroSpineStore.sortedValueAt(i));
                    if (item != null) {
                        items.add(item);
                    }
                } catch (Exception e) {
                }
            }
            loadList(items, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void applyTheme(boolean dark) {
        try {
            super.applyTheme(dark);
            // Applies the tint to footer children after the base theme, so the base pass does not
            // overwrite it.
            ThemeHelper.applyTintToChildIds(getFooterView(), 2131230931, true, 2131297980);
        } catch (Exception e1) {
        }
    }

    @Override
    public boolean resetTab(boolean sortOrder) {
        // Any open search is closed before the reset, even when the debounce below returns early.
        closeSearch();
        try {
            // ignore repeated resets within 100 ms
            if (getAdapter().getTotalCount() > 2 && System.currentTimeMillis() - lastUpdateTime < 100) {
                return true;
            }
            MyApp.instance.prepareActivity(getActivity());
            lastUpdateTime = System.currentTimeMillis();
            super.resetTab(sortOrder);
            RefreshType type = getViewOption();
            // An adapter with 2 or fewer items is always fully reloaded, whatever view option is
            // pending.
            if (getAdapter().getTotalCount() <= 2) {
                type = RefreshType.RELOAD;
            }
            if (type == RefreshType.NONE) {
                return true;
            }
            if (type == RefreshType.INVALIDATE) {
                // Clearing the pending type to NONE before redrawing means the next reset will not
                // repeat this redraw.
                requestRefresh(RefreshType.NONE);
                ThreadUtils.runOnUi(getActivity(), () -> reloadItems());
                return true;
            }
            if (type == RefreshType.FORCE_INVALIDATE || type == RefreshType.PATH_INVALIDATE) {
                requestRefresh(RefreshType.NONE);

                ThreadUtils.runOnUi(getActivity(), () -> refreshItems());
                return true;
            }
            // Any other type, including RELOAD, queries the database again on folderCache.
            folderCache.execute(() -> loadFromDb());
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Any failure, such as the right container not being a DrawerLayout, is treated as closed.
     */
    public boolean isDrawerOpen() {
        try {
            DrawerLayout d1 = (DrawerLayout) getRightContainer();
            return d1.isOpen();
        } catch (Exception e1) {
            return false;
        }
    }

    @Override
    public boolean reloadList(boolean viewMode) {
        // In FILE_LIST mode a reload reopens the current title, which reruns the background load
        // instead of the base reload.
        if (MyApp.instance.getListMode() == FileList2.FILE_LIST) {
            openFavor(getCurrentTitle());
            return true;
        }
        return super.reloadList(viewMode);
    }

    @Override
    public void setQuery(String query) {
        super.setQuery(query);
        try {
            ViewUtils.setStartIcon(getStatusText(), 2131230931);
            ThemeHelper.applyTintToChildViews(getFooterView(), 2131230931, true, getStatusText());
        } catch (Exception e1) {
        }
        ViewUtils.setVisible(getStatusText(), true);
        // Example: after setQuery(null) the status text shows the fixed null-query title from
        // titleOrDefault.
        ViewUtils.setText(getStatusText(), titleOrDefault(getCurrentTitle()));
    }

    /**
     * Closes the drawer when it is open and returns true in that case only; with the drawer
     * closed, or on any error, it returns false.
     */
    @Override
    public boolean supportsSearch() {
        try {
            if (!isDrawerOpen()) {
                return false;
            }
            DrawerLayout d1 = (DrawerLayout) getRightContainer();
            d1.closeDrawer(8388611);
            return true;
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Only opens the drawer; when it is already open the call returns without closing it. The menu
     * is rebuilt on every open, so counts stay current.
     */
    public void toggleDrawer() {
        try {
            if (isDrawerOpen()) {
                return;
            }
            buildDrawerMenu();
            DrawerLayout d1 = (DrawerLayout) getRightContainer();
            d1.openDrawer(8388611);
        } catch (Exception e1) {
        }
    }

    @Override
    public void bindTab(android.view.View menuButton, int initialOffset, ViewPager2 viewPager, TabPagerAdapter swipePagerAdapter2) {
        super.bindTab(menuButton, initialOffset, viewPager, swipePagerAdapter2);
    }

    @Override
    protected void bindButtons() {
        super.bindButtons();
        try {
            setQuery(null);
            android.view.View menuButton = getStatusText();
            if (menuButton != null) {
                ViewUtils.setVisible(getStatusText(), true);
                menuButton.setOnClickListener(v -> onMenuButtonClick(v));
            }
        } catch (Exception e1) {
        }
    }
}
