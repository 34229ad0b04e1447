package com.evvalor.apps.fuse.video;

/**
 * Handler interface for video splits.
 * 
 */
public interface OnVideoSplitCompleteHandler {
	/**
	 * Handle the video split.
	 * @param filepath The path of the video that just got split.
	 * @param duration The duration of the split video.
	 */
	void videoSplitComplete(String filepath, double duration);
}
