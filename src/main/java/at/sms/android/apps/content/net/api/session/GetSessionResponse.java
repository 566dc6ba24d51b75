/*
 * Reads the session token, its expiry and the client id from a session reply.
 */
package at.sms.android.apps.content.net.api.session;

import at.sms.android.apps.content.net.api.GenericResponse;

import org.json.JSONObject;

public class GetSessionResponse extends GenericResponse {

    private String sessionToken;
    private long expiryDate;
    private String clientId;

    public GetSessionResponse(JSONObject jsonResponse) {
        super(jsonResponse);

        // Passing null as the default keeps missing strings null rather than empty; a missing
        // expiry reads as 0.
        sessionToken = jsonResponse.optString("sessionToken", null);
        expiryDate = jsonResponse.optLong("expiryDate", 0);
        clientId = jsonResponse.optString("clientId", null);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public String getClientId() {
        return clientId;
    }

}
