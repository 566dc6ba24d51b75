/*
 * Posts form-encoded API calls to the configured base URL and returns the reply as a JSONObject.
 * request adds method, api key and format to the Parameter list and retries failed connection
 * attempts. Parse and I/O failures become a JSON object holding only ERROR_SERVICE_UNAVAILABLE, so
 * callers get an error object instead of an exception for those.
 */
package at.sms.android.apps.content.net.api;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericRequest {
	
	private static final String FORMAT = "json";
	
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000; // 30s
	
	protected JSONObject request(String method) {
		return request(method, new Parameter());
	}
	
	protected JSONObject request(String method, Parameter parameter) {
		HttpURLConnection conn = null;
		
		// set appends, so these entries are added to the caller's Parameter every time it is
		// passed in.
		parameter.set("method", method);
		parameter.set("api_key", App.getContext().getString(R.string.api_key));
		parameter.set("format", FORMAT);
		
		try {
			URL serverUrl = new URL(App.getContext().getString(R.string.api_base_url));
			
			int retries = 0;
			int timeoutRetries = 0;
			
			// Ends on the first readable response code, after two attempts whose code could not be
			// read over SSL, or after two timeouts. A timeout resets the SSL count, so SSL fail,
			// timeout, SSL fail, SSL fail stops with retries 2 and timeoutRetries 1. Other I/O
			// errors leave through the outer catch.
			while(retries < 2 && timeoutRetries < 2) {
				try {
					conn = (HttpURLConnection) serverUrl.openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod("POST");
					
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					
					if(this instanceof GenericAuthRequest) { 
						// Removing first keeps a single session_token entry, since set appends and
						// every attempt reuses the same Parameter.
						parameter.remove("session_token");
						parameter.set("session_token", App.getSessionManager().getSessionToken());
					}
					
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameter.getAll(), "UTF-8");
					
					OutputStream os = conn.getOutputStream();
			        entity.writeTo(os);
			        os.flush();
			        os.close();
			        
			        int code = -1;
			        
			        try {
						code = conn.getResponseCode();
					} catch(SSLException e) {}
					
					if(code == -1) {
						retries++;
					} else {
						break;
					}
				} catch (SocketTimeoutException e) {
					timeoutRetries++;
					retries = 0;
				}
			}
			
			// Reads from the connection of the last attempt; an HTTP error status makes
			// getInputStream throw an IOException, which the catch below turns into the
			// service-unavailable reply.
			InputStream is = conn.getInputStream();
			
			// Error
			if(is == null) {
				return getJsonResponseFromError(GenericResponse.ERROR_SERVICE_UNAVAILABLE);
			}
			
			return getJsonResponseFromStream(conn.getInputStream());
			
		} catch(JSONException e) {
			App.error("request couldn't be parsed: ", e);
			return getJsonResponseFromError(GenericResponse.ERROR_SERVICE_UNAVAILABLE);
		} catch(IOException e) {
			App.error("request failed: ", e);
			return getJsonResponseFromError(GenericResponse.ERROR_SERVICE_UNAVAILABLE);
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private static JSONObject getJsonResponseFromStream(InputStream is) throws JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		
		String line;
		
		try {
			// Each line is rejoined with a newline; a read error is logged and whatever was read
			// so far is still parsed.
			while((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch(IOException e) {
			App.error("read response failed: ", e);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				App.error("input stream couldn't be closed: ", e);
			}
		}
		
		return new JSONObject(sb.toString());
	}
	
	/**
	 * Builds {"errorCode": n} with no ok field, which GenericResponse reads as not ok with that
	 * code.
	 */
	protected static JSONObject getJsonResponseFromError(int errorCode) {
		JSONObject jsonResponse = new JSONObject();
		
		try {
			jsonResponse.put("errorCode", errorCode);
		} catch(JSONException e) {
			
		}
		
		return jsonResponse;
	}
	
	/**
	 * Parameter list as name/value pairs for {@link GenericRequest#request(String)}.
	 */
	public class Parameter {
		
		private List<NameValuePair> parameter;
		
		public Parameter() {
			parameter = new ArrayList<NameValuePair>();
		}
		
		/**
		 * Appends without replacing, so repeated names are all sent; call remove first to replace
		 * a value.
		 */
		public void set(String name, String value) {
			parameter.add(new BasicNameValuePair(name, value));
		}
		
		public void remove(String name) {
			if(name == null)
				return;
			
			// The i-- re-checks the index that the following entry shifted into after a removal.
			for(int i = 0; i < parameter.size(); i++) {
				NameValuePair p = parameter.get(i);
				
				if(name.equals(p.getName())) {
					parameter.remove(i);
					i--;
				}
			}
		}
		
		public List<NameValuePair> getAll() {
			return parameter;
		}
	}
}
