package app.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.io.File;

// Home-screen shortcuts that open a book in the activity that builds them.
public abstract class ShortcutBuilder {
  /** A shortcut named after the file, opening path with a VIEW intent; its id is the path's hash. */
  public static ShortcutInfo create(Activity activity, String path) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)), activity, activity.getClass());
    // The main screens open the "file" extra of a VIEW intent (StoragePaths.getFileExtra).
    intent.putExtra("file", path);
    String label = ViewUtils.getFileName(path);
    if (label.isEmpty()) label = path;
    return new ShortcutInfo.Builder(activity, ViewUtils.hashKey(path))
        .setShortLabel(label)
        .setLongLabel(label)
        .setIcon(Icon.createWithResource(activity, activity.getApplicationInfo().icon))
        .setIntent(intent)
        .build();
  }
}
