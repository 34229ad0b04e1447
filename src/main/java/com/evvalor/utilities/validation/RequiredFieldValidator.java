/*
 * Rejects empty or whitespace-only input with a message from a string resource, validating when
 * focus leaves the field or an editor action fires, and rechecking while typing once an error is
 * shown.
 */
package com.evvalor.utilities.validation;

import android.widget.EditText;
import android.widget.TextView;

import com.evvalor.utilities.R;
import com.evvalor.utilities.Strings;

public class RequiredFieldValidator extends EditTextValidator {

    private final String mRequiredText;

    public RequiredFieldValidator(EditText editText, TextView errorView) {
        this(editText, errorView, R.string.required_field_error);
    }

    public RequiredFieldValidator(EditText editText, TextView errorView, int errorStringId) {
        super(editText, errorView, EditTextValidator.FOCUS_CHANGE_ONLY);

        mRequiredText = getContext().getString(errorStringId);
    }

    @Override
    protected String validateText(String text) {
        // Whitespace-only text counts as missing, so "   " yields the message.
        if (Strings.isNullOrWhitespace(text)) {
            return mRequiredText;
        }
        return null;
    }
}
