/*
 * Applies settings from the edit dialog to the file browser by copying the new view state into the
 * dialog's filter. If a search task exists, its results are re-filtered and the new item count is
 * posted as status. Errors are swallowed.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import opds.ViewState;

class ResultListener extends EditSettingsDialog.EditListener {
        final FileBrowserDialog dialog;
        final AppCompatActivity activity;

        ResultListener(FileBrowserDialog dialog, AppCompatActivity a) {
            super();
            this.dialog = dialog;
            activity = a;
        }

        @Override
        public boolean onSettingsChanged(ViewState vo) {
            try {
                FileBrowserDialog.getFilter(dialog).copyFrom(vo);
                if (FileBrowserDialog.getSearchTask(dialog) != null) {
                    FileBrowserDialog.getSearchTask(dialog).refilter();

                    FileBrowserDialog.postStatusOn(dialog, activity, FileBrowserDialog.getSearchTask(dialog).getItemCount());
                }
            } catch (Exception e) {}

            // The base result is returned whether or not the steps above threw.
            return super.onSettingsChanged(vo);
        }
    }
