/*
 * Builds the two-row tool panel for the reader. The first show sets up both rows through the base
 * setupViews, then fills the top row with seven items and the bottom row with twelve. Unlike the
 * image panel, the top row keeps the width its layout gives it. isReady gates show, so the rows
 * are built and filled only once per instance.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;

import java.util.ArrayList;
import java.util.List;

import app.settings3.LayoutItem;

public class ReaderMenuPanel extends PagedMenuPanel {
    public ReaderMenuPanel(ToolbarAdapter.Listener listener) {
        super(listener);
    }

    /**
     * setupViews must come before the holders are used, since they are null until it runs. One
     * catch covers both rows, so a failure after the top row is submitted leaves the bottom row
     * empty.
     */
    public void show(AppCompatActivity activity, ViewGroup toolPanelLayout) {
        if (isReady(activity)) {
            return;
        }
        try {
            setupViews(activity, toolPanelLayout);
            List items1 = new ArrayList();
            items1.add(new PositionedItem(LayoutItem.BUTTON_TTS, 2131231435, 2131822207));
            items1.add(new PositionedItem(LayoutItem.BUTTON_FILE_LIST, 2131231441, 2131822516));
            items1.add(new PositionedItem(LayoutItem.BUTTON_BOOKMARK_LIST, 2131231400, 2131822531));
            items1.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items1.add(new PositionedItem(LayoutItem.BUTTON_SCREEN_BRIGHT, 2131231416, 2131822081));
            items1.add(new PositionedItem(LayoutItem.BUTTON_SCREEN_ROTATE, 2131231419, 2131822083));
            items1.add(new PositionedItem(LayoutItem.BUTTON_TOUCH_SETTING, 2131231442, 2131822259));
            getTopHolder().submit(activity, items1);

            // Two SPACE entries sit on each side of the auto scroll button; each takes a slot just
            // as a button does.
            List items = new ArrayList();
            items.add(new PositionedItem(LayoutItem.BUTTON_SPLIT, 2131231411, 2131822270));
            items.add(new PositionedItem(LayoutItem.BUTTON_ROTATE, 2131231408, 2131822260));
            items.add(new PositionedItem(LayoutItem.BUTTON_CROP, 2131231403, 2131821964));
            items.add(new PositionedItem(LayoutItem.BUTTON_MARGIN, 2131231407, 2131821967));
            items.add(new PositionedItem(LayoutItem.BUTTON_EFFECT, 2131231405, 2131821938));
            items.add(new PositionedItem(LayoutItem.BUTTON_ANI_GIF, 2131231402, 2131821935));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            // Only this entry is scaled, by a factor of 1.1.
            items.add(new PositionedItem(LayoutItem.BUTTON_AUTO_SCROLL, 2131231409, 2131821778).setScale(1.1F));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.BUTTON_SYNC_MENU, 2131231396, 2131822449));
            getBottomHolder().submit(activity, items);
        } catch (Exception e) {}
    }

    /**
     * Ready means both rows and their adapters exist. show then does nothing, so a second call
     * with a different layout keeps the rows that were built first.
     */
    public boolean isReady(AppCompatActivity activity) {
        boolean z = false;
        try {
            if (getTopHolder() != null && getTopHolder().getAdapter2() != null && getBottomHolder() != null && getBottomHolder().getAdapter2() != null) {
                z = true;
            }
            return z;
        } catch (Exception e) {
            return false;
        }
    }
}
