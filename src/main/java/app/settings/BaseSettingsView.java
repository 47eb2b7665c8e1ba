/*
 * Base for a settings panel bound to a container view group; it holds the selected flag and a Host
 * that supplies the activity. Static helpers style single views from app-wide settings.
 * High-contrast mode replaces the normal state background, and alternate-background mode adds a
 * background and uniform padding before the selected state is set. Instance helpers find a child
 * by id in the container and pass it to those helpers, and refreshAll calls the overridable
 * refresh hook.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.ViewUtils;

import app.viewer.FeatureAccessChecker;

public abstract class BaseSettingsView {
    public final ViewGroup container;
    public boolean selected;
    private final Host host;

    public BaseSettingsView(AppCompatActivity activity, boolean selected, ViewGroup container, Host host) {
        this.container = container;
        this.selected = selected;
        this.host = host;
        // The host's enabled flag starts equal to selected, replacing Host's default of true.
        host.enabled = selected;
    }

    public static boolean isFeatureOn(AppCompatActivity activity) {
        return FeatureAccessChecker.requireProAccess(activity);
    }

    public static boolean isFeatureOff(AppCompatActivity activity) {
        return FeatureAccessChecker.requireBasicAccess(activity);
    }

    public static void styleView(View targetView, boolean selected) {
        if (targetView == null) {
            return;
        }

        // High-contrast style: black background with white text
        if (MyApp.settings.useHighContrast(targetView.getContext())) {
            ViewUtils.setBgColor(targetView, -16777216);
            ViewUtils.setTextColor(targetView, -1);

            // Returning here skips the state background, so high contrast takes priority over
            // selected styling.
            return;
        }

        ViewUtils.setStateBackground(targetView,
                2131230910, 2131230910, selected
        );
    }


    public static void applySelectedStyle(View targetView, boolean selected) {
        if (targetView == null) {
            return;
        }


        if (MyApp.settings.useAltBackground(targetView.getContext())) {
            targetView.setBackgroundResource(2131230913);
            ViewUtils.setPaddingAll(targetView, ViewUtils.getDimensionPx(targetView.getContext(), 2131166166));
        }

        // Runs whether or not the alternate background was applied.
        targetView.setSelected(selected);
    }

    public Context getContext2() {
        return container.getContext();
    }

    protected AppCompatActivity getActivity() {
        return host.getActivity();
    }

    public void styleChildView(int id, boolean selected) {
        if (container == null) {
            return;
        }

        // findViewById may return null, and styleView ignores a null view.
        styleView(container.findViewById(id), selected);
    }

    public void refresh(AppCompatActivity activity) {
    }


    public void styleSelectedChild(int id, boolean selected) {
        if (container == null) {
            return;
        }

        applySelectedStyle(container.findViewById(id), selected);
    }


    public void refreshAll(AppCompatActivity activity) {
        refresh(activity);
    }

    public static abstract class Host {
        public boolean enabled = true;

        /**
         * Returns null by default; getActivity() in the panel forwards here, so a Host subclass
         * must override this to supply an activity.
         */
        public AppCompatActivity getActivity() {
            return null;
        }
    }
}
