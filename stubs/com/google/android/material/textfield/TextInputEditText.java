/*
 * Stand-in for Material's com.google.android.material.textfield.TextInputEditText (Material is
 * not served from Maven Central): the platform EditText that it extends.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextInputEditText extends EditText {

    public TextInputEditText(Context context) {
        super(context);
    }

    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
