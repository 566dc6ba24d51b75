/*
 * Asks for the download details of one URL over the authenticated path, sending it as the
 * download_url parameter, and wraps the reply in a GetDownloadResponse.
 */
package at.sms.android.apps.content.net.api.config;

import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.GenericAuthRequest;

public class GetDownloadRequest extends GenericAuthRequest {

    public GetDownloadRequest(AuthHandler authHandler) {
        super(authHandler);
    }

    public GetDownloadResponse execute(String downloadUrl) {
        Parameter param = new Parameter();
        param.set("download_url", downloadUrl);

        return new GetDownloadResponse(
                request("SmartContentLauncher.getDownload", param));
    }

}
