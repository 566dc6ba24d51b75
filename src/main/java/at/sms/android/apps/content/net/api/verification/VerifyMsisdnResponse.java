package at.sms.android.apps.content.net.api.verification;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.net.api.GenericResponse;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.verification.VerificationPinReceiver;

import org.json.JSONObject;

public class VerifyMsisdnResponse extends GenericResponse {

    public VerifyMsisdnResponse(JSONObject jsonResponse) {
        super(jsonResponse);

        Preferences pref = App.getPreferences();

        String sessionToken = jsonResponse.optString("sessionToken", null);
        long expiryDate = jsonResponse.optLong("expiryDate", 0);

        // The session is stored even on failure, so a missing token clears the saved one to null
        // with expiry 0.
        pref.setSessionToken(sessionToken);
        pref.setSessionExpiry(expiryDate);

        // On success, or on an invalid pin, the stored pin is cleared, so checkVerify stops
        // retrying; only success marks the number verified and disables the pin receiver.
        if (isOk() || getErrorCode() == ERROR_PIN_INVALID) {
            if (isOk()) {
                VerificationPinReceiver.disable();

                pref.setMsisdnVerified(true);
            }
            pref.setVerificationPin(0);
        }
    }

}
