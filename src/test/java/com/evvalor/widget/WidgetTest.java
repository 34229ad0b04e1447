package com.evvalor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.evvalor.widget.playback.FullScreenVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The video player screen and the onboarding card deck, built from their layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTest {

    @Test
    public void fullScreenPlayerShowsTheVideoOnceItIsPrepared() {
        Uri video = Uri.parse("file:///sdcard/Movies/clip.mp4");
        FullScreenVideoActivity activity = Robolectric.buildActivity(FullScreenVideoActivity.class,
                FullScreenVideoActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), video, false))
                .setup().get();

        ExtendedVideoView videoView = activity.findViewById(R.id.videoView);
        assertFalse(videoView.isPrepared());
        assertEquals(video.toString(), Shadows.shadowOf(videoView).getVideoURIString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        Shadows.shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());

        assertTrue(videoView.isPrepared());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.replay_button_explore).getVisibility());
        assertTrue(activity.findViewById(R.id.playbackController).isShown());

        // Another video is not prepared until the player says so.
        videoView.setVideoURI(Uri.parse("file:///sdcard/Movies/other.mp4"));
        assertFalse(videoView.isPrepared());
    }

    @Test
    public void cardDeckShowsItsCardsAndClosesThroughItsButton() {
        ScrollingCardDeck deck = new ScrollingCardDeck(RuntimeEnvironment.getApplication(), null);
        ScrollingCardDeck.OrderedCard card = new ScrollingCardDeck.OrderedCard() {
            @Override
            public View getView(int pageNum, int numberPages) {
                TextView view = new TextView(RuntimeEnvironment.getApplication());
                view.setText(pageNum + "/" + numberPages);
                return view;
            }
        };
        deck.setCards(card, card, card);
        assertEquals(3, deck.getNumberOfCards());
        assertEquals(3, deck.getViewPager().getAdapter().getCount());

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
}
