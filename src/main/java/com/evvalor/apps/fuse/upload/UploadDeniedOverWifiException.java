/*
 * Checked exception thrown when uploads are restricted to Wi-Fi and the device is not on Wi-Fi.
 */
package com.evvalor.apps.fuse.upload;

public class UploadDeniedOverWifiException extends Exception {
	private static final long serialVersionUID = -7324403321390039657L;

	public UploadDeniedOverWifiException() {
	}
	public UploadDeniedOverWifiException(String str) {
		super(str);
	}
}
