package com.evvalor.utilities.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvalor.utilities.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Validates the text of an EditText and shows the resulting error message in a separate error
 * view.
 * <p/>
 * Two listeners act separately. A TextWatcher validates as the text changes, being sure to
 * check whether an error is currently displayed (mErrorView.isShown()) when the validator only
 * validates on focus change. With {@link #FOCUS_CHANGE_ONLY} a focus and editor action listener
 * additionally validates when the field loses focus or an editor action occurs.
 */
public abstract class EditTextValidator {

    //region Helpers
    /**
     * Flags passed to the EditTextValidator to define special behavior.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidatorFlags {
    }

    /**
     * The default validator displays errors as you type. With this flag, validation happens when
     * the field loses focus or an editor action occurs; while typing, it only happens once an
     * error is already shown.
     */
    public static final int FOCUS_CHANGE_ONLY = 1;

    /**
     * Can be added to the validation field to skip validation when the field is not filled out.
     */
    public static final int SKIP_EMPTY = 1 << 1;

    //endregion

    protected final EditText mEditText;
    protected final TextView mErrorView;

    /**
     * See 'setErrorText(String)'.
     */
    protected int mHideVisibility = TextView.GONE;

    /**
     * Bit mask of ValidatorFlags. Flags combine with |, e.g. FOCUS_CHANGE_ONLY | SKIP_EMPTY = 3.
     */
    private final int mFlags;

    protected final ValidatingTextWatcher mTextWatcher;

    public EditTextValidator(EditText editText, TextView errorView) {
        this(editText, errorView, 0x00);
    }

    public EditTextValidator(EditText editText, TextView errorView, @ValidatorFlags int flags) {
        mEditText = editText;
        mErrorView = errorView;
        mFlags = flags;

        // the error view's initial hidden visibility is kept so it can be restored later; this
        // setup needs to be done before the validating text watcher
        if (errorView.getVisibility() != TextView.VISIBLE) {
            // If the view starts INVISIBLE, a cleared error makes it INVISIBLE again rather than
            // GONE. A view that starts VISIBLE falls back to GONE.
            mHideVisibility = errorView.getVisibility();
        }

        mTextWatcher = new ValidatingTextWatcher();
        editText.addTextChangedListener(mTextWatcher);

        // These setters hold one listener each, so any focus change or editor action listener
        // already set on the EditText is replaced.
        if (isSet(FOCUS_CHANGE_ONLY)) {
            FocusValidator validator = new FocusValidator();
            editText.setOnFocusChangeListener(validator);
            editText.setOnEditorActionListener(validator);
        }
    }

    /**
     * Single method for subclasses to implement. If the text isn't valid, and error message should
     * be returned. Otherwise, return null.
     */
    abstract protected String validateText(String text);

    /**
     * Will cause the validation to be displayed but this check can be disabled with the flag
     * 'SKIP_EMPTY'.
     *
     * @return True if the EditText is valid or contains no text for which to validate.
     */
    public boolean validateText() {
        // Empty or whitespace-only text returns here without calling setErrorText, so an error
        // already shown stays as it is.
        if (isSet(SKIP_EMPTY) && !isFieldFilledOut()) {
            return true;
        }

        // The subclass result decides both the shown message and the return value. Null means
        // valid.
        String message = validateText(mEditText.getEditableText().toString());
        setErrorText(message);
        return message == null;
    }

    /**
     * Will NOT result in the display of error text.
     *
     * @return True if the text is valid.
     */
    public boolean isValid() {
        // SKIP_EMPTY is not applied here, so empty text still goes through the subclass check.
        String message = validateText(mEditText.getEditableText().toString());
        return message == null;
    }

    /**
     * Should rarely need to be called, but an EditTextValidator can manually set its error text
     * here. A null argument causes the {@link #mErrorView} to be hidden.
     */
    public void setErrorText(String text) {
        /*
         * The visibility should not be assumed; the cached hidden visibility of the error view
         * is restored.
         */
        if (text != null) {
            mErrorView.setVisibility(View.VISIBLE);
            mErrorView.setText(text);
        } else {
            mErrorView.setVisibility(mHideVisibility);
        }
    }

    private boolean isSet(int flag) {
        // True only when every bit of flag is set. For example, with mFlags 3, isSet(1) gives 3 &
        // 1 = 1, so it is true.
        return (mFlags & flag) == flag;
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Doesn't matter what the validation is, will only determine whether or not the edit
     * text has been filled out.
     *
     * @return Whether there is text is the this instance's EditText.
     */
    public boolean isFieldFilledOut() {
        // Whitespace-only text counts as not filled out.
        return !Strings.isNullOrWhitespace(mEditText.getText().toString());
    }

    protected Context getContext() {
        return mEditText.getContext();
    }

    /**
     * Validates on every text change, unless the validator only validates on focus change; then
     * it validates on text changes only while an error message is shown, so that the message
     * goes away as soon as the text is corrected.
     *
     * @see EditTextValidator#isSet(int)
     */
    private class ValidatingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // isShown() is true only while the error view and all its ancestors are visible. With
            // FOCUS_CHANGE_ONLY, typing then revalidates just while an error is on screen, so the
            // error clears once the text is fixed.
            if (!isSet(FOCUS_CHANGE_ONLY) || mErrorView.isShown()) {
                validateText();
            }
        }
    }

    private class FocusValidator implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Losing focus validates and shows or hides the error.
                validateText();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Validate on any editor action other than IME_ACTION_NONE; the event is never
            // consumed.
            if (actionId != EditorInfo.IME_ACTION_NONE) {
                validateText();
            }

            return false;
        }
    }
}
