package settings;

import app.settings.SettingsPanel4;

/**
 * The text viewer's text options (ruby and furigana, Hanja and Japanese conversion, word wrap,
 * page and screen settings): the callbacks through which the options panel tells the viewer what
 * changed. The panel is SettingsPanel4 (a tab of the viewer's options dialog, SettingsDialog4):
 * its events reach the viewer's callbacks below; onTextSaved and onSecondaryToggled carry the
 * same names in both.
 */
public final class TextOptionsPanel {

    private TextOptionsPanel() {
    }

    public abstract static class Callback extends SettingsPanel4.Callback {
        public abstract void onOpenSettings();

        public abstract void onChangeHanja();

        public abstract void onChangeJapan();

        public abstract void onPagePicked();

        public abstract void onQuickMenuChanged();

        public abstract void onDisplayChanged();

        public abstract void onGenFuriChanged();

        public abstract void onTextChanged(String text);

        public abstract void onRubyTypeChanged();

        public abstract void onRubyUseChanged();

        public abstract void onScreenModeChanged();

        public abstract void onFontOptionChanged();

        public abstract void onScreenSettingsChanged();

        public abstract void onTextSaved(String path);

        public abstract void onPrimaryToggled();

        public abstract void onSecondaryToggled();

        public abstract void onWordWrapTypeChanged();

        // ---- the panel's events

        /** The direction setting is the vertical-mode setting ("View.Vertical"). */
        @Override
        public void onDirectionChanged() {
            onPrimaryToggled();
        }

        /** The colour picked in the panel is the ruby text colour. */
        @Override
        public void onIconPathSelected(String path) {
            onTextChanged(path);
        }

        // The panel's switches and pickers store their setting; the viewer then applies its
        // settings again.

        @Override
        public void onGuillotoShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onAngkaShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onLambShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onDasarShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onZaShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onFlipShownChanged() {
            onOpenSettings();
        }

        @Override
        public void onShuffleChanged() {
            onOpenSettings();
        }

        @Override
        public void onSearchModeChanged() {
            onOpenSettings();
        }

        @Override
        public void onPercentStepChanged() {
            onOpenSettings();
        }

        @Override
        public void onTextOptionsSaved() {
            onOpenSettings();
        }

        @Override
        public void onIconReset() {
            onOpenSettings();
        }

        /** The picker closed on its choice, which onIconPathSelected has already applied. */
        @Override
        public void onIconCleared() {
        }

        @Override
        public void onIconCancelled() {
        }
    }
}
