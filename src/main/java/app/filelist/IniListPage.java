/*
 * Shows an expandable list built from a companion .ini file. The constructor reads fileName plus
 * .ini and keeps one title per line, with a parallel list of expanded flags in which only the
 * first row starts expanded. On bind it finds the RecyclerView, turns on fast scrolling and
 * installs an adapter. Each row shows its trimmed line as the title and loads its body through
 * BasePage.loadInto from the file named by fileName, an underscore and the title. Tapping the
 * title, the expand button or the star flips that row's flag, which shows or hides the body and
 * turns the button.
 */
package app.filelist;

import app.prefs.TextBuilder;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

public class IniListPage extends BasePage {
    /**
     * Raw lines of the .ini file; each becomes one row.
     */
    private final List lines = new ArrayList();
    /**
     * One Boolean per row, kept the same length as lines because each row reads both lists by
     * index.
     */
    private final List expandedFlags = new ArrayList();

    private FastScrollRecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager;

    /**
     * Column count last passed to applyColumns; setupList passes it back on every rebuild.
     */
    private int columnCount = 1;

    public IniListPage(Context context, String fileName) {
        super(context, fileName);

        String text;
        TextBuilder textBuilder = new TextBuilder();
        loadTextFile(context, textBuilder, fileName + ".ini");
        text = textBuilder.asString();
        // 10 is the line feed character
        lines.addAll(ViewUtils.split(text, 10));

        for (int i = 0; i < lines.size(); i++) {
            expandedFlags.add(i == 0);
        }
    }

    public void applyColumns(int n) {
        if (recyclerView == null) {
            return;
        }

        // Remembers the first visible row so the list keeps its place after the layout manager is
        // set again; stays 0 when there is no layout manager.
        int scrollPos = 0;
        if (recyclerView.getLayoutManager() != null) {
            scrollPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            // A vertical wrapper layout manager is created only when the RecyclerView has none
            // yet.
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        }

        columnCount = n;

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPos);
    }


    @Override
    public void bind(View rootView, int position, PageAdapter actionMessageHandler, Handler handler) {
        try {
            // If super.bind skipped binding, getRootView may still be null; the lookups below then
            // throw, and the exception is caught.
            super.bind(rootView, position, actionMessageHandler, handler);

            ViewUtils.prepareView(getRootView().findViewById(R.id.btn_initialize_left));
            ViewUtils.prepareView(getTextView());

            this.recyclerView = getRootView().findViewById(R.id.recyclerview_list);
            ViewUtils.setupFastScroll(recyclerView);

            // refresh builds a fresh adapter on each bind, so every row is rebound from the
            // current flags.
            refresh();
        } catch (Exception e) {
        }
    }


    private int getItemLayoutId() {
        return R.layout.initialize_list_item;
    }

    public void refresh() {
        try {
            setupList();
        } catch (Exception e) {
        }
    }

    public void setupList() {
        try {
            final int layoutRes = getItemLayoutId();

            // Nothing happens until bind has supplied both the root view and the RecyclerView.
            if (rootView == null) {
                return;
            }
            if (recyclerView == null) {
                return;
            }

            this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return lines.size();
                }

                private void toggleExpanded(RecyclerView.ViewHolder holder, ListItemHolder item, ImageButton btn, View v) {
                    try {
                        // Uses the holder's current adapter position, so the flag flipped is the
                        // one for the row as it now sits; expanded rows get rotation 180 and
                        // collapsed rows 0.
                        expandedFlags.set(holder.getAdapterPosition(), !(boolean) expandedFlags.get(holder.getAdapterPosition()));
                        ViewUtils.setVisible(item.getSubtitleView(), (boolean) expandedFlags.get(holder.getAdapterPosition()));

                        float targetRotation = ((boolean) expandedFlags.get(holder.getAdapterPosition())) ? 180f : 0f;
                        btn.setRotation(targetRotation);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
                    // Payloads are ignored, so every partial update does a full rebind.
                    onBindViewHolder(holder, position);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                    try {
                        if (lines.isEmpty() || position >= lines.size()) {
                            return;
                        }

                        List viewList = new ArrayList();
                        ViewUtils.collectChildren(viewList, holder.itemView);

                        // Every child view of the row gets the app's text color on each bind, so
                        // recycled rows pick up a theme change.
                        if (!viewList.isEmpty()) {
                            int textColor = MyApp.global.getTextColor(getRootView().getContext());
                            List list = viewList;
                            for (final View view : (List<View>) list) {
                                ViewUtils.applyTextColor(view, textColor);
                            }
                        }

                        ListItemHolder item = (ListItemHolder) holder;
                        final ImageButton expandButton = item.getItemContainer().findViewById(R.id.btn_expand);

                        final View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    toggleExpanded(holder, item, expandButton, v);
                                } catch (Exception e) {
                                }
                            }
                        };

                        // Button rotation and body visibility are restored from the flag on every
                        // bind, because a recycled holder may still show another row's state.
                        if (expandButton != null) {
                            try {
                                float targetRotation = ((boolean) expandedFlags.get(holder.getAdapterPosition())) ? 180f : 0f;
                                expandButton.setRotation(targetRotation);
                                ViewUtils.setVisible(item.getSubtitleView(), (boolean) expandedFlags.get(holder.getAdapterPosition()));

                                expandButton.setOnClickListener(listener);
                            } catch (Exception e) {
                            }
                        }

                        // The star view and the title share the button's toggle listener.
                        ViewGroup star = item.getItemContainer().findViewById(R.id.ImageView01);
                        if (star != null) {
                            star.setOnClickListener(listener);
                        }

                        item.getTitleView().setOnClickListener(listener);

                        // Example: with fileName help and the line ' intro ', the title is intro
                        // and the body comes from help_intro through loadTextFile.
                        String item2 = ((String) lines.get(position)).trim();
                        ViewUtils.setText(item.getTitleView(), item2);
                        String tag = fileName + "_" + item2;
                        // loadInto also reruns updateStyle and puts a line break before the body;
                        // when no file matches, the body keeps the text the recycled view already
                        // had.
                        loadInto(item.getItemContainer().getContext(), item.getSubtitleView(), tag);
                    } catch (Exception e) {
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                    return new ListItemHolder(v);
                }
            });

            try {
                // Item animations are turned off, so toggles and rebinds show at once.
                recyclerView.setAnimation(null);
                recyclerView.setItemAnimator(null);
            } catch (Exception e2) {
            }

            applyColumns(columnCount);

            updateStyle(false);
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the row container, title and body views once, when the row is inflated.
     */
    public static class ListItemHolder extends RecyclerView.ViewHolder {
        private final ViewGroup itemContainer;
        private final TextView titleView;
        private final TextView subtitleView;

        ListItemHolder(View itemView) {
            super(itemView);
            this.itemContainer = (ViewGroup) itemView.findViewById(R.id.item_container);
            this.titleView = (TextView) itemView.findViewById(R.id.text_name);
            this.subtitleView = (TextView) itemView.findViewById(R.id.text_value);
        }

        public ViewGroup getItemContainer() {
            return this.itemContainer;
        }

        public TextView getTitleView() {
            return this.titleView;
        }

        public TextView getSubtitleView() {
            return this.subtitleView;
        }
    }
}
