/*
 * Picker dialog that passes ListDialog2 fixed resource ids, four icons and the initial choice;
 * useGlide is not forwarded, and the chosen index goes to the listener.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

public class SinglePickerDialog extends ListDialog2 {

    public SinglePickerDialog(AppCompatActivity activity, boolean useGlide, int initialValue, ListDialogListener listener) {
        super(activity, true,
                2131297337, 2131822158,
                2130903150,
                new int[]{
                        2131231250,
                        2131231248,
                        2131231249,
                        2131231251
                },
                initialValue,
                listener
        );
    }
}
