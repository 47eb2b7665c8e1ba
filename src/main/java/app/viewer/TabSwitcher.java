/*
 * Tracks a list of page views and which one is selected, keeping them in step with an optional
 * TabLayout. Tab clicks, through the listener added in attachTabLayout, and direct selectTab calls
 * both mark each page selected or not with setViewSelected and notify selectListener.
 * selectTabAsync instead posts a tab selection to the UI thread, where the TabLayout listener
 * passes it on to selectTab. Most methods swallow their errors.
 */
package app.viewer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.download.ThreadUtils;
import app.remote.ViewUtils;

public class TabSwitcher {
    private final List pages = new ArrayList();
    public TabSelectListener selectListener = null;
    private TabLayout tabLayout = null;
    /**
     * Negative indexes passed in are ignored, so it keeps the last valid choice; it is not checked
     * against the page count.
     */
    private int selectedIndex = 0;

    private void selectCurrentTab() {
        try {
            TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
            if (tab != null) {
                tabLayout.selectTab(tab, true);
            }
        } catch (Exception ignored) {

        }
    }

    public void selectTab(int index) {
        try {
            if (index >= 0) {
                selectedIndex = index;
            }
            for (int i = 0; i < pages.size(); i++) {
                View page = (View) pages.get(i);
                ViewUtils.setViewSelected(page, i == selectedIndex);
            }
            if (selectListener != null && selectedIndex >= 0) {
                selectListener.onTabSelected(selectedIndex);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * addPage returns true even when page was already present; the last page in the list, not
     * necessarily page, is then selected.
     */
    public void addPageAndSelect(ViewGroup page, boolean selected) {
        try {
            if (addPage(page)) {
                selectTab(pages.size() - 1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds and attaches page only once; returns false only if that throws.
     */
    public boolean addPage(ViewGroup page) {
        try {
            if (!pages.contains(page)) {
                pages.add(page);
                ViewUtils.attachToGroup(page);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the internal list itself, so a caller's changes affect the pages.
     */
    public List getPages() {
        return pages;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public void attachTabLayout(TabLayout tabs) {
        try {
            tabLayout = tabs;
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    try {
                        selectTab(tab.getPosition());
                    } catch (Exception e) {
                        return;
                    }
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        selectTab(tab.getPosition());
                    } catch (Exception e) {
                        return;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Stores the index now; the tab switch runs later on the UI thread.
     */
    public void selectTabAsync(Activity activity, int index) {
        final TabSwitcher switcher = this;
        try {
            if (index >= 0) {
                selectedIndex = index;
            }
            ThreadUtils.runOnUi(activity, () -> switcher.selectCurrentTab());
        } catch (Exception ignored) {
        }
    }

    public static abstract class TabSelectListener {
        public abstract void onTabSelected(int index);
    }
}
