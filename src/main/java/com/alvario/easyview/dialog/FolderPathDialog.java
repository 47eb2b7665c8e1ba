/*
 * Shows a stored folder path setting and lets the user pick a new folder or clear it. Three views
 * open a folder picker and a fourth clears the path. Both actions write through MyApp.settings,
 * save, refresh the label and send a main-toolbar update message. The positive button calls the
 * listener's onAccept and then dismisses, and cancelling calls onReject. The label comes from
 * parsing the stored path as a BookEntry and turning its first segment into a StoragePaths cache
 * key.
 */
package com.alvario.easyview.dialog;

import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;

import app.catalog.BookEntry;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class FolderPathDialog extends BaseDialog2 {

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    private final FolderPathListener listener;

    public FolderPathDialog(AppCompatActivity activity, FolderPathListener listener) {
        super(activity, 2131493021, 0, THEME, true, true);
        this.listener = listener;

        // The label is filled from the current setting before the dialog is built, so it shows the
        // stored folder right away.
        updateLabel();

        TextView tvPickMessage = getContentView().findViewById(R.id.tvPickMessage);
        TextView tvFilePath = getContentView().findViewById(R.id.tvFilePath);
        TextView btnPickIcon = getContentView().findViewById(R.id.btnPickIcon);
        if (tvPickMessage != null) tvPickMessage.setOnClickListener(v -> onPickFolder(v));
        if (tvFilePath != null) tvFilePath.setOnClickListener(v -> onPickFolder(v));
        if (btnPickIcon != null) btnPickIcon.setOnClickListener(v -> onPickFolder(v));

        TextView btnClearIcon = getContentView().findViewById(R.id.btnClearIcon);
        if (btnClearIcon != null) btnClearIcon.setOnClickListener(v -> onClearClick(v));

        // In a light theme only the pick and clear buttons are recoloured and given a different
        // background; the other views keep the dark theme styling.
        if (MyApp.settings.isLightTheme(activity)) {
            ViewUtils.setTextColor(btnPickIcon, Color.BLACK);
            ViewUtils.setTextColor(btnClearIcon, Color.BLACK);
            ViewUtils.setBackgroundRes(btnPickIcon, 2131230935);
            ViewUtils.setBackgroundRes(btnClearIcon, 2131230935);
        }

        // The save handler runs first so the listener's onAccept is called before the dialog is
        // dismissed explicitly.
        setPositiveButton(2131820742, (d, which) -> { onSaveClick(d); onDismissClick(d, which); })
                .setOnCancelListener(d -> onCancelled(d))
                .createAlertDialog();
        rebuild();
    }

    private static void onDismissClick(DialogInterface d, int which) {
        d.dismiss();
    }

    private void onSaveClick(DialogInterface d) {
        try {
            if (listener != null) listener.onAccept();
        } catch (Exception e) {}
    }

    private void onCancelled(DialogInterface d) {
        try {
            if (listener != null) listener.onReject();
        } catch (Exception e) {}
    }

    private void onPickFolder(View v) {
        try {
            Context context = getContentView().getContext();
            String currentPath = MyApp.settings.getFolderPath();
            // The picker starts from the stored path after its root alias has been stripped.
            String folderPath = StoragePaths.stripRootAlias(context, currentPath);
            FileDialog dialog = new FileDialog(getActivity(), PickerType.ffFolder, folderPath, true, new DialogAdapter() {
                @Override
                public boolean onSelect(DialogInterface dialog, String fileName) {
                    try {
                        BookEntry bookEntry = BookEntry.parse(fileName);
                        // Text that BookEntry cannot parse returns false and leaves the setting
                        // unchanged.
                        if (bookEntry == null) return false;
                        // The hidden flag is set before toString is called, so the stored text is
                        // built from the flagged entry.
                        bookEntry.setHidden(true);
                        MyApp.settings.setFolderPath(context, StoragePaths.stripRootAlias(context, bookEntry.toString()));
                        MyApp.settings.save(context);
                        updateLabel();
                        // The toolbar update goes out only after the new path has been saved and
                        // the label refreshed.
                        MyApp.settings.sendMessage(AppMessage.WM_MAIN_TOOLBAR_UPDATE.getValue());
                        return true;
                    } catch (Exception e) {}
                    return false;
                }
            });
            dialog.show();
        } catch (Exception e) {}
    }

    private void onClearClick(View v) {
        try {
            Context context = getContentView().getContext();
            // Clearing stores an empty string and then follows the same save, relabel and notify
            // steps as picking a folder.
            MyApp.settings.setFolderPath(context, "");
            MyApp.settings.save(context);
            updateLabel();
            MyApp.settings.sendMessage(AppMessage.WM_MAIN_TOOLBAR_UPDATE.getValue());
        } catch (Exception e) {}
    }

    private void updateLabel() {
        try {
            Context context = getContentView().getContext();
            String folder = MyApp.settings.getFolderPath();
            BookEntry bookEntry = BookEntry.parse(folder);
            // When the stored text does not parse, the label is set to an empty string.
            String display = (bookEntry != null) ? StoragePaths.toCacheKey(context, bookEntry.getFirstSegment()) : "";
            TextView tvFilePath = getContentView().findViewById(R.id.tvFilePath);
            ViewUtils.setText(tvFilePath, display);
        } catch (Exception e) {}
    }

    /**
     * Both callbacks default to doing nothing, so a subclass overrides only the ones it needs.
     */
    public static abstract class FolderPathListener {
        public void onAccept() {}
        public void onReject() {}
    }
}
