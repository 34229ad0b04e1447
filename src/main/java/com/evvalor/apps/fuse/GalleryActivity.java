/*
 * Shows a grid of media in three tabs: the app's library, the device gallery and screenshots.
 * Loader ids 1 to 3 are both the tab numbers and the loader ids. Buttons, swipes, media-store
 * changes, imports and deletes all reach onCreateLoader, through initLoader or restartLoader.
 * onCreateLoader picks the cursor loader for mCurrentContentLoader, and onLoadFinished lays out
 * the grid for that tab and swaps the cursor into GalleryAdapter. GallerySelectionKeeper holds the
 * multi-select state that the click listeners and the action-mode callback share, and it survives
 * recreation through the saved-state bundle.
 */
package com.evvalor.apps.fuse;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.knowmia.KnowmiaShareHistoryURLActivity;
import com.evvalor.apps.fuse.relay.RelayHost;
import com.evvalor.apps.fuse.relay.RelayShareHistoryURLActivity;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.Device;
import com.evvalor.utilities.Views;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.widget.GridAdapterFooterHelper;
import com.evvalor.widget.ProgressOverlayController;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the callback for all three cursor loaders and as the listener that ImportMediaTask
 * reports back to.
 */
public class GalleryActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ImportMediaTask.ImportMediaTaskListener {

    /**
     * Bundle key under which the selection keeper is saved and restored.
     */
    public static final String SELECTION_STATE                = "SELECTION_STATE";
    private static final String CONTENT_LOADER_STATE = "CONTENT_LOADER_STATE";
    /**
     * Request code for the import picker; onActivityResult only handles results that carry it.
     */
    public static final int IMPORT_TO_LIBRARY_RESULT_CODE = 17001;
    /**
     * Tab ids run from 1 to 3 in on-screen order, so the swipe handlers move to a neighbouring tab
     * by adding or subtracting 1.
     */
    private static final int FUSE_CONTENT_LOADER_ID = 1;
    private static final int DEVICE_CONTENT_LOADER_ID = 2;
    private static final int SCREENSHOT_CONTENT_LOADER_ID = 3;
    private GalleryAdapter           mAdapter;
    private GridView                 mGrid;
    private LinearLayout             mGridEmptyView;
    private TextView                 mGridEmptyText;
    private ImageView                mGridEmptyImage;
    private FloatingActionButton     mFloatingActionButton;
    private ProgressOverlayController  mOverlayController;
    private GallerySelectionKeeper   mSelectionKeeper;
    private ActionMode               mMultiSelectMode;
    private Loader<Cursor>           mLoader;
    private MediaLongClickListener mGridLongClickListener;
    private float SWIPE_START_X_COORDINATE;
    /**
     * Measured in touch pixels, because MotionEvent.getX reports pixels.
     */
    private final int MIN_DIST_FOR_SWIPE = 100;
    /**
     * The tab now shown and the id of its live loader; only onCreateLoader or restored state
     * change it.
     */
    private int mCurrentContentLoader = FUSE_CONTENT_LOADER_ID;
    private TextView mFuseLibraryButton;
    private TextView mGalleryButton;
    private TextView mScreenshotsButton;
    /**
     * Receivers in this list are unregistered before each new loader is built and again on
     * destroy.
     */
    private ArrayList<BroadcastReceiver> mRegisteredReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Cleared by the first capture tap and set again in onResume, so a burst of taps calls finish
     * only once.
     */
    private boolean mCanCapture = true;
    private ImportMediaTask mImportMediaTask;

    /**
     * Built at field initialisation, so its Handler binds to the thread that creates the activity.
     */
    private final ContentObserver mMediaObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Null args make onCreateLoader keep the current tab, so a media change reloads in
            // place rather than switching tabs.
            getSupportLoaderManager().restartLoader(mCurrentContentLoader, null, GalleryActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        mFuseLibraryButton = findViewById(R.id.button_fuse_content);
        mGalleryButton = findViewById(R.id.button_phone_content);
        mScreenshotsButton = findViewById(R.id.button_screenshots_content);
        // The device and screenshot tab frames are made visible here only below API 29.
        if (Build.VERSION.SDK_INT < 29) {
          findViewById(R.id.button_phone_frame).setVisibility(View.VISIBLE);
          findViewById(R.id.button_screenshots_frame).setVisibility(View.VISIBLE);
        }

        mFloatingActionButton = findViewById(R.id.fab);
        mGrid = (GridView)findViewById(R.id.galleryGrid);
        mGridEmptyText = (TextView)findViewById(R.id.empty_library_text);
        mGridEmptyImage = (ImageView)findViewById(R.id.empty_library_image);
        mGridEmptyView = (LinearLayout)findViewById(R.id.emptyGalleryView);
        mGrid.setEmptyView(mGridEmptyView);

        // Lets the user swipe between tabs even when a tab is empty and the grid is hidden behind
        // its empty view.
        mGridEmptyView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for the down event is what makes the view receive the
                    // matching up event.
                    SWIPE_START_X_COORDINATE = event.getX();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A positive diff means the finger moved right. For example, down at 50 and up
                    // at 200 gives 150, which is more than 100, so the view goes back one tab
                    // unless it is already on the first.
                    float diff = event.getX()-SWIPE_START_X_COORDINATE;
                    if (diff > MIN_DIST_FOR_SWIPE) {
                        if(mCurrentContentLoader > FUSE_CONTENT_LOADER_ID) {
                            initCursorLoader(mCurrentContentLoader - 1);
                        }
                    } else if ((SWIPE_START_X_COORDINATE - event.getX()) > MIN_DIST_FOR_SWIPE) {
                        if(mCurrentContentLoader < SCREENSHOT_CONTENT_LOADER_ID) {
                            initCursorLoader(mCurrentContentLoader + 1);
                        }
                    }
                    break;
            }
            return false;
        });

        mOverlayController = new ProgressOverlayController(findViewById(R.id.container), findViewById(android.R.id.progress));
        // The overlay stays up until onLoadFinished hides it after the first load.
        mOverlayController.showOverlay(true, false);

        // This must run before setColumnCounts below, which reads the restored tab to pick the
        // column count.
        if (savedInstanceState != null) {
            mCurrentContentLoader = savedInstanceState.getInt(CONTENT_LOADER_STATE, FUSE_CONTENT_LOADER_ID);
        }

        // The column count here comes from the current tab. Each finished load recomputes it
        // through updateGridForCurrentLoaderType.
        GridAdapterFooterHelper.GridFooterProperties footerProperties = new GridAdapterFooterHelper.GridFooterProperties(setColumnCounts(), 1f,0);

        // Restore
        mSelectionKeeper = Bundles.getParcelable(savedInstanceState, SELECTION_STATE, new GallerySelectionKeeper());
        // A restored selection reopens the action mode; onCreateActionMode stores the mode in
        // mMultiSelectMode.
        if (!mSelectionKeeper.isSelectionEmpty()) {
            mMultiSelectMode = startSupportActionMode(new MultiSelectActionModeCallback());
        }

        // Build the adapter and set it to the grid
        mAdapter = new GalleryAdapter(this, mSelectionKeeper, footerProperties);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new MediaClickedListener());
        mGridLongClickListener = new MediaLongClickListener();
        mGrid.setOnItemLongClickListener(mGridLongClickListener);
        // A left swipe moves to the next tab and a right swipe to the previous one, bounded by the
        // first and last tab ids.
        mGrid.setOnTouchListener(new OnHorizontalSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                if(mCurrentContentLoader < SCREENSHOT_CONTENT_LOADER_ID) {
                    initCursorLoader(mCurrentContentLoader + 1);
                }
            }

            @Override
            public void onSwipeRight() {
                if(mCurrentContentLoader > FUSE_CONTENT_LOADER_ID) {
                    initCursorLoader(mCurrentContentLoader - 1);
                }
            }
        });
        // Create the loader and load the initial data
        mLoader = getSupportLoaderManager().initLoader(mCurrentContentLoader, null, this);
        // initLoader passes null args, so onCreateLoader builds the loader for the tab restored
        // above.
        mLoader.startLoading();

        // Always listen for new media, if it's added we need to refresh the collection loaders
        for(Uri uri : GalleryCursorLoader.MEDIA_URIS) {
            // With notifyForDescendants false, only a change reported on exactly one of these URIs
            // triggers the observer.
            getContentResolver().registerContentObserver(uri, false, mMediaObserver);
        }

        // Asks for openable content of any type, then narrows it to images and videos through
        // EXTRA_MIME_TYPES. Multiple selection is requested above API 17.
        mFloatingActionButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // Always show the chooser (if there are multiple options...)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.import_to_library)), IMPORT_TO_LIBRARY_RESULT_CODE);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLog.x(this, "onActivityResult: %d %d", requestCode, resultCode);

        if (requestCode == IMPORT_TO_LIBRARY_RESULT_CODE) {
            if (data != null) {
                ArrayList<Uri> imageUris = new ArrayList<>();

                // Check for a list of data
                if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri possibleUri = data.getClipData().getItemAt(i).getUri();
                        if (possibleUri != null) {
                            imageUris.add(possibleUri);
                        }
                    }
                }

                // If no list existed, get straight up data
                if (imageUris.size() == 0) {
                    Uri singleUri = data.getData();
                    if (singleUri != null) {
                        imageUris.add(singleUri);
                    }
                }

                // When the import finishes, onImportFinished reloads the current tab.
                mImportMediaTask = new ImportMediaTask(this, this);
                mImportMediaTask.execute(imageUris);
            }
        }
    }

    /**
     * Sets the column count on the grid and also returns it. The device tab gets 2 extra columns.
     * A phone in portrait on that tab gets 2 + 3 = 5 columns, and a tablet in landscape on the
     * library tab gets 0 + 7 = 7.
     */
    private int setColumnCounts()
    {
        int gridColumnCount = mCurrentContentLoader == DEVICE_CONTENT_LOADER_ID ? 2 : 0;
        if (!Device.isInLandscape(this)) {
            gridColumnCount += Device.isTablet(this) ? 5 : 3;
        } else {
            gridColumnCount += Device.isTablet(this) ? 7 : 4;
        }
        mGrid.setNumColumns(gridColumnCount);

        return gridColumnCount;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms capture after any earlier capture tap has disabled it.
        mCanCapture = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      new MenuInflater(this).inflate(
          R.menu.setting,
          menu);
      return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.debugSettings) {
        startActivity(new Intent(this, DebugSettingsActivity.class));
        return true;
      } else if (item.getItemId() == R.id.knowmiaHistory) {
          // The relay's history while its server takes the shares (see SelectTargetAppHelper).
          boolean relay = !new FuseAuthProvider(this).hasAccount() && RelayHost.relayServerExists(this);
          startActivity(new Intent(this, relay ? RelayShareHistoryURLActivity.class : KnowmiaShareHistoryURLActivity.class));
          return true;
      } else if (item.getItemId() == R.id.settings) {
        startActivity(new Intent(this, AppSettingsActivity.class));
        return true;
      } else if (item.getItemId() == R.id.camera) {
        // The camera item closes the gallery and then falls through to the superclass result
        // instead of returning true.
        finish();
      }
      return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the tab and selection lets onCreate rebuild the same tab and reopen multi-select
        // after recreation.
        outState.putParcelable(SELECTION_STATE, mSelectionKeeper);
        outState.putInt(CONTENT_LOADER_STATE, mCurrentContentLoader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receivers, the media observer and the current loader are each released here.
        unregisterBroadcastListeners();
        getContentResolver().unregisterContentObserver(mMediaObserver);
        getSupportLoaderManager().destroyLoader(mCurrentContentLoader);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent(Events.Gallery.GALLERY_VIEW_OPENED);
        Events.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Events.stopSession(this);
    }

    private void unregisterBroadcastListeners() {
        XLog.x(this, "Unregistering %d gallery item receivers", mRegisteredReceivers.size());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        for (BroadcastReceiver receiver : mRegisteredReceivers) {
            broadcastManager.unregisterReceiver(receiver);
        }

        // Clearing the list means a second call, as from onDestroy after onCreateLoader, has
        // nothing left to unregister.
        mRegisteredReceivers.clear();
    }

    public void onClickCapture(View view) {
        // Ignore repeated taps until the activity is resumed again
        if (mCanCapture) {
            mCanCapture = false;
            finish();
        }
    }

    /**
     * Click handler for the three tab buttons. A view with any other id does nothing.
     */
    public void onClickChangeContent(View view) {
        int id = view.getId();
        if (id == R.id.button_fuse_content) {
            initCursorLoader(FUSE_CONTENT_LOADER_ID);
        } else if (id == R.id.button_phone_content) {
            initCursorLoader(DEVICE_CONTENT_LOADER_ID);
        } else if (id == R.id.button_screenshots_content) {
            initCursorLoader(SCREENSHOT_CONTENT_LOADER_ID);
        }
    }

    private void initCursorLoader(int loaderIdPosition)
    {
        // Choosing the tab already shown does nothing, so the current cursor and selection stay.
        if(mCurrentContentLoader != loaderIdPosition) {
            // Blocks long clicks for one second, so a long press that finishes a swipe or tab tap
            // does not start multi-select on the new tab.
            mGridLongClickListener.startIgnoreTimer();
            Bundle data = new Bundle();
            data.putInt("LOADER_TYPE",loaderIdPosition);
            int previousLoader = mCurrentContentLoader;
            // The restart uses the new tab's loader id and carries the tab in "LOADER_TYPE";
            // onCreateLoader reads it and updates mCurrentContentLoader. The previous tab's
            // loader is then destroyed so it delivers no more cursors.
            getSupportLoaderManager().restartLoader(loaderIdPosition, data, GalleryActivity.this);
            getSupportLoaderManager().destroyLoader(previousLoader);
            // The selection and the action-mode menu belong to the previous tab, so the mode is
            // closed.
            if (mMultiSelectMode != null) {
                mMultiSelectMode.finish();
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Args are non-null only when initCursorLoader switches tabs. Every other caller passes
        // null, so the loader is rebuilt for the current tab.
        int simpleLoader = mCurrentContentLoader;

        if (args != null) {
            simpleLoader = args.getInt("LOADER_TYPE");
            mCurrentContentLoader = simpleLoader;
        }

        // Receivers from the previous load are dropped before the new loader exists.
        unregisterBroadcastListeners();

        updateSelectedContentViewButton();

        switch (simpleLoader) {
            case DEVICE_CONTENT_LOADER_ID:
                return new DeviceCollectionGalleryCursorLoader(this);
            case SCREENSHOT_CONTENT_LOADER_ID:
                return new ScreenshotCollectionGalleryCursorLoader(this);
            // Both the library tab and any unknown id fall back to the library loader.
            default:
                return new FuseCollectionGalleryCursorLoader(this);
        }
    }

    /**
     * The selected tab gets orange bold text and a visible underline; the other two get white
     * normal text and no underline.
     */
    private void updateSelectedContentViewButton(){
        int orange = getResources().getColor(R.color.theme_orange);
        int white = getResources().getColor(R.color.white);
        mFuseLibraryButton.setTextColor(mCurrentContentLoader == FUSE_CONTENT_LOADER_ID ? orange : white);
        mFuseLibraryButton.setTypeface(null, mCurrentContentLoader == FUSE_CONTENT_LOADER_ID ? Typeface.BOLD : Typeface.NORMAL);
        findViewById(R.id.redLineFuse).setVisibility(mCurrentContentLoader == FUSE_CONTENT_LOADER_ID ? View.VISIBLE : View.GONE);

        mGalleryButton.setTextColor(mCurrentContentLoader == DEVICE_CONTENT_LOADER_ID ? orange : white);
        mGalleryButton.setTypeface(null, mCurrentContentLoader == DEVICE_CONTENT_LOADER_ID ? Typeface.BOLD : Typeface.NORMAL);
        findViewById(R.id.redLineGallery).setVisibility(mCurrentContentLoader == DEVICE_CONTENT_LOADER_ID ? View.VISIBLE : View.GONE);

        mScreenshotsButton.setTextColor(mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? orange : white);
        mScreenshotsButton.setTypeface(null, mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? Typeface.BOLD : Typeface.NORMAL);
        findViewById(R.id.redLineScreenshots).setVisibility(mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Layout is recomputed on every load because the finished load may belong to a tab
        // different from the one the grid was last set up for.
        updateGridForCurrentLoaderType();

        // Only screenshots keep their aspect ratio, and only the device tab uses smaller text.
        mAdapter.setKeepAspectRatio(mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID);
        mAdapter.useSmallerText(mCurrentContentLoader == DEVICE_CONTENT_LOADER_ID);
        mAdapter.swapCursor(cursor);

        // Hides the overlay that onCreate showed.
        mOverlayController.showOverlay(false);
    }

    private void updateGridForCurrentLoaderType(){
        // The screenshots tab gets 2 of the unit from convertDipsToDp as left and right margins
        // and 1 on top; the other tabs get none.
        int gridMarginsHorizontal = mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? convertDipsToDp(2) : 0;
        int gridMarginsTop = mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? convertDipsToDp(1) : 0;

        FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams)mGrid.getLayoutParams();
        gridParams.setMargins(gridMarginsHorizontal, gridMarginsTop, gridMarginsHorizontal, 0);
        mGrid.setLayoutParams(gridParams);

        // Screenshots use spacing of 5 of that unit, and the other tabs use 2.
        mGrid.setVerticalSpacing(mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? convertDipsToDp(5) : convertDipsToDp(2));
        mGrid.setHorizontalSpacing(mCurrentContentLoader == SCREENSHOT_CONTENT_LOADER_ID ? convertDipsToDp(5) : convertDipsToDp(2));
        setColumnCounts();

        // Each tab shows its own empty-state text and image. Any other id leaves the previous ones
        // in place.
        switch (mCurrentContentLoader) {
            case DEVICE_CONTENT_LOADER_ID:
                mGridEmptyText.setText(R.string.empty_gallery);
                mGridEmptyImage.setImageResource(R.drawable.emptytab_gallery);
                break;
            case SCREENSHOT_CONTENT_LOADER_ID:
                mGridEmptyText.setText(R.string.empty_screenshots);
                mGridEmptyImage.setImageResource(R.drawable.emptytab_screenshots);
                break;
            case FUSE_CONTENT_LOADER_ID:
                mGridEmptyText.setText(R.string.empty_library);
                mGridEmptyImage.setImageResource(R.drawable.emptytab_fuselibrary);
                break;
        }
        // Sets the empty view again after the grid's layout changes.
        mGrid.setEmptyView(mGridEmptyView);
    }

    /**
     * Multiplies by the display density and truncates to whole pixels. At a density of 1.5, 5
     * becomes 7.5 and then 7.
     */
    private int convertDipsToDp(int dip){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dip * scale);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from a cursor that the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onImportFinished(Boolean importSuccessful) {
        // Reloads the current tab whether or not the import succeeded, and releases the finished
        // task.
        getSupportLoaderManager().restartLoader(mCurrentContentLoader, null, GalleryActivity.this);
        mImportMediaTask = null;
    }

    private class MediaClickedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GalleryItemView itemView = (GalleryItemView) view;
            GalleryItem item = itemView.getItem();
            // Items that show splitting progress ignore taps.
            if (item instanceof SplittingProgressGalleryItem) {
                return;
            }
            // Outside multi-select, a tap opens the single item for annotation. Inside it, a tap
            // toggles the item's selection.
            if (mMultiSelectMode == null) {
                Intent launchIntent = AnnotationActivity.getLaunchIntent(getApplicationContext(), itemView.getItem());
                startActivityForResult(launchIntent, 0);
            } else {
                boolean isSelected = mSelectionKeeper.toggleItemSelection(itemView.getItem());
                itemView.setSelected(isSelected);
                // Deselecting the last item logs a cancel with a count of 0 and closes the mode.
                // Otherwise the mode is invalidated so its title shows the new count.
                if (mSelectionKeeper.isSelectionEmpty()) {
                    Analytics.logEvent(Events.Gallery.GALLERY_MULTI_SELECT_CANCEL, "Item Count", Integer.toString(0));
                    mMultiSelectMode.finish();
                } else {
                    mMultiSelectMode.invalidate();
                }
            }
        }
    }

    private class MediaLongClickListener implements AdapterView.OnItemLongClickListener {

        // Long clicks are ignored for a short time after switching content
        private boolean mAcceptClick = true;

        /**
         * Runs when the ignore window ends and lets long clicks through again.
         */
        Runnable timerRunnable = () -> mAcceptClick = true;
        Handler timerHandler = new Handler();

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            GalleryItemView itemView = (GalleryItemView) view;
            GalleryItem item = itemView.getItem();
            // Returning false for a splitting item leaves the long press unconsumed.
            if (item instanceof SplittingProgressGalleryItem) {
                return false;
            }

            if (mAcceptClick) {
                if (mMultiSelectMode == null) {
                    // onCreateActionMode runs inside this call and sets mMultiSelectMode, so the
                    // invalidate below has a mode to use.
                    startSupportActionMode(new MultiSelectActionModeCallback());
                }
                boolean isSelected = mSelectionKeeper.toggleItemSelection(item);
                itemView.setSelected(isSelected);
                mMultiSelectMode.invalidate();
            }

            // The long press is consumed even while ignored, so no ordinary click follows it.
            return true;
        }

        public void startIgnoreTimer() {
            mAcceptClick = false;
            // Removing the pending runnable restarts the window. Switching at 0 ms and again at
            // 600 ms accepts long clicks again only at 1600 ms.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    }
    private final class MultiSelectActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is stored as soon as it is created, so the click listeners can tell that
            // multi-select is active.
            mMultiSelectMode = mode;

            MenuInflater inflater = new MenuInflater(GalleryActivity.this);
            // The library tab inflates its own multi-select menu; the device and screenshot tabs
            // share the other one.
            if ( mCurrentContentLoader == FUSE_CONTENT_LOADER_ID) {
                inflater.inflate(R.menu.multi_select_fuse_library, menu);
            } else {
                inflater.inflate(R.menu.multi_select, menu);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again on every invalidate, so the title always shows the current selection
            // count.
            mode.setTitle(getString(R.string.num_selected, mSelectionKeeper.getSelectedItems().size()));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.send) {
                // Sends all selected items to annotation together. Clearing the selection before
                // finish means onDestroyActionMode sees 0 items and logs no cancel.
                Intent launchIntent = AnnotationActivity.getLaunchIntent(getApplicationContext(), mSelectionKeeper.getSelectedItems());
                startActivityForResult(launchIntent,0);
                mSelectionKeeper.clearSelection();
                mMultiSelectMode.finish();
                return true;
            } else if (itemId == R.id.delete) {
                // Runs only after the user confirms in the dialog below.
                DialogInterface.OnClickListener onYes = (di, whichButton) -> {
                    for (GalleryItem selectedItem : mSelectionKeeper.getSelectedItems()) {
                        // Delete the file from the file system
                        new File(selectedItem.fileLocation).delete();

                        // Now delete from the DB (this should trigger a library reload and adapter swap)
                        try {
                            // If deleting an item fails, the error is logged and reported to
                            // Crashlytics, and the loop moves on to the remaining items.
                            getContentResolver().delete(selectedItem.getContentUri(), null, null);
                        } catch (Exception e){
                            XLog.e(this, e, "Failed to delete item");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    // Reloads the current tab, as the import and the media observer do: the loader
                    // obtained in onCreate is gone once an import or a tab switch has restarted it.
                    getSupportLoaderManager().restartLoader(mCurrentContentLoader, null, GalleryActivity.this);
                    // The selection is cleared before finish, so a delete is not logged as a
                    // cancel.
                    mSelectionKeeper.clearSelection();
                    mMultiSelectMode.finish();
                };

                DialogInterface.OnClickListener onNo = (di, whichButton) -> {
                    // noop
                };

                // The action item is handled as soon as the dialog is shown; nothing is deleted
                // until the positive button is pressed.
                new AlertDialog.Builder(GalleryActivity.this)
                        .setTitle(R.string.warning_delete_from_fuse_title)
                        .setMessage(R.string.warning_delete_from_fuse_body)
                        .setPositiveButton(R.string.button_delete, onYes)
                        .setNegativeButton(R.string.button_no, onNo)
                        .show();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A non-zero count here means the user left multi-select with items still selected,
            // which is logged as a cancel with that count.
            int nSelected = mSelectionKeeper.getSelectedItems().size();
            if (nSelected > 0) {
                Analytics.logEvent(Events.Gallery.GALLERY_MULTI_SELECT_CANCEL, "Item Count", Integer.toString(nSelected));
            }

            mSelectionKeeper.clearSelection();
            // Clearing the mode puts taps back into opening single items, and the selected look is
            // removed from every grid child.
            mMultiSelectMode = null;
            Views.selectAllChildren(mGrid, false);
        }
    }

}
