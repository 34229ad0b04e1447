/*
 * Picks base URLs for the cloud services from one process-wide server type, held in a static
 * BehaviorSubject that starts as LIVE. Each getter reads the current type at call time, so calling
 * setServerType changes what later calls return but not URLs already handed out. LIVE, STAGE and
 * DEVELOPMENT map to fixed host constants, while LOCAL builds each URL from a system property plus
 * the same path. observe lets callers react when the type changes.
 */
package com.evvalor.cloudsdk;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class TSCServerInfo
{
	public static final String PREFERENCE_STORE = "com.evvalor.cloudsdk.CloudEndpointPreferences";
	public static final String SERVER_TYPE_PREFERENCE = "ServerType";

	public enum ServerType
	{
		DEVELOPMENT, STAGE, LIVE, LOCAL
	}

	private static final String ENTITLEMENT_PATH_PREFIX = "api/v1";
	private static final String ASSETS_PATH_PREFIX = "v1/assets";

	private static final String ENTITLEMENT_LIVE = "https://entitlement.cloud.vendor.example/" + ENTITLEMENT_PATH_PREFIX;
	private static final String ENTITLEMENT_STAGE = "https://entitlement.cloud.vendor-stage.example/" + ENTITLEMENT_PATH_PREFIX;
	private static final String ENTITLEMENT_DEV = "https://entitlement.cloud.vendor-dev.example" + "/" + ENTITLEMENT_PATH_PREFIX;

	private static final String ASSETS_LIVE = "http://assets.cloud.vendor.example/api/" + ASSETS_PATH_PREFIX;
	private static final String ASSETS_STAGE = "http://assets.cloud.vendor-stage.example/api/" + ASSETS_PATH_PREFIX;
	private static final String ASSETS_DEV = "http://assets.cloud.vendor-dev.example" + "/api/" + ASSETS_PATH_PREFIX;

	private static final String FORGOT_PASSWORD_LIVE = "https://signin.vendor.example/Home/ForgotPassword";
	private static final String FORGOT_PASSWORD_STAGE = "https://signin.vendor-stage.example/Home/ForgotPassword";
	private static final String FORGOT_PASSWORD_DEV = "https://signin.cloud.vendor-dev.example" + "/Home/ForgotPassword";

	private static final String SIGNIN_V2_LIVE = "https://signin.vendor.example/OAuth/2/22/";
	private static final String SIGNIN_V2_STAGE = "https://signin.vendor-stage.example/OAuth/2/22/";
	private static final String SIGNIN_V2_DEV = "https://signin.cloud.vendor-dev.example" + "/OAuth/2/22/";

	private static final String SIGNIN_V3_LIVE = "https://signin.vendor.example/OAuth/2/31/";
	private static final String SIGNIN_V3_STAGE = "https://signin.vendor-stage.example/OAuth/2/31/";
	private static final String SIGNIN_V3_DEV = "https://signin.cloud.vendor-dev.example" + "/OAuth/2/31/";

	private static final String STORAGE_LIVE = "https://storage.cloud.vendor.example/v/2/upload/";
	private static final String STORAGE_STAGE = "https://storage.cloud.vendor-stage.example/v/2/upload/";
	private static final String STORAGE_DEV = "https://storage.cloud.vendor-dev.example/v/2/upload/";

	private static final String STORAGE_V6_LIVE = "https://storage.cloud.vendor.example/v6/";
	private static final String STORAGE_V6_STAGE = "https://storage.cloud.vendor-stage.example/v6/";
	private static final String STORAGE_V6_DEV = "https://storage.cloud.vendor-dev.example/v6/";

	/**
	 * The LOCAL type is this machine: every URL below starts with the base that this system
	 * property names (http://localhost:8080 when unset), where the cloud service's replacement runs.
	 */
	public static final String LOCAL_URL_PROPERTY = "fuse.cloud.url";
	private static final String LOCAL_URL_DEFAULT = "http://localhost:8080";

	/**
	 * Static and shared by all callers; the default means getServerType returns LIVE before any
	 * setServerType call.
	 */
	private static BehaviorSubject<ServerType> mServerTypeSubject = BehaviorSubject.createDefault(ServerType.LIVE);

	/**
	 * Emits the new type to every current subscriber of observe and makes it the value that later
	 * getters read.
	 */
	public static void setServerType(ServerType type)
	{
		mServerTypeSubject.onNext(type);
	}

	/**
	 * Returns the latest value pushed into the subject, which is the last type passed to
	 * setServerType.
	 */
	public static ServerType getServerType()
	{
		return mServerTypeSubject.getValue();
	}

	/**
	 * hide wraps the subject so subscribers cannot push values; being a BehaviorSubject, it
	 * replays the current type to each new subscriber first.
	 */
	public static Observable<ServerType> observe()
	{
		return mServerTypeSubject.hide();
	}

	public static String getStorageServerUrl()
	{
		switch (getServerType())
		{
			// default shares the LIVE branch, so any unlisted type resolves to live hosts. LOCAL
			// uses this machine (see LOCAL_URL_PROPERTY).
			default:
			case LIVE:
				return STORAGE_LIVE;
			case STAGE:
				return STORAGE_STAGE;
			case DEVELOPMENT:
				return STORAGE_DEV;
			case LOCAL:
				return local("/v/2/upload/");
		}
	}

	/**
	 * Appends each folder followed by a slash to the v6 base, e.g. on STAGE the folders "a" and
	 * "b" give STORAGE_V6_STAGE + "a/b/". With no folders it returns the base alone, and a folder
	 * already ending in a slash yields a double slash.
	 */
	public static String storageV6WithPath(String... folders)
	{
		StringBuilder builder = new StringBuilder(getStorageV6Base());
		for ( String folder : folders )
		{
			builder.append(folder).append('/');
		}
		return builder.toString();
	}

	public static String getStorageV6Base()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return STORAGE_V6_LIVE;
			case STAGE:
				return STORAGE_V6_STAGE;
			case DEVELOPMENT:
				return STORAGE_V6_DEV;
			// The property value plus "/v6/" keeps the trailing slash that every hosted v6 base
			// has, which storageV6WithPath relies on when appending folders.
			case LOCAL:
				return local("/v6/");
		}
	}

	public static String getSignInV2Url()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return SIGNIN_V2_LIVE;
			case STAGE:
				return SIGNIN_V2_STAGE;
			case DEVELOPMENT:
				return SIGNIN_V2_DEV;
			case LOCAL:
				return local("/OAuth/2/22/");
		}
	}

	/**
	 * V2 and V3 differ only in the last path segment, 22 versus 31, on each host.
	 */
	public static String getSignInV3Url()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return SIGNIN_V3_LIVE;
			case STAGE:
				return SIGNIN_V3_STAGE;
			case DEVELOPMENT:
				return SIGNIN_V3_DEV;
			case LOCAL:
				return local("/OAuth/2/31/");
		}
	}

	public static String getAssetsUrl()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return ASSETS_LIVE;
			case STAGE:
				return ASSETS_STAGE;
			case DEVELOPMENT:
				return ASSETS_DEV;
			case LOCAL:
				// Rebuilt from ASSETS_PATH_PREFIX, so the local path matches the hosted ones:
				// /api/v1/assets with no trailing slash.
				return local("/api/" + ASSETS_PATH_PREFIX);
		}
	}

	public static String getForgotPasswordUrl()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return FORGOT_PASSWORD_LIVE;
			case STAGE:
				return FORGOT_PASSWORD_STAGE;
			case DEVELOPMENT:
				return FORGOT_PASSWORD_DEV;
			case LOCAL:
				return local("/Home/ForgotPassword");
		}
	}

	public static String getEntitlementUrl()
	{
		switch (getServerType())
		{
			default:
			case LIVE:
				return ENTITLEMENT_LIVE;
			case STAGE:
				return ENTITLEMENT_STAGE;
			case DEVELOPMENT:
				return ENTITLEMENT_DEV;
			case LOCAL:
				// Yields the base plus /api/v1, the same path the hosted entitlement constants end
				// with.
				return local("/" + ENTITLEMENT_PATH_PREFIX);
		}
	}

	private static String local(String path)
	{
		// Reads the system property on every call, so changing it at runtime affects the next
		// LOCAL URL; no slash is inserted, so path must start with one.
		return System.getProperty(LOCAL_URL_PROPERTY, LOCAL_URL_DEFAULT) + path;
	}
}
