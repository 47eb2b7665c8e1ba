/*
 * Supplies the checkbox result listener for the confirm dialog opened from the appearance settings
 * screen; its confirm and alternate handlers both ignore the result.
 */
package app.settings2;

import com.alvario.easyview.dialog.ConfirmDialog;

class AppearanceChoiceCallback extends ConfirmDialog.CheckboxResultListener {
    final AppearanceSettingsFragment outer;

    AppearanceChoiceCallback(AppearanceSettingsFragment fragment) {
        super();
        this.outer = fragment;
    }

    @Override
    public void onConfirmed(ConfirmDialog self, boolean isCheck) {
    }

    @Override
    public void onAlternate(ConfirmDialog self, boolean isCheck) {
    }
}
