/*
 * Provides the shared base for settings pages hosted by a file-list page. It inflates the layout
 * named by layoutId. On each start it themes the view and then calls the onContentReady hook,
 * which subclasses override to wire their widgets. Handler, activity and event posting all go
 * through the host callbacks.
 */
package app.settings2;

import app.filelist.FileListPage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

import app.remote.ViewUtils;

import app.viewer.ThemeHelper;

import app.settings3.AppMessage;

public class BaseFragment extends Fragment {
    protected FileListPage.HostCallbacks host = null;
    protected View rootView = null;
    /**
     * Subclasses replace this in their constructor, and it must be set before onCreateView
     * inflates it.
     */
    protected int layoutId = R.layout.fragment_base;

    public BaseFragment() {
    }

    public BaseFragment(FileListPage.HostCallbacks host) {
        this.host = host;
    }

    public Context getAppContext() {
        try {
            Context ctx = this.getContext();
            // The inflated root view's context is preferred over the fragment's own, and any
            // exception yields null.
            if (getRootView() != null)
                ctx = getRootView().getContext();
            return ctx;
        }
        catch (Exception e) { }
        return null;
    }

    public View getRootView() {
        return rootView;
    }

    public Handler getHandler() {
        // Needs a host from the one-argument constructor, because the no-argument form leaves host
        // null.
        return host.getHandler();
    }

    public AppCompatActivity getHostActivity() {
        return host.getActivity();
    }

    public void postEvent(AppMessage event) {
        ViewUtils.postMessage(getHandler(), event.getValue());
    }

    public void applyDialogStyle() {
        try {
            if (getView() != null) {
                BaseDialog2.attachTo(getHostActivity(), (ViewGroup) getView(),
                    ThemeHelper.isNightMode(getAppContext()),
                    MyApp.settings.isDarkModeFor(getHostActivity()));
                getView().setBackgroundResource(ThemeHelper.palette.backgroundRes);
            }
        }
        catch (Exception ignored) { }
    }

    public int getTitleResId() {
        return 0;
    }

    public void onContentReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Styling runs first so the hook sees the themed view, and both repeat on every start.
        applyDialogStyle();
        onContentReady();
    }
}
