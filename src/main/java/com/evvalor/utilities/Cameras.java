package com.evvalor.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A set of utility methods for querying information about the Camera features.
 * This class also provides mechanisms for safely calling methods on the Android
 * Camera APIs, since they do not conform to a published or consistent API
 * across all platforms.  The Cameras utility class attempts to produce
 * a more uniform behavior by capturing errors and ignoring unsupported 
 * features.
 */
public class Cameras {
	
	/** 
	 * A value for cameraId parameters indicating that no camera is 
	 * available to be used.
	 */
	public static final int NO_CAMERA = -1;
	
	
	/**
	 * Format strings. The %s receives the feature name passed to XLog.v.
	 */
	static final String FEATURE_DISABLED_PREFIX = "Camera feature disabled: %s"; 
	static final String FEATURE_ENABLED_PREFIX = "Camera feature enabled: %s"; 
	
    /**
     * A comparator that compares by pixel area, where the greater pixel area 
     * represents a larger photo.
     */
	public static final Comparator<Size> AREA = new Comparator<Size>() {
		@Override
		public int compare(Size lhs, Size rhs) {
			
			// Equal areas compare as 0, so a stable sort keeps the input order among sizes of the
			// same area, for example 1600x900 and 1200x1200.
			int lhsArea = lhs.width * lhs.height;
			int rhsArea = rhs.width * rhs.height;
			
			if (lhsArea < rhsArea) {
				return -1;
			} else if (lhsArea == rhsArea) {
				return 0;
			} else {
				return 1;
			}
		}
	};
	
	/**
	 * Finds the CameraId for the camera with the requested facing.  Typical values
	 * for facing parameter include: Camera.CameraInfo.CAMERA_FACING_FRONT, and
	 * Camera.CameraInfo.CAMERA_FACING_BACK. 
	 */
	public static int findCameraFacing(final int facing) {
		// Returns the first matching camera. When no camera has the requested facing, or there are
		// no cameras, the result is 0, not NO_CAMERA.
		int cameraId = 0; // fallback
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		for (int i = 0; i < numberOfCameras; i++) {
		    Camera.getCameraInfo(i, info);
		    
		    if (info.facing == facing) {
		    	cameraId = i;
		    	
		    	break;
		    }
		}			
		
		return cameraId;
	}

	/**
	 * Determines the highest resolution supported by the camera.  This value is determined
	 * differently for gingerbread and later, versus honeycomb and later.  Honeycomb devices
	 * have access to a device CamcorderProfile, which contains the true video capabilities of
	 * a device.  Gingerbread devices only have access to the preview video size, which is often
	 * incorrect and does not represent the actual video resolution supported. 
	 */
	public static Resolution getHighestSupportedResolution() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return getHighestSupportedPreviewSize();
		} else {
			return getHighestCamcorderProfile();
		}
	}
	
	/**
	 * Inspects the available preview sizes and returns the highest one.  This method
	 * is not reliable.  It is only used for gingerbread devices where better methods do
	 * not exist yet.  CameraCorder Profile is more reliable and will point to true video
	 * resolutions across devices. 
	 */
	private static Resolution getHighestSupportedPreviewSize() {
		// The 0x0 start means any real preview size replaces it. If neither camera yields a size,
		// 0x0 is returned.
		Resolution highest = new Resolution(0, 0); // fallback assignment
		int frontCamera = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
		int backCamera = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
		
		Camera camera = Camera.open(frontCamera);
		
		if (camera != null) {
			List<Size> previews = camera.getParameters().getSupportedPreviewSizes();
			for(Size size : previews) {
				if (size.height * size.width > (highest.getWidth() * highest.getHeight())) {
					highest = new Resolution(size.width, size.height);
				}
			}
			
			// The camera is released before the next open. When only one facing exists, both ids
			// are 0 and the same camera is opened a second time.
			camera.release();
		}
		
		camera = Camera.open(backCamera);
		if(camera != null) {
			List<Size> previews = camera.getParameters().getSupportedPreviewSizes();
			for(Size size : previews) {
				if (size.height * size.width > (highest.getWidth() * highest.getHeight())) {
					highest = new Resolution(size.width, size.height);
				}
			}
			
			camera.release();
		}
		return highest;
	}
	
    /**
     * Extracts the max zoom level supported by the given device.  The value will be a scale ratio
     * between 1.0 and some upper limit.  For example, a camera may support up to 5x zoom, in which
     * this method will return 5.0.
     * 
     * Zoom ratios are returned by the camera as percentages (100 = 1x), so the
     * largest ratio is divided by 100.
     * 
     * @param camera the camera to query
     * @return the max zoom ratio (value will be >= 1)
     */
    public static float getMaxZoomScale(Camera camera) {
        // The zoom ratios are in ascending order, so the last element is the largest. For example,
        // 500 gives 5.0.
        List<Integer> percentages = camera.getParameters().getZoomRatios();
        if (percentages == null) {
            return 1f;
        }
        int max = percentages.get(percentages.size() - 1);
        return max / 100f; 
    }
    
    /**
     * Finds the camera's zoom level using an approximation to the given scale value.
     * The first stop at or above the requested scale is used; if none is found
     * the camera's max zoom level is returned.
     * 
     * @param camera the Camera to query
     * @param scale the scale to check against
     * @return the level index for the given scale
     */
    public static int getZoomLevel(Camera camera, float scale) {
        // The loop stops before the last stop. The last stop and "no match" both end at
        // getMaxZoom(). Example: stops [100, 150, 200, 300] and scale 1.6 give target 160 and
        // index 2; a scale of 4 gives getMaxZoom().
        List<Integer> stops = camera.getParameters().getZoomRatios();
        if (stops == null) {
            return 0;
        }
        
        int i;
        for (i = 0; i < stops.size() - 1; i++) {
            if (stops.get(i) >= 100f * scale) {
                return i;
            }
        }
        
        return camera.getParameters().getMaxZoom();
    }
	
	/**
	 * Inspects the available system resolutions and returns the highest one.  This method is
	 * only suitable for Honeycomb and later APIs.
	 */
	private static Resolution getHighestCamcorderProfile() {
		// An absent facing maps to camera 0, so both ids may refer to the same camera. Profiles
		// are checked from highest to lowest and the first hit wins. If none is found the result
		// is null, unlike the preview path's 0x0.
		int frontFacingCamera = findCameraFacing(CameraInfo.CAMERA_FACING_FRONT);
		int backFacingCamera = findCameraFacing(CameraInfo.CAMERA_FACING_BACK);

		// 1080p
		if (CamcorderProfile.hasProfile(frontFacingCamera, CamcorderProfile.QUALITY_1080P) ||
			CamcorderProfile.hasProfile(backFacingCamera, CamcorderProfile.QUALITY_1080P)) {
		    return new Resolution(1920, 1080);
		}
		
		// 720p
		if (CamcorderProfile.hasProfile(frontFacingCamera, CamcorderProfile.QUALITY_720P) ||
		   CamcorderProfile.hasProfile(backFacingCamera, CamcorderProfile.QUALITY_720P)) {
			return new Resolution(1280, 720);
		}
		
		// 480p
		if (CamcorderProfile.hasProfile(frontFacingCamera, CamcorderProfile.QUALITY_480P) ||
		   CamcorderProfile.hasProfile(backFacingCamera, CamcorderProfile.QUALITY_480P)) {
			return new Resolution(720, 480);
		}
				
		// no known profile is supported
		return null;
	}
	
    /**
     * Gets the current rotation of the display in degrees from its initial rotation.
     * @param context the context to use
     * @return the rotation in degrees
     */
	public static int getCurrentDisplayRotationDegrees(final Context context) {
        // Any rotation value other than the three listed, including ROTATION_0, is reported as 0.
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int rotation = display.getRotation();
        
        switch (rotation) {		
	        case Surface.ROTATION_90: {
	            return 90;
	        }
	        case Surface.ROTATION_180: {
	            return 180;
	        }
	        case Surface.ROTATION_270: {
	            return 270;
	        }
	        case Surface.ROTATION_0:
	        default: {
	            // no rotation
	        	
	        	return 0;
	        }
        }
    }
		
	/**
	 * Determines the rotation of a Camera's input such that when applied will produce
	 * consistent orientation for videos and pictures. 
	 */
	public static int getOrientationHint(Context c, int sensorOrientation, boolean isFrontFacing) {
		int hint = getCameraDisplayOrientation(c, sensorOrientation, isFrontFacing);
		
	    // Front facing camera's orientation need to be reflected to show mirrored output
	    if (isFrontFacing) {
	    	// getCameraDisplayOrientation already mirrored the front value, so this undoes that
	    	// mirror. For example, sensor 270 at display 0 gives 90 there and 270 here. For a
	    	// front camera the hint therefore equals (sensor + display) % 360. The % 360 turns 360
	    	// back into 0.
	    	hint = (360 - hint) % 360;
	    }
	    
	    return hint;
	}
	
	/**
	 * Assuming the native display rotation is 0 (zero), then this method
	 * will convert the camera's orientation to match the display's rotation,
	 * such that both the camera and the display face the same rotation.
	 * 
	 * This method is different from getRotationForNaturalDisplay(), because
	 * that method is only concerned with the differences between the Camera's
	 * rotation and the Display's rotation.
	 */    
	public static int 
    getCameraDisplayOrientation(Context c, int sensorOrientation, boolean isFrontFacing) {
        int degrees = getCurrentDisplayRotationDegrees(c);
        int result;
        if (isFrontFacing) {
                // Front example: sensor 270 at display 90 gives (270 + 90) % 360 = 0, and the
                // mirror step keeps it at 0.
                result = (sensorOrientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate for mirror
        } else {  // back-facing
                // The + 360 keeps the left operand non-negative, because Java's % keeps the sign
                // of the dividend. Example: sensor 90 at display 270 gives (90 - 270 + 360) % 360
                // = 180.
                result = (sensorOrientation - degrees + 360) % 360;
        }
        return result;
    }
	
	/**
	 * Determine the difference between a Camera's rotation and the 
	 * Display's rotation. This method points to the rotation needed to 
	 * correct the Camera to match the display's rotation.
	 * 
	 * This method is different that getCameraDisplayOrientation(), because that
	 * method corrects the camera assuming the native display rotation is 0.
	 * CCW Convention. 
	 */
	public static int getRotationForNaturalDisplay(Context context, int cameraId) {
	    // Same arithmetic as getCameraDisplayOrientation, but the orientation and facing are read
	    // from the CameraInfo for cameraId.
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);
	    
	    int degrees = getCurrentDisplayRotationDegrees(context);
	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate for mirror
	    } else {  // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    
	    return result;
	}
		
	/**
	 * Clients of the Camera APIs must estimate the number of camera buffers to use
	 * when capturing preview frames.  Common buffering methods include: Single Buffer,
	 * Double Buffer, and Triple Buffer.
	 */
	public static int calculateNumberOfCallbackBuffers(final int maxMemory, final int bufferSize, final int factor) {
		// Integer division truncates at each step. Example: 16, 460800 and 3 give 16384000 /
		// 460800 = 35, then 35 / 3 = 11. maxMemory above 2097 overflows int. A zero bufferSize or
		// factor throws ArithmeticException.
		return maxMemory * 1024000 / bufferSize / factor;
	}
	
	/**
     * @param context must not be null
	 * @return True if this device has or supports a Camera feature
	 */
	public static boolean hasCamera(final Context context) {
	    // Relies on declared system features, not on enumerating cameras.
	    return Cameras.hasCamera(context, CameraInfo.CAMERA_FACING_BACK) || 
                Cameras.hasCamera(context, CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * A null safe query for checking if the given device has a camera of the 
	 * given facing.  
	 * @param context must not be null
	 * @param facing the desired camera facing (should be one of: 
	 *      Camera.CameraInfo.CAMERA_FACING_FRONT, or
	 *      Camera.CameraInfo.CAMERA_FACING_BACK)
	 * @return true if the desired facing camera is available on this device
     */
    public static boolean hasCamera(final Context context, final int facing) {
        final PackageManager packageManager = context.getPackageManager();
        // Any facing other than the two constants returns false.
        switch(facing) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT: {
                return packageManager.hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FRONT);
            }
            case Camera.CameraInfo.CAMERA_FACING_BACK: {
                return packageManager.hasSystemFeature(
                        PackageManager.FEATURE_CAMERA);
            }
            default: {
                return false;
            }
        }
    }
	
	/**
	 * Enables continuous auto-focus for a given Camera's parameters.  This method willl test
	 * the setFocusModel(FOCUS_MODE_CONTINUOUS_VIDEO) method on the Camera and apply the
	 * parameters if the device supports autofocus.  Failures are logged and ignored.
	 */
	public static void safeEnableContinuousAutoFocus(final Context context, final Camera camera) {
	    // Nothing is attempted unless the autofocus feature is declared. A RuntimeException from
	    // unsupported parameters is logged, and the old parameters stay in effect.
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
	        try {
	            Camera.Parameters params = camera.getParameters();
	            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	            camera.setParameters(params);
	            
	            XLog.v(Cameras.class, FEATURE_ENABLED_PREFIX, "continuous autofocus");
	        } catch (RuntimeException e) {
	            XLog.v(Cameras.class, FEATURE_DISABLED_PREFIX, "continuous autofocus");	
	        }
	    }
	}
	
	/**
	 * Returns a list of supported camera sizes that share the aspect ratio of the given dimensions.
	 * @param sizes the full list of supported camera sizes
	 * @param width the width to scale to
	 * @param height the height to scale to
	 * @return a list containing all camera sizes with the same aspect ratio as the given dimensions.
	 */
	private static List<Size> getMatchingAspectRatios(List<Size> sizes, int width, int height) {
	    final List<Size> aspectRatios = new ArrayList<Size>();
		for(Size candidate : sizes) {
			// Integer math truncates, so near ratios also match. For a 16x9 target, 1280x720 gives
			// 1280 * 9 / 16 = 720 exactly, and 854x480 gives 480.375, truncated to 480, so it
			// matches too. A width of 0 throws ArithmeticException.
			if (candidate.width * height / width == candidate.height) {
			    XLog.x(Cameras.class, "Matching Aspect Ration: %d x %d", candidate.width, candidate.height);
                aspectRatios.add(candidate);
			}
		}
		
		return aspectRatios;
	}
	
	/**
	 * Returns the largest sized Size instance that supports the given aspect ratio.
	 * @param sizes the full list of supported camera sizes
	 * @param width the width to scale to
	 * @param height the height to scale to
	 * @return the largest supported size that preserves the given aspect ratio
	 */
	public static Size largestSizeForAspect(final List<Size> sizes, final int width, final int height) {
        final List<Size> aspectRatios = getMatchingAspectRatios(sizes, width, height);
        
        // Three-step fallback. First the largest size with the same aspect ratio, then the
        // smallest size covering width and height, then the smallest size overall. Null is
        // returned only for an empty list.
        if (aspectRatios.size() > 0) {
            // if there is a size that preserves aspect, use it
            Collections.sort(aspectRatios, Collections.reverseOrder(AREA));
            return aspectRatios.get(0);
        } else if (sizes.size() > 0) {
            // otherwise use the smallest size that is larger than the requested supported size, if one exists 
            Collections.sort(sizes, AREA);
            // The sizes list was sorted in place by area just above, so the caller's list is
            // reordered.
            for(Camera.Size size : sizes) {
                if (size.width >= width && size.height >= height) {
                    return size;
                }
            }
            
            // finally, if all else fails, use the smallest size the device can support
            return sizes.get(0);
        }
        // no supported sizes were given
        return null;
	}
	
	/**
	 * A null safe implementation of Camera.autoFocus()
	 * @param camera the camera to use
	 */
	public static void safeAutoFocus(final Camera camera) {
	    try {
	        final Camera.Parameters params = camera.getParameters();
            // setParameters is skipped when the mode is already auto. A null camera or any
            // RuntimeException from the calls below is caught and logged as disabled.
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
                XLog.v(Cameras.class, FEATURE_ENABLED_PREFIX, "tap to focus");
            }
            // The callback does nothing, so the mode stays FOCUS_MODE_AUTO afterwards. Continuous
            // focus set earlier is not restored.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // the focus mode is intentionally left as it is
                }
            });
        } catch (RuntimeException e) {
            XLog.v(Cameras.class, FEATURE_DISABLED_PREFIX, "tap to focus");
        }
	}
	
	/**
     * A null safe implementation used to enable video stabilization when available.
     */
    public static void safeEnableVideoStabilization(final Camera camera) {
        try {
            final Camera.Parameters p = camera.getParameters();
            // Stabilization is changed only when the parameters report support. Otherwise the
            // parameters are left as they were.
            if (p.isVideoStabilizationSupported()) {
                p.setVideoStabilization(true);
                camera.setParameters(p);
                
                XLog.v(Cameras.class, FEATURE_ENABLED_PREFIX, "video stabilization");
            }
        } catch (RuntimeException e) {
            XLog.v(Cameras.class, FEATURE_DISABLED_PREFIX, "video stabilization");
        }
    }

	/**
	 *  Extracts a string descriptor for any of the camera ids known to exist on the device.
	 */
	public static String getCameraName(int cameraId) {
		// The id is compared with the facing constants. Any id other than those two, including
		// NO_CAMERA, yields "No Camera".
		switch(cameraId) {
		case CameraInfo.CAMERA_FACING_BACK : {
			return "Back Facing";
		}
		case CameraInfo.CAMERA_FACING_FRONT : {
			return "Front Facing";
		}
		default: {
			return "No Camera";
		}
		}
	}
}
