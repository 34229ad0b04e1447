package com.evvalor.utilities.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to simplify validation in forms (for now).  Validation checkers can be added, and then
 * validateForm can be called to validate all the fields in the form at once.
 */
public class FormValidator {

    private List<EditTextValidator> mEditTextValidators = new ArrayList<>();

    public boolean validateForm() {
        return validateEditTexts();
    }

    public boolean validateEditTexts() {
        boolean result = true;
        // There is no early exit, so every field shows its own error, not only the first invalid
        // one. An empty list returns true.
        for (EditTextValidator validator : mEditTextValidators) {
            if (!validator.validateText()) {
                result = false;
            }
        }
        return result;
    }

    public boolean isFormFilledOut() {
        boolean result = true;
        // Stops at the first empty field. An empty list returns true.
        for (EditTextValidator validator : mEditTextValidators) {
            if (!validator.isFieldFilledOut()) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void addEditTextValidator(EditTextValidator editTextValidator) {
        mEditTextValidators.add(editTextValidator);
    }
}
