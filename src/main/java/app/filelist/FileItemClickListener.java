/*
 * Maps a selected index in the path popup to its BookEntry and moves the owning file tab to that
 * entry's first segment.
 */
package app.filelist;

import app.catalog.BookEntry;
import app.remote.ViewUtils;

import java.util.List;

class FileItemClickListener extends ViewUtils.SelectionCallback {
	final FileTabFragment owner;
	final List<BookEntry> items;

	FileItemClickListener(FileTabFragment owner, List<BookEntry> items) {
		this.owner = owner;
		this.items = items;
	}
	@Override
	public boolean onSelected(int itemIndex) {
		// Any failure, including a bad index, is ignored, and false is returned either way.
		try {
			BookEntry item;
			item = items.get(itemIndex);
			owner.navigateTo(item.getFirstSegment(), false);
		} catch (Exception e) {
		}
		return false;
	}
}
