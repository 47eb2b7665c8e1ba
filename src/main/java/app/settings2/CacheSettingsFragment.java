/*
 * Builds the cache and network settings page. onContentReady binds pickers and switches to values
 * in MyApp.settings, wires the clear buttons, and starts background threads that measure the file,
 * cache, thumbnail and FTP directories. Each picker or switch writes its choice back to settings,
 * saves at once, then redraws its row. Clearing runs on a worker thread, reports the size removed
 * through MessageDispatcher, then starts the matching size task so the button label is recomputed.
 * Sizes are computed off the UI thread and posted back with ThreadUtils.runOnUi before any view is
 * touched, while the static CacheCleaner.excludePath is set during a clear and cleared again
 * afterwards.
 */
package app.settings2;

import app.filelist.FileListPage;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FileListDialog2;

import app.cache.CacheCleaner;
import app.cache.CachePaths;

import app.catalog.BookEntry;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.remote.StorageType;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.settings3.CleanupPeriod;
import app.settings3.LogLevel;
import app.settings3.NetworkDownLimit;
import app.settings3.NetworkDownMode;
import app.settings3.OverwritePolicy;

import app.viewer.ButtonLayoutHelper;
import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;

import java.io.File;

public class CacheSettingsFragment extends BaseFragment {
    /**
     * Runs only the thumbnail clear, and onDestroy cancels it; the other workers here are plain
     * threads.
     */
    protected final BackgroundTask taskRunner = new BackgroundTask();

    public CacheSettingsFragment() {
    }

    public CacheSettingsFragment(FileListPage.HostCallbacks host) {
        super(host);
        // Only this constructor swaps in the cache layout, so the no-argument form inflates the
        // base layout.
        layoutId = R.layout.fragment_cache_setting;
    }

    private void showConfirmDialog(StorageType stype) {
        try {
            // The dialog gets a callback that overrides nothing, so this page does nothing when it
            // closes.
            new FileListDialog2(getHostActivity(), stype, new FileListDialog2.CloseCallback() {}).show();
        }
        catch (Exception ignored) { }
    }

    private void clearCacheFiles(Context ctx) {
        try {
            BookEntry book = BookEntry.parse(MyApp.settings.lastBookPath);
            // The first segment of the last opened book path is stored in the shared excludePath
            // inside the condition, then cleared unless it is a named volume path. With no
            // parsable book, it stays as the click handler left it.
            if (book != null && StoragePaths.isNamedVolumePath(ctx, (CacheCleaner.excludePath = book.getFirstSegment())) == false)
                CacheCleaner.excludePath = "";

            // totallen sums what sizeOf returns for the file and cache directories; for example, 3
            // MB plus 2 MB is reported as 5 MB deleted.
            long  filelen, cachelen, totallen = 0;
            File  file;
            String path = CachePaths.getTypeDir(ctx, StorageType.FILE);
            // The assignment inside the sum also keeps each directory's own figure in filelen and
            // cachelen.
            totallen += (filelen = MyApp.settings.sizeOf(ctx, path, true));

            path = CachePaths.getTypeDir(ctx, StorageType.CACHE);
            totallen += (cachelen = MyApp.settings.sizeOf(ctx, path, true));

            try {
                // 기본 Glide 캐시 디렉토리 가져오기
                file = com.bumptech.glide.Glide.getPhotoCacheDir(ctx);
                if (file != null) {
                    path = file.getAbsolutePath();
                    // The Glide photo cache goes through the same call, but its result is not
                    // added to totallen, so the message counts only the two directories.
                    MyApp.settings.sizeOf(ctx, path, true);
                }
            }
            catch(Exception ignored) { }

            // CacheManager is refreshed after the directories are processed and before the report
            // is shown.
            CacheManager.refreshCache(ctx);

            String tmpstr = ViewUtils.formatSize(totallen) + " of cache files deleted.";
            MessageDispatcher.showLevelText(getHostActivity().getApplicationContext(), LogLevel.SYSTEM, tmpstr);
            // This starts another thread, and the label is rewritten only when that thread posts
            // back.
            startFileSizeTask(); // 남아있는 파일/캐시 용량 계산 하는 함수

        }
        catch (Exception ignored) { }
        finally {
            // Runs even when a step throws, so the shared excludePath never outlives this call.
            CacheCleaner.excludePath = "";
        }
    }

    private void clearDownloadFiles(Context ctx) {
        // Stays 0 if the size call throws, and the message then still reports zero bytes.
        long ftpsize = 0;
        try {
            // Each step has its own try, so a failure in sizing or refreshing still lets the
            // report and the recount run.
            try {
                String  ftppath = CachePaths.getTypeDir(ctx, StorageType.FTP);
                ftpsize = MyApp.settings.sizeOf(ctx, ftppath, true);
                CacheManager.refreshCache(ctx);
            }
            catch (Exception ignored) { }

            try {
                String tmpstr = ViewUtils.formatSize(ftpsize) + " of download files deleted.";
                // getHostActivity must still return an activity when the worker reaches this line,
                // otherwise the report and the recount are both skipped.
                MessageDispatcher.showLevelText(getHostActivity().getApplicationContext(), LogLevel.SYSTEM, tmpstr);
                startFtpSizeTask(); // 남아있는 ftp 캐시 용량 계산
            }
            catch (Exception ignored) { }
        }
        finally {
            CacheCleaner.excludePath = "";
        }
    }

    private void clearThumbnailCache(Context ctx) {
        long iconsize = 0;
        try {
            try {
                String  iconpath = CachePaths.getTypeDir(ctx, StorageType.ICON);
                iconsize = MyApp.settings.sizeOf(ctx, iconpath, true);
            }
            catch (Exception ignored) { }

            try {
                String tmpstr = ViewUtils.formatSize(iconsize) + " of Thumbnail cache files deleted.";
                MessageDispatcher.showLevelText(getHostActivity().getApplicationContext(), LogLevel.SYSTEM, tmpstr);
                startIconSizeTask(); // 남아있는 아이콘 캐시 용량 계산 하는 함수
                // Unlike the other two clears, the cache refresh here comes after the report and
                // the recount start, and it is skipped if the report throws.
                CacheManager.refreshCache(ctx);
            }
            catch (Exception ignored) { }
        }
        finally {
            CacheCleaner.excludePath = "";
        }
    }

    /**
     * Runs on a worker thread, and only the computed number crosses to the UI thread, where the
     * view is updated.
     */
    private void startFtpSizeUpdate(Context ctx) {
        try {
            long size = CacheCleaner.computeTypeSize(ctx, StorageType.FTP, true);
            ThreadUtils.runOnUi(getHostActivity(), () -> showFtpSize(size));
        }
        catch (Exception ignored) { }
    }

    private void showFtpSize(long size) {
        try {
            // Throws if the root view is gone, for example after the fragment is destroyed, and
            // the catch drops the update.
            View view = (getRootView().findViewById(R.id.ftp_files_size));
            setSizeLabel(view, R.string.redundant_ftp_files, size);
        }
        catch (Exception ignored) { }
    }

    private void showFileAndCacheSize(long filesize, long cachesize) {
        try {
            View view = getRootView().findViewById(R.id.cache_files_size);
            // The two sizes are shown as one figure; for example, 4 MB of files plus 1 MB of cache
            // labels the button with 5 MB.
            setSizeLabel(view, R.string.delete_cache_files, filesize + cachesize);
        }
        catch (Exception ignored) { }
    }

    private void updateFileAndCacheSize(Context ctx) {
        try {
            // Both sizes are computed before posting, so the UI sees one combined update rather
            // than two.
            long fsize = CacheCleaner.computeTypeSize(ctx, StorageType.FILE, true);
            long csize = CacheCleaner.computeTypeSize(ctx, StorageType.CACHE, true);
            ThreadUtils.runOnUi(getHostActivity(), () -> showFileAndCacheSize(fsize, csize));
        }
        catch (Exception ignored) { }
    }

    private void showIconSize(long size) {
        try {
            View view = (getRootView().findViewById(R.id.thumbnails_size));
            setSizeLabel(view, R.string.delete_thumbnails, size);
        }
        catch (Exception ignored) {}
    }

    private void updateIconSize(Context ctx) {
        try {
            long size = CacheCleaner.computeTypeSize(ctx, StorageType.ICON, true);
            ThreadUtils.runOnUi(getHostActivity(), () -> showIconSize(size));
        }
        catch (Exception ignored) { }
    }

    private static void onFirstSwitchToggled(SwitchCompat toggle, Context ctx, View v) {
        // The click listener runs after the switch has flipped, so isChecked gives the new state,
        // which is saved at once.
        MyApp.settings.setUploadWhenWifi(toggle.isChecked());
        MyApp.settings.save(ctx);
    }

    private static void onSecondSwitchToggled(SwitchCompat toggle, Context ctx, View v) {
        // Saves auto tagging the same way the upload-when-Wi-Fi switch saves its flag.
        MyApp.settings.setAutoTagging(toggle.isChecked());
        MyApp.settings.save(ctx);
    }

    private static void onThirdSwitchToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.settings.setLightweightUi(toggle.isChecked());
        MyApp.settings.save(ctx);
    }

    /**
     * Edits the FTP cleanup period. The list position is used as the CleanupPeriod index, so the
     * array order must match the enum indices.
     */
    private void onSecondPickerClick(View v) {
        try {
            final Context ctx = getAppContext();
            ButtonLayoutHelper.showSelectDialog(
                v, R.array.cleanup_periods, MyApp.settings.ftpCleanupSetting().getIndex(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        // Returns true only if the save and the row redraw both succeed; any
                        // exception returns false.
                        try {
                            MyApp.settings.setFtpCleanupPeriod(CleanupPeriod.fromIndex(position));
                            MyApp.settings.save(ctx);
                            // The row is redrawn from the stored setting, not from position, so it
                            // shows what was actually saved.
                            ViewUtils.setupSettingRow(getRootView(), R.id.ftp_file_cleanup_period, R.array.cleanup_periods,
                                    MyApp.settings.ftpCleanupSetting().getIndex());
                            return true;
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                });
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same flow as the FTP period picker, but for the file cleanup period.
     */
    private void onFirstPickerClick(View v) {
        try {
            final Context ctx = getAppContext();
            ButtonLayoutHelper.showSelectDialog(
                v, R.array.cleanup_periods, MyApp.settings.fileCleanupSetting().getIndex(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            MyApp.settings.setFileCleanupPeriod(CleanupPeriod.fromIndex(position));
                            MyApp.settings.save(ctx);
                            ViewUtils.setupSettingRow(getRootView(), R.id.file_cleanup_period, R.array.cleanup_periods,
                                MyApp.settings.fileCleanupSetting().getIndex());
                            return true;
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                });
        }
        catch (Exception ignored) { }
    }

    /**
     * Edits the overwrite policy, mapping the list position to OverwritePolicy by index.
     */
    private void onThirdPickerClick(View v) {
        try {
            final Context ctx = getAppContext();
            ButtonLayoutHelper.showSelectDialog(
                v, R.array.select_overwrite_policy, MyApp.settings.overwritePolicySetting().getIndex(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            MyApp.settings.setOverwritePolicy(OverwritePolicy.fromIndex(position));
                            MyApp.settings.save(ctx);
                            ViewUtils.setupSettingRow(getRootView(), R.id.overwrite_policy, R.array.select_overwrite_policy,
                                MyApp.settings.overwritePolicySetting().getIndex());
                            return true;
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                });
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the index-based pickers, this one treats the list position as the NetworkDownLimit
     * code, so codes must equal array positions; for example, position 2 becomes fromCode(2).
     */
    private void onFourthPickerClick(View v) {
        try {
            final Context ctx = getAppContext();
            ButtonLayoutHelper.showSelectDialog(
                v, R.array.list_network_down_limit, MyApp.settings.networkDownLimitSetting().getCode(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            MyApp.settings.setNetworkDownLimit(NetworkDownLimit.fromCode(position));
                            MyApp.settings.save(ctx);
                            ViewUtils.setupSettingRow(getRootView(), R.id.network_down_limit, R.array.list_network_down_limit,
                                MyApp.settings.networkDownLimitSetting().getCode());
                            return true;
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                });
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same code-based mapping as the download limit picker, but for NetworkDownMode.
     */
    private void onFifthPickerClick(View v) {
        try {
            final Context ctx = getAppContext();
            ButtonLayoutHelper.showSelectDialog(
                v, R.array.list_network_down_mode, MyApp.settings.networkDownModeSetting().getCode(),
                new ViewUtils.SelectionCallback() {
                    @Override
                    public boolean onSelected(int position) {
                        try {
                            MyApp.settings.setNetworkDownMode(NetworkDownMode.fromCode(position));
                            MyApp.settings.save(ctx);
                            ViewUtils.setupSettingRow(getRootView(), R.id.network_down_mode, R.array.list_network_down_mode,
                                MyApp.settings.networkDownModeSetting().getCode());
                            return true;
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                });
        } catch (Exception ignored) {
        }
    }

    private void onFtpCleanClick(View v) {
        // Opens the file-list dialog for FTP storage instead of clearing it directly.
        try{showConfirmDialog(StorageType.FTP); }
        catch (Exception ignored) {}
    }

    private void onCacheCleanClick(View v) {
        // Takes the same dialog path as the FTP button, but for the cache storage type.
        try{showConfirmDialog(StorageType.CACHE); }
        catch (Exception ignored) {}
    }

    private void onCacheClearClick(View v) {
        try { // 스토리지 캐시 디렉토리에 있는 캐시 정파를 제거하는 루틴
            Context ctx = getAppContext();
            // excludePath is cleared before the worker starts, and clearCacheFiles may set it
            // again.
            CacheCleaner.excludePath = "";
            // The context is read here on the click thread, and the worker uses that captured
            // value.
            new Thread(() -> clearCacheFiles(ctx)).start();
        }
        catch (Exception ignored) { }
    }

    private void onDownloadClearClick(View v) {
        try {
            Context ctx = getAppContext();
            CacheCleaner.excludePath = "";
            new Thread(() -> clearDownloadFiles(ctx)).start();
        }
        catch (Exception ignored) { }
    }

    private void onThumbnailClearClick(View v) {
        // 썸네일 캐시 정보를 제거하는 루틴
        try {
            Context ctx = getAppContext();
            CacheCleaner.excludePath = "";
            // Only this clear goes through taskRunner, so onDestroy can cancel it.
            taskRunner.startThread(() -> clearThumbnailCache(ctx));
        }
        catch (Exception ignored) { }
    }

    /**
     * Does nothing for a missing view. A size of 0 or less shows the bare label, while a positive
     * size is appended in parentheses; for example, a size of 0 leaves just the label.
     */
    private void setSizeLabel(View view, int resId, long size) {
        if (view == null) return;
        try {
            String label = ViewUtils.getString(view.getContext(), resId);
            String text;
            if (size > 0)
                text = label + " (" + ViewUtils.formatSize(size) + ")";
            else
                text = label;
            ViewUtils.setText(view, text);
        }
        catch (Exception ignored) { }
    }

    /**
     * Each size task reads the context on the calling thread and starts a fresh thread per call,
     * so repeated clears can run several recounts at once.
     */
    private void startFtpSizeTask() {
        try {
            Context ctx = getAppContext();
            new Thread(() -> startFtpSizeUpdate(ctx)).start();
        }
        catch (Exception ignored) { }
    }

    private void startFileSizeTask() {
        try {
            Context ctx = getAppContext();
            new Thread(() -> updateFileAndCacheSize(ctx)).start();
        } catch (Exception ignored) { }
    }

    private void startIconSizeTask() {
        try {
            Context ctx = getAppContext();
            new Thread(() -> updateIconSize(ctx)).start();
        } catch (Exception ignored) { }
    }

    @Override
    public int getTitleResId() {
        return R.string.backup_scheduling_smart_tagging_title;
    }

    @Override
    public void onContentReady() {
        // Runs on each onStart after styling, so listeners and labels are rebuilt every time the
        // page starts.
        super.onContentReady();
        try {
            // ctx is read once and reused by every switch listener below.
            Context ctx = getAppContext();

            // Each picker row is filled from the stored setting first, and then its label and
            // value views both open the same picker.
            ViewUtils.setupSettingRow(getRootView(), R.id.overwrite_policy, R.array.select_overwrite_policy,
                MyApp.settings.overwritePolicySetting().getIndex());

            TextView label = (TextView) getRootView().findViewById(R.id.overwrite_policy_label);
            TextView value = (TextView) getRootView().findViewById(R.id.overwrite_policy);
            if (label != null)
                label.setOnClickListener((v) -> { onThirdPickerClick(v); });
            if (value != null)
                value.setOnClickListener((v) -> { onThirdPickerClick(v); });

            SwitchCompat sw;
            // Each switch is optional in the layout, and a missing one is skipped rather than
            // failing the whole setup.
            if ((sw = (SwitchCompat) getRootView().findViewById(R.id.upload_when_wifi)) != null) {
                // thisCheck is kept so the static handler can read the switch state when it is
                // clicked.
                final SwitchCompat thisCheck = sw;
                sw.setChecked(MyApp.settings.isUploadWhenWifi());
                sw.setOnClickListener((v) -> { onFirstSwitchToggled(thisCheck, ctx, v); });
            }

            if ((sw = (SwitchCompat) getRootView().findViewById(R.id.auto_tagging)) != null) {
                final SwitchCompat thisCheck = sw;
                sw.setChecked(MyApp.settings.isAutoTagging());
                sw.setOnClickListener((v) -> { onSecondSwitchToggled(thisCheck, ctx, v); });
            }

            ViewUtils.setupSettingRow(getRootView(), R.id.network_down_mode, R.array.list_network_down_mode,
                MyApp.settings.networkDownModeSetting().getCode());

            label = (TextView) getRootView().findViewById(R.id.network_down_mode_label);
            value = (TextView) getRootView().findViewById(R.id.network_down_mode);
            if (label != null)
                label.setOnClickListener((v) -> { onFifthPickerClick(v); });
            if (value != null)
                value.setOnClickListener((v) -> { onFifthPickerClick(v); });

            ViewUtils.setupSettingRow(getRootView(), R.id.network_down_limit, R.array.list_network_down_limit,
                MyApp.settings.networkDownLimitSetting().getCode());

            label = (TextView) getRootView().findViewById(R.id.network_down_limit_label);
            value = (TextView) getRootView().findViewById(R.id.network_down_limit);
            if (label != null)
                label.setOnClickListener((v) -> { onFourthPickerClick(v); });
            if (value != null)
                value.setOnClickListener((v) -> { onFourthPickerClick(v); });

            if ((sw = (SwitchCompat) getRootView().findViewById(R.id.lightweight_ui)) != null) {
                final SwitchCompat thisCheck = sw;
                sw.setChecked(MyApp.settings.isLightweightUi());
                sw.setOnClickListener((v) -> { onThirdSwitchToggled(thisCheck, ctx, v); });
            }

            ViewUtils.setupSettingRow(getRootView(), R.id.ftp_file_cleanup_period, R.array.cleanup_periods,
                MyApp.settings.ftpCleanupSetting().getIndex());

            label = (TextView) getRootView().findViewById(R.id.ftp_file_cleanup_period_label);
            value = (TextView) getRootView().findViewById(R.id.ftp_file_cleanup_period);
            if (label != null)
                label.setOnClickListener((v) -> { onSecondPickerClick(v); });
            if (value != null)
                value.setOnClickListener((v) -> { onSecondPickerClick(v); });

            ViewUtils.setupSettingRow(getRootView(), R.id.file_cleanup_period, R.array.cleanup_periods,
                MyApp.settings.fileCleanupSetting().getIndex());

            label = (TextView) getRootView().findViewById(R.id.file_cleanup_period_label);
            value = (TextView) getRootView().findViewById(R.id.file_cleanup_period);
            if (label != null)
                label.setOnClickListener((v) -> { onFirstPickerClick(v); });
            if (value != null)
                value.setOnClickListener((v) -> { onFirstPickerClick(v); });

            // The result is cast to TextView, so a different view type under this id throws, and
            // the catch then ends the remaining setup.
            View clearThumbs = (TextView) getRootView().findViewById(R.id.delete_thumbnails);
            if (clearThumbs != null) {
                clearThumbs.setOnClickListener((v) -> { onThumbnailClearClick(v); });
            }
            // Each size task starts right after its button is wired and posts its label text when
            // done.
            startIconSizeTask(); // 아이콘 캐시 용량 계산 및 시작 함수

            final View clearCache = (TextView) getRootView().findViewById(R.id.delete_cache);
            if (clearCache != null) {
                clearCache.setOnClickListener((v) -> { onCacheClearClick(v); });
            }
            startFileSizeTask(); // 파일과 캐시 파일 용량을 계산 함수

            // The download clear measures and reports the FTP storage directory, then recounts it.
            View clearDown = (TextView) getRootView().findViewById(R.id.delete_downloaded);
            if (clearDown != null) {
                clearDown.setOnClickListener((v) -> { onDownloadClearClick(v); });
            }
            startFtpSizeTask(); // 추가 ftp 캐시 용량을 계산하는 함수

            View clearFtp = (TextView) getRootView().findViewById(R.id.delete_ftp);
            if (clearFtp != null) {
                clearFtp.setOnClickListener((v) -> { onFtpCleanClick(v); });
            }

            View clearExtraCache = (TextView) getRootView().findViewById(R.id.delete_extra_cache);
            if (clearExtraCache != null) {
                clearExtraCache.setOnClickListener((v) -> { onCacheCleanClick(v); });
            }

            // In dark mode the five clear buttons get a black tint and the dark button background,
            // while light mode keeps the layout's styling.
            if (MyApp.settings.isDarkModeFor(ctx)) {
                ViewUtils.setTintColor(clearThumbs, Color.BLACK);
                ViewUtils.setTintColor(clearCache, Color.BLACK);
                ViewUtils.setTintColor(clearDown, Color.BLACK);
                ViewUtils.setTintColor(clearFtp, Color.BLACK);
                ViewUtils.setTintColor(clearExtraCache, Color.BLACK);
                ViewUtils.setBackgroundDrawable(clearThumbs, R.drawable.button_bg_dark);
                ViewUtils.setBackgroundDrawable(clearCache, R.drawable.button_bg_dark);
                ViewUtils.setBackgroundDrawable(clearDown, R.drawable.button_bg_dark);
                ViewUtils.setBackgroundDrawable(clearFtp, R.drawable.button_bg_dark);
                ViewUtils.setBackgroundDrawable(clearExtraCache, R.drawable.button_bg_dark);
            }
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aView = super.onCreateView(inflater, container, savedInstanceState);

        return aView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the thumbnail clear held by taskRunner; threads started with new Thread are not
        // tracked here.
        taskRunner.cancel();
    }
}
