/*
 * Runs a full-screen camera screen that takes still photos, records pausable videos and keeps a
 * "quick share" list of recent captures that can be sent on to annotation. The preview surface
 * callbacks and onResume lead to initCamera, which opens the camera through a lazily built
 * CameraManager, sizes the preview for the current mode and starts it; onPause stops any recording
 * and releases both camera and recorder. Photos go through takePicture into the
 * HandlePictureStorage task, which saves a rotated JPEG off the UI thread and adds it to
 * MediaStore. Videos go through prepareVideoRecorder, startRecording, pause and resume, and
 * stopRecording, which keeps or discards the file and then returns to image mode. The
 * recent-capture list lives in a static GallerySelectionKeeper that is saved to preferences as
 * comma-separated tokens on pause and rebuilt from them on resume.
 */
package com.evvalor.apps.fuse.camera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.MediaStore;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.FileUtils;
import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryActivity;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.GalleryItemFactory;
import com.evvalor.apps.fuse.GallerySelectionKeeper;
import com.evvalor.apps.fuse.HDRecordingLengthWarningDialogFragment;
import com.evvalor.apps.fuse.ImageGalleryItem;
import com.evvalor.apps.fuse.OutOfSpaceDialogFragment;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.SplitterProgressCursor;
import com.evvalor.apps.fuse.SplittingProgressGalleryItem;
import com.evvalor.apps.fuse.ThumbnailHelpers;
import com.evvalor.apps.fuse.ThumbnailLoadedListener;
import com.evvalor.apps.fuse.ThumbnailLoader;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.knowmia.ProgramPreferences;
import com.evvalor.apps.fuse.onboarding.OnboardingDialogFragmentCamera;
import com.evvalor.apps.fuse.video.LimitedPausableMediaRecorder;
import com.evvalor.apps.fuse.video.OnVideoSplitCompleteHandler;
import com.evvalor.apps.fuse.video.PausableMediaRecorder;
import com.evvalor.apps.fuse.video.PauseSegmentDatabase;
import com.evvalor.apps.fuse.video.RecordingSegment;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Cameras;
import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.utilities.MediaHelpers;
import com.evvalor.utilities.ScreenLock;
import com.evvalor.utilities.Storage;
import com.evvalor.utilities.Toasts;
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
 * Implements SurfaceHolder.Callback to learn when the preview surface exists, and
 * OnVideoSplitCompleteHandler, whose callback inserts a finished split video into the gallery and
 * the recent captures.
 */
public class CameraActivity extends AppCompatActivity 
                            implements SurfaceHolder.Callback, OnVideoSplitCompleteHandler {

    /**
     * Looked up in onResume; initCameraForCurrentSurfaceAndCamera does nothing while it is null,
     * and prepareVideoRecorder uses its surface as the recorder's preview display.
     */
    private SurfaceView mSurfaceView;
    private ScreenLock mScreenLock;
    /**
     * A new checker is built for every recording in startRecording and stopped in stopRecording.
     */
    private Storage.StorageChecker mStorageSpaceChecker;


    /**
     * Built on demand by getCameraManager and set back to null by release, so the next call after
     * a release creates a fresh manager.
     */
    private CameraManager mCameraManager = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether to open
	 * the camera at once or wait for surfaceCreated.
	 */
	private boolean mHasSurface = false;

	/**
	 * Starts equal to CAMERA_MODE_IMAGE, so a first setCaptureMode(CAMERA_MODE_IMAGE) returns
	 * early and applies no UI change.
	 */
	private int mCameraMode = 1;
    /**
     * True only from a successful recorder start until stopRecording; it keeps the orientation
     * listener from re-opening the camera and keeps the quick-share button from redrawing while
     * recording.
     */
    private boolean mIsRecording = false;

    /**
     * The requested torch state; it survives recreation through the instance state and is pushed
     * to the camera by applyTorch after every open.
     */
    private boolean mTorchOn = false;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CURRENT_MODE = "CURRENT_MODE";
    private static final String CURRENT_CAMERA_ID = "CURRENT_CAMERA_ID";
    private static final String CURRENT_TORCH = "CURRENT_TORCH";
    private static final String CURRENT_COLLECTION = "CURRENT_COLLECTION";

    /**
     * Set by the items-sent broadcast and handled in onResume, so the selection is cleared once
     * the activity is back in front.
     */
    private boolean mHandleItemsSent = false;

	@Override
	public void onStart ()
	{
		super.onStart();
		// Logged on every start, including returns from the gallery or annotation screens.
		Analytics.logEvent(Events.Capture.CAMERA_VIEW_OPENED);
        Events.startSession(this);
	}
	
	@Override
    public void onStop ()
    {
    	super.onStop();
        Events.stopSession(this);
    }

	/**
	 * Called when the activity is first created	
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);   // must be called before content view
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Static paint shared by the static drawQuickStartButton to fill the red count circle.
        mPaint = new Paint();

		CameraActivity.this.setContentView(R.layout.camera);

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
        // Static views such as this one are assigned on every create so the static drawing helpers
        // can reach them.
        mThumb = (ImageView)findViewById(R.id.imageview_quicklaunch);    // Library thumbnail
        mQuickShareLayout = (RelativeLayout)findViewById(R.id.quick_share_frame);
        mQuickShareCount = (TextView)findViewById(R.id.quick_share_count); // Current total

        mLibraryLayout.setOnClickListener(mLibraryClickListener);
        mVideoLayout.setOnClickListener(mVideoClickListener);
        mPhotoLayout.setOnClickListener(mPhotoClickListener);
        mCancelLayout.setOnClickListener(mCancelClickListener);
        mPauseLayout.setOnClickListener(mPauseClickListener);
        // Pause and resume share one listener; togglePause decides which action applies from the
        // recorder's paused state.
        mResumeLayout.setOnClickListener(mPauseClickListener);
        mDoneLayout.setOnClickListener(mDoneClickListener);
        mThumb.setOnClickListener(mQuickSendListener);
        mTorchToggle = ((ToggleButton)findViewById(R.id.torch_toggle));
        mTorchToggle.setOnCheckedChangeListener(new OnTorchToggleListener());

        ProgramPreferences prefs = ((FuseApplication)getApplicationContext()).getPrefs();
        mHDToggle = ((ToggleButton)findViewById(R.id.hd_toggle));
        // The HD choice is restored from preferences before the listener is attached, so restoring
        // it neither shows the HD warning nor saves the preferences again.
        mHDToggle.setChecked(prefs.mHDVideoOn);
        mHDToggle.setOnCheckedChangeListener(new OnHDToggleListener());

        mPauseTopImage = (ImageView)findViewById(R.id.top_pause_image);
        mPauseTopImage.setImageResource(R.drawable.top_record_glyph);

        mTimerText = (TextView)findViewById(R.id.record_timer);
        mCameraToggle = findViewById(R.id.camera_toggle);

        mScreenLock = new ScreenLock(this, 0);
        mBmpArrowGlyph = BitmapFactory.decodeResource(getResources(), R.drawable.quicksend_arrow);
        // Converts the dp radius to pixels; at a density of 2.0 the radius is 24 px and the circle
        // bitmap drawn later is 48 by 48.
        mQuickShareCircleRadius = (int)(COUNT_RADIUS_IN_DP * getResources().getDisplayMetrics().density);
        mCircleView = (ImageView)findViewById(R.id.quick_share_circle);

        // Must exist before the toggle visibility check and the saved-state restore below, which
        // both read the selected camera id.
        mCameraSelector = new CameraSelector();

        // hide the camera toggle button if only one camera is available
        findViewById(R.id.camera_toggle).setVisibility(mCameraSelector.hasFrontAndBackCamera() ? View.VISIBLE : View.INVISIBLE);

        // Restoring the mode here only changes the UI, because mSurfaceView is still null and
        // initCameraForCurrentSurfaceAndCamera skips opening the camera until onResume.
        if(null != savedInstanceState)
        {
            setCaptureMode(savedInstanceState.getInt(CURRENT_MODE, CAMERA_MODE_IMAGE));
            setCameraID(savedInstanceState.getInt(CURRENT_CAMERA_ID, mCameraSelector.idFirstBackFacing));
            setTorch(savedInstanceState.getBoolean(CURRENT_TORCH, false));
        }
        // Reuses the parcelled keeper after recreation, otherwise starts empty; the field is
        // static, so each create replaces the shared instance.
        mRecentCaptures = Bundles.getParcelable(savedInstanceState,CURRENT_COLLECTION, new GallerySelectionKeeper());

        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            int mLastOrientation = -1; // so it always runs once

            @Override
            public void onOrientationChanged(int orientation) {
                // re-init the camera whenever the display rotation changes, but not mid-recording,
                // when re-initialising would release the recorder
                if (getCameraManager().getCamera() != null && !mIsRecording) {
                    // The display rotation is one of the Surface rotation constants, so it never
                    // equals the initial -1 and the first event always re-initialises the camera.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation != mLastOrientation) {
                        mLastOrientation = rotation;
                        initCameraForCurrentSurfaceAndCamera();
                    }
                }
            }
        };

        // Paired with the unregister call in onDestroy; the receiver only sets a flag that
        // onResume acts on.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mKnowmiaItemsSentBroadcastReceiver,
                new IntentFilter("KNOWMIA_ITEMS_SENT"));

        // render the onboarding tutorials if the user hasn't yet
        boolean hasSeenOnboarding = FuseApplication.getSetting(this, "CAMERA_HAS_SEEN_ONBOARDING");
        // A restored onboarding fragment survives recreation, so this check avoids showing a
        // second copy of the dialog.
        boolean shouldShow = getSupportFragmentManager().findFragmentByTag("onboarding") == null;
        if (!hasSeenOnboarding && shouldShow) {
            new OnboardingDialogFragmentCamera().show(getSupportFragmentManager(),"onboarding");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK)
        {
            // RESULT_OK means the selected items were sent, so the quick-share selection is
            // emptied.
            handleItemsSent();
        }
        else if(resultCode==RESULT_CANCELED && null!=data && data.hasExtra("GALLERY_ITEMS"))
        {
            // When the gallery list comes back on cancel, it replaces the current selection rather
            // than merging with it.
            mRecentCaptures.clearSelection();

            // Each returned item goes through addRecentCapture, which drops an older entry for the
            // same file and saves the list after each addition.
            List<GalleryItem> galleryItems = data.getParcelableArrayListExtra("GALLERY_ITEMS");
            for(GalleryItem thisItem : galleryItems)
            {
                addRecentCapture(thisItem);
            }

            // this is called automatically when the activity pauses
            // but when navigating back here from the gallery it's not getting called
            persistQuickShare();
            updateQuickShareCount();
        }
    }

    /**
     * Clears the selection, saves the now empty token string, redraws the button (a count of 0
     * hides it) and resets the pending flag.
     */
    private void handleItemsSent()
    {
        mRecentCaptures.clearSelection();
        persistQuickShare();
        updateQuickShareCount();
        mHandleItemsSent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mKnowmiaItemsSentBroadcastReceiver);
    }

    /**
     * Aborts with a toast if any selected item is still a split in progress, because its final
     * file may not exist yet.
     */
    private void sendRecentCapturesToAnnotation()
    {
        // recordings that are still being split can't be sent yet
        for(GalleryItem thisItem : mRecentCaptures.getSelectedItems())
        {
            if(thisItem instanceof SplittingProgressGalleryItem)
            {
                Toasts.show(getApplicationContext(), R.string.processing_recordings_try_again);
                return;
            }
        }

        // The result arrives in onActivityResult, where RESULT_OK clears the selection.
        startActivityForResult(AnnotationActivity.getLaunchIntent(getApplicationContext(), mRecentCaptures.getSelectedItems()), 0);
    }

    private View mCameraLayout;
    private View mRecordingLayout;
    private View mLibraryLayout;
    private View mVideoLayout;
    private View mPhotoLayout;
    private View mCancelLayout;
    private View mPauseLayout;
    private View mResumeLayout;
    private View mDoneLayout;
    private View mTimerLayout;
    private TextView mTimerText;
    private static ImageView mThumb;
    private static RelativeLayout mQuickShareLayout;
    /**
     * Size of the quick-share image view, 0 until onWindowFocusChanged measures it; drawing hides
     * the button while either value is 0.
     */
    private static Integer imgviewHeight = 0;
    private static Integer imgviewWidth = 0;
    private static Paint mPaint;
    /**
     * Thumbnail of the most recent kept capture, which updateQuickShareCount draws on the button.
     */
    private static Bitmap mLastThumb;
    private static TextView mQuickShareCount;
    private static GallerySelectionKeeper mRecentCaptures;
    private static Bitmap mBmpArrowGlyph;
    /**
     * Pixel inset used when placing the thumbnail inside the quick-share bitmap.
     */
    static final int BORDER = 4;
    static final int COUNT_RADIUS_IN_DP = 12; // desired radius in dp; width is radius*2
    private static int mQuickShareCircleRadius;
    private static ImageView mCircleView;

    private View mCameraToggle;
    private ToggleButton mHDToggle;
    private ImageView mPauseTopImage;
        
	// Opens the gallery
	private View.OnClickListener mLibraryClickListener = new View.OnClickListener() {			
		// Clears the quick-share selection and redraws the button before opening the gallery.
		public void onClick(View v) 
        {
            mRecentCaptures.clearSelection();
            updateQuickShareCount();

            Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
            startActivity(intent);
		}
	};
	
	private View.OnClickListener mVideoClickListener = new View.OnClickListener() {			
		// Switches to video mode, which re-opens the camera with a video preview size, then
		// takeCapture starts a recording if none is running.
		public void onClick(View v) {			
			setCaptureMode(CAMERA_MODE_VIDEO);
			takeCapture();
		}
	};
	
	private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {			
		// If already in image mode setCaptureMode returns early, and takeCapture only fires when a
		// picture is not already in progress.
		public void onClick(View v) {			
            setCaptureMode(CAMERA_MODE_IMAGE);
            takeCapture();
		}
	};

    private View.OnClickListener mQuickSendListener = new View.OnClickListener() {			
        public void onClick(View v) {			
            sendRecentCapturesToAnnotation();
        }
    };

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
    	
    	// Unless the debug setting is on, resizing the surface does nothing here.
    	if(!FuseApplication.getSetting(this, "SHOW_RECORDER_DEBUG_INFO"))
    		return;
    	
    	// show camera debug info on top of the preview
    	if(null != mCameraSelector && null != mCameraManager)
    		CameraSurfaceHelper.debugDraw(this, mCameraManager.getCamera(), mCameraSelector);
    	
	}

	/**
	 * Opens the camera only on the first creation since the last destroy, using whichever camera
	 * the selector has chosen.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		 
		if (!mHasSurface) {
			mHasSurface = true;
            initCamera(holder, mCameraSelector.getCameraId());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * Never returns null, so callers can chain getCamera(); the camera itself may still be null
	 * when opening failed.
	 */
	public CameraManager getCameraManager()
	{
		if(null == mCameraManager)
		{
			mCameraManager = new CameraManager(this) ;
		}

		return mCameraManager;		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        if (null != mOrientationListener) {
			mOrientationListener.enable();
        }
                	        	        
        mSurfaceView = (SurfaceView) findViewById(R.id.previewSurface);  
        // the surface may still exist, otherwise wait for surfaceCreated
        if(mHasSurface)
        {
            initCameraForCurrentSurfaceAndCamera();
        }
        else
        {
        	// Registers for surface callbacks so surfaceCreated will open the camera once the
        	// surface exists.
        	mSurfaceView.getHolder().addCallback(this);
        	mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Rebuilds the selection from the saved token string, replacing whatever the static keeper
        // held.
        restoreQuickShare();
        if(!mRecentCaptures.getSelectedItems().isEmpty())
        {
            // Loads the first selected item's thumbnail on a pool thread; the listener draws it
            // onto the quick-share button.
            AsyncTaskPool.runTaskOnPool(AsyncTaskPool.COMMON_THREAD_POOL,
                new ThumbnailLoader(mRecentCaptures.getSelectedItems().get(0), this, mThumbnailLoadedListener));
        }
        
        if(mHandleItemsSent) {
            handleItemsSent();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // false means the recording is kept if it is at least one second long; shorter ones are
        // discarded by stopRecording.
        stopRecording(false);
		release();

        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }

        // When no surface exists the callback added in onResume is removed; onResume registers it
        // again.
        if (!mHasSurface) {
        	SurfaceView sv = (SurfaceView) findViewById(R.id.previewSurface);
            sv.getHolder().removeCallback(this);
        }	
        
        persistQuickShare();
	}

    /**
     * Serialises the selection into one comma-separated string in preferences; for a video with id
     * 23 and an image with id 7 the result is "V23,I7", and an empty selection stores an empty
     * string.
     */
    private void persistQuickShare()
    {
        StringBuilder sb = new StringBuilder();

        // tokens are V<id>, I<id> or S<split file path>, comma separated
        if(mRecentCaptures.getSelectedItems().size() > 0)
        {
            for(GalleryItem thisItem : mRecentCaptures.getSelectedItems())
            {
                if(sb.length() > 0)
                {
                    sb.append(",");
                }

                if(thisItem instanceof VideoGalleryItem)
                {
                    sb.append(QUICK_SEND_PERSIST_VIDEO + Long.toString(thisItem.id));
                }
                else if(thisItem instanceof ImageGalleryItem)
                {
                    sb.append(QUICK_SEND_PERSIST_IMAGE + Long.toString(thisItem.id));
                }
                else if(thisItem instanceof SplittingProgressGalleryItem)
                {
                    // Split items are stored by final file path rather than id, since they may not
                    // be in MediaStore yet.
                    sb.append(QUICK_SEND_PERSIST_SPLIT_VIDEO + ((SplittingProgressGalleryItem)thisItem).splitFinalFile);
                }
            }
        }

        FuseApplication app = (FuseApplication)getApplicationContext();
        app.getPrefs().mQuickShare = sb.toString();
        app.getPrefs().savePreferences();
    }

    /**
     * Items whose token no longer resolves, such as deleted media, are dropped from the rebuilt
     * selection.
     */
    private void restoreQuickShare()
    {
    	mRecentCaptures.clearSelection();
    	
        FuseApplication app = (FuseApplication)getApplicationContext();
        // ex V23,V32
        StringTokenizer st = new StringTokenizer(app.getPrefs().mQuickShare, ",");
        while(st.hasMoreTokens())
        {
            GalleryItem galItem = getGalleryItemFromQuickshareToken(st.nextToken());
            if(null != galItem)
            {
            	mRecentCaptures.addItem(galItem);
            }
        }
    }

    /**
     * The first character selects the lookup and the rest is the key; for "I7" the images table is
     * queried for _ID 7. A token with any other first character leaves the cursor null and returns
     * null.
     */
    private GalleryItem getGalleryItemFromQuickshareToken(final String token)
    {
        char fileType = token.charAt(0);
        // Used for split paths; with no wildcards added, SQLite LIKE matches the whole path
        // case-insensitively for ASCII, in line with compareToIgnoreCase below.
        String qry = " LIKE (?)";

        Cursor c = null;
        String[] id = new String[]{ token.substring(1) };
        switch(fileType)
        {
            case QUICK_SEND_PERSIST_IMAGE:
                // Rows are sorted newest first and only the first row is used.
                c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageGalleryItem.getCursorProjection(), MediaStore.Images.ImageColumns._ID + "=?", id, MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                break;
            case QUICK_SEND_PERSIST_VIDEO:
                c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), MediaStore.Images.ImageColumns._ID + "=?", id, MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                break;
            case QUICK_SEND_PERSIST_SPLIT_VIDEO:
                // special case
                // a final video split piece might not be ready when we restore, i.e. still processing in background

                // see if it is splitting
                ArrayList<GalleryItem> splittingVids = getSplittingCaptures();
                // A split still running is returned as its progress item, so it stays in the
                // selection until the final file lands in MediaStore.
                for(int i = 0; i < splittingVids.size(); i++)
                {
                    if(splittingVids.get(i) instanceof SplittingProgressGalleryItem)
                    {
                        final String ideal = ((SplittingProgressGalleryItem)splittingVids.get(i)).splitFinalFile;
                        if(ideal.compareToIgnoreCase(token.substring(1)) == 0)
                        {
                            return splittingVids.get(i);
                        }
                    }
                }

                // else normal processing, i.e. already finished
                c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), MediaStore.Images.ImageColumns.DATA + qry, id, MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                break;
        }

        GalleryItem vgItem = null;
        // The cursor is closed on both branches; the item is built from the first row only.
        if(null != c && c.moveToFirst())
        {
            vgItem = (GalleryItemFactory.itemFromCursor(c));
            c.close();
            c = null;
        }
        else if(null != c)
        {
            c.close();
        }

        return vgItem;
    }

    
    /**
     * A no-op until onResume has set the surface view; it always releases and re-opens the camera.
     */
    protected void initCameraForCurrentSurfaceAndCamera() {
        if (null != mSurfaceView && null != mCameraSelector) {
            initCamera(mSurfaceView.getHolder(), mCameraSelector.getCameraId());
        }
    }

	/**
	 * Always releases first so at most one camera and recorder are held. A negative id opens the
	 * default camera. Open failures are only logged, and mTakePictureClickable is set true only
	 * when a camera is open.
	 */
	protected void initCamera(SurfaceHolder surfaceHolder, int cameraId) {
		
		// Releasing first means any recorder is reset as well as the camera, so callers must not
		// call this mid-recording.
		release();
		
		try 
		{
            if(cameraId < 0)
                getCameraManager().openDriver(surfaceHolder);
            else
                getCameraManager().openDriver(surfaceHolder, cameraId);
			
            if(null != getCameraManager().getCamera())
            {
                // The torch is applied only after a successful open; a failed open leaves the
                // camera null and skips it.
                applyTorch(getCameraManager().getCamera());
            }
		} 
		catch (IOException ioe) 
		{			
            XLog.e(this, ioe, "Failed trying to open the camera");
            FirebaseCrashlytics.getInstance().recordException(ioe);
		} 
		catch (RuntimeException re) 
		{
            XLog.e(this, re, "Unexpected failure trying to open the camera");
            FirebaseCrashlytics.getInstance().recordException(re);
		}
		
		// If the hardware is enabled get the camera parameters
		if(null != getCameraManager().getCamera())
		{
            // Preview size, orientation and focus depend on the mode, so every open re-applies
            // them for the current camera.
            setPreviewSize(mCameraMode, getCameraManager().getCamera());
            mTorchToggle.setVisibility(!isTorchSupported() ? View.INVISIBLE : View.VISIBLE);
		}
		
		// *** NOTE MUST START PREVIEW DISPLAY FIRST OR MEDIA RECORDER WON'T WORK
		getCameraManager().startPreview();
		// Re-enables photo capture only when a camera is open, so takeCapture ignores taps after a
		// failed open.
		mTakePictureClickable = null != getCameraManager().getCamera();
		Log.d(TAG,"initCamera - ready to take a picture");
	}

    // handle INITIAL or camera toggle changes
    private void setPreviewSize(final int newMode, final Camera camera)
    {
        // Parameters are read through CameraManager, changed here, and written back with
        // setParameters at the end.
        Camera.Parameters camParams = getCameraManager().getParameters();

        // logic will be different depending on the mode image or video
        Camera.Size pictureSize, bestPreview;

        // ORIENTATION
        // set the correct orientation for the natural display
        int displayOrientationAdjust = Cameras.getRotationForNaturalDisplay(getApplicationContext(), mCameraSelector.getCameraId());
        camera.setDisplayOrientation(displayOrientationAdjust);
        camParams.setRotation(displayOrientationAdjust);

        if(CAMERA_MODE_IMAGE == newMode)
        {
            // even if the same, reassert the picture size, because eg. front may have a different resolution for pictures than the back
            pictureSize = CameraSurfaceHelper.getLargestPictureSize(camParams);
            bestPreview = CameraSurfaceHelper.getLargestPreviewSize(camParams);

            camParams.setPreviewSize(bestPreview.width, bestPreview.height);
            camParams.setPictureSize(pictureSize.width, pictureSize.height);

            // Continuous focus is set only when the camera lists that mode.
            if(isAutoFocusSupported(camParams, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }
        else if(CAMERA_MODE_VIDEO == newMode)
        {
            // even if the same, reassert CamcorderProfile, because eg. front may have a different resolutions that the back
            bestPreview = CameraSurfaceHelper.getLargestPreviewSize(camParams);
            if(!mHDToggle.isChecked()) {
                // getRecordingProfile also changes the preview size on camParams, so the explicit
                // set on the next line wins.
                CamcorderProfile prof = getRecordingProfile(camParams);
                camParams.setPreviewSize(prof.videoFrameWidth, prof.videoFrameHeight);
                bestPreview = CameraSurfaceHelper.getBestVideoForParamPreviewSize(camParams);
            }

            camParams.setPreviewSize(bestPreview.width, bestPreview.height);
            if(isAutoFocusSupported(camParams, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        // The view is scaled from the chosen preview size before the parameters are applied to the
        // camera.
        scaleSurfaceBasedOnPreviewSize(camParams);
        camera.setParameters(camParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_MODE, mCameraMode);
        outState.putInt(CURRENT_CAMERA_ID, mCameraSelector.getCameraId());
        outState.putBoolean(CURRENT_TORCH, mTorchOn);
        outState.putParcelable(CURRENT_COLLECTION, mRecentCaptures);
    }



    // The preview will be not be on the camera image size, but will scale to it
    private void scaleSurfaceBasedOnPreviewSize(Camera.Parameters camParams) {
        ScaledSurfaceView spv = (ScaledSurfaceView)findViewById(R.id.previewSurface);

        Camera.Size previewSize = camParams.getPreviewSize();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            spv.setScale( previewSize.height, previewSize.width );
        else
            spv.setScale( previewSize.width, previewSize.height );

        XLog.d(this, "Setting preview size at:" +
                Integer.toString(previewSize.width)+ "," + Integer.toString(previewSize.height));
    }

    /**
     * Switching mode changes the visible controls and re-opens the camera with a preview size that
     * suits the mode.
     */
    private void setCaptureMode(int newMode)
    {
        if(mCameraMode == newMode)
        {
            // no work to do
            return;
        }

        mCameraMode = newMode;

        switch(newMode)
        {
            case CAMERA_MODE_IMAGE:
                applyImageModeUi();
                break;
            case CAMERA_MODE_VIDEO:
                applyVideoModeUi();
                break;
        }

        initCameraForCurrentSurfaceAndCamera();  // reset preview size appropriate to mode image or video
    }

    /**
     * Shows the recording controls and the timer in place of the photo controls.
     */
    private void applyVideoModeUi()
    {
        // show the recording controls and timer
        mRecordingLayout.setVisibility(View.VISIBLE);
        mCameraLayout.setVisibility(View.GONE);
        mTimerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears the landscape lock flag and shows the HD toggle again, which startRecording hid.
     */
    private void applyImageModeUi()
    {
        // fire button should present camera icon
        mScreenLock.clearFlags(ScreenLock.FLAG_LOCK_LANDSCAPE);

        mRecordingLayout.setVisibility(View.GONE);
        mCameraLayout.setVisibility(View.VISIBLE);
        mHDToggle.setVisibility(View.VISIBLE);
        mTimerLayout.setVisibility(View.GONE);
    }

    private CameraSelector mCameraSelector = null;

    /** Called when the "Toggle Camera" toggle button is clicked. */
    public void onToggleCamera(View view) {
        mCameraSelector.toggleCamera();
        initCameraForCurrentSurfaceAndCamera();
    }

    /**
     * Only changes the selector by toggling once when the id differs; the camera is not opened
     * here.
     */
    public void setCameraID(int newID)
    {
        if(newID == mCameraSelector.getCameraId())
            return;

        mCameraSelector.toggleCamera();
    }

	/**
	 * The recorder is released before the camera preview stops and the driver closes; the manager
	 * is dropped so the next getCameraManager call builds a new one.
	 */
	public void release()
	{
        releaseMediaRecorder();
		if(null != mCameraManager)
		{
			mCameraManager.stopPreview();		
			mCameraManager.closeDriver();
			
			mCameraManager = null;
		}
	}

	/**
	 * Cancelling depends on length: 25000 ms (at or above the 20000 ms threshold) pauses and asks
	 * first, 5000 ms discards at once, and 1000 ms or less does nothing.
	 */
	private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
             if (!mIsRecording) {
                 return;    //nothing to cancel
             }

             if(null == mMediaRecorder) {
                 return;
             }

            long duration;
            try
            {
                // A NullPointerException from the duration call is recorded and the cancel is
                // abandoned.
                duration = mMediaRecorder.getDuration();
            }
            catch (NullPointerException ne)
            {
                FirebaseCrashlytics.getInstance().recordException(ne);
                ne.printStackTrace();
                return;
            }

            if (duration >= DISCARD_THRESHOLD) {
                // Pausing first stops the recording from growing while the confirmation dialog is
                // open; answering No leaves it paused.
                applyPause();
                confirmCancel();
            } else if (duration > 1000) {
                stopRecording(true);
            }
        }

        private void confirmCancel() {
            new AlertDialog.Builder(CameraActivity.this)
                    .setMessage(R.string.confirm_cancel_body)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // true discards the recording instead of saving it.
                            stopRecording(true);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .show();
        }
    };
	private View.OnClickListener mPauseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            // Pauses a running recording or resumes a paused one.
            togglePause();
		}
	};
    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// In video mode this stops a recording longer than one second; in image mode it takes
			// a picture.
			takeCapture();
		}
	};
	
	/**
	 * Passed as a StatusEntry to the storage checker; its listener below stops recording when that
	 * status fires.
	 */
	static private final int STOP_VIDEO_STATUS = 1;
	static private final long STOP_VIDEO_MB = 20;
    private static final long MAX_HD_LENGTH_IN_MINUTES = 15;
    /**
     * 15 minutes is 900000 ms; the extra 500 ms gives 900500 ms as the HD recorder's limit.
     */
    private static final long MAX_HD_RECORDING_LENGTH_IN_MILLI = MAX_HD_LENGTH_IN_MINUTES * 60000 + 500;
	private Storage.StorageListener mStorageSpaceListener = new Storage.StorageListener()
	{
	    @Override
	    public void onStorageStatusChange(int id, long avail)
	    {
	     // Any status change from the checker is treated as running out of space.
	     Log.e(TAG, "Device is out of space, stopping video");
	     
	     // if the video is not really started, then just discard it, do not stop it really
	     boolean isDiscard = mMediaRecorder.getDuration() < 1000 ? true : false;
	     stopRecording(isDiscard);

         OutOfSpaceDialogFragment outOfSpaceDialog = new OutOfSpaceDialogFragment();
         outOfSpaceDialog.show(getSupportFragmentManager(), "out_of_space_warning");
	    }
	};
	
	// false while a picture is being taken or the camera is not ready
	private boolean mTakePictureClickable = false;

    /**
     * Only sets a flag; the actual clearing waits for onResume.
     */
    private BroadcastReceiver mKnowmiaItemsSentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandleItemsSent = true;
        }
    };

    private ToggleButton mTorchToggle;

    /**
     * Handler created with the activity, on the main thread, used to update the timer label.
     */
    Handler mTimer = new Handler();

    /**
     * The action depends on mode: image mode takes one picture at a time, video mode starts a
     * recording or stops one that is longer than one second.
     */
    private void takeCapture()
    {
        if(mCameraMode == CAMERA_MODE_IMAGE)
        {
            if(mTakePictureClickable)
            {
                // Blocks further taps until onPostExecute of the save task turns it back on.
                mTakePictureClickable = false;

                Log.d(TAG,"onClickCapture - Take Picture");
                // Only the JPEG callback is passed; the preview stops after taking a picture and
                // is restarted in onPostExecute.
                getCameraManager().getCamera().takePicture(null, null, new HandlePictureStorage());

                String orientation = getOrientationString();
                Analytics.logEvent(Events.Capture.PHOTO_TAKEN, /*label*/"Orientation", orientation);
            }
        }
        else if(mCameraMode == CAMERA_MODE_VIDEO)
        {
            if(mIsRecording)
            {
                // A recording of one second or less ignores the stop request.
                if(null != mMediaRecorder && mMediaRecorder.getDuration() > 1000) {
                    stopRecording(false);
                }
            }
            else
            {
                Analytics.logEvent(Events.Capture.VIDEO_RECORDED, /*label*/"Orientation", getOrientationString());
                startRecording();
            }
        }
    }

    long mStartRecordingTime;
    /**
     * Does nothing when already recording; on success the UI is locked into recording mode, the
     * timer starts and storage watching begins.
     */
    private void startRecording()
    {
        if(mIsRecording)
        {
            return;    //already recording
        }

        if (prepareVideoRecorder())
        {
            // Orientation lock and screen wake stay on until stopRecording clears them.
            mScreenLock.addFlags(ScreenLock.FLAG_LOCK_ORIENTATION | ScreenLock.FLAG_KEEP_SCREEN_AWAKE);

            //switch to and then reset the view
            mCameraToggle.setVisibility(View.INVISIBLE);  // prevent switching cameras mid-recording
            mPauseLayout.setVisibility(View.VISIBLE);
            mResumeLayout.setVisibility(View.GONE);
            mPauseTopImage.setImageResource(R.drawable.top_record_glyph);
            mHDToggle.setVisibility(View.INVISIBLE);
            mQuickShareLayout.setVisibility(View.INVISIBLE);

            mTimerText.setVisibility(View.VISIBLE);
            updateTimerLabel(0);

            // Start comes after the UI changes; mIsRecording is only set once it returns.
            mMediaRecorder.start();

            // set after the start, as that's when an error may occur
            mIsRecording = true;

            mStartRecordingTime = System.currentTimeMillis();
            // Clears any earlier timer callback before posting; the first update comes after 100
            // ms and then every 200 ms.
            mTimer.removeCallbacks(mUpdateTimeTask);
            mTimer.postDelayed(mUpdateTimeTask, 100);

            // Watches free space at the public pictures directory and calls mStorageSpaceListener
            // when the status changes.
            mStorageSpaceChecker = new Storage.StorageChecker(mStorageSpaceListener,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/", new Storage.StatusEntry(STOP_VIDEO_MB, STOP_VIDEO_STATUS));
            mStorageSpaceChecker.startChecking();
        } else {
            // On failure the partly configured recorder is freed and the user is told.
            releaseMediaRecorder();
            Toast.makeText(this, R.string.could_not_initialize_video_recorder, Toast.LENGTH_LONG).show();
        }	
    }
    /**
     * Pause is refused during the first second of a recording; resume is always allowed while
     * recording.
     */
    private void togglePause() {
        if (!mIsRecording || null == mMediaRecorder) {
            return;    //nothing to do
        }

        if (!(mMediaRecorder.isPaused())) {
            if (mMediaRecorder.getDuration() < 1000) {
                return;
            }
            applyPause();
            // UNDONE: Add analytics pause event
        } else {
            applyUnpause();
            // UNDONE: Add analytics resume event
        }
    }

    /**
     * Also used by cancel before asking, so it returns quietly when there is nothing to pause.
     */
    private void applyPause() {
        if (!mIsRecording || mMediaRecorder.isPaused()) {
            return;    //nothing to do
        }

        mMediaRecorder.pause();

        mPauseLayout.setVisibility(View.GONE);
        mResumeLayout.setVisibility(View.VISIBLE);
        mPauseTopImage.setImageResource(R.drawable.top_pauseglyph);
    }

    /**
     * When resuming fails the recorder stays paused and so does the UI.
     */
    private void applyUnpause() {
        if (!mIsRecording || !mMediaRecorder.isPaused()) {
            return;
        }

        try {
            mMediaRecorder.resume();
        } catch (IllegalStateException ioe) {
            ioe.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ioe);
            return;
        }

        mPauseLayout.setVisibility(View.VISIBLE);
        mResumeLayout.setVisibility(View.GONE);
        mPauseTopImage.setImageResource(R.drawable.top_record_glyph);
    }

    /**
     * Decides to keep or discard the recording, stops or discards it, frees the recorder, re-locks
     * the camera, restores the controls and returns to image mode.
     */
    private void stopRecording(boolean discard)
    {
        if(!mIsRecording)
        {
            return;    // isn't recording - theres is nothing to do here
        }

        // fix the timer
        mTimer.removeCallbacks(mUpdateTimeTask);

        // The checker exists whenever mIsRecording is true, because it is created right after the
        // recorder starts.
        mStorageSpaceChecker.stopChecking();

        // Without a recorder only the recording flag is reset; the UI and camera lock stay as they
        // are.
        if(null == mMediaRecorder)
        {
            // no recorder is active + nothing to do here - just reset the state and get out
            mIsRecording = false;
            return;
        }

        boolean keepRecording = true;

        // recordings shorter than a second are always discarded
        if (mMediaRecorder.getDuration() < 1000) {
            keepRecording = false;
        }

        if (discard) {
            keepRecording = false;
        }

        if (keepRecording) {
            try {
                // The event is logged before stop because it reads the recorder's duration and
                // database id.
                fireCompletedRecordingEvent();
                mMediaRecorder.stop();  // stop the recording
                // Runs after stop so the segment list for the video is complete.
                createSplitterGalleryItem();
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                keepRecording = false;

                // minimize the time window for having incomplete files out there
                mMediaRecorder.discard();
            }
        } else {
            fireCanceledRecordingEvent();
            mMediaRecorder.discard();
        }

        // The thumbnail is read before releaseMediaRecorder sets the recorder to null.
        Bitmap curThumb = mMediaRecorder.getLastCompletedVideoThumbnail();
        releaseMediaRecorder(); // release the MediaRecorder object
        // Gives the camera back to the app after prepareVideoRecorder unlocked it for the
        // recorder.
        getCameraManager().getCamera().lock();

        mCameraToggle.setVisibility(View.VISIBLE);
        mHDToggle.setVisibility(View.VISIBLE);
        mTimerText.setVisibility(View.INVISIBLE);

        mScreenLock.clearFlags(ScreenLock.FLAG_LOCK_ORIENTATION | ScreenLock.FLAG_KEEP_SCREEN_AWAKE);

        mIsRecording = false;
        // A kept recording updates the thumbnail, which redraws or hides the button; a discarded
        // one just shows the button again.
        if(keepRecording)
        {
            updateLibraryThumbnail(curThumb);
        }
        else
        {
            mQuickShareLayout.setVisibility(View.VISIBLE);
        }

        // Returning to image mode re-opens the camera with the photo preview size.
        setCaptureMode(CAMERA_MODE_IMAGE);
    }

    private void fireCanceledRecordingEvent() {
        fireEndOfRecordingEvent(true);
    }

    private void fireCompletedRecordingEvent() {
        fireEndOfRecordingEvent(false);
    }

    /**
     * Pause count is segments minus one, so 3 segments mean 2 pauses. Paused time is the last
     * segment's end minus the recorded time: an end of 90000 ms with 60 recorded seconds gives 30
     * paused seconds. Expects at least one segment for the video.
     */
    private void fireEndOfRecordingEvent(boolean canceled) {
        long videoId = mMediaRecorder.getCurrentVideoDatabaseId();
        PauseSegmentDatabase db = PauseSegmentDatabase.getInstance(getApplicationContext());

        List<RecordingSegment> pauses = db.getSegmentsForVideoId(videoId);
        int pausedTimes = pauses.size() - 1;
        long recordingDurationSeconds = mMediaRecorder.getDuration() / 1000;
        long pausedDurationSeconds = pauses.get(pausedTimes).end/1000 - recordingDurationSeconds;

        // bucketed pause count, recorded seconds and paused seconds
        List<String> labelsAndValues = new ArrayList<String>();
        // Each label is followed by its bucketed value, so the list alternates label and value.
        Collections.addAll(labelsAndValues, "Pause Count", Events.Capture.getBucketForPauseCount(pausedTimes));
        Collections.addAll(labelsAndValues, "Recorded Seconds", Events.Capture.getBucketForRecordedSeconds(recordingDurationSeconds));
        Collections.addAll(labelsAndValues, "Paused Seconds", Events.Capture.getBucketForPausedSeconds(pausedDurationSeconds));

        // add another log event and attach the list of capturedLabels
        Analytics.Event recordedEvent = canceled? Events.Capture.RECORDING_CANCELED : Events.Capture.RECORDING_FINISHED;
        Analytics.logEvent(recordedEvent, labelsAndValues);
    }

    /**
     * A non-null thumbnail becomes the button image and the button is redrawn; null hides the
     * button.
     */
    private void updateLibraryThumbnail(Bitmap curThumb)
	{
        if(null != curThumb)
        {
            mLastThumb = curThumb;
            updateQuickShareCount();
        }
        else
        {
            mQuickShareLayout.setVisibility(View.INVISIBLE);
        }
	}
	
    /**
     * Configuration orientation 1 is portrait and 2 is landscape, so subtracting 1 indexes this
     * array.
     */
    private String getOrientationString()
    {
    	    String[] values = {
    		        "Portrait",
    		        "Landscape"
    		    };
    	    
    	    return values[getResources().getConfiguration().orientation-1];
    }
    
	/**
	 * A new instance is made for each picture because an AsyncTask can execute only once.
	 */
	private class HandlePictureStorage extends AsyncTask<Object, Void, Bitmap> implements Camera.PictureCallback
	{
        private byte[] mData;
    
        /**
         * Runs on the main thread; it keeps the JPEG bytes and starts the background save.
         */
        public void onPictureTaken(byte[] data, Camera camera) 
        {
            mData = data; // consumed in doInBackground
            execute();				
        }

		@Override
		protected Bitmap doInBackground(Object... arg0) {
            String sFilename = getFilename(CameraActivity.this, CAMERA_MODE_IMAGE);
            // On a null filename, an IOException or a failed gallery insert the result is null.
            // onPostExecute still restarts the preview and re-enables capture, and the button is
            // hidden.
            if(sFilename == null) {return null; }
            File f = new File( sFilename );

            Uri uri = null;
            try
            {
                // The image is decoded and re-encoded rather than written as the camera's bytes,
                // so the rotation can be baked into the pixels.
                FileOutputStream fos = new FileOutputStream(f);
                Bitmap bitmap = BitmapFactory.decodeByteArray(mData , 0, mData.length);

                // instead of saving out EXIF info, rotate the picture
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraSelector.getCameraId(), camInfo);
                // The rotation comes from the sensor orientation, whether the camera faces front,
                // and the current display.
                int rotationDeal = Cameras.getOrientationHint(getApplicationContext(), camInfo.orientation, camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                bitmap = Bitmaps.rotateBitmap(bitmap, rotationDeal);

                // Quality 100 keeps the re-encoded JPEG as close to the decoded image as the
                // format allows.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                fos.close();

                // write to gallery database + return Uri
                uri = insertIntoGallery(f, CAMERA_MODE_IMAGE, 0);
            }
            catch (IOException e) {
                // this is critical, count these
                XLog.e(CameraActivity.class, "Failed to save image to %s", sFilename);
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            Bitmap imgThumb = null;
            if(uri == null) {return null; }

            // The last segment of the content Uri is the new image's row id, which the thumbnail
            // lookup needs.
            long imageId = ContentUris.parseId(uri);
            imgThumb = ThumbnailHelpers.resolveImageThumbnail(CameraActivity.this,imageId, sFilename);

			return imgThumb;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) 
		{
			// restart the preview
			if( null!= getCameraManager().getCamera())
            {
                getCameraManager().getCamera().startPreview();
            }

            updateLibraryThumbnail(result);
            mTakePictureClickable = true;
		}
	}

    /**
     * First characters of the persisted quick-share tokens, followed by a MediaStore id or, for
     * split videos, a file path.
     */
    private static final char QUICK_SEND_PERSIST_VIDEO = 'V';
    private static final char QUICK_SEND_PERSIST_IMAGE = 'I';
    private static final char QUICK_SEND_PERSIST_SPLIT_VIDEO = 'S';
    /**
     * Values of mCameraMode; image mode is 1, matching the field's starting value.
     */
    private static final int CAMERA_MODE_IMAGE = 1;
    private static final int CAMERA_MODE_VIDEO = 2;

	private static final String TAG = "CameraActivity";

    private static final int DISCARD_THRESHOLD = 20000; // recordings of at least 20 sec ask for confirmation before cancel

	/**
	 * Set by getFilename for both photos and videos; prepareVideoRecorder uses it as the
	 * recorder's output file.
	 */
	private String mLastFilename;

	// Video recording objects
    private PausableMediaRecorder mMediaRecorder;
    private OrientationEventListener mOrientationListener;

    /**
     * Keeps rescheduling itself every 200 ms while a recorder exists and stops once the recorder
     * is released.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if(null != mMediaRecorder)
            {
                updateTimerLabel(mMediaRecorder.getDuration());
                mTimer.postDelayed(this, 200);
            }
        }
    };

    /**
     * Called with the loaded thumbnail; the static method draws it without storing it in
     * mLastThumb.
     */
    private ThumbnailLoadedListener mThumbnailLoadedListener = thumb -> updateQuickShareThumbnail(thumb);

    /**
     * Turns every row of the splitter progress cursor into a gallery item; a null or empty cursor
     * gives an empty list.
     */
    private ArrayList<GalleryItem> getSplittingCaptures()
    {
        ArrayList<GalleryItem> voItems = new ArrayList<>();
        Cursor splCurs = SplitterProgressCursor.getVideoFiles(this);
        if(null != splCurs && splCurs.getCount() >= 1)
        {
            splCurs.moveToFirst();
            while(true)
            {
                voItems.add(GalleryItemFactory.itemFromCursor(splCurs));
                if(splCurs.isLast())
                    break;
                splCurs.moveToNext();
            }
            splCurs.close();
        }
        return voItems;
    }

    /**
     * HD keeps the high-quality profile with the best video size for its frame size. Otherwise the
     * 480p profile is used where available (low quality if not), limited to 1 Mbps, with the size
     * chosen for a 640 by 480 request. Either way the output is MPEG-4 with H.264 and AAC. Also
     * changes the preview size on camParams.
     */
    private CamcorderProfile getRecordingProfile(final Camera.Parameters camParams){

        CamcorderProfile camProf = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_HIGH);
        camParams.setPreviewSize(camProf.videoFrameWidth, camProf.videoFrameHeight);

        Camera.Size bestVideo = CameraSurfaceHelper.getBestVideoForParamPreviewSize(camParams);

        if(!mHDToggle.isChecked()) {
            camProf = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_LOW);
            // The 480p quality constant needs API level 11, so older devices keep the low-quality
            // profile.
            if (Build.VERSION.SDK_INT >= 11)
            {
                try
                {
                    // prefer the 480p profile over the low quality one when available
                    camProf = CamcorderProfile.get(mCameraSelector.getCameraId(), CamcorderProfile.QUALITY_480P);
                }
                catch (Exception anyExp)
                {
                    anyExp.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(anyExp);
                    // keep the low quality profile
                }
            }

            camProf.videoBitRate = 1000000; // 1 Mbps

            camParams.setPreviewSize(640, 480);
            bestVideo = CameraSurfaceHelper.getBestVideoForParamPreviewSize(camParams);
        }

        // The frame size from the preview helper replaces the profile's own, so the recording uses
        // a size the camera supports for preview.
        camProf.videoFrameWidth = bestVideo.width;
        camProf.videoFrameHeight = bestVideo.height;

        // MPEG-4 container, H.264 video, AAC audio
        camProf.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        camProf.videoCodec = MediaRecorder.VideoEncoder.H264;
        camProf.audioCodec = MediaRecorder.AudioEncoder.AAC;

        return  camProf;
    }

    /**
     * Configures a new recorder. The camera must be unlocked before setCamera, and the sources
     * must be set before setProfile. The output file and preview surface must be set before
     * prepare(). Returns false and releases the recorder if there is no camera, no filename or
     * prepare fails.
     */
    private boolean prepareVideoRecorder(){

        // Without an open camera nothing is configured and false is returned.
        Camera papaCamera = getCameraManager().getCamera();
        if (papaCamera == null) {return false; }

        Camera.Parameters camParams = getCameraManager().getParameters();
        CamcorderProfile camProf = getRecordingProfile(camParams);
        camParams.setPreviewSize(camProf.videoFrameWidth, camProf.videoFrameHeight);

        // HD recordings use a recorder that calls mRecordingHitLimitHandler once 900500 ms are
        // reached.
        if (mHDToggle.isChecked()) {
            mMediaRecorder = new LimitedPausableMediaRecorder(MAX_HD_RECORDING_LENGTH_IN_MILLI, mRecordingHitLimitHandler, getApplicationContext(), FuseApplication.PauseTaskPool);
        } else {
            mMediaRecorder = new PausableMediaRecorder(getApplicationContext(), FuseApplication.PauseTaskPool);
        }
        FuseApplication gloApp = (FuseApplication)getApplication();
        // Split-complete and split-error handling come from the application object rather than
        // this activity.
        mMediaRecorder.setOnSplitCompleteHandler(gloApp.getVideoSplitCompleteHandler());
        mMediaRecorder.setOnSplitErrorHandler(gloApp.getVideoSplitErrorHandler());

        papaCamera.unlock();
        mMediaRecorder.setCamera(papaCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // VIDEO orientation
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraSelector.getCameraId(), camInfo);
        int rotationDeal = Cameras.getOrientationHint(getApplicationContext(), camInfo.orientation, camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        mMediaRecorder.setOrientationHint(rotationDeal);		

        mMediaRecorder.setProfile(camProf);

        mLastFilename = getFilename(this, CAMERA_MODE_VIDEO);
        if (mLastFilename == null)
        {
        	XLog.d(this, "Failed to get file name for output ");
        	return false;
        }
        
        mMediaRecorder.setOutputFile(mLastFilename);
        // Uses the same surface as the camera preview.
        mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
        
        // ready to go
        try
        {
            mMediaRecorder.prepare();
        }
        catch (IllegalStateException e)
        {
            XLog.d(this, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            // UNDONE: remove this video from the failed attempt from the Database
            releaseMediaRecorder();
            return false;
        }
        catch (IOException e)
        {
            XLog.d(this, "IOException preparing MediaRecorder: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            releaseMediaRecorder();
            return false;
        }
        return true;
    }
    
    /**
     * Creates the mode's directory if needed and builds a name such as Picture_<time>.jpg or
     * Video_<time>.mp4. The pattern uses a 12-hour hour field with no AM/PM marker and a
     * millisecond field, which keeps names apart for captures in the same second. Returns null if
     * the directory cannot be created.
     */
    private String getFilename(Context context, int mode)
    {
        File dir = FileUtils.getDir(mode);
        if (!dir.exists() && !dir.mkdirs())
        {
            // The toast is posted to the UI thread because this can run from the photo task's
            // background thread.
            Toasts.showOnUiThreadLong(this, R.string.could_not_create_directory);
            return null;
        }

        String t = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_S", Locale.US).format(new Date());
        String dateStamp = (mode == CAMERA_MODE_IMAGE) ? "Picture_" + t + ".jpg" : "Video_" + t + ".mp4";
        
        mLastFilename = dir.getPath() + File.separator + dateStamp;

        return mLastFilename;
    }    

	@Override
	public void videoSplitComplete(String filePath, double videoDuration) {
		
        // save the split result to the gallery
        insertIntoGallery(new File(filePath), CAMERA_MODE_VIDEO, videoDuration);
        updateQuickShareCount();
	}
    
	/**
	 * Inserts the file into the images or videos table by mode. A missing file is skipped and
	 * gives a null Uri, but the recent-capture lookup by path still runs.
	 */
	private Uri insertIntoGallery(File f, final int mode, double videoDuration) 
    {
    	Uri uri = null;
        String path = f.getPath();
        ContentValues values = new ContentValues();
        if(!f.exists()){
            XLog.x(this, "Skipped inserting a record into the gallery for '%s'. File doesn't exist", f.getName());
        } else {
            switch(mode)
            {
                case CAMERA_MODE_IMAGE:
                    values.put(MediaStore.Images.Media.DATA, path);
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    break;

                case CAMERA_MODE_VIDEO:
                    values.put(MediaStore.Video.Media.DATA, path);
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");

                    // store the duration up front, falling back to the recorder's length
                    int duration = MediaHelpers.getMediaDuration(path);
                    if (duration == -1) {
                    	duration = (int) Math.round(videoDuration);
                    }
                    XLog.x(this, "Setting Video " + path + " duration to " + Integer.toString(duration));

                    values.put(MediaStore.Video.Media.DURATION, duration);

                    uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    break;

                default:
                    break;
            }
        }

        addRecentCapture(path,mode);
        return uri;
    }

    /**
     * Before adding, it removes the first selected item whose title equals the new item's
     * fileLocation, then saves the list.
     */
    private void addRecentCapture(GalleryItem galItem)
    {
        if(null==galItem)
            return;

        // replace an existing entry for the same capture
        for(GalleryItem g: mRecentCaptures.getSelectedItems())
        {
            if(g.title.equals(galItem.fileLocation))
            {
                mRecentCaptures.removeItem(g);
                break;
            }
        }

        mRecentCaptures.addItem(galItem);
        persistQuickShare();
    }
    /**
     * Looks up the MediaStore row with exactly this path and adds it to the recent captures;
     * returns null when no row matches or the mode is neither image nor video.
     */
    private GalleryItem addRecentCapture(String filePath, final int mode)
    {
        if(null==filePath)
            return null;

        Cursor allCaptureCursor = null;

        if(mode == CAMERA_MODE_IMAGE)
        {
            String[] params = {Strings.nullToEmpty(filePath)};
            String qry = MediaStore.Images.Media.DATA + "=?";

            ContentResolver recentResolver = getContentResolver();
            allCaptureCursor = recentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, qry, params, null);
        }
        else if(mode == CAMERA_MODE_VIDEO)
        {
            String[] params = {Strings.nullToEmpty(filePath)};
            String qry = MediaStore.Video.Media.DATA + "=?";

            ContentResolver recentResolver = getContentResolver();
            allCaptureCursor = recentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, qry, params, null);
        }

        GalleryItem newItem = null;

        if(null != allCaptureCursor && allCaptureCursor.moveToFirst())
        {
            newItem = (GalleryItemFactory.itemFromCursor(allCaptureCursor));
            addRecentCapture(newItem);
            allCaptureCursor.close();
        }
        else if(null != allCaptureCursor)
        {
            allCaptureCursor.close();
        }

        return newItem;
    }



	/**
	 * Resets and then frees the recorder, and nulls the field so the timer task and null checks
	 * elsewhere stop using it.
	 */
	private void releaseMediaRecorder()
    {
        if (mMediaRecorder != null) 
        {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
        }
    }	
	
	/**
	 * Under one hour the shared elapsed-time formatter is used; from one hour on it is h:mm:ss, so
	 * 3723000 ms shows as 1:02:03.
	 */
	private void updateTimerLabel(long durationInMillis)
	{
        String timeLabel;

        if(durationInMillis < 3600000)
            timeLabel = DateTimeUtilities.formatElapsedTime(durationInMillis);
		else
		{
            int seconds = (int)(durationInMillis / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;

            timeLabel = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
		}

        mTimerText.setText(timeLabel);
    }


    //*** <CAMERA FLASH utils>
    public boolean isTorchSupported() {
        if(null == getCameraManager().getCamera())
        {
            return false;
        }

        return isTorchSupported(getCameraManager().getParameters());
    }

    /**
     * Only records the state; applyTorch must run for the camera to change.
     */
    private void setTorch(boolean torch) {
        if(mTorchOn != torch)
        {
            mTorchOn = torch;
        }
    }

    /** Applies the current torch state to the camera. */
    private void applyTorch(Camera camera) {
        // Parameters come from CameraManager, and they are written to the camera only when torch
        // is supported.
        Camera.Parameters params = getCameraManager().getParameters();
        if (isTorchSupported(params)) {
            if (mTorchOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(params);
        }
    }

    /**
     * Stores the toggle state so onCreate restores it next time.
     */
    private void saveHDChoiceToPrefs() {
        FuseApplication app = ((FuseApplication)getApplicationContext());
        app.getPrefs().mHDVideoOn = mHDToggle.isChecked();
        app.getPrefs().savePreferences();
    }

    private boolean isTorchSupported(Camera.Parameters params) {
        List<String> modes = params.getSupportedFlashModes();
        if((modes != null) && (modes.contains(Camera.Parameters.FLASH_MODE_TORCH))) {
            return true;
        }
        return false;
    }

    private boolean isAutoFocusSupported(Camera.Parameters params, final String autofocusMode) {
        List<String> modes = params.getSupportedFocusModes();
        if((modes != null) && (modes.contains(autofocusMode))) {
            return true;
        }
        return false;
    }
    

    /**
     * Skipped while recording, because startRecording hides the button and stopRecording redraws
     * it.
     */
    private void updateQuickShareCount()
    {
        // only redraw the share button while not recording
        if(!mIsRecording)
            drawQuickStartButton(mQuickShareLayout, mThumb, mLastThumb, mRecentCaptures.getSelectedItems().size());
    }

    /**
     * Static so the thumbnail listener can call it; unlike updateQuickShareCount it does not check
     * mIsRecording.
     */
    private static void updateQuickShareThumbnail(Bitmap thumbnailImage)
    {
        drawQuickStartButton(mQuickShareLayout, mThumb, thumbnailImage, mRecentCaptures.getSelectedItems().size());
    }

    /**
     * Draws the thumbnail scaled to fill the inset area, then the arrow glyph, into a new bitmap
     * for the image view, and sets the red count circle and text. With no items or no thumbnail,
     * or before the view is measured, the layout is hidden instead.
     */
    private static void drawQuickStartButton(RelativeLayout relQuickShareLayout, ImageView imgview, Bitmap thumbnailimage, int numRecent)
    {
        if(numRecent == 0 || thumbnailimage == null) {
            relQuickShareLayout.setVisibility(View.INVISIBLE);
            return;
        }

        relQuickShareLayout.setVisibility(View.VISIBLE);

        mPaint.setColor(Color.RED);
        if (imgviewHeight>0 && imgviewWidth>0)
        {
            Bitmap bmp = Bitmap.createBitmap(imgviewWidth, imgviewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            if (thumbnailimage != null)
            {
                Rect thumbsrc = new Rect(0, 0, thumbnailimage.getWidth(), thumbnailimage.getHeight());
                Rect thumbdst = new Rect(BORDER, BORDER, imgviewWidth - BORDER * 2, imgviewHeight - BORDER * 2);
                // Scales on the short side so the thumbnail fills the area. For a 100 by 100 view
                // the target is 88 by 88; a 200 by 300 thumbnail scales by 0.44 and is shifted up
                // 22 px to centre it vertically, with no horizontal offset.
                float scale = thumbsrc.width() < thumbsrc.height() ? (float)thumbdst.width() / (float)thumbsrc.width() : (float)thumbdst.height() / (float)thumbsrc.height();
                float vertical = (thumbdst.height() - thumbsrc.height() * scale) / 2;
                Matrix thumbMatrix = new Matrix();
                thumbMatrix.postTranslate(0, vertical);
                thumbMatrix.preScale(scale, scale);
                Paint tp = new Paint();
                tp.setFilterBitmap(true);
                canvas.drawBitmap(thumbnailimage, thumbMatrix, tp);
            }

            // The circle bitmap is twice the radius on each side and the circle is drawn at its
            // centre.
            Bitmap circlebmp = Bitmap.createBitmap(mQuickShareCircleRadius*2, mQuickShareCircleRadius*2, Bitmap.Config.ARGB_8888);
            Canvas circleCanvas = new Canvas(circlebmp);
            mPaint.setAntiAlias(true);
            circleCanvas.drawCircle(circleCanvas.getWidth() / 2, circleCanvas.getHeight() / 2, mQuickShareCircleRadius, mPaint);

            mCircleView.setImageBitmap(circlebmp);
            mQuickShareCount.setText(Integer.toString(numRecent));

            Rect src = new Rect();
            src.set(0,0,mBmpArrowGlyph.getWidth(),mBmpArrowGlyph.getHeight());
            Rect dest = new Rect();
            // The arrow fills the middle 80% of the width and 60% of the height; for a 100 by 100
            // bitmap that is Rect(10, 20, 90, 80).
            dest.set((int)( bmp.getWidth()*.1),(int)( bmp.getHeight()*.2),(int)( bmp.getWidth()*.9),(int)( bmp.getHeight()*.8));

            canvas.drawBitmap(mBmpArrowGlyph, src, dest, null);

            imgview.setImageBitmap(bmp);
        }
        else
        {
            relQuickShareLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            if(imgviewHeight == 0 && imgviewWidth == 0) {
                // Get image view and layout sizes. imgviewHeight = 0 and imgviewWidth = 0 if not already computed
                ImageView imgview = (ImageView) findViewById(R.id.imageview_quicklaunch);
                imgviewHeight = imgview.getHeight();
                imgviewWidth = imgview.getWidth();

                // draw the button now that its size is known
                drawQuickStartButton(mQuickShareLayout, mThumb, mLastThumb, mRecentCaptures.getSelectedItems().size());
            }
        }
    }

    /**
     * Called when an HD recording reaches its length limit; the recording is kept because it is
     * well past one second.
     */
    private LimitedPausableMediaRecorder.OnRecordingLimitHitHandler mRecordingHitLimitHandler = () -> {
        Analytics.logEvent(Events.Capture.HD_TIMER_EXPIRED);
        stopRecording(false);
    };

    /**
     * Shows the length warning when HD is switched on and saves the choice either way. The preview
     * size picks up the change on the next camera open, the recorder on the next recording.
     */
    private class OnHDToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged (CompoundButton buttonView,boolean isChecked)
        {
            if(isChecked) {
                HDRecordingLengthWarningDialogFragment hdWarnDialog = HDRecordingLengthWarningDialogFragment.newInstance(MAX_HD_LENGTH_IN_MINUTES);
                hdWarnDialog.show(getSupportFragmentManager(), "hd_length_warning");
            }
            saveHDChoiceToPrefs();
        }
    }

    /**
     * Records the new torch state and applies it at once when a camera is open; otherwise
     * initCamera applies it on the next open.
     */
    private class OnTorchToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
        {
            setTorch(isChecked);
            if(null != getCameraManager() && null != getCameraManager().getCamera())
            {
                applyTorch(getCameraManager().getCamera());
            }
        }
    }

    /**
     * A recording with more than one segment, meaning it was paused, is being split, so every
     * split in progress is added to the recent captures; a single-segment recording adds nothing
     * here.
     */
    private void createSplitterGalleryItem() {
        PauseSegmentDatabase db = PauseSegmentDatabase.getInstance(this);
        long videoId = mMediaRecorder.getCurrentVideoDatabaseId();
        List<RecordingSegment> segments = db.getSegmentsForVideoId(videoId);
        if (segments.size() > 1) {
            // add the split-in-progress items to the recent captures
            List<GalleryItem> splittingItems = getSplittingCaptures();
            for (GalleryItem item : splittingItems) {
                mRecentCaptures.addItem(item);
            }
        }
    }
}
