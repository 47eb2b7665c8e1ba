/*
 * Shows a full-screen list of downloadable fonts, optionally narrowed to one font file picked from
 * a popup filter, and tells a Listener on dismissal whether any download happened. The constructor
 * loads every FontInfo from FontLoader into allItems, fills fontStore with
 * file-name-to-display-name pairs, filters the list, wires the header buttons and builds a
 * FileListManager driven by FontListAdapter. Showing the dialog posts MSG_LIST_SHOW to a
 * main-looper Handler, which turns filteredItems into list rows. FontFilterListener,
 * FontListAdapter and FontDownloadListener reach filteredItems, fontStore, handler and updated
 * through package access, and the updated flag they set is what onDismissed reports.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.DetailedItemDelegate;
import com.alvario.easyview.recyclerview.FileListManager;

import app.theme.ThemeStyle;
import app.viewer.FontLoader;
import app.viewer.FontLoader.FontInfo;
import app.viewer.ThemeHelper;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.prefs.KeyValueStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FontDownloadDialog extends BaseDialog {
	/**
	 * Receives this dialog and whether a download started or completed while it was open; it is
	 * called from the dismiss callback.
	 */
	public static abstract class Listener {
		public abstract boolean onUpdateResult(final FontDownloadDialog dialog, final boolean updated);
	}

	private final static ThemeStyle DARK_FULL_THEME = ThemeStyle.DARK_FULL;

	/**
	 * Lets the anonymous DialogCallback hand this dialog to the Listener.
	 */
	private final FontDownloadDialog self = this;

	private final Listener listener4;

	/**
	 * Every FontInfo from FontLoader in its original order; filterItems only reads it, and
	 * filteredItems is rebuilt from it on each filter change.
	 */
	private final List allItems = new ArrayList();
	private FileListManager adapter = null;

	/**
	 * The fonts currently listed. FontListAdapter reads it by adapter position, so after any
	 * change MSG_LIST_SHOW must be sent so the rows follow it.
	 */
	List filteredItems = new ArrayList();

	// maps a font file name to its display name
	final KeyValueStore fontStore = new KeyValueStore();

	/**
	 * Main-looper handler assigned at the end of the constructor; it stays null if creating it
	 * throws.
	 */
	Handler handler = null;

	/**
	 * Set to true by FontDownloadListener when a download starts or completes, then passed to the
	 * Listener on dismissal.
	 */
	boolean updated = false;

	public FontDownloadDialog(final AppCompatActivity activity, final boolean dry, final Listener listener) {
		super(activity, R.layout.ez_dialog_fontdownload_layout, R.id.full_gradient, DARK_FULL_THEME, true);
		listener4 = listener;

		// Clearing before adding keeps a single copy of each loaded font even if this code runs on
		// a list that already holds entries.
		this.allItems.clear();
		this.allItems.addAll(FontLoader.loadFontInfos(activity));

		// Fonts with no file name, or whose file name is already in fontStore, are skipped, so
		// each file name is looked up once even when several entries share it. Fonts whose name
		// ViewUtils cannot resolve stay out of fontStore and so out of the filter popup.
		for(final Iterator iterator = this.allItems.iterator(); iterator.hasNext(); ) {
			final FontInfo font = (FontInfo)iterator.next();
			if ((font.fileName == null) || (font.fileName.isEmpty()) || (!this.fontStore.getString(font.fileName).isEmpty())) {
				continue;
			}

			final String existingFile = ViewUtils.getFontName(activity, font.fileName, 0);
			if ((existingFile == null) || (existingFile.isEmpty()))
				continue;
			this.fontStore.putString(font.fileName, existingFile);
		}

		// When there is no filter button this is the only filtering step; an empty lookup result
		// keeps every font. With the button present, the saved filter applied below replaces this
		// result.
		filterItems(this.fontStore.getString(MyApp.settings.getFontFile()));

		final ImageView header_container = (ImageView)this.contentView.findViewById(R.id.header_container);
		final TextView title = (TextView)this.contentView.findViewById(R.id.title);

		if (title != null) {
			ViewUtils.setTextResource(title, R.string.ez_font_download);
		}

		ViewUtils.setTooltip(header_container, R.string.ez_fontdownload);
		ViewUtils.setTooltip(title, R.string.ez_fontdownload);

		final ImageButton backBtn = (ImageButton)this.contentView.findViewById(R.id.backBtn);

		if (backBtn != null) {
			backBtn.setOnClickListener(ev->onBackClick(ev));
		}

		final TextView helpBtn = (TextView)this.contentView.findViewById(R.id.txt_help);
		if (helpBtn != null) {
			helpBtn.setOnClickListener(ev->onHelpClick(activity, ev));
		}

		final TextView filterBtn = (TextView)this.contentView.findViewById(R.id.fontFilterBtn);
		if (filterBtn != null) {
			// The saved "font.filter" preference wins; when it is unset, the current font file is
			// used instead.
			final String filterFile = loadFontFilter(activity);
			final String fontName = this.resolveFontName(activity, filterFile);

			ViewUtils.setText(filterBtn, fontName);

			// With no resolvable names the popup would only offer the all-fonts entry, so the
			// button is hidden, but the filter read above is still applied.
			if (this.fontStore.isEmpty()) {
				ViewUtils.setVisible(filterBtn, false);
			}

			filterItems(filterFile);
			filterBtn.setOnClickListener(ev->onFontFilterClick(activity, filterBtn, ev));
		}

		final FontListAdapter itemProvider = new FontListAdapter(this, activity);
		final RecyclerView recyclerView = (RecyclerView)this.contentView.findViewById(R.id.result_list);

		// One DetailedItemDelegate supplies the row layout, and FontListAdapter binds each row.
		this.adapter = new FileListManager(
				null,
				recyclerView,
				Collections.singletonList(new DetailedItemDelegate(R.layout.ez_list_item_download)),
				itemProvider
		);
		// A flat, unanimated list with no built-in filtering; filtering happens in filterItems
		// before rows are loaded.
		this.adapter.setTreeMode(false);
		this.adapter.setAnimateEnabled(false);
		this.adapter.setFilterActive(false);

		setDialogListener(new DialogCallback() {
			@Override
			public void onDismissed() {
				super.onDismissed();

				try {
					if (listener4 != null) {
						// Exceptions from the Listener are swallowed so the rest of the dismissal
						// runs.
						listener4.onUpdateResult(self, FontDownloadDialog.this.updated);
					}
				} catch(final Exception ignored) {}
			}

			@Override
			public void onShown() {
				super.onShown();

				try {
					// Outside fullscreen the spacer height is the status bar height plus the
					// list's bottom padding, e.g. 24 + 16 = 40 px.
					if(!ViewUtils.isFullscreen(FontDownloadDialog.this.getActivity())) {
						final View statusSpacer = FontDownloadDialog.this.contentView.findViewById(R.id.status_spacer);

						if (statusSpacer != null) {
							final int statusbarHeight = ViewUtils.getStatusBarHeight(FontDownloadDialog.this.getActivity());
							final int listBottomPadding = FontDownloadDialog.this.adapter.getRecyclerView().getPaddingBottom();

							final int spacerHeight = (statusbarHeight + listBottomPadding);
							final ViewGroup.LayoutParams statusSpacerParams = statusSpacer.getLayoutParams();
							statusSpacerParams.height = spacerHeight;
						}
					}
				} catch(final Exception ignored) {}

				// Rows are first loaded only once the dialog is shown; handler is assigned at the
				// end of the constructor, before the dialog can be shown.
				ViewUtils.sendMessage(handler, AppMessage.MSG_LIST_SHOW.getValue());
			}
		});

		try {
			// handleMessage always runs on the main thread, so list work posted from download
			// callbacks touches views on the UI thread.
			handler = new Handler(Looper.getMainLooper(), msg-> handleMessage(msg));
		} catch (final Exception e) {
		}
	}

	/**
	 * Returns the saved filter key, or the current font file when none is saved. An empty saved
	 * key means all fonts and is returned unchanged, and null comes back if reading settings
	 * throws.
	 */
	private String loadFontFilter(final Context context) {
		String filterFile = null;

		try {
			filterFile = MyApp.settings.getPrefString(context, "font.filter");
			if (filterFile == null) {
				filterFile = MyApp.settings.getFontFile();
			}
		} catch (Exception ignored) {}

		return filterFile;
	}

	/**
	 * A null or empty lookup (an unknown key, or the empty key that means all fonts) falls back to
	 * the all-fonts label.
	 */
	String resolveFontName(final Context context, final String fileKey) {
		String fontName = this.fontStore.getString(fileKey);

		if ((fontName == null) || (fontName.isEmpty())) {
			fontName = ViewUtils.getString(context, R.string.ez_all_fonts);
		}

		return fontName;
	}

	private void onBackClick(final View view) {
		try {
			this.dismiss2();
		} catch (Exception e) {
		}
	}

	private static void onHelpClick(final AppCompatActivity activity, final View view) {
		try {
			ThemeHelper.showMessageDialog(activity,
					ViewUtils.getString(activity, R.string.ez_font_download),
					ViewUtils.getString(activity, R.string.guide_font_download)
			);
		} catch (Exception e) {
		}
	}

	/**
	 * Popup entries are the all-fonts label followed by the fontStore values in index order, so
	 * popup index i above 0 maps to fontStore key i-1 in FontFilterListener.
	 */
	private void onFontFilterClick(final AppCompatActivity activity, final TextView view, final View view2) {
		try {
			final List fontList = new ArrayList();
			fontList.add(ViewUtils.getString(activity, R.string.ez_all_fonts));

			for (int i = 0; i < this.fontStore.size(); i++) {
				fontList.add(this.fontStore.getValueAt(i));
			}

			ViewUtils.showPopupList(view, fontList, new FontFilterListener(this, activity, view));
		} catch (Exception e) {
		}
	}

	/**
	 * Converts msg.what into an AppMessage and returns false if that conversion throws; only the
	 * three list and close messages count as handled.
	 */
	private boolean handleMessage(final Message msg) {
		boolean isHandled = false;

		AppMessage msgEnum;

		try {
			final AppMessage msgLog = AppMessage.fromValue(msg.what);
			final Message msgClone = new Message();

			msgClone.copyFrom(msg);

			msgEnum = msgLog;
		} catch (Exception e) {
			return false;
		}

		switch (msgEnum) {
			// Re-binds the current rows, which re-checks each row's downloaded mark after a
			// download finishes.
			case MSG_LIST_UPDATE:
				isHandled = true;

				try {
					this.getRecyclerAdapter().updateView();
				} catch (Exception ignored3) {}

				break;
			case MSG_CLOSE:
				isHandled = true;

				try {
					this.dismiss2();
				} catch (Exception ignored3) {}

				break;
			// Rebuilds the rows from filteredItems; a font whose file gives no BookEntry is left
			// out of the list.
			case MSG_LIST_SHOW:
				isHandled = true;

				try {
					final List bookList = new ArrayList();

					for (int i = 0; i < this.filteredItems.size(); i++) {
						final FontInfo font = (FontInfo)this.filteredItems.get(i);
						final BookEntry book = BookEntry.buildFromFile(new File(font.path), true);

						if (book == null)
							continue;
						bookList.add(book);
					}

					this.getRecyclerAdapter().loadItems(bookList, true, false);
					this.getRecyclerAdapter().commitItems();
					// Every reload resets the selection to the first row and scrolls there.
					this.getRecyclerAdapter().setSelectedPosition(0);
					this.getRecyclerAdapter().scrollTo(this.getRecyclerAdapter().getSelectedPosition());
					this.getRecyclerAdapter().updateView();
				} catch (Exception ignored2) {}
				break;
			default:
				break;
		}

		return isHandled;
	}

	/**
	 * A null or empty key keeps every font; otherwise only fonts whose fileName equals the key
	 * exactly are kept, e.g. key "a.ttf" keeps each entry with fileName "a.ttf". Callers must post
	 * MSG_LIST_SHOW afterwards for the list to show the result.
	 */
	void filterItems(final String fileKey) {
		if ((fileKey != null) && (!fileKey.isEmpty())) {
			this.filteredItems.clear();

			for (int i = 0; i < this.allItems.size(); i++) {
				final FontInfo font = (FontInfo)this.allItems.get(i);
				if (!fileKey.equals(font.fileName))
					continue;
				this.filteredItems.add(font);
			}
		}
		else {
			this.filteredItems.clear();
			this.filteredItems.addAll(this.allItems);
		}
	}

	public FileListManager getRecyclerAdapter() {
		return this.adapter;
	}
}
