/*
 * Dialog that asks for one line of text and reports the result to the hosting activity if it
 * implements PromptStringListener; otherwise the buttons only dismiss it. onCreateDialog creates
 * the EditText that onStart and onClick then use. onStart focuses that field and brings up the
 * soft keyboard.
 */
package com.evvalor.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class PromptStringDialogFragment extends DialogFragment
                                        implements DialogInterface.OnClickListener
{
    public interface PromptStringListener
    {
        void onPromptStringTextEntered(String newName);

        void onPromptStringCancelled();
    }

    private EditText mEditText;

    /**
     * OK passes the current text, which may be empty, and Cancel reports cancellation. Closing the
     * dialog any other way calls neither listener method.
     */
    public void onClick(DialogInterface dlg, int whichButton)
    {
        switch(whichButton)
        {
        case Dialog.BUTTON_POSITIVE:
            if(getActivity() != null && getActivity() instanceof PromptStringListener)
                ((PromptStringListener) getActivity()).onPromptStringTextEntered(mEditText.getText().toString());
            break;

        case Dialog.BUTTON_NEGATIVE:
            if(getActivity() != null && getActivity() instanceof PromptStringListener)
                ((PromptStringListener) getActivity()).onPromptStringCancelled();
            break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mEditText.requestFocus();
        // Posting defers the keyboard request until the field is attached and laid out, when
        // showSoftInput can take effect.
        mEditText.post(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                mEditText.requestFocus();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Built here, before onStart runs, so mEditText is set by the time onStart and the button
        // callbacks use it.
        mEditText = new EditText(getActivity());

        // The fragment itself handles both buttons through onClick.
        return new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.title_enter_text)).setView(mEditText)
                                                     .setPositiveButton(getString(R.string.ok), this)
                                                     .setNegativeButton(getString(R.string.cancel), this)
                                                     .create();
    }
}
