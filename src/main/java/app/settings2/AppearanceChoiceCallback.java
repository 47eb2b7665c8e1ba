package app.settings2;

import com.alvario.easyview.dialog.ConfirmDialog;

/**
 * Confirm callback that only keeps a reference to the fragment.
 */
class AppearanceChoiceCallback extends ConfirmDialog.ConfirmCallback {
    final AppearanceSettingsFragment outer;

    AppearanceChoiceCallback(AppearanceSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }
}
