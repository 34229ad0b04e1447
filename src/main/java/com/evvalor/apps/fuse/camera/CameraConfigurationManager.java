/*
 * Picks and applies Android camera settings. initFromCameraParameters records the display size,
 * turned to landscape, and the supported preview size whose pixel count is nearest to it.
 * setDesiredCameraParameters then turns the flash off where it can, picks auto or macro focus, and
 * writes that preview size back to the camera. That second step relies on cameraResolution set by
 * the first, so initFromCameraParameters must run before it. setTorch uses the same flash-mode
 * lookup, which returns the first wanted value the camera supports, or null to leave the mode as
 * it is.
 */
package com.evvalor.apps.fuse.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Collection;

public class CameraConfigurationManager {

  private static final String TAG = "CameraConfiguration";

  // Preview sizes outside of this pixel range are ignored.
  private static final int MAX_PREVIEW_PIXELS = (1920 * 1080);  // 2MP ~1920X1080, 1280x720 'HD' is 0.92 MP
  /**
   * 320*240 is 76,800 pixels, and this bound is also inclusive.
   */
  private static final int MIN_PREVIEW_PIXELS = 320 * 240; // small QVGA

  private Context context;

  private Point screenResolution;
  /**
   * Both points stay null until initFromCameraParameters runs; cameraResolution keeps the width
   * and height order from the camera's size list.
   */
  private Point cameraResolution;
  
  public CameraConfigurationManager(Context context) {
    this.context = context;
  }

  /**
   * Reads, one time, values from the camera that are needed by the app.
   */
  void initFromCameraParameters(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    
    // The screen resolution is always treated as landscape.
    if (width < height) {
      Log.i(TAG, "Display reports portrait orientation; assuming this is incorrect");
      // For example, a 720x1280 display becomes 1280x720, which matches the order of the camera's
      // own size list.
      int temp = width;
      width = height;
      height = temp;
    }
    
    screenResolution = new Point(width, height);
    Log.i(TAG, "Screen resolution: " + screenResolution);
    // Portrait is passed as false, so camera sizes are compared and stored in their reported
    // order.
    cameraResolution = findBestPreviewSizeValue(parameters, screenResolution, false);
    Log.i(TAG, "Camera resolution: " + cameraResolution);
  }

  void setDesiredCameraParameters(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    
    // Returning here leaves the camera without the preview size or flash and focus settings.
    if (parameters == null) {
      Log.w(TAG, "Device error: no camera parameters are available. Proceeding without configuration.");
      return;
    }

    SharedPreferences pp = PreferenceManager.getDefaultSharedPreferences(context);
    // Turns the flash off in the pending parameters; the change reaches the camera only with
    // setParameters below.
    initializeTorch(parameters, pp);

    // Auto is preferred over macro; if neither is supported, the focus mode stays as the camera
    // had it.
    String focusMode = findSettableValue(parameters.getSupportedFocusModes(),
        Camera.Parameters.FOCUS_MODE_AUTO,
        Camera.Parameters.FOCUS_MODE_MACRO);
    if (focusMode != null) {
      parameters.setFocusMode(focusMode);
    }

    // Needs cameraResolution from initFromCameraParameters; until that runs it is null and this
    // line throws a NullPointerException.
    parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
    camera.setParameters(parameters);
  }

  public Point getCameraResolution() {
    return cameraResolution;
  }

  public Point getScreenResolution() {
    return screenResolution;
  }

  /**
   * Reads the current parameters, changes only the flash mode, and writes them back, so other
   * settings already on the camera are kept.
   */
  void setTorch(Camera camera, boolean newSetting) {
    Camera.Parameters parameters = camera.getParameters();
    doSetTorch(parameters, newSetting);
    camera.setParameters(parameters);
  }

  private static void initializeTorch(Camera.Parameters parameters, SharedPreferences prefs) {
    doSetTorch(parameters, false);
  }

  /**
   * Turning on tries torch first, then on; turning off asks only for off. When none of the wanted
   * modes is supported, the flash mode is not touched.
   */
  private static void doSetTorch(Camera.Parameters parameters, boolean newSetting) {
    String flashMode;
    if (newSetting) {
      flashMode = findSettableValue(parameters.getSupportedFlashModes(),
        Camera.Parameters.FLASH_MODE_TORCH,
        Camera.Parameters.FLASH_MODE_ON
        );
    } else {
      flashMode = findSettableValue(parameters.getSupportedFlashModes(),
        Camera.Parameters.FLASH_MODE_OFF
        );
    }
    if (flashMode != null) {
      parameters.setFlashMode(flashMode);
    }
  }

  /**
   * Keeps the in-range preview size whose area is closest to the screen area, stopping early on an
   * exact match; on equal differences the earlier size wins. For a 1280x720 screen (921,600 px),
   * 1280x768 (983,040, diff 61,440) beats 1024x768 (786,432, diff 135,168). Only area is compared,
   * so aspect ratio plays no part. If no size is in range, the camera's current preview size is
   * returned.
   */
  private static Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution, boolean portrait) {
    Point bestSize = null;
    int diff = Integer.MAX_VALUE;
    for (Camera.Size supportedPreviewSize : parameters.getSupportedPreviewSizes()) {
      int pixels = supportedPreviewSize.height * supportedPreviewSize.width;
      if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
        continue;
      }
      // With portrait true, the width and height are swapped both for the comparison and in the
      // returned point.
      int supportedWidth = portrait ? supportedPreviewSize.height : supportedPreviewSize.width;
      int supportedHeight = portrait ? supportedPreviewSize.width : supportedPreviewSize.height;
      int newDiff = Math.abs(screenResolution.x * screenResolution.y - supportedWidth * supportedHeight);
      if (newDiff == 0) {
        bestSize = new Point(supportedWidth, supportedHeight);
        break;
      }
      if (newDiff < diff) {
        bestSize = new Point(supportedWidth, supportedHeight);
        diff = newDiff;
      }
    }
    
    if (bestSize == null) {
      Camera.Size defaultSize = parameters.getPreviewSize();
      bestSize = new Point(defaultSize.width, defaultSize.height);
    }
    
    return bestSize;
  }

  /**
   * Desired values are tried in the order given, so earlier arguments win; a null supported list
   * yields null.
   */
  private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
    Log.i("CameraConfiguration", "Supported values: " + supportedValues);
    String result = null;
    if (supportedValues != null) {
      for (String desiredValue : desiredValues) {
        if (supportedValues.contains(desiredValue)) {
          result = desiredValue;
          break;
        }
      }
    }
    Log.i("CameraConfiguration", "Settable value: " + result);
    return result;
  }

}
