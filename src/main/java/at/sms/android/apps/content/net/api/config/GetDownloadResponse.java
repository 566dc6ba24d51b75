/*
 * Exposes the item object of a download reply; getItem returns null when the reply has no item
 * object.
 */
package at.sms.android.apps.content.net.api.config;

import at.sms.android.apps.content.net.api.GenericResponse;

import org.json.JSONObject;

public class GetDownloadResponse extends GenericResponse {

    private JSONObject item;

    public GetDownloadResponse(JSONObject jsonResponse) {
        super(jsonResponse);
        item = jsonResponse.optJSONObject("item");
    }

    public JSONObject getItem() {
        return item;
    }

}
