package com.evvalor.apps.fuse.video;

/**
 * Interface for receiving video split error events.
 * 
 */
public interface OnVideoSplitErrorHandler {
	/**
	 * Codes that can be sent along when an error has been received.
	 */
	public enum VideoSplitErrorCode {
		/**
		 * No error.
		 */
		NONE,

		/**
		 * Not enough space for the split.
		 */
		NOT_ENOUGH_SPACE
	}

	/**
	 * Handle the split error.
	 * @param code The code indicating the error received.
	 */
	void videoSplitError(VideoSplitErrorCode code);
}
