/*
 * Turns a list of path strings into a tree of ListItemHolder rows and shows it in a RecyclerView
 * through a ListItemCallbacks adapter. setPaths reads each path's depth and gives it a
 * slash-separated key of four-digit counters, and addPath hangs the row under the holder whose key
 * is its prefix. The listener from createListener marks the row at selectedIndex and forwards
 * events to the listener set by setListener, while selectPath resolves a path to selectedIndex
 * through a chain of fallbacks. Many methods swallow exceptions and return empty lists, 0, -1 or
 * null.
 */
package com.alvario.easyview.recyclerview;

import app.catalog.BookEntry;
import app.catalog.FileType;
import com.alvario.easyview.R;
import app.prefs.KeyValueStore;
import app.remote.ItemAdapter;
import app.remote.SortKeyUtils;
import app.remote.ViewUtils;
import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;
import list.BaseItemDelegate;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReaderListController
{
	public ReaderListController(
			List<String> paths,
			RecyclerView recyclerView,
			int spanCount,
			List extras,
			ListItemCallbacks.SelectionListener listener)
	{
		// getSelf reads this field from inside the bound listener, and it always points back at
		// this instance.
		self = this;
		items = new ArrayList<>();
		this.extras = new ArrayList<>();
		this.itemAdapter = new ItemAdapter();

		this.recyclerView = recyclerView;
		this.spanCount = spanCount;
		this.layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
		// Runs before adapter is assigned, so clearAll returns at once and the rows land in items,
		// which the adapter is built around next. counter and lastDepth still hold their initial
		// values here.
		this.setPaths(paths, false);
		// The caller's extras list goes to the adapter, while the extras field keeps its own empty
		// list.
		adapter = new ListItemCallbacks(items, extras);
		try {
		} catch (Exception ex) {}
		this.setListener(listener);
		// The adapter gets the wrapper from createListener, which reads the stored listener on
		// each call, so setListener can swap it later without touching the adapter.
		adapter.setSelectionListener(createListener());
		this.recyclerView.setAdapter(adapter);
		try {
			this.recyclerView.setAnimation(null);
			this.recyclerView.setItemAnimator(null);
		} catch (Exception ex) {}
		// layoutType starts as VERT, so this installs a vertical linear manager. It reuses the
		// view's current manager when that manager is a LinearLayoutManager, and a
		// GridLayoutManager counts as one.
		this.setLayoutType(layoutType);
	}

	/**
	 * Returns an empty list when there is no adapter. A holder whose data is not a DecodeMode is
	 * skipped instead of failing the whole call.
	 */
	public List<BookEntry> getPaths()
	{
		List<BookEntry> ret = new ArrayList<>();
		try {
			if (adapter == null) return ret;
			// Results follow adapter order, so an index here matches an adapter position, and
			// findPosition returns these indices.
			for (ListItemHolder item : (List<ListItemHolder>) adapter.getItems()) {
				try {
					BookEntry dp = BookEntry.parse(((DecodeMode) item.getData()).path);
					ret.add(dp);
				} catch(Exception ignore) {}
			}
		}
		catch(Exception ignored) {}
		return ret;
	}

	public List<ListItemHolder> getItems()
	{
		try {
			if (adapter != null) return adapter.getItems();
		}
		catch(Exception ignored) {}
		return new ArrayList<>();
	}

	public int getItemCount()
	{
		try {
			if (adapter != null) return adapter.getItemCount();
		}
		catch(Exception ignored) {}
		return 0;
	}

	public RecyclerView getRecyclerView()
	{
		return this.recyclerView;
	}

	/**
	 * Item clicks return false and are not forwarded. Long clicks, expand changes and binds go to
	 * the stored listener, and any exception it throws is dropped.
	 */
	public ListItemCallbacks.SelectionListener createListener()
	{
		return new ListItemCallbacks.SelectionListener() {

			@Override
			public androidx.appcompat.app.AppCompatActivity getActivity()
			{
				try {
					androidx.appcompat.app.AppCompatActivity acty = null;
					if (ReaderListController.this.getListener() != null) acty = ReaderListController.this.getListener().getActivity();
					if (acty != null) return acty;
				}
				catch(Exception ignored) {}
				// Used when there is no stored listener or it gives no activity.
				return super.getActivity();
			}

			@Override
			public boolean onItemClick(View view, ListItemHolder point, RecyclerView.ViewHolder holder)
			{
				return false;
			}

			@Override
			public boolean onItemLongClick(View view, ListItemHolder point, RecyclerView.ViewHolder holder)
			{
				try {
					if (ReaderListController.this.getListener() != null) return ReaderListController.this.getListener().onItemLongClick(view, point, holder);
				}
				catch(Exception ignored) {}
				return false;
			}

			@Override
			public void onExpandChanged(boolean enabled, RecyclerView.ViewHolder holder)
			{
				try {
					if (ReaderListController.this.getListener() != null) ReaderListController.this.getListener().onExpandChanged(enabled, holder);
				}
				catch(Exception ignored) {}
			}

			@Override
			public void onBind(final RecyclerView.ViewHolder holder, final int position, final ListItemHolder point)
			{
				if (holder == null) return;
				try {
					int index = holder.getAdapterPosition();
					int count = ReaderListController.this.getItemCount();

					// getAdapterPosition gives -1 (RecyclerView.NO_POSITION) for a holder not tied
					// to a row. Such binds are ignored, as are positions past the count, and the
					// listener is not called for them.
					if (index < 0) return;
					if (index >= count) return;

					// A holder of another type fails this cast, and the outer catch ends the bind,
					// so neither the icon update nor the forward happens.
					final BaseItemDelegate.BaseViewHolder target = (BaseItemDelegate.BaseViewHolder) holder;

					try {
						if (getSelf(ReaderListController.this).isSelectable()) {
							// A bound row is marked selected exactly when its adapter position
							// equals selectedIndex, so with -1 no row is marked.
							target.getSelectionView().setSelected(index == getSelf(ReaderListController.this).getSelectedIndex());
						}
					}
					catch(Exception ignored) {}

					{
						// The icon is shown for non-leaf rows and hidden for leaves.
						ViewUtils.setVisible(target.getIconView(), !point.isLeaf());
					}

					// Forwards the current adapter position index rather than the position
					// argument.
					if (ReaderListController.this.getListener() != null) ReaderListController.this.getListener().onBind(holder, index, point);
				}
				catch(Exception ignored) {}
			}
		};
	}

	public ListItemCallbacks.SelectionListener getListener()
	{
		return listener;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Searches the whole tree in items, children included.
	 */
	public ListItemHolder findItem(String path)
	{
		try {
			return findByKey(items, path);
		}
		catch(Exception ignored) {}
		return null;
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public void refresh()
	{
		if (adapter == null) return;
		adapter.notifyDataSetChanged();
	}

	public void updateAdapter()
	{
		try {
			// Replaces the adapter's rows with the tree that setPaths built.
			if (adapter != null) adapter.setItems(items);
		}
		catch(Exception ignored) {}
	}

	/**
	 * Rebuilds the tree from scratch. A depth-0 path bumps counter 0 and uses it as a four-digit
	 * key. A deeper path gets counter 0 followed by counters 1 through its depth, and only the
	 * counter at its own depth is bumped. With counter 0 at 3 and counter 1 at 2, a depth-1 path
	 * after another depth-1 path gets 0003/0003, and a following depth-0 path gets 0004.
	 */
	public void setPaths(List<String> paths, boolean updateNow)
	{
		if (paths == null) return;

		try {
			int maxDepth = 0;
			int depth;
			// clearAll also resets counter and lastDepth, so keys restart on each call.
			clearAll();
			stopScroll();

			for (int i = 0; i < paths.size(); i++) {
				String path = paths.get(i);
				depth = parseDepth(path, true);

				// maxDepth is raised before the reset below, so the current depth falls inside the
				// reset range.
				if (depth > maxDepth) maxDepth = depth;

				StringBuilder itemKey;
				if (depth == 0) {
					counter.putInt("0", counter.getInt("0") + 1);
					itemKey = new StringBuilder(String.format(Locale.getDefault(), "%04d", counter.getInt("0")));
				} else {
					// Going deeper than the previous path resets the counters from this depth up
					// to the deepest seen so far. The new branch then numbers its rows afresh
					// instead of continuing an earlier branch's count.
					if (depth > lastDepth) {
						for (int j = depth; j <= maxDepth; j++) {
							counter.putString(String.valueOf(j), "0");
						}
					}
					itemKey = new StringBuilder(String.format(Locale.getDefault(), "%04d", counter.getInt("0")));
					for (int j = 1; j <= depth; j++) {
						if (j == depth) counter.putInt(String.valueOf(j), counter.getInt(String.valueOf(j)) + 1);
						itemKey.append("/").append(String.format(Locale.getDefault(), "%04d", counter.getInt(String.valueOf(j))));
					}
				}
				lastDepth = depth;

				// addPath uses the key's prefixes to find the parent row.
				addPath(path, itemKey.toString());
			}

			// With updateNow false, the caller has to notify the adapter itself, for example
			// through refresh or notifyData.
			if (updateNow && (adapter != null)) adapter.notifyDataSetChanged();
		}
		catch(Exception ignored) {}
	}

	/**
	 * Looks in the normalizeName form for the character with code 5. Right after it, the text must
	 * start with _$_ and be at least 5 characters long, and the part substringRange takes between
	 * offsets 3 and 5 is parsed as the depth. No marker, no prefix or a parse failure gives 0 when
	 * nonnull is true and -1 otherwise. An empty depth text gives 0 either way.
	 */
	public static int parseDepth(String item, boolean nonnull)
	{
		try {
			item = ViewUtils.normalizeName(item);
			int pos = item.indexOf(String.format(Locale.getDefault(), "%c", 5));
			if (pos < 0) return (nonnull ? 0 : -1);
			item = ViewUtils.substringFrom(item, pos + 1);
			if ((item.length() >= 5) && item.startsWith("_$_")) {
				String s = ViewUtils.substringRange(item, 3, 5);
				if (s.isEmpty()) return 0;
				return Integer.parseInt(s);
			}
		}
		catch (Exception ignored) {
		}
		return (nonnull ? 0 : -1);
	}

	public void clearAll()
	{
		if (adapter == null) return;
		// Recreated if missing so setPaths can always use it.
		if (counter == null) counter = new KeyValueStore();
		stopScroll();
		counter.clear();
		lastDepth = -1;
		adapter.getItems().clear();
		items.clear();
	}

	public void stopScroll()
	{
		if (recyclerView == null) return;

		try {
			recyclerView.stopScroll();
			recyclerView.stopNestedScroll();
		}
		catch(Exception ignored) {}
	}

	public void notifyData()
	{
		try {
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		catch(Exception ignored) {}
	}

	public int getAdapterCount()
	{
		try {
			if (adapter == null) return 0;
			return adapter.getItemCount();
		}
		catch(Exception ignored) {}
		return 0;
	}

	public void refreshAdapter()
	{
		try {
			if (adapter != null) adapter.refreshItems();
		}
		catch(Exception ignored) {}
	}

	/**
	 * Scrolls to pos plus range minus 1, where range is the last visible position minus the first,
	 * clamped into the adapter's bounds. With rows 10 to 17 visible, pos 40 scrolls to 46; with
	 * only 3 rows it clamps to 2.
	 */
	public void scrollTo(int pos)
	{
		try {
			if (recyclerView == null) return;
			if (pos < 0) return;

			LinearLayoutManager layoutMan = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutMan == null) return;

			int first = layoutMan.findFirstVisibleItemPosition();
			int last = layoutMan.findLastVisibleItemPosition();
			int range = last - first;

			int lastPos = pos + range - 1;
			if (lastPos >= adapter.getItemCount()) lastPos = adapter.getItemCount() - 1;
			if (lastPos < 0) lastPos = 0;
			layoutMan.scrollToPosition(lastPos);
		}
		catch(Exception ignored) {}
	}

	public void setSelectedItem(ListItemHolder item)
	{
		try {
			if (adapter != null) adapter.setSelected(item);
		}
		catch(Exception ignored) {}
	}

	/**
	 * Makes three passes over getPaths. The first looks for an exact case-insensitive match of the
	 * joined segments, the second for a prefix match in either direction, and the third compares
	 * decodeName and normalizeName forms for entries marked visible.
	 */
	public int findPosition(String item)
	{
		try {
			BookEntry dp = BookEntry.parse(item);
			if (dp == null) return -1;
			List<BookEntry> paths = getPaths();
			if ((paths == null) || paths.isEmpty()) return -1;

			String dpPath = dp.joinSegments("/", false, false);

			for (int i = 0; i < paths.size(); i++) {
				String s = paths.get(i).joinSegments("/", false, false);
				if (s.equalsIgnoreCase(dpPath)) return i;
			}

			int count = -1;
			int maxLen = 0;
			String s = dp.joinSegments("/", false, false);
			for (int i = 0; i < paths.size(); i++) {
				String s2 = paths.get(i).joinSegments("/", false, false);
				// A prefix hit is taken while maxLen is below the query's length, and maxLen then
				// holds the hit's length. For query a/b, an entry a sets maxLen to 1. A later
				// entry a/b/c still wins because 1 < 3, which leaves maxLen at 5 and blocks any
				// further hits.
				if ((s2.startsWith(s)) && maxLen < s.length()) {
					maxLen = s2.length();
					count = i;
				}
				if ((s.startsWith(s2)) && maxLen < s.length()) {
					maxLen = s2.length();
					count = i;
				}
			}

			if (count >= 0) return count;

			String s2 = dp.joinSegments("/", false, false);
			if (dp.isVisible()) s2 = ViewUtils.normalizeName(ViewUtils.decodeName(s2));
			for (int i = 0; i < paths.size(); i++) {
				String base = paths.get(i).joinSegments("/", false, false);
				if (paths.get(i).isVisible()) base = ViewUtils.normalizeName(ViewUtils.decodeName(base));
				if (base.equalsIgnoreCase(s2)) return i;
			}
		} catch(Exception ignored) {}

		return -1;
	}

	/**
	 * Compares the slash-joined segments of item with those of each holder's DecodeMode path, and
	 * returns the first equal index. A holder whose data is not a DecodeMode throws out of the
	 * loop and ends the search with -1.
	 */
	public int indexOfPath(List<ListItemHolder> src, String item, boolean caseInsensitive)
	{
		if (src == null) return -1;
		if ((item == null) || item.isEmpty()) return -1;

		try {
			BookEntry dp = BookEntry.parse(item);
			if (dp == null) return -1;

			String id = ViewUtils.joinWith(dp.getSegments(), "/");
			for (int i = 0; i < src.size(); i++) {
				BookEntry dp2 = BookEntry.parse(((DecodeMode) src.get(i).getData()).path);
				if (dp2 == null) continue;

				String id2 = ViewUtils.joinWith(dp2.getSegments(), "/");
				if (caseInsensitive) {
					if (id2.equalsIgnoreCase(id)) return i;
				} else {
					if (id2.equals(id)) return i;
				}
			}
		} catch (Exception ignored) {}

		return -1;
	}

	/**
	 * Searches depth-first: each row is checked before its children, and children are searched
	 * only for non-leaf rows that have some, so the first match in that order wins.
	 */
	public ListItemHolder findByKey(List<ListItemHolder> items, String key)
	{
		try {
			if ((items == null) || (items.size() <= 0)) return null;
			for (ListItemHolder item : items) {
				if (item.key.equals(key)) return item;
				if (!item.isLeaf() && !item.getChildren().isEmpty()) {
					ListItemHolder child = findByKey(item.getChildren(), key);
					if (child != null) return child;
				}
			}
		}
		catch(Exception ignored) {}
		return null;
	}

	static ReaderListController getSelf(ReaderListController obj)
	{
		return obj.self;
	}

	public void setLayoutType(LayoutMode layoutType)
	{
		if (recyclerView == null) return;

		try {
			RecyclerView.LayoutManager man = recyclerView.getLayoutManager();

			int scrollPos = 0;

			if (man != null) {
				try {
					LinearLayoutManager linMan = (LinearLayoutManager) recyclerView.getLayoutManager();
					if (linMan != null) scrollPos = linMan.findFirstVisibleItemPosition();
				} catch(Exception ignored) {}

				// Because GridLayoutManager extends LinearLayoutManager, the first cast already
				// covers grids, and this second read only runs when that one gave 0.
				if (scrollPos == 0) {
					try {
						GridLayoutManager gridMan = (GridLayoutManager) recyclerView.getLayoutManager();
						if (gridMan != null) scrollPos = gridMan.findFirstVisibleItemPosition();
					} catch (Exception ignored) {}
				}
			}

			// Any mode other than VERT or HORZ takes the grid branch.
			if ((layoutType == LayoutMode.VERT) || (layoutType == LayoutMode.HORZ)) {
				LinearLayoutManager layoutMan = null;
				try	{
					layoutMan = (LinearLayoutManager) recyclerView.getLayoutManager();
				} catch(Exception ignored) {}

				// A grid manager passes the linear cast, so leaving GRID needs a fresh linear
				// manager instead of reusing the grid one.
				if ((layoutMan == null) || (this.layoutType == LayoutMode.GRID)) {
					layoutMan = new Wrapper_LinearLayoutManager(recyclerView.getContext());
				}

				layoutMan.setOrientation((layoutType == LayoutMode.HORZ) ? (RecyclerView.HORIZONTAL) : (RecyclerView.VERTICAL));
				this.recyclerView.setLayoutManager(layoutMan);
				layoutManager = layoutMan;
			} else {
				GridLayoutManager layoutMan = null;
				try {
					layoutMan = (GridLayoutManager) recyclerView.getLayoutManager();
				} catch(Exception ignored) {}

				// The manager is reused only when the mode was already GRID and the cast
				// succeeded. Otherwise a new three-column manager is made, and its column count
				// does not depend on the spanCount field.
				if ((layoutMan == null) || (this.layoutType != LayoutMode.GRID)) {
					layoutMan = new Wrapper_GridLayoutManager(recyclerView.getContext(), 3);
				}

				layoutMan.setOrientation((RecyclerView.VERTICAL));
				recyclerView.setLayoutManager(layoutMan);
				layoutManager = layoutMan;
			}

			this.layoutType = layoutType;
			// Brings back the row that was first visible before the switch.
			recyclerView.scrollToPosition(scrollPos);
		} catch (Exception ignored) {}
	}

	public void setListener(ListItemCallbacks.SelectionListener listener)
	{
		try {
			this.listener = listener;
		}
		catch(Exception ignored) {}
	}

	/**
	 * Walks the key's prefixes, for example 0003 then 0003/0002, and uses a row already stored
	 * under a prefix as the parent for the next one. A missing prefix becomes a top-level row of
	 * kind 0 if no parent has been found yet, otherwise a child of kind 1, and either way the new
	 * row stores the full path. So if 0003 does not exist yet, key 0003/0002 creates a top-level
	 * row and a child under it, both holding this path.
	 */
	public void addPath(String path, String key)
	{
		try {
			String[] ids = key.split("/");
			List<String> items = new ArrayList<>(Arrays.asList(ids));
			String currKey = items.get(0);

			ListItemHolder parentItem = null;

			for (int j = 0; j < items.size(); j++) {
				if (j > 0) {
					currKey = currKey + "/" + items.get(j);
				}

				ListItemHolder item = findItem(currKey);
				if (item == null) {
					FileType ft = FileType.typeOfViewable(currKey);
					// A prefix whose typeOfViewable is IMAGE gets no row and leaves parentItem
					// unchanged.
					if (ft == FileType.IMAGE) continue;

					if (parentItem != null) {
						// Each row's DecodeMode carries the path and the controller's spanCount.
						DecodeMode data = new DecodeMode(path, spanCount);
						data.kind = 1;

						item = new ListItemHolder(data);
						item.key = currKey;
						parentItem.addChild(item);
						// the parent stays the same for the following keys
						continue;
					} else {
						DecodeMode data = new DecodeMode(path, spanCount);
						data.kind = 0;

						item = new ListItemHolder(data);
						item.key = currKey;
						this.items.add(item);
					}
				}

				parentItem = item;
			}
		}
		catch(Exception ignored) {}
	}

	/**
	 * Sets selectedIndex through a chain of attempts and stops at the first that gives a result.
	 * The order is: exact segment match, the same ignoring case, index 0 for EPUB files, full path
	 * and last name, id prefix, sort-key order, findPosition, then sort-key order on plain
	 * segments. selectedIndex is not cleared first, so a value left from an earlier call counts as
	 * a result at the selectedIndex >= 0 checks.
	 */
	public void selectPath(String path)
	{
		try {
			if ((path == null) || path.isEmpty()) return;
			BookEntry dp = BookEntry.parse(path);
			if (dp == null) return;

			int dpPage = dp.getPageFloor();
			FileType dpType = FileType.typeOfName(dp.getPath(true));
			List<ListItemHolder> dpItems = getItems();
			int pos = indexOfPath(dpItems, path, false);

			if (pos >= 0) {
				// For a path with a page, the scan moves forward from the match over rows with the
				// same id. It keeps the last row whose page floor is at most the path's page plus
				// 30, steps over rows without a page, and stops at a different id. With page 12
				// and rows of floors 0, 40 and 50, the row with 40 is chosen.
				if (dpPage >= 0) {
					dpPage += 30;
					String id = dp.joinSegments("/", false, true);
					int found = pos;

					while (pos < dpItems.size()) {
						BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(pos).getData()).path);
						if (dp2 == null) {
							pos++;
							continue;
						}

						int pageFloor = dp2.getPageFloor();
						if (pageFloor >= 0) {
							if (!dp2.joinSegments("/", false, true).equals(id)) break;
							if (dpPage >= pageFloor) found = pos;
						}
						pos++;
					}

					pos = found;
				}

				selectedIndex = pos;

				return;
			}

			// Same forward scan as above, but ids are compared ignoring case.
			pos = indexOfPath(dpItems, path, true);
			if (pos >= 0) {
				if (dpPage >= 0) {
					dpPage += 30;
					String id = dp.joinSegments("/", false, true);
					int fixedPage = pos;

					while (pos < dpItems.size()) {
						BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(pos).getData()).path);
						if (dp2 == null) {
							pos++;
							continue;
						}

						int pageFloor = dp2.getPageFloor();
						if (pageFloor >= 0) {
							if (!dp2.joinSegments("/", false, true).equalsIgnoreCase(id)) break;
							if (dpPage >= pageFloor) fixedPage = pos;
						}
						pos++;
					}

					pos = fixedPage;
				}

				selectedIndex = pos;

				return;
			}

			if (dpType == FileType.EPUB) {
				selectedIndex = 0;

				return;
			}

			String full = dp.joinSegments("/", false, false);
			String dpLabel = dp.getLastName();

			// Every full-path match overwrites selectedIndex, but the loop returns only when the
			// last name also matches. Otherwise the last full-path match stays, and the prefix
			// pass below may still replace it.
			if (!dpLabel.isEmpty()) {
				for (int i = 0; i < dpItems.size(); i++) {
					BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(i).getData()).path);
					if (dp2 == null) continue;

					String full2 = dp2.joinSegments("/", false, false);
					if (!full.equalsIgnoreCase(full2)) continue;

					selectedIndex = i;
					String label = dp2.getLastName();

					if (!dpLabel.isEmpty() && dpLabel.equalsIgnoreCase(label)) return;
				}
			}

			String id = dp.joinSegments("/", false, true);
			for (int i = 0; i < dpItems.size(); i++) {
				BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(i).getData()).path);
				if (dp2 == null) continue;

				String id2 = dp2.joinSegments("/", false, true);
				// The last row whose id is a prefix of the path's id wins.
				if (id.startsWith(id2)) {
					selectedIndex = i;
				}
			}

			if (selectedIndex >= 0) return;

			String gkey = SortKeyUtils.makeLowerSortKey(dp.joinSegments("/", false, true));

			for (int i = 0; i < dpItems.size(); i++) {
				BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(i).getData()).path);
				if (dp2 == null) continue;

				String gkey2 = SortKeyUtils.makeLowerSortKey(dp2.joinSegments("/", false, true));
				// Keeps the last row before the first one whose sort key comes after the path's.
				// With row keys a, c and e and path key d, index 1 is selected.
				if (gkey.compareToIgnoreCase(gkey2) < 0) break;
				selectedIndex = i;
			}

			if (selectedIndex >= 0) return;

			// findPosition gives -1 on failure, which lets the last pass run.
			selectedIndex = findPosition(path);
			if (selectedIndex >= 0) return;

			// Same ordered scan as above, but on plain joined segments instead of joinSegments.
			gkey = SortKeyUtils.makeLowerSortKey(ViewUtils.joinWith(dp.getSegments(), "/"));
			for (int i = 0; i < dpItems.size(); i++) {
				BookEntry dp2 = BookEntry.parse(((DecodeMode) dpItems.get(i).getData()).path);
				if (dp2 == null) continue;

				String gkey2 = SortKeyUtils.makeLowerSortKey(ViewUtils.joinWith(dp2.getSegments(), "/"));
				if (gkey.compareToIgnoreCase(gkey2) < 0) break;
				selectedIndex = i;
			}
		} catch(Exception ignored) {}
	}

	protected final RecyclerView recyclerView;
	/**
	 * Built around items in the constructor. The listener it holds is the wrapper from
	 * createListener.
	 */
	protected final ListItemCallbacks adapter;
	public final ItemAdapter itemAdapter;
	/**
	 * Holds top-level rows only, and deeper rows hang off them as children.
	 */
	public final List<ListItemHolder> items;
	public final List extras;

	private final ReaderListController self;
	/**
	 * Set to the manager installed by the last setLayoutType call.
	 */
	protected RecyclerView.LayoutManager layoutManager = null;
	private LayoutMode layoutType = LayoutMode.VERT;
	private ListItemCallbacks.SelectionListener listener = null;
	private boolean autoScroll = false;
	private boolean keepPosition = false;
	private boolean fixedSize = false;
	private int lastIndex = -1;
	private boolean showHeaders = false;
	private final int spanCount;
	private String title = "", subtitle = "", footer = "";
	private boolean hasSelection = false;
	private boolean animateChanges = false;
	private boolean enableScroll = true;
	/**
	 * -1 means no row; onBind marks the row whose adapter position equals this value.
	 */
	private int selectedIndex = -1;
	private boolean selectable = true;
	private int scrollOffset = 0;

	/**
	 * Maps a depth, written as a decimal string, to its running count while setPaths builds keys.
	 * clearAll empties it.
	 */
	private KeyValueStore counter = new KeyValueStore();
	/**
	 * Depth of the previous path in setPaths. It is -1 after clearAll, so a first path deeper than
	 * 0 resets its counters.
	 */
	private int lastDepth = -1;
}
