/*
 * Fetches the app configuration by sending the ContentLauncher.getConfig call with an empty
 * Parameter through the parent request, which is built with the given AuthHandler, and wraps the
 * reply in a GetConfigResponse.
 */
package at.sms.android.apps.content.net.newsflashapi.config;

import at.sms.android.apps.content.net.api.AuthHandler;
import at.sms.android.apps.content.net.api.config.GetConfigResponse;
import at.sms.android.apps.content.net.newsflashapi.GenericNewsflashAuthRequest;

/**
 * Config API request using Newsflash API
 */
public class GetNewsflashConfigRequest extends GenericNewsflashAuthRequest {
  public GetNewsflashConfigRequest(AuthHandler authHandler) {
    super(authHandler);
  }

  public GetConfigResponse execute() {
    return new GetConfigResponse(this.request("ContentLauncher.getConfig", new Parameter()));
  }
}
