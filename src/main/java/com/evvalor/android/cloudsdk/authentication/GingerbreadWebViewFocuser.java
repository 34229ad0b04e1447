package com.evvalor.android.cloudsdk.authentication;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gingerbread web views do not take focus when touched, so their text fields never get the
 * keyboard. This listener gives the touched view focus and lets the touch go on as usual.
 */
public class GingerbreadWebViewFocuser implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !view.hasFocus())
        {
            view.requestFocus();
        }
        return false;
    }
}
