/*
 * Keeps the newsflash session token and its expiry in the shared Preferences, and asks the
 * newsflash session request for a new pair when the stored one is missing or expired. login calls
 * isAuthenticated first and contacts the server only when that check fails. invalidateSessionToken
 * clears both values, so the next check fails. The state lives in Preferences rather than in this
 * object, so separate instances see the same session.
 */
package at.sms.android.apps.content.session;

import android.content.Context;
import android.telephony.TelephonyManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.session.GetSessionResponse;
import at.sms.android.apps.content.net.newsflashapi.session.GetNewsflashSessionRequest;
import at.sms.android.apps.content.util.PhoneUtil;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.verification.VerificationPinReceiver;

/**
 * The Class NewsflashSessionManager.
 */
public class NewsflashSessionManager implements AuthHandler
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
	 * Instantiates a new newsflash session manager.
	 * 
	 * @param context
	 *            the context
	 */
	public NewsflashSessionManager(Context context)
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
		return pref.getNewsflashSessionToken();
	}

	/**
	 * Invalidate session token.
	 */
	public void invalidateSessionToken()
	{
		pref.setNewsflashSessionToken(null);
		pref.setNewsflashSessionExpiry(0L);
	}

	/**
	 * Checks if is authenticated.
	 * 
	 * @return true, if is authenticated
	 */
	public boolean isAuthenticated()
	{
		boolean result = true;
		// A token must exist and the current time must be before the stored expiry in
		// milliseconds; the expiry of 0 written by invalidation always fails this test.
		if (pref.getNewsflashSessionToken() == null || System.currentTimeMillis() >= pref.getNewsflashSessionExpiry()) result = false;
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
			// A number that does not start with "436" after normalizing is dropped, so the request
			// goes out with a null number and the PIN receiver is not enabled.
			if (msisdn == null || !msisdn.startsWith("436")) msisdn = null;
			if (msisdn != null) VerificationPinReceiver.enable();
			String op = tm.getNetworkOperator();
			String sim = tm.getSimOperator();
			GetSessionResponse response = new GetNewsflashSessionRequest().execute(msisdn, op, sim);
			if (response.isOk())
			{
				String clientId = response.getClientId();
				if (clientId != null && !clientId.equals(pref.getNewsflashClientId())) pref.setNewsflashClientId(clientId);
				pref.setNewsflashSessionToken(response.getSessionToken());
				// The response gives the expiry in seconds, and the product with 1000 matches the
				// millisecond clock used in isAuthenticated; for example 3600 is stored as
				// 3600000.
				pref.setNewsflashSessionExpiry(response.getExpiryDate() * 1000L);
			}
			else
			{
				// A failed request wipes any old token so that the next call tries to log in
				// again.
				invalidateSessionToken();
				result = false;
			}
		}
		return result;
	}
}
