package com.evvalor.cloudsdk;

import java.io.IOException;

/**
 * Thrown when a request is not authorized.
 */
public class NotAuthorizedException extends IOException
{
	private static final long serialVersionUID = -6630777291998169447L;

}
