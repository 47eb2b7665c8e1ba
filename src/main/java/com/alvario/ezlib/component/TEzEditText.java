/*
 * Combines a borderless EditText and a clear button in one LinearLayout. The hint and the button
 * image come from themed attributes. The button shows only while the field holds text and hides
 * when focus leaves, and clicking it empties the field. Text changes are passed on to a watcher
 * that a caller may set.
 */
package com.alvario.ezlib.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.annotation.Nullable;

import com.alvario.ezlib.R;

import app.settings2.ThemeAttrs;

public class TEzEditText extends LinearLayout {
    protected EditText editText;
    protected ImageView clearButton;

    private EditText createEditText(Context context, String hint) {
        editText = new EditText(context);
        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // TableLayout.LayoutParams is a LinearLayout.LayoutParams, so the weight of 1 lets the
        // field take the width left beside the button.
        editText.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f));
        editText.setHorizontallyScrolling(false);
        editText.setVerticalScrollBarEnabled(true);
        editText.setGravity(Gravity.LEFT);
        editText.setBackground(null);
        editText.setHint(hint);

        return editText;
    }

    private ImageView createClearButton(Context context, int resId) {
        clearButton = new ImageButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        clearButton.setLayoutParams(layoutParams);
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearButton.setImageResource(resId);
        // Hidden until the field holds text.
        clearButton.setVisibility(View.GONE);

        return clearButton;
    }

    private void initView(Context context, AttributeSet attrs) {
        int cancelImageId = R.drawable.ez_edt_clear_btn;

        // Index 1 of ThemeAttrs.chipAttrs gives the hint and index 0 the clear image, which falls
        // back to ez_edt_clear_btn; the array is recycled even if a read throws.
        TypedArray theme =
                context.getTheme().obtainStyledAttributes(attrs, ThemeAttrs.chipAttrs, 0, 0);

        String hint = null;
        try {
            hint = theme.getString(1);

            cancelImageId =
                    theme.getResourceId(0, R.drawable.ez_edt_clear_btn);
        }
        finally {
            theme.recycle();
        }

        editText = createEditText(context, hint);
        clearButton = createClearButton(context, cancelImageId);

        addView(editText);
        addView(clearButton);

        editText.addTextChangedListener(createTextWatcher());
        // On gaining focus the button shows only for non-empty text; losing focus always hides it.
        editText.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (!editText.getText().toString().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            } else {
                clearButton.setVisibility(View.GONE);
            }
        });
        clearButton.setOnClickListener(view -> {
            // Setting empty text fires afterTextChanged, which hides the button.
            editText.setText("");
        });
    }

    /**
     * The internal watcher reads this field on each event, so it can be set or replaced at any
     * time, and null stops forwarding.
     */
    TextWatcher watcher = null;

    public void setWatcher(TextWatcher watcher) {
        this.watcher = watcher;
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public TEzEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                if(watcher != null) watcher.beforeTextChanged(s, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if(watcher != null) watcher.onTextChanged(s, i, i1, i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The outside watcher runs first. Visibility then follows the text regardless of
                // focus, so typing or setText with non-empty text shows the button even when the
                // field is unfocused.
                if(watcher != null) watcher.afterTextChanged(editable);
                if (!editText.getText().toString().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        };
    }

    public void setShowSoftInputOnFocus(boolean showSoftInputOnFocus) {
        try {
            getEditText().setShowSoftInputOnFocus(showSoftInputOnFocus);
        } catch (Exception e) {
        }
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }
}
