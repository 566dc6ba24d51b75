/*
 * Sends a newsflash API call as a form-encoded POST and returns the reply as JSON. I/O and parse
 * failures are turned into an object that holds only an errorCode. request adds the method, API
 * key and format to the caller's Parameter and retries the connection. For authenticated
 * subclasses it inserts the current newsflash session token on each attempt. Parameter is an
 * ordered list of name/value pairs that allows duplicates.
 */
package at.sms.android.apps.content.net.newsflashapi;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.net.api.GenericResponse;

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

public abstract class GenericNewsflashRequest {

    private static final String FORMAT = "json";
    /**
     * The same limit applies to connecting and to each read.
     */
    private static final int TIMEOUT = 30000; // milliseconds

    protected JSONObject request(String method) {
        return request(method, new Parameter());
    }

    protected JSONObject request(String method, Parameter parameter) {
        HttpURLConnection connection = null;
        // Each call appends these to the given Parameter; set never replaces an earlier entry with
        // the same name.
        parameter.set("method", method);
        parameter.set("api_key",
                App.getContext().getString(R.string.newsflash_api_key));
        parameter.set("format", FORMAT);

        try {
            URL url = new URL(App.getContext().getString(
                    R.string.newsflash_api_base_url));
            // numRetries counts attempts without a response code, while timeouts reset it and
            // raise numTimeOutRetries. For example: a timeout, then an SSL failure, then a timeout
            // gives counts 0/1, 1/1, 0/2, so the loop ends after three attempts.
            int numRetries = 0;
            int numTimeOutRetries = 0;
            while (numRetries < 2 && numTimeOutRetries < 2) {
                // Reset on each attempt so that only this attempt's outcome decides whether to
                // retry.
                int responseCode = -1;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Removing the token first keeps exactly one session_token, even though set
                    // appends; the token is read from the newsflash session manager on every
                    // attempt.
                    if (this instanceof GenericNewsflashAuthRequest) {
                        parameter.remove("session_token");
                        parameter.set(
                                "session_token",
                                App.getNewsflashSessionManager()
                                        .getSessionToken());
                    }

                    // Encodes the pairs in list order as a UTF-8 form body.
                    UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
                            parameter.getAll(), "UTF-8");

                    // use the output stream from the connection directly
                    OutputStream os = connection.getOutputStream();
                    encodedFormEntity.writeTo(os);
                    os.flush();
                    os.close();

                    // store the response code
                    try {
                        responseCode = connection.getResponseCode();
                    } catch (SSLException e) {
                        /*
                         * the responseCode stays at its initial -1 and the
                         * request is retried
                         */}
                } catch (SocketTimeoutException e) {
                    // timeouts are counted separately from other retries
                    numRetries = 0;
                    numTimeOutRetries++;
                    continue;
                }
                // Any status code, including an HTTP error status, ends the loop; only -1 from an
                // SSL failure counts as a retry.
                if (responseCode != -1)
                    break;
                numRetries++;
            }

            // ok we made it without an exception, make a json of the response
            if (connection.getInputStream() != null) {
                return getJsonResponseFromStream(connection
                        .getInputStream());
            } else {
                // The service-unavailable code marks a failed request, as it does after
                // exceptions.
                return getJsonResponseFromError(GenericResponse.ERROR_SERVICE_UNAVAILABLE);
            }
        } catch (JSONException e) {
            // Both catches fall through to the default error reply after logging.
            App.error("request couldn't be parsed: ", e);
        } catch (IOException e) {
            App.error("request failed: ", e);
        } finally {
            // The finally block runs after the parsed reply has been built, so the body is fully
            // read before the connection closes.
            if (connection != null)
                connection.disconnect();
        }

        // on exceptions we return a default object
        return getJsonResponseFromError(GenericResponse.ERROR_SERVICE_UNAVAILABLE);
    }

    private static JSONObject getJsonResponseFromStream(InputStream is)
            throws JSONException {
        // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line = null;
            // readLine drops line endings, so each line gets a newline back, which JSON parsing
            // treats as whitespace.
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
        } catch (IOException e) {
            App.error("read response failed: ", e);
        } finally {
            try {
                // The stream is closed even when reading failed part way.
                is.close();
            } catch (IOException e) {
                App.error("input stream couldn't be closed: ", e);
            }
        }

        // An empty or partly read body throws JSONException here, which the caller turns into
        // the service-unavailable error.
        return new JSONObject(sb.toString());
    }

    /**
     * Builds a reply such as {"errorCode": 503-like code}, so that failures carry the same
     * errorCode field that GenericNewsflashAuthRequest checks after a call.
     */
    protected static JSONObject getJsonResponseFromError(int errorCode) {
        // create a default response for connection failures
        JSONObject jsonResponse = new JSONObject();
        try {
            // put throws only for a null name, so the empty catch is not reached with this fixed
            // key.
            jsonResponse.put("errorCode", errorCode);
        } catch (JSONException e) {
        }
        return jsonResponse;
    }

    /**
     * As an inner class, Parameter is created through a request instance, as subclasses do with
     * new Parameter().
     */
    public class Parameter {
        private List<NameValuePair> parameter;

        public Parameter() {
            parameter = new ArrayList<NameValuePair>();
        }

        public void set(String name, String value) {
            // Appends without checking for an earlier entry of that name, so setting a name twice
            // sends it twice.
            parameter.add(new BasicNameValuePair(name, value));
        }

        public void remove(String name) {
            if (name == null)
                return;
            // Stepping i back after a removal stops the loop from skipping the pair that shifted
            // into slot i; with names a, a, b, removing a clears both.
            for (int i = 0; i < parameter.size(); i++) {
                NameValuePair p = parameter.get(i);
                if (name.equals(p.getName())) {
                    parameter.remove(i);
                    i--;
                }
            }
        }

        /**
         * Returns the live list, so a caller that changes it changes what is sent.
         */
        public List<NameValuePair> getAll() {
            return parameter;
        }

    }

}
