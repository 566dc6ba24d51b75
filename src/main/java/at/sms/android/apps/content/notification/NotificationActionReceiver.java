/*
 * Handles the NOTIFICATION_CLICKED broadcast by choosing an activity to open from the push
 * parameter JSON in the intent extras. A link whose type is internal opens in WebActivity with the
 * download title, and any other link goes to a plain ACTION_VIEW intent for whatever app handles
 * it. Without a usable link it opens HomeActivity. Before the activity starts, it broadcasts
 * INTENT_FINISH_POPUP so that an open PopupActivity can close.
 */
package at.sms.android.apps.content.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.activity.PopupActivity;
import at.sms.android.apps.content.activity.WebActivity;

import net.ut11.ccmp.lib.util.Logger;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
  public static final String NOTIFICATION_CLICKED = "at.sms.android.apps.content.NOTIFICATION_CLICKED";
  public static final String INTENT_EXTRA_PUSH_PARAMETER = "push_parameter";

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    String action = intent.getAction();

    if (action != null) {
      if (action.equals(NOTIFICATION_CLICKED)) {
        String link = null;
        boolean internalLink = false;
        
        // Null extras, a missing extra (new JSONObject(null) throws) or malformed JSON all end up
        // in the catch, which leaves link null, so the click falls back to HomeActivity.
        try {
          String jsonString = extras.getString(INTENT_EXTRA_PUSH_PARAMETER);

          JSONObject result = new JSONObject(jsonString);
          
          // For example, {"link":{"href":"H","type":"internal"}} sets link to H and internalLink
          // to true, while a link with no type, or any other type, counts as external.
          if(result.has("link")) {
            JSONObject linkObj = result.getJSONObject("link");
            
            if(linkObj.has("href")) {
              link = linkObj.getString("href");
            }
            if(linkObj.has("type")) {
              internalLink = linkObj.getString("type").equals("internal");
            }      
          }

        } catch (Exception e) {
          if (Logger.DEBUG) {
            Logger.debug("Message has no Push Parameter: " + e.toString());
          }
        }
        
        Intent i = null;
        if(link != null) {
          if (internalLink) {
            i = new Intent(context, WebActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra(WebActivity.INTENT_EXTRA_TITLE, context.getString(R.string.download_title));
            i.putExtra(WebActivity.INTENT_EXTRA_URL, link);
          } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
          }
        } else {
          i = new Intent(context, HomeActivity.class);
        }

        // A receiver's Context is not an activity, so startActivity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(new Intent(PopupActivity.INTENT_FINISH_POPUP));
        context.startActivity(i);
      }
    }
  }
}
