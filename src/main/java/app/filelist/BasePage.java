/*
 * Base for a help-style page that sits at one index of PageAdapter. bind attaches the page to its
 * inflated view, handler and adapter. ensureLoaded fills the page's text view once from a text
 * file that ViewUtils.hasLocalizedFile locates. updateStyle recolors the header and background
 * from the theme palette. The page's position must be set before bind, which PageAdapter's
 * constructor does through setPosition, because bind ignores any other index. Subclasses reuse
 * loadInto to fill other text views.
 */
package app.filelist;

import app.prefs.TextBuilder;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.EasyDialog;

import app.remote.ContextHolder;
import app.remote.ViewUtils;
import app.viewer.ThemeHelper;

public class BasePage {
    protected View rootView = null;
    protected TextView textView = null;
    protected int position = 0;
    protected Handler handler = null;
    protected PageAdapter pageAdapter = null;

    protected String fileName;
    protected String fileText = "";

    /**
     * Set by ensureLoaded after the first successful load, so the file is read at most once per
     * instance.
     */
    protected boolean loaded = false;

    protected Runnable updateTask = null;

    public BasePage(Context context, String fileName) {
        this.fileName = fileName;
    }

    public View getRootView() {
        return rootView;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public TextView getTextView() {
        return textView;
    }

    public void bind(View rootView, int position, PageAdapter actionMessageHandler, Handler handler) {
        try {
            // Skips binding when the index differs from the one given to setPosition, so the page
            // keeps whatever view it had before.
            if (getPosition() != position) {
                return;
            }

            fileText = "";
            this.rootView = rootView;
            this.position = position;
            this.pageAdapter = actionMessageHandler;
            this.handler = handler;

            // The text view is looked up inside the bound root, so it changes whenever the page is
            // bound to a new view.
            textView = getRootView().findViewById(R.id.about_doc_text);
            getTextView().setLineSpacing(0, 1.2F);

            updateStyle(false);
        } catch (Exception e) {
        }
    }


    public boolean loadTextFile(Context context, TextBuilder textBuilder, String filename2) {
        return app.remote.ViewUtils.hasLocalizedFile(context, textBuilder, filename2);
    }

    public boolean ensureLoaded(Context context) {
        try {
            if (loaded) {
                return true;
            }

            boolean ok = loadInto(context, getTextView(), fileName);
            if (ok) {
                loaded = true;
                return true;
            }
        } catch (Exception ignored) {
        }
        // A failed or throwing load leaves loaded false, so a later call tries again.
        return false;
    }

    public boolean loadInto(Context context, TextView textView, String filename2) {
        try {
            // Style is applied first, so header colors update even when no file is found.
            updateStyle(false);

            TextBuilder textBuilder = new TextBuilder();
            // loadTextFile reports whether a file exists and fills textBuilder; on false the
            // target view keeps its old text.
            if (!loadTextFile(context, textBuilder, filename2)) {
                return false;
            }
            // A leading line break is put before the file text.
            ViewUtils.setText(textView, "\n" + textBuilder.asString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public void updateStyle(boolean changeWindowInset) {
        // Any exception, such as a call before bind while rootView is still null, is caught, and
        // the colors stay unchanged.
        try {
            View rootView = getRootView();

            final int pageBg;
            pageBg = Color.parseColor(ThemeHelper.palette.backgroundColor);

            final int navBg = pageBg;

            ThemeHelper.setViewsColors(
                    rootView.getContext(),
                    false,
                    navBg,
                    rootView.findViewById(R.id.page_header)
            );

            final int statusTextColor = Color.parseColor("#00000000");

            ThemeHelper.setViewIdsColors(
                    rootView.getContext(),
                    true,
                    statusTextColor,
                    R.id.about_header_title,
                    R.id.about_header_save2fav
            );

            ThemeHelper.applyTintToViewIds(
                    rootView.getContext(),
                    R.drawable.ic_save2fav_px200,
                    true,
                    R.id.about_header_title,
                    R.id.about_header_save2fav
            );


            // The dialog-style background is applied only when MyApp reports that this context
            // needs a style update.
            if (MyApp.global.needsStyleUpdate(getRootView().getContext())) {
                EasyDialog.applyBackgroundColor(ContextHolder.get(), rootView, true, true);
            }
        } catch (Exception e) {
        }
    }
}
