package com.alvario.easyview.dialog;

import app.prefs.TextBuilder;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.List;
import java.util.Locale;

import app.remote.ArgbColor;
import app.remote.ViewUtils;

/**
 * Color picker with a hue bar, a saturation/value square, an optional alpha bar and RGB inputs.
 * The inputs can be entered in hex or decimal, and the last mode used is kept in the app settings.
 * The HSV array and alpha are the source of truth. colorModel holds a copy as RGB channels for the
 * inputs.
 */
public class ColorInputDialog {

    /**
     * onCancel has an empty default, so callers only need to handle a selected color.
     */
    public static abstract class ColorInputListener {
        public abstract void onColorSelected(ColorInputDialog dialog, String color);

        public void onCancel(ColorInputDialog dialog) {
        }
    }

    final View hueBar;
    final TEzColorDialogSquare satValSquare;
    final ImageView hueThumb;
    final View oldColorView;
    final View newColorView;
    final float[] hsv = new float[3];
    final ImageView squareThumb;
    final ViewGroup container;
    final View alphaGradientView;
    final ImageView alphaThumb;
    int alpha;
    final ImageView alphaBar;
    final AppCompatSeekBar redSeekBar;
    final AppCompatSeekBar greenSeekBar;
    final AppCompatSeekBar blueSeekBar;
    final EditText redInput;
    final EditText greenInput;
    final EditText blueInput;
    final EditText hexInput;
    final CheckBox hexCheckBox;
    final ArgbColor colorModel = new ArgbColor();
    final ColorInputDialog self = this;

    private final AlertDialog dialog;
    private boolean ready = false;
    private final ColorInputListener listener;
    private boolean updatingFromText = false;
    private boolean hexMode = true;
    private boolean updatingChannels = true;
    private boolean hexInputEnabled = true;
    private final TextBuilder hexFilter = new TextBuilder();
    private final boolean alphaEnabled;

    public ColorInputDialog(final AppCompatActivity context, String color, String preset, ColorInputListener listener) {
        this(context, color, preset, false, listener);
    }

    public ColorInputDialog(final AppCompatActivity context, String color, String preset, boolean alphaEnabled, ColorInputListener listener) {
        LayoutInflater inflater;
        View layout;
        AlertDialog.Builder builder;
        int color1;
        int theme;

        this.alphaEnabled = alphaEnabled;
        this.listener = listener;
        colorModel.includeAlpha = false;

        // parse color
        int c = 0;
        if (!color.isEmpty()) {
            try {
                c = Color.parseColor(color);
            } catch (Exception ignored) {
            }
        }
        // Without alpha support the color is always made opaque. An empty or unparsable color
        // leaves c at 0, which becomes opaque black here, or fully transparent black when alpha is
        // enabled.
        if (!alphaEnabled) {
            c |= 0xff000000;
        }
        Color.colorToHSV(c, hsv);
        alpha = Color.alpha(c);
        hexMode = MyApp.settings.isHexColorInput();

        // create view
        inflater = LayoutInflater.from(context);
        layout = inflater.inflate(R.layout.tezdialog_color_layout, null);
        hueBar = layout.findViewById(R.id.colorLayoutHueBar);
        satValSquare = layout.findViewById(R.id.colorLayoutSatValSquare);
        hueThumb = layout.findViewById(R.id.colorLayoutHueThumb);
        oldColorView = layout.findViewById(R.id.colorLayoutOldColor);
        newColorView = layout.findViewById(R.id.colorLayoutNewColor);
        squareThumb = layout.findViewById(R.id.colorLayoutSquareThumb);
        container = layout.findViewById(R.id.colorLayoutSatValLayout);
        alphaGradientView = layout.findViewById(R.id.colorLayoutAlphaGradient);
        alphaThumb = layout.findViewById(R.id.colorLayoutAlphaThumb);
        alphaBar = layout.findViewById(R.id.colorLayoutAlphaBar);
        redSeekBar = layout.findViewById(R.id.colorLayoutRedSeekBar);
        greenSeekBar = layout.findViewById(R.id.colorLayoutGreenSeekBar);
        blueSeekBar = layout.findViewById(R.id.colorLayoutBlueSeekBar);
        redInput = layout.findViewById(R.id.colorLayoutRedInput);
        greenInput = layout.findViewById(R.id.colorLayoutGreenInput);
        blueInput = layout.findViewById(R.id.colorLayoutBlueInput);
        hexInput = layout.findViewById(R.id.colorLayoutHexInput);
        hexCheckBox = layout.findViewById(R.id.colorLayoutHexCheckBox);

        hexCheckBox.setChecked(hexMode);
        alphaGradientView.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);
        alphaThumb.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);
        alphaBar.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);
        satValSquare.setHue(getHue());
        oldColorView.setBackgroundColor(c);
        newColorView.setBackgroundColor(c);
        colorModel.setColor(getColor());
        redSeekBar.setProgress(colorModel.red);
        greenSeekBar.setProgress(colorModel.green);
        blueSeekBar.setProgress(colorModel.blue);
        setHexText(colorModel.toHex());
        syncInputs();

        layout.setOnFocusChangeListener(this::dismissOnFocusLost);
        // The visible-password variation turns off suggestions and autocorrect, and the caps flag
        // asks for an upper-case keyboard for hex digits.
        hexInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onHexTextChanged(s);
            }
        });
        hexCheckBox.setOnClickListener(view -> onHexToggled(context, view));
        redInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChannelTextChanged(redSeekBar, s);
            }
        });
        greenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChannelTextChanged(greenSeekBar, s);
            }
        });
        blueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onChannelTextChanged(blueSeekBar, s);
            }
        });
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The model is reloaded from the current HSV state first, so the other two
                // channels keep their values when this one is replaced.
                colorModel.setColor(getColor());
                // updatingFromText means the move came from a channel text box, so it is applied
                // like a user drag. The text is then not written back, because that would fire the
                // watcher again and overwrite what is being typed.
                if (fromUser || updatingFromText) {
                    colorModel.red = progress;
                    int c = colorModel.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);

                    // hexInputEnabled stays false while the hex box is filled from code, so
                    // onHexTextChanged does not parse the text back into the model and start
                    // another round of updates.
                    hexInputEnabled = false;
                    setHexText(colorModel.toHex());
                    hexInputEnabled = true;
                }
                if (!updatingFromText) {
                    setChannelText(redInput, colorModel.red);
                    updateFromModel();
                }
                // The flag is cleared after each progress callback, so only the one change that a
                // text edit starts counts as text-driven.
                updatingFromText = false;
                clearInputFocus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ViewUtils.hideKeyboard(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorModel.setColor(getColor());
                if (fromUser || updatingFromText) {
                    colorModel.green = progress;
                    int c = colorModel.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);

                    hexInputEnabled = false;
                    setHexText(colorModel.toHex());
                    hexInputEnabled = true;
                }
                if (!updatingFromText) {
                    setChannelText(greenInput, colorModel.green);
                    updateFromModel();
                }
                updatingFromText = false;
                clearInputFocus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ViewUtils.hideKeyboard(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorModel.setColor(getColor());
                if (fromUser || updatingFromText) {
                    colorModel.blue = progress;
                    int c = colorModel.toColor();
                    Color.colorToHSV(c, hsv);
                    alpha = Color.alpha(c);
                    newColorView.setBackgroundColor(c);

                    hexInputEnabled = false;
                    setHexText(colorModel.toHex());
                    hexInputEnabled = true;
                }
                if (!updatingFromText) {
                    setChannelText(blueInput, colorModel.blue);
                    updateFromModel();
                }
                updatingFromText = false;
                clearInputFocus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ViewUtils.hideKeyboard(seekBar.getContext());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        hueBar.setOnTouchListener((v, event) -> onHueTouch(v, event));
        if (alphaEnabled) {
            alphaBar.setOnTouchListener((v, event) -> onAlphaTouch(v, event));
        }
        satValSquare.setOnTouchListener((v, event) -> onSquareTouch(v, event));

        // choose color theme
        if (MyApp.settings.isLightTheme(context)) {
            color1 = Color.BLACK;
            theme = R.style.App_Activity_Dialog_Alert;
        } else {
            color1 = Color.WHITE;
            theme = R.style.App_Activity_Dialog_Alert_Dark;
        }
        // Text colour follows the theme: black on light and white on dark.
        for (View view : (List<View>) ViewUtils.getChildViews(layout)) {
            ViewUtils.setTextColor(view, color1);
        }

        // create dialog
        builder = new AlertDialog.Builder(context, theme)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which))
                .setOnCancelListener(dialog -> onDismissed(dialog));
        // The preset button is added only when a preset string is given.
        if (!preset.isEmpty()) {
            builder.setNeutralButton(R.string.gui_preset, (dialog, which) -> onPresetClick(preset, dialog, which));
        }
        dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        // Measured sizes are zero until the first layout, so the thumbs are placed from this
        // callback. It runs once and then removes itself.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positionHueThumb();
                if (alphaEnabled) {
                    positionAlphaThumb();
                }
                positionSquareThumb();
                if (alphaEnabled) {
                    updateGradient();
                }
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Set last, so show() does nothing unless construction got this far.
        ready = true;
    }

    private void dismissOnFocusLost(View v, boolean focused) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * The mode is saved right away, and the channel boxes are reformatted in the new base.
     */
    private void onHexToggled(AppCompatActivity context, View v) {
        boolean hexMode1;
        hexMode = hexCheckBox.isChecked();
        MyApp.settings.setHexColorInput(hexMode1 = hexMode);
        MyApp.settings.save(context);
        syncInputs();
        clearInputFocus();
    }

    private boolean onHueTouch(View v, MotionEvent event) {
        float y;
        float h;
        // Other actions, such as cancel, are not consumed.
        if ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_UP)) {
            return false;
        }
        // A new touch hides the keyboard and drops text focus, so a box being edited does not
        // fight the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewUtils.hideKeyboard(v.getContext());
            clearInputFocus();
        }
        if ((y = event.getY()) < 0.0f) {
            y = 0.0f;
        }
        if ((y > hueBar.getMeasuredHeight())) {
            y = hueBar.getMeasuredHeight() - 0.001f;
        }
        // Maps the bottom of the bar to hue 0 and the top to 360. Height 300, y 150 gives 180.
        // Clamping y just below the height keeps h above 0, and 360 is folded to 0 so hue stays in
        // [0, 360).
        h = 360.0f - ((360.0F / hueBar.getMeasuredHeight() * y));
        setHue(h != 360.0f ? h : 0.0F);
        satValSquare.setHue(getHue());
        positionHueThumb();
        newColorView.setBackgroundColor(getColor());
        updateGradient();
        colorModel.setColor(getColor());
        setHexText(colorModel.toHex());
        // Moving the seek bars from code keeps fromUser false, so the listeners only rewrite their
        // channel text.
        redSeekBar.setProgress(colorModel.red);
        greenSeekBar.setProgress(colorModel.green);
        blueSeekBar.setProgress(colorModel.blue);
        return true;
    }

    private boolean onAlphaTouch(View v, MotionEvent event) {
        float y;
        int a1;
        int color;
        if ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_UP)) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewUtils.hideKeyboard(v.getContext());
            clearInputFocus();
        }
        if ((y = event.getY()) < 0.0f) {
            y = 0.0f;
        }
        if ((y > alphaBar.getMeasuredHeight())) {
            y = alphaBar.getMeasuredHeight() - 0.001f;
        }
        // Top of the bar is alpha 255 and the bottom is 0. Height 255, y 55 gives 200.
        a1 = Math.round(255.0F - ((255.0F / alphaBar.getMeasuredHeight() * y)));
        setAlpha(a1);
        positionAlphaThumb();
        // Replaces only the alpha byte of the current color. The RGB bits from HSV stay the same.
        color = (getColor() & 0x00ffffff) | (a1 << 24);
        newColorView.setBackgroundColor(color);
        colorModel.setColor(color);
        redSeekBar.setProgress(colorModel.red);
        greenSeekBar.setProgress(colorModel.green);
        blueSeekBar.setProgress(colorModel.blue);
        return true;
    }

    private boolean onSquareTouch(View v, MotionEvent event) {
        float x;
        float y;
        if ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_UP)) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewUtils.hideKeyboard(v.getContext());
            clearInputFocus();
        }
        x = event.getX();
        y = event.getY();
        if ((x < 0.0f)) {
            x = 0.0f;
        }
        if ((x > satValSquare.getMeasuredWidth())) {
            x = satValSquare.getMeasuredWidth();
        }
        if ((y < 0.0f)) {
            y = 0.0f;
        }
        if ((y > satValSquare.getMeasuredHeight())) {
            y = satValSquare.getMeasuredHeight();
        }
        // Saturation runs from 0 at the left to 1 at the right, and value from 1 at the top to 0
        // at the bottom. Width 200, x 50 gives saturation 0.25. x and y are clamped to the square
        // so both stay in [0, 1].
        setSaturation(1.0F / satValSquare.getMeasuredWidth() * x);
        setValue(1.0F - (1.0F / satValSquare.getMeasuredHeight() * y));
        positionSquareThumb();
        newColorView.setBackgroundColor(getColor());
        colorModel.setColor(getColor());
        setHexText(colorModel.toHex());
        redSeekBar.setProgress(colorModel.red);
        greenSeekBar.setProgress(colorModel.green);
        blueSeekBar.setProgress(colorModel.blue);
        return true;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // Reports the current HSV color plus the stored alpha as a string, not the text in the
            // boxes.
            listener.onColorSelected(self, ArgbColor.format(getColor(), 255, false));
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancel(self);
        }
    }

    private void onDismissed(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel(self);
        }
    }

    private void onPresetClick(String preset, DialogInterface dialog, int which) {
        if (listener != null) {
            try {
                // The preset is parsed before the listener is called, so a string that colorModel
                // cannot parse is never reported.
                colorModel.parse(preset);
                listener.onColorSelected(self, preset);
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private void setAlpha(int a) {
        alpha = a;
    }

    private void setHue(float f) {
        hsv[0] = f;
    }

    private void setSaturation(float f) {
        hsv[1] = f;
    }

    private void setValue(float f) {
        hsv[2] = f;
    }

    private void updateGradient() {
        // The current color at full opacity sits at the top and fades to transparent at the
        // bottom, matching the alpha bar, where the top is 255.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.HSVToColor(hsv), 0});
        alphaGradientView.setBackground(drawable);
    }

    protected void positionAlphaThumb() {
        try {
            int a = alphaBar.getMeasuredHeight();
            // Alpha 255 puts the thumb at the top and alpha 0 at the bottom, matching
            // onAlphaTouch.
            float y = a - getAlpha() * a / 255.0f;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) alphaThumb.getLayoutParams();
            params.leftMargin = (int) (alphaBar.getLeft() - Math.floor(alphaThumb.getMeasuredWidth() / 2.0f) - container.getPaddingLeft());
            params.topMargin = (int) (alphaBar.getTop() + y - Math.floor(alphaThumb.getMeasuredHeight() / 2.0f) - container.getPaddingTop());
            alphaThumb.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    protected void positionHueThumb() {
        try {
            // Inverse of the touch mapping. Height 300, hue 90 gives y 225. Hue 0 would land at
            // the bottom, so it is moved to the top, where 360 also lies.
            float y = hueBar.getMeasuredHeight() - getHue() * hueBar.getMeasuredHeight() / 360.0f;
            if (y == hueBar.getMeasuredHeight()) {
                y = 0.0F;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hueThumb.getLayoutParams();
            params.leftMargin = (int) (hueBar.getLeft() - Math.floor(hueThumb.getMeasuredWidth() / 2.0f) - container.getPaddingLeft());
            params.topMargin = (int) (hueBar.getTop() + y - Math.floor(hueThumb.getMeasuredHeight() / 2.0f) - container.getPaddingTop());
            hueThumb.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    protected void positionSquareThumb() {
        try {
            // Inverse of onSquareTouch. Each thumb is centred on its point by subtracting half its
            // size, and it is placed relative to the container's padding.
            float x = getSaturation() * satValSquare.getMeasuredWidth();
            float y = satValSquare.getMeasuredHeight() * (1.0F - getValue());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) squareThumb.getLayoutParams();
            params.leftMargin = (int) (satValSquare.getLeft() + x - Math.floor(squareThumb.getMeasuredWidth() / 2.0f) - container.getPaddingLeft());
            params.topMargin = (int) (satValSquare.getTop() + y - Math.floor(squareThumb.getMeasuredHeight() / 2.0f) - container.getPaddingTop());
            squareThumb.setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    protected void onChannelTextChanged(AppCompatSeekBar seekBar, Editable s) {
        String text;
        String filtered;
        int maxLength;
        int value;
        try {
            text = s.toString();
            filtered = filterHex(text, hexMode);
            maxLength = hexMode ? 2 : 3;
            // Keeps only the last maxLength characters (2 in hex mode, 3 in decimal). For example,
            // "1A3" typed in hex mode becomes "A3". Rewriting the Editable fires this watcher
            // again, but that second pass finds the text already filtered.
            if (!text.equals(filtered) || filtered.length() > maxLength) {
                if (filtered.length() > maxLength) {
                    filtered = filtered.substring(filtered.length() - maxLength);
                }
                s.clear();
                s.append(filtered);
            }
            value = parseChannel(filtered, hexMode);
            // Empty or unparsable text gives -1, and decimal text can go past 255 (for example
            // "300"). In these cases nothing is applied and the seek bar keeps its value.
            if (value < 0 || value > 0xff) {
                return;
            }
            updatingFromText = true;
            // updatingChannels is false while syncInputs rewrites the channel boxes. That keeps
            // those writes from moving the seek bars back into the model.
            if (updatingChannels) {
                updatingChannels = false;
                seekBar.setProgress(value);
                updatingChannels = true;
            }
            updateFromModel();
        } catch (Exception ignored) {
            updatingFromText = false;
        }
    }

    protected void onHexTextChanged(Editable s) {
        String text;
        String filtered;
        try {
            text = s.toString();
            filtered = filterHex(text, true);
            // The box is rewritten only when exactly six characters are left after trimming, so
            // partial input like "FF0" can still be typed. The color is parsed only at six
            // characters.
            if (!text.equals(filtered) || filtered.length() > 6) {
                if (filtered.length() > 6) {
                    filtered = filtered.substring(filtered.length() - 6);
                }
                if (filtered.length() == 6) {
                    s.clear();
                    s.append(filtered);
                }
            }
            if (hexInputEnabled) {
                if (filtered.length() == 6) {
                    colorModel.parse("#" + filtered);
                    updateFromModel();
                    // The hex box is rewritten from code below; its watcher must not parse it again.
                    hexInputEnabled = false;
                    syncInputs();
                    hexInputEnabled = true;
                }
            }
        } catch (Exception ignored) {
            updatingFromText = false;
        }
    }

    protected void setChannelText(TextView view, int value) {
        if (value < 0 || value > 255) {
            return;
        }
        ViewUtils.setText(view, formatChannel(value));
    }

    /**
     * Normalises the text by parsing it and formatting it again. If parsing fails, the filtered
     * digits are shown as they are.
     */
    protected void setHexText(String text) {
        String filtered;
        ArgbColor temp;
        filtered = filterHex(text != null ? text : "", true);
        try {
            temp = new ArgbColor();
            temp.parse("#" + filtered);
            filtered = filterHex(temp.toHex(), true);
        } catch (Exception ignored) {
        }
        ViewUtils.setEditText(hexInput, filtered, true);
    }

    public void show() {
        try {
            if (ready) {
                dialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes all channel boxes in the current mode and switches their keyboards. updatingChannels
     * is restored in finally even if a step throws.
     */
    protected void syncInputs() {
        try {
            updatingChannels = false;
            setChannelText(redInput, colorModel.red);
            setChannelText(greenInput, colorModel.green);
            setChannelText(blueInput, colorModel.blue);
            if (hexMode) {
                redInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                greenInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                blueInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else {
                // The signed flag lets '-' be typed, but filterHex removes it, so decimal channels
                // stay non-negative.
                redInput.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
                greenInput.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
                blueInput.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            setHexText(colorModel.toHex());
        } catch (Exception ignored) {
        } finally {
            updatingChannels = true;
        }
    }

    /**
     * Reloads HSV and alpha from the model, forcing it opaque when alpha is off. It moves only the
     * hue and square thumbs.
     */
    protected void updateFromModel() {
        try {
            int value = colorModel.toColor();
            if (!alphaEnabled) {
                value |= 0xff000000;
            }
            Color.colorToHSV(value, hsv);
            alpha = Color.alpha(value);
            satValSquare.setHue(getHue());
            positionHueThumb();
            positionSquareThumb();
        } catch (Exception ignored) {
        }
    }

    protected void clearInputFocus() {
        try {
            hexInput.clearFocus();
            redInput.clearFocus();
            greenInput.clearFocus();
            blueInput.clearFocus();
        } catch (Exception ignored) {
        }
    }

    private float getAlpha() {
        return alpha;
    }

    /**
     * HSVToColor always returns an opaque color. Its alpha byte is masked off and replaced with
     * the stored alpha.
     */
    private int getColor() {
        return (alpha << 24) | (Color.HSVToColor(hsv) & 0x00ffffff);
    }

    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getValue() {
        return hsv[2];
    }

    // keeps only digits, plus A-F when keepHex is set
    protected String filterHex(String text, boolean keepHex) {
        char c;
        StringBuilder out = new StringBuilder();
        hexFilter.setText(text);
        for (int i = 0; i < hexFilter.size(); i++) {
            c = ViewUtils.toUpperCase(hexFilter.chars[i]);
            if (c >= '0' && c <= '9') {
                out.append(c);
            } else if (keepHex && c >= 'A' && c <= 'F') {
                out.append(c);
            }
        }
        return out.toString();
    }

    protected String formatChannel(int value) {
        return formatValue(value, hexMode);
    }

    /**
     * Values outside 0..255 give an empty string. 10 formats as "0A" in hex and "10" in decimal.
     */
    protected String formatValue(int value, boolean keepHex) {
        if (value < 0 || value > 0xff) {
            return "";
        }
        try {
            return keepHex ? String.format(Locale.getDefault(), "%02X", value) : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Returns -1 when parsing throws, for example on empty text. Callers treat any negative result
     * as "no value".
     */
    protected int parseChannel(String value, boolean keepHex) {
        try {
            value = filterHex(value, keepHex);
            if (keepHex) {
                return ViewUtils.parseHex(value);
            } else {
                return Integer.parseInt(value);
            }
        } catch (Exception ignored) {
            return -1;
        }
    }

}
