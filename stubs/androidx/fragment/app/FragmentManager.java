/*
 * Stand-in for androidx.fragment.app.FragmentManager (AndroidX is not served from Maven Central).
 * Keeps the activity's fragments, runs committed transactions on the main thread and moves every
 * fragment to the activity's state: an added fragment gets attached, created, its view made and
 * put into its container, then started and resumed as far as the activity is.
 */
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> added = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = Fragment.INITIALIZING;
    private boolean destroyed;
    private boolean executing;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public boolean executePendingTransactions() {
        if (executing) return false;
        executing = true;
        boolean any = false;
        try {
            while (!pending.isEmpty()) {
                pending.remove(0).run();
                any = true;
            }
        } finally {
            executing = false;
        }
        return any;
    }

    void enqueue(FragmentTransaction transaction) {
        if (destroyed) {
            throw new IllegalStateException("FragmentManager has been destroyed");
        }
        pending.add(transaction);
        handler.post(this::executePendingTransactions);
    }

    void addFragment(Fragment f, int containerId, String tag) {
        if (added.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.containerId = containerId;
        f.tag = tag;
        f.removing = false;
        f.manager = this;
        added.add(f);
        moveToState(f, state);
    }

    void removeFragment(Fragment f) {
        if (!added.remove(f)) return;
        f.removing = true;
        moveToState(f, Fragment.INITIALIZING);
        f.manager = null;
    }

    private void moveToState(Fragment f, int target) {
        while (f.state < target) {
            switch (f.state) {
                case Fragment.INITIALIZING:
                    f.host = activity;
                    f.onAttach(activity);
                    f.onCreate(null);
                    createView(f);
                    f.onActivityCreated(null);
                    f.state = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    f.onStart();
                    f.state = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    f.state = Fragment.RESUMED;
                    break;
            }
        }
        while (f.state > target) {
            switch (f.state) {
                case Fragment.RESUMED:
                    f.onPause();
                    f.state = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    f.state = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    if (f.view != null) {
                        if (f.container != null) f.container.removeView(f.view);
                        f.onDestroyView();
                        f.view = null;
                        f.container = null;
                    }
                    f.onDestroy();
                    f.onDetach();
                    f.host = null;
                    f.state = Fragment.INITIALIZING;
                    break;
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.containerId != 0) {
            View c = activity.findViewById(f.containerId);
            if (!(c instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.containerId) + " for fragment " + f);
            }
            container = (ViewGroup) c;
        }
        f.container = container;
        View view = f.onCreateView(LayoutInflater.from(activity), container, null);
        f.view = view;
        if (view != null) {
            if (container != null) container.addView(view);
            if (f.hidden) view.setVisibility(View.GONE);
            f.onViewCreated(view, null);
        }
    }

    private void dispatch(int newState) {
        state = newState;
        for (Fragment f : new ArrayList<>(added)) moveToState(f, newState);
    }

    void dispatchCreate() {
        dispatch(Fragment.CREATED);
    }

    void dispatchStart() {
        executePendingTransactions();
        dispatch(Fragment.STARTED);
    }

    void dispatchResume() {
        dispatch(Fragment.RESUMED);
    }

    void dispatchPause() {
        dispatch(Fragment.STARTED);
    }

    void dispatchStop() {
        dispatch(Fragment.CREATED);
    }

    void dispatchDestroy() {
        dispatch(Fragment.INITIALIZING);
        destroyed = true;
        pending.clear();
    }

    void dispatchActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        for (Fragment f : new ArrayList<>(added)) f.onActivityResult(requestCode, resultCode, data);
    }
}
