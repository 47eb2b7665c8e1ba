/*
 * Pairs an app name with a package path, loads the icon drawable on demand and keeps it for later
 * calls.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.remote.ViewUtils;

public class IconItem {
    private String name;
    private String packagePath;
    private Drawable icon;

    public IconItem(String name, String packagePath) {
        this.name = name;
        this.packagePath = packagePath;
        this.icon = null;

    }

    public String getName() {
        return this.name;
    }

    /**
     * If loading throws, null is returned and the next call tries again. A null drawable from
     * loadDrawable is also retried on every call.
     */
    public Drawable loadIcon(Context context) {
        try {
            // loaded lazily on first request
            if (icon == null) {
                icon = ViewUtils.loadDrawable(context, packagePath);
            }
            return icon;
        } catch (Exception e) {
        }
        return null;
    }

    public String getPackagePath() {
        return packagePath;
    }
}
