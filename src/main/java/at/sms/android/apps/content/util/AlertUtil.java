package at.sms.android.apps.content.util;

import android.content.Context;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.dialog.ConnectivityDialog;
import at.sms.android.apps.content.dialog.NoContentDialog;
import at.sms.android.apps.content.dialog.UpdateDialog;
import at.sms.android.apps.content.dialog.WelcomeDialog;
import at.sms.android.apps.content.net.ConnectivityReceiver;

/**
 * The Class AlertUtil.
 */
public class AlertUtil
{

	/**
	 * Show welcome dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public static void showWelcomeDialog(Context context)
	{
		Preferences pref = App.getPreferences();
		// The dialog opens only while the preference says it has not been shown yet.
		if (!pref.isWelcomeDialogShown())
		{
			new WelcomeDialog(context).show();
		}
	}

	/**
	 * Show connectivity dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public static void showConnectivityDialog(Context context)
	{
		// Nothing is shown while a data connection is active.
		if (!ConnectivityReceiver.isDataConnectionActive(context)) new ConnectivityDialog(context).show();
	}

	/**
	 * Show no content dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public static void showNoContentDialog(Context context)
	{
		new NoContentDialog(context).show();
	}

	/**
	 * Show update dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public static void showUpdateDialog(Context context)
	{
		Preferences pref = App.getPreferences();
		// The dialog opens only when the stored market version code is strictly higher than the
		// running one; an equal value shows nothing.
		if (pref.getAvailableMarketVersionCode() > App.getVersionCode())
		{
			new UpdateDialog(context).show();
		}
	}
}
