/*
 * Holds the single open Camera and drives it through CameraConfigurationManager. openDriver opens
 * the default or the given camera if none is held, attaches the preview surface, runs the size
 * setup on the first call only, and applies the desired settings on every call. startPreview and
 * stopPreview check a flag so that each acts only on a change of state, and closeDriver releases
 * the camera.
 */
package com.evvalor.apps.fuse.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {
  private Context context;
  private CameraConfigurationManager configManager;
  private Camera camera;
  /**
   * Read once, right after opening and before setDesiredCameraParameters runs.
   */
  private Camera.Parameters parameters;
  /**
   * Not reset by closeDriver, so a reopened camera keeps the sizes that were computed for the
   * first one.
   */
  private boolean initialized;
  private boolean previewing;

  public CameraManager(Context context) {
    this.context = context;
    this.configManager = new CameraConfigurationManager(context);
  }

  public Camera getCamera() {
    return camera;
  }
  
  public Camera.Parameters getParameters() {
    return parameters;
  }
  
  public void openDriver(SurfaceHolder holder) throws IOException {
    openDriver(holder, -1);
  }
  
  /**
   * Opens the camera driver and initializes the hardware parameters.
   *
   * @param holder The surface object which the camera will draw preview frames into.
   * @throws IOException Indicates the camera driver failed to open.
   */
  public void openDriver(SurfaceHolder holder, int cameraID) throws IOException {
    Camera theCamera = camera;
    if (theCamera == null) {
      // -1 selects Camera.open(), the default camera, which is what the one-argument overload
      // passes.
      if (cameraID == -1) {
        theCamera = Camera.open();
      } else {
        theCamera = Camera.open(cameraID);
      }
      // A null result from open is reported as an IOException.
      if (theCamera == null) {
        throw new IOException();
      }
      camera = theCamera;
      parameters = camera.getParameters();
    }
    theCamera.setPreviewDisplay(holder);
    if (!initialized) {
      initialized = true;
      configManager.initFromCameraParameters(theCamera);
    }
    configManager.setDesiredCameraParameters(theCamera);
  }

  public void closeDriver() {
    if (camera != null) {
      camera.release();
      // Cleared so the next openDriver opens a fresh camera instead of reusing the released one.
      camera = null;
    }
  }

  public void startPreview() {
    Camera theCamera = camera;
    if (theCamera != null && !previewing) {
      theCamera.startPreview();
      previewing = true;
    }
  }

  public void stopPreview() {
    if (camera != null && previewing) {
      camera.stopPreview();
      previewing = false;
    }
  }
  
}
