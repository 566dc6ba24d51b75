/*
 * Keeps the main session token and its expiry in the shared Preferences and requests a new session
 * only when isAuthenticated reports none is valid. A successful login stores the client id, token
 * and expiry and then triggers the device token request. A failed one clears the stored pair
 * through invalidateSessionToken. Because all state is in Preferences, every instance works on the
 * same session.
 */
package at.sms.android.apps.content.session;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.session.GetSessionRequest;
import at.sms.android.apps.content.net.api.session.GetSessionResponse;
import at.sms.android.apps.content.util.PhoneUtil;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.verification.VerificationPinReceiver;

/**
 * The Class SessionManager.
 */
public class SessionManager implements AuthHandler
{

	/**
	 * The pref.
	 */
	private Preferences pref;

	/**
	 * The context.
	 */
	private Context context;

	/**
	 * Instantiates a new session manager.
	 * 
	 * @param context
	 *            the context
	 */
	public SessionManager(Context context)
	{
		this.context = context;
		pref = App.getPreferences();
	}

	/**
	 * Gets the session token.
	 * 
	 * @return the session token
	 */
	public String getSessionToken()
	{
		return pref.getSessionToken();
	}

	/**
	 * Invalidate session token.
	 */
	public void invalidateSessionToken()
	{
		pref.setSessionToken(null);
		pref.setSessionExpiry(0L);
	}

	/**
	 * Checks if is authenticated.
	 * 
	 * @return true, if is authenticated
	 */
	public boolean isAuthenticated()
	{
		boolean result = true;
		// The session counts as valid only while a token is stored and the current time is below
		// the expiry in milliseconds; invalidation writes 0, which always fails.
		if (pref.getSessionToken() == null || System.currentTimeMillis() >= pref.getSessionExpiry()) result = false;
		return result;
	}

	/**
	 * Login.
	 * 
	 * @return true, if successful
	 */
	public boolean login()
	{
		boolean result = true;
		if (!isAuthenticated())
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String msisdn = tm.getLine1Number();
			if (msisdn != null) msisdn = PhoneUtil.normalizeMsisdn(msisdn);
			// After normalizing, only numbers starting with "436" are sent; any other number, or
			// none, becomes null and leaves the PIN receiver off.
			if (msisdn == null || !msisdn.startsWith("436")) msisdn = null;
			if (msisdn != null) VerificationPinReceiver.enable();
			String op = tm.getNetworkOperator();
			String sim = tm.getSimOperator();
			// On Android 4.4 (KitKat) and later the request asks the server not to use a
			// verification PIN.
			boolean noVerificationPin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
			GetSessionResponse response = new GetSessionRequest().execute(msisdn, op, sim, false, noVerificationPin);
			if (response.isOk())
			{
				String clientId = response.getClientId();
				if (clientId != null && !clientId.equals(pref.getClientId())) pref.setClientId(clientId);
				pref.setSessionToken(response.getSessionToken());
				// The server sends seconds, and the product with 1000 gives the milliseconds
				// compared in isAuthenticated, e.g. 7200 becomes 7200000.
				pref.setSessionExpiry(response.getExpiryDate() * 1000L);
				// Runs only after the new token is stored, so the device token request can use the
				// fresh session.
				App.doDeviceTokenRequest();
			}
			else
			{
				// Clearing the old token on failure makes later calls attempt a fresh login.
				invalidateSessionToken();
				result = false;
			}
		}
		return result;
	}
}
