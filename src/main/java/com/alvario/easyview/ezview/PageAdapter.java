/*
 * Manages the list of find results shown in a RecyclerView of the host activity, and turns a tap
 * on a result into navigation within the text view. attach must run first: it looks up the list,
 * picks colours for the theme and installs the inner ResultAdapter, and until then addResult and
 * clearResults do nothing. Results are SearchResult records, deduplicated by position, and also by
 * chapter file name in spineMode. Binding builds each row's snippet and percentage either from the
 * stored record (spineMode) or live from the text view's buffer. The inner classes read the outer
 * spineMode, keyword, colour and text view fields as shared state.
 */
package com.alvario.easyview.ezview;

import app.prefs.PairList;
import app.prefs.TextBuilder;
import app.book.BookController;
import app.remote.ViewUtils;
import app.text.TagType;
import app.viewer.FileOps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.alvario.ezlib.text.EzSimpleTextView;

import hangul.HtmlTextUtils;
import html.ControlCodes;
import html.CssStyleParser;
import html.HtmlRenderer;
import html.ParseState;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter
{
    /**
     * When true, results span chapters: matching also uses the file name, rows show the stored
     * title, snippet and total, and a click may open another chapter file.
     */
    public boolean spineMode = false;
    /**
     * Set to true by a click in spineMode and to false by a click otherwise; nothing here reads
     * it.
     */
    public boolean navigating = false;
    private final int itemLayoutId = R.layout.activity_search_list_item;
    private AppCompatActivity host = null;
    private TEzViewText textView = null;
    private RecyclerView recyclerView = null;
    private ResultAdapter adapter = null;
    private int orientation = RecyclerView.VERTICAL;
    /**
     * Highlighted in each row's snippet, and its length sets the range marked on click; until
     * setKeyword is called a click marks a zero-length range.
     */
    private String keyword = "";
    /**
     * These three are dark-theme defaults, and attach replaces all of them when the light theme is
     * on.
     */
    private int accentColor = Color.YELLOW;
    private int primaryColor = Color.WHITE;
    private int secondaryColor = Color.WHITE;
    /**
     * Reassigned by attach and setOrientation from the list's own manager.
     */
    protected LinearLayoutManager layoutManager;

    // Builds a short plain-text excerpt around pos, skipping control tags
    public static String extractSnippet(TextBuilder src, int pos)
    {
        try
        {
            TextBuilder retVal = new TextBuilder();
            int beginAt;
            int lastAt;
            int totalCheck = 0;

            // Backward scan: step back one char at a time over at most 10 plain positions, jumping
            // back 40 where ControlCodes reports an end marker. With no markers and pos 100, the
            // loop stops at 91, so the excerpt starts nine chars before the match.
            beginAt = pos;
            lastAt = pos;
            while (true)
            {
                // Running past the start falls back to the last plain position seen; for example
                // pos 3 steps through 3, 2, 1, 0 and then settles on 0.
                if (beginAt < 0)
                {
                    beginAt = lastAt;
                    break;
                }
                if (!ControlCodes.hasEndMarker(src.chars, beginAt))
                {
                    totalCheck++;
                    if (totalCheck >= 10)
                        break;
                    lastAt = beginAt;
                    beginAt--;
                } else {
                    beginAt -= 40;
                }
            }

            int i;
            int beginCount = 0;
            int endAt = src.size();
            int endPoint;

            // Forward copy: scan at most 256 positions from beginAt, jumping 40 over start
            // markers, and keep at most 56 plain chars; from 91 with no markers it copies 91
            // through 146.
            i = beginAt;
            endPoint = beginAt + 256;
            while (i < endAt && i < endPoint)
            {
                if (ControlCodes.hasStartMarker(src.chars, i, endAt))
                {
                    i += 40;
                }
                else
                {
                    retVal.appendChar(src.chars[i]);
                    i++;
                    beginCount++;
                    if (beginCount >= 56)
                        break;
                }
            }

            return retVal.asString().trim();
        }
        catch (Exception e)
        {
            // Any exception, such as an index past the buffer, yields an empty snippet instead of
            // failing the row.
            return "";
        }
    }


    /**
     * Does nothing before attach has created the adapter; duplicates are dropped by
     * ResultAdapter.addItem.
     */
    public void addResult(String title, String fileName, int index
            , String snippet, int total, boolean refresh)
    {
        ResultAdapter adt;
        adt = this.adapter;
        if (adt == null)
            return;
        adt.addItem(title, fileName, index, snippet, total, refresh);
    }


    public void clearResults()
    {
        ResultAdapter adt;
        adt = this.adapter;
        if (adt == null)
            return;
        adt.clearItems();
    }


    /**
     * Returns the same host as getHost and getActivity.
     */
    public AppCompatActivity getHostActivity()
    {
        AppCompatActivity retVal;
        retVal = this.getHost();
        return (retVal);
    }


    public AppCompatActivity getActivity ()
    {
        AppCompatActivity retVal;
        retVal = this.getHost();
        return (retVal);
    }


    public String getKeyword ()
    {
        String retVal;
        retVal = this.keyword;
        return (retVal);
    }


    public AppCompatActivity getHost ()
    {
        AppCompatActivity retVal;
        retVal = this.host;
        return (retVal);
    }


    public TEzViewText getTextView ()
    {
        TEzViewText retVal;
        retVal = this.textView;
        return (retVal);
    }


    public PageAdapter (AppCompatActivity host)
    {
        super();
        this.setHost(host);
    }


    /**
     * Looks up the list view through the host activity but reads the theme from context. If the
     * view is absent, it returns before any adapter exists, and any exception is swallowed, which
     * also leaves the adapter null.
     */
    public void attach (AppCompatActivity context)
    {
        RecyclerView rv = null;

        try
        {
            rv = this.getHostActivity().findViewById(R.id.search_list);
            this.recyclerView = rv;
            if (rv == null)
                return;
            this.layoutManager =((LinearLayoutManager) rv.getLayoutManager());
            // A light theme switches to dark text, and day-night then replaces the accent with
            // grey.
            if (MyApp.settings.isLightTheme(context))
            {
                this.primaryColor = Color.BLACK;
                this.accentColor = ViewUtils.getColor(context, R.color.colorAccent);
                this.secondaryColor = Color.DKGRAY;
                if (MyApp.settings.isDayNightTheme(context))
                    this.accentColor = Color.parseColor("#A0A0A0");
            }
            adapter = new ResultAdapter(context, this.itemLayoutId);
            rv.setClipToPadding(false);
            rv.setAdapter(adapter);
            // Called with the current orientation, so it changes no direction, but it makes sure a
            // layout manager exists and keeps the first visible item.
            this.setOrientation(this.orientation);
        }
        catch (Exception ignore)
        {
        }
    }


    /**
     * Redraws all rows; needed after addResult calls made with refresh false.
     */
    public void refresh()
    {
        try
        {
            if (this.adapter != null)
                adapter.notifyDataSetChanged();
        }
        catch (Exception ignore)
        {
        }
    }


    public void invalidate()
    {
        if (this.recyclerView != null)
            this.recyclerView.postInvalidate();
    }


    public void setKeyword (String cs)
    {
        this.keyword = cs;
    }


    /**
     * Remembers the first visible item before any change and scrolls back to it, so turning the
     * list keeps the reader's place. A missing manager is replaced by a
     * Wrapper_LinearLayoutManager built with the old orientation, which the check below then
     * switches to value.
     */
    public void setOrientation (int value)
    {
        int firstItem = 0;
        RecyclerView rv = null;

        rv = this.recyclerView;
        if (rv == null)
            return;
        if (rv.getLayoutManager() != null)
        {
            firstItem = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        }
        this.layoutManager =((LinearLayoutManager) rv.getLayoutManager());
        if (this.layoutManager == null)
        {
            this.layoutManager = new Wrapper_LinearLayoutManager(rv.getContext(), this.orientation, false);
            rv.setLayoutManager(this.layoutManager);
        }
        if (this.orientation != value)
        {
            this.orientation = value;
            this.layoutManager.setOrientation(value);
        }
        rv.scrollToPosition(firstItem);
    }


    /**
     * Ignores negative positions and those at or past the item count; with no adapter, only the
     * negative check applies.
     */
    public void scrollToItem (int value)
    {
        if (this.recyclerView == null)
            return;
        if (value < 0)
            return;
        if (adapter != null && value >= adapter.getItemCount())
            return;
        recyclerView.smoothScrollToPosition(value);
    }


    public void setHost (AppCompatActivity host)
    {
        this.host = host;
    }


    /**
     * Runs HtmlTextUtils.processTextCore with res as input and a fresh buffer as output, then
     * normalizes that buffer and copies it back into res; returns false if any step throws.
     */
    public boolean exportResults (Context context, TextBuilder res)
    {
        TextBuilder tb = null;
        ParseState parseState = null;
        CssStyleParser cssParser = null;
        HtmlRenderer.TextTracker orderTracker = null;
        String sectionRef = null;

        try
        {
            sectionRef = "";
            // The last argument is ViewUtils.getString of the thumb width when that width is
            // positive, and the literal "(Hide image)" otherwise.
            if (BookController.getThumbWidth() > 0)
            {
                sectionRef = ViewUtils.getString(context
                        , BookController.getThumbWidth());
            }
            else
            {
                sectionRef = "(Hide image)";
            }
            tb = new TextBuilder();
            parseState = new ParseState();
            cssParser = new CssStyleParser();
            orderTracker = new HtmlRenderer.TextTracker();
            HtmlTextUtils.processTextCore(context, new BookController()
                    , orderTracker, true, false, false, cssParser
                    , parseState, tb, res, FileOps.getProgressDialog().config
                    , "", sectionRef);
            tb.normalize();
            res.assignFrom(tb);
            return true;
        }
        catch (Exception ignore)
        {
            return false;
        }
    }


    public void setTextView (TEzViewText textView)
    {
        this.textView = textView;
    }


    public int getItemCount ()
    {
        int retVal;
        retVal = 0;
        if (this.adapter != null)
            retVal = adapter.getItemCount();
        return (retVal);
    }


    /**
     * Static accessors let the inner adapter read the colours chosen by attach.
     */
    static int getAccentColor (PageAdapter self)
    {
        int retVal;
        retVal = self.accentColor;
        return (retVal);
    }


    static int getSecondaryColor (PageAdapter self)
    {
        int retVal;
        retVal = self.secondaryColor;
        return (retVal);
    }


    static int getPrimaryColor (PageAdapter self)
    {
        int retVal;
        retVal = self.primaryColor;
        return (retVal);
    }


    /**
     * One find hit: index is its character position in the text, total the length its percentage
     * uses in spineMode, and fileName the chapter it belongs to.
     */
    public static class SearchResult
    {
        public String title;
        public String fileName;
        public int index;
        public String snippet;
        public int total;

        public SearchResult (String title, String fileName
                , int index, String snippet, int total)
        {
            super();
            this.title = title;
            this.fileName = fileName;
            this.index = index;
            this.snippet = snippet;
            this.total = total;
        }
    }


    /**
     * Holds results in insertion order, and its methods read the outer spineMode, keyword, colours
     * and text view.
     */
    public class ResultAdapter extends RecyclerView.Adapter
    {
        private final List items = new ArrayList();
        private int itemLayoutRes;

        public ResultAdapter (Context context, int layoutRes)
        {
            super();
            this.itemLayoutRes = layoutRes;
        }


        /**
         * A hit already present is not added again, and with refresh the list scrolls to the
         * existing row instead. A new hit is appended, and the list is redrawn only when refresh
         * is true.
         */
        public void addItem (String title, String fileName
                , int index, String snippet, int total, boolean refresh)
        {
            int pos = indexOf(fileName, index);
            if (pos >= 0)
            {
                if (refresh)
                    scrollToItem(pos);
                return;
            }
            items.add(new SearchResult(title, fileName, index, snippet, total));
            if (refresh)
                notifyDataSetChanged();
        }


        /**
         * Notifies only when something was removed, so clearing an empty list causes no redraw.
         */
        public void clearItems()
        {
            if (! items.isEmpty())
            {
                items.clear();
                notifyDataSetChanged();
            }
        }


        /**
         * Returns null for an out-of-range index instead of throwing.
         */
        public SearchResult getItem (int index)
        {
            SearchResult retVal = null;

            try
            {
                if ((index >= 0) && (index < items.size()))
                    retVal =((SearchResult) items.get(index));
            }
            catch (Exception ignore)
            {
            }
            return (retVal);
        }


        /**
         * In spineMode a hit matches on both position and case-insensitive file name, so the same
         * position in two chapters gives two rows; an exception while comparing, such as a null
         * file name, skips that item. Otherwise the position alone decides, and -1 means no match.
         */
        public int indexOf(String fileName, int index)
        {
            int retVal = -1;
            int i = 0;

            retVal = -1;
            if (spineMode)
            {
                for (i = 0; i < items.size(); i++)
                {
                    try
                    {
                        if (((SearchResult) items.get(i)).index == index
                                && ((SearchResult) items.get(i)).fileName
                                .equalsIgnoreCase(fileName))
                        {
                            retVal = i;
                            break;
                        }
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
            else
            {
                for (i = 0; i < items.size(); i++)
                {
                    if (((SearchResult) items.get(i)).index == index)
                    {
                        retVal = i;
                        break;
                    }
                }
            }
            return (retVal);
        }


        @Override
        public ResultViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            ResultViewHolder retVal;
            LayoutInflater li = null;
            View itemView = null;
            int layoutRes = 0;

            layoutRes = itemLayoutRes;
            Context context = parent.getContext();
            li = LayoutInflater.from(context);
            itemView = li.inflate(layoutRes, parent, false);
            retVal = new ResultViewHolder(itemView);
            return (retVal);
        }


        /**
         * Uses two separate try blocks, so a failure while styling the row for the theme still
         * lets the content be bound.
         */
        public void bindItem (ResultViewHolder holder, int position)
        {
            boolean useLightTheme = false;
            boolean useDayNightTheme = false;
            SearchResult item = null;
            String snippet = null;
            int pos = 0;

            try
            {
                useLightTheme = MyApp.settings.isLightTheme(getHostActivity());
                useDayNightTheme = MyApp.settings.isDayNightTheme(getHostActivity());
                BaseDialog2.attachTo(getHostActivity()
                                , ((ViewGroup) holder.itemView)
                        , useLightTheme, useDayNightTheme);
                // Only the plain dark theme recolours the number view.
                if ((! useLightTheme) && (! useDayNightTheme))
                {
                    ViewUtils.setTextColor(holder.getNumberView()
                            , ViewUtils.getColor(holder.itemView.getContext()
                                    , R.color.secondary_text_light_nodisable));

                    ViewUtils.setBackgroundColor(holder.getNumberView()
                            , ViewUtils.getColor(holder.itemView.getContext()
                                    , R.color.primary_text_disabled_material_light));
                }
            }
            catch (Exception ignore)
            {
            }
            try
            {
                EzSimpleTextView contentView = holder.getContentView();
                TextView sizeView = holder.getSizeView();
                if (contentView == null || sizeView == null)
                    return;
                item = getItem(position);
                if (item == null)
                    return;
                pos = item.index;
                int total = item.total;
                // Outside spineMode the percentage uses the current text buffer size, not the
                // stored total; a hit at 250 in a 1000-char buffer passes 250 and 1000 to
                // formatPercent.
                if (! spineMode)
                    total = getTextView().textBuffer.size();
                // Stores the position and chapter on the holder, so a click can navigate without
                // looking the item up again.
                holder.setTextPosition(pos);
                holder.setChapterName(item.fileName);
                // In spineMode the number view shows the title, and is hidden when the title is
                // null or empty; outside spineMode it is always hidden.
                if (spineMode)
                {
                    if (item.title == null
                            || item.title.isEmpty())
                    {
                        ViewUtils.hide(holder.getNumberView());
                    }
                    else
                    {
                        ViewUtils.setText(holder.getNumberView(), item.title);
                        ViewUtils.show(holder.getNumberView());
                    }
                }
                else
                {
                    ViewUtils.hide(holder.getNumberView());
                }
                // spineMode uses the stored snippet, while otherwise the snippet is rebuilt from
                // the live text buffer on every bind.
                if (spineMode)
                    snippet = item.snippet;
                if (! spineMode)
                    snippet = PageAdapter.extractSnippet(getTextView().textBuffer, pos);
                // Limits the row to four lines and sets up the keyword accent: case-insensitive,
                // bold, in the accent colour.
                contentView.setMaxLine(4);
                contentView.setIgnoreCase(true);
                contentView.setTextColor(getPrimaryColor(PageAdapter.this));
                contentView.setAccelColor(getAccentColor(PageAdapter.this));
                contentView.setAccelBold(true);
                contentView.setAccelString(getKeyword());
                sizeView.setTextColor(getSecondaryColor(PageAdapter.this));
                ViewUtils.setText(sizeView
                        , MyApp.settings.formatPercent(pos, total, "%"));
                contentView.applyMultiLine(true);
                ViewUtils.setText(contentView, snippet);
            }
            catch (Exception ignore)
            {
            }
        }


        @Override
        public int getItemCount ()
        {
            int retVal;
            retVal = items.size();
            return (retVal);
        }


        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder, int position)
        {
            bindItem((ResultViewHolder) holder, position);
        }



        /**
         * Keeps the match position and chapter name from the last bind, so a click knows where to
         * go.
         */
        public class ResultViewHolder
                extends RecyclerView.ViewHolder
        {
            private final TextView numberView;
            private final EzSimpleTextView contentView;
            private final TextView sizeView;
            private int position = 0;
            private String chapterName = null;

            public int getTextPosition ()
            {
                int retVal;
                retVal = this.position;
                return (retVal);
            }


            public TextView getNumberView ()
            {
                TextView retVal;
                retVal = this.numberView;
                return (retVal);
            }


            public EzSimpleTextView getContentView ()
            {
                EzSimpleTextView retVal;
                retVal = this.contentView;
                return (retVal);
            }


            public TextView getSizeView ()
            {
                TextView retVal;
                retVal = this.sizeView;
                return (retVal);
            }


            public String getChapterName ()
            {
                String retVal;
                retVal = this.chapterName;
                return (retVal);
            }


            public void setTextPosition (int position)
            {
                this.position = position;
            }


            public void setChapterName (String chapterName)
            {
                this.chapterName = chapterName;
            }


            /**
             * Views are looked up once here, and only the content view takes clicks, so taps on
             * the number or percentage do nothing.
             */
            public ResultViewHolder (View itemView)
            {
                super(itemView);
                ResultViewHolder self = this;

                this.numberView = itemView.findViewById(R.id.text1);
                this.contentView = itemView.findViewById(R.id.text2);
                this.sizeView = itemView.findViewById(R.id.text3);
                this.contentView.setOnClickListener((view)  ->
                {
                    self.onItemClick(view);
                });
            }


            /**
             * In spineMode it first opens the hit's chapter unless that chapter is already open.
             * In both modes it then marks the keyword at the hit position and moves the text view
             * to the row holding it.
             */
            private void onItemClick (View view)
            {
                boolean isPartial = false;
                int startPoint = 0;

                if (spineMode)
                {
                    navigating = true;
                    String newFileName = null;
                    String oldFileName = null;
                    PairList spineList = null;
                    int i = 0;

                    newFileName = ReaderView.makeChapterFileName(
                            getActivity(), getTextView().getFileName()
                                    , this.getChapterName(), this.getTextPosition());

                    oldFileName =
                            ReaderView.makeFileNameWithPage(
                                    getTextView().getFileName(), -1);
                    // The chapter's place in the spine list plus one, so the first chapter gives
                    // 1; stays -1 when the chapter is not listed.
                    startPoint = -1;
                    spineList = getTextView().getSpineList();
                    for (i = 0; i < spineList.size(); i++)
                    {
                        if (spineList.getKey(i)
                                .equalsIgnoreCase(this.getChapterName()))
                        {
                            startPoint = i + 1;
                            break;
                        }
                    }
                    // The chapter counts as already open when its name with that page equals the
                    // current file's name with page -1, compared case-insensitively; only then is
                    // openFile skipped.
                    isPartial = (ReaderView.makeFileNameWithPage(newFileName
                            , startPoint).equalsIgnoreCase(oldFileName));

                    if (!isPartial)
                    {
                        getTextView()
                                .openFile(newFileName
                                        , this.getTextPosition());
                    }
                    // The row is computed after any openFile, so it refers to the newly loaded
                    // text; startPoint is reused here to hold that row.
                    startPoint = getTextView()
                            .getRowOfPosition(this.getTextPosition());
                    // Marks from the hit position for the keyword's length, so position 500 with a
                    // five-char keyword marks 500 to 505.
                    getTextView().markRange(this.getTextPosition()
                            , this.getTextPosition() + PageAdapter.this.getKeyword().length()
                            , TagType.COLOR, false);
                    getTextView().setRow(startPoint);
                }
                else
                {
                    navigating = false;
                    startPoint = getTextView()
                            .getRowOfPosition(this.getTextPosition());
                    getTextView().markRange(this.getTextPosition()
                            , this.getTextPosition() + PageAdapter.this.getKeyword().length()
                            , TagType.COLOR, false);
                    getTextView().setRow(startPoint);
                }
            }
        }
    }

    // ---- the names the text viewer uses for this list

    /** True while finding through the book's pages (all chapters); false for the open text. */
    public boolean pageMode = false;

    /**
     * reset and clear are other names for clearResults, and getCount and getResultCount for
     * getItemCount.
     */
    public void reset() { clearResults(); }

    public void clear() { clearResults(); }

    public int getCount() { return getItemCount(); }

    public int getResultCount() { return getItemCount(); }

    /**
     * bindView and setActivity are other names for setTextView and setHost.
     */
    public void bindView(TEzViewText view) { setTextView(view); }

    public void setActivity(AppCompatActivity activity) { setHost(activity); }

    /** Shows the result list in activity. */
    public void show(AppCompatActivity activity) {
        // attach must come first, since refresh does nothing while the adapter is null.
        attach(activity);
        refresh();
    }

    /**
     * 0 when the find field is typed on the screen keyboard (it is opened for it), 1 when the
     * device has a keyboard of its own.
     */
    public int getInputMode() {
        AppCompatActivity h = getHost();
        if (h == null) return 0;
        // Any keyboard type other than KEYBOARD_NOKEYS, including an undefined one, gives 1.
        return h.getResources().getConfiguration().keyboard == android.content.res.Configuration.KEYBOARD_NOKEYS ? 0 : 1;
    }
}
