/*
 * Builds, in code, a horizontal row with an EditText that takes the remaining width and a square
 * clear icon after it. A text watcher on the field shows the icon whenever the text is non-empty
 * and hides it when the text is empty. Tapping the icon empties the field, which fires the watcher
 * again and hides the icon.
 */
package com.galmerio.customui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galmerio.kyoprint.R;

/**
 * A text field with a button that clears it; the button shows while there is text. The field
 * takes the android:inputType given in the layout.
 */
public class ClearableEditText extends LinearLayout {

    private final EditText mEditText;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        // The inputType is read as a raw integer from the layout's android namespace; with no such
        // attribute, or no attributes at all, the field falls back to plain text.
        mEditText.setInputType(attrs == null ? InputType.TYPE_CLASS_TEXT
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "inputType", InputType.TYPE_CLASS_TEXT));
        // Width 0 with weight 1 gives the field all the width the icon leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        final ImageView clear = new ImageView(context);
        clear.setImageResource(R.drawable.ic_clear_text);
        // Hidden at first because the field starts empty; GONE also gives its space to the field.
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(v -> mEditText.setText(""));
        // 32 dp in pixels, e.g. 64 px at density 2; the cast truncates any fraction.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        addView(clear, new LayoutParams(size, size));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Callers reach the text, listeners and filters through the inner field.
     */
    public EditText getEditText() {
        return mEditText;
    }
}
