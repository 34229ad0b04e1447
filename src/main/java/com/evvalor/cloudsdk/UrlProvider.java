/*
 * Declares URL builders a subclass must supply: one for new items, four keyed by an identifier.
 */
package com.evvalor.cloudsdk;

public abstract class UrlProvider
{
	public abstract String getNewUrl();

	public abstract String completeUrlForGuid(String id);

	public abstract String verifyUrlForGuid(String id);

	public abstract String metadataUrlForGuid(String id);
	
	public abstract String appendUrlForGuid(String guid);
}
