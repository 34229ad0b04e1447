/*
 * On each finger lift, the touch point is turned into a character offset in the text. The URL of
 * the first URLSpan covering that character goes to the listener, and then LinkMovementMethod
 * handles the same event as it always does.
 */
package com.evvalor.utilities;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that also tells its listener which link was tapped. The link still opens.
 */
public class ListenableLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickedListener {
        void onLinkClicked(String link);
    }

    private final OnLinkClickedListener mListener;

    public ListenableLinkMovementMethod(OnLinkClickedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The same hit test as LinkMovementMethod's: the character under the touch.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Passing the offset as both start and end returns the spans that cover that one
            // character; when several do, only the first is reported.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                // The listener runs before super handles the event, so it is called before the
                // link is opened.
                mListener.onLinkClicked(links[0].getURL());
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
