/*
 * Sends the stored verification pin over the authenticated path and wraps the reply in a
 * VerifyMsisdnResponse.
 */
package at.sms.android.apps.content.net.api.verification;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.GenericAuthRequest;

public class VerifyMsisdnRequest extends GenericAuthRequest {

    public VerifyMsisdnRequest(AuthHandler authHandler) {
        super(authHandler);
    }

    public VerifyMsisdnResponse execute() {
        Parameter parameter = new Parameter();

        // Concatenating with an empty string turns the numeric pin into its decimal text, for
        // example 4711 becomes "4711".
        parameter.set("verification_code", ""
                + App.getPreferences().getVerificationPin());

        return new VerifyMsisdnResponse(request(
                "SmartContentLauncher.verifyMsisdn", parameter));
    }

}
