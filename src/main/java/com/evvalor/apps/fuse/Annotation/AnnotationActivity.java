/*
 * Runs an image annotation and sharing screen. It takes a list of gallery items from its launch
 * intent, shows them in a paging tray, and loads the selected image into a drawing view where the
 * user scribbles, undoes, redoes and pinch-zooms. Touches on the drawing surface fade the toolbar
 * and tray, and also go to handleZoom, which switches between drawing and zoom mode. Edits are
 * flattened into a new JPEG by applyCurrentEdits and recorded in mOldPathToNewPathMap; keepEdit
 * later commits them per item before the items are sent, uploaded or returned. Sharing goes
 * through the app selector, then a server info request, then either an upload service or a barcode
 * scanner whose result repeats the server choice.
 */
package com.evvalor.apps.fuse.Annotation;

import android.animation.Animator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.android.drawlib.drawingobject.AnnotationsController;
import com.evvalor.android.drawlib.drawingobject.DrawingObject;
import com.evvalor.android.drawlib.drawingobject.DrawingObjectFactory;
import com.evvalor.android.drawlib.model.AnnotationEvent;
import com.evvalor.android.drawlib.model.DrawingModelChangedListener;
import com.evvalor.android.drawlib.view.DrawingView;
import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.progress.ProgressDialogFragment;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.android.sharelib.share.ServerInfo;
import com.evvalor.apps.fuse.AppSelectorView;
import com.evvalor.apps.fuse.ContentUriHelper;
import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.ImageGalleryItem;
import com.evvalor.apps.fuse.PagedImageView;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.SplittingProgressGalleryItem;
import com.evvalor.apps.fuse.ThumbnailLoadedListener;
import com.evvalor.apps.fuse.ThumbnailLoader;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.onboarding.OnboardingDialogFragmentQuickShare;
import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.widget.ScaledRelativeLayout;
import com.evvalor.widget.playback.FullScreenVideoActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Response;

public class AnnotationActivity extends AppCompatActivity
        implements DrawingModelChangedListener, AnnotationToolbar.AnnotationToolbarListener, AppSelectorView.GalleryItemSource {

   //******************************************************************************
   static final long TRAY_INITIAL_COLLAPSE_DELAY = 1000;
   /**
    * Bundle keys for state written in onSaveInstanceState. The color, item, list and map keys are
    * read back in onCreate, and the four scale keys in onPostCreate once layout gives a width.
    */
   private static final String STATE_KEY_CURRENT_COLOR = "currentColor";
   private static final String STATE_KEY_CURRENT_ITEM = "currentGalleryItem";
   private static final String STATE_KEY_CURRENT_ITEMS = "currentGalleryItemList";
   private static final String STATE_KEY_FILE_NAME_MAP = "originalToNewFileMap";
   private static final String STATE_KEY_SCALE = "currentScale";
   private static final String STATE_KEY_SCALE_XREF = "currentScaleXRef";
   private static final String STATE_KEY_SCALE_YREF = "currentScaleYRef";
   private static final String STATE_KEY_SCALE_REF_DENOMINATOR = "currentScaleRefDenominator";
   /**
    * Values for mActionMode. MODE_NONE is entered when a two-finger gesture drops to one finger,
    * so handleZoom stops calling doZoom for the rest of that gesture.
    */
   public static final int MODE_NONE = 0;
   public static final int MODE_DRAWING = 1;
   public static final int MODE_ZOOM = 2;
   //******************************************************************************

   private int mActionMode = MODE_DRAWING;
   private DrawingImageView mDrawingImageView;
   /**
    * Current scribble color, saved into state so the toolbar can restore it. It starts as red,
    * matching setToolToScribble(Color.RED) in onCreate.
    */
   private int mColor = Color.RED;
   /**
    * Items shown in the tray and handed out for sending. keepEdit may replace entries in place
    * with new ImageGalleryItem objects.
    */
   private ArrayList<GalleryItem> mGalleryItems;
   /**
    * Item in the large preview. keepEdit and removeSelectedItem compare it with list entries by
    * reference, so keepEdit reassigns it after replacing an entry.
    */
   private GalleryItem mCurrentGalleryItem;
   private AnnotationToolbar mToolbar;
   private View mPlayGlyph;
   /**
    * Set to black in onCreate and used to fill the whole flattened bitmap before the visible part
    * of the image is drawn over it.
    */
   private Paint mPaint = new Paint();
   private ImagePagerAdapter mPageAdapter;
   /**
    * Alpha applied to the preview and play glyph while the app selector is open, to show they are
    * inactive.
    */
   private final float DISABLED_ALPHA_VALUE = 0.3f;
   private AppSelectorView mAppSelectorView;
   private View mAppSelectorViewWrapper;
   /**
    * Measured once by the layout listener in onCreate and used as the extent of the selector's
    * expand and collapse animation.
    */
   private int mAppSelectorViewWrapperHeight;
   /**
    * Set when the selector takes the items to send. onResume then clears the strokes and reopens
    * the current file, because keepEdits may have renamed an edited copy onto that path.
    */
   private boolean mAskedForItemsToSend = false;
   /**
    * Holds the subscriptions to server info requests; onDestroy clears it so pending responses are
    * disposed with the activity.
    */
   private final CompositeDisposable mServerInfoDisposables = new CompositeDisposable();

   /**
    * Maps an item's original fileLocation to the path of its latest flattened edit. A key's
    * presence makes the preview and the tray thumbnail use the edited copy and keeps the clear
    * button active. keepEdit consumes the entry, and the map is saved in instance state as a
    * Serializable.
    */
   HashMap<String, String> mOldPathToNewPathMap = new HashMap<>();
   private View mContentTrayLayout;
   private View mContentTray;
   /**
    * Pager height measured on its first layout, used as the extent of the tray collapse and expand
    * animations.
    */
   private int mAmountToHideOfContentTray;
   /**
    * Tapping a tray thumbnail flattens edits to the shown item, moves the preview to the tapped
    * item, then collapses the tray with no delay.
    */
   private View.OnClickListener mPreviewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         Analytics.logEvent(Events.Share.START_PREVIEW);
         PagedImageView pagedImageView = (PagedImageView) view;
         showPreviewForPagedImageView(pagedImageView);
         collapseContentTray(0);
      }

   };
   /**
    * Duration in milliseconds of the tray collapse and expand animations.
    */
   private final int TRAY_COLLAPSE_SHOW_LENGTH = 400;


   /**
    * Duration in milliseconds of the tray fade run by transitionTrayVisibility.
    */
   private final long TRAY_VISIBILITY_CHANGE_LENGTH = 200;
   /**
    * The drawer handle toggles the tray. isShown is true only if the pager and all its ancestors
    * are visible.
    */
   private View.OnClickListener mContentDrawerClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (mContentTray.isShown()) {
            collapseContentTray(0);
         } else {
            expandContentTray();
         }
      }
   };
   /**
    * Opens full screen playback; showVideoForCurrent does nothing unless the current item is a
    * video.
    */
   private View.OnClickListener mPlayGlyphClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         showVideoForCurrent();
      }
   };
   /**
    * The first finger down hides the toolbar and fades out the tray so they do not cover the
    * stroke, and the last finger up brings them back. ACTION_MASK strips the pointer index bits,
    * so secondary pointers compare as ACTION_POINTER_DOWN/UP and do not match here. Toolbar state
    * is refreshed on every event, and handleZoom's result becomes the consumed flag.
    */
   private View.OnTouchListener mDrawingViewTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
         if ((motionEvent.getAction() & MotionEvent.ACTION_MASK)
                 == MotionEvent.ACTION_DOWN) {
            mToolbar.hideToolbar();
            AnnotationActivity.this.transitionTrayVisibility(false);


         } else if ((motionEvent.getAction() & MotionEvent.ACTION_MASK)
                 == MotionEvent.ACTION_UP) {
            mToolbar.showToolbar();
            AnnotationActivity.this.transitionTrayVisibility(true);
         }
         AnnotationActivity.this.updateToolbarState();
         return AnnotationActivity.this.handleZoom(view, motionEvent);
      }
   };

   /**
    * Both overloads put the list under "GALLERY_ITEMS", the extra onCreate reads. The single-item
    * overload wraps its item in a one-element list.
    */
   public static Intent getLaunchIntent(Context c, ArrayList<GalleryItem> galleryItems) {
      Intent intent = new Intent(c, AnnotationActivity.class);
      intent.putExtra("GALLERY_ITEMS", galleryItems);
      return intent;
   }

   public static Intent getLaunchIntent(Context c, GalleryItem galleryItem) {
      Intent intent = new Intent(c, AnnotationActivity.class);
      ArrayList<GalleryItem> galleryItems = new ArrayList<>();
      galleryItems.add(galleryItem);
      intent.putExtra("GALLERY_ITEMS", galleryItems);
      return intent;
   }

   /**
    * Fades the tray container in or out. The start callback sets VISIBLE so a fade-in from GONE
    * can be seen. The end callback sets GONE when hiding, so the hidden tray takes no touches and
    * no space.
    */
   private void transitionTrayVisibility(final boolean isShown) {
      mContentTrayLayout.animate()
              .alpha(isShown ? 1f : 0f)
              .setDuration(TRAY_VISIBILITY_CHANGE_LENGTH)
              .setListener(new Animator.AnimatorListener() {
                 @Override
                 public void onAnimationStart(Animator animator) {
                    mContentTrayLayout.setVisibility(View.VISIBLE);
                 }


                 @Override
                 public void onAnimationEnd(Animator animator) {
                    int visibility = isShown ? View.VISIBLE : View.GONE;
                    mContentTrayLayout.setVisibility(visibility);
                 }


                 @Override
                 public void onAnimationCancel(Animator animator) {
                 }


                 @Override
                 public void onAnimationRepeat(Animator animator) {
                 }
              })
              .start();


   }

   /**
    * Mode state machine for one gesture. A first finger down starts in drawing mode. A second
    * finger switches to zoom. A pointer up while two pointers are down leaves one finger and sets
    * MODE_NONE. The final up restores drawing mode.
    */
   private boolean handleZoom(View view, MotionEvent event) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
            // Single touch
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            // Multi touch
            if (mActionMode == MODE_DRAWING) {
               // The first finger already started a stroke; drop it before zooming
               if (undo() == true) {
                  // undo() moves the stroke the first finger began onto the redo stack. Popping it
                  // keeps that aborted stroke from being redone, and the pop is skipped when undo
                  // removed nothing.
                  getDrawingController().getRedoObjects().pop();
               }
            }
            setZoomMode();
            break;

         case MotionEvent.ACTION_POINTER_UP:
            // The pointer count still includes the finger being lifted, so 2 here means exactly
            // one finger remains.
            if (event.getPointerCount() == 2) {
               mActionMode = MODE_NONE;
            }
            break;
         case MotionEvent.ACTION_UP:
            setDrawingMode();
            break;
      }

      // In zoom mode doZoom updates the scale view's mScale and reference point.
      // AdjustObjectsToNewPosition then moves existing strokes to match, both views are redrawn,
      // and doZoom's result is returned. Any other mode returns false.
      if (mActionMode == MODE_ZOOM) {
         boolean result = mDrawingImageView.getScaleImageView().doZoom(event, mDrawingImageView.getWidth(), mDrawingImageView.getHeight());
         mDrawingImageView.AdjustObjectsToNewPosition(
                 mDrawingImageView.getScaleImageView().mScale,
                 mDrawingImageView.getScaleImageView().mXReference,
                 mDrawingImageView.getScaleImageView().mYReference,
                 mDrawingImageView.getWidth(),
                 mDrawingImageView.getHeight());
         // Logs the crop tool once per activity, the first time the zoom leaves its default scale.
         if (!mDrawingImageView.getScaleImageView().isScaleDefault()) {
            analyticsUnique("Crop Tool");
         }
         mDrawingImageView.invalidate();
         mDrawingImageView.getScaleImageView().invalidate();
         return result;
      }
      return false;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.annotation_activity);

      mDrawingImageView = (DrawingImageView) findViewById(R.id.imageContainer);
      mDrawingImageView.getTouchView().setOnTouchListener(this.mDrawingViewTouchListener);

      // Registers the activity for model changes, so each new drawing object gets its export size
      // in onModelChanged.
      getDrawingController().addListener(this);
      setToolToScribble(Color.RED);
      mPlayGlyph = findViewById(R.id.video_icon_layout);
      mPlayGlyph.setOnClickListener(mPlayGlyphClickListener);

      mToolbar = (AnnotationToolbar) findViewById(R.id.annotation_toolbar);
      mToolbar.setToolbarListener(this);

      // The selector gets this activity as its GalleryItemSource and calls getGalleryItemsToSend
      // when sharing to an app.
      mAppSelectorView = new AppSelectorView(this, getSupportFragmentManager(), this);
      mAppSelectorViewWrapper = findViewById(R.id.app_selector_wrapper);
      // The wrapper starts INVISIBLE so layout gives it a real height. The listener stores the
      // first nonzero height, removes itself and sets GONE, so the selector starts hidden but its
      // animation knows how far to expand.
      mAppSelectorViewWrapper.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                 @Override
                 public void onGlobalLayout() {
                    mAppSelectorViewWrapperHeight = mAppSelectorViewWrapper.getHeight();
                    if (mAppSelectorViewWrapperHeight > 0) {
                       mAppSelectorViewWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                       mAppSelectorViewWrapper.setVisibility(View.GONE);
                    }
                 }
              });
      mAppSelectorViewWrapper.setVisibility(View.INVISIBLE);

      // Saved state is read before the intent, so a restored list and current item take precedence
      // over the launch extras below.
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey(STATE_KEY_CURRENT_COLOR)) {
            mToolbar.setScribbleColorTo(savedInstanceState.getInt(STATE_KEY_CURRENT_COLOR));
         }
         if (savedInstanceState.containsKey(STATE_KEY_CURRENT_ITEM)) {
            mCurrentGalleryItem = (GalleryItem) savedInstanceState.get(STATE_KEY_CURRENT_ITEM);
         }
         if (savedInstanceState.containsKey(STATE_KEY_FILE_NAME_MAP)) {
            mOldPathToNewPathMap = (HashMap<String, String>) savedInstanceState.getSerializable(STATE_KEY_FILE_NAME_MAP);
         }
         if (savedInstanceState.containsKey(STATE_KEY_CURRENT_ITEMS)) {
            mGalleryItems = savedInstanceState.getParcelableArrayList(STATE_KEY_CURRENT_ITEMS);
         }
      }

      Intent intent = getIntent();
      // Without the GALLERY_ITEMS extra, no pager, tray or preview is set up, and mPageAdapter and
      // mContentTray stay unset.
      if (intent != null && intent.hasExtra("GALLERY_ITEMS")) {
         if (mGalleryItems == null) {
            mGalleryItems = intent.getParcelableArrayListExtra("GALLERY_ITEMS");
         }
         if (mCurrentGalleryItem == null) {
            // With no restored item, the preview starts on the first item in the list.
            mCurrentGalleryItem = mGalleryItems.get(0);
         }

         final ViewPager contentViewPager = (ViewPager) findViewById(R.id.content_pager);
         mPageAdapter = new ImagePagerAdapter(mGalleryItems, mPreviewClickListener);
         // Keeps up to four pages on each side of the current page instantiated, so small tray
         // pages do not get rebuilt while scrolling.
         contentViewPager.setOffscreenPageLimit(4);

         contentViewPager.setAdapter(mPageAdapter);


         mContentTrayLayout = findViewById(R.id.content_tray_layout);


         // The tray that collapses is the pager itself; mContentTrayLayout is its container, which
         // is the part that fades.
         mContentTray = findViewById(R.id.content_pager);

         // Measures the pager once it has a height, then collapses it after
         // TRAY_INITIAL_COLLAPSE_DELAY (1000 ms), so the tray shows briefly on entry.
         mContentTray.getViewTreeObserver().addOnGlobalLayoutListener(
                 new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                       mAmountToHideOfContentTray = mContentTray.getHeight();
                       mContentTray.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                       // If the content tray is not already collapsed, this makes it shrink.
                       AnnotationActivity.this.collapseContentTray(TRAY_INITIAL_COLLAPSE_DELAY);
                    }
                 });

         View contentDrawerHandle = findViewById(R.id.content_drawer_btn);
         contentDrawerHandle.setOnClickListener(mContentDrawerClickListener);

         loadItemIntoPreview(mCurrentGalleryItem);
      }

      // The quick share onboarding dialog appears once. The flag is stored right after show, so a
      // later launch skips it.
      Boolean hasSeenOnboarding = FuseApplication.getSetting(this, "QUICKSHARE_HAS_SEEN_ONBOARDING");

      if (!hasSeenOnboarding) {
         OnboardingDialogFragmentQuickShare onboardingFragment = new OnboardingDialogFragmentQuickShare();
         onboardingFragment.show(getSupportFragmentManager(), "onboarding");
         FuseApplication.setSetting(this, "QUICKSHARE_HAS_SEEN_ONBOARDING", true);
      }
      mPaint.setColor(Color.BLACK);


   }

   /**
    * Refreshes the toolbar after the views exist, then restores zoom. The reference point was
    * saved in pixels of the old width, so it is rescaled by newWidth / oldWidth once layout runs.
    * For example, a saved width of 1080 and xRef 200 with a new width of 1920 give a factor of
    * about 1.778 and an xRef of about 355.6. yRef uses the same width-based factor.
    */
   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      updateToolbarState();

      if (savedInstanceState != null
              && savedInstanceState.containsKey(STATE_KEY_SCALE)
              && savedInstanceState.containsKey(STATE_KEY_SCALE_REF_DENOMINATOR)
              && savedInstanceState.containsKey(STATE_KEY_SCALE_XREF)
              && savedInstanceState.containsKey(STATE_KEY_SCALE_YREF)) {

         mDrawingImageView.getScaleImageView().mScale = savedInstanceState.getDouble(STATE_KEY_SCALE);

         // Read as an int but held as a double, so currentWidth / refWidth is a floating point
         // division.
         final double refWidth = savedInstanceState.getInt(STATE_KEY_SCALE_REF_DENOMINATOR);
         final double xRef = savedInstanceState.getDouble(STATE_KEY_SCALE_XREF);
         final double yRef = savedInstanceState.getDouble(STATE_KEY_SCALE_YREF);

         mDrawingImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                 new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                       mDrawingImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                       double currentWidth = mDrawingImageView.getScaleImageView().getMeasuredWidth();
                       double scaleFactor = currentWidth / refWidth;

                       mDrawingImageView.getScaleImageView().mXReference = xRef * scaleFactor;
                       mDrawingImageView.getScaleImageView().mYReference = yRef * scaleFactor;
                       // After the reference point moves, the strokes are repositioned to the
                       // restored scale and reference point.
                       mDrawingImageView.AdjustObjectsToNewPosition(
                               mDrawingImageView.getScaleImageView().mScale,
                               mDrawingImageView.getScaleImageView().mXReference,
                               mDrawingImageView.getScaleImageView().mYReference,
                               mDrawingImageView.getWidth(),
                               mDrawingImageView.getHeight());
                    }
                 });

      }
   }

   @Override
   public void onStart() {
      super.onStart();

      Analytics.logEvent(Events.Annotate.ANNOTATE_VIEW_OPENED);
      // Opens an analytics session that onStop closes.
      Events.startSession(this);
   }

   @Override
   public void onStop() {
      super.onStop();

      Events.stopSession(this);
   }

   /**
    * Disposes pending server requests, resets the stroke transform to scale 1.0 with no offset,
    * then lets the scale view release its resources.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      mServerInfoDisposables.clear();
      mAppSelectorView = null;
      mDrawingImageView.AdjustObjectsToNewPosition(1.0, 0, 0, mDrawingImageView.getWidth(), mDrawingImageView.getHeight());
      mDrawingImageView.getScaleImageView().cleanup();
   }

   @Override
   protected void onResume() {
      super.onResume();

      // Set by getGalleryItemsToSend. Reopening fileLocation loads the committed file, because
      // keepEdit removed the mapping that pointed at the edited copy.
      if (mAskedForItemsToSend) {
         clearSelection();
         openImage(Uri.parse(mCurrentGalleryItem.fileLocation));
         mAskedForItemsToSend = false;
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = new MenuInflater(this);
      menuInflater.inflate(R.menu.annotation, menu);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * The share menu item opens the app selector instead of sharing directly.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.share_annotation) {
         showAppSelector();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * The clear button drops a saved edit for the current item and reloads its original file
    * (revertToOriginal). It then discards strokes and zoom (clearSelection).
    */
   @Override
   public void onClearClicked() {
      analyticsUnique("Clear Tool");
      revertToOriginal();
      clearSelection();
   }

   @Override
   public void onUndoClicked() {
      undo();
   }

   @Override
   public void onRedoClicked() {
      redo();
   }

   @Override
   public void onSquiggleSelected(int color) {
      setToolToScribble(color);
   }

   /**
    * Commits edits for every item, so fileLocation values point at edited images. It then marks
    * that onResume must reload, and returns the live list rather than a copy.
    */
   @Override
   public ArrayList<GalleryItem> getGalleryItemsToSend() {
      keepEdits();
      mAskedForItemsToSend = true;
      return mGalleryItems;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // 11001 is the request code used by sendToQRScanner. The scanner returns a server and share
      // target as extras, which restart onServerChosen.
      if ((resultCode == RESULT_OK) && (requestCode == 11001)) {
         Server server = (Server) data.getSerializableExtra("com.evvalor.android.sharelib.extra.SERVER");
         ShareTarget shareTarget = (ShareTarget) data.getSerializableExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET");
         onServerChosen(server, shareTarget);
      }
   }

   /**
    * Commits edits item by item; keepEdit skips items that are not images.
    */
   private void keepEdits() {
      for (int i = 0; i < mGalleryItems.size(); i++) {
         keepEdit(i);
      }
   }

   /**
    * Only image items are handled. The current item's pending strokes and zoom are first flattened
    * into a new file. A mapped edit then replaces the original by rename, and the media store is
    * updated, but only when the original path contains "TechsmithFuse". Otherwise the item is
    * pointed at the edited copy. Either way the mapping is dropped, so afterwards the item refers
    * only to fileLocation.
    */
   private void keepEdit(int pageElementPosition) {
      // if it is a video, nothing to do.
      if (!(mGalleryItems.get(pageElementPosition) instanceof ImageGalleryItem)) {
         return;
      }

      // Identity is checked before the entry can be replaced by set below, so only the current
      // item's unsaved strokes and zoom are flattened.
      boolean isCurrentItem = (mCurrentGalleryItem == mGalleryItems.get(pageElementPosition));
      if (isCurrentItem) {
         applyCurrentEdits();
      }

      GalleryItem galleryItem = mGalleryItems.get(pageElementPosition);
      // A null value means this item has no flattened edit, and nothing further is done to it.
      String newFileName = mOldPathToNewPathMap.get(galleryItem.fileLocation);
      if (newFileName != null) {
         mOldPathToNewPathMap.remove(galleryItem.fileLocation);
         // This branch runs when the path contains the same folder name that getOutputDirectory
         // writes to.
         if (galleryItem.fileLocation.contains("TechsmithFuse")) {
            File oldFile = new File(galleryItem.fileLocation);
            File newFile = new File(newFileName);

            // The edited image replaces the original file
            newFile.renameTo(oldFile);

            // Points the existing media row (by the item's id) at the path and regenerates its
            // thumbnails. The original file was replaced in place, so the item itself stays
            // unchanged.
            try {
               updateContentResolver(galleryItem.fileLocation, galleryItem.id);
            } catch (IllegalArgumentException e) {
               // A media store failure is recorded. The mapping has already been removed, so the
               // edit counts as committed either way.
               FirebaseCrashlytics.getInstance().recordException(e);
            }
         } else {
            try {
               // Otherwise the original stays untouched. The edited copy gets a new media row, and
               // the list entry becomes a new ImageGalleryItem with that row id, the copy's path,
               // the same title, the current time in seconds and type image/jpeg.
               mGalleryItems.set(pageElementPosition, new ImageGalleryItem(updateContentResolver(newFileName, -1), newFileName, galleryItem.title, System.currentTimeMillis() / 1000, "image/jpeg"));
            } catch (IllegalArgumentException e) {
               FirebaseCrashlytics.getInstance().recordException(e);
            }
         }
      }

      if (isCurrentItem) {
         // Refreshes the current reference so later identity checks match the possibly replaced
         // entry.
         mCurrentGalleryItem = mGalleryItems.get(pageElementPosition);
      }
   }

   /**
    * Commits the item's edits before removing it and rebuilds the pager. An empty list ends the
    * activity through cancelSendAndFinish. If the removed item was current, the preview moves to
    * the item now at the same index, or to the last item. For example, removing index 2 of three
    * leaves size 2, so index 1 is shown.
    */
   private void removeSelectedItem(int position) {
      keepEdit(position);
      GalleryItem itemToRemove = mGalleryItems.remove(position);
      mPageAdapter.notifyDataSetChanged();

      if (this.mGalleryItems.isEmpty()) {
         cancelSendAndFinish();
      } else if (mCurrentGalleryItem == itemToRemove) {
         clearSelection();
         if (position >= mGalleryItems.size()) {
            loadItemIntoPreview(mGalleryItems.get(mGalleryItems.size() - 1));
         } else {
            loadItemIntoPreview(mGalleryItems.get(position));
         }
      }
   }

   /**
    * Saves a flattened file only for an image that has strokes to undo or a non-default zoom, and
    * maps the original path to it; a later save for the same item replaces the mapping. The zoom
    * is reset in every case, since it is now part of the saved image.
    */
   private void applyCurrentEdits() {
      if (isImageUpdated()) {
         if (mCurrentGalleryItem instanceof ImageGalleryItem) {
            String newFileName = saveImage();
            if (newFileName != null) {
               mOldPathToNewPathMap.put(mCurrentGalleryItem.fileLocation, newFileName);
            }
         }
      }
      mDrawingImageView.getScaleImageView().resetScaleToDefault();
   }

   /**
    * Counts as edited when there is a stroke to undo or the zoom is not at its default scale.
    */
   private boolean isImageUpdated() {
      return ((getDrawingController().canUndo()) || (!mDrawingImageView.getScaleImageView().isScaleDefault()));
   }

   private void showPreviewForPagedImageView(PagedImageView view) {
      applyCurrentEdits();
      clearSelection();
      loadItemIntoPreview(view.item);
   }

   /**
    * Returns to drawing mode, then sets the factory to mode 0 with the chosen color; mColor keeps
    * the color for saved state.
    */
   private void setToolToScribble(int color) {
      setDrawingMode();
      mColor = color;
      getDrawingFactory().setDrawingMode(0);
      getDrawingFactory().setColor(color);
   }

   private void setZoomMode() {
      mActionMode = MODE_ZOOM;
      mDrawingImageView.getScaleImageView().setZoomMode(true);
   }

   private void setDrawingMode() {
      mActionMode = MODE_DRAWING;
      mDrawingImageView.getScaleImageView().setZoomMode(false);
   }

   AnnotationsController getDrawingController() {
      return mDrawingImageView.getController();
   }

   DrawingObjectFactory getDrawingFactory() {
      return mDrawingImageView.getFactory();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(STATE_KEY_CURRENT_COLOR, mColor);
      outState.putDouble(STATE_KEY_SCALE, mDrawingImageView.getScaleImageView().mScale);
      outState.putDouble(STATE_KEY_SCALE_XREF, mDrawingImageView.getScaleImageView().mXReference);
      outState.putDouble(STATE_KEY_SCALE_YREF, mDrawingImageView.getScaleImageView().mYReference);
      // The scale view's width is saved as the denominator onPostCreate uses to rescale the
      // reference point after recreation.
      outState.putInt(STATE_KEY_SCALE_REF_DENOMINATOR, mDrawingImageView.getScaleImageView().getWidth());

      // Saves the current item, the path map and the list, so onCreate can rebuild the preview and
      // pending edits without the intent extras.
      outState.putParcelable(STATE_KEY_CURRENT_ITEM, mCurrentGalleryItem);
      outState.putSerializable(STATE_KEY_FILE_NAME_MAP, mOldPathToNewPathMap);
      outState.putParcelableArrayList(STATE_KEY_CURRENT_ITEMS, mGalleryItems);
   }

   /**
    * Back closes an open app selector first. Otherwise it commits edits and returns the items to
    * the caller.
    */
   @Override
   public void onBackPressed() {
      if (mAppSelectorViewWrapper.isShown()) {
         hideAppSelector();
      } else {
         cancelSendAndFinish();
      }
   }

   /**
    * Builds an intent with the given action and a title extra; onServerChosen later gives it the
    * upload service as its explicit target.
    */
   private Intent makeSendIntent(String mSendMode, String mDesc) {
      Intent mSendIntent = new Intent(mSendMode);
      mSendIntent.putExtra(Intent.EXTRA_TITLE, mDesc);
      return mSendIntent;
   }

   /**
    * Requests server info on the io scheduler and handles the result on the main thread. A
    * successful response with a host name starts an upload of every item. An unsuccessful
    * response, a missing host name or an error sends the user to the barcode scanner with the same
    * share target.
    */
   @Override
   public void onServerChosen(final Server server, final ShareTarget shareTarget) {
      Observable<Response<ServerInfo>> res = server.getService().getInfo()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
      Observer<Response<ServerInfo>> getInfoObserver = new Observer<Response<ServerInfo>>() {
         @Override
         public void onSubscribe(Disposable d) {
            mServerInfoDisposables.add(d);
         }

         @Override
         public void onNext(Response<ServerInfo> reponse) {
            if (reponse.isSuccessful() && reponse.body().HostName != null) {
               hideAppSelector();
               // Commits the pending edits to the files, as for the other senders.
               getGalleryItemsToSend();
               // Edits are already committed here, so each fileLocation used for a content URI is
               // the final file.
               Intent uploadIntent;
               // More than one item uses ACTION_SEND_MULTIPLE with a list of content URIs; one
               // item uses ACTION_SEND with a single stream URI.
               if (mGalleryItems.size() > 1) {
                  ArrayList<Uri> FileURIs = new ArrayList<>();
                  for (GalleryItem item : mGalleryItems) {
                     FileURIs.add(ContentUriHelper.getContentUri(getApplicationContext(), item.fileLocation));
                  }

                  uploadIntent = makeSendIntent(Intent.ACTION_SEND_MULTIPLE, "multiple");
                  uploadIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, FileURIs);
               } else {
                  uploadIntent = makeSendIntent(Intent.ACTION_SEND, "single");
                  Uri artifactURI = ContentUriHelper.getContentUri(getApplicationContext(), mGalleryItems.get(0).fileLocation);
                  uploadIntent.putExtra(Intent.EXTRA_STREAM, artifactURI);
               }


               // setClass turns the send intent into an explicit start of UploadService, carrying
               // the share target and server alongside the streams.
               uploadIntent.setClass(getApplicationContext(), UploadService.class);
               uploadIntent.putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
               uploadIntent.putExtra("com.evvalor.android.sharelib.extra.SERVER", server);

               // The progress dialog is built from the same extras the service receives.
               Bundle extras = uploadIntent.getExtras();
               getApplicationContext().startService(uploadIntent);

               ProgressDialogFragment.newInstance(extras).show(getFragmentManager(), null);
            } else {
               sendToQRScanner(shareTarget);
            }
         }

         @Override
         public void onError(Throwable e) {
            XLog.e(this, "Something happened", e);
            sendToQRScanner(shareTarget);
         }

         @Override
         public void onComplete() {
         }
      };

      res.subscribe(getInfoObserver);
   }

   /**
    * Launches the barcode scanner with autofocus on and the share target attached. Its result
    * comes back to onActivityResult under request code 11001.
    */
   private void sendToQRScanner(ShareTarget target) {
      Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class)
              .putExtra("AutoFocus", true)
              .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", target);
      startActivityForResult(intent, 11001);
   }

   /**
    * Commits all edits and returns the updated list as RESULT_CANCELED, so the caller can pick up
    * renamed or new files without anything being sent.
    */
   private void cancelSendAndFinish() {
      keepEdits();
      Intent intent = new Intent();
      intent.putExtra("GALLERY_ITEMS", mGalleryItems);
      setResult(RESULT_CANCELED, intent);
      finish();
   }

   private void completedSendAndFinish() {
      setResult(RESULT_OK);
      finish();
   }

   /**
    * Returns the controller's result, so handleZoom knows whether a stroke was actually removed
    * before it pops the redo stack.
    */
   private boolean undo() {
      analyticsUnique("Undo Tool");
      boolean result = getDrawingController().undo();
      updateToolbarState();
      return result;
   }

   private void redo() {
      analyticsUnique("Redo Tool");
      getDrawingController().redo();
      updateToolbarState();
   }

   /**
    * Marks the item's position in the adapter and rebuilds the pager so the highlight moves. An
    * image shows the drawing view and toolbar and opens the edited copy if one is mapped,
    * otherwise the original. Other items show the play layout, load their thumbnail on the shared
    * pool, show the play glyph only for videos and show the spinner only for splitting progress
    * items.
    */
   private void loadItemIntoPreview(GalleryItem galleryItem) {
      mPageAdapter.setCurrentItem(galleryItem);
      mPageAdapter.notifyDataSetChanged();
      mCurrentGalleryItem = galleryItem;

      if (galleryItem instanceof ImageGalleryItem) {
         updateToolbarState();
         mDrawingImageView.setVisibility(View.VISIBLE);
         mToolbar.setVisibility(View.VISIBLE);
         mPlayGlyph.setVisibility(View.GONE);
         String originalFileLocation = galleryItem.fileLocation;
         String fileLocationToOpen = mOldPathToNewPathMap.get(originalFileLocation);

         if (fileLocationToOpen == null) {
            fileLocationToOpen = originalFileLocation;
         }
         openImage(Uri.parse(fileLocationToOpen));
      } else {
         mPlayGlyph.setVisibility(View.VISIBLE);
         mToolbar.setVisibility(View.GONE);
         mDrawingImageView.setVisibility(View.GONE);

         View playGlyph = findViewById(R.id.play_glyph);
         View progressSpinner = findViewById(R.id.rendering_pauses_spinner);
         AsyncTaskPool.runTaskOnPool(AsyncTaskPool.COMMON_THREAD_POOL,
                 new ThumbnailLoader(galleryItem, this, mThumbnailLoadedListener));

         playGlyph.setVisibility(galleryItem instanceof VideoGalleryItem ? View.VISIBLE : View.GONE);
         progressSpinner.setVisibility(galleryItem instanceof SplittingProgressGalleryItem ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Tool names already reported. analyticsUnique logs each name at most once per activity
    * instance.
    */
   ArrayList<String> mLoggedValues = new ArrayList<>();

   /**
    * Logs drawing use only if at least one stroke exists.
    */
   private void analyticsForDrawing() {
      if (getDrawingController().canUndo()) {
         analyticsUnique("Drawing Tool");
      }
   }

   /**
    * The texture size starts at the GL maximum, with 0 replaced by 2048 and values above 4096
    * capped at 4096. On each OutOfMemoryError the size is halved and the load retried, down to
    * 1024. For example, 4096 fails, then 2048 fails, then 1024 fails; the next size, 512, is below
    * 1024, so the error is rethrown.
    */
   private void openImage(Uri uri) {
      if (uri != null) {
         boolean bitmapCreated = false;
         int textureSize = getMaxGLBufferDimmension();
         if (textureSize == 0)
            textureSize = 2048;
         if (textureSize > 4096)
            textureSize = 4096;

         while (!bitmapCreated) {
            try {
               mDrawingImageView.setImage(uri, textureSize, textureSize);
               bitmapCreated = true;
            } catch (java.lang.OutOfMemoryError t) {
               FirebaseCrashlytics.getInstance().recordException(t);
               Log.e("openImage", "Out of Memory on:" + Integer.toString(textureSize) + ", reallocating smaller.");
               textureSize /= 2;
               if (textureSize < 1024) {
                  throw new OutOfMemoryError(t.toString());
               }
            }
         }
      }
   }

   /**
    * Undo and redo fade when they have nothing to act on. Clear fades only when there is nothing
    * to undo or redo, no saved edit for the current item, and the zoom is at its default scale.
    */
   private void updateToolbarState() {
      mToolbar.setUndoFaded(!getDrawingController().canUndo());
      mToolbar.setRedoFaded(!getDrawingController().canRedo());
      mToolbar.setClearFaded(
              !getDrawingController().canUndo() &&
                      !getDrawingController().canRedo() &&
                      !mOldPathToNewPathMap.containsKey(mCurrentGalleryItem.fileLocation) &&
                      mDrawingImageView.getScaleImageView().isScaleDefault());
   }

   private void showAppSelector() {
      transitionAppSelector(true);
   }

   private void hideAppSelector() {
      transitionAppSelector(false);
   }

   /**
    * Only VISIBLE counts as expanded, so INVISIBLE or GONE are both treated as collapsed, and a
    * call that matches the current state does nothing. Expanding hides the tray and toolbar and
    * dims and disables the preview; collapsing restores them. Preview touch is disabled while the
    * selector is open.
    */
   private void transitionAppSelector(boolean isExpanding) {
      boolean isCurrentlyExpanded = mAppSelectorViewWrapper.getVisibility() == View.VISIBLE;
      if (isExpanding != isCurrentlyExpanded) {
         if (isExpanding) {
            mContentTrayLayout.setVisibility(View.GONE);
            mDrawingImageView.setAlpha(DISABLED_ALPHA_VALUE);
            mPlayGlyph.setAlpha(DISABLED_ALPHA_VALUE);
            mPlayGlyph.setEnabled(false);
            mToolbar.setVisibility(View.GONE);
         } else {
            mContentTrayLayout.setVisibility(View.VISIBLE);
            mDrawingImageView.setAlpha(1f);
            mPlayGlyph.setAlpha(1f);
            mPlayGlyph.setEnabled(true);
            mToolbar.setVisibility(View.VISIBLE);
         }

         // The animation runs over the height measured in onCreate. Its listener switches the
         // wrapper to WRAP_CONTENT once it ends shown.
         ExpandAnimation appSelectorAnimation = ExpandAnimation.createVerticalAnimation(mAppSelectorViewWrapper, 300, mAppSelectorViewWrapperHeight);
         appSelectorAnimation.setAnimationListener(this.new AppSelectorAnimationListener());
         mAppSelectorViewWrapper.startAnimation(appSelectorAnimation);
         mDrawingImageView.enableTouch(mDrawingImageView, !isExpanding);
      }
   }

   /**
    * Runs only while the pager is VISIBLE, optionally after a start delay; expandContentTray uses
    * the same animation factory but only while the pager is not VISIBLE.
    */
   private void collapseContentTray(long startOffsetInMilliseconds) {
      if (mContentTray.getVisibility() == View.VISIBLE) {
         ExpandAnimation animation = ExpandAnimation.createVerticalAnimation(mContentTray, TRAY_COLLAPSE_SHOW_LENGTH, mAmountToHideOfContentTray);
         animation.setStartOffset(startOffsetInMilliseconds);
         mContentTray.startAnimation(animation);
      }
   }

   private void expandContentTray() {
      if (mContentTray.getVisibility() != View.VISIBLE) {
         ExpandAnimation animation = ExpandAnimation.createVerticalAnimation(mContentTray, TRAY_COLLAPSE_SHOW_LENGTH, mAmountToHideOfContentTray);
         mContentTray.startAnimation(animation);
      }
   }

   private DrawingView getDrawingView() {
      return mDrawingImageView.getDrawingView();
   }

   private ScaledRelativeLayout getImageContainer() {
      return mDrawingImageView;
   }

   /**
    * The timestamp includes milliseconds, so saves made within the same second get different file
    * names. Locale.US keeps the digits ASCII in the file name.
    */
   private static String getTimeStamp() {
      Date now = new Date(System.currentTimeMillis());
      SimpleDateFormat sdf =
              new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

      return sdf.format(now);
   }

   /**
    * Edited images go into a subfolder of the public Pictures directory.
    */
   private File getOutputDirectory() {
      File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      return new File(parentDir, "TechsmithFuse");
   }

   /**
    * The output size starts as the source bitmap size. getRectangles gives the visible source
    * region (sx by sy) and its on-screen destination. dx and dy are screen pixels per source
    * pixel, so sx/dx is the output width. The result is clamped up to the source size if larger,
    * or raised to the container size if smaller. For example, a 4000x3000 source zoomed to a
    * 2000-pixel-wide region drawn 1080 wide gives dx 0.27 and a width of about 7407, so 4000x3000
    * is used.
    */
   private Bitmap getFlattenedBitmap() {
      Rect screenShotSource = new Rect();
      Rect screenSHotDest = new Rect();
      Bitmap sourceBitmap = mDrawingImageView.getBitmap();

      int width = sourceBitmap.getWidth();
      int height = sourceBitmap.getHeight();

      if (mDrawingImageView.getScaleImageView().getRectangles(
              sourceBitmap.getWidth(),
              sourceBitmap.getHeight(),
              mDrawingImageView.getDrawingView().getWidth(),
              mDrawingImageView.getDrawingView().getHeight(),
              screenShotSource,
              screenSHotDest)) {
         double sx = screenShotSource.right - screenShotSource.left;
         double sy = screenShotSource.bottom - screenShotSource.top;

         double dx = (screenSHotDest.right - screenSHotDest.left) / (double) (sourceBitmap.getWidth());
         double dy = (screenSHotDest.bottom - screenSHotDest.top) / (double) (sourceBitmap.getHeight());
         // Guards the divisions against a zero or near-zero destination size.
         if (dx > 0.000001 && dy > 0.000001) {
            width = (int) (sx / dx);
            height = (int) (sy / dy);

            // If either dimension would be bigger, then keep them the same to save memory
            if (width > sourceBitmap.getWidth() || height > sourceBitmap.getHeight()) {
               width = sourceBitmap.getWidth();
               height = sourceBitmap.getHeight();
            } else if (width < getImageContainer().getWidth() || height < getImageContainer().getHeight()) {
               width = getImageContainer().getWidth();
               height = getImageContainer().getHeight();
            }

         }
      }
      Bitmap b = null;
      // Halves both dimensions on each OutOfMemoryError until the allocation succeeds.
      while (b == null) {
         try {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         } catch (java.lang.OutOfMemoryError t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            Log.e("getFlattenedBitmap", "Out of Memory Exception, reducing memory alloc size");
            width /= 2;
            height /= 2;
         }
      }

      // Set the transform to the output size
      mDrawingImageView.AdjustObjectsToNewPosition(1.0, 0, 0, mDrawingImageView.getWidth(), mDrawingImageView.getHeight());
      // The stroke transform is rescaled so that view coordinates map onto the output bitmap. For
      // example, a view 1080 wide and an output 4000 wide at scale 1.0 give a factor of 0.27.
      mDrawingImageView.AdjustObjectsToNewPosition(
              mDrawingImageView.getScaleImageView().mScale * mDrawingImageView.getWidth() / width,
              mDrawingImageView.getScaleImageView().mXReference,
              mDrawingImageView.getScaleImageView().mYReference,
              width,
              height);
      // Line height needs to stay the same size per original image size, not be based on the image scale amount
      mDrawingImageView.setStrokeThickness(1.0, width, height);
      // Recomputes the source and destination rectangles for the output size, so the image is
      // drawn into the new bitmap at the same crop as on screen.
      mDrawingImageView.getScaleImageView().getRectangles(
              width,
              height,
              mDrawingImageView.getWidth(),
              mDrawingImageView.getHeight(),
              screenShotSource,
              screenSHotDest);

      Canvas c = new Canvas(b);
      //If user has used zoom (scaling), flood fill whole screen with black to make sure there are no gaps left around
      //the edges.
      c.drawRect(0, 0, width, height, mPaint);
      c.drawBitmap(mDrawingImageView.getBitmap(), screenShotSource, screenSHotDest, null);
      getDrawingView().drawToCanvas(c);
      analyticsForDrawing();
      return b;
   }

   /**
    * Writes the flattened bitmap as a timestamped JPEG in the output folder and recycles the
    * bitmap after saving. It returns null when the save reports failure.
    */
   private String saveImage() {
      String fileName = new File(getOutputDirectory(), getTimeStamp() + ".jpg").getPath();

      Bitmap bitmap = getFlattenedBitmap();
      boolean success = false;
      if (bitmap != null) {
         success = Bitmaps.save(bitmap, fileName);
         bitmap.recycle();
      }

      if (!success) {
         fileName = null;
      }

      return fileName;
   }

   /**
    * Drops all strokes, tells listeners the model was cleared, resets zoom and refreshes the
    * toolbar. Saved edit files and the path map are left as they are.
    */
   private void clearSelection() {
      getDrawingController().clear();
      getDrawingController().notifyListeners(AnnotationEvent.CLEARED);
      mDrawingImageView.resetScalingToDefault();
      updateToolbarState();
   }

   /**
    * Acts only when the current item has a saved edit. It drops that mapping and reloads the
    * original file, so the preview and tray no longer use the copy.
    */
   private void revertToOriginal() {
      if (mOldPathToNewPathMap.containsKey(mCurrentGalleryItem.fileLocation)) {
         mOldPathToNewPathMap.remove(mCurrentGalleryItem.fileLocation);
         openImage(Uri.parse(mCurrentGalleryItem.fileLocation));
      }
   }

   /**
    * An id of 0 or more updates that media store row and refreshes its thumbnails. A negative id
    * inserts a new row and returns its id; an insert that the media store refuses throws.
    */
   private long updateContentResolver(String pictureFilename, long originalPictureID) throws IllegalArgumentException {
      ContentValues values = new ContentValues();
      // The DATA column holds the file path, so the row is tied to the file through the path.
      values.put(MediaStore.Images.Media.DATA, pictureFilename);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

      if (originalPictureID >= 0) {
         String selection = MediaStore.Images.Media._ID + "=?";
         String[] selectionArgs = new String[]{Long.toString(originalPictureID)};
         getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, selection, selectionArgs);
         refreshImageThumbnail(getContentResolver(), originalPictureID, pictureFilename);
      } else {
         // A null insert result is turned into an exception, which both callers in keepEdit catch
         // and record.
         Uri inserted = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
         if (inserted == null) {
            throw new IllegalArgumentException("The media store took no row for " + pictureFilename);
         }
         originalPictureID = ContentUris.parseId(inserted);
      }

      return originalPictureID;
   }

   /**
    * Deletes each thumbnail file recorded for the image id, and deletes its row only when the file
    * delete succeeds. It then asks the media scanner to rescan the image path.
    */
   private void refreshImageThumbnail(ContentResolver contentResolver, long imageId, String filePath) {
      Cursor cursor = contentResolver.query(
              MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
              null,
              MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
              new String[]{String.valueOf(imageId)},
              null);

      if (cursor != null) {
         // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop body
         // does not run.
         cursor.moveToFirst();
         while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            File file = new File(path);
            if (file.delete()) {
               contentResolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                       MediaStore.Images.Thumbnails._ID + "=?",
                       new String[]{String.valueOf(id)});
            }
            cursor.moveToNext();
         }
         cursor.close();
      }

      MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
   }

   /**
    * Opens full screen playback only for video items; splitting progress items and images do
    * nothing.
    */
   private void showVideoForCurrent() {
      if (mCurrentGalleryItem instanceof VideoGalleryItem) {
         FullScreenVideoActivity.launch(this, Uri.parse(mCurrentGalleryItem.fileLocation), true);
      }
   }

   /**
    * Each newly created drawing object records the drawing view's size as its export size.
    */
   @Override
   public void onModelChanged(AnnotationEvent modelChangeType) {
      if (modelChangeType == AnnotationEvent.CREATED) {
         DrawingObject newObject = getDrawingController().getCurrentDrawingObject();
         if (newObject != null) {
            newObject.setExportSize(getDrawingView().getWidth(), getDrawingView().getHeight());
         }
      }
   }

   /**
    * Puts the loaded thumbnail into the preview image inside the play layout for non-image items.
    */
   private ThumbnailLoadedListener mThumbnailLoadedListener
           = new ThumbnailLoadedListener() {
      @Override
      public void thumbnailLoaded(Bitmap image) {
         ImageView videoGlyph = (ImageView) mPlayGlyph.findViewById(R.id.video_preview);
         videoGlyph.setImageBitmap(image);
      }
   };

   /**
    * Reads the GL maximum texture size. If the query writes nothing, the array's initial 0 is
    * returned, and openImage replaces it with 2048.
    */
   private int getMaxGLBufferDimmension() {
      int[] maxTextureSize = new int[1];

      GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
      return maxTextureSize[0];
   }

   /**
    * Logs a tool selection event only the first time each key is seen in mLoggedValues.
    */
   private void analyticsUnique(String key) {
      if (!ArrayHelpers.arrayContains(mLoggedValues.toArray(), key)) {
         mLoggedValues.add(key);
         Analytics.logEvent(Events.Annotate.ANNOTATE_TOOL_SELECTED, "Tool", key);
      }
   }

   /**
    * Adapter for the thumbnail tray. It shares the activity's item list by reference, highlights
    * the selected position, and shows a progress bar on splitting progress items. getItemPosition
    * returning POSITION_NONE makes notifyDataSetChanged rebuild every page, which refreshes
    * highlights and edited thumbnails.
    */
   public class ImagePagerAdapter extends PagerAdapter {
      private View.OnClickListener mOnImageClickedListener = null;
      private ArrayList<GalleryItem> mSelectedItems;
      public ProgressBar mProgressBar;
      private int mSelectedPosition = 0;
      private int mSelectedBackgroundColor;
      private int mNormalBackgroundColor;

      ImagePagerAdapter(ArrayList<GalleryItem> items, View.OnClickListener listener) {
         mSelectedItems = items;
         mOnImageClickedListener = listener;
         mNormalBackgroundColor = Color.BLACK;
         mSelectedBackgroundColor = AnnotationActivity.this.getResources().getColor(R.color.theme_orange);
      }

      /**
       * Removal by page position goes to removeSelectedItem, which commits that item's edits
       * first.
       */
      public void removeClicked(int pageElementPosition) {
         AnnotationActivity.this.removeSelectedItem(pageElementPosition);
      }

      /**
       * indexOf uses equals. An item not in the list gives -1, which matches no page, so nothing
       * is highlighted.
       */
      public void setCurrentItem(GalleryItem currentItem) {
         mSelectedPosition = mGalleryItems.indexOf(currentItem);
      }

      @Override
      public float getPageWidth(int position) {
        // A page takes 21% of the pager width in landscape and 35% in portrait, showing about 4.8
        // and 2.9 thumbnails at once.
        float result = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                 ?.21f
                 :0.35f;
         return result;
      }

      @Override
      public int getCount() {
         return mSelectedItems.size();
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return (view == (View) object);
      }

      /**
       * Inflates one thumbnail page, colors its wrapper orange when selected, and shows the edited
       * or stored thumbnail. The page view itself is returned as the key object. mProgressBar
       * holds only the bar of the page instantiated last.
       */
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         GalleryItem item = mSelectedItems.get(position);
         View view = View.inflate(AnnotationActivity.this.getApplicationContext(), R.layout.paged_image_view, null);
         PagedImageView image = (PagedImageView) view.findViewById(R.id.pageimage);
         View imageWrapper = view.findViewById(R.id.pageImageWrapper);
         imageWrapper.setBackgroundColor((position == mSelectedPosition) ? mSelectedBackgroundColor : mNormalBackgroundColor);
         Bitmap smallBitmap = getCorrectThumbnail(item);

         mProgressBar = (ProgressBar) view.findViewById(R.id.marker_progress);
         if (item instanceof SplittingProgressGalleryItem) {
            mProgressBar.setVisibility(View.VISIBLE);
         } else {
            mProgressBar.setVisibility(View.GONE);
         }

         image.init(position, item, this, view.findViewById(R.id.removeIcon));
         image.setImageBitmap(smallBitmap);
         image.setOnClickListener(mOnImageClickedListener);
         ((ViewPager) container).addView(view, 0);
         return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         ((ViewPager) container).removeView((View) object);
      }

      /**
       * With a mapped edit, the full edited file is decoded and cropped to a 512x384 thumbnail.
       * Otherwise the item's own stored thumbnail is loaded.
       */
      private Bitmap getCorrectThumbnail(GalleryItem item) {
         Bitmap bitmap;
         if (mOldPathToNewPathMap.containsKey(item.fileLocation)) {
            Bitmap isBig = BitmapFactory.decodeFile(mOldPathToNewPathMap.get(item.fileLocation));
            bitmap = ThumbnailUtils.extractThumbnail(isBig, 512, 384);
         } else {
            bitmap = item.loadThumbnail(getApplicationContext());
         }
         return bitmap;
      }


      @Override
      public int getItemPosition(Object object) {
         // Reports every page as changed, so notifyDataSetChanged discards and re-creates all
         // pages.
         return POSITION_NONE;
      }
   }

   /**
    * After the selector animation ends shown, its height becomes WRAP_CONTENT, so it can resize to
    * its content instead of staying at the animated fixed height.
    */
   private class AppSelectorAnimationListener implements Animation.AnimationListener {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         if (mAppSelectorViewWrapper.isShown()) {
            mAppSelectorViewWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
         }
      }


      @Override
      public void onAnimationRepeat(Animation animation) {
      }
   }
}
