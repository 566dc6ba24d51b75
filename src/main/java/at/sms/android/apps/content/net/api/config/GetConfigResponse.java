/*
 * Holds the parts of a configuration reply, taken from its JSON once in the constructor: the
 * product list, footer and links arrays, a main object and a market string.
 */
package at.sms.android.apps.content.net.api.config;

import at.sms.android.apps.content.net.api.GenericResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetConfigResponse extends GenericResponse {

    private JSONArray productList;

    private JSONArray footer;

    private JSONObject main;

    private JSONArray links;

    private String market;

    public GetConfigResponse(JSONObject jsonResponse) {
        super(jsonResponse);

        // The opt getters return null for a field that is missing or of another type, so callers
        // of these getters must handle null.
        productList = jsonResponse.optJSONArray("productList");
        footer = jsonResponse.optJSONArray("footer");
        main = jsonResponse.optJSONObject("main");
        links = jsonResponse.optJSONArray("links");

        // Without a default, optString yields an empty string, not null, when market is absent.
        market = jsonResponse.optString("market");
    }

    public JSONArray getProductList() {
        return productList;
    }

    public JSONArray getFooter() {
        return footer;
    }

    public JSONObject getMain() {
        return main;
    }

    public JSONArray getLinks() {
        return links;
    }

    public String getMarket() {
        return market;
    }

}
