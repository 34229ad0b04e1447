/*
 * Base class that checks an EditText after every edit and shows or hides an error TextView.
 * Subclasses supply the rule by returning an error message, or null when the text is valid.
 * FormValidator calls validateText to check the fields on demand.
 */
package com.evvalor.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class EditTextValidator
{
    protected EditText mEditText;
    protected TextView mErrorView;
    EditTextValidator mValidator;

    public EditTextValidator(EditText editText, TextView errorView)
    {
        mEditText = editText;
        mErrorView = errorView;
        // mTextWatcher is a field initializer, so it has already been assigned when the
        // constructor body registers it.
        mEditText.addTextChangedListener(mTextWatcher);
    }

    public boolean validateText()
    {
        final String errorMessage = validateText(mEditText.getEditableText().toString());
        setErrorText(errorMessage);

        // Valid only when the subclass returned null; the error view has already been updated
        // either way.
        return errorMessage == null;
    }

    public void setErrorText(String errorMessage)
    {
        // A message shows the error view with that text; null hides it with GONE, so it takes no
        // space.
        if(errorMessage != null)
        {
            mErrorView.setVisibility(View.VISIBLE);
            mErrorView.setText(errorMessage);
        }
        else
            mErrorView.setVisibility(View.GONE);
    }

    /**
     * Return null for valid text, or the message to show.
     */
    protected abstract String validateText(final String editText);

    private TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            EditTextValidator.this.validateText();
        }
    };
}
