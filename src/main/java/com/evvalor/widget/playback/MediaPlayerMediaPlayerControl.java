/*
 * Adapts a MediaPlayer to the MediaPlayerControl interface so a controller can work it. Start,
 * pause, seek, position, duration, playing state and audio session pass straight through to the
 * player, while the buffer percentage comes from a listener the constructor installs and is cached
 * in a field. Pause and seeking in both directions are always reported as allowed.
 */
package com.evvalor.widget.playback;

import android.media.MediaPlayer;
import android.widget.MediaController.MediaPlayerControl;

/**
 * Lets a MediaController drive a plain MediaPlayer.
 */
public class MediaPlayerMediaPlayerControl implements MediaPlayerControl {
    private final MediaPlayer mMediaPlayer;
    private int mBufferPercentage;

    public MediaPlayerMediaPlayerControl(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        // Setting this listener replaces any buffering listener already on the player, and until
        // the first update arrives getBufferPercentage reports the field's default of 0.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercentage = percent;
            }
        });
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }
}
