/*
 * Binds file rows in the list of FileListDialog2 and turns taps on them into a popup menu. onBind
 * looks up the BookEntry at the holder's adapter position in the dialog's item list and fills the
 * title, folder, size and overlay view. A single click builds the menu in onItemClick, and a long
 * click or an overlay tap reaches the same method through openMenu. The menu's commands and the
 * row's path are then handed to FileMenuItemListener. Every handler swallows exceptions, so a
 * failing row is left partly bound instead of crashing the list.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;

import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.settings3.MenuCommand;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.recyclerview.FileViewHolderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * File item callback
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class FileItemCallback extends ListItemCallbacks.SelectionListener {
    // Owning dialog; its items, adapter and builder are read on every bind and click.
    final FileListDialog2 dialog;
    final AppCompatActivity activity;
    FileItemCallback(FileListDialog2 dialog, AppCompatActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, int pos, ListItemHolder item) {
        if(holder == null)
            return;
        try {
            FileViewHolderFactory.ItemViewHolder holder_ = (FileViewHolderFactory.ItemViewHolder) holder;
            try {
                dialog.getBuilder().applyBackgroundFor(getActivity(), holder_.getContainer());
            } catch (Exception ignored) {
            }

            // The adapter position is used rather than pos. If the holder has no position,
            // RecyclerView returns -1, get throws, and the outer catch skips the rest of the
            // binding.
            int position = holder.getAdapterPosition();
            BookEntry bookEntry = (BookEntry) FileListDialog2.getItems(dialog).get(position);

            ItemViewHelper.bindItem(bookEntry.toString(), activity, true, holder_, FileListDialog2.getAdapter(dialog), position, item.isChecked(), bookEntry, "");


            String name_filePath = bookEntry.getFirstSegment();

            // Get filename
            String name_fileName = name_filePath;
            String ext_fileName = ViewUtils.getFileName(name_fileName);
            ViewUtils.setText(holder_.getTitleText(), ext_fileName);
            ViewUtils.applyStyle(holder_.getTitleText());

            // Get folder
            if (holder_.getPathText() != null) {
                // Strips the root alias before taking the parent folder, then converts that folder
                // with toCacheKey for display.
                String folder_filePath = StoragePaths.stripRootAlias(activity, bookEntry.getFirstSegment());
                folder_filePath = StoragePaths.toCacheKey(activity, ViewUtils.getParentPath(folder_filePath));
                ViewUtils.setText(holder_.getPathText(), folder_filePath);
                ViewUtils.applyStyle(holder_.getPathText());
            }

            // Get size, falling back to the file on storage
            long fileSize = bookEntry.getUncompressedSize();
            // An entry size of zero or less falls back to asking storage, and a negative answer
            // from storage is shown as 0. For example, entry size 0 and storage -1 display
            // formatFileSize(0).
            if (fileSize <= 0) {
                fileSize = SafFileUtils.getFileSize(activity, bookEntry.getFirstSegment());
                if( fileSize < 0 ) {
                    fileSize = 0L;
                }
            }

            ViewUtils.setText(holder_.getSizeText(), ViewUtils.formatFileSize(fileSize));
            ViewUtils.applyStyle(holder_.getSizeText());

            if (holder_.getOverlayView() != null) {
                // The overlay opens the same menu as a row click, via openMenu.
                holder_.getOverlayView().setOnClickListener(v -> FileItemCallback.this.openMenu(item, holder, v));
                ViewUtils.applyStyle(holder_.getOverlayView());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handle long click
     */
    @Override
    public boolean onItemLongClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
        try {
            openMenu(item, holder, view);
        } catch (Exception ignore1) {

        }
        // Returns false whether or not the menu opened.
        return false;
    }

    /**
     * Handle single click: shows the file menu
     */
    @Override
    public boolean onItemClick(View view, ListItemHolder item, RecyclerView.ViewHolder holder) {
        try {
            int position = holder.getAdapterPosition();
            String path = ((BookEntry) FileListDialog2.getItems(dialog).get(position)).getFirstSegment();
            FileViewHolderFactory.ItemViewHolder holder_ = (FileViewHolderFactory.ItemViewHolder) holder;
            // Labels and commands are parallel lists. The popup reports the picked label's index,
            // and FileMenuItemListener reads the command at that same index, so the adds must stay
            // in matching order. For example, picking the second label yields MENU_ID_FILE_DEL.
            List labels = new ArrayList<>();
            List commands = new ArrayList<>();
            // Copy, delete and delete-all entries
            commands.add(MenuCommand.MENU_ID_FILE_COPY);
            labels.add(ViewUtils.getString(activity, 2131820919));
            commands.add(MenuCommand.MENU_ID_FILE_DEL);
            labels.add(ViewUtils.getString(activity, 2131820922));
            commands.add(MenuCommand.MENU_ID_FILE_DEL_ALL);
            labels.add(ViewUtils.getString(activity, 2131820923));
            ViewUtils.showPopupMenu(holder_.getTitleText(), labels, new FileMenuItemListener(this, commands, path));
        } catch (Exception ignored) {

        }
        return false;
    }
    // Rotates the holder's thumbnail view to 180 degrees when the flag is true and back to 0 when
    // it is false.
    @Override
    public void onExpandChanged(boolean startOrEndAnimation, final RecyclerView.ViewHolder holder) {
        try {
            boolean startPosition = startOrEndAnimation;
            FileViewHolderFactory.ItemViewHolder holder_ = (FileViewHolderFactory.ItemViewHolder) holder;
            holder_.getThumbnailView().setRotation(startPosition ? 180 : 0);
        } catch (Exception ignored) {
        }
    }

    ///////////////////////////////

    private void openMenu(final ListItemHolder item, final RecyclerView.ViewHolder holder, final View view) {
        // Long clicks and overlay taps share this path, so they show exactly the menu a single
        // click shows.
        onItemClick(
                view,
                item,
                holder);
    }
}
