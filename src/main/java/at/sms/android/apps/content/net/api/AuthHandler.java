package at.sms.android.apps.content.net.api;

/**
 * Interface for AuthHandler.
 */
public interface AuthHandler {

	/**
	 * Returns the session token.
	 * 
	 * @return token
	 */
	public String getSessionToken();

	/**
	 * Invalidates the current session token.
	 */
	public void invalidateSessionToken();

	/**
	 * Authenticates the client.
	 * 
	 * @return true if login was successful
	 */
	public boolean login();
	
	/**
	 * Returns true if the client is authenticated.
	 * 
	 * @return true if authenticated
	 */
	public boolean isAuthenticated();
}
