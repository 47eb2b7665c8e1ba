/*
 * Settings page that turns taps on text-layout buttons, switches and font radios into changes of
 * the shared MyApp.config values, saving each change with loadList. Numeric steps go from a click
 * handler to a public step method, then to a change or adjust method that updates config, redraws
 * the page through refresh and notifies the TextLayoutListener. Font choices go through
 * confirmThenRun, which may first ask about the open EPUB's font, and then through applyFont and
 * applyFontSetting. Those build a Typeface and pass it to the listener together with a cache key.
 * The static actViewText.ttsAutoResume flag is cleared while the confirm and picker dialogs open.
 */
package app.settings;

import app.reader.options.FontType;

import app.catalog.FileType;
import app.catalog.BookEntry;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.book.EpubLoader;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.dialog.FontPickerDialog;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ReaderView;

import java.io.File;

import app.remote.ViewUtils;

import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.ThemeHelper;

/**
 * The page fills the container view held by BaseSettingsView. Every handler reads and writes the
 * global MyApp.config rather than any state of its own, so two pages on screen at once would see
 * each other's changes.
 */
public class TextViewSettingsPage extends BaseSettingsView {
    private final float halfScale = 0.5F;
    private final float doubleScale = 2.0F;
    private final float fineStep = 0.1F;
    private final float unitStep = 1.0F;
    private final int largeStepSize = 50;
    /**
     * This is a typed copy of the listener passed to the base class, kept so that the
     * TextLayoutListener callbacks can be called. It may be null, and every use checks for that
     * first.
     */
    private final TextLayoutListener listener;

    /**
     * super must run first because bindViews looks up controls in this.container, which the base
     * class provides.
     */
    public TextViewSettingsPage(AppCompatActivity activity, boolean m, ViewGroup view, TextLayoutListener listener) {
        super(activity, m, view, listener);
        this.listener = listener;
        bindViews(activity);
    }

    /**
     * Wires every control the layout actually contains; each lookup is null-checked so layouts
     * that lack some controls still work. The three try blocks group the controls, so an exception
     * such as a failed cast stops only the rest of its own group. Only the unit and same-margin
     * switches get their checked state here; the other values and the font switches are first
     * shown by refresh.
     */
    private void bindViews(AppCompatActivity activity) {
        try {
            // The checked state comes from config before the listener is attached, so setting it
            // does not trigger a save.
            SwitchCompat fontSizeUnit = (SwitchCompat)this.container.findViewById(R.id.switch_font_size_unit);
            if (fontSizeUnit != null) {
                fontSizeUnit.setChecked(MyApp.config.isFontSizeUnit());
                fontSizeUnit.setOnClickListener((v) -> this.onFontSizeUnitChanged(fontSizeUnit, v));
            }

            View decreaseLineStepBtn = this.container.findViewById(R.id.btn_line_minus_large);
            if (decreaseLineStepBtn != null) {
                decreaseLineStepBtn.setOnClickListener((v) -> this.onLineSpacingLargeDown(activity, v));
            }

            // This looks up the small line decrease button and wires it to the small decrease
            // handler, whatever the variable name suggests.
            View increaseLineStepBtn = this.container.findViewById(R.id.btn_line_minus_small);
            if (increaseLineStepBtn != null) {
                increaseLineStepBtn.setOnClickListener((v) -> this.onLineSpacingSmallDown(activity, v));
            }

            View lineSpacingSmallUpBtn = this.container.findViewById(R.id.btn_line_plus_small);
            if (lineSpacingSmallUpBtn != null) {
                lineSpacingSmallUpBtn.setOnClickListener((v) -> this.onLineSpacingSmallUp(activity, v));
            }

            View lineSpacingLargeUpBtn = this.container.findViewById(R.id.btn_line_plus_large);
            if (lineSpacingLargeUpBtn != null) {
                lineSpacingLargeUpBtn.setOnClickListener((v) -> this.onLineSpacingLargeUp(activity, v));
            }
        } catch (Exception ignored) {
        }

        try {
            // This switch chooses which step table paddingStepFor uses for the letter buttons
            // below.
            SwitchCompat letterUnitSwitch = (SwitchCompat)this.container.findViewById(R.id.switch_letter_unit);
            if (letterUnitSwitch != null) {
                letterUnitSwitch.setChecked(MyApp.config.isLineSpaceUnitType());
                letterUnitSwitch.setOnClickListener((v) -> this.onLineSpaceUnitChanged(letterUnitSwitch, v));
            }

            View decreaseLetterStepBtn = this.container.findViewById(R.id.btn_letter_minus_large);
            if (decreaseLetterStepBtn != null) {
                decreaseLetterStepBtn.setOnClickListener((v) -> this.onLetterLargeDown(activity, v));
            }

            View increaseLetterStepBtn = this.container.findViewById(R.id.btn_letter_minus_small);
            if (increaseLetterStepBtn != null) {
                increaseLetterStepBtn.setOnClickListener((v) -> this.onLetterSmallDown(activity, v));
            }

            View letterSpacingSmallUpBtn = this.container.findViewById(R.id.btn_letter_plus_small);
            if (letterSpacingSmallUpBtn != null) {
                letterSpacingSmallUpBtn.setOnClickListener((v) -> this.onLetterSmallUp(activity, v));
            }

            View letterSpacingLargeUpBtn = this.container.findViewById(R.id.btn_letter_plus_large);
            if (letterSpacingLargeUpBtn != null) {
                letterSpacingLargeUpBtn.setOnClickListener((v) -> this.onLetterLargeUp(activity, v));
            }

            // These two buttons change the char-space setting through changeTextSize, not the font
            // scale.
            View textSizeUpBtn = this.container.findViewById(R.id.button_text_size_up);
            if (textSizeUpBtn != null) {
                textSizeUpBtn.setOnClickListener((v) -> this.onTextSizeUpClick(activity, v));
            }

            View textSizeDownBtn = this.container.findViewById(R.id.button_text_size_down);
            if (textSizeDownBtn != null) {
                textSizeDownBtn.setOnClickListener((v) -> this.onTextSizeDownClick(activity, v));
            }

            // Its checked state also decides, in onSameMarginToggled and refresh, whether the
            // layout_margins_range group is shown.
            SwitchCompat sameMarginSwitch = (SwitchCompat)this.container.findViewById(R.id.switch_same_margin);
            if (sameMarginSwitch != null) {
                sameMarginSwitch.setChecked(MyApp.config.isMarginWidthSame2());
                sameMarginSwitch.setOnClickListener((v) -> this.onSameMarginToggled(sameMarginSwitch, v));
            }

            View decreaseParagraphStepBtn = this.container.findViewById(R.id.btn_paragraph_minus_large);
            if (decreaseParagraphStepBtn != null) {
                decreaseParagraphStepBtn.setOnClickListener((v) -> this.onParagraphLargeDown(activity, v));
            }

            View textMarginSmallDownBtn = this.container.findViewById(R.id.btn_paragraph_minus_small);
            if (textMarginSmallDownBtn != null) {
                textMarginSmallDownBtn.setOnClickListener((v) -> this.onParagraphSmallDown(activity, v));
            }

            View paragraphSpacingSmallUpBtn = this.container.findViewById(R.id.btn_paragraph_plus_small);
            if (paragraphSpacingSmallUpBtn != null) {
                paragraphSpacingSmallUpBtn.setOnClickListener((v) -> this.onParagraphSmallUp(activity, v));
            }

            View paragraphSpacingLargeUpBtn = this.container.findViewById(R.id.btn_paragraph_plus_large);
            if (paragraphSpacingLargeUpBtn != null) {
                paragraphSpacingLargeUpBtn.setOnClickListener((v) -> this.onParagraphLargeUp(activity, v));
            }

            View decreaseMarginStepBtn = this.container.findViewById(R.id.btn_margin_minus_large);
            if (decreaseMarginStepBtn != null) {
                decreaseMarginStepBtn.setOnClickListener((v) -> this.onMarginLargeDown(activity, v));
            }

            View marginSmallDownBtn = this.container.findViewById(R.id.btn_margin_minus_small);
            if (marginSmallDownBtn != null) {
                marginSmallDownBtn.setOnClickListener((v) -> this.onMarginSmallDown(activity, v));
            }

            View marginSpacingSmallUpBtn = this.container.findViewById(R.id.btn_margin_plus_small);
            if (marginSpacingSmallUpBtn != null) {
                marginSpacingSmallUpBtn.setOnClickListener((v) -> this.onMarginSmallUp(activity, v));
            }

            View marginSpacingLargeUpBtn = this.container.findViewById(R.id.btn_margin_plus_large);
            if (marginSpacingLargeUpBtn != null) {
                marginSpacingLargeUpBtn.setOnClickListener((v) -> this.onMarginLargeUp(activity, v));
            }

            View decreasePairStepBtn = this.container.findViewById(R.id.btn_pair_minus_large);
            if (decreasePairStepBtn != null) {
                decreasePairStepBtn.setOnClickListener((v) -> this.onPairLargeDown(activity, v));
            }

            View pairSmallDownBtn = this.container.findViewById(R.id.btn_pair_minus_small);
            if (pairSmallDownBtn != null) {
                pairSmallDownBtn.setOnClickListener((v) -> this.onPairSmallDown(activity, v));
            }

            View pairSpacingSmallUpBtn = this.container.findViewById(R.id.btn_pair_plus_small);
            if (pairSpacingSmallUpBtn != null) {
                pairSpacingSmallUpBtn.setOnClickListener((v) -> this.onPairSmallUp(activity, v));
            }

            View pairSpacingLargeUpBtn = this.container.findViewById(R.id.btn_pair_plus_large);
            if (pairSpacingLargeUpBtn != null) {
                pairSpacingLargeUpBtn.setOnClickListener((v) -> this.onPairLargeUp(activity, v));
            }

            View decreaseWordStepBtn = this.container.findViewById(R.id.btn_word_minus_large);
            if (decreaseWordStepBtn != null) {
                decreaseWordStepBtn.setOnClickListener((v) -> this.onWordLargeDown(activity, v));
            }

            View wordSmallDownBtn = this.container.findViewById(R.id.btn_word_minus_small);
            if (wordSmallDownBtn != null) {
                wordSmallDownBtn.setOnClickListener((v) -> this.onWordSmallDown(activity, v));
            }

            View wordSpacingSmallUpBtn = this.container.findViewById(R.id.btn_word_plus_small);
            if (wordSpacingSmallUpBtn != null) {
                wordSpacingSmallUpBtn.setOnClickListener((v) -> this.onWordSmallUp(activity, v));
            }

            View wordSpacingLargeUpBtn = this.container.findViewById(R.id.btn_word_plus_large);
            if (wordSpacingLargeUpBtn != null) {
                wordSpacingLargeUpBtn.setOnClickListener((v) -> this.onWordLargeUp(activity, v));
            }

            // The text-margin pair has only small steps, and both change the font-scale setting by
            // 5.
            View textMarginSmallDownBtnAlt = this.container.findViewById(R.id.btn_text_margin_minus_small);
            if (textMarginSmallDownBtnAlt != null) {
                textMarginSmallDownBtnAlt.setOnClickListener((v) -> this.onTextMarginSmallDown(activity, v));
            }

            View textMarginSmallUpBtn = this.container.findViewById(R.id.btn_text_margin_plus_small);
            if (textMarginSmallUpBtn != null) {
                textMarginSmallUpBtn.setOnClickListener((v) -> this.onTextMarginSmallUp(activity, v));
            }

            View decreaseSpaceLargeBtn = this.container.findViewById(R.id.btn_space_minus_large);
            if (decreaseSpaceLargeBtn != null) {
                decreaseSpaceLargeBtn.setOnClickListener((v) -> this.onSpacingLargeDecrease(activity, v));
            }

            View btnSpaceMinusSmall = this.container.findViewById(R.id.btn_space_minus_small);
            if (btnSpaceMinusSmall != null) {
                btnSpaceMinusSmall.setOnClickListener((v) -> this.onSpacingSmallDecrease(activity, v));
            }

            View btnSpacePlusSmall = this.container.findViewById(R.id.btn_space_plus_small);
            if (btnSpacePlusSmall != null) {
                btnSpacePlusSmall.setOnClickListener((v) -> this.onSpacingSmallIncrease(activity, v));
            }

            View btnSpacePlusLarge = this.container.findViewById(R.id.btn_space_plus_large);
            if (btnSpacePlusLarge != null) {
                btnSpacePlusLarge.setOnClickListener((v) -> this.onSpacingLargeIncrease(activity, v));
            }
        } catch (Exception ignored) {
        }

        // The bold, shadow and italic switches get only click handlers here; refresh sets their
        // checked state from config.
        try {
            SwitchCompat boldSwitch = (SwitchCompat)this.container.findViewById(R.id.switch_bold_font);
            if (boldSwitch != null) {
                boldSwitch.setOnClickListener((v) -> this.onBoldFontChanged(boldSwitch, activity, v));
            }

            SwitchCompat shadowSwitch = (SwitchCompat)this.container.findViewById(R.id.switch_shadow_font);
            if (shadowSwitch != null) {
                shadowSwitch.setOnClickListener((v) -> this.onShadowChanged(shadowSwitch, activity, v));
            }

            SwitchCompat italicSwitch = (SwitchCompat)this.container.findViewById(R.id.switch_italic_font);
            if (italicSwitch != null) {
                italicSwitch.setOnClickListener((v) -> this.onItalicFontChanged(italicSwitch, activity, v));
            }

            RadioButton systemRadio = (RadioButton)this.container.findViewById(R.id.radio_system_font);
            if (systemRadio != null) {
                systemRadio.setOnClickListener((v) -> this.onSystemFontSelected(activity, v));
            }

            RadioButton serifRadio = (RadioButton)this.container.findViewById(R.id.radio_serif_font);
            if (serifRadio != null) {
                serifRadio.setOnClickListener((v) -> this.onSerifFontSelected(activity, v));
            }

            RadioButton monospaceRadio = (RadioButton)this.container.findViewById(R.id.radio_mono_font);
            if (monospaceRadio != null) {
                monospaceRadio.setOnClickListener((v) -> this.onMonospaceFontSelected(activity, v));
            }

            RadioButton font3Radio = (RadioButton)this.container.findViewById(R.id.radio_font_3);
            if (font3Radio != null) {
                // The third bundled font is offered only when the configured language equals "ko",
                // compared ignoring case; the radio is still wired when hidden.
                ViewUtils.setVisible(font3Radio, MyApp.config.getLanguage().equalsIgnoreCase("ko"));
                font3Radio.setOnClickListener((v) -> this.onFont3Selected(activity, v));
            }

            RadioButton fontFileRadio = (RadioButton)this.container.findViewById(R.id.radio_font_file);
            if (fontFileRadio != null) {
                // Choosing the font-file radio does not change the font type itself; it opens the
                // picker, and the type becomes FONT_USER only after a file is chosen in
                // applyUserFont.
                fontFileRadio.setOnClickListener((v) -> this.onFontPickerClick(activity, v));
            }

            TextView fontDialogBtn = (TextView)this.container.findViewById(R.id.btn_font_dialog);
            if (fontDialogBtn != null) {
                fontDialogBtn.setOnClickListener((v) -> this.onFontDialogClick(activity, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * isChecked already holds the new state when the click arrives, so it is saved as is. The
     * reload waits for confirmThenRun in case the open EPUB's font question must be answered
     * first.
     */
    private void onBoldFontChanged(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontBold(switchCompat.isChecked());
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    private void onItalicFontChanged(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontItalic(switchCompat.isChecked());
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    private void onShadowChanged(SwitchCompat switchCompat, AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontShadow(switchCompat.isChecked());
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other font choices, the system font reloads at once without going through
     * confirmThenRun.
     */
    private void onSystemFontSelected(AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontType(FontType.SYSTEM);
            MyApp.config.loadList(activity);
            reloadFont(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * The serif, monospace and third-font handlers follow the same order: store the type, save it,
     * then reload through confirmThenRun.
     */
    private void onSerifFontSelected(AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontType(FontType.SERIF);
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    private void onMonospaceFontSelected(AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontType(FontType.MONOSPACE);
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    private void onFont3Selected(AppCompatActivity activity, View view) {
        try {
            MyApp.config.setFontType(FontType.FONT_3);
            MyApp.config.loadList(activity);
            confirmThenRun(activity, (Runnable)(() -> reloadFont(activity)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Step for the line buttons, applied to config font size by changeLineSpacing. With the
     * font-size unit switch on, a small step is 0.1 and a large one 1.0; with it off, 0.5 and 2.0.
     */
    private float lineStepFor(boolean largeStep) {
        if (MyApp.config.isFontSizeUnit()) {
            return largeStep ? 1.0F : 0.1F;
        }
        return largeStep ? 2.0F : 0.5F;
    }

    /**
     * Called when a font file has been picked; it stores the path and applies it through
     * applyUserFont with this page's listener.
     */
    public void onFontFileChosen(AppCompatActivity activity, String filePath) {
        applyUserFont(activity, filePath, this.listener);
    }

    private void onFontPickerClick(AppCompatActivity activity, View view) {
        openFontPicker(activity);
    }

    private void onFontDialogClick(AppCompatActivity activity, View view) {
        showFontDialog(activity);
    }

    /**
     * Only stores and saves the unit; the next line step picks it up through lineStepFor. Nothing
     * on screen is redrawn here.
     */
    private void onFontSizeUnitChanged(SwitchCompat switchCompat, View view) {
        try {
            MyApp.config.setFontSizeUnit(switchCompat.isChecked());
            MyApp.config.loadList(this.getActivity());
        } catch (Exception ignored) {
        }
    }

    private void onLineSpaceUnitChanged(SwitchCompat switchCompat, View view) {
        try {
            MyApp.config.setLineSpaceUnitType(switchCompat.isChecked());
            MyApp.config.loadList(this.getActivity());
        } catch (Exception ignored) {
        }
    }

    /**
     * The visibility is read back from isMarginWidthSame2 after the setter runs, so it follows
     * what config reports rather than the switch itself.
     */
    private void onSameMarginToggled(SwitchCompat switchCompat, View view) {
        try {
            MyApp.config.setSameMargin(switchCompat.isChecked());
            MyApp.config.loadList(this.getActivity());
            ViewUtils.setVisible(this.container.findViewById(R.id.layout_margins_range), !MyApp.config.isMarginWidthSame2());
            if (this.listener != null) {
                this.listener.onSameMarginChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes -1, so this lowers the char-space setting by one; onTextSizeDown raises it by one.
     */
    public void onTextSizeUp(AppCompatActivity activity) {
        changeTextSize(activity, -1);
    }

    private void onTextSizeUpClick(AppCompatActivity activity, View view) {
        onTextSizeUp(activity);
    }

    public void onTextSizeDown(AppCompatActivity activity) {
        changeTextSize(activity, 1);
    }

    private void onTextSizeDownClick(AppCompatActivity activity, View view) {
        onTextSizeDown(activity);
    }

    /**
     * This click handler and the others down to onTextMarginSmallUp ignore the view and forward to
     * the matching public step method, so other code can run the same steps without a click.
     */
    private void onSpacingSmallDecrease(AppCompatActivity activity, View view) {
        spacingSmallDown(activity);
    }

    private void onSpacingLargeDecrease(AppCompatActivity activity, View view) {
        spacingLargeDown(activity);
    }

    private void onSpacingSmallIncrease(AppCompatActivity activity, View view) {
        spacingSmallUp(activity);
    }

    private void onSpacingLargeIncrease(AppCompatActivity activity, View view) {
        spacingLargeUp(activity);
    }

    private void onLineSpacingSmallDown(AppCompatActivity activity, View view) {
        lineSmallDown(activity);
    }

    private void onLineSpacingLargeDown(AppCompatActivity activity, View view) {
        lineLargeDown(activity);
    }

    private void onLineSpacingSmallUp(AppCompatActivity activity, View view) {
        lineSmallUp(activity);
    }

    private void onLineSpacingLargeUp(AppCompatActivity activity, View view) {
        lineLargeUp(activity);
    }

    private void onLetterSmallDown(AppCompatActivity activity, View view) {
        letterSmallDown(activity);
    }

    private void onLetterLargeDown(AppCompatActivity activity, View view) {
        letterLargeDown(activity);
    }

    private void onLetterSmallUp(AppCompatActivity activity, View view) {
        letterSmallUp(activity);
    }

    private void onLetterLargeUp(AppCompatActivity activity, View view) {
        letterLargeUp(activity);
    }

    private void onWordSmallDown(AppCompatActivity activity, View view) {
        wordSmallDown(activity);
    }

    private void onWordLargeDown(AppCompatActivity activity, View view) {
        wordLargeDown(activity);
    }

    private void onWordSmallUp(AppCompatActivity activity, View view) {
        wordSmallUp(activity);
    }

    private void onWordLargeUp(AppCompatActivity activity, View view) {
        wordLargeUp(activity);
    }

    private void onParagraphSmallDown(AppCompatActivity activity, View view) {
        paragraphSmallDown(activity);
    }

    private void onParagraphLargeDown(AppCompatActivity activity, View view) {
        paragraphLargeDown(activity);
    }

    private void onParagraphSmallUp(AppCompatActivity activity, View view) {
        paragraphSmallUp(activity);
    }

    private void onParagraphLargeUp(AppCompatActivity activity, View view) {
        paragraphLargeUp(activity);
    }

    private void onMarginSmallDown(AppCompatActivity activity, View view) {
        marginSmallDown(activity);
    }

    private void onMarginLargeDown(AppCompatActivity activity, View view) {
        marginLargeDown(activity);
    }

    private void onMarginSmallUp(AppCompatActivity activity, View view) {
        marginSmallUp(activity);
    }

    private void onMarginLargeUp(AppCompatActivity activity, View view) {
        marginLargeUp(activity);
    }

    private void onPairSmallDown(AppCompatActivity activity, View view) {
        pairSmallDown(activity);
    }

    private void onPairLargeDown(AppCompatActivity activity, View view) {
        pairLargeDown(activity);
    }

    private void onPairSmallUp(AppCompatActivity activity, View view) {
        pairSmallUp(activity);
    }

    private void onPairLargeUp(AppCompatActivity activity, View view) {
        pairLargeUp(activity);
    }

    private void onTextMarginSmallDown(AppCompatActivity activity, View view) {
        textMarginSmallDown(activity);
    }

    private void onTextMarginSmallUp(AppCompatActivity activity, View view) {
        textMarginSmallUp(activity);
    }

    /**
     * Re-applies whatever font config holds now, using this page's listener.
     */
    public void reloadFont(AppCompatActivity activity) {
        applyFont(activity, this.listener);
    }

    // Runs the action at once, or after a confirmation dialog when an EPUB is open and its font option applies.
    public void confirmThenRun(AppCompatActivity activity, final Runnable afterAction) {
        // A null action means there is nothing to run, so no dialog is shown either.
        if (afterAction == null) {
            return;
        }
        try {
            // The question is asked only when config uses the EPUB font, the open file is an EPUB,
            // and that book has an embedded font.
            boolean epub = MyApp.config.isEpubFont() && ReaderView.getFileType() == FileType.EPUB;
            if (epub && FileOps.getProgressDialog().hasEmbeddedFont()) {
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
                // Yes turns the EPUB font off in config, and No changes nothing. In both cases the
                // dismiss listener then runs the action, so the action runs after any answer,
                // including closing the dialog. After Yes, applyFontSetting sees isEpubFont false
                // and uses the font chosen in config.
                builder.setMessage(R.string.msg_download_used_font)
                        .setPositiveButton(R.string.action_yes, (dialog, which) -> onConfirmFontDownload(activity, dialog, which))
                        .setNegativeButton(R.string.action_no, (dialog, which) -> onCancelFontDownload(dialog, which))
                        .setOnDismissListener((dialog) -> runOnDialogDismiss(afterAction, dialog));
                ThemeHelper.showBuilderDialog(activity, builder);
            } else {
                // Without the question the action runs on this thread at once. If it throws, the
                // outer catch swallows the exception.
                afterAction.run();
            }
        } catch (Exception ignored) {
        }
    }

    // Builds the typeface for the chosen font and hands it with its cache key to the listener.
    // Returns true when the EPUB's font was installed.
    public static boolean applyFontSetting(AppCompatActivity activity, FontType fontType, String fontPath, TextLayoutListener listener) {
        // A null path becomes empty, so the isEmpty checks below never meet null.
        if (fontPath == null) {
            fontPath = "";
        }

        boolean fontChanged = false;

        try {
            // When the EPUB font is on and a font path is ready, it overrides both arguments: the
            // type becomes FONT_USER and the path comes from the progress dialog.
            if (MyApp.config.isEpubFont() && FileOps.getProgressDialog().isFontReady() && !FileOps.getProgressDialog().getFontPath().isEmpty()) {
                fontType = FontType.FONT_USER;
                fontPath = FileOps.getProgressDialog().getFontPath();

                try {
                    // The font is installed into the dialog's state and marked changed only when
                    // installFontForCurrent reports success.
                    if (EpubLoader.installFontForCurrent(activity, fontPath)) {
                        FileOps.getProgressDialog().installFont(activity, FileOps.getProgressDialog(), fontPath);
                        fontChanged = true;
                    }
                } catch (Exception ignored) {
                    // An exception while installing returns true at once, so no typeface or key
                    // reaches the listener on this path.
                    return true;
                }

                if (!fontChanged) {
                    // Without a successful install the saved EPUB path is cleared. The local
                    // fontPath still holds that path, though, so the typeface below is still built
                    // from it.
                    FileOps.getProgressDialog().saveFontPath(activity, "");
                }
            }

            FontType currentFontType;
            // FONT_USER with no path falls back to the type in config, and to SYSTEM if that is
            // FONT_USER too. For example, config FONT_USER with an empty user font gives a SYSTEM
            // key and the default typeface.
            if (fontType == FontType.FONT_USER && fontPath.isEmpty()) {
                currentFontType = MyApp.config.getFontType();
                if (currentFontType == FontType.FONT_USER) {
                    currentFontType = FontType.SYSTEM;
                }
            } else {
                currentFontType = fontType;
            }

            // The key joins the type name, the style number from TEzViewText and 1 or 0 for
            // shadow, separated by "#". A user font adds its path as a fourth part, so two files
            // of the same type get different keys.
            String fontKey = currentFontType.getName();
            int textStyle = TEzViewText.toTypefaceStyle(MyApp.config.isFontBold(), MyApp.config.isFontItalic());
            fontKey = fontKey + "#" + textStyle + "#" + (MyApp.config.isFontShadow() ? 1 : 0);
            if (currentFontType == FontType.FONT_USER) {
                fontKey = fontKey + "#" + fontPath;
            }

            // The user path is passed even for other types; createTypeface reads it only for
            // FONT_USER.
            Typeface typeface = createTypeface(activity, currentFontType, fontPath);
            // A null typeface, such as a missing file or asset, leaves the listener's current font
            // and key unchanged. In that case the EPUB path is not saved either.
            if (listener != null && typeface != null) {
                if (fontChanged) {
                    FileOps.getProgressDialog().saveFontPath(activity, fontPath);
                }

                listener.setFontKey(fontKey);
                listener.setTypeface(typeface, textStyle);
            }

            // The result reports only whether the EPUB font was installed, not whether the
            // listener received a typeface.
            return fontChanged;
        } catch (Exception ignored) {
            return fontChanged;
        }
    }

    /**
     * Passes no file, so FONT_USER gives null here; refresh uses this only for the built-in
     * preview fonts.
     */
    private Typeface createFontFor(AppCompatActivity activity, FontType fontType) {
        return createTypeface(activity, fontType, null);
    }

    /**
     * SERIF and MONOSPACE use the platform families, FONT_3 loads the bundled asset file, and
     * FONT_USER loads the given file. Any other type, SYSTEM included, gets the platform default.
     */
    private static Typeface createTypeface(AppCompatActivity activity, FontType fontType, String fontFile) {
        try {
            switch (fontType) {
                case SERIF:
                    return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                case MONOSPACE:
                    return Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                case FONT_3:
                    return Typeface.createFromAsset(activity.getAssets(), "font/ridibatang.otf");
                case FONT_USER:
                    // A null or empty path gives null rather than a default, so callers must
                    // handle a missing typeface.
                    if (fontFile != null && !fontFile.isEmpty()) {
                        return loadTypeface(fontFile);
                    }
                    return null;
                default:
                    return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
            // Any exception, such as a missing asset, gives null instead of reaching the caller.
            return null;
        }
    }

    /**
     * Reads the font type and user font path from config on every call, so it must run after the
     * setters and loadList.
     */
    public static void applyFont(AppCompatActivity activity, final TextLayoutListener listener) {
        try {
            applyFontSetting(activity, MyApp.config.getFontType(), MyApp.config.getUserFont(), listener);
        } catch (Exception ignored) {
        }
    }

    public static void applyUserFont(AppCompatActivity activity, String fontPath, final TextLayoutListener listener) {
        // The path is stored before the access check, so it stays in config even when the check
        // below stops the change.
        MyApp.config.setUserFont(fontPath);
        // Only a non-empty path needs the Standard-or-Pro check. When the check fails, the font
        // type is not switched and nothing is applied.
        if (fontPath != null && !fontPath.isEmpty() && !FeatureAccessChecker.requireStandardOrPro(activity)) {
            return;
        }

        // The path is read back from config rather than from the argument. An empty path leaves
        // the font type as it was, and applyFontSetting then falls back as described there.
        String currentFont = MyApp.config.getUserFont();
        if (currentFont != null && !currentFont.isEmpty()) {
            MyApp.config.setFontType(FontType.FONT_USER);
        }

        MyApp.config.loadList(activity);
        applyFont(activity, listener);
    }

    /**
     * Clears ttsAutoResume before opening the dialog. Confirming runs onConfirm and swallows
     * anything it throws; the alternate button does nothing.
     */
    public static void showConfirmDialog(AppCompatActivity activity, boolean finishActivity, final Runnable onConfirm) {
        try {
            actViewText.ttsAutoResume = false;
            (new ConfirmDialog(activity, new ConfirmDialog.CheckboxResultListener() {
                @Override
                public void onConfirmed(ConfirmDialog dialog, boolean isCheck) {
                        try {
                            if (onConfirm != null) {
                                onConfirm.run();
                            }
                        } catch (Exception ignored) {
                        }
                }

                @Override
                public void onAlternate(ConfirmDialog dialog, boolean isCheck) {
                }
            })).show();
        } catch (Exception ignored) {
            // If the dialog could not be built or shown, the flag is set back to true.
            actViewText.ttsAutoResume = true;
        }
    }

    /**
     * Yes: turns the EPUB font off and saves. The pending action still runs from the dismiss
     * listener and then applies the font chosen in config.
     */
    private static void onConfirmFontDownload(AppCompatActivity activity, DialogInterface dialog, int which) {
        try {
            MyApp.config.setEpubFont(false);
            MyApp.config.loadList(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Exceptions from the action are swallowed, so a failed reload does not escape the dialog
     * callback.
     */
    private static void runOnDialogDismiss(Runnable onConfirm, DialogInterface dialog) {
        try {
            onConfirm.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * No keeps the EPUB font setting; the dialog simply closes and its dismiss listener still
     * runs.
     */
    private static void onCancelFontDownload(DialogInterface dialog, int which) {
    }

    /**
     * Opens the font picker with the base class's selected flag. The picker's refresh request
     * shows the confirm dialog, and a chosen path is parsed and applied after confirmThenRun.
     */
    private void openFontPicker(AppCompatActivity activity) {
        try {
            // The flag is cleared while the picker is open and set back to true when a font is
            // chosen or the picker fails to open.
            actViewText.ttsAutoResume = false;
            (new FontPickerDialog(this.getActivity(), this.selected, new FontPickerDialog.FontSelectionListener() {
                @Override
                public boolean handleRefresh(FontPickerDialog dialog, Runnable onDismiss) {
                    // The picker's onDismiss becomes the confirm dialog's action, so it runs only
                    // if the user confirms.
                    showFontDialogThen(activity, onDismiss);
                    return true;
                }

                @Override
                public boolean handleFontSelected(FontPickerDialog dialog, String selectedPath) {
                    try {
                        // The picked string is parsed into a BookEntry; an unparsable value
                        // returns false without changing anything.
                        BookEntry selected = BookEntry.parse(selectedPath);
                        if (selected == null) {
                            return false;
                        }
                        actViewText.ttsAutoResume = true;
                        // The font applied is the entry's first segment, and only after
                        // confirmThenRun lets it through.
                        confirmThenRun(activity, () -> onFileChosen(activity, selected));
                    } catch (Exception ignored) {
                    }
                    // Returns false on every path except the early null return, which also returns
                    // false.
                    return false;
                }

                private void onFileChosen(AppCompatActivity activity, BookEntry selected) {
                    onFontFileChosen(activity, selected.getFirstSegment());
                }
            })).show();
        } catch (Exception ignored) {
            actViewText.ttsAutoResume = true;
        }
    }

    /**
     * Shows the confirm dialog with no action, so confirming only closes it.
     */
    public void showFontDialog(AppCompatActivity activity) {
        showFontDialogThen(activity, (Runnable) null);
    }

    /**
     * this.selected from the base class is passed as the finishActivity argument.
     */
    public void showFontDialogThen(AppCompatActivity activity, Runnable onConfirm) {
        showConfirmDialog(activity, this.selected, onConfirm);
    }

    /**
     * Notifies the listener inside adjustTextSize first, then redraws this page.
     */
    public void changeTextSize(AppCompatActivity activity, int amount) {
        try {
            adjustTextSize(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * The char space moves by amount with no clamp, so repeated taps can go as low or high as
     * config accepts; for example 100 plus 1 gives 101.
     */
    public static void adjustTextSize(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            MyApp.config.setCharSpace(MyApp.config.getCharSpace() + amount);
            MyApp.config.loadList(activity);
            if (listener != null) {
                listener.onCharSpaceChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the font-scale setting, with no clamp, then redraws and notifies onFontScaleChanged;
     * refresh shows it in text_text_size_value.
     */
    public void changeTextMargin(AppCompatActivity activity, int amount) {
        try {
            MyApp.config.setFontScale(MyApp.config.getFontScale() + amount);
            MyApp.config.loadList(activity);
            refresh(activity);
            if (this.listener != null) {
                this.listener.onFontScaleChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the config font size, which refresh shows as the line-gap value, by a step from
     * lineStepFor.
     */
    public void changeLineSpacing(AppCompatActivity activity, float amount) {
        try {
            // Rounds down to one decimal place.
            float epsilon = 0.01F;
            float newSize = MyApp.config.getFontSize();
            // The 0.01 absorbs float error before flooring. For example 1.2 plus 0.1 may come out
            // as 1.2999999; times 10 gives 12.999999, plus 0.01 floors to 13, so the result is 1.3
            // rather than 1.2. Likewise 0.0 minus 0.5 gives -4.99, which floors to -5, so -0.5.
            newSize = (float)Math.floor((double)((newSize + amount) * 10.0F + epsilon)) / 10.0F;
            MyApp.config.setFontSize(newSize);
            MyApp.config.loadList(activity);
            refresh(activity);
            if (this.listener != null) {
                this.listener.onFontSizeChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Despite the name, this changes the line-space setting, with steps from paddingStepFor.
     */
    public void changeLetterSpacing(AppCompatActivity activity, int amount) {
        try {
            adjustLineSpacing(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    public static void adjustLineSpacing(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            // The lower bound is -20, or -50 in reader mode; the upper bound is 200 in both.
            int minSize = -20;
            if (MyApp.config.isReaderMode(activity)) {
                minSize = -50;
            }

            // For example 190 plus 30 is clamped to 200, and in reader mode -45 minus 10 is
            // clamped to -50.
            int newSize = MyApp.config.getLineSpace() + amount;
            if (newSize > 200) {
                newSize = 200;
            }
            if (newSize < minSize) {
                newSize = minSize;
            }

            // Unlike the margin adjusters below, this saves and notifies even when the clamped
            // value equals the old one.
            MyApp.config.setLineSpace(newSize);
            MyApp.config.loadList(activity);
            if (listener != null) {
                listener.onLineSpaceChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the bottom margin through adjustLetterSpacing, then redraws.
     */
    public void changeWordSpacing(AppCompatActivity activity, int amount) {
        try {
            adjustLetterSpacing(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clamps the bottom margin to 0 through 500. For example 480 plus 50 becomes 500.
     */
    public static void adjustLetterSpacing(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            int minSize = 0;
            int maxSize = 500;

            int currentSize = MyApp.config.getBottomMargin2();
            int newSize = currentSize + amount;
            if (newSize < minSize) {
                newSize = minSize;
            }
            if (newSize > maxSize) {
                newSize = maxSize;
            }

            // Once the value sits at a limit, further taps change nothing, so no save and no
            // callback follow.
            if (currentSize != newSize) {
                MyApp.config.setBottomMargin(newSize);
                MyApp.config.loadList(activity);
                if (listener != null) {
                    listener.onBottomMarginChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the margin width through adjustWordSpacing; refresh shows it in
     * text_word_space_ratio.
     */
    public void changeParagraphSpacing(AppCompatActivity activity, int amount) {
        try {
            adjustWordSpacing(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same 0 to 500 clamp and skip-when-unchanged rule as the bottom margin, applied to the margin
     * width.
     */
    public static void adjustWordSpacing(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            int minSize = 0;
            int maxSize = 500;

            int currentSize = MyApp.config.getMarginWidth2();
            int newSize = currentSize + amount;
            if (newSize < minSize) {
                newSize = minSize;
            }
            if (newSize > maxSize) {
                newSize = maxSize;
            }

            if (currentSize != newSize) {
                MyApp.config.setMarginWidth(newSize);
                MyApp.config.loadList(activity);
                if (listener != null) {
                    listener.onMarginWidthChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the right margin through adjustParagraphSpacing; refresh shows it in
     * text_paragraph_space_ratio.
     */
    public void changeMarginSpacing(AppCompatActivity activity, int amount) {
        try {
            adjustParagraphSpacing(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same 0 to 500 clamp and skip-when-unchanged rule, applied to the right margin; for example 3
     * minus 5 becomes 0.
     */
    public static void adjustParagraphSpacing(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            int minSize = 0;
            int maxSize = 500;

            int currentSize = MyApp.config.getMarginRight2();
            int newSize = currentSize + amount;
            if (newSize < minSize) {
                newSize = minSize;
            }
            if (newSize > maxSize) {
                newSize = maxSize;
            }

            if (currentSize != newSize) {
                MyApp.config.setMarginRight(newSize);
                MyApp.config.loadList(activity);
                if (listener != null) {
                    listener.onMarginRightChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the top margin through adjustMarginSpacing; refresh shows it in text_margin_ratio.
     */
    public void changeSpacingPair(AppCompatActivity activity, int amount) {
        try {
            adjustMarginSpacing(activity, amount, this.listener);
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same 0 to 500 clamp and skip-when-unchanged rule, applied to the top margin.
     */
    public static void adjustMarginSpacing(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            int minSize = 0;
            int maxSize = 500;

            int currentSize = MyApp.config.getMarginTop2();
            int newSize = currentSize + amount;
            if (newSize < minSize) {
                newSize = minSize;
            }
            if (newSize > maxSize) {
                newSize = maxSize;
            }

            if (currentSize != newSize) {
                MyApp.config.setMarginTop(newSize);
                MyApp.config.loadList(activity);
                if (listener != null) {
                    listener.onMarginTopChanged();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the top and bottom margins by the same amount with no clamp, and notifies
     * onMarginChanged only once for both.
     */
    public static void adjustSpacingPair(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            MyApp.config.setMarginTop(MyApp.config.getMarginTop2() + amount);
            MyApp.config.setBottomMargin(MyApp.config.getBottomMargin2() + amount);
            MyApp.config.loadList(activity);
            if (listener != null) {
                listener.onMarginChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes the space size with no clamp, saves, redraws and then notifies onSpaceSizeChanged.
     */
    public void adjustSpacing(AppCompatActivity activity, int amount) {
        try {
            MyApp.config.setSpaceSize(MyApp.config.getSpaceSize() + amount);
            MyApp.config.loadList(activity);
            refresh(activity);
            if (this.listener != null) {
                this.listener.onSpaceSizeChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The four line methods negate or keep lineStepFor, so a small decrease in the coarse unit
     * lowers the font size by 0.5.
     */
    public void lineSmallDown(AppCompatActivity activity) {
        changeLineSpacing(activity, -lineStepFor(false));
    }

    public void lineLargeDown(AppCompatActivity activity) {
        changeLineSpacing(activity, -lineStepFor(true));
    }

    public void lineSmallUp(AppCompatActivity activity) {
        changeLineSpacing(activity, lineStepFor(false));
    }

    public void lineLargeUp(AppCompatActivity activity) {
        changeLineSpacing(activity, lineStepFor(true));
    }

    public void letterSmallDown(AppCompatActivity activity) {
        changeLetterSpacing(activity, -paddingStepFor(false));
    }

    /**
     * With the letter unit switch on, steps are 1 and 10; with it off, 5 and 30. Both branches
     * overwrite the initial values.
     */
    public static int paddingStepFor(boolean largeStep) {
        int letterStep = 10;
        int smallStep = 1;
        if (MyApp.config.isLineSpaceUnitType()) {
            letterStep = 10;
            smallStep = 1;
        } else {
            letterStep = 30;
            smallStep = 5;
        }
        return largeStep ? letterStep : smallStep;
    }

    public void letterLargeDown(AppCompatActivity activity) {
        changeLetterSpacing(activity, -paddingStepFor(true));
    }

    public void letterSmallUp(AppCompatActivity activity) {
        changeLetterSpacing(activity, paddingStepFor(false));
    }

    public void letterLargeUp(AppCompatActivity activity) {
        changeLetterSpacing(activity, paddingStepFor(true));
    }

    /**
     * The word methods move the bottom margin by 5 or 50 through changeWordSpacing.
     */
    public void wordSmallDown(AppCompatActivity activity) {
        changeWordSpacing(activity, -5);
    }

    public void wordLargeDown(AppCompatActivity activity) {
        changeWordSpacing(activity, -50);
    }

    public void wordSmallUp(AppCompatActivity activity) {
        changeWordSpacing(activity, 5);
    }

    public void wordLargeUp(AppCompatActivity activity) {
        changeWordSpacing(activity, 50);
    }

    /**
     * The paragraph methods move the margin width by 5 or 50.
     */
    public void paragraphSmallDown(AppCompatActivity activity) {
        changeParagraphSpacing(activity, -5);
    }

    public void paragraphLargeDown(AppCompatActivity activity) {
        changeParagraphSpacing(activity, -50);
    }

    public void paragraphSmallUp(AppCompatActivity activity) {
        changeParagraphSpacing(activity, 5);
    }

    public void paragraphLargeUp(AppCompatActivity activity) {
        changeParagraphSpacing(activity, 50);
    }

    /**
     * The margin methods move the right margin by 5 or 50.
     */
    public void marginSmallDown(AppCompatActivity activity) {
        changeMarginSpacing(activity, -5);
    }

    public void marginLargeDown(AppCompatActivity activity) {
        changeMarginSpacing(activity, -50);
    }

    public void marginSmallUp(AppCompatActivity activity) {
        changeMarginSpacing(activity, 5);
    }

    public void marginLargeUp(AppCompatActivity activity) {
        changeMarginSpacing(activity, 50);
    }

    /**
     * The pair methods move only the top margin by 5 or 50, through changeSpacingPair.
     */
    public void pairSmallDown(AppCompatActivity activity) {
        changeSpacingPair(activity, -5);
    }

    public void pairLargeDown(AppCompatActivity activity) {
        changeSpacingPair(activity, -50);
    }

    public void pairSmallUp(AppCompatActivity activity) {
        changeSpacingPair(activity, 5);
    }

    public void pairLargeUp(AppCompatActivity activity) {
        changeSpacingPair(activity, 50);
    }

    /**
     * The text-margin methods move the font scale by 5 each way.
     */
    public void textMarginSmallDown(AppCompatActivity activity) {
        changeTextMargin(activity, -5);
    }

    public void textMarginSmallUp(AppCompatActivity activity) {
        changeTextMargin(activity, 5);
    }

    /**
     * The spacing methods move the space size by 5 or 50.
     */
    public void spacingSmallDown(AppCompatActivity activity) {
        adjustSpacing(activity, -5);
    }

    public void spacingLargeDown(AppCompatActivity activity) {
        adjustSpacing(activity, -50);
    }

    public void spacingSmallUp(AppCompatActivity activity) {
        adjustSpacing(activity, 5);
    }

    public void spacingLargeUp(AppCompatActivity activity) {
        adjustSpacing(activity, 50);
    }

    /**
     * Copies every config value back into the controls. Three try blocks keep a failure in one
     * group from blocking the others.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            SwitchCompat fontSizeUnit = (SwitchCompat)this.container.findViewById(R.id.switch_font_size_unit);
            if (fontSizeUnit != null) {
                fontSizeUnit.setChecked(MyApp.config.isFontSizeUnit());
            }

            SwitchCompat letterUnit = (SwitchCompat)this.container.findViewById(R.id.switch_letter_unit);
            if (letterUnit != null) {
                letterUnit.setChecked(MyApp.config.isLineSpaceUnitType());
            }

            TextView lineGapValue = (TextView)this.container.findViewById(R.id.text_line_gap_value);
            if (lineGapValue != null) {
                // The config font size is shown without a trailing ".0" and with a plus sign when
                // positive. For example 1.5 shows "+1.5", 2.0 shows "+2", -0.5 shows "-0.5", and
                // 0.0 shows "0".
                float fontSize = MyApp.config.getFontSize();
                String text = String.valueOf(fontSize);
                int dotIndex = text.indexOf(".0");
                if (dotIndex > 0) {
                    text = ViewUtils.substring(text, 0, dotIndex);
                }

                if (fontSize > 0.0F) {
                    text = "+" + text;
                }

                ViewUtils.setText(lineGapValue, text);
            }
        } catch (Exception ignored) {
        }

        try {
            TextView lineGapRatio = (TextView)this.container.findViewById(R.id.text_line_gap_ratio);
            if (lineGapRatio != null) {
                ViewUtils.setText(lineGapRatio, MyApp.config.getLineSpace() + "%");
            }

            SwitchCompat sameMargin = (SwitchCompat)this.container.findViewById(R.id.switch_same_margin);
            if (sameMargin != null) {
                sameMargin.setChecked(MyApp.config.isMarginWidthSame2());
            }

            // The separate-margins group is hidden whenever same margin is on.
            ViewUtils.setVisible(this.container.findViewById(R.id.layout_margins_range), !MyApp.config.isMarginWidthSame2());

            // Each label shows the setting its buttons change: word space shows margin width,
            // paragraph shows right margin, margin shows top margin, and bottom shows the bottom
            // margin.
            TextView wordSpaceRatio = (TextView)this.container.findViewById(R.id.text_word_space_ratio);
            if (wordSpaceRatio != null) {
                ViewUtils.setText(wordSpaceRatio, String.valueOf(MyApp.config.getMarginWidth2()));
            }

            TextView paragraphSpaceRatio = (TextView)this.container.findViewById(R.id.text_paragraph_space_ratio);
            if (paragraphSpaceRatio != null) {
                ViewUtils.setText(paragraphSpaceRatio, String.valueOf(MyApp.config.getMarginRight2()));
            }

            TextView marginRatio = (TextView)this.container.findViewById(R.id.text_margin_ratio);
            if (marginRatio != null) {
                ViewUtils.setText(marginRatio, String.valueOf(MyApp.config.getMarginTop2()));
            }

            TextView bottomMarginRatio = (TextView)this.container.findViewById(R.id.text_bottom_margin_ratio);
            if (bottomMarginRatio != null) {
                ViewUtils.setText(bottomMarginRatio, String.valueOf(MyApp.config.getBottomMargin2()));
            }

            // Char spacing and space size are shown with a percent sign, and the font scale
            // appears as text size.
            TextView charSpacingValue = (TextView)this.container.findViewById(R.id.text_char_spacing_value);
            if (charSpacingValue != null) {
                ViewUtils.setText(charSpacingValue, MyApp.config.getCharSpace() + "%");
            }

            TextView textSizeValue = (TextView)this.container.findViewById(R.id.text_text_size_value);
            if (textSizeValue != null) {
                ViewUtils.setText(textSizeValue, MyApp.config.getFontScale() + "%");
            }

            TextView spaceSizeValue = (TextView)this.container.findViewById(R.id.text_space_size_value);
            if (spaceSizeValue != null) {
                ViewUtils.setText(spaceSizeValue, MyApp.config.getSpaceSize() + "%");
            }
        } catch (Exception ignored) {
        }

        try {
            SwitchCompat boldFont = (SwitchCompat)this.container.findViewById(R.id.switch_bold_font);
            if (boldFont != null) {
                boldFont.setChecked(MyApp.config.isFontBold());
            }

            SwitchCompat shadowFont = (SwitchCompat)this.container.findViewById(R.id.switch_shadow_font);
            if (shadowFont != null) {
                shadowFont.setChecked(MyApp.config.isFontShadow());
            }

            SwitchCompat italicFont = (SwitchCompat)this.container.findViewById(R.id.switch_italic_font);
            if (italicFont != null) {
                italicFont.setChecked(MyApp.config.isFontItalic());
            }

            RadioButton systemRadio = (RadioButton)this.container.findViewById(R.id.radio_system_font);
            RadioButton serifRadio = (RadioButton)this.container.findViewById(R.id.radio_serif_font);
            RadioButton monoRadio = (RadioButton)this.container.findViewById(R.id.radio_mono_font);
            RadioButton font3Radio = (RadioButton)this.container.findViewById(R.id.radio_font_3);
            RadioButton fontFileRadio = (RadioButton)this.container.findViewById(R.id.radio_font_file);
            RadioButton selectedRadio = null;

            // Any type without its own case, SYSTEM included, checks the system radio.
            FontType fontType = MyApp.config.getFontType();
            switch (fontType) {
                case SERIF:
                    selectedRadio = serifRadio;
                    break;
                case MONOSPACE:
                    selectedRadio = monoRadio;
                    break;
                case FONT_3:
                    selectedRadio = font3Radio;
                    break;
                case FONT_USER:
                    selectedRadio = fontFileRadio;
                    break;
                default:
                    selectedRadio = systemRadio;
                    break;
            }

            // Checking one radio relies on the layout's group to clear the others; a missing radio
            // leaves them as they are.
            if (selectedRadio != null) {
                selectedRadio.setChecked(true);
            }

            // Each built-in radio is drawn in its own font as a preview, and each preview sits in
            // its own try block.
            try {
                Typeface systemFont = createFontFor(activity, FontType.SYSTEM);
                if (systemRadio != null && systemFont != null) {
                    systemRadio.setTypeface(systemFont, Typeface.NORMAL);
                }
            } catch (Exception ignored) {
            }

            try {
                Typeface serifFont = createFontFor(activity, FontType.SERIF);
                if (serifRadio != null && serifFont != null) {
                    serifRadio.setTypeface(serifFont, Typeface.NORMAL);
                }
            } catch (Exception ignored) {
            }

            try {
                Typeface monoFont = createFontFor(activity, FontType.MONOSPACE);
                if (monoRadio != null && monoFont != null) {
                    monoRadio.setTypeface(monoFont, Typeface.NORMAL);
                }
            } catch (Exception ignored) {
            }

            // The bundled font is loaded directly from the asset file, outside a nested try. Any
            // failure here falls to the outer catch, and since this is the last step, nothing else
            // is skipped.
            Typeface font3 = Typeface.createFromAsset(activity.getAssets(), "font/ridibatang.otf");
            if (font3Radio != null && font3 != null) {
                font3Radio.setTypeface(font3, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Has nothing beyond refresh to redraw, and swallows anything refresh lets through.
     */
    @Override
    public void refreshAll(AppCompatActivity activity) {
        try {
            refresh(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Null when the file is missing, empty or unreadable; createTypeface relies on that null to
     * leave the listener's font unchanged.
     */
    public static Typeface loadTypeface(String fontPath) {
        return loadTypefaceOrDefault(fontPath, true);
    }

    /**
     * When allowNull is false, a missing or unreadable file gives the platform default instead of
     * null.
     */
    public static Typeface loadTypefaceOrDefault(String fontPath, boolean allowNull) {
        try {
            Typeface typeface = null;
            // A null path throws here and is caught below, so it gives null even when allowNull is
            // false.
            if (!fontPath.isEmpty()) {
                File fontFile = new File(fontPath);
                if (fontFile.exists()) {
                    try {
                        // A file that exists but cannot be parsed leaves typeface null instead of
                        // failing the call.
                        typeface = Typeface.createFromFile(fontFile);
                    } catch (Exception ignored) {
                    }
                }
            }

            if (allowNull || typeface != null) {
                return typeface;
            }

            return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Callbacks this page fires after saving a value, each after its setting is stored. The setter
     * methods receive the font key and typeface built in applyFontSetting.
     */
    public abstract static class TextLayoutListener extends BaseSettingsView.Host {
        public abstract void onCharSpaceChanged();

        public abstract void onFontScaleChanged();

        public abstract void onFontSizeChanged();

        public abstract void onLineSpaceChanged();

        public abstract void onBottomMarginChanged();

        public abstract void onMarginWidthChanged();

        public abstract void onMarginRightChanged();

        public abstract void onSameMarginChanged();

        public abstract void onMarginTopChanged();

        public abstract void onMarginChanged();

        public abstract void onSpaceSizeChanged();

        /**
         * The key is always given before the typeface, so a receiver can cache the typeface under
         * it.
         */
        public abstract void setFontKey(String key);

        public abstract void setTypeface(Typeface typeface, int style);
    }
    /** Changes the first-line indent by amount characters (never below none). */
    public static void adjustIndent(AppCompatActivity activity, int amount, TextLayoutListener listener) {
        try {
            // For example an indent of 1 with amount -3 becomes 0.
            MyApp.config.setIndentSize(Math.max(0, MyApp.config.getIndentSize() + amount));
            MyApp.config.loadList(activity);
            if (listener != null) {
                // There is no indent callback, so the listener is told through onSpaceSizeChanged.
                listener.onSpaceSizeChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The question confirmThenRun asks about the font the open EPUB uses, asked on its own (the
     * viewer posts it); onDismiss, when given, runs after either answer.
     */
    public static void showFontDownloadDialog(AppCompatActivity activity, boolean cancelable, final Runnable onDismiss) {
        try {
            // Unlike confirmThenRun, this asks without checking the file type or whether an
            // embedded font exists, and the caller sets cancelable.
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                    .setMessage(R.string.msg_download_used_font)
                    .setCancelable(cancelable)
                    .setPositiveButton(R.string.action_yes, (d, w) -> onConfirmFontDownload(activity, d, w))
                    .setNegativeButton(R.string.action_no, (d, w) -> onCancelFontDownload(d, w));
            // Without onDismiss no dismiss listener is set, so closing the dialog runs nothing
            // more.
            if (onDismiss != null) {
                builder.setOnDismissListener(d -> runOnDialogDismiss(onDismiss, d));
            }
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception ignored) {
        }
    }
}
