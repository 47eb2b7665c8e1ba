/*
 * RecyclerView adapter for a ViewPager2 that shows a fixed list of BasePage objects, one inflated
 * initialize_page view per page. The constructor stamps each page with its index. Binding passes
 * the holder's view, this adapter and the shared handler to the page at that index. The page's own
 * bind accepts the call only when the indexes match.
 */
package app.filelist;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.R;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter {
    private final ArrayList pages;
    private final Handler handler;

    private int selectedPosition = 0;

    private ViewPager2 pager = null;

    public PageAdapter(AppCompatActivity activity, ArrayList pages, Handler handler) {
        this.handler = handler;
        this.pages = pages;

        try {
            // Positions are set here so BasePage.bind's position check passes; an item that is not
            // a BasePage ends the loop there, and the exception is caught.
            for (int i = 0; i < this.pages.size(); i++) {
                ((BasePage) this.pages.get(i)).setPosition(i);
            }
        } catch (Exception e) {
        }
    }



    public void bindPage(PageViewHolder holder, int position) {
        // The holder's bindPage runs before the page binds itself to the holder's view.
        holder.bindPage(position, (BasePage) getPages().get(position));
        try {
            ((BasePage) getPages().get(position)).bind(
                    holder.itemView,
                    position,
                    this,
                    handler
            );
        } catch (Exception e) {
        }
    }




    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.initialize_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindPage((PageViewHolder) viewHolder, position);
    }



    @Override
    public int getItemCount() {
        try {
            // Returns 0 when reading the page list throws, for example if it is null.
            return getPages().size();
        } catch (Exception e) {
        }
        return 0;
    }


    public BasePage getPage(int position) {
        // Out-of-range indexes give null instead of throwing.
        if (position < 0 || position >= getPages().size()) {
            return null;
        }

        try {
            return (BasePage) getPages().get(position);
        } catch (Exception e) {
        }
        return null;
    }



    public ArrayList getPages() {
        return pages;
    }



    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Only stored here; within this adapter, getSelectedPosition is its only reader.
        selectedPosition = position;
    }

    public void setPager(ViewPager2 pager2) {
        pager = pager2;
    }
}
