/*
 * Requests a session by sending ContentLauncher.getSession with the app branding string, the
 * caller's msisdn, operator and SIM operator values, and a stored client id when one exists, then
 * wraps the reply in a GetSessionResponse.
 */
package at.sms.android.apps.content.net.newsflashapi.session;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.net.api.session.GetSessionResponse;
import at.sms.android.apps.content.net.newsflashapi.GenericNewsflashRequest;

/**
 * Session API request using Newsflash API
 */
public class GetNewsflashSessionRequest extends GenericNewsflashRequest {
  public GetSessionResponse execute(String msisdn, String operator, String simOperator) {
    Parameter parameter = new Parameter();
    parameter.set("branding", App.getContext().getString(R.string.app_branding));
    parameter.set("msisdn", msisdn);
    parameter.set("operator", operator);
    // The simOperator argument is sent under the key imsi.
    parameter.set("imsi", simOperator);

    String clientId = App.getPreferences().getNewsflashClientId();
    // The client_id key is left out entirely while the preferences hold no Newsflash client id.
    if (clientId != null) {
      parameter.set("client_id", clientId);
    }

    return new GetSessionResponse(this.request("ContentLauncher.getSession", parameter));
  }
}
