package com.galmerio.kyoprint;

import android.text.InputFilter;

/**
 * Filters for the app's text fields.
 */
public class InputFilters {

    /** A job account ID is made of digits; anything else typed or pasted is dropped. */
    public static InputFilter jobAccountIdFilter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (Character.isDigit(source.charAt(i))) {
                digits.append(source.charAt(i));
            }
        }
        return digits.length() == end - start ? null : digits;
    };
}
