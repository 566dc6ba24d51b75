/*
 * While enabled, listens for incoming SMS and picks out messages from the configured PIN sender
 * whose body matches the configured pattern. It stores the captured number as the verification PIN
 * and triggers a verification check. enable() turns the component on and sets an alarm that
 * broadcasts the disable action after the configured minutes, which this same receiver handles by
 * turning itself off. disable() turns it off at once. All constants are read from resources at
 * class load.
 */
package at.sms.android.apps.content.verification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.net.api.verification.VerifyMsisdn;
import at.sms.android.apps.content.util.PhoneUtil;
import at.sms.android.apps.content.util.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationPinReceiver extends BroadcastReceiver
{
	private static final String INTENT_SMS_RECEIVED =
			"android.provider.Telephony.SMS_RECEIVED";

	private static final String INTENT_DISABLE =
			App.getContext().getString(R.string.base_package_name)
			+ ".DISABLE_PIN_RECEIVER";

	/**
	 * Request code 0 and no flags, so repeated enable calls reuse this intent and the new alarm
	 * replaces the earlier one.
	 */
	private static final Intent wakeIntent = new Intent(INTENT_DISABLE);
	private static final PendingIntent wakePendingIntent = PendingIntent.getBroadcast(
			App.getContext(), 0, wakeIntent, 0);

	private static final String PIN_SENDER =
			App.getContext().getString(R.string.auth_sms_sender);

	private static final Pattern PIN_REGEX =
			Pattern.compile(App.getContext().getString(R.string.auth_sms_regex));

	/**
	 * The resource is in minutes, so 5 gives 300000 ms.
	 */
	private static final int RECEIVE_TIMEOUT = App.getContext().getResources()
			.getInteger(R.integer.auth_sms_wait_timeout) * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(INTENT_SMS_RECEIVED.equals(action))
		{
			try
			{
				// A missing pdus extra makes the loop throw, and the outer catch logs it.
				Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
				for(Object pdu : pdus)
				{
					SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
					// The sender is normalised before the comparison, so formatting differences in
					// the number still match.
					String address = PhoneUtil.normalizeMsisdn(msg.getOriginatingAddress());
					if(PIN_SENDER.equals(address))
					{
						String body = msg.getMessageBody();
						Matcher m = PIN_REGEX.matcher(body);
						if(m.find())
						{
							try
							{
								// Capture group 1 must hold digits; anything else is logged and
								// the message is left alone.
								int pin = Integer.parseInt(m.group(1));

								// The broadcast is stopped only for a single-part SMS, so other
								// SMS apps never see that PIN message.
								if(pdus.length == 1)
								{
									abortBroadcast();
								}

								handlePinReceived(pin);
							}
							catch(NumberFormatException e)
							{
								App.error("Failed to parse pin message", e);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				App.error("Failed to parse pin message", e);
			}
		}
		else if(INTENT_DISABLE.equals(action))
		{
			setEnabled(false);
		}
	}

	private void handlePinReceived(int pin)
	{
		Preferences pref = App.getPreferences();
		pref.setVerificationPin(pin);
		// The verified flag is reset together with storing the new PIN, so checkVerify starts from
		// an unverified state.
		pref.setMsisdnVerified(false);

		VerifyMsisdn.checkVerify();
	}

	public static void enable()
	{
		setEnabled(true);
		// The alarm uses wall-clock RTC, which does not wake the device, so it fires at the next
		// wake if it falls due during sleep.
		long triggerTime = System.currentTimeMillis() + RECEIVE_TIMEOUT;
		AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
		am.set(
				AlarmManager.RTC,
				triggerTime,
				wakePendingIntent
				);
	}

	public static void disable()
	{
		setEnabled(false);
	}

	private static void setEnabled(boolean enabled)
	{
		Context context = App.getContext();
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, VerificationPinReceiver.class);
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		pm.setComponentEnabledSetting(cn,
				enabled
					? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
