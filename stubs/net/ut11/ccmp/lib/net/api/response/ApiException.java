/*
 * Stand-in for the push library's API error.
 */
package net.ut11.ccmp.lib.net.api.response;

public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
