/*
 * Option callback for the list dialog that only stores the settings fragment opening it.
 */
package app.settings2;

import com.alvario.easyview.dialog.ListDialog;

class ListChoiceListener extends ListDialog.OptionListener {
    final SettingsFragment fragment;

    ListChoiceListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
