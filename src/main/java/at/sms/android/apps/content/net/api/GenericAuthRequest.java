/*
 * Wraps each API call in a session check: it logs in when not authenticated and sends the request.
 * If the reply carries a session-invalid, session-expired or client-not-found error code, it
 * invalidates the token, logs in again and sends the request once more.
 */
package at.sms.android.apps.content.net.api;

import at.sms.android.apps.content.App;

import org.json.JSONObject;

/**
 * Extends {@link GenericRequest} to add authentication to the request when it is triggered.
 */
public abstract class GenericAuthRequest extends GenericRequest {

	AuthHandler authHandler;
	
	public GenericAuthRequest(AuthHandler authHandler) {
		this.authHandler = authHandler;
	}

	@Override
	protected JSONObject request(String method, Parameter parameter) {
		if(!authHandler.isAuthenticated()) {
			authHandler.login();
		}
		
		JSONObject jsonResponse = super.request(method, parameter);

		int error = jsonResponse.optInt("errorCode", 0);
		if(error == GenericResponse.ERROR_SESSION_TOKEN_INVALID
				|| error == GenericResponse.ERROR_SESSION_TOKEN_EXPIRED
				|| error == GenericResponse.ERROR_CLIENT_NOT_FOUND) {
			// Client not found also clears the stored client id before the new login.
			if(error == GenericResponse.ERROR_CLIENT_NOT_FOUND) {
				App.getPreferences().setClientId(null);
			}
			
			authHandler.invalidateSessionToken();
			authHandler.login();

			// Only one resend happens; its reply is returned even if it carries the same error.
			jsonResponse = super.request(method, parameter);
		}
		
		return jsonResponse;
	}
}
