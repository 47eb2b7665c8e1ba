/*
 * Validates a file chosen in the certificate picker and copies its name into the owning
 * RemoteServerDialog's certificate remark field. onSelect does the check and the update, then
 * refreshes the dialog's certificate buttons; onFileClicked reuses it and closes the picker only
 * when the file was accepted.
 */
package com.alvario.easyview.dialog;

import picker.DialogAdapter;

import app.catalog.AppPaths;
import app.catalog.BookEntry;

import android.content.DialogInterface;

import com.alvario.easyview.R;

import app.remote.ViewUtils;

class FileSelectListener extends DialogAdapter {
    final RemoteServerDialog dialog;

    FileSelectListener(RemoteServerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onSelect(DialogInterface dialogInterface, String s) {
        try {
            // Rejected cases return false so the picker stays open: a null name, an entry
            // BookEntry cannot parse, or a first segment without one of the certificate
            // extensions.
            if (s == null) return false;
            BookEntry e = BookEntry.parse(s);
            if (e == null) return false;
            if (!ViewUtils.containsExtension(e.getFirstSegment(), AppPaths.getCertificateExtensions()))
                return false;
            ViewUtils.setText(dialog.getContentView().findViewById(R.id.txtCertRemark), e.getFirstSegment());
            RemoteServerDialog.refreshCertView(dialog);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public boolean onFileClicked(DialogInterface dialogInterface, String s) {
        try
        {if (!onSelect(dialogInterface, s)) return false;
        } catch (Exception ignored)
        {return false;}
        try
        {dialogInterface.dismiss();
        } catch (Exception ignored)
        {}
        return true;
    }
}
