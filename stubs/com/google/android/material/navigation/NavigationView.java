/*
 * Stand-in for com.google.android.material.navigation.NavigationView (Material Components is not
 * served from Maven Central). Shows its header views and one row per visible menu item (the row
 * has the item's id, title and icon); touching a row runs the item's action through the menu and
 * tells the item-selected listener. The rows are rebuilt whenever the menu changed.
 */
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends FrameLayout {
    private final Menu menu;
    private final LinearLayout headers;
    private final LinearLayout rows;
    private OnNavigationItemSelectedListener listener;
    private ColorStateList itemTextColor;
    private ColorStateList itemIconTint;
    private String shownSignature = "";

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        menu = new PopupMenu(context, this).getMenu();
        ScrollView scroll = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        column.addView(headers);
        column.addView(rows);
        scroll.addView(column);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        return headers.getChildAt(index);
    }

    public void setItemTextColor(ColorStateList textColor) {
        itemTextColor = textColor;
        shownSignature = "";
        refreshRows();
    }

    public void setItemIconTintList(ColorStateList tint) {
        itemIconTint = tint;
        shownSignature = "";
        refreshRows();
    }

    private String signature() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            sb.append(item.getItemId()).append('|').append(item.getTitle()).append('|').append(item.isVisible())
                    .append('|').append(item.isChecked()).append('\n');
        }
        return sb.toString();
    }

    /** One row per visible item, built again only when the menu differs from what is shown. */
    void refreshRows() {
        String sig = signature();
        if (sig.equals(shownSignature)) {
            return;
        }
        shownSignature = sig;
        rows.removeAllViews();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        }
        for (MenuItem item : items) {
            TextView row = new TextView(getContext());
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 24, 32, 24);
            row.setSelected(item.isChecked());
            if (itemTextColor != null) row.setTextColor(itemTextColor);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                if (itemIconTint != null) icon.setTintList(itemIconTint);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(24);
            }
            final int id = item.getItemId();
            row.setOnClickListener(v -> {
                MenuItem clicked = menu.findItem(id);
                boolean handled = menu.performIdentifierAction(id, 0);
                if (!handled && listener != null && clicked != null) {
                    listener.onNavigationItemSelected(clicked);
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && menu != null) {
            refreshRows();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        refreshRows();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
