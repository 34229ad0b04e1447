/*
 * Collects a title, description and destination for each gallery item passed in the intent, one
 * item at a time, and starts an upload for each. On create it shows the first item, then loads
 * entitlement products in the background, keeps the two Knowmia products and fetches upload
 * locations for the unexpired ones into the destination spinner. Each press stores a new share and
 * starts its upload off the main thread; success advances to the next item or ends with a local
 * broadcast, failure shows a dialog and keeps the item.
 */
package com.evvalor.apps.fuse.knowmia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.android.cloudsdk.entitlement.EntitlementLocation;
import com.evvalor.android.cloudsdk.entitlement.EntitlementLocationsRequest;
import com.evvalor.android.cloudsdk.entitlement.EntitlementProduct;
import com.evvalor.android.cloudsdk.entitlement.EntitlementProductsRequest;
import com.evvalor.android.cloudsdk.knowmia.KnowmiaInstance;
import com.evvalor.android.cloudsdk.knowmia.KnowmiaInstanceRequest;
import com.evvalor.apps.fuse.FuseAuthProvider;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.ImageGalleryItem;
import com.evvalor.apps.fuse.ImageHelpers;
import com.evvalor.apps.fuse.ImagePreviewActivity;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.SplittingProgressGalleryItem;
import com.evvalor.apps.fuse.ThumbnailLoadedListener;
import com.evvalor.apps.fuse.ThumbnailLoader;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.Device;
import com.evvalor.utilities.Toasts;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.widget.playback.FullScreenVideoActivity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class used to render the view when sharing video clips. An array list of the
 * chosen Gallery items are passed and managed here. This class instantiate a
 * connection to Knowmia for Uploading.
 *
 */

public class KnowmiaShareActivity extends AppCompatActivity
{

    /**
     * Product names are compared exactly in onProductsLoaded; any other entitlement product is
     * ignored.
     */
    public static final String KNOWMIA_PRO_PRODUCT_NAME        = "KnowmiaPro";
    public static final String KNOWMIA_ENTERPRISE_PRODUCT_NAME = "KnowmiaEnterprise";
    /**
     * Action of the local broadcast sent by finishActivity once the last item's upload has
     * started.
     */
    public static final String KNOWMIA_ITEMS_SENT_FILTER       = "KNOWMIA_ITEMS_SENT";

    private FuseAuthProvider    mFuseAuthProvider;
    private ArrayList<GalleryItem> mGalleryItems;
    /**
     * Index into mGalleryItems of the item being edited; it advances only after an upload starts,
     * so reaching size() means every item was sent.
     */
    private int mCurrentItem;
    /**
     * Filled when locations load; its order matches the spinner rows, so a spinner position
     * indexes straight into it.
     */
    private List<EntitlementLocation> mEntitlementLocations;
    /**
     * Sorted Knowmia products, expired ones included.
     */
    private List<EntitlementProduct>  mKnowmiaProducts;
    private TextView mCurrentItemTextView;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private Spinner  mDestinationSpinner;
    private Button   mUploadButton;
    /**
     * Holds the product and location loads so onDestroy can cancel them; upload work goes into
     * UploadHelper's own container instead.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knowmia_add_details);

        mTitleTextView = (TextView) findViewById(R.id.knowmiaTitleText);
        mDescriptionTextView = (TextView) findViewById(R.id.knowmiaDescriptionText);
        mUploadButton = (Button) findViewById(R.id.knowmiaContinueBtn);
        mCurrentItemTextView = (TextView) findViewById(R.id.knowmiaItemCounterTextView);
        mDestinationSpinner = (Spinner) findViewById(R.id.destination_spinner);
        mUploadButton.setOnClickListener(mOnConnectClick);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        mFuseAuthProvider = new FuseAuthProvider(this.getApplicationContext());
        if (intent != null)
        {
            // Items arrive as a parcelable list under GALLERY_ITEMS; the first is shown at once
            // while destinations load in the background.
            mGalleryItems = intent.getParcelableArrayListExtra("GALLERY_ITEMS");
            mCurrentItem = 0;
            updateUiForCurrentItem();
        }

        loadProducts();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Events.startSession(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Events.stopSession(this);
    }

    @Override
    protected void onDestroy()
    {
        // Disposing before super stops pending product or location results from reaching a
        // destroyed activity's views.
        mDisposables.dispose();
        super.onDestroy();
    }

    private void loadProducts()
    {
        // The entitlement request runs on an IO thread and its result or error is delivered on the
        // main thread; any error leads to the dialog that closes the screen.
        mDisposables.add(
                Single.fromCallable(
                        () -> new EntitlementProductsRequest().getEntitlementProducts(mFuseAuthProvider)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        products -> onProductsLoaded(products),
                        e -> onFailedToLoadDestinations()
                )
        );
    }

    private void onProductsLoaded(final List<EntitlementProduct> products)
    {
        // Keeps only the two Knowmia products and sorts them by name, so KnowmiaEnterprise comes
        // before KnowmiaPro because E sorts before P.
        final ImmutableList<EntitlementProduct> productsList = FluentIterable
            .from(products)
            .filter(p -> p.product.equals(KNOWMIA_ENTERPRISE_PRODUCT_NAME) || p.product.equals(KNOWMIA_PRO_PRODUCT_NAME))
            .toSortedList((p1, p2) -> p1.product.compareTo(p2.product));

        mKnowmiaProducts = productsList;
        if (productsList != null)
        {
            // Expired products are dropped here, so they contribute no destinations.
            final ImmutableList<EntitlementProduct> activeProducts
                    = FluentIterable.from(productsList).filter(p -> !p.hasExpired()).toList();

            // One location request runs per active product on the IO thread and toList gathers
            // every location into one list; an error from any single request fails the whole list
            // and brings up the closing dialog, while no active products gives an empty list and
            // an empty spinner.
            mDisposables.add(
                Observable.fromIterable(activeProducts)
                    .subscribeOn(Schedulers.io())
                    .flatMap(p -> Observable.fromIterable(new EntitlementLocationsRequest().getEntitlementLocations(mFuseAuthProvider, p.product)))
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            locations -> onLocationsLoaded(locations),
                            e -> onFailedToLoadDestinations()
                    )
            );
        }
        else
        {
            onFailedToLoadDestinations();
        }
    }

    private void onFailedToLoadDestinations()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(KnowmiaShareActivity.this);
        builder.setMessage(R.string.upload_failed_to_start_message)
                .setTitle(R.string.upload_failed_to_start_title);
        // OK both dismisses and finishes, since nothing can be shared without destinations.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onLocationsLoaded(final List<EntitlementLocation> locations)
    {
        mEntitlementLocations = locations;
        final List<String> locationList = new ArrayList<>();
        for (EntitlementLocation location : locations)
        {
            locationList.add(location.displayName);
        }

        // Rows are display names in the same order as mEntitlementLocations.
        final ArrayAdapter adapter = new ArrayAdapter<>(this.getApplicationContext(), R.layout.my_list_item, locationList);
        mDestinationSpinner.setAdapter(adapter);

        // Enabled once the destination list is in place, even when empty; with no rows the click
        // handler ignores presses.
        mUploadButton.setEnabled(true);
    }

    private void updateUiForCurrentItem()
    {
        final GalleryItem item = mGalleryItems.get(mCurrentItem);
        final View playGlyph = findViewById(R.id.playGlyph);
        final View spinner = findViewById(R.id.rendering_pauses_spinner);

        // Video and splitting items get their thumbnail from a pooled background loader that calls
        // mThumbnailLoadedListener; the play glyph marks a finished video and the spinner an item
        // still being split.
        if (item instanceof VideoGalleryItem || item instanceof SplittingProgressGalleryItem)
        {
            AsyncTaskPool.runTaskOnPool(AsyncTaskPool.COMMON_THREAD_POOL,
                    new ThumbnailLoader(item, this, mThumbnailLoadedListener));
            playGlyph.setVisibility(item instanceof VideoGalleryItem ? View.VISIBLE : View.GONE);
            spinner.setVisibility(item instanceof SplittingProgressGalleryItem ? View.VISIBLE : View.GONE);
        }
        else
        {
            // Every other item is treated as an image and decoded right here, scaled to the longer
            // window side, e.g. 1920 for a 1080 by 1920 window.
            final ImageGalleryItem imageItem = (ImageGalleryItem) item;
            final Rect windowRect = Device.getWindowRect(this);
            final Bitmap frame = ImageHelpers.loadScaledImageInCorrectOrientation(imageItem.fileLocation,
                    Math.max(windowRect.width(), windowRect.height()));
            final ImageView preview = (ImageView) findViewById(R.id.preview);
            preview.setImageBitmap(frame);

            playGlyph.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }

        // Shows a one-based position, e.g. index 0 of 3 items fills x_of_y with 1 and 3.
        mCurrentItemTextView.setText(String.format(getString(R.string.x_of_y), mCurrentItem + 1, mGalleryItems.size()));
        // The last item's button reads share, earlier ones read next.
        if (mCurrentItem == (mGalleryItems.size() - 1))
        {
            mUploadButton.setText(R.string.share);
        }
        else
        {
            mCurrentItemTextView.setVisibility(View.VISIBLE);
            mUploadButton.setText(R.string.next_carrot);
        }

        // dateAdded is treated as seconds, e.g. 1,700,000,000 becomes 1,700,000,000,000 ms, then
        // formatted with the device's medium date and time formats into the default title.
        final long mediaDate = item.dateAdded * 1000L;
        final Date date = new Date(mediaDate);
        final DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        final String formattedDate = dateFormat.format(date);
        final String formattedTime = timeFormat.format(date);
        final String fuseVideoTitle = String.format(getString(R.string.fuse_default_title), formattedDate, formattedTime);
        mTitleTextView.setText(fuseVideoTitle);
        // The description is cleared for each item and takes focus, since the title is already
        // filled.
        mDescriptionTextView.setText("");
        mDescriptionTextView.requestFocus();
    }

    private void finishActivity()
    {
        // Result and broadcast are sent before finish so both the caller and local listeners learn
        // the uploads started.
        setResult(RESULT_OK);
        final Intent intent = new Intent(KNOWMIA_ITEMS_SENT_FILTER);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private View.OnClickListener mOnConnectClick = (v) ->
            {
                // Ignores presses once every item has been sent.
                if (mCurrentItem < mGalleryItems.size())
                {
                    final int locationIndex = mDestinationSpinner.getSelectedItemPosition();
                    // An empty spinner (no entitled destination) selects no position: -1.
                    if (locationIndex >= 0 && locationIndex < mEntitlementLocations.size())
                    {
                        final EntitlementLocation selectedLocation = mEntitlementLocations.get(locationIndex);
                        final GalleryItem selectedItem = mGalleryItems.get(mCurrentItem);
                        final KnowmiaShare share = new KnowmiaShare(
                                selectedItem.fileLocation,
                                mTitleTextView.getText().toString(),
                                mDescriptionTextView.getText().toString(),
                                selectedLocation.baseUrl,
                                null);

                        // Stores the share and keeps its returned id on the object before the
                        // upload, which the later updateShare call receives.
                        share.id = KnowmiaDatabase.database.trackNewShare(share);
                        // Blocks repeat presses while this item's upload starts; the result
                        // handler re-enables it on either outcome.
                        mUploadButton.setEnabled(false);
                        enqueueUpload(share);
                    }
                }
            };

    private void enqueueUpload(final KnowmiaShare share)
    {
        // Kept in UploadHelper's container rather than mDisposables, so onDestroy does not cancel
        // an upload that is starting.
        UploadHelper.UploadDisposable.add(
            Single.fromCallable(
                () -> startUpload(share)
            )
            .subscribeOn(Schedulers.io())
            .onErrorReturn(e -> {
                FirebaseCrashlytics.getInstance().recordException(e);
                XLog.e(this, e, "Failed to start upload");
                return false;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                success -> {
                    mUploadButton.setEnabled(true);
                    if (success)
                    {
                        Toasts.show(getApplicationContext(), R.string.upload_started);
                        // The index moves only on success, so after a failure the same item stays
                        // on screen for another try.
                        mCurrentItem++;
                        if (mCurrentItem < mGalleryItems.size())
                        {
                            updateUiForCurrentItem();
                        }
                        else
                        {
                            finishActivity();
                        }
                    }
                    else
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(KnowmiaShareActivity.this);
                        builder.setMessage(R.string.upload_failed_to_start_message)
                                .setTitle(R.string.upload_failed_to_start_title);
                        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
            }));
    }

    /**
     * Runs on the IO thread; returns false when the instance lookup throws or UploadHelper
     * declines, and updates the stored share only after the upload has started.
     */
    private boolean startUpload(final KnowmiaShare share)
    {
        KnowmiaInstance result = null;
        try
        {
            result = new KnowmiaInstanceRequest().getKnowmiaInstance(mFuseAuthProvider, share.baseURL);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e(this, e, "Failed to get Knowmia Instance information");
            return false;
        }

        // The client id is prefixed, e.g. a ClientId of abc becomes clientid_abc.
        final String clientId = String.format("clientid_%s", result.ClientId);
        if (!UploadHelper.startUpload(this, mFuseAuthProvider, share, clientId))
        {
            return false;
        }
        KnowmiaDatabase.database.updateShare(share);
        return true;
    }

    public void onClickPreview(final View view)
    {
        if (mCurrentItem < mGalleryItems.size())
        {
            Analytics.logEvent(Events.Share.START_PREVIEW);
            final GalleryItem item = mGalleryItems.get(mCurrentItem);
            // Only video and image types open a preview; any other type does nothing.
            if (item.getType() == GalleryItem.Type.VIDEO)
            {
                FullScreenVideoActivity.launch(this, Uri.parse(item.fileLocation), true);
            }
            else if (item.getType() == GalleryItem.Type.IMAGE)
            {
                ImagePreviewActivity.launch(this, Uri.parse(item.fileLocation));
            }
        }
    }

    /**
     * Puts the loaded thumbnail into the same preview view that image items use.
     */
    private ThumbnailLoadedListener mThumbnailLoadedListener = bitmap -> ((ImageView) findViewById(R.id.preview)).setImageBitmap(bitmap);
}
