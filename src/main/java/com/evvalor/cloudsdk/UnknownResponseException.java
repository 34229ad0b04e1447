package com.evvalor.cloudsdk;

import java.io.IOException;

/**
 *	Thrown when the response from the server is unexpected.
 */
public class UnknownResponseException extends IOException
{
	private static final long serialVersionUID = 7227890534206447813L;

	private String mResponse;

	public UnknownResponseException(String message, String response)
	{
		super(message);

		mResponse = response;
	}

	public String getResponse()
	{
		return mResponse;
	}
}
