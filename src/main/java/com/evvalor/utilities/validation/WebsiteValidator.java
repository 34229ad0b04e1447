/*
 * Accepts empty input or text matching the platform's web URL pattern, showing a resource error
 * while the user types.
 */
package com.evvalor.utilities.validation;

import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.evvalor.utilities.R;
import com.evvalor.utilities.Strings;

public class WebsiteValidator extends EditTextValidator {

    public WebsiteValidator(EditText editText, TextView errorView) {
        super(editText, errorView);
    }

    @Override
    protected String validateText(String website) {
        // matches() requires the whole text to be a URL, not just contain one.
        if (!Strings.isNullOrWhitespace(website) && !Patterns.WEB_URL.matcher(website).matches()) {
            return mEditText.getContext().getString(R.string.website_validation_error);
        }
        return null;
    }
}
