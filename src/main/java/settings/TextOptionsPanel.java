package settings;

import app.settings.BaseSettingsView;

/**
 * The text viewer's text options (ruby and furigana, Hanja and Japanese conversion, word wrap,
 * page and screen settings): the callbacks through which the options panel tells the viewer what
 * changed.
 */
public final class TextOptionsPanel {

    private TextOptionsPanel() {
    }

    public abstract static class Callback extends BaseSettingsView.Host {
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
    }
}
