/*
 * Static helpers for the legacy Camera API. Most helpers pick one Camera.Size from the supported
 * lists, by largest area, by exact match between two lists, under a preview-size cap or by closest
 * aspect ratio. The orientation helpers turn display rotation and sensor orientation into preview,
 * picture and recording angles. debugDraw calls nearly all of them on one camera and prints the
 * results to the log and into an on-screen text view.
 */
package com.evvalor.apps.fuse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvalor.utilities.XLog;

import java.util.Arrays;
import java.util.List;

public class CameraSurfaceHelper {
    /**
     * Minimum video frame size; debugDraw sets it as the preview-size cap when it queries the
     * non-HD video size.
     */
    public static final int MIN_VIDEO_WIDTH = 640;
    public static final int MIN_VIDEO_HEIGHT = 480;

    // camera and parameter code
    public static Camera.Size getLargestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        
        // Starts from the first entry, so the list needs at least one size. A strict < keeps the
        // earliest of equal areas: 640x480 (307200) then 1280x720 (921600) gives 1280x720.
        Camera.Size recommendedSize = supportedSizes.get(0);
        for (int i=0; i<supportedSizes.size(); i++) {
            Camera.Size candidateSize = supportedSizes.get(i);
            if (recommendedSize.width*recommendedSize.height < candidateSize.width*candidateSize.height) {
                recommendedSize = candidateSize;
            }
        }
        
        return recommendedSize;
    }
    
    /**
     * Same largest-area scan as getLargestPreviewSize, run over the supported picture sizes.
     */
    public static Camera.Size getLargestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        
        Camera.Size pictSize = supportedSizes.get(0);
        for (int i=0; i<supportedSizes.size(); i++) {
            Camera.Size sizeNow = supportedSizes.get(i);
            if (pictSize.width*pictSize.height < sizeNow.width*sizeNow.height) {
                pictSize = sizeNow;
            }
        }
        
        return pictSize;
    }
    
    public static Camera.Size getLargestCommonPictureAndPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Starts at area 0, so any exact width and height match wins. If no picture size is also a
        // preview size, the first picture size is returned unchanged.
        Camera.Size returnSize = pictureSizes.get(0);
        int largest_common_area = 0;
        for (int i=0; i<pictureSizes.size(); i++) {
            for (int j=0; j<previewSizes.size(); j++) {
                Camera.Size pictureSize = pictureSizes.get(i);
                Camera.Size previewSize = previewSizes.get(j);
                // Both dimensions must match exactly; 1280x720 does not match 1280x768.
                if (pictureSize.width == previewSize.width && pictureSize.height == previewSize.height) {
                    if (pictureSize.width * pictureSize.height > largest_common_area) {
                        largest_common_area = pictureSize.width * pictureSize.height;
                        returnSize = pictureSize;
                    }
                }
            }
        }
        return returnSize;
    }
    
    /**
     * Largest-area scan over the video sizes, with the same preview-size fallback as
     * getSupportedVideoSizes.
     */
    @SuppressLint("NewApi")
    public static Camera.Size getLargestVideoSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedSizes = null;
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            supportedSizes = parameters.getSupportedVideoSizes();
        }
        // if videos are not yet supported on this os, or if its just not supported, then get the supported PREVIEW sizes
        if (supportedSizes == null || supportedSizes.size() == 0) {
            supportedSizes = parameters.getSupportedPreviewSizes();
        }        
        
        Camera.Size videoSize = supportedSizes.get(0);
        for (int i=0; i<supportedSizes.size(); i++) {
            Camera.Size candidateSize = supportedSizes.get(i);
            if (videoSize.width*videoSize.height < candidateSize.width*candidateSize.height) {
                videoSize = candidateSize;
            }
        }
        
        return videoSize;
    }
    
    /**
     * Picks the largest size that appears in both the video list and the preview list. When no
     * size is in both, it returns the first video size.
     */
    @SuppressLint("NewApi")
    public static Camera.Size getLargestCommonVideoAndPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> videoSizes = null;
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            videoSizes = parameters.getSupportedVideoSizes();
        }
        // if videos are not yet supported on this os, or if its just not supported, then get the supported PREVIEW sizes
        if (videoSizes == null || videoSizes.size() == 0) {
            videoSizes = parameters.getSupportedPreviewSizes();
        }        


        // When the video list fell back to preview sizes, both lists are the same and the result
        // is simply the largest preview size.
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        Camera.Size returnSize = videoSizes.get(0);
        int largest_common_area = 0;
        for (int i=0; i<videoSizes.size(); i++) {
            for (int j=0; j<previewSizes.size(); j++) {
                Camera.Size videoSize = videoSizes.get(i);
                Camera.Size previewSize = previewSizes.get(j);
                if (videoSize.width == previewSize.width && videoSize.height == previewSize.height) {
                    if (videoSize.width * videoSize.height > largest_common_area) {
                        largest_common_area = videoSize.width * videoSize.height;
                        returnSize = videoSize;
                    }
                }
            }
        }
        return returnSize;
    }
    
    /**
     * Get the best supported video size. The returned size will be supported by both the PREVIEW and VIDEO *and* be less than or EQUAL to the current PREVIEW size set in the passed parameters.
     * 
     * The current preview size in the passed parameter must already have been set.
     * @param parameters A reference to the Camera.Parameters of the camera.
     * @return A size representing the best video size that satisfies the previously set preview size, also a supported preview size.
     */
    public static Camera.Size getBestVideoForParamPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> videoSizes = getSupportedVideoSizes(parameters);
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        Camera.Size returnSize = videoSizes.get(0);
        int largest_common_area = 0;
        // The preview size already set in parameters caps both dimensions. With the cap at
        // 1280x720 and both lists {1920x1080, 1280x720, 640x480}, the result is 1280x720. If
        // nothing fits, videoSizes.get(0) is returned.
        Camera.Size maxVideo = parameters.getPreviewSize();
        
        for (int i=0; i<videoSizes.size(); i++) {
            for (int j=0; j<previewSizes.size(); j++) {
                Camera.Size videoSize = videoSizes.get(i);
                Camera.Size previewSize = previewSizes.get(j);
                
                // Skip any preview sizes that are larger than the currently set preview size.
                if (previewSize.width <= maxVideo.width && previewSize.height <= maxVideo.height) {
                
                    if (videoSize.width == previewSize.width && videoSize.height == previewSize.height) {
                        if (videoSize.width * videoSize.height > largest_common_area) {
                            largest_common_area = videoSize.width * videoSize.height;
                            returnSize = videoSize;
                        }
                    }
                }
            }
        }
        return returnSize;
    }
    
    /**
     * Returns a list of supported video sizes for the passed param.
     * 
     * A step-by-step approach is used to get around the new-ness of the supportedVideoSizes Semi-Recent Api
     * 
     * @param parameters A reference to the Camera.Parameters of the camera.
     * @return The supported video sizes, or the supported preview sizes if none are reported.
     */
    @SuppressLint("NewApi")
    private static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters parameters) {
        List<Camera.Size> videoSizes = null;
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            videoSizes = parameters.getSupportedVideoSizes();
        }
        // if videos are not yet supported on this os, or if its just not supported, then get the supported PREVIEW sizes
        if (videoSizes == null || videoSizes.size() == 0) {
            videoSizes = parameters.getSupportedPreviewSizes();
        }        
        return videoSizes;
    }

    public static Camera.Size getBestScaledPreviewSize(int width, int height, Camera.Parameters parameters) {
        // result stays null when no supported size fits inside width x height, so callers get null
        // in that case.
        Camera.Size result = null;
        float dr = Float.MAX_VALUE;
        
        // Target aspect ratio, e.g. 1920x1080 gives about 1.778.
        float ratio = (float)width / height;

        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        // Walks the list from the end. Because the test is a strict <, a tie in ratio difference
        // keeps the entry with the higher index.
        for (int i=mSupportedPreviewSizes.size()-1; i>=0; i--) {
            Camera.Size curSize = mSupportedPreviewSizes.get(i);
            float r = (float)curSize.width / curSize.height;
            if (Math.abs(r - ratio) < dr) {
                // A size only counts if it fits inside the target. For a 1920x1080 target,
                // 1280x720 (ratio difference 0) beats 640x480 (difference about 0.444).
                if (curSize.width <= width && curSize.height <= height) { 
                    dr = Math.abs(r-ratio);
                    result = curSize;
                }
            }
        }
        
        return result;
    }
    
    // Actual camera helpers    
    @SuppressWarnings("deprecation")
    public static void adjustCameraOrientation(Activity activity, Camera cam, int cameraID, Camera.Parameters params){
        // The sensor orientation for cameraID comes from CameraInfo, and the display rotation
        // constant (0 to 3) times 90 gives degrees.
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraID, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = rotation * 90;
        int result;
        
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The 720 offset keeps the dividend non-negative, since Java's % keeps the sign of the
            // dividend. For example, sensor 270 and degrees 90 give (720-270-90)%360 = 0. The
            // front preview is mirrored, so the angle is counted the opposite way.
            result = ((720 - info.orientation) - degrees) % 360;
            
            cam.setDisplayOrientation(result);
            // The picture rotation is set on params only. The caller has to apply params to the
            // camera for it to take effect.
            params.setRotation((info.orientation + degrees) % 360);
        } else {  // back-facing
            // Back camera: sensor 90 and degrees 0 give (90+360-0)%360 = 90. Adding 360 keeps the
            // value non-negative for any degrees up to 270.
            result = (info.orientation + 360 - degrees) % 360;
            
            cam.setDisplayOrientation(result);
            params.setRotation((info.orientation + 360 - degrees) % 360);
        }
    }

    /**
     * Same as the four-argument version with camera id fixed at 0.
     */
    public static void adjustCameraOrientation(Activity activity, Camera cam, Camera.Parameters params){
        adjustCameraOrientation(activity, cam, 0, params);
    }

    /**
     * Computes the recording angle and passes it to MediaRecorder.setOrientationHint. Returns true
     * only when that call does not throw.
     */
    public static boolean adjustVideoOrientation(Activity activity, int cameraID, MediaRecorder mediaRecorder){
        boolean success = false;
        int result;
        
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraID, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = rotation * 90;
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Listed products use the mirrored display formula for the front camera. Other
            // products use (orientation + degrees) % 360, e.g. 270 and 90 give 0.
            if (blacklistReverseOrientationOnForwardCam()) {
                result = ((720 - info.orientation) - degrees) % 360;
            }
            else {
                result = (info.orientation + degrees) % 360;
            }
        } else {  // back-facing
            result = (info.orientation + 360 - degrees) % 360;
        }

        try {
            mediaRecorder.setOrientationHint(result);
            success = true;
        }
        catch (Exception e) {
            // setOrientationHint may not be supported on this device. This is not a crash
            XLog.e(activity, e, "setOrientationHint() failed. It is likely not supported on this device.");
        }
        
        return success;
    }
    
    /**
     * Builds a multi-line report of device, camera id, orientation and every size helper's result,
     * logs it with XLog, and shows it in red 12sp text.
     */
    public static void debugDraw(Activity activity, Camera cam, CameraSelector camSelector) {
        // The following bit of code varies depending on the OS. This details info about the camera being used.

        int cameraID = camSelector.getCameraId();
        Camera.CameraInfo info =new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);
        Camera.Parameters cameraParameters = cam.getParameters();
        
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = rotation * 90;

        Camera.Size largestPreviewSize = getLargestPreviewSize(cameraParameters);
        Camera.Size largestPictureSize = getLargestPictureSize(cameraParameters);
        Camera.Size largestCommonPictureSize = getLargestCommonPictureAndPreviewSize(cameraParameters);
        Camera.Size largestVideoSize = getLargestVideoSize(cameraParameters);
        Camera.Size largestCommonVideoSize = getLargestCommonVideoAndPreviewSize(cameraParameters);

        // Uses the largest picture size as the target box, so the ratio follows that picture
        // shape.
        Camera.Size bestScaledSize = getBestScaledPreviewSize(largestPictureSize.width, largestPictureSize.height, cameraParameters);
        
        // The preview size is set twice on the local Parameters object, first to the QUALITY_HIGH
        // frame size and then to 640x480, so getBestVideoForParamPreviewSize is queried under each
        // cap. Neither value is passed back to the camera here.
        CamcorderProfile cameraProfile = CamcorderProfile.get(camSelector.getCameraId(), CamcorderProfile.QUALITY_HIGH);
        cameraParameters.setPreviewSize(cameraProfile.videoFrameWidth, cameraProfile.videoFrameHeight);
        Camera.Size bestVideoSizeForPreviewSizeHD = getBestVideoForParamPreviewSize(cameraParameters);
        cameraParameters.setPreviewSize(MIN_VIDEO_WIDTH, MIN_VIDEO_HEIGHT);
        Camera.Size bestVideoSizeForPreviewSizeSD = getBestVideoForParamPreviewSize(cameraParameters);
        
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        boolean hasBoth = camSelector.hasFrontAndBackCamera();
        boolean usingBack = camSelector.isUsingBackFacingCamera();
        
        // general information info
        String strDeviceInfo = "OS(ver):" + System.getProperty("os.version") + "\n" +
                "CamID:" + Integer.toString(cameraID) + 
                ", HasBothCams:" + (hasBoth ? "true" : "false") +
                ", UsingBackCam:" + (usingBack ? "true" : "false") +
                " SDK:" + Integer.toString(android.os.Build.VERSION.SDK_INT) + // API Level
                
                "\nDEVICE:" + android.os.Build.DEVICE + 
                " MODEL:" + android.os.Build.MODEL +
                "\nPRODUCT:" + android.os.Build.PRODUCT +
                " MANUFACTURER:" + android.os.Build.MANUFACTURER +
                
                "\nScreenSize:" + Integer.toString(metrics.widthPixels) + ", " + Integer.toString(metrics.heightPixels);

        String strText = strDeviceInfo + "\n" + 
                "info:" + Integer.toString(info.orientation) + 
                " rot:" + Integer.toString(degrees) + "\n" +
                "largest Preview:" + Integer.toString(largestPreviewSize.width) + ", " + Integer.toString(largestPreviewSize.height) + "\n" +
                "largest Picture:" + Integer.toString(largestPictureSize.width) + ", " + Integer.toString(largestPictureSize.height) + "\n" +
                "largest CommonPicture:" + Integer.toString(largestCommonPictureSize.width) + ", " + Integer.toString(largestCommonPictureSize.height) + "\n" +
                "largest Video:" + Integer.toString(largestVideoSize.width) + ", " + Integer.toString(largestVideoSize.height) + "\n" +
                "largest CommonVideo:" + Integer.toString(largestCommonVideoSize.width) + ", " + Integer.toString(largestCommonVideoSize.height) + "\n" +
                "largest bestScaled:" + Integer.toString(bestScaledSize.width) + ", " + Integer.toString(bestScaledSize.height) + "\n" +
                "best VideoSize for PreviewSize for HD on: " + Integer.toString(bestVideoSizeForPreviewSizeHD.width) + ", " + Integer.toString(bestVideoSizeForPreviewSizeHD.height) + "\n" +
                "best VideoSize for PreviewSize for HD off: " + Integer.toString(bestVideoSizeForPreviewSizeSD.width) + ", " + Integer.toString(bestVideoSizeForPreviewSizeSD.height);

        // Appends every size as " WxH,", so each list ends with a trailing comma.
        String strPreview = "\nPreview Sizes:";
        for (Camera.Size cs : cameraParameters.getSupportedPreviewSizes()) {
            strPreview += " " + Integer.toString(cs.width) + "x" + Integer.toString(cs.height) + ",";
        }
        
        String strVideo = "\nVideo Sizes:";
        for (Camera.Size cs : getSupportedVideoSizes(cameraParameters)) {
            strVideo += " " + Integer.toString(cs.width) + "x" + Integer.toString(cs.height) + ",";
        }
        
        strText += strPreview + strVideo;
        
        XLog.d(activity, strText);
        
            // debugDraw the orientation details and sizes, etc. for debugging
            FrameLayout frmLayout = (FrameLayout) activity.findViewById(R.id.debugFrame);
            // Needs a FrameLayout with id debugFrame in the activity layout. Each call adds one
            // more TextView to it.
            frmLayout.setFocusable(true);
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            TextView textView = new TextView(activity);
            frmLayout.addView(textView, layoutparams);
            textView.setText(strText, TextView.BufferType.EDITABLE);
            textView.setTextColor(0xFFFF0000);
            textView.setTextSize(12);
    }

    public static boolean blacklistReverseOrientationOnForwardCam() {
        String blackList[] = {
                "htc_vigor"
        };
        
        // Exact, case-sensitive match of Build.PRODUCT against the single listed product name.
        return Arrays.asList(blackList).contains(Build.PRODUCT);
    }
}
