/*
 * Scans the device cameras once, in the constructor, and remembers the first front-facing and
 * first back-facing index. The back camera is chosen by default, and the front one only when no
 * back camera exists. toggleCamera flips between those two indexes, and the query methods report
 * which one is active.
 */
package com.evvalor.apps.fuse;

import android.hardware.Camera;

public class CameraSelector {
    /**
     * -1 means no camera with that facing was found. currentCamera stays -1 when the device
     * reports no cameras.
     */
    int idFirstFrontFacing = -1;
    int idFirstBackFacing = -1;
    int currentCamera = -1; // default.
    
    // constructor which loops over cameras to find stuff
    @SuppressWarnings("deprecation")
    public CameraSelector() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        
        int cameraCount = Camera.getNumberOfCameras();
        for ( int index = 0; index < cameraCount; index++ ) {
            Camera.getCameraInfo( index, cameraInfo );
            
            // The < 0 checks keep only the first match for each facing: cameras ordered [back,
            // front, front] give back 0 and front 1.
            if (idFirstFrontFacing < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                idFirstFrontFacing = index;
            }
            else if (idFirstBackFacing < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                idFirstBackFacing = index;                
            }
        }

        if (idFirstBackFacing >= 0) {
            currentCamera = idFirstBackFacing;
        }
        else if (idFirstFrontFacing >= 0) {
            currentCamera = idFirstFrontFacing;
        }
    }
    
    public int getCameraId() {
        return currentCamera;
    }
    
    /**
     * Returns false and keeps the current camera when the other facing is missing, so a device
     * with cameras of one facing never switches.
     */
    public boolean toggleCamera() {
        boolean result = false;
        
        if (currentCamera == idFirstBackFacing && idFirstFrontFacing >= 0) {
            currentCamera = idFirstFrontFacing;
            result = true;
        }
        else if (currentCamera == idFirstFrontFacing && idFirstBackFacing >= 0) {
            currentCamera = idFirstBackFacing;
            result = true;
        }
        
        return result;
    }
    
    public boolean hasFrontAndBackCamera() {
        return (idFirstBackFacing >= 0 && idFirstFrontFacing >= 0);
    }
    
    public boolean isUsingBackFacingCamera() {
        return currentCamera == idFirstBackFacing;
    }
}
