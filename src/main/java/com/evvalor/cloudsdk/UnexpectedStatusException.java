package com.evvalor.cloudsdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.evvalor.cloudsdk.transport.CloudHttpRequest;

import java.io.IOException;
import java.util.Arrays;

public class UnexpectedStatusException extends IOException
{

	/**
	 * Checks if an http request response has a status code
	 */
	public static class Response
	{
		/**
		 * checks if throwable is of type UnexpectedStatusException and that status matches
		 */
		public static boolean hasStatus(Throwable throwable, int status)
		{
			return throwable instanceof UnexpectedStatusException
				&& ((UnexpectedStatusException)throwable).status == status;
		}
	}
	
	/**
	 * Used to parse the error response; the first non-null of message and code is used.
	 */
	@JsonIgnoreProperties( ignoreUnknown = true )
	public static class ErrorResponse
	{
		public String code;
		public String message;
	}
	
	public final int status;
	public final String message;

	
	public UnexpectedStatusException(int status, String message)
	{
		this.status = status;
		this.message = message;
	}
	
	public UnexpectedStatusException(CloudHttpRequest request) throws IOException
	{
		this.status = request.getResponseCode();
		this.message = readMessage(request);
	}
	
	/**
	 * message takes precedence over code. If both are null, null is returned rather than the HTTP
	 * response message. Other IOExceptions propagate out of the constructor.
	 */
	private String readMessage(CloudHttpRequest request) throws IOException
	{
		try
		{
			ErrorResponse response = new ObjectMapper().readValue(request.getErrorStream(), ErrorResponse.class);

			Iterable<String> messages = Arrays.asList(response.message, response.code);
			return Iterables.tryFind(messages, Predicates.notNull()).orNull();
		}
		catch ( JsonParseException | JsonMappingException e )
		{
			// Errors in the message parser are not fatal problems for this exception
		}
		// Reached only when the error body isn't usable JSON for ErrorResponse.
		return request.getResponseMessage();
	}
	
	/**
	 * Always prefixes the status, for example "404 - Not Found".
	 */
	@Override
	public String getMessage()
	{
		return String.format("%d - %s", status, message);
	}
}
