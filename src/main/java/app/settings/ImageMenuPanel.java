/*
 * Builds the two-row tool panel for the image view. On the first show it creates both rows through
 * the shared base setup, fills the top row with nine items and the bottom row with twelve, and on
 * narrow screens gives the top row's recycler a fixed width. show checks isReady first, so the
 * rows are built and filled only once per panel instance and later calls change nothing.
 * getTopHolder and getBottomHolder return null until setupViews has run.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.settings3.LayoutItem;

public class ImageMenuPanel extends PagedMenuPanel {
    public ImageMenuPanel(ToolbarAdapter.Listener listener) {
        super(listener);
    }

    /**
     * setupViews must run before any getTopHolder or getBottomHolder call, because both rows are
     * null until it creates them. One outer catch covers the whole method, so a failure part way
     * leaves whatever rows were already filled as they are.
     */
    public void show(AppCompatActivity activity, ViewGroup toolPanelLayout) {
        if (isReady(activity)) {
            return;
        }
        try {
            setupViews(activity, toolPanelLayout);
            // SPACE entries are built like buttons and carry their own resources, so each takes a
            // slot in the row and counts in its size.
            List items1 = new ArrayList();
            items1.add(new PositionedItem(LayoutItem.BUTTON_TTS, 2131231435, 2131822207));
            items1.add(new PositionedItem(LayoutItem.BUTTON_TITLE_LIST, 2131231440, 2131822509));
            items1.add(new PositionedItem(LayoutItem.BUTTON_FILE_LIST, 2131231441, 2131822516));
            items1.add(new PositionedItem(LayoutItem.BUTTON_BOOKMARK_LIST, 2131231400, 2131822531));
            items1.add(new PositionedItem(LayoutItem.BUTTON_IMAGE_LIST, 2131231406, 2131821453));
            items1.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items1.add(new PositionedItem(LayoutItem.BUTTON_SCREEN_BRIGHT, 2131231416, 2131822081));
            items1.add(new PositionedItem(LayoutItem.BUTTON_SCREEN_ROTATE, 2131231419, 2131822083));
            items1.add(new PositionedItem(LayoutItem.BUTTON_TOUCH_SETTING, 2131231442, 2131822259));
            try {
                // fixed row width from the item size, or wrap content
                if (!ViewUtils.isWideScreen(activity)) {
                    int width = ViewUtils.getDimensionPx(activity, 2131166236);
                    int margin = ViewUtils.getDimensionPx(activity, 2131166106);
                    // With nine top items this is the item width times seven, plus the margin. For
                    // example, an item width of 48 px and a margin of 16 px gives 48 * 7 + 16 =
                    // 352 px.
                    getTopHolder().getAdapter2().getRecyclerView().getLayoutParams().width = (width * (items1.size() - 2)) + margin;
                } else {
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which lets the row take the width
                    // its items need.
                    getTopHolder().getAdapter2().getRecyclerView().getLayoutParams().width = -2;
                }
            } catch (Exception ignored) {}
            // The width step has its own catch, so a sizing failure still lets the items be
            // submitted.
            getTopHolder().submit(activity, items1);

            List items = new ArrayList();
            items.add(new PositionedItem(LayoutItem.BUTTON_SPLIT, 2131231432, 2131822270));
            items.add(new PositionedItem(LayoutItem.BUTTON_FONT, 2131231429, 2131822145));
            items.add(new PositionedItem(LayoutItem.BUTTON_COLOR, 2131231424, 2131822144));
            items.add(new PositionedItem(LayoutItem.BUTTON_EFFECT, 2131231405, 2131821938));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.BUTTON_FURIGANA, 2131231430, 2131822063));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            // Only this entry is scaled, by a factor of 1.1, before it is added to the list.
            items.add(new PositionedItem(LayoutItem.BUTTON_AUTO_SCROLL, 2131231420, 2131821788).setScale(1.1F));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.SPACE, 2131231459, 2131820864));
            items.add(new PositionedItem(LayoutItem.BUTTON_SYNC_MENU, 2131231396, 2131822449));
            getBottomHolder().submit(activity, items);
        } catch (Exception e) {}
    }

    /**
     * Returns true only when both rows and both of their adapters exist, which is the state a
     * successful setupViews leaves. Any exception while checking counts as not ready, so show
     * would then try to set up again.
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
