/*
 * Checked exception for relay failures that carries a RelayErrorCode beside the message. Both
 * constructors replace the InternalError default with the given code, which may be null.
 */
package com.evvalor.apps.fuse.relay;

public class RelayApiException extends Exception {

	private static final long serialVersionUID = 1L;
	RelayErrorCode mError = RelayErrorCode.InternalError;
	
	public RelayApiException(String detailMessage, RelayErrorCode error) {
		super(detailMessage);
		this.mError = error;
	}

	public RelayApiException(String detailMessage, RelayErrorCode error, Throwable throwable) {
		super(detailMessage, throwable);
		this.mError = error;
	}
	
	/**
	 * Null when the server reported a code that no RelayErrorCode matches.
	 */
	public RelayErrorCode getErrorCode() {
		return mError;
	}
}
