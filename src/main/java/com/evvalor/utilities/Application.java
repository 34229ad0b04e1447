package com.evvalor.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Static helper methods to assist with the access of the application and Google's Android
 * application development framework.
 */
public class Application {

	/**
	 * Open an application listing in the Play Store.
	 *
	 * @param context The calling context.
	 * @param appPackageName The package name of the target application.
	 */
	public static void viewAppInPlayStore(Context context, String appPackageName) {
		// The market: scheme opens the Play Store app. If no activity handles it, the web listing
		// is opened instead. An ActivityNotFoundException from that second call is not caught.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Get the signature associated with a given installed package.
	 *
	 * @param context The calling context.
	 * @param packageName The name of the package to query.
	 * @return The string representation of the package's signature.
	 * @throws PackageManager.NameNotFoundException If no such package is installed.
	 */
	public static String getSignature(Context context, String packageName)
			throws PackageManager.NameNotFoundException {
		// Only the first signature is used; any further signatures of the package are ignored.
		// toCharsString renders it as hex characters.
		return context
				.getPackageManager()
				.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0]
				.toCharsString();
	}

	/**
	 * Compares the signature of another application with the signature of this application to determine if they are equal.
	 *
	 * @param context The calling context.
	 * @param otherAppPackageName The package name of the application to compare.
	 * @return true if the signatures are equal, false otherwise.
	 */
	public static boolean isAppWithMatchingSignatureInstalled(Context context, String otherAppPackageName)
	{
		try
		{
			// Both lookups are inside the try, so any missing package gives false. Only the first
			// signature of each package is compared.
			return getSignature(context, otherAppPackageName).equals(getSignature(context, context.getPackageName()));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Query the package manager to determine if an application is installed on this device.
	 *
	 * @param context The calling context.
	 * @param appPackageName The package name of the application to search for.
	 * @return true if the application is installed, false otherwise.
	 */
	public static boolean isAppInstalled(Context context, String appPackageName)
	{
		try
		{
			// The returned info is discarded; only whether the lookup throws NameNotFoundException
			// matters.
			context.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Generates the full path to a file for an application's databases based on the package name.
	 * This makes assumptions about where that file is installed based on the package name.
	 *
	 * @param appPackageName The package name of the application to search for.
	 * @param databaseNameWithExtension The database name AND TAKES the full file extension e.g. ".db"
	 * @return The full path to the database file for a given application.
	 */
	public static String getDatabasePathForApp(String appPackageName, String databaseNameWithExtension)
	{
		// The path is built without any check. For example, "com.example.app" and "notes.db" give
		// "/data/data/com.example.app/databases/notes.db".
		return String.format("/data/data/%1$s/databases/%2$s", appPackageName, databaseNameWithExtension);
	}
}
