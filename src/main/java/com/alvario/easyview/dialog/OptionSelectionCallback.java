/*
 * Handles a choice from the sort-order popup that ListDialog opens. It turns the chosen position
 * into a FileList2 order, stores and saves it, updates the anchor's text, tells the dialog's
 * listener through onDismissed and closes the dialog. It returns true whether these steps succeed
 * or throw.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.settings3.FileList2;
import app.remote.ViewUtils;

	class OptionSelectionCallback extends ViewUtils.SelectionCallback {
		final ListDialog listDialog;
		final AppCompatActivity activity;
		final View anchor;

		OptionSelectionCallback(ListDialog listDialog2, AppCompatActivity activity2, View anchor2) {
			super();
			this.listDialog = listDialog2;
			this.activity = activity2;
			this.anchor = anchor2;
		}

		@Override
		public boolean onSelected(int position) {
			try {
    			FileList2 orderOption = FileList2.fromIndex(position);
    			MyApp.settings.setSortOrder(orderOption);
   		    	MyApp.settings.save(activity);
    			//
   		    	ViewUtils.setArrayText(activity, anchor, 2130903061, MyApp.settings.getSortOrder().getIndex());
				ListDialog.getListener(listDialog).onDismissed(listDialog);
				//
		    	listDialog.handleClose();
			} catch (Exception ex) {
				return true;
			}
			return true;
		}
	
	}
