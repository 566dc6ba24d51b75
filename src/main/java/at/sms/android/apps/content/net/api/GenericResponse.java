package at.sms.android.apps.content.net.api;

import org.json.JSONObject;

/**
 * <p>Represents the basic response from the API.</p>
 * <p>Contains a boolean to indicate success or failure of the request and an error code if it fails.</p>
 */
public abstract class GenericResponse {
	
	// ERROR CODES
	public static final int ERROR_PIN_INVALID = 107;
	public static final int ERROR_DOWNLOAD_URL_INVALID = 403;
	public static final int ERROR_SESSION_TOKEN_INVALID = 401;
	public static final int ERROR_SESSION_TOKEN_EXPIRED = 402;
	public static final int ERROR_SERVICE_UNAVAILABLE = 99;
	public static final int ERROR_CLIENT_NOT_FOUND = 400;
	public static final int ERROR_ITEM_NOT_FOUND = 404;
	
	private boolean ok = false;
	private int errorCode = 0;
	
	public GenericResponse(JSONObject jsonResponse) {
		// Only a positive "ok" value means success. A missing "ok" or 0 means failure.
		ok = jsonResponse.optInt("ok", 0) > 0;
		// A failed response without "errorCode" reports ERROR_SERVICE_UNAVAILABLE (99). A
		// successful response without it reports 0.
		errorCode = jsonResponse.optInt("errorCode", ok ? 0 : ERROR_SERVICE_UNAVAILABLE);
	}
	
	public boolean isOk() {
		return ok;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
