/*
 * A checked exception with no fields of its own, built with or without a detail message.
 */
package com.evvalor.apps.fuse.video;

public class NotEnoughExpectedSpaceException extends Exception {

	private static final long serialVersionUID = -492091227108098962L;

	public NotEnoughExpectedSpaceException() {
		super();
	}

	public NotEnoughExpectedSpaceException(String message) {
		super(message);
	}

}
