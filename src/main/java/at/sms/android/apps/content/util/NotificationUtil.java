/*
 * Builds and cancels status-bar notifications for content updates, app updates and single item
 * downloads. The two update notifications use fixed ids, so showing one again replaces it.
 * Download notifications use the item id cast to int, computed the same way in show and hide so
 * both address the same notification.
 */
package at.sms.android.apps.content.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.data.ItemDownload;

public class NotificationUtil
{
   
   private static final int CONTENT_UPDATE_NOTIFICATION_ID = 1;
   private static final int APP_UPDATE_NOTIFICATION_ID = 2;
   
   public static void showContentUpdateNotification(Context ctx)
   {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      String title = ctx.getString(R.string.content_update_notification_title);
      String text = ctx.getString(R.string.content_update_notification_text);
      Notification n = new Notification();
      n.icon = R.drawable.application_icon;
      n.when = System.currentTimeMillis();
      n.tickerText = text;
      // Tapping the notification opens HomeActivity.
      n.setLatestEventInfo(ctx,
            title,
            text,
            PendingIntent.getActivity(ctx, 0, new Intent(ctx, HomeActivity.class), 0));

      nm.notify(CONTENT_UPDATE_NOTIFICATION_ID, n);
   }
   
   public static void hideContentUpdateNotification(Context ctx)
   {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(CONTENT_UPDATE_NOTIFICATION_ID);
   }
   
   public static void showDownloadNotification(Context ctx, ItemDownload item, int progress)
   {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      
      byte[] imageData = item.getPreviewImage();
      String text = item.getName();
      RemoteViews contentView = new RemoteViews(App.getContext().getPackageName(), R.layout.item_download_notification);
      // With an artist, the text puts the artist on the first line and the name on the second, and
      // that text is also the ticker.
      if (item.getArtist() != null) {
    	  text = item.getArtist() + "\n" + text;
      }
      contentView.setTextViewText(R.id.text, text);

      // Without preview bytes, the image view keeps whatever the layout defines.
      if (imageData != null)
      {
         Bitmap imageBmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
         contentView.setImageViewBitmap(R.id.image, imageBmp);
      }
      
      Intent intent = new Intent(ctx, DownloadsActivity.class);
      intent.putExtra(DownloadsActivity.INTENT_EXTRA_ITEM_ID, item.getItemId());
      
      // Completed is checked first, so if both flags are set only the success view shows.
      if (item.isCompleted())
      {
         contentView.setViewVisibility(R.id.downloadActive, View.GONE);
         contentView.setViewVisibility(R.id.downloadFailed, View.GONE);
         contentView.setViewVisibility(R.id.downloadSuccess, View.VISIBLE);
      }
      else if (item.isFailed())
      {
         contentView.setViewVisibility(R.id.downloadActive, View.GONE);
         contentView.setViewVisibility(R.id.downloadSuccess, View.GONE);
         contentView.setViewVisibility(R.id.downloadFailed, View.VISIBLE);
      }
      else
      {
         contentView.setViewVisibility(R.id.downloadActive, View.VISIBLE);
         contentView.setViewVisibility(R.id.downloadSuccess, View.GONE);
         contentView.setViewVisibility(R.id.downloadFailed, View.GONE);
         // Negative progress makes the bar indeterminate with an empty percent label; otherwise
         // 42, for example, shows as "42 %".
         boolean indeterminate = progress < 0;
         contentView.setProgressBar(R.id.progress, 100, progress, indeterminate);
         if (indeterminate)
         {
            contentView.setTextViewText(R.id.progressPercent, "");
         }
         else
         {
            contentView.setTextViewText(R.id.progressPercent, String.valueOf(progress) + " %");
         }
      }

      Notification n = new Notification();
      n.contentView = contentView;
      n.when = System.currentTimeMillis();
      n.tickerText = text;
      n.icon = R.drawable.application_icon;
      // The request code comes from item.getId(), since PendingIntents whose intents differ only
      // in extras count as the same and would otherwise share one item id extra.
      n.contentIntent = PendingIntent.getActivity(ctx, (int) item.getId(), intent, 0);
      nm.notify((int) item.getItemId(), n);
   }
   
   public static void hideDownloadNotification(Context ctx, long itemId)
   {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel((int) itemId);
   }
   
   public static void showAppUpdateNotification(Context ctx, int numUpdates)
   {
	   NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	   String title = ctx.getString(R.string.updates_available_notification_title);
	   String text;
	   // Exactly one update gets the singular text; any other count, including 0, is formatted
	   // into the plural text.
	   if (numUpdates == 1)
	   {
		   text = ctx.getString(R.string.updates_available_notification_single_text);
	   }
	   else
	   {
		   text = ctx.getString(R.string.updates_available_notification_multiple_text, numUpdates);
	   }
	      
	   Intent intent = new Intent(ctx, DownloadsActivity.class);
	   intent.setAction(DownloadsActivity.INTENT_SHOW_UPDATES);
	   
	   Notification n = new Notification();
	   // Removed from the status bar once tapped, unlike the content update notification, which
	   // stays until hidden.
	   n.flags |= Notification.FLAG_AUTO_CANCEL;
	   n.icon = R.drawable.application_icon;
	   n.when = System.currentTimeMillis();
	   n.tickerText = text;
	   n.setLatestEventInfo(ctx, title, text, PendingIntent.getActivity(ctx, 0, intent, 0));

	   mgr.notify(APP_UPDATE_NOTIFICATION_ID, n);
   }
   
   public static void hideAppUpdateNotification(Context ctx)
   {
	   NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	   mgr.cancel(APP_UPDATE_NOTIFICATION_ID);
   }
   
}
