/*
 * Stand-in for Samsung's system class com.samsung.android.feature.SemFloatingFeature (present only
 * in Samsung's firmware): the device's feature table. This stand-in is a device without Samsung
 * features, so every lookup gives the caller's default.
 */
package com.samsung.android.feature;

public class SemFloatingFeature {
    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String tag) {
        return false;
    }

    public String getString(String tag) {
        return "";
    }

    public String getString(String tag, String defaultValue) {
        return defaultValue;
    }
}
