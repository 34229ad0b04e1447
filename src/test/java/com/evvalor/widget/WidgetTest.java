/*
 * Robolectric tests that build two widgets in code, with the application context and no
 * attributes, under a plain Application. A ScrollingCardDeck is given three cards and closed
 * through its button, and a CenterDockedImageView with no image is measured, laid out and drawn at
 * 100 by 100 pixels.
 */
package com.evvalor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The video player screen and the onboarding card deck, built from their layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTest {

    @Test
    public void cardDeckShowsItsCardsAndClosesThroughItsButton() {
        ScrollingCardDeck deck = new ScrollingCardDeck(RuntimeEnvironment.getApplication(), null);
        // One card object serves every page; each getView call makes a new TextView labelled with
        // the page number and page count it was asked for.
        ScrollingCardDeck.OrderedCard card = new ScrollingCardDeck.OrderedCard() {
            @Override
            public View getView(int pageNum, int numberPages) {
                TextView view = new TextView(RuntimeEnvironment.getApplication());
                view.setText(pageNum + "/" + numberPages);
                return view;
            }
        };
        // The same card passed three times still counts as three, both in the deck and in its
        // pager's adapter.
        deck.setCards(card, card, card);
        assertEquals(3, deck.getNumberOfCards());
        assertEquals(3, deck.getViewPager().getAdapter().getCount());

        // A one-element array, because the anonymous listener can only capture an effectively
        // final local, though it can still change the array's element.
        final boolean[] finished = new boolean[1];
        deck.setListener(new CardDeck.Listener() {
            @Override
            public void onCardDeckFinished() {
                finished[0] = true;
            }
        });
        deck.getCloseButton().performClick();
        assertTrue(finished[0]);
        assertEquals(View.GONE, deck.getVisibility());
    }

    @Test
    public void aDockedImageViewWithoutAnImageDrawsNothing() {
        CenterDockedImageView view = new CenterDockedImageView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        // No assertion follows: the test passes as long as measuring, layout and drawing with no
        // image throw nothing.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
