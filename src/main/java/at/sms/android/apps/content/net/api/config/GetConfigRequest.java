/*
 * Requests the launcher configuration over the authenticated request path with no extra parameters
 * and wraps the JSON reply in a GetConfigResponse.
 */
package at.sms.android.apps.content.net.api.config;

import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.GenericAuthRequest;

public class GetConfigRequest extends GenericAuthRequest {

    public GetConfigRequest(AuthHandler authHandler) {
        super(authHandler);
    }

    public GetConfigResponse execute() {
        return new GetConfigResponse(
                request("SmartContentLauncher.getConfig", new Parameter()));
    }

}
