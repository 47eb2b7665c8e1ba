/*
 * Result listener for the option dialog, holding just the settings fragment that opened it.
 */
package app.settings2;

import com.alvario.easyview.dialog.OptionDialog;

class OptionListener extends OptionDialog.ResultListener {
    final SettingsFragment fragment;

    OptionListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
