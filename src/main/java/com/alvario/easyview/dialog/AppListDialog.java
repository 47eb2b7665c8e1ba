/*
 * Shows the device's installed applications in a RecyclerView and reports a tapped entry to an
 * AppSelectListener, closing the dialog when the listener returns true. The list is rebuilt each
 * time the dialog is shown. onShow clears the shared apps list, posts a delayed progress message
 * and starts a background thread. That thread queries the PackageManager, filters and wraps each
 * application as an IconItem, sorts the items by name with an in-place quicksort, and then hands
 * the list to the ListController on the UI thread. Its finally block posts the progress-close
 * message whether or not loading succeeded.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ThreadUtils;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.viewer.MessageDispatcher;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.IconItem;
import com.alvario.easyview.recyclerview.ArrangePreset;
import com.alvario.easyview.recyclerview.ListAdapter;
import com.alvario.easyview.recyclerview.ListController;

import java.util.ArrayList;
import java.util.List;

/**
 * 설치된 앱 목록을 보여주는 다이얼로그 클래스입니다.
 */
public class AppListDialog extends BaseDialog2 {
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK_FULL;
	/**
	 * Holds IconItem entries. It is cleared on the UI thread in onShow, filled and sorted on the
	 * loader thread, and then passed to ListController.setItems through runOnUi.
	 */
	private final List apps = new ArrayList();
    private final AppSelectListener listener;

    /**
     * 선택 callback 입니다.
     */
    public static abstract class AppSelectListener {
        public void onShow(AppListDialog dialog) {}
        public abstract boolean onItemSelected(AppListDialog dialog, IconItem selected);
    }

    /**
     * 생성자
     */
    public AppListDialog(AppCompatActivity activity, AppSelectListener listener) {
        super(activity, R.layout.dialog_app_list, R.id.layoutMain, theme, true);
        this.listener = listener;
        
        TextView txtTitle = this.getContentView().findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            ViewUtils.setTextRes(txtTitle, R.string.app_list_setting);
            if (MyApp.settings.isDarkTheme(activity)) {
                ViewUtils.setTextColor(txtTitle, Color.WHITE);
            }
        }
        
        ImageButton btnClose = this.getContentView().findViewById(R.id.btnClose);
        if (btnClose != null) {
            final AppListDialog fthis = this;
            btnClose.setOnClickListener(v -> fthis.onCloseClicked(v));
        }

        // Captured once so that onItemBound styles every row with the same tint flag, even if the
        // setting changes while the dialog is open.
        boolean isTintMode = MyApp.settings.isTintEnabled(activity);

        RecyclerView recycler = this.getContentView().findViewById(R.id.recyclerList);
        ListAdapter adapter = new ListAdapter(this.isAccentEnabled());
        ListController list = new ListController(this.getContentView().getContext(), recycler, adapter);
        list.setLayoutType(1);
        list.setCallback(new ArrangePreset() {
            @Override
            public boolean onItemClick(View view, int pos, IconItem item) {
                // A null listener, a false return or an exception thrown by the listener all leave
                // the dialog open and report the click as unhandled.
                try {
                    if (AppListDialog.getListener(AppListDialog.this) != null &&
                            AppListDialog.getListener(AppListDialog.this).onItemSelected((AppListDialog)AppListDialog.this.self(), item)) {
                        AppListDialog.this.handleClose();
                        return true;
                    }
                } catch (Exception ignored) { }
                return false;
            }

            @Override
            public boolean onItemLongClick(View itemView, int position, IconItem item) {
                return false;
            }

            @Override
            public boolean onItemBound(ViewGroup itemView, int position, IconItem item) {
                // Each row gets the same styling as the dialog body, but it is passed the tint
                // flag where the body is passed isDarkMode().
                BaseDialog2.attachTo(activity, itemView, AppListDialog.this.isAccentEnabled(), isTintMode);
                return false;
            }
        });
        // The list starts empty here; items arrive only after loadApps finishes and reloadList
        // runs on the UI thread.
        list.reset();

        attachTo(activity, this.getContentView(), this.isAccentEnabled(), this.isDarkMode());        
        // In tint mode the content background is forced to white and the title to black, overriding
        // the dark-theme title color set above.
        if (MyApp.settings.isTintEnabled(activity)) {
            ViewUtils.setBackgroundColor(this.getContentView(), Color.WHITE);        
            ViewUtils.setTextColor(txtTitle, Color.BLACK);
        }
        addLifecycle(new EasyDialog.DialogCallback() {
            private void reloadList(final ListController list) {
                try {
                    // Hands over the same list object the loader filled, so it must already be
                    // sorted when this runs.
                    list.setItems(AppListDialog.getApps(AppListDialog.this));
                } catch (Exception ignored) { }
            }

            private void loadApps(final AppCompatActivity activity, final ListController list) {
                try {
                    // getInstalledApps returns an empty list instead of null on failure, so the
                    // loop below needs no null check.
                    List apps = AppListDialog.this.getInstalledApps(activity);
                    PackageManager pm = activity.getPackageManager();
                    String myPackage = activity.getPackageName();
                    for (Object obj : apps) {
                        ApplicationInfo app = (ApplicationInfo) obj;
                        String appName = app.loadLabel(pm).toString();

                        // 자기 자신과 일부 패키지는 제외
                        if (!app.packageName.equals(myPackage) && !app.packageName.contains("arar") &&
                                !app.packageName.contains("maru") && !app.packageName.contains("geulga")) {
                            AppListDialog.getApps(AppListDialog.this).add(new IconItem(appName, app.packageName));
                        }
                    }
                    // Sorting happens on the worker thread, before the UI is given the list.
                    AppListDialog.refreshApps(AppListDialog.this, AppListDialog.getApps(AppListDialog.this));
                    ThreadUtils.runOnUi(activity, () -> reloadList(list));
                } catch (Exception ignored) {
                } finally {
                    // This runs even when the query or sort throws, so the message posted from
                    // onShow is always followed by its close message.
                    MessageDispatcher.postMessage(activity, AppListDialog.this.getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            }

            @Override
            public void onShow() {
                super.onShow();
                try {
                    // Clearing first keeps entries from an earlier showing from being duplicated
                    // when the loader appends again.
                    AppListDialog.getApps(AppListDialog.this).clear();
                    MessageDispatcher.postMessageDelayed(activity, AppListDialog.this.getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 300);
                    Runnable runnable = () -> loadApps(activity, list);
                    // A new unmanaged thread is started on every show, and nothing waits for it.
                    new Thread(runnable).start();
                } catch (Exception ignored) { }
            }
        });
        final AppListDialog fthis = this;
        // A cancel, for example from the back button, routes to onConfirm, which calls
        // listener.onShow.
        setCancelAction(dlg -> fthis.onConfirm(dlg)).createAlertDialog();
        this.rebuild();
    }

    /**
     * Package-level accessors let the anonymous callbacks above reach private fields.
     */
    static List getApps(AppListDialog data) { return data.apps; }
    static AppSelectListener getListener(AppListDialog data) { return data.listener; }

    private void onConfirm(DialogInterface dialog) {
        try {
            if (this.listener != null) {
                this.listener.onShow(this);
            }
        } catch (Exception ignored) { }
    }

    static void refreshApps(AppListDialog data, List list) {
        data.sortApps(list);
    }

    /**
     * Sorts the whole list ascending, case-sensitively and with ignoreSpace set. An empty list
     * gives highPos -1, and quickSort returns at its empty check.
     */
    private void sortApps(List list) {
        try {
            // 빠른 정렬 적용
            final int iLowPos = 0;
            final int iHighPos = list.size() - 1;
            final boolean bAscending = true;
            final boolean bIgnoreCase = false;
            final boolean bIgnoreSpace = true;
            quickSort(list, iLowPos, iHighPos, bAscending, bIgnoreCase, bIgnoreSpace);
        } catch (Exception ignored) { }
    }

    /**
     * Hoare-style quicksort with a middle pivot whose IconItem reference stays fixed while
     * elements move. Example, when compareNames ranks A<B<C: for [C,A,B], the pivot is A. i stops
     * at 0 and j stops at 1, so the swap gives [A,C,B] with i=1 and j=0. Recursing on [1,2] with
     * pivot C gives [A,B,C]. An exception abandons only the current call, so the list may be left
     * partly sorted.
     */
    private void quickSort(List list, int lowPos, int highPos, boolean ascending, boolean ignoreCase, boolean ignoreSpace) {
        try {
            if (list == null || list.isEmpty()) { return; }
            if (lowPos >= highPos) { return; }

            IconItem pivot = (IconItem)list.get(lowPos + ((highPos - lowPos) / 2));
            int i = lowPos;
            int j = highPos;

            while (i <= j) {
                // Both scans halt at the pivot item itself when compareNames returns 0 for equal
                // names, which keeps i and j inside the range.
                while (ViewUtils.compareNames(((IconItem)list.get(i)).getName(), pivot.getName(), ascending, ignoreCase, ignoreSpace) < 0) { i++; }
                while (ViewUtils.compareNames(((IconItem)list.get(j)).getName(), pivot.getName(), ascending, ignoreCase, ignoreSpace) > 0) { j--; }
                if (i <= j) {
                    // When i equals j the element already sits between the partitions, so only the
                    // indices move.
                    if (i != j) {
                        IconItem energy = (IconItem)list.get(i);
                        list.set(i, (IconItem)list.get(j));
                        list.set(j, energy);
                    }
                    i++;
                    j--;
                }
            }
            if (lowPos < j) { quickSort(list, lowPos, j, ascending, ignoreCase, ignoreSpace); }
            if (i < highPos) { quickSort(list, i, highPos, ascending, ignoreCase, ignoreSpace); }
        } catch (Exception ignored) { }
    }

    private void onCloseClicked(View v) {
        try {
            this.handleClose();
        } catch (Exception ignored) { }
    }

    /**
     * Any failure, including a null result from the PackageManager, yields an empty list, so
     * callers never receive null.
     */
    public List getInstalledApps(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            List apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            
            if (apps == null) {
                apps = new ArrayList();
            }

            return apps;
        } catch (Exception e) {
            return new ArrayList();
        }
    }
}
