/*
 * Plays the hosting activity's intent-data URI on a MediaPlayer that renders into a
 * ScaledTextureView, with a MediaController driving the player through a
 * MediaPlayerMediaPlayerControl wrapper. The player is created and prepared synchronously when the
 * surface texture becomes available, and it is released together with its Surface when the texture
 * is destroyed. A zoom button switches between FIT_CENTER and CENTER_CROP by scaling the texture
 * view, and the button is visible only while the controls are. onPause records the position and
 * the playing state, which survive recreation, so startPlayback can seek back and resume once the
 * next surface is ready.
 */
package com.evvalor.widget.playback;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.evvalor.utilities.Views;
import com.evvalor.utilities.XLog;
import com.evvalor.widget.MediaController;
import com.evvalor.widget.R;
import com.evvalor.widget.ScaledTextureView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TextureViewPlaybackFragment extends Fragment 
        implements MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener,
                    MediaController.OnControlsVisibleListener, View.OnClickListener {
    private MediaController mMediaController;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * Position to seek to before playing; 0 means play without seeking first.
     */
    private int mInitialSeek = 0;
    /**
     * Whether playback starts after the scale mode is applied on a new surface; it is taken from
     * isPlaying in onPause or from saved state.
     */
    private boolean mStartPlayback = true;
    private ScaledTextureView mTextureView;
    /**
     * setScaleMode accepts only FIT_CENTER and CENTER_CROP.
     */
    private ScaleType mScaleMode = ScaleType.CENTER_CROP;
    private ImageButton mZoomButton;
    private RelativeLayout mRootView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.texture_view_playback_fragment, container, false);
        mRootView = (RelativeLayout) Views.find(view, R.id.root);
        mTextureView = (ScaledTextureView) Views.find(view, R.id.textureView);
        mMediaController = (MediaController) Views.find(view, R.id.mediaController);
        mZoomButton = (ImageButton) Views.find(view, R.id.zoom);

        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(this);
        mRootView.setOnClickListener(this);
        mZoomButton.setOnClickListener(this);
        mMediaController.setOnControlsVisibleListener(this);
        if (savedInstanceState != null) {
            mInitialSeek = savedInstanceState.getInt("initialSeek", 0);
            mStartPlayback = savedInstanceState.getBoolean("startPlayback", true);
            mScaleMode = (ScaleType) savedInstanceState.getSerializable("scaleMode");
            XLog.d(this, "Restoring initialSeek: %d startPlayback: %s",
                    mInitialSeek, Boolean.toString(mStartPlayback));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("initialSeek", mInitialSeek);
        outState.putBoolean("startPlayback", mStartPlayback);
        outState.putSerializable("scaleMode", mScaleMode);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMediaPlayer != null) {
            // Captured only while a player exists; the next onSurfaceTextureAvailable uses these
            // values when it calls setScaleMode.
            mInitialSeek = mMediaPlayer.getCurrentPosition();
            mStartPlayback = mMediaPlayer.isPlaying();
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    private void setScaleMode(ScaleType scaleType) {
        setScaleMode(scaleType, false);
    }

    /**
     * Takes the larger ratio so the child covers the parent in both directions and the overflow is
     * cropped. For example, a parent of 1080x1920 and a child of 1080x608 give max(1.0, 3.158) =
     * 3.158.
     */
    private float getZoomScale(float parentWidth, float parentHeight, float childWidth, float childHeight){
        return Math.max(parentWidth/childWidth, parentHeight/childHeight);
    }

    private void startPlayback() {
        // Does nothing when there is no player, which is the case after a failed prepare or after
        // the texture is destroyed.
        if (mMediaPlayer == null) {
            return;
        }
        // With a saved position, play waits until the seek completes so that playback starts
        // there. Playing through the controller keeps its UI in step with the player.
        if (mInitialSeek != 0) {
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mMediaController.play();
                    mMediaController.hide();
                }
            });
            mMediaPlayer.seekTo(mInitialSeek);
        } else {
            mMediaController.play();
            mMediaController.hide();
        }
    }

    private void setScaleMode(ScaleType scaleType, final boolean startPlayback) {
        mScaleMode = scaleType;
        // FIT_CENTER resets the scale to 1. CENTER_CROP reads the views' current sizes, so it
        // gives a meaningful scale only after both views have been laid out.
        if (scaleType == ScaleType.FIT_CENTER) {
            mTextureView.setScaleX(1f);
            mTextureView.setScaleY(1f);
            mZoomButton.setImageResource(R.drawable.ic_action_full_screen);
        } else {
            if (scaleType == ScaleType.CENTER_CROP) {

                float scale = getZoomScale(mRootView.getWidth(), mRootView.getHeight(),
                        mTextureView.getWidth(), mTextureView.getHeight());
                mTextureView.setScaleX(scale);
                mTextureView.setScaleY(scale);
                mZoomButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            } else {
                // Any other type throws, after mScaleMode has already been assigned.
                throw new IllegalArgumentException("Poop");
            }
        }

        if (startPlayback) {
            // Posted to the controller's message queue, so startPlayback runs after this call
            // returns and after any work already queued.
            mMediaController.post(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textureView || view.getId() == R.id.root) {
            if (mMediaController != null) {
                // A tap shows the controls for 1000 ms, and the zoom button follows through
                // onControlsVisibleChanged.
                mMediaController.show((int) TimeUnit.SECONDS.toMillis(1));
            }
        } else if (view.getId() == R.id.zoom) {
            onClickZoom(view);
        }
    }

    public void onClickZoom(View v)
    {
        // Toggling through the one-argument overload never starts playback.
        if (mScaleMode == ScaleType.FIT_CENTER) {
            setScaleMode(ScaleType.CENTER_CROP);
        } else if (mScaleMode == ScaleType.CENTER_CROP) {
            setScaleMode(ScaleType.FIT_CENTER);
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            mMediaPlayer = new MediaPlayer();
            // The source is the hosting activity's intent data, not a fragment argument.
            mMediaPlayer.setDataSource(getActivity(), getActivity().getIntent().getData());
            mSurface = new Surface(surfaceTexture);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepare is synchronous and blocks the calling thread until the source is ready; a
            // failure raises the IOException handled below.
            mMediaPlayer.prepare();
            mTextureView.setScale(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            // Scaling is posted to the texture view's queue with the saved mode and play flag, so
            // playback starts only if mStartPlayback is true.
            mTextureView.post(new Runnable() {
                @Override
                public void run() {
                    setScaleMode(mScaleMode, mStartPlayback);
                }
            });
            mMediaPlayer.setOnCompletionListener(this);
            mMediaController.setMediaPlayer(new MediaPlayerMediaPlayerControl(mMediaPlayer));
        } catch (IOException e) {
            // On failure, the partly built player is released, the error text is shown, the
            // controller is hidden, and taps on the root no longer show it.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            getView().findViewById(R.id.errorText).setVisibility(View.VISIBLE);
            mMediaController.hide();
            mTextureView.setVisibility(View.GONE);
            mRootView.setOnClickListener(null);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player and surface are released and set to null, so onPause and startPlayback skip
        // them. Returning true lets the TextureView release the SurfaceTexture.
        mMediaController.release();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mMediaController != null) {
            mMediaController.show();
        }
    }

    @Override
    public void onControlsVisibleChanged(boolean isVisible) {
        // INVISIBLE keeps the button's layout space while it is hidden.
        mZoomButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

}
