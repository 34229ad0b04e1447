/*
 * Runs a full-screen camera screen that takes photos, records videos that can be paused, and keeps
 * a quick share list of recent captures, shown as a thumbnail button with a red count badge. The
 * preview surface's callbacks and onResume open the camera, and onPause releases it. initCamera
 * always closes the previous camera and recorder before opening again, so changes of capture mode,
 * camera and rotation all go through it. A new photo or video goes into the MediaStore through
 * insertIntoGallery and then into mRecentCaptures through addRecentCapture. Each change to that
 * list is saved to program preferences as comma-separated tokens, which restoreQuickShare reads
 * back on resume. The quick share views, thumbnail, paint and selection keeper are static fields,
 * so the static drawing helpers can use them and they outlive each activity instance.
 */
package com.evvalor.apps.fuse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jwetherell.quick_response_code.camera.CameraManager;
import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.onboarding.OnboardingDialogFragment;
import com.evvalor.apps.fuse.onboarding.OnboardingDialogFragmentCamera;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.video.LimitedPausableMediaRecorder;
import com.evvalor.apps.fuse.video.OnVideoSplitCompleteHandler;
import com.evvalor.apps.fuse.video.PausableMediaRecorder;
import com.evvalor.apps.fuse.video.PauseSegmentDatabase;
import com.evvalor.apps.fuse.video.RecordingSegment;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.utilities.MediaHelpers;
import com.evvalor.utilities.ScreenLock;
import com.evvalor.utilities.Storage;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.widget.ScaledSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Acts as the preview surface's callback, so surfaceCreated can open the camera. It also handles
 * the video splitter's completion, inserting each finished split file into the gallery.
 */
public class CameraActivity extends FragmentActivity implements SurfaceHolder.Callback, OnVideoSplitCompleteHandler {

    /**
     * Inset in pixels between the quick share button's edge and the thumbnail drawn inside it.
     */
    static final int BORDER = 4;
    /**
     * Radius of the count badge circle in dp. onCreate multiplies it by the display density, so at
     * density 2.0 the radius is 24 px and the badge bitmap is 48 by 48.
     */
    static final int COUNT_RADIUS_IN_DP = 12;
    private static final String TAG = "CameraActivity";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String CURRENT_COLLECTION = "CURRENT_COLLECTION";
    private static final String CURRENT_MODE = "CURRENT_MODE";
    /**
     * Cancel asks for confirmation only when a recording is at least 20000 ms long; a shorter
     * recording over one second is discarded at once.
     */
    private static final int DISCARD_THRESHOLD = 20 * 1000;
    private static final String CURRENT_CAMERA_ID = "CURRENT_CAMERA_ID";
    private static final String CURRENT_TORCH = "CURRENT_TORCH";
    /**
     * Capture modes. The same values also pick the directory and file name pattern in getDir and
     * getFilename, and the table in insertIntoGallery.
     */
    private static final int MODE_CAMERA_IMAGE = 1;
    private static final int MODE_CAMERA_VIDEO = 2;
    /**
     * HD recordings are capped at this many milliseconds by LimitedPausableMediaRecorder. Integer
     * division gives 900500 / 60000 = 15, the minute count shown in the HD warning dialog.
     */
    private static final long MAX_HD_RECORDING_LENGTH_IN_MILLI = 900500;
    private static final long MAX_HD_LENGTH_IN_MINUTES = MAX_HD_RECORDING_LENGTH_IN_MILLI / 60000;
    /**
     * Passed together as a Storage.StatusEntry when each recording starts; the checker reports
     * through mStorageSpaceListener, which stops the recording.
     */
    private static final long STOP_VIDEO_MB = 20;
    private static final int STOP_VIDEO_STATUS = 1;
    /**
     * Type prefixes of quick share tokens. Image id 42 is saved as "I42", video id 7 as "V7", and
     * a video still being split as "S" followed by its final file path;
     * getGalleryItemFromQuickshareToken switches on this first character.
     */
    private static final char QUICK_SEND_PERSIST_VIDEO = 'V';
    private static final char QUICK_SEND_PERSIST_IMAGE = 'I';
    private static final char QUICK_SEND_PERSIST_SPLIT_VIDEO = 'S';
    /**
     * Last completed capture thumbnail, drawn into the quick share button by
     * updateQuickShareCount.
     */
    private static Bitmap mLastThumb;
    private static ImageView mCircleView;
    /**
     * Pixel size of the quick share ImageView, measured once in onWindowFocusChanged. While either
     * value is 0, drawQuickStartButton hides the button.
     */
    private static Integer imgviewWidth = 0;
    private static Integer imgviewHeight = 0;
    private static RelativeLayout mQuickShareLayout;
    private static TextView mQuickShareCount;
    /**
     * Selected recent captures. onCreate restores them from saved state, and onResume rebuilds
     * them from preferences.
     */
    private static GallerySelectionKeeper mRecentCaptures;
    private static int mQuickShareCircleRadius;
    private static Bitmap mBmpArrowGlyph;
    private static ImageView mThumb;
    private static Paint mPaint;
    private View mCameraLayout;
    private View mRecordingLayout;
    private View mTimerLayout;
    private View mLibraryLayout;
    private View mCancelLayout;
    private View mPauseLayout;
    private ImageView mPauseTopImage;
    private View mResumeLayout;
    private View mDoneLayout;
    private ToggleButton mHDToggle;
    private ToggleButton mTorchToggle;
    /**
     * Created lazily by getCameraManager and set back to null by release, so the first
     * getCameraManager after a release builds a new manager with no camera open.
     */
    private CameraManager mCameraManager = null;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to decide between opening
     * the camera at once and waiting for the callback.
     */
    private boolean mHasSurface = false;
    /**
     * Starts in image mode. setCaptureMode acts only on a change, so the image-mode UI is not
     * reapplied at startup.
     */
    private int mCameraMode = MODE_CAMERA_IMAGE;
    /**
     * Set only after the recorder has started, and cleared in stopRecording. While it is true,
     * rotation does not reopen the camera and mode toggling is ignored.
     */
    private boolean mIsRecording = false;
    /**
     * Non-null only from prepareVideoRecorder until releaseMediaRecorder.
     */
    private PausableMediaRecorder mMediaRecorder;
    private String mLastFilename;
    private TextView mTimerText;
    private boolean mTorchOn = false;
    /**
     * Set by the items-sent broadcast; onResume then clears the quick share selection through
     * handleItemsSent.
     */
    private boolean mHandleItemsSent = false;
    private CameraSelector mCameraSelector = null;
    /**
     * Switches to image mode before shooting. Leaving video mode reopens the camera with picture
     * sizes, then takeCapture takes the picture.
     */
    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setCaptureMode(MODE_CAMERA_IMAGE);
            takeCapture();
        }

    };
    private OrientationEventListener mOrientationListener;
    /**
     * Keeps pictures from overlapping. initCamera sets it only when a camera opened, takeCapture
     * clears it before takePicture, and HandlePictureStorage.onPostExecute sets it again.
     */
    private boolean mTakePictureClickable = false;
    private SurfaceView mSurfaceView;
    long mStartRecordingTime;
    /**
     * Main-thread handler that runs mUpdateTimeTask.
     */
    Handler mTimer = new Handler();
    /**
     * Receives the first selected capture's thumbnail from the ThumbnailLoader started in
     * onResume, and redraws the button with it.
     */
    private ThumbnailLoadedListener mThumbnailLoadedListener = new ThumbnailLoadedListener() {
        @Override
        public void thumbnailLoaded(Bitmap thumbnail) {
            updateQuickShareThumbnail(thumbnail);
        }
    };
    private ScreenLock mScreenLock;
    /**
     * Refreshes the timer label from the recorder's own duration every 200 ms, so paused time is
     * not counted by this label. It stops rescheduling once mMediaRecorder is null, and
     * stopRecording also removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            if (mMediaRecorder != null) {
                updateTimerLabel(mMediaRecorder.getDuration());
                mTimer.postDelayed(this, 200);
            }
        }
    };
    /**
     * Called by the StorageChecker started in startRecording. The recording is stopped, and it is
     * discarded only if it is under 1000 ms; then a dialog explains why recording ended.
     */
    private Storage.StorageListener mStorageSpaceListener = new Storage.StorageListener() {

        @Override
        public void onStorageStatusChange(int status, long availableSpace) {

            Log.e(TAG, "Device is out of space, stopping video");

            boolean discard = mMediaRecorder.getDuration() < 1000;
            stopRecording(discard);
            DialogFragment dialogFragment = new OutOfSpaceDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "out_of_space_warning");
        }
    };
    private Storage.StorageChecker mStorageSpaceChecker;
    /**
     * Only sets a flag. The selection is cleared later, in onResume, so the broadcast can arrive
     * while this activity is in the background.
     */
    private BroadcastReceiver mRelayItemsSentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandleItemsSent = true;
        }
    };
    /**
     * Tapping the thumbnail opens annotation with the current selection, and waits for a result in
     * onActivityResult.
     */
    private View.OnClickListener mQuickSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRecentCapturesToAnnotation();
        }
    };
    /**
     * Opening the library first clears the selection and redraws the button, which hides it
     * because the count is now zero.
     */
    private View.OnClickListener mLibraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRecentCaptures.clearSelection();
            updateQuickShareCount();
            Intent gallery = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivity(gallery);
        }
    };
    private View mVideoLayout;
    /**
     * Switches to video mode, reopening the camera with video sizes, then takeCapture starts
     * recording.
     */
    private View.OnClickListener mVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCaptureMode(MODE_CAMERA_VIDEO);
            takeCapture();
        }
    };
    /**
     * Cancel while recording depends on the length so far. At 20000 ms or more the recording is
     * paused and the user is asked. Over 1000 ms but under 20000 ms it is discarded at once, and
     * at 1000 ms or less the tap does nothing. So 5000 ms is discarded and 25000 ms pauses and
     * asks.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsRecording && mMediaRecorder != null) {
                long durationInMilliseconds;
                try {
                    // If reading the duration throws NullPointerException, the tap is ignored.
                    durationInMilliseconds = mMediaRecorder.getDuration();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }

                if (durationInMilliseconds >= DISCARD_THRESHOLD) {
                    // Pausing first keeps the recording from growing while the dialog is open.
                    // Choosing No leaves it paused, with the resume button showing.
                    applyPause();
                    confirmCancel();
                } else if (durationInMilliseconds > 1000) {
                    stopRecording(true);
                }


            }


        }

        // Yes discards the whole recording; No does nothing.
        private void confirmCancel() {
            new AlertDialog.Builder(CameraActivity.this).setMessage(R.string.confirm_cancel_body)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopRecording(true);
                                }
                            })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    };
    private View mPhotoLayout;
    /**
     * Serves both the pause and the resume buttons, because togglePause chooses by the recorder's
     * state.
     */
    private View.OnClickListener mPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePause();
        }
    };
    /**
     * Done goes through takeCapture, which in video mode keeps and stops a recording longer than
     * one second.
     */
    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takeCapture();
        }
    };
    private View mCameraToggle;

    /**
     * Logs the camera view opening and starts an analytics session, which onStop ends.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent(Events.Capture.CAMERA_VIEW_OPENED);
        Events.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Events.stopSession(this);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first

        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // Static paint, reused by drawQuickStartButton for the badge circle.
        mPaint = new Paint();

        setContentView(R.layout.camera);

        mCameraLayout = findViewById(R.id.camera_layout);
        mRecordingLayout = findViewById(R.id.recording_layout);
        mLibraryLayout = findViewById(R.id.library_layout);
        mVideoLayout = findViewById(R.id.video_layout);
        mPhotoLayout = findViewById(R.id.photo_layout);
        mCancelLayout = findViewById(R.id.cancel_layout);
        mPauseLayout = findViewById(R.id.pause_layout);
        mResumeLayout = findViewById(R.id.resume_layout);
        mDoneLayout = findViewById(R.id.done_layout);
        mTimerLayout = findViewById(R.id.timer_layout);

        mThumb = (ImageView) findViewById(R.id.imageview_quicklaunch);
        mQuickShareLayout = (RelativeLayout) findViewById(R.id.quick_share_frame);
        mQuickShareCount = (TextView) findViewById(R.id.quick_share_count);
        mLibraryLayout.setOnClickListener(mLibraryClickListener);

        mVideoLayout.setOnClickListener(mVideoClickListener);

        mPhotoLayout.setOnClickListener(mPhotoClickListener);
        mCancelLayout.setOnClickListener(mCancelClickListener);
        mPauseLayout.setOnClickListener(mPauseClickListener);
        mResumeLayout.setOnClickListener(mPauseClickListener);
        mDoneLayout.setOnClickListener(mDoneClickListener);

        // Tapping the quick share thumbnail sends the selection to annotation.
        mThumb.setOnClickListener(mQuickSendListener);

        // Torch toggle:
        mTorchToggle = (ToggleButton) findViewById(R.id.torch_toggle);
        mTorchToggle.setOnCheckedChangeListener(new OnTorchToggleListener());


        // HD toggle
        ProgramPreferences programPreferences = ((FuseApplication) getApplicationContext()).getPrefs();
        mHDToggle = (ToggleButton) findViewById(R.id.hd_toggle);
        mHDToggle.setChecked(programPreferences.mHDVideoOn);
        mHDToggle.setOnCheckedChangeListener(new OnHDToggleListener());

        mPauseTopImage = (ImageView) findViewById(R.id.top_pause_image);
        mPauseTopImage.setImageResource(R.drawable.top_record_glyph);
        mTimerText = (TextView) findViewById(R.id.record_timer);


        mCameraToggle = findViewById(R.id.camera_toggle);

        // Starts with no flags. Recording adds an orientation lock and keep-awake, and video mode
        // may add a landscape lock.
        mScreenLock = new ScreenLock(this, 0);

        // Arrow glyph and badge radius are computed once here and used by the static drawing
        // helper.
        mBmpArrowGlyph = BitmapFactory.decodeResource(getResources(),R.drawable.quicksend_arrow);
        float density = getResources().getDisplayMetrics().density;
        mQuickShareCircleRadius = (int) (COUNT_RADIUS_IN_DP * density);
        mCircleView = (ImageView) findViewById(R.id.quick_share_circle);


        // The camera switch is shown only on devices with both a front and a back camera.
        mCameraSelector = new CameraSelector();
        findViewById(R.id.camera_toggle).setVisibility(
                mCameraSelector.hasFrontAndBackCamera() ? View.VISIBLE : View.INVISIBLE);

        // While onCreate runs, mSurfaceView is still null, so any camera reopen from
        // setCaptureMode does nothing here. The camera opens later from onResume or
        // surfaceCreated, using the restored mode, camera and torch state.
        if (savedInstanceState != null) {
            setCaptureMode(savedInstanceState.getInt(CURRENT_MODE, MODE_CAMERA_IMAGE));
            setCameraID(savedInstanceState.getInt(CURRENT_CAMERA_ID, mCameraSelector.idFirstBackFacing));
            setTorch(savedInstanceState.getBoolean(CURRENT_TORCH, false));
        }

        // Takes the keeper from saved state when present, otherwise a new GallerySelectionKeeper.
        mRecentCaptures = Bundles.getParcelable(savedInstanceState, CURRENT_COLLECTION, new GallerySelectionKeeper());
        // Reopens the camera whenever the display rotation changes, so preview orientation and
        // scaling follow the device. lastOrientation starts at -1, so the first callback with an
        // open camera always reinitialises.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            int lastOrientation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                // getCameraManager creates a manager if none exists; the camera is null until a
                // driver is opened.
                android.hardware.Camera camera = getCameraManager().getCamera();
                // Not mid-recording, when re-initialising would release the recorder.
                if (camera != null && !mIsRecording) {
                    final int thisOrientation = getWindowManager().getDefaultDisplay().getRotation();
                    if (thisOrientation != lastOrientation) {
                        lastOrientation = thisOrientation;
                        initCameraForCurrentSurfaceAndCamera();
                    }

                }

            }

        };

        // Registered here and unregistered in onDestroy, so broadcasts still reach this activity
        // while it is paused; they only set mHandleItemsSent.
        LocalBroadcastManager.getInstance(getApplicationContext())
                             .registerReceiver(mRelayItemsSentBroadcastReceiver, new IntentFilter("RELAY_ITEMS_SENT"));

        // The onboarding dialog is shown until the setting records it was seen. The tag check
        // avoids a second copy when the activity is recreated with the fragment restored.
        boolean hasntSeenOnboarding = !FuseApplication.getSetting(this, "CAMERA_HAS_SEEN_ONBOARDING");
        boolean onboardingFragmentMissing = getSupportFragmentManager().findFragmentByTag("onboarding") == null;
        if(hasntSeenOnboarding && onboardingFragmentMissing) {
            OnboardingDialogFragment onboarding = new OnboardingDialogFragmentCamera();
            onboarding.show(getSupportFragmentManager(), "onboarding");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from annotation means the items were sent, so the selection is cleared.
        if (resultCode == Activity.RESULT_OK) {
            handleItemsSent();
            // Activity.RESULT_CANCELED will sometimes have GALLERY_ITEMS as an extra, this comes from the Gallery.
        } else if (resultCode == Activity.RESULT_CANCELED && data != null && data.hasExtra("GALLERY_ITEMS")) {
            mRecentCaptures.clearSelection();
            ArrayList<GalleryItem> items = data.getParcelableArrayListExtra("GALLERY_ITEMS");
            for (GalleryItem item : items) {
                // Each addRecentCapture also saves the list; the save after the loop covers an
                // empty item list.
                addRecentCapture(item);
            }
            persistQuickShare();
            updateQuickShareCount();
        }
    }

    /**
     * Clears the selection, saves the now empty list, hides the badge, and resets the pending
     * flag.
     */
    private void handleItemsSent() {
        mRecentCaptures.clearSelection();
        persistQuickShare();
        updateQuickShareCount();
        mHandleItemsSent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRelayItemsSentBroadcastReceiver);
    }

    private void sendRecentCapturesToAnnotation() {
        Intent annotationActivity = AnnotationActivity.getLaunchIntent(getApplicationContext(), mRecentCaptures.getSelectedItems());
        // Request code 0; onActivityResult acts on the result code and extras only.
        startActivityForResult(annotationActivity, 0);
    }

    /**
     * Only draws debug information, and only when that setting is on; the camera itself is opened
     * in surfaceCreated or onResume.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (FuseApplication.getSetting(this, "SHOW_RECORDER_DEBUG_INFO")) {
            if (mCameraSelector != null && mCameraManager != null) {
                CameraSurfaceHelper.debugDraw(this, mCameraManager.getCamera(), mCameraSelector);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a second surfaceCreated from reopening an already initialised camera.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder, mCameraSelector.getCameraId());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Does not release the camera; onPause does that.
        mHasSurface = false;
    }

    public CameraManager getCameraManager() {
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(this);
        }

        return mCameraManager;
    }

    /**
     * Enables rotation tracking, opens the camera or waits for the surface, and rebuilds the quick
     * share list from preferences. It then loads the first item's thumbnail on a pool thread,
     * registers the video content observer, and handles an items-sent broadcast received while
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }

        // If the surface still exists, the camera opens now; otherwise adding the callback makes
        // surfaceCreated open it.
        mSurfaceView = (SurfaceView) findViewById(R.id.previewSurface);
        if (mHasSurface) {
            initCameraForCurrentSurfaceAndCamera();
        } else {
            mSurfaceView.getHolder().addCallback(this);
            // Camera preview needs the push-buffer surface type on older Android versions, and
            // newer versions ignore it.
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // The list saved in preferences replaces whatever selection onCreate restored from the
        // bundle.
        restoreQuickShare();
        if (!mRecentCaptures.getSelectedItems().isEmpty()) {
            AsyncTaskPool.runTaskOnPool(AsyncTaskPool.THUMBNAIL_THREAD_POOL, new ThumbnailLoader(mRecentCaptures.getSelectedItems().get(0), CameraActivity.this, mThumbnailLoadedListener));
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // The observer gets a main-looper handler, so its callbacks run on the UI thread, where
        // the badge can be updated.
        VideoContentObserver.VideoContentObserverListener observerListener = new VideoContentObserver.VideoContentObserverListener() {
            @Override
            public void galleryItemToHandle(GalleryItem item) {
                addRecentCapture(item);
                updateQuickShareCount();
            }
        };

        mVideoObserver = new VideoContentObserver(handler, this, observerListener);
        // Videos still being split are handed to the observer so it can recognise their final file
        // when it appears.
        for (GalleryItem item : mRecentCaptures.getSelectedItems()) {
            if (item instanceof SplittingProgressGalleryItem) {
                mVideoObserver.addSplittingProgressItemToWatchFor((SplittingProgressGalleryItem) item);
            }
        }
        // Unregistered and set to null in onPause.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoObserver);
        if (mHandleItemsSent) {
            handleItemsSent();
        }

    }

    /**
     * Probes a throwaway MediaRecorder. If setting a 90-degree orientation hint throws, video mode
     * locks the screen to landscape. The recorder is released in finally whether or not the hint
     * works.
     */
    private void lockForLandscapeVideoIfNecessary(ScreenLock lock) {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setOrientationHint(90); // Try to record portrait.
        } catch (Exception e) {
            XLog.e(this, e, "Orientation hint not supported");
            lock.addFlags(ScreenLock.FLAG_LOCK_LANDSCAPE);
        } finally {
            r.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording over one second is kept, and a shorter one is discarded, before the camera
        // is released.
        stopRecording(false);
        release();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        // The surface callback is removed only when no surface exists. With a live surface,
        // onResume reopens the camera directly instead.
        if (!mHasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.previewSurface);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        persistQuickShare();
        getContentResolver().unregisterContentObserver(mVideoObserver);
        mVideoObserver = null;
    }

    /**
     * Builds a comma-separated token list, so image 42 followed by video 7 gives "I42,V7". Items
     * of other types are skipped, and because the comma is added only after existing text, a
     * skipped item leaves no empty field.
     */
    private void persistQuickShare() {
        // Each selected item is stored as a type prefix followed by its id (or split file path),
        // separated by commas.
        StringBuilder PersistLocalQuickSend = new StringBuilder();

        if (mRecentCaptures.getSelectedItems().size() > 0) {
            for (GalleryItem galleryItem : mRecentCaptures.getSelectedItems()) {

                if (PersistLocalQuickSend.length() > 0) {
                    PersistLocalQuickSend.append(",");
                }

                if (galleryItem instanceof VideoGalleryItem) {
                    PersistLocalQuickSend.append(QUICK_SEND_PERSIST_VIDEO + Long.toString(galleryItem.id));
                } else if (galleryItem instanceof ImageGalleryItem) {
                    PersistLocalQuickSend.append(QUICK_SEND_PERSIST_IMAGE + Long.toString(galleryItem.id));
                } else if (galleryItem instanceof SplittingProgressGalleryItem) {
                     PersistLocalQuickSend.append(QUICK_SEND_PERSIST_SPLIT_VIDEO + ((SplittingProgressGalleryItem)galleryItem).splitFinalFile);
                }

            }
        }

        // Written even when the list is empty, so an empty selection overwrites any earlier list.
        ProgramPreferences programPreferences = ((FuseApplication) getApplicationContext()).getPrefs();
        programPreferences.mQuickShare = PersistLocalQuickSend.toString();
        programPreferences.savePreferences();


    }

    private void restoreQuickShare() {
        // Only tokens that still resolve to media are added back; the rest are dropped.
        mRecentCaptures.clearSelection();

        ProgramPreferences programPreferences = ((FuseApplication) getApplicationContext()).getPrefs();
        StringTokenizer tokens = new StringTokenizer(programPreferences.mQuickShare, ",");

        while (tokens.hasMoreTokens()) {
            String currentToken = tokens.nextToken();
            GalleryItem nextItem = getGalleryItemFromQuickshareToken(currentToken);
            if (nextItem != null) {
                mRecentCaptures.addItem(nextItem);
            }
        }
    }

    /**
     * Use the QuickshareTokens schema to resolve a token into its matching gallery items.
     * @param persistToken QuickshareToken to resolve.
     * @return Resolved gallery item or null.
     */
    private GalleryItem getGalleryItemFromQuickshareToken(String persistToken) {

        // Image and video tokens are looked up by MediaStore _ID, so "V7" queries video row 7. A
        // split token is first matched, ignoring case, against the splitter's items in progress,
        // and only if none match is the video table searched by file path. An unknown prefix
        // leaves the cursor null, and the method returns null.
        Cursor localCursor = null;
        // Newest matching rows come back first.
        String sortOrder = Images.Media.DATE_ADDED + " DESC";
        String[] param_values = new String[1];
        char quickshareTokenType = persistToken.charAt(0);
        switch (quickshareTokenType){
            case QUICK_SEND_PERSIST_IMAGE:
                String selection = Images.Media._ID + "=?";
                param_values[0] =  persistToken.substring(1);
                localCursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, ImageGalleryItem.getCursorProjection(), selection, param_values, sortOrder);
                break;

            case QUICK_SEND_PERSIST_VIDEO:
                String selectionVideo = Video.Media._ID + "=?";
                param_values[0] =  persistToken.substring(1);
                localCursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), selectionVideo, param_values, sortOrder);
                break;

            case  QUICK_SEND_PERSIST_SPLIT_VIDEO:

                 ArrayList<GalleryItem> splitCaptures = getSplittingCaptures();
                for (int i = 0 ; i < splitCaptures.size() ; i++) {
                    if (splitCaptures.get(i) instanceof SplittingProgressGalleryItem) {
                        SplittingProgressGalleryItem progItem = (SplittingProgressGalleryItem)splitCaptures.get(i);
                        if (progItem.splitFinalFile.compareToIgnoreCase(persistToken.substring(1)) == 0) {
                            return splitCaptures.get(i);
                        }
                    }
                }
                // If nothing found in the Split Queue, reconstitute from the database and punch out
                selection = Video.Media.DATA + " LIKE (?)";
                // The path from the token is used as the LIKE pattern as it stands, with no
                // wildcards added.
                param_values[0] =  persistToken.substring(1);
                localCursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), selection, param_values, sortOrder);
                break;
        }

        GalleryItem galleryItem = null;

        // Only the first row is used, which is the newest by DATE_ADDED.
        if (localCursor != null && localCursor.moveToFirst()) {
            galleryItem = GalleryItemFactory.itemFromCursor(localCursor);
            localCursor.close();
        }

        return galleryItem;
    }

    /**
     * Does nothing until onResume has set mSurfaceView.
     */
    protected void initCameraForCurrentSurfaceAndCamera() {
        if (mSurfaceView != null && mCameraSelector != null) {
            initCamera(mSurfaceView.getHolder(), mCameraSelector.getCameraId());
        }
    }

    /**
     * Each call starts by releasing any recorder and camera, so it can be called again at any
     * time. A negative id opens the default camera. Open failures are logged rather than thrown,
     * and the picture button is enabled only if a camera actually opened.
     */
    protected void initCamera(SurfaceHolder surfaceHolder, int cameraID) {
        release();

        try {
            if (cameraID < 0) {
                // Open default camera
                getCameraManager().openDriver(surfaceHolder);
            } else {
                getCameraManager().openDriver(surfaceHolder, cameraID);
            }

            if (getCameraManager().getCamera() != null) {
                // The stored torch state is reapplied to every newly opened camera.
                applyTorch(getCameraManager().getCamera());
            }
        } catch (IOException ioe) {
            XLog.e(this, ioe, "Failed trying to open the camera");
        } catch (RuntimeException e) {
            XLog.e(this, e, "Unexpected failure trying to open the camera");

        }
        Camera cam = getCameraManager().getCamera();

        if (cam != null) {
            setPreviewSize(mCameraMode, cam);
            mTorchToggle.setVisibility(isTorchSupported() ? View.VISIBLE : View.INVISIBLE);
        }
        getCameraManager().startPreview();
        mTakePictureClickable = cam != null;

        Log.d(TAG, "initCamera - ready to take a picture");
    }

    /**
     * Fixes the camera's orientation, then picks sizes by mode. Image mode uses the largest
     * picture size and a preview scaled to match it, with continuous-picture focus. Video mode
     * uses the largest preview size, or one chosen around the recording profile when HD is off,
     * with continuous-video focus. The surface view is scaled and all parameters are applied in
     * one setParameters call.
     */
    private void setPreviewSize(int mode, Camera cam) {

        Camera.Parameters params = cam.getParameters();
        CameraSurfaceHelper.adjustCameraOrientation(this, cam, mCameraSelector.getCameraId(), params);

        if (mode == CameraActivity.MODE_CAMERA_IMAGE) {

            Camera.Size bestPicSize = CameraSurfaceHelper.getLargestPictureSize(params);
            Camera.Size bestPreviewSize =
                    CameraSurfaceHelper.getBestScaledPreviewSize(bestPicSize.width, bestPicSize.height, params);

            params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            params.setPictureSize(bestPicSize.width, bestPicSize.height);

            if (isAutoFocusSupported(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        } else if (mode == MODE_CAMERA_VIDEO) {

            Camera.Size bestPreviewSize = CameraSurfaceHelper.getLargestPreviewSize(params);
            // Without HD, the profile's frame size is set as the preview size so
            // getBestVideoForParamPreviewSize chooses a supported size close to it.
            if (!mHDToggle.isChecked()) {
                CamcorderProfile profile = getRecordingProfile(params);
                params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
                bestPreviewSize = CameraSurfaceHelper.getBestVideoForParamPreviewSize(params);
            }

            params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            params.setRotation(0); // All videos (pre-split) should start in landscape.
            if (isAutoFocusSupported(params, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        // Scaling reads the preview size just stored in params, before they reach the camera.
        scaleSurfaceBasedOnPreviewSize(params);

        cam.setParameters(params);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves mode, camera id, torch state and selection for onCreate to restore.
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_MODE, mCameraMode);
        outState.putInt(CURRENT_CAMERA_ID, mCameraSelector.getCameraId());
        outState.putBoolean(CURRENT_TORCH, mTorchOn);
        outState.putParcelable(CURRENT_COLLECTION, mRecentCaptures);
    }

    private void scaleSurfaceBasedOnPreviewSize(Camera.Parameters params) {
        // Camera preview sizes are landscape, so portrait swaps the axes: a 1280x720 preview in
        // portrait calls setScale(720, 1280).
        ScaledSurfaceView sv = (ScaledSurfaceView) findViewById(R.id.previewSurface);
        Camera.Size previewSize = params.getPreviewSize();

        // Hack - reverse the dimensions if it is in portrait mode
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sv.setScale(previewSize.height, previewSize.width);
        } else {
            sv.setScale(previewSize.width, previewSize.height);
        }

        XLog.d(this, "Setting preview size at:" + Integer.toString(previewSize.width) + "," + Integer.toString(previewSize.height));
    }

    /**
     * Ignored while recording, so the mode cannot change under a running recorder.
     */
    public void onToggleMode(View v) {
        if (!mIsRecording) {
            setCaptureMode(mCameraMode == MODE_CAMERA_IMAGE ? MODE_CAMERA_VIDEO : MODE_CAMERA_IMAGE);
        }
    }

    /**
     * Only a real change switches the UI and reopens the camera, so setPreviewSize applies the new
     * mode's sizes and focus mode.
     */
    private void setCaptureMode(int mode) {
        if (mCameraMode != mode) {
            mCameraMode = mode;

            switch (mCameraMode) {
                case MODE_CAMERA_IMAGE:
                    applyImageModeUi();
                    break;
                case MODE_CAMERA_VIDEO:
                    applyVideoModeUi();
                    break;
            }

            initCameraForCurrentSurfaceAndCamera();
        }
    }

    /**
     * Shows the recording controls and timer, and may lock the screen to landscape if the device
     * cannot record portrait.
     */
    private void applyVideoModeUi() {
        mRecordingLayout.setVisibility(View.VISIBLE);
        mCameraLayout.setVisibility(View.GONE);
        mTimerLayout.setVisibility(View.VISIBLE);
        lockForLandscapeVideoIfNecessary(mScreenLock);
    }

    /**
     * Drops any landscape lock from video mode and restores the photo controls.
     */
    private void applyImageModeUi() {
        mScreenLock.clearFlags(ScreenLock.FLAG_LOCK_LANDSCAPE);
        mRecordingLayout.setVisibility(View.GONE);
        mCameraLayout.setVisibility(View.VISIBLE);
        mHDToggle.setVisibility(View.VISIBLE);
        mTimerLayout.setVisibility(View.GONE);
    }

    /**
     * Switches between the front and back cameras and reopens the preview on the new one.
     */
    public void onToggleCamera(View v) {
        mCameraSelector.toggleCamera();
        initCameraForCurrentSurfaceAndCamera();
    }

    /**
     * Toggles at most once, so the saved id is reached only when it is the camera that
     * toggleCamera switches to.
     */
    public void setCameraID(int cameraID) {
        if (cameraID != mCameraSelector.getCameraId()) {
            mCameraSelector.toggleCamera();
        }
    }

    /**
     * The recorder is released before the camera is closed. The manager is then set to null, so
     * the next getCameraManager builds a new one.
     */
    public void release() {
        releaseMediaRecorder();
        if (mCameraManager != null) {
            mCameraManager.stopPreview();
            mCameraManager.closeDriver();
            mCameraManager = null;
        }
    }

    public void onClickCapture(View v) {
        takeCapture();
    }

    /**
     * In image mode a picture is taken only when allowed, and the flag is cleared first so a
     * second tap before saving finishes does nothing. In video mode a tap stops a recording longer
     * than 1000 ms (taps in the first second are ignored), or starts recording when idle.
     */
    private void takeCapture() {
        if (mCameraMode == MODE_CAMERA_IMAGE) {
            if (mTakePictureClickable){
                mTakePictureClickable = false;
                Log.d(TAG,"onClickCapture - Take Picture");
                Camera camera = getCameraManager().getCamera();
                // Shutter and raw callbacks are null; only the JPEG bytes reach
                // HandlePictureStorage.
                camera.takePicture(null, null, new HandlePictureStorage());
                String orientationName = getOrientationString();
                Analytics.logEvent(Events.Capture.PHOTO_TAKEN, "Orientation", orientationName);
            }
        } else if (mCameraMode == MODE_CAMERA_VIDEO) {

            if (mIsRecording) {
                if (mMediaRecorder != null && mMediaRecorder.getDuration() > 1000) {
                    stopRecording(false);
                }
            } else {
                Analytics.logEvent(Events.Capture.VIDEO_RECORDED, "Orientation", getOrientationString());
                startRecording();
            }
        }
    }

    /**
     * Prepares the recorder, locks orientation and keeps the screen on, swaps the controls, then
     * starts the recorder. Only after that are the flag, timer and storage checker set up. If
     * preparation fails, the recorder is released and a toast is shown, with the UI left
     * unchanged.
     */
    private void startRecording() {
        if (!mIsRecording) {
            if (prepareVideoRecorder()) {

                mScreenLock.addFlags(ScreenLock.FLAG_LOCK_ORIENTATION | ScreenLock.FLAG_KEEP_SCREEN_AWAKE);

                // Hide/Enable whatever options we need/don't need to record.
                mCameraToggle.setVisibility(View.INVISIBLE);
                mPauseLayout.setVisibility(View.VISIBLE);
                mResumeLayout.setVisibility(View.GONE);
                mPauseTopImage.setImageResource(R.drawable.top_record_glyph);
                mHDToggle.setVisibility(View.INVISIBLE);
                mQuickShareLayout.setVisibility(View.INVISIBLE);
                mTimerText.setVisibility(View.VISIBLE);
                updateTimerLabel(0);

                // Record
                mMediaRecorder.start();
                mIsRecording = true;
                mStartRecordingTime = System.currentTimeMillis();
                mTimer.removeCallbacks(mUpdateTimeTask);
                // Any earlier timer callback is removed first, so only one update loop runs.
                mTimer.postDelayed(mUpdateTimeTask, 100);
                // Each recording gets its own storage checker, which stopRecording stops.
                mStorageSpaceChecker = new Storage.StorageChecker(mStorageSpaceListener, new Storage.StatusEntry(STOP_VIDEO_MB, STOP_VIDEO_STATUS));
                mStorageSpaceChecker.startChecking();
            } else {
                releaseMediaRecorder();
                Toast.makeText(this, "Can't initialize video recorder", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pausing needs at least 1000 ms of recording; resuming is allowed at any time.
     */
    private void togglePause() {

        if (!mIsRecording || mMediaRecorder == null) {
            return;
        }

        if (!mMediaRecorder.isPaused()) {
            if (mMediaRecorder.getDuration() >= 1000) {
                applyPause();
            }
        } else {
            applyUnpause();
        }
    }

    private void applyPause() {
        if (mIsRecording && !mMediaRecorder.isPaused()) {
            mMediaRecorder.pause();
            mPauseLayout.setVisibility(View.GONE);
            mResumeLayout.setVisibility(View.VISIBLE);
            mPauseTopImage.setImageResource(R.drawable.top_pauseglyph);
        }
    }

    /**
     * If resuming throws, the exception is swallowed and the paused controls stay on screen.
     */
    private void applyUnpause() {
        if (mIsRecording && mMediaRecorder.isPaused()) {
            try {
                mMediaRecorder.resume();
                mPauseLayout.setVisibility(View.VISIBLE);
                mResumeLayout.setVisibility(View.GONE);
                mPauseTopImage.setImageResource(R.drawable.top_record_glyph);

            } catch (IllegalStateException | IOException e) {
            }
        }
    }

    /**
     * Does nothing unless recording. Otherwise it stops the timer and storage checker, then keeps
     * or discards the file, releases the recorder, relocks the camera and restores the controls.
     * Finally it returns to image mode, which reopens the camera.
     */
    private void stopRecording(boolean discardRecording) {
        if (mIsRecording) {
            mTimer.removeCallbacks(mUpdateTimeTask);
            mStorageSpaceChecker.stopChecking();

            if (mMediaRecorder == null) {
                mIsRecording = false;
                return;
            }

            // Recordings shorter than a second are always discarded.
            boolean discard = discardRecording || mMediaRecorder.getDuration() < 1000;
            boolean completedRecording = !discard;

            if (discard) {
                // The end event is logged before discard or stop, while the recorder still reports
                // its duration and video id.
                fireCanceledRecordingEvent();
                mMediaRecorder.discard();
            } else {
                try {
                    fireCompletedRecordingEvent();
                    mMediaRecorder.stop();
                    // Runs after stop, reading the pause segments to add items for videos still
                    // being split.
                    createSplitterGalleryItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    completedRecording = false;
                    mMediaRecorder.discard();
                }
            }
            // Read before releaseMediaRecorder, which sets the recorder to null.
            Bitmap curThumb = mMediaRecorder.getLastCompletedVideoThumbnail();
            releaseMediaRecorder();

            // If needed, lock again.
            getCameraManager().getCamera().lock();
            mCameraToggle.setVisibility(View.VISIBLE);
            mHDToggle.setVisibility(View.VISIBLE);
            mTimerText.setVisibility(View.INVISIBLE);
            mScreenLock.clearFlags(ScreenLock.FLAG_LOCK_ORIENTATION | ScreenLock.FLAG_KEEP_SCREEN_AWAKE);
            mIsRecording = false;

            // A kept recording updates the button thumbnail; otherwise the quick share button
            // simply reappears.
            if (completedRecording) {
                updateLibraryThumbnail(curThumb);
            } else {
                mQuickShareLayout.setVisibility(View.VISIBLE);
            }

            // Jump back into the photo camera.
            setCaptureMode(MODE_CAMERA_IMAGE);
        }
    }

    private void fireCanceledRecordingEvent() {
        fireEndOfRecordingEvent(true);
    }

    private void fireCompletedRecordingEvent() {
        fireEndOfRecordingEvent(false);
    }

    /**
     * Pause count is the segment count minus one, so 3 segments means 2 pauses. Kept seconds come
     * from the recorder's duration, and paused seconds are the last segment's end minus that. For
     * example, a last end of 50000 ms and a duration of 30000 ms give 50 - 30 = 20 paused seconds.
     * Each value is bucketed into a string and logged as name/value pairs.
     */
    private void fireEndOfRecordingEvent(boolean wasCanceled) {
        PauseSegmentDatabase db = PauseSegmentDatabase.getInstance(getApplicationContext());
        List<RecordingSegment> segments = db.getSegmentsForVideoId(mMediaRecorder.getCurrentVideoDatabaseId());
        int numberOfPauses = segments.size() - 1;
        long lengthOfKeptVideoInSeconds = mMediaRecorder.getDuration() / 1000;
        long lengthOfPausedVideoInSeconds = (segments.get(numberOfPauses).end / 1000) - lengthOfKeptVideoInSeconds;

        ArrayList<String> params = new ArrayList<>();

        String bucketForPauseCount = Events.Capture.getBucketForPauseCount(numberOfPauses);
        Collections.addAll(params, "Pause Count", bucketForPauseCount);
        String bucketForRecordedSeconds = Events.Capture.getBucketForRecordedSeconds(lengthOfKeptVideoInSeconds);
        Collections.addAll(params, "Recorded Seconds", bucketForRecordedSeconds);
        String bucketForPausedSeconds = Events.Capture.getBucketForPausedSeconds(lengthOfPausedVideoInSeconds);
        Collections.addAll(params, "Paused Seconds", bucketForPausedSeconds);

        String eventName = wasCanceled ? Events.Capture.RECORDING_CANCELED : Events.Capture.RECORDING_FINISHED;
        Analytics.logEvent(eventName, params);
    }

    /**
     * A null thumbnail hides the quick share button instead of drawing it.
     */
    private void updateLibraryThumbnail(Bitmap curThumb) {
        if (curThumb != null) {
            mLastThumb = curThumb;
            updateQuickShareCount();
        } else {
            mQuickShareLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Configuration.orientation uses 1 for portrait and 2 for landscape, so subtracting 1 indexes
     * the array.
     */
    private String getOrientationString() {
        String[] orientations = {"Portrait", "Landscape"};
        return orientations[getResources().getConfiguration().orientation - 1];
    }

    /**
     * Images go under the public Pictures directory and videos under Movies, each in the same app
     * subfolder; any other type returns null.
     */
    private File getDir(int type) {
        File mediaDirectory = null;

        if (type == MODE_CAMERA_IMAGE) {
            File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            mediaDirectory = new File(sdDir, "TechsmithFuse");
        } else if (type == MODE_CAMERA_VIDEO) {
            File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            mediaDirectory = new File(sdDir, "TechsmithFuse");
        }
        return mediaDirectory;
    }

    /**
     * Creates the target directory if needed, builds a timestamped name with a Picture_ .jpg or
     * Video_ .mp4 pattern, and records it in mLastFilename as well as returning it.
     */
    private String getFilename(final Context context, int type) {

        File pictureFileDir = getDir(type);

        if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
            // The photo task calls this on its background thread, and a toast needs a looper thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "can't create directory to save image.", Toast.LENGTH_LONG).show();
                }
            });
        }

        // Locale.US keeps the digits ASCII whatever the device locale is. The hh field is a
        // 12-hour clock with no AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_S", Locale.US);
        String date = dateFormat.format(new Date());

        String photoFile;
        if (type == MODE_CAMERA_IMAGE) {
            photoFile = "Picture_" + date + ".jpg";
        } else
            photoFile = "Video_" + date + ".mp4";

        String filename = pictureFileDir.getPath() + File.separator + photoFile;

        mLastFilename = filename;

        return filename;
    }

    @Override
    public void videoSplitComplete(String splitVideoFilePath, double finalVideoLengthInMilliseconds) {
        insertIntoGallery(new File (splitVideoFilePath), MODE_CAMERA_VIDEO, finalVideoLengthInMilliseconds);
        updateQuickShareCount();
    }

    /**
     * Adds a MediaStore row only if the file exists. Images get path and MIME type; videos also
     * get a duration, falling back to the recorded length when the file cannot be read.
     * addRecentCapture is called even with a null URI and then does nothing. For photos this runs
     * on HandlePictureStorage's background thread.
     */
    private Uri insertIntoGallery(File mediaFile, int mode, double finalVideoLengthInMilliseconds) {
        String filePath = mediaFile.getPath();
        ContentValues values = new ContentValues();
        Uri mediaURI = null;
        if (mediaFile.exists()) {
            switch (mode) {
                case MODE_CAMERA_IMAGE:
                    values.put(Images.ImageColumns.DATA, filePath);
                    values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    mediaURI = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                    break;

                case MODE_CAMERA_VIDEO:
                    values.put(Video.VideoColumns.DATA, filePath);
                    values.put(Video.VideoColumns.MIME_TYPE, "video/mp4");

                    int duration = MediaHelpers.getMediaDuration(filePath);
                    // Fall back to the recorded length when the file's duration can't be read.
                    if (duration == -1) {
                        duration = (int) Math.round(finalVideoLengthInMilliseconds);
                    }

                    XLog.x(this, "Setting Video " + filePath + " duration to " + Integer.toString(duration));
                    values.put(Video.VideoColumns.DURATION, duration);
                    mediaURI = getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
                    break;
            }

        } else {
            XLog.x(this, "Skipped inserting a record into the gallery for '%s'. File doesn't exist", mediaFile.getName());
        }
        addRecentCapture(mediaURI);
        return mediaURI;
    }

    /**
     * Adds the item, then removes the first entry whose title equals the new item's file location,
     * which removes the splitting placeholder for a finished video. The loop breaks right after
     * removing, so the list is not iterated further after it changes; the result is then saved.
     */
    private void addRecentCapture(GalleryItem item) {
        if (item != null) {
            mRecentCaptures.addItem(item);
            // Remove any previous SplittingItem if the badge has been completed
            for (GalleryItem galleryItem : mRecentCaptures.getSelectedItems()) {
                if (galleryItem.title.equals(item.fileLocation)) {
                    mRecentCaptures.removeItem(galleryItem);
                    break;
                }
            }
            persistQuickShare();
        }
    }

    /**
     * Reads the single row at the given URI, builds a gallery item from it, and adds it; a missing
     * row or null URI returns null.
     */
    private GalleryItem addRecentCapture(Uri mediaURI) {
        GalleryItem item = null;
        if (mediaURI != null) {
            Cursor cur = getContentResolver().query(mediaURI, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                item = GalleryItemFactory.itemFromCursor(cur);
                addRecentCapture(item);
                cur.close();
            }
        }
        return item;
    }
    /**
     * Reads every row of the splitter's cursor into gallery items; a null or empty cursor gives an
     * empty list. The isLast check ends the loop before moveToNext would run past the end.
     */
    private ArrayList<GalleryItem> getSplittingCaptures() {
        ArrayList<GalleryItem> galleryList = new ArrayList<>();
        Cursor cursor = SplitterProgressCursor.getVideoFiles(this);
        if(cursor == null || cursor.getCount() < 1){return galleryList;}

        cursor.moveToFirst();
        do{
            galleryList.add(GalleryItemFactory.itemFromCursor(cursor));
        }while(!cursor.isLast() && cursor.moveToNext());
        cursor.close();

        return galleryList;
    }

    @SuppressLint("NewApi")
    private CamcorderProfile getRecordingProfile(Camera.Parameters params) {
        // Configure video as specified in the profile
        CamcorderProfile profile = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_HIGH);

        params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        Camera.Size bestVideoSize = CameraSurfaceHelper.getBestVideoForParamPreviewSize(params);

        if (!mHDToggle.isChecked()) {
            // Start from the low quality profile and prefer 480p where it is available.
            profile = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_LOW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // If this lookup throws, the low-quality profile chosen above is kept.
                    profile = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_480P);
                } catch (Exception e) {
                }
            }
            profile.videoBitRate = 1000000;
            params.setPreviewSize(640, 480);
            bestVideoSize = CameraSurfaceHelper.getBestVideoForParamPreviewSize(params);

        }

        // The frame size is replaced with the supported size found above, so the recorder uses a
        // size the camera offers.
        profile.videoFrameWidth = bestVideoSize.width;
        profile.videoFrameHeight = bestVideoSize.height;

        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;

        return profile;
    }

    /**
     * MediaRecorder needs its calls in this order. The camera is unlocked before setCamera, the
     * sources are set before setProfile, and the output file and preview surface are set before
     * prepare. If prepare fails, the recorder is released here and false is returned; without a
     * camera, false is returned at once.
     */
    private boolean prepareVideoRecorder() {
        Camera camera = getCameraManager().getCamera();
        if (camera == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();

        CamcorderProfile profile = getRecordingProfile(params);
        params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

        // With HD on, the limited recorder stops at MAX_HD_RECORDING_LENGTH_IN_MILLI and calls
        // mRecordingHitLimitHandler.
        if (mHDToggle.isChecked()) {
            mMediaRecorder =
                    new LimitedPausableMediaRecorder(MAX_HD_RECORDING_LENGTH_IN_MILLI,
                                                     mRecordingHitLimitHandler,
                                                     getApplicationContext(),
                                                     FuseApplication.PauseTaskPool);

        } else {
            mMediaRecorder = new PausableMediaRecorder(getApplicationContext(),
                                                       FuseApplication.PauseTaskPool);
        }

        FuseApplication theApp = (FuseApplication) getApplication();
        // Split completion and error handlers come from the application object, not from this
        // activity.
        mMediaRecorder.setOnSplitCompleteHandler(theApp.getVideoSplitCompleteHandler());
        mMediaRecorder.setOnSplitErrorHandler(theApp.getVideoSplitErrorHandler());

        camera.unlock();
        mMediaRecorder.setCamera(camera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Orientation is set after both sources and before the profile, following the order
        // MediaRecorder needs.
        CameraSurfaceHelper.adjustVideoOrientation(this, mCameraSelector.getCameraId(), mMediaRecorder);
        mMediaRecorder.setProfile(profile);
        // getFilename also creates the Movies subfolder when it is missing.
        mLastFilename = getFilename(this, MODE_CAMERA_VIDEO);
        mMediaRecorder.setOutputFile(mLastFilename);
        mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

        boolean canPrepare = false;
        try {
            mMediaRecorder.prepare();
            canPrepare = true;
        } catch (IllegalStateException e) {
            XLog.d(this, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
        } catch (IOException e) {
            XLog.d(this, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
        }

        return canPrepare;
    }

    private VideoContentObserver mVideoObserver;

    /**
     * When the HD limit is reached, the event is logged and the recording is stopped and kept.
     */
    private LimitedPausableMediaRecorder.OnRecordingLimitHitHandler mRecordingHitLimitHandler = new LimitedPausableMediaRecorder.OnRecordingLimitHitHandler() {
        @Override
        public void timeLimitHit() {
            Analytics.logEvent(Events.Capture.HD_TIMER_EXPIRED);
            stopRecording(false);
        }
    };

    /**
     * Resets, then releases, then sets the field to null. Other code checks for null to tell
     * whether a recorder is active.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

    }

    /**
     * Under one hour, DateTimeUtilities formats the label. From one hour up it builds h:mm:ss by
     * hand: 3725000 ms gives 3725 s, 62 min and 1 h, shown as "1:02:05".
     */
    private void updateTimerLabel(long duration) {
        String label;

        if (duration >= 3600000) {
            int seconds_total = (int) (duration / 1000);
            int minutes_total = seconds_total / 60;
            int hours_total = minutes_total / 60;
            label = String.format("%d:%02d:%02d",
                    hours_total,
                    minutes_total % 60,
                    seconds_total % 60);
        } else {
            label = DateTimeUtilities.formatElapsedTime(duration);
        }

        mTimerText.setText(label);
    }

    /**
     * False when no camera is open; otherwise it checks the open camera's flash modes for torch.
     */
    public boolean isTorchSupported() {
        Camera cam = getCameraManager().getCamera();
        if (cam == null) {
            return false;
        }
        Camera.Parameters params = cam.getParameters();
        return isTorchSupported(params);
    }

    /**
     * Only stores the choice; applyTorch pushes it to a camera.
     */
    private void setTorch(boolean b) {
        if (mTorchOn != b) {
            mTorchOn = b;
        }
    }

    /**
     * Sets torch or off only when the camera supports torch, and leaves the flash mode alone
     * otherwise.
     */
    private void applyTorch(Camera cam) {
        Camera.Parameters params = cam.getParameters();
        if (isTorchSupported(params)) {

            if (mTorchOn)
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(params);
        }
    }

    /**
     * Saves the HD toggle state so the next onCreate starts with it.
     */
    private void saveHDChoiceToPrefs(){
        ProgramPreferences programPreferences = ((FuseApplication) getApplicationContext()).getPrefs();
        programPreferences.mHDVideoOn = mHDToggle.isChecked();
        programPreferences.savePreferences();
    }

    private boolean isTorchSupported(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    private boolean isAutoFocusSupported(Camera.Parameters params, String autofocusMode) {
        List<String> flashModes = params.getSupportedFocusModes();
        return flashModes != null && flashModes.contains(autofocusMode);
    }

    private void setResultforCallingActivity() {
        setResult(Activity.RESULT_OK, null);
    }

    /**
     * Skipped while recording, because startRecording hides the quick share button.
     */
    private void updateQuickShareCount() {
        if (!mIsRecording) {
            drawQuickStartButton(mQuickShareLayout, mThumb, mLastThumb, mRecentCaptures.getSelectedItems().size());

        }
    }

    private static void updateQuickShareThumbnail(Bitmap thumbnailImage) {
        drawQuickStartButton(mQuickShareLayout, mThumb, thumbnailImage, mRecentCaptures.getSelectedItems().size());
    }

    /**
     * Hides the button when there are no items, no thumbnail, or the view has not been measured
     * yet. Otherwise it draws, into a bitmap the size of the view, the thumbnail scaled and
     * centred vertically with the arrow glyph over it. The red badge circle is a separate bitmap,
     * and the count goes in a text view.
     */
    private static void drawQuickStartButton(RelativeLayout frame, ImageView imgview, Bitmap thumbnailimage, int numRecent) {

        if (numRecent == 0 || thumbnailimage == null) {
            frame.setVisibility(View.INVISIBLE);
            return;
        }

        frame.setVisibility(View.VISIBLE);

        mPaint.setColor(Color.RED);
        // this is the size of the original image.
        if (imgviewHeight > 0 && imgviewWidth > 0) {

            Bitmap tempBitmap = Bitmap.createBitmap(imgviewWidth, imgviewHeight, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            if (thumbnailimage != null) {
                Rect srcRect = new Rect(0, 0, thumbnailimage.getWidth(), thumbnailimage.getHeight());
                // For a 100x100 view this rect is (4, 4, 92, 92), so its width and height are 88.
                Rect dstRect = new Rect(BORDER, BORDER, imgviewWidth - (BORDER*2), imgviewHeight - (BORDER*2));

                float dX = 0;
                float dY = 0;

                float scale = 0;

                // Preserve aspect ratio.
                if (srcRect.width() < srcRect.height()) {
                    scale = (float)dstRect.width() / srcRect.width();
                } else {
                    scale = (float)dstRect.height() / srcRect.height();
                }

                // Center the drawn image.
                dX = 0;
                dY = (dstRect.height() - srcRect.height() * scale) / 2;

                Matrix bitMapMatrix = new Matrix();
                bitMapMatrix.postTranslate(dX, dY);
                // Building the matrix as translate, then pre-scale, applies the scale to the
                // bitmap first and the shift afterwards.
                bitMapMatrix.preScale(scale, scale);

                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                tempCanvas.drawBitmap(thumbnailimage, bitMapMatrix, paint);
            }

            // The badge bitmap is twice the radius on each side, so the circle fills it exactly.
            Bitmap mutableBitmap = Bitmap.createBitmap( mQuickShareCircleRadius * 2,  mQuickShareCircleRadius * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableBitmap);
            mPaint.setAntiAlias(true);

            // Draw circle
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, mQuickShareCircleRadius, mPaint);
            
            mCircleView.setImageBitmap(mutableBitmap);
            mQuickShareCount.setText(Integer.toString(numRecent));

            Rect source = new Rect();
            source.set(0, 0, mBmpArrowGlyph.getWidth(), mBmpArrowGlyph.getHeight());
            Rect dest = new Rect();
            // The glyph covers the middle 80% of the width and 60% of the height: for 100x100, the
            // rect from (10, 20) to (90, 80).
            dest.set((int) (tempCanvas.getWidth() * 0.10), (int) (tempCanvas.getHeight() * 0.20),
                    (int) (tempCanvas.getWidth() * 0.90),
                    (int) (tempCanvas.getHeight() * (0.80)));
            tempCanvas.drawBitmap(mBmpArrowGlyph, source, dest, null);

            imgview.setImageBitmap(tempBitmap);
        } else {
            frame.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View sizes are known only after layout, so they are read when the window first gains
        // focus. The static fields keep this first measurement for later instances.
        if (hasFocus && imgviewHeight == 0 && imgviewWidth == 0) {

            ImageView iv = (ImageView) findViewById(R.id.imageview_quicklaunch);
            imgviewHeight = iv.getHeight();
            imgviewWidth = iv.getWidth();

            drawQuickStartButton(mQuickShareLayout, mThumb, mLastThumb, mRecentCaptures.getSelectedItems().size());
        }
    }

    /**
     * Only a recording that was paused has more than one segment and needs splitting. Then every
     * item in progress in the splitter is added to the selection and handed to the video observer,
     * if one is registered.
     */
    private void createSplitterGalleryItem() {
        PauseSegmentDatabase db = PauseSegmentDatabase.getInstance(this);
        List<RecordingSegment> segments = db.getSegmentsForVideoId(mMediaRecorder.getCurrentVideoDatabaseId());
        // Only recordings that were paused need splitting.
        if (segments.size() > 1) {
            ArrayList<GalleryItem> splittingCaptures = getSplittingCaptures();
            for (GalleryItem item : splittingCaptures) {
                mRecentCaptures.addItem(item);
                if (mVideoObserver != null) {
                    mVideoObserver.addSplittingProgressItemToWatchFor((SplittingProgressGalleryItem) item);
                }
            }
        }
    }

    /**
     * The JPEG callback stores the bytes and starts this task; each picture gets its own instance,
     * since an AsyncTask runs only once. The background step writes the file, inserts it into the
     * gallery and loads a thumbnail. The main-thread step restarts the preview that takePicture
     * stopped and enables the next picture.
     */
    private class HandlePictureStorage extends AsyncTask<Object, Void, Bitmap> implements Camera.PictureCallback {

        private byte[] mData;

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mData = data;
            execute();
        }

        @Override
        protected Bitmap doInBackground(Object... params) {

            final String filename = getFilename(CameraActivity.this, MODE_CAMERA_IMAGE);
            File pictureFile = new File(filename);
            Bitmap bitmap;
            try {
                FileOutputStream out = new FileOutputStream(pictureFile);
                out.write(mData);
                out.close();

                Uri newItem = insertIntoGallery(pictureFile, MODE_CAMERA_IMAGE, 0d);
                // Without a gallery row there is no id to look up a thumbnail, so the result is
                // null and the button is hidden.
                if (newItem == null) {
                    return null;
                }

                // Get thumbnail
                final long id = ContentUris.parseId(newItem);
                bitmap = ThumbnailHelpers.resolveImageThumbnail(CameraActivity.this, id, filename);
            } catch (IOException e) {
                XLog.e(CameraActivity.class, "Failed to save image to %s", filename);
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The preview is restarted only if a camera is still open; onPause may have released
            // it meanwhile.
            Camera camera = getCameraManager().getCamera();
            if (camera != null) {
                camera.startPreview();
            }

            updateLibraryThumbnail(result);
            mTakePictureClickable = true;
        }
    }

    /**
     * Turning HD on shows the length warning, and every change is saved to preferences. The new
     * choice applies the next time setPreviewSize or prepareVideoRecorder reads the toggle.
     */
    private class OnHDToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                DialogFragment dialogFragment = HDRecordingLengthWarningDialogFragment.newInstance(MAX_HD_LENGTH_IN_MINUTES);
                dialogFragment.show(getSupportFragmentManager(), "hd_length_warning");
            }
            saveHDChoiceToPrefs();
        }
    }

    /**
     * Stores the torch choice and applies it at once if a camera is open; otherwise initCamera
     * applies it when the next camera opens.
     */
    private class OnTorchToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            setTorch(isChecked);
            // getCameraManager creates a manager when needed, so the check that matters is whether
            // a camera is open.
            if (getCameraManager() != null && getCameraManager().getCamera() != null) {
                applyTorch(getCameraManager().getCamera());
            }
        }
    }
}
