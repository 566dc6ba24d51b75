/*
 * Reads the platform API level once at class load and reports whether it is at least 5; an
 * unparsable value counts as 0, which means unsupported.
 */
package at.sms.android.apps.content.util;

import android.os.Build;

public class SystemUtil
{
	public static final int SDK_VERSION_2_0 = 5;
	public static final int SDK_VERSION = getSdkVersionNumber();

	public static boolean supportsFeatures()
	{
		return SDK_VERSION >= SDK_VERSION_2_0;
	}

	private static int getSdkVersionNumber()
	{
		int version_sdk = 0;
		try
		{
			version_sdk = Integer.valueOf(Build.VERSION.SDK);
		}
		catch(NumberFormatException nfe)
		{
		}
		return version_sdk;
	}
}
