package app.viewer;

import android.app.Activity;

import app.catalog.SafFileUtils;
import app.remote.StoragePaths;
import viewer.CacheDirs;

/**
 * Gets a viewer screen ready to open files, once its layout is set: the storage roots are read
 * in, and the folder that archive pages are unpacked into is made (the viewer deletes it again
 * when it closes).
 */
public final class FileSetup {

    private FileSetup() {
    }

    public static void init(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            StoragePaths.ensureInitialized(activity);
            SafFileUtils.exists2(activity, CacheDirs.get(activity));
        } catch (Exception ignored) {
        }
    }
}
