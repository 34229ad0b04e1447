/*
 * Collects EditTextValidators and checks them all together.
 */
package com.evvalor.utilities;

import java.util.ArrayList;
import java.util.List;

public class FormValidator
{
    private List<EditTextValidator> mEditTextValidators = new ArrayList<EditTextValidator>();

    public boolean validateForm()
    {
        return validateEditTexts();
    }

    public boolean validateEditTexts()
    {
        boolean isValid = true;

        // The loop doesn't stop at the first failure, so every field's error view is refreshed; an
        // empty list counts as valid.
        for(EditTextValidator validator : mEditTextValidators)
            if(!validator.validateText())
                isValid = false;

        return isValid;
    }

    public void addEditTextValidator(EditTextValidator editTextValidator)
    {
        mEditTextValidators.add(editTextValidator);
    }
}
