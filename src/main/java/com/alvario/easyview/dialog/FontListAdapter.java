/*
 * Binds each row of the font download list and handles its buttons. onBind takes the FontInfo at
 * the row's adapter position from the dialog's filteredItems, then sets the title and icon. It
 * shows an info button when extraInfo is non-empty and builds the destination path inside a
 * "font/" folder under the path resolved for "#DOWN". A downloaded mark is shown when that
 * destination exists. The download button starts FontLoader.downloadFont with a
 * FontDownloadListener that reports progress and completion back to the dialog. Plain item clicks
 * and long clicks are not consumed.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.DetailedItemDelegate;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import app.browse.list.ItemViewHelper;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.FontLoader;
import app.viewer.FontLoader.FontInfo;

class FontListAdapter extends ListItemCallbacks.SelectionListener {
	final FontDownloadDialog dialog;
	final AppCompatActivity activity;

	FontListAdapter(final FontDownloadDialog dialog, final AppCompatActivity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public AppCompatActivity getActivity() {
		return this.activity;
	}

	/**
	 * Opens the font's extraInfo through ViewUtils.openLink; errors are swallowed.
	 */
	private static void openDocument(final AppCompatActivity activity, final FontInfo font, final View view) {
			try {
				ViewUtils.openLink(activity, font.extraInfo);
			} catch (Exception ignored) {}
	}

	private void onItemActionClick(final AppCompatActivity activity, final String dirPath, final FontInfo font, final String fontFile, final String destFile, final View view2) {
		try {
			SafFileUtils.exists2(activity, dirPath);

			// Progress shows before the download begins; FontDownloadListener then updates or
			// hides it.
			MyApp.settings.showProgress(activity, font.displayName);
			FontLoader.downloadFont(activity, fontFile, destFile, font.index, new FontDownloadListener(this, activity, font));
		} catch (final Exception ignored) {}
	}

	@Override
	public void onBind(final RecyclerView.ViewHolder holder, final int position, final ListItemHolder itemHolder) {
		try {
			if(holder == null) return;

			DetailedItemDelegate.DetailedViewHolder detailedHolder = (DetailedItemDelegate.DetailedViewHolder)holder;
			dialog.applyStyle(this.getActivity(), (ViewGroup)holder.itemView);

			final int pos = detailedHolder.getAdapterPosition();
			// The adapter position indexes filteredItems directly, so rows and that list must
			// match one to one.
			final FontInfo font = (FontInfo)this.dialog.filteredItems.get(pos);
			final String fontFile = font.path;

			detailedHolder.getTitleView().setMaxLine(1);
			detailedHolder.getTitleView().setFileType(false);
			detailedHolder.getTitleView().setText(font.displayName);

			final TextView downloadBtn = (TextView)holder.itemView.findViewById(R.id.downloadBtn);
			final TextView infoBtn = (TextView)holder.itemView.findViewById(R.id.downloadInfoBtn);

			ViewUtils.setVisible(infoBtn, !font.extraInfo.isEmpty());

			if (infoBtn != null) {
				if (!font.extraInfo.isEmpty()) {
					try {
						infoBtn.setOnClickListener(view2 -> FontListAdapter.openDocument(activity, font, view2));
					} catch (final Exception ignored) {}
				}
			}

			final String fontPath = StoragePaths.resolveSpecialPath(activity, "#DOWN");
			final String dirPath = ViewUtils.combinePath(fontPath, "font/");
			final String fileName = ViewUtils.getFileName(fontFile);
			// Only the file name of the source path is kept, e.g. source ".../x/Font.ttf" becomes
			// "<resolved #DOWN path>/font/Font.ttf".
			final String destFile = ViewUtils.combinePath(dirPath, fileName);

			final FileValidator validator = new FileValidator(this.activity, destFile);
			final TextView btnCheck = (TextView)holder.itemView.findViewById(R.id.downloadedBtn);

			// Checked on every bind, which is why a finished download posts MSG_LIST_UPDATE.
			ViewUtils.setVisible(btnCheck, validator.exists());

			// The listener is replaced on every bind, so a recycled view always acts on the font
			// it currently shows.
			downloadBtn.setOnClickListener(view2 -> onItemActionClick(activity, dirPath, font, fontFile, destFile, view2));

			ItemViewHelper.setFileIcon(activity, detailedHolder.getIconView(), fontFile, true, this.dialog.isLightStatusBar());
		} catch(final Exception ignored) {}
	}

	@Override
	public boolean onItemLongClick(final View view, final ListItemHolder itemHolder, final RecyclerView.ViewHolder holder) {
		// Returning false leaves clicks unconsumed; the row's buttons wired in onBind are its only
		// actions.
		return false;
	}

	@Override
	public boolean onItemClick(final View view, final ListItemHolder itemHolder, final RecyclerView.ViewHolder holder) {
		return false;
	}

	@Override
	public void onExpandChanged(final boolean expanded, final RecyclerView.ViewHolder holder) {
		// The badge turns 180 degrees when expanded and back to 0 when collapsed.
		try {
			((DetailedItemDelegate.DetailedViewHolder) holder).getBadge().setRotation(expanded ? 180 : 0);
		} catch(final Exception ignored) {}
	}
}
