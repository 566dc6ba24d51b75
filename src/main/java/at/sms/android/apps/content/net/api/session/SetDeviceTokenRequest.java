/*
 * Registers a device token for a session by sending the API key, the given session token and the
 * device token without the authenticated path, and returns the reply as a plain GenericResponse.
 */
package at.sms.android.apps.content.net.api.session;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.net.api.GenericRequest;
import at.sms.android.apps.content.net.api.GenericResponse;

public class SetDeviceTokenRequest extends GenericRequest {

    public GenericResponse execute(String sessionToken, String deviceToken) {
        Parameter parameter = new Parameter();

        parameter.set("api_key", App.getContext().getString(R.string.api_key));
        // The session token comes from the caller, not from a session manager.
        parameter.set("session_token", sessionToken);
        parameter.set("device_token", deviceToken);

        // GenericResponse is abstract, so an empty anonymous subclass wraps the reply.
        return new GenericResponse(request(
                "SmartContentLauncher.setDeviceToken", parameter)) {
        };
    }

}
