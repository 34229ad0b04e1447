package com.evvalor.apps.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.hosts.HorizontalDeviceListAdapter;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Maintains the app selection view, including the horizontal list.
 */
public class AppSelectorView implements
    View.OnClickListener,
    TriangleView.TriangleViewInitializedListener
{
  /**
   * Set by showDeviceList and read by the item-click listener and hasInitialized; stays null until
   * a device list has been shown.
   */
  ShareTarget mShareTarget;
  Set<Server> mAllServers;
  Context mContext;
  HorizontalListView mHorizontalListView;
  /**
   * Device entries in server iteration order, followed by one add-more entry whose server is null.
   */
  ArrayList<HorizontalDeviceListAdapter.DeviceInfoElement> mAllDevices;
  HorizontalDeviceListAdapter mAdapter;
  FragmentManager mFragmentManager;
  private TriangleView mTriangleView;
  private View mDevicelistView;
  private View mTriangleDividerLeftView;
  private LinearLayout.LayoutParams mTriangleDividerLeftInitialParams;
  private GalleryItemSource mGalleryItemSource;
  private View mCamtasiaBtnLayout;
  /**
   * Index into libraryScreenNames, so valid values are 0 to 3; only the Activity constructor sets
   * it, otherwise it stays 0.
   */
  private int callingLibraryScreenId;
  private String[] libraryScreenNames = {"Camera", "Fuse", "Device", "Screenshots"};
  /**
   * Width of the app buttons row, cached on layout because it reads 0 before the first layout
   * pass; it is used to centre the triangle under Snagit.
   */
  private int mParentViewWidth;

  // Interface to get the things we need from the hosting activity
  public interface GalleryItemSource
  {
    ArrayList<GalleryItem> getGalleryItemsToSend();

    void onServerChosen(final Server chosenServer, final ShareTarget chosenTarget);
  }

  /**
   * Builds the selector from an inflated root view, looking every child up under that view rather
   * than in an Activity.
   */
  public AppSelectorView(GalleryItemSource galleryItemSource,
      FragmentManager fragmentManager, final View view)
  {
    mFragmentManager = fragmentManager;
    mGalleryItemSource = galleryItemSource;
    mContext = view.getContext();
    // Wire up the button listeners
    view.findViewById(R.id.sendToSnagitButton).setOnClickListener(this);
    view.findViewById(R.id.sendToCamtasiaButton).setOnClickListener(this);
    view.findViewById(R.id.sendToKnowmiaButton).setOnClickListener(this);

    mHorizontalListView = (HorizontalListView)view.findViewById(R.id.horizontalDeviceList);
    mDevicelistView = view.findViewById(R.id.devicelistview);

    mTriangleDividerLeftView = view.findViewById(R.id.triangleDividerLeft);
    final View appBtnsLayout = view.findViewById(R.id.app_buttons_layout);
    ViewTreeObserver vto = appBtnsLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout()
      {
        // Width is read on layout callbacks, and the listener is removed once it is non-zero.
        mParentViewWidth = appBtnsLayout.getWidth();
        if (mParentViewWidth > 0)
        {
          appBtnsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
    mTriangleView = (TriangleView)view.findViewById(R.id.triangleView);
    mCamtasiaBtnLayout = view.findViewById(R.id.sendToCamtasiaButton);

    // The original height and gravity are kept so moveAppSelectedTriangle can rebuild the divider
    // params with only the width changed.
    mTriangleDividerLeftInitialParams = (LinearLayout.LayoutParams)mTriangleDividerLeftView.getLayoutParams();
    mTriangleView.setSizeUpdatedListener(this);
  }

  /**
   * Builds the selector from the hosting Activity's own views; the context must be an Activity or
   * the casts throw.
   */
  public AppSelectorView(GalleryItemSource galleryItemSource,
      FragmentManager fragmentManager, Context context)
  {
    // Extra defaults to 0, which selects "Camera" in libraryScreenNames.
    callingLibraryScreenId = ((Activity)context).getIntent().getIntExtra("SELECTION_STATE", 0);
    mFragmentManager = fragmentManager;
    mGalleryItemSource = galleryItemSource;
    mContext = context;
    // Wire up the button listeners
    ((Activity)context).findViewById(R.id.sendToSnagitButton).setOnClickListener(this);
    ((Activity)mContext).findViewById(R.id.sendToCamtasiaButton).setOnClickListener(this);
    ((Activity)mContext).findViewById(R.id.sendToKnowmiaButton).setOnClickListener(this);
    mHorizontalListView = (HorizontalListView)((Activity)mContext).findViewById(R.id.horizontalDeviceList);
    mDevicelistView =  ((Activity)mContext).findViewById(R.id.devicelistview);

    mTriangleDividerLeftView = ((Activity)mContext).findViewById(R.id.triangleDividerLeft);
    final View appBtnsLayout = ((Activity)mContext).findViewById(R.id.app_buttons_layout);
    ViewTreeObserver vto = appBtnsLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout()
      {
        mParentViewWidth = appBtnsLayout.getWidth();
        // keep listening until the layout has a real width
        if (mParentViewWidth > 0)
        {
          appBtnsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
    mTriangleView = (TriangleView)((Activity)mContext).findViewById(R.id.triangleView);
    mCamtasiaBtnLayout = ((Activity)mContext).findViewById(R.id.sendToCamtasiaButton);
    mTriangleDividerLeftInitialParams = (LinearLayout.LayoutParams)mTriangleDividerLeftView.getLayoutParams();
    mTriangleView.setSizeUpdatedListener(this);
  }

  /**
   * Shows the QR code scanner for adding a host.
   *
   * @param shareTarget The app being sent to
   */
  public void sendToQRScanner(ShareTarget shareTarget)
  {
    Intent launchIntent = new Intent(mContext, BarcodeCaptureActivity.class)
        .putExtra("AutoFocus", true)
        .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
    // With a non-Activity context nothing is launched, because startActivityForResult needs an
    // Activity.
    if(mContext instanceof Activity)
    {
      Activity parentActivity = (Activity)mContext;
      // The result comes back to the hosting Activity's onActivityResult under request code 11001.
      parentActivity.startActivityForResult(launchIntent, 11001);
    }
  }

  /***
   * Sends the gallery items to the specified {@code server} and {@code shareTarget}.
   *
   * @param server The {@link Server} to send this data to.  If the server is null, shows the QR code scanner
   * @param shareTarget The shareTarget to send the galleryItems to.
   */
  public void sendToHost(Server server, ShareTarget shareTarget)
  {
    // announce to listener
    if (server == null)
    {
      sendToQRScanner(shareTarget);
    }
    else
    {
      mGalleryItemSource.onServerChosen(server,shareTarget);
    }
  }

  /* Send button listeners  */

  /**
   * Handler for all the buttons.
   */
  @Override
  public void onClick(View button)
  {
    ArrayList<GalleryItem> galleryItems;
    // Logged for every click, including ids that match no case below.
    Analytics.logEvent(Events.Share.SHARE_OPENED, "LibraryTab", libraryScreenNames[callingLibraryScreenId]);
    switch (button.getId())
    {
      case R.id.sendToCamtasiaButton:
        Analytics.logEvent(Events.Share.PRODUCT_PICKED, "Product", ShareTarget.CAMTASIA.getDisplayName(button.getContext()));
        showDeviceList(ShareTarget.CAMTASIA);
        break;
      case R.id.sendToSnagitButton:
        Analytics.logEvent(Events.Share.PRODUCT_PICKED, "Product", ShareTarget.SNAGIT.getDisplayName(button.getContext()));
        showDeviceList(ShareTarget.SNAGIT);
        break;
      // Knowmia skips the Wi-Fi check and the device list and goes straight to the helper.
      case R.id.sendToKnowmiaButton:
        galleryItems = mGalleryItemSource.getGalleryItemsToSend();
        Analytics.logEvent(Events.Share.PRODUCT_PICKED, "Product", ShareTarget.KNOWMIA.getDisplayName(button.getContext()));
        // hand to the select app helper to deal with this.
        SelectTargetAppHelper helper = new SelectTargetAppHelper(mContext, mFragmentManager, galleryItems);
        helper.launchActionForProduct(ShareTarget.KNOWMIA);
        break;
      default:
        break;
    }
  }

  /**
   * Determines if we have servers of the relivent type, and if so, display the set of servers we
   * can send the appropriate type of file to.  If there are no servers launch the appropriate
   * fragments for information about that product.
   *
   * @param shareTarget - The product to share to
   */
  private void showDeviceList(ShareTarget shareTarget)
  {
    // Discovery needs Wi-Fi, so without it only the no-connection dialog is shown.
    if (!NetworkState.isConnectedToWiFi(mContext.getApplicationContext()))
    {
      DialogFragment dialog = new NoConnectionDialogFragment();
      dialog.show(mFragmentManager, "no_connection_available");
    }
    else
    {
      mAllServers = shareTarget.getServers(mContext.getApplicationContext());
      // With no known servers of this type, the product's marketing fragment is shown instead of
      // an empty list.
      if (mAllServers.isEmpty())
      {
        ArrayList<GalleryItem> galleryItems = mGalleryItemSource.getGalleryItemsToSend();
        SelectTargetAppHelper helper = new SelectTargetAppHelper(mContext, mFragmentManager, galleryItems);
        helper.launchMarketingFragment(shareTarget);
      }
      else
      {
        mShareTarget = shareTarget;
        mDevicelistView.setVisibility(View.VISIBLE);
        moveAppSelectedTriangle(mShareTarget);
        mAllDevices = new ArrayList<>();
        Iterator<Server> iterator = mAllServers.iterator();
        while (iterator.hasNext())
        {
          Server eachServer = iterator.next();
          mAllDevices.add(new HorizontalDeviceListAdapter.DeviceInfoElement(eachServer, false));
        }
        // The add-more entry must stay last; the item-click listener recognises it by its flag,
        // not by its position.
        mAllDevices.add(new HorizontalDeviceListAdapter.DeviceInfoElement(null, true)); // last element is the add-more entry
        mAdapter = new HorizontalDeviceListAdapter(mContext, mAllDevices);
        mHorizontalListView.setAdapter(mAdapter);
        mHorizontalListView.setOnItemClickListener(OnItemClicked);
      }
    }
  }

  private AdapterView.OnItemClickListener OnItemClicked = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
      HorizontalDeviceListAdapter.DeviceInfoElement element;
      // Position indexes mAllDevices directly, so the adapter must be built from that same list.
      if (mAllDevices.get(position).isAddMoreElement)
      {
        sendToQRScanner(mShareTarget);
      }
      else
      {
        element = mAllDevices.get(position);
        sendToHost(element.server, mShareTarget);
      }
    }
  };

  /**
   * Fires once the triangle has a size; before that its width is 0 and the offset would be wrong.
   */
  @Override
  public void hasInitialized()
  {
    moveAppSelectedTriangle(mShareTarget);
  }

  /**
   * Moves the triangle that shows which app we're sending to, either over to snagit or left
   * over the camtasia button.  This is based on the size of the view elements.
   *
   * @param shareTarget The current ShareTarget that we're sending to.
   */
  private void moveAppSelectedTriangle(ShareTarget shareTarget)
  {
    int left;
    // A null target, which is the case before any selection, places the triangle over the Camtasia
    // button.
    if (shareTarget == ShareTarget.SNAGIT)
    {
      left = mParentViewWidth / 2;
    }
    else
    {
      left = mCamtasiaBtnLayout.getWidth() / 2;
    }
    // The value becomes the left divider's width, so the triangle's centre lands on the target's
    // centre. Example: a 1000 px row and a 40 px triangle give 480 for Snagit; a 300 px Camtasia
    // button gives 130.
    left -= mTriangleView.getWidth() / 2;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        left,
        mTriangleDividerLeftInitialParams.height,
        0);
    layoutParams.gravity = mTriangleDividerLeftInitialParams.gravity;
    mTriangleDividerLeftView.setLayoutParams(layoutParams);
  }
}
