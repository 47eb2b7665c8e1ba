/*
 * A RecyclerView view holder whose bind(position, FileListPage) hook has an empty body.
 */
package app.filelist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TabItemHolder extends RecyclerView.ViewHolder {

	public TabItemHolder(View itemView) {
		super(itemView);
	}

	public void bind(int position, FileListPage itemPage) {
	}
}
