/*
 * Finds the ids of the first front-facing and the first back-facing camera once, at construction,
 * and tracks which one is current. It starts with back, else front, else -1. toggleCamera flips
 * between the two and reports whether it moved; if only one facing exists, it leaves the current
 * id alone and returns false.
 */
package com.evvalor.apps.fuse.camera;

import android.hardware.Camera;

public class CameraSelector {

  /**
   * -1 means no camera of that facing was found.
   */
  int idFirstFrontFacing = -1;
  int idFirstBackFacing = -1;
  int currentCamera = -1;
  
  public CameraSelector() {
    // Find the back and front facing.
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    int numCameras = Camera.getNumberOfCameras();
    for (int i = 0; i < numCameras; i++) {
      Camera.getCameraInfo(i, cameraInfo);
      
      if (idFirstFrontFacing < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        idFirstFrontFacing = i;
      }
      
      if (idFirstBackFacing < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        idFirstBackFacing = i;
      }
    }
    
    // Start with the back camera, otherwise the front one.
    if (idFirstBackFacing >= 0) {
      currentCamera = idFirstBackFacing;
    } else if (idFirstFrontFacing >= 0) {
      currentCamera = idFirstFrontFacing;
    }
  }
  
  public int getCameraId() {
    return currentCamera;
  }
 
  public boolean toggleCamera() {
    boolean toggled = false;
    
    // With no cameras, both ids and currentCamera are -1, so this branch matches, the front check
    // fails, and false is returned.
    if (currentCamera == idFirstBackFacing) {
      if (idFirstFrontFacing >= 0) {
        currentCamera = idFirstFrontFacing;
        toggled = true;
      }
    } else if (currentCamera == idFirstFrontFacing) {
      if (idFirstBackFacing >= 0) {
        currentCamera = idFirstBackFacing;
        toggled = true;
      }
    }
    
    return toggled;
  }
  
  public boolean hasFrontAndBackCamera() {
    return (idFirstBackFacing >= 0) && (idFirstFrontFacing >= 0);
  }
  
  public boolean isUsingBackFacingCamera() {
    return currentCamera == idFirstBackFacing;
  }
  
}
