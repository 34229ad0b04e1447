/*
 * Holds the fixed outcome of a request: a success flag, the response text and the HTTP status
 * code.
 */
package com.evvalor.cloudsdk;

public class RequestResponse
{
	public final boolean succeeded;
	public final String response;
	public final int code;

	@Deprecated
	public RequestResponse(boolean succeeded, String response, int responseCode)
	{
		this.succeeded = succeeded;
		this.response = response;
		this.code = responseCode;
	}

	@Override
	public String toString()
	{
		// Example: code 404 with response "x" gives "HTTP 404 - x".
		return String.format("HTTP %d - %s", code, response);
	}
}
