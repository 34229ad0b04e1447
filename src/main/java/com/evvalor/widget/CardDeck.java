/*
 * A flipper of cards that advances one card per touch-down and, on a touch at the last card, hides
 * itself and notifies the listener.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CardDeck extends LegacyViewFlipper implements View.OnTouchListener {
    private Listener mListener;

    public interface Listener {
        public void onCardDeckFinished();
    }

    public CardDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // With 3 children, touches on cards 0 and 1 advance; a touch on card 2 closes the
            // deck.
            if(getDisplayedChild() >= getChildCount() - 1) {
                close();
            } else {
                showNext();
            }
        }
        // Returning true consumes every touch event, including moves and ups.
        return true;
    }

    public void close() {
        setVisibility(View.GONE);

        if(mListener != null) {
            mListener.onCardDeckFinished();
        }
    }
}
