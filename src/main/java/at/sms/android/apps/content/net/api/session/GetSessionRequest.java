/*
 * Opens a session without the authenticated path, sending the app branding, phone number, operator
 * and SIM operator, optional flags and a stored client id, and wraps the reply in a
 * GetSessionResponse.
 */
package at.sms.android.apps.content.net.api.session;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.net.api.GenericRequest;

public class GetSessionRequest extends GenericRequest {

    public GetSessionResponse execute(String msisdn, String operator,
            String simOperator, boolean noflash, boolean noVerificationPin) {
        Parameter parameter = new Parameter();

        parameter.set("branding", App.getContext()
                .getString(R.string.app_branding));
        parameter.set("msisdn", msisdn);
        parameter.set("operator", operator);
        parameter.set("imsi", simOperator);

        // Each flag is sent as "1" only when true; when false the parameter is left out instead of
        // being sent as 0.
        if (noflash)
            parameter.set("noflash", "1");

        if (noVerificationPin)
            parameter.set("noverificationpin", "1");

        String clientId = App.getPreferences().getClientId();
        // A client id is sent only once one has been stored in preferences.
        if (clientId != null)
            parameter.set("client_id", clientId);

        return new GetSessionResponse(request(
                "SmartContentLauncher.getSession", parameter));
    }
}
