/*
 * Checks an optional handle against an at-sign plus 1 to 15 letters, digits or underscores on
 * every text change, and writes a missing at-sign into the field.
 */
package com.evvalor.utilities.validation;

import android.widget.EditText;
import android.widget.TextView;

import com.evvalor.utilities.R;
import com.evvalor.utilities.Strings;

import java.util.regex.Pattern;

public class TwitterValidator extends EditTextValidator {

    private final String TWITTER_REGEX = "@([A-Za-z0-9_]{1,15})";

    public TwitterValidator(EditText editText, TextView errorView) {
        super(editText, errorView);
    }

    @Override
    protected String validateText(String twitterHandle) {
        if (Strings.isNullOrWhitespace(twitterHandle)) {
            return null;
        }
        // Writing the prefixed text back fires the text watcher, which validates again; that
        // nested pass sees the at-sign, so it does not recurse further.
        if (!twitterHandle.startsWith("@")) {
            twitterHandle = "@" + twitterHandle;
            mEditText.setText(twitterHandle);
            mEditText.setSelection(twitterHandle.length());
        }
        if (!Pattern.matches(TWITTER_REGEX, twitterHandle)) {
            return mEditText.getContext().getString(R.string.twitter_validation_error);
        }
        return null;
    }
}
