package at.sms.android.apps.content.net.newsflashapi;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.GenericResponse;

import org.json.JSONObject;

public abstract class GenericNewsflashAuthRequest extends
        GenericNewsflashRequest {

    AuthHandler authHandler;

    public GenericNewsflashAuthRequest(AuthHandler authHandler) {
        this.authHandler = authHandler;
    }

    @Override
    protected JSONObject request(String method, Parameter parameter) {
        // Log in first if no session exists, so the first attempt usually already carries a token.
        if (!authHandler.isAuthenticated())
            authHandler.login();

        // try it once
        JSONObject jsonResponse = super.request(method, parameter);
        int errorCode = jsonResponse.optInt("errorCode", 0);

        // if it fails due missing auth, relaunch auth and re-try
        if (errorCode == GenericResponse.ERROR_SESSION_TOKEN_INVALID
                || errorCode == GenericResponse.ERROR_SESSION_TOKEN_EXPIRED
                || errorCode == GenericResponse.ERROR_CLIENT_NOT_FOUND) {
            if (errorCode == GenericResponse.ERROR_CLIENT_NOT_FOUND) {
                // A client not found also drops the stored newsflash client id, so the next
                // newsflash login starts without it.
                App.getPreferences().setNewsflashClientId(null);
            }
            authHandler.invalidateSessionToken();
            authHandler.login();
            jsonResponse = super.request(method, parameter);
        }

        return jsonResponse;
    }

}
