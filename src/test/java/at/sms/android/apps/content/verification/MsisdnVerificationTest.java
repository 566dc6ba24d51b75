/*
 * Checks MSISDN handling: the line number sent at login, PhoneUtil's normalization, and the
 * verification pin read from an incoming SMS. pdu builds a raw SMS that receiveSms delivers as the
 * ordered SMS_RECEIVED broadcast the pin receiver listens for. The pin receiver's enabled state,
 * the DISABLE alarm and the pin in preferences show where the flow stands. The last test feeds
 * VerifyMsisdnResponse JSON directly to see which error codes clear the pin and how success stores
 * the session.
 */
package at.sms.android.apps.content.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.net.api.verification.VerifyMsisdn;
import at.sms.android.apps.content.net.api.verification.VerifyMsisdnResponse;
import at.sms.android.apps.content.util.PhoneUtil;
import at.sms.android.apps.content.util.Preferences;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** The MSISDN sent at login and the verification pin by SMS. */
public class MsisdnVerificationTest extends TestSupport {

	/**
	 * The broadcast action that switches the pin receiver off, also used as the action of the
	 * alarm armed at login.
	 */
	private static final String DISABLE = "at.sms.android.apps.content.DISABLE_PIN_RECEIVER";

	/** A GSM SMS-DELIVER pdu from an international number with a 7-bit text. */
	private static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// The length byte counts digits, not bytes.
		out.write(sender.length());
		out.write(0x91);
		// An odd number of digits is padded with F, and each pair is written with its digits
		// swapped: 4380012345 becomes 0x34, 0x08, 0x10, 0x32, 0x54, and 123 becomes 0x21, 0xF3.
		String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x00);
		out.write(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
		// The user data length counts characters, not bytes.
		out.write(text.length());
		int bits = 0;
		int buffer = 0;
		for (char c : text.toCharArray()) {
			// Each character's low 7 bits are placed above the bits still pending, and every full
			// byte is written out, so 14 characters give 98 bits: 12 full bytes plus 2 bits.
			buffer |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(buffer & 0xff);
				buffer >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits go out as one last byte, so the 14-character text used here takes 13
		// bytes.
		if (bits > 0) {
			out.write(buffer & 0xff);
		}
		return out.toByteArray();
	}

	private static void receiveSms(String sender, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(sender, text) });
		// Sent as an ordered broadcast, the form in which the platform delivers SMS_RECEIVED.
		context().sendOrderedBroadcast(sms, null);
		settle(100);
	}

	private static int pinReceiverState() {
		return context().getPackageManager().getComponentEnabledSetting(
				new ComponentName(context(), VerificationPinReceiver.class));
	}

	@Test
	public void loginSendsTheNumberAndTheSmsPinIsStored() throws Exception {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("0664 1234567");
		homeWithContent();
		// The line number 0664 1234567 reaches the backend normalized to 436641234567; after the
		// login the pin receiver is on and its DISABLE alarm is armed.
		assertEquals("436641234567", backend.getMsisdn(App.getPreferences().getClientId()));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pinReceiverState());
		assertTrue(hasAlarm(DISABLE, null));

		Preferences pref = App.getPreferences();
		pref.setMsisdnVerified(true);
		// An SMS from another sender leaves the pin at 0; only the message from 4380012345 is
		// read, storing 4711 and clearing the verified flag.
		receiveSms("4366400000", "Your PIN: 4711");
		assertEquals(0, pref.getVerificationPin());
		receiveSms("4380012345", "Your PIN: 4711");
		assertEquals(4711, pref.getVerificationPin());
		assertFalse(pref.isMsisdnVerified());

		String token = pref.getSessionToken();
		// Here the verification check keeps both the pin and the session token as they were.
		VerifyMsisdn.checkVerify();
		settle(300);
		assertEquals(4711, pref.getVerificationPin());
		assertEquals(token, pref.getSessionToken());

		context().sendBroadcast(new Intent(DISABLE));
		settle(100);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pinReceiverState());
	}

	@Test
	public void otherNumbersAreNotSent() throws Exception {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// A number that does not normalize to an Austrian one is not sent, and the pin receiver is
		// not switched on.
		shadowOf(tm).setLine1Number("+49 170 1234567");
		homeWithContent();
		assertNull(backend.getMsisdn(App.getPreferences().getClientId()));
		assertFalse(pinReceiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	@Test
	public void numbersAreNormalized() {
		assertEquals("436641234567", PhoneUtil.normalizeMsisdn("0664 1234567"));
		// A leading 0, +43 or 0043 all become 43, and spaces, brackets, dashes and slashes are
		// dropped; a number already in that form is returned as it is.
		assertEquals("436641234567", PhoneUtil.normalizeMsisdn("+43 (664) 123-4567"));
		assertEquals("436641234567", PhoneUtil.normalizeMsisdn("0043664/1234567"));
		assertEquals("4380012345", PhoneUtil.normalizeMsisdn("4380012345"));
		assertNull(PhoneUtil.normalizeMsisdn(null));
	}

	@Test
	public void verifyResponseStoresSessionAndClearsThePin() throws Exception {
		Preferences pref = App.getPreferences();
		pref.setVerificationPin(4711);
		// Error 401 leaves the pin in place, while error 107 clears it and the verified flag.
		new VerifyMsisdnResponse(new JSONObject().put("ok", 0).put("errorCode", 401));
		assertEquals(4711, pref.getVerificationPin());

		new VerifyMsisdnResponse(new JSONObject().put("ok", 0).put("errorCode", 107));
		assertEquals(0, pref.getVerificationPin());
		assertFalse(pref.isMsisdnVerified());

		pref.setVerificationPin(4711);
		// Success stores the token and expiry, marks the number verified, clears the pin and
		// switches the pin receiver off.
		new VerifyMsisdnResponse(new JSONObject().put("ok", 1).put("sessionToken", "renewed").put("expiryDate", 1900000000L));
		assertEquals("renewed", pref.getSessionToken());
		assertEquals(1900000000L, pref.getSessionExpiry());
		assertTrue(pref.isMsisdnVerified());
		assertEquals(0, pref.getVerificationPin());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pinReceiverState());
	}
}
