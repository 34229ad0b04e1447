package com.evvalor.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that knows whether its current video has been prepared. The listener given to
 * setOnPreparedListener is still called.
 */
public class ExtendedVideoView extends VideoView {
    private boolean mPrepared;

    public ExtendedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public void setVideoURI(Uri uri) {
        // A new video is not prepared until the player says so.
        mPrepared = false;
        super.setVideoURI(uri);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }
}
