/*
 * Keeps a string store mapping a volume key to the alias-stripped path last recorded for it:
 * refreshFile writes the current path under its key and resolvePath reads it back, falling back to
 * the input path. lookupFilePath picks the key, a profile name for named-volume paths and a volume
 * ID otherwise, and each method turns errors into an empty key or the original path.
 */
package app.viewer;

import app.prefs.SynchronizedStore;

import android.content.Context;

import com.alvario.easyview.MyApp;

import app.remote.RemoteProfile;
import app.remote.StoragePaths;

/**
 * 路径映射缓存——保存卷键与真实路径之间的映射。
 *
 * <p>通过 {@link #resolvePath(Context, String)} 将路径解析为已记录的真实路径。
 */
public class PathCache extends SynchronizedStore {

    public PathCache() {
        super(true);
    }

    /** 记录路径对应的映射。 */
    public void refreshFile(Context context, String path) {
        try {
            String volumeName = lookupFilePath(context, path);
            // An empty key means no volume or profile was found, and nothing is stored.
            if (volumeName.isEmpty()) return;
            // Later calls for paths with the same key overwrite this entry, so only the most
            // recent path per key is kept.
            putString(volumeName, StoragePaths.stripRootAlias(context, path));
        } catch (Exception e) {
            // 忽略错误
        }
    }

    /**
     * 将路径解析为已记录的真实路径。
     *
     * <p>没有对应键或记录时返回原路径。
     *
     * @param context 上下文
     * @param path    待解析的路径
     * @return 真实路径
     */
    public String resolvePath(Context context, String path) {
        try {
            String volumeName = lookupFilePath(context, path);
            if (volumeName.isEmpty()) return path;

            String cached = getString(volumeName);
            // An empty stored value is treated like no record, and the input path is returned
            // unchanged.
            return cached.isEmpty() ? path : cached;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * 查找路径对应的映射键。
     *
     * @param context 上下文
     * @param path    路径
     * @return 映射键，失败返回空字符串
     */
    public String lookupFilePath(Context context, String path) {
        try {
            String normalized = StoragePaths.stripRootAlias(context, path);
            if (StoragePaths.isNamedVolumePath(context, normalized)) {
                // 具名卷路径 → 返回 profile 名称
                RemoteProfile profile = MyApp.instance.findBookByName(normalized);
                // An unknown profile name yields "", which refreshFile and resolvePath treat as no
                // key.
                return (profile == null) ? "" : profile.getName();
            }
            // 其它路径 → 返回卷 ID
            return StoragePaths.getVolumeIdForPath(context, normalized);
        } catch (Exception e) {
            return "";
        }
    }
}
