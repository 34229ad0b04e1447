/*
 * Static helpers that pick camera sizes from Camera.Parameters by pixel area, plus a debug view
 * that reports them. Each picker starts from the first list entry and scans for a larger width
 * times height; some pickers consider only sizes that also appear in the preview list. Video sizes
 * come from getSupportedVideoSizes on API 11 and later, falling back to preview sizes when that
 * list is null or empty. debugDraw gathers these results with device and display facts into one
 * text block, logs it, and shows it in a TextView added to the debugFrame layout.
 */
package com.evvalor.apps.fuse.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.XLog;

import java.util.List;

public class CameraSurfaceHelper {

  /**
   * 640x480 is the preview bound debugDraw sets when probing the best non-HD video size.
   */
  public static final int MIN_VIDEO_WIDTH = 640;
  public static final int MIN_VIDEO_HEIGHT = 480;
  
  public static Camera.Size getLargestPreviewSize(Camera.Parameters params) {
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
    // Requires a non-empty size list, since get(0) is read before the scan.
    Camera.Size best = previewSizes.get(0);
    for (int i = 0; i < previewSizes.size(); i++) {
    	Camera.Size size = previewSizes.get(i);
    	// The strict comparison keeps the earlier of two equal areas; for example, 1280x720 listed
    	// before 960x960 (both 921,600 pixels) stays best.
    	if ( (best.width*best.height) < (size.width*size.height) ) {
    		best = size;
    	}
    }
    return best;
  }
  
  public static Camera.Size getLargestPictureSize(Camera.Parameters params) {
    // The same scan as getLargestPreviewSize, run over picture sizes.
    List<Camera.Size> previewSizes = params.getSupportedPictureSizes();
    Camera.Size best = previewSizes.get(0);
    for (int i = 0; i < previewSizes.size(); i++) {
    	Camera.Size size = previewSizes.get(i);
    	if ( (best.width*best.height) < (size.width*size.height) ) {
    		best = size;
    	}
    }
    return best;
  }
  
  public static Camera.Size getLargestCommonPictureAndPreviewSize(Camera.Parameters params) {
    // The largest picture size that is also a supported preview size.
    List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
    // If no picture size exactly matches a preview size, bestSize stays 0 and the first picture
    // size is returned.
    Camera.Size bestPicture = pictureSizes.get(0);
    int bestSize = 0;
    for (int ipics = 0; ipics < pictureSizes.size(); ipics++) {
      for (int ipreview = 0; ipreview < previewSizes.size(); ipreview++) {
    	Camera.Size pic = pictureSizes.get(ipics);
    	Camera.Size prev = previewSizes.get(ipreview);
    	// Only exact width and height matches count, so 1280x720 does not match 720x1280.
    	if ((pic.width == prev.width) && (pic.height == prev.height)) {
    	  if ((pic.width*pic.height) > bestSize) {
    		bestSize = pic.width*pic.height;
    		bestPicture = pic;
    	  }
    	}
      }
    }

    return bestPicture;
  }
  
  public static Camera.Size getLargestVideoSize(Camera.Parameters params) {
	List<Camera.Size> videoSizes = null; 
    // getSupportedVideoSizes exists from API 11; below that the list stays null and preview sizes
    // are used.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      videoSizes = params.getSupportedVideoSizes();
    }
    
    if ((videoSizes == null) || (videoSizes.size() == 0)) {
      videoSizes = params.getSupportedPreviewSizes();
    }
	  
    Camera.Size best = videoSizes.get(0);
    for (int i = 0; i < videoSizes.size(); i++) {
    	Camera.Size size = videoSizes.get(i);
    	if ( (best.width*best.height) < (size.width*size.height) ) {
    		best = size;
    	}
    }
    return best;
  }
  
  public static Camera.Size getLargestCommonVideoAndPreviewSize(Camera.Parameters params) {
    // The largest video size that is also a supported preview size.
	List<Camera.Size> videoSizes = null; 
    if (android.os.Build.VERSION.SDK_INT >= 11) {
        videoSizes = params.getSupportedVideoSizes();
    }
    
    if ((videoSizes == null) || (videoSizes.size() == 0)) {
      videoSizes = params.getSupportedPreviewSizes();
    }
    
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
    // When videoSizes fell back to the preview list, every entry finds itself, so the result is
    // simply the largest preview size.
    Camera.Size bestVideo = videoSizes.get(0);
    int bestSize = 0;
    for (int ivid = 0; ivid < videoSizes.size(); ivid++) {
      for (int ipreview = 0; ipreview < previewSizes.size(); ipreview++) {
    	Camera.Size vid = videoSizes.get(ivid);
    	Camera.Size prev = previewSizes.get(ipreview);
    	if ((vid.width == prev.width) && (vid.height == prev.height)) {
    	  if ((vid.width*vid.height) > bestSize) {
    		bestSize = vid.width*vid.height;
    		bestVideo = vid;
    	  }
    	}
      }
    }

    return bestVideo;
  }
  
  /**
   * Like getLargestCommonVideoAndPreviewSize, but a preview size qualifies only if it is no wider
   * and no taller than the current preview size, so the caller sets the preview size first to
   * bound the result. With a 1280x720 preview set, 1920x1080 is skipped and 1280x720 wins if both
   * lists hold it; if nothing qualifies, the first video size is returned.
   */
  public static Camera.Size getBestVideoForParamPreviewSize(Camera.Parameters params) {
    // The largest video size that is also a supported preview size no bigger than the current preview size.
	List<Camera.Size> videoSizes = getSupportedVideoSizes(params); 
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
    Camera.Size bestVideo = videoSizes.get(0);
    int bestSize = 0;
    
    Camera.Size desiredPreview = params.getPreviewSize();
    
    for (int ivid = 0; ivid < videoSizes.size(); ivid++) {
      for (int ipreview = 0; ipreview < previewSizes.size(); ipreview++) {
    	Camera.Size vid = videoSizes.get(ivid);
    	Camera.Size prev = previewSizes.get(ipreview);
    	// The bound is tested on the preview size, but the video size must equal it below, so the
    	// bound limits the video size too.
    	if ( (prev.width <= desiredPreview.width) && (prev.height <= desiredPreview.height) ) {
	    	if ((vid.width == prev.width) && (vid.height == prev.height)) {
		      if ((vid.width*vid.height) > bestSize) {
		        bestSize = vid.width*vid.height;
		        bestVideo = vid;
		      }
	    	}
    	}
      }
    }

    return bestVideo;
  }
  
  /**
   * On API 11 and later, returns the camera's video sizes; otherwise, or when that list is null or
   * empty, returns the preview sizes.
   */
  private static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params) {
    List<Camera.Size> videoSizes = null; 
    if (android.os.Build.VERSION.SDK_INT >= 11) {
        videoSizes = params.getSupportedVideoSizes();
    }
    
    if ((videoSizes == null) || (videoSizes.size() == 0)) {
      videoSizes = params.getSupportedPreviewSizes();
    }
    
    return videoSizes;
  }
  
  /**
   * Needs the camera open under the id the selector reports and an activity layout that holds
   * R.id.debugFrame; each call adds another TextView to that frame.
   */
  public static void debugDraw(Activity activity, Camera cam, CameraSelector camSelector) {
    int camId = camSelector.getCameraId();
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(camId, info);
    Camera.Parameters params = cam.getParameters();
    WindowManager wm = activity.getWindowManager();
    // getRotation gives 0 to 3 for quarter turns, so multiplying by 90 gives degrees; for example,
    // ROTATION_90 (1) becomes 90.
    int rotation = wm.getDefaultDisplay().getRotation() * 90;
    Camera.Size largestPreviewSize = CameraSurfaceHelper.getLargestPreviewSize(params);
    Camera.Size largestPictureSize = CameraSurfaceHelper.getLargestPictureSize(params);
    Camera.Size largestCommonPictureAndPreviewSize = CameraSurfaceHelper.getLargestCommonPictureAndPreviewSize(params);
    Camera.Size largestVideoSize = CameraSurfaceHelper.getLargestVideoSize(params);
    Camera.Size largestCommonVideoAndPreviewSize = CameraSurfaceHelper.getLargestCommonVideoAndPreviewSize(params);
    // The QUALITY_HIGH profile's frame size serves as the HD preview bound for the lookup below.
    CamcorderProfile s = CamcorderProfile.get(camSelector.getCameraId(), CamcorderProfile.QUALITY_HIGH);
    // params is never passed to setParameters here, so these preview sizes only steer the two
    // lookups and do not change the camera.
    params.setPreviewSize(s.videoFrameWidth, s.videoFrameHeight);
    Camera.Size bestVideoForHDPreviewSize = getBestVideoForParamPreviewSize(params);
    params.setPreviewSize(CameraSurfaceHelper.MIN_VIDEO_WIDTH, CameraSurfaceHelper.MIN_VIDEO_HEIGHT);
    Camera.Size bestVideoForNONHDPreviewSize = getBestVideoForParamPreviewSize(params);

	DisplayMetrics dispM = new DisplayMetrics();
	wm.getDefaultDisplay().getMetrics(dispM);
	
	boolean hasFrontAndBackCamera = camSelector.hasFrontAndBackCamera();
	boolean isUsingBackFacingCamera = camSelector.isUsingBackFacingCamera();
    
    String labelMsg = "OS(ver):" + System.getProperty("os.version") + 
    		"\nCamID:" + Integer.toString(camId) + 
    		", HasBothCams:" + (hasFrontAndBackCamera ? "true" : "false") + 
    		", UsingBackCam:" + (isUsingBackFacingCamera ? "true" : "false") + 
    		" SDK:" + Integer.toString(android.os.Build.VERSION.SDK_INT) +
    		"\nDEVICE:" + android.os.Build.DEVICE +
    		" MODEL:" + android.os.Build.MODEL +
    		"\nPRODUCT:" + android.os.Build.PRODUCT +
    		" MANUFACTURER:" + android.os.Build.MANUFACTURER +
    		"\nScreenSize:" +  Integer.toString(dispM.widthPixels) + ", " + Integer.toString(dispM.heightPixels);
    
    // info.orientation is the camera sensor's mounting angle in degrees, shown next to the display
    // rotation.
    labelMsg += "\ninfo:" + info.orientation + " rot:" + Integer.toString(rotation);

    labelMsg += "\nlargest Preview:" + Integer.toString(largestPreviewSize.width) + ", " + Integer.toString(largestPreviewSize.height);
    labelMsg += "\nlargest Picture:" + Integer.toString(largestPictureSize.width) + ", " + Integer.toString(largestPictureSize.height);
    labelMsg += "\nlargest CommonPicture:" + Integer.toString(largestCommonPictureAndPreviewSize.width) + ", " + Integer.toString(largestCommonPictureAndPreviewSize.height);
    labelMsg += "\nlargest Video:" + Integer.toString(largestVideoSize.width) + ", " + Integer.toString(largestVideoSize.height);
    labelMsg += "\nlargest CommonVideo:" + Integer.toString(largestCommonVideoAndPreviewSize.width) + ", " + Integer.toString(largestCommonVideoAndPreviewSize.height);
    labelMsg += "\nbest VideoSize for PreviewSize for HD on: " + Integer.toString(bestVideoForHDPreviewSize.width) + ", " + Integer.toString(bestVideoForHDPreviewSize.height);
    labelMsg += "\nbest VideoSize for PreviewSize for HD off: " + Integer.toString(bestVideoForNONHDPreviewSize.width) + ", " + Integer.toString(bestVideoForNONHDPreviewSize.height);
    
    labelMsg += "\nPreview Sizes:";
    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
    for (Camera.Size s1 : previewSizes) {
    	// Each size is printed as WxH followed by a comma, including the last one.
    	labelMsg += " " + Integer.toString(s1.width) + "x" + Integer.toString(s1.height) + ",";
    }

    labelMsg += "\nVideo Sizes:";
    List<Camera.Size> videoSizes = getSupportedVideoSizes(params);
    for (Camera.Size s1 : videoSizes) {
    	labelMsg += " " + Integer.toString(s1.width) + "x" + Integer.toString(s1.height) + ",";
    }
    
    XLog.d(activity, labelMsg);
    FrameLayout fl = (FrameLayout) activity.findViewById(R.id.debugFrame);
    fl.setFocusable(true);
    // Full width and wrapped height, centred in the frame.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    TextView tv = new TextView(activity);
    fl.addView(tv, layoutParams);        
    tv.setText(labelMsg, TextView.BufferType.EDITABLE);
    // 0xffff0000 is opaque red in ARGB.
    tv.setTextColor(0xffff0000);
    tv.setTextSize(12.0f);
  }
}
