package com.evvalor.apps.fuse.knowmia;

import com.evvalor.cloudsdk.TSCServerInfo;

/**
 * The Auth0 tenant the app signs in with, following the cloud SDK's server type. The LOCAL type
 * signs in at this machine, at the address that the system property fuse.auth0.domain names
 * (http://localhost:8080 when unset, where the cloud service's replacement also serves sign-in).
 */
public class FuseServerInfo
{
	public static final String LOCAL_AUTH0_DOMAIN_PROPERTY = "fuse.auth0.domain";

	private static final String AUTH0_CLIENT_ID = "fuse-android";

	private static final String AUTH0_DOMAIN_LIVE = "login.vendor.example";
	private static final String AUTH0_DOMAIN_STAGE = "login.vendor-stage.example";
	private static final String AUTH0_DOMAIN_DEV = "login.vendor-dev.example";
	private static final String AUTH0_DOMAIN_LOCAL = "http://localhost:8080";

	public static String getAuth0ClientId()
	{
		return AUTH0_CLIENT_ID;
	}

	public static String getAuth0Domain()
	{
		switch (TSCServerInfo.getServerType())
		{
			default:
			case LIVE:
				return AUTH0_DOMAIN_LIVE;
			case STAGE:
				return AUTH0_DOMAIN_STAGE;
			case DEVELOPMENT:
				return AUTH0_DOMAIN_DEV;
			case LOCAL:
				return System.getProperty(LOCAL_AUTH0_DOMAIN_PROPERTY, AUTH0_DOMAIN_LOCAL);
		}
	}
}
