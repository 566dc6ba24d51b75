package at.sms.android.apps.content.util;

/**
 * Brings phone numbers into the international form without prefix, e.g. 0664 1234567 and
 * +43 664 1234567 both become 436641234567.
 */
public class PhoneUtil {

	private static final String COUNTRY_CODE = "43";

	public static String normalizeMsisdn(String number) {
		if (number == null) {
			return null;
		}
		String digits = number.trim();
		// The plus is tested before stripping, because stripping removes it.
		boolean international = digits.startsWith("+");
		digits = digits.replaceAll("[^0-9]", "");
		if (international) {
			return digits;
		}
		// "0043 664 1234567" gives 436641234567. A single leading 0 is a national number and takes
		// COUNTRY_CODE.
		if (digits.startsWith("00")) {
			return digits.substring(2);
		}
		if (digits.startsWith("0")) {
			return COUNTRY_CODE + digits.substring(1);
		}
		return digits;
	}
}
