/*
 * Plain holder for one page view; bindPage has an empty body.
 */
package app.filelist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PageViewHolder extends RecyclerView.ViewHolder {
    public PageViewHolder(View itemView) {
        super(itemView);
    }

    public void bindPage(int position, BasePage page) {
    }
}
