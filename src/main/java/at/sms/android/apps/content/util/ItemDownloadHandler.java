/*
 * Downloads queued items one at a time on a single background thread. Each request carries an item
 * id; the item is read back from storage, its preview image is fetched if missing, and unless it
 * is already completed the file itself is fetched into a directory on external storage. Progress,
 * success and failure are saved on the item and reported through
 * DownloadsActivity.requestItemUpdate, with progress from 0 to 100. The failure branches in
 * downloadItem all lead to handleFailedDownload, which marks the item failed and saves it.
 */
package at.sms.android.apps.content.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.data.ItemDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ItemDownloadHandler {
   
   /**
    * Read once when the class loads, so App's context must already be available by then.
    */
   private static final String DOWNLOAD_DIR = App.getContext().getString(R.string.download_directory);
   /**
    * Milliseconds, used as both the connect and the read timeout on every connection.
    */
   private static final int TIMEOUT = 15000;
   
   private DownloadHandler handler;
   private Context context;
   
   public ItemDownloadHandler()
   {
      // One looper thread per instance, so downloads sent to the same instance run in the order
      // queued, never in parallel.
      HandlerThread thread = new HandlerThread("ItemDownloadThread", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      handler = new DownloadHandler(thread.getLooper());
      context = App.getContext();
   }
   
   public void startDownload(ItemDownload download)
   {
      if (download != null)
      {
         startDownload(download.getItemId());
      }
   }
   
   public void startDownload(long itemId)
   {
      Message msg = handler.obtainMessage();
      // The id is boxed to a Long here and unboxed again in handleMessage.
      msg.obj = itemId;
      handler.sendMessage(msg);
   }
   
   private class DownloadHandler extends Handler
   {
      public DownloadHandler(Looper looper)
      {
         super(looper);
      }
      
      public void handleMessage(Message msg)
      {
         long itemId = (Long) msg.obj;
         // A download deleted while its message was queued has nothing left to fetch.
         ItemDownload item = ItemDownload.queryItem(context, itemId);
         if (item == null) {
            return;
         }
         
         downloadImage(item);
         if (!item.isCompleted()) {
        	 downloadItem(item);
         }
         // Tries the preview again after the item download; if the first call stored an image, the
         // null check makes this one do nothing.
         downloadImage(item);
      }
      
      private void downloadImage(ItemDownload item)
      {
          // Fetches only when a URL exists and no image is stored yet; a failed fetch returns null
          // and leaves the item unchanged.
          if (item.getPreviewImageUrl() != null && item.getPreviewImage() == null)
          {
        	  byte[] imageData = ImageUtil.downloadImage(0, item.getPreviewImageUrl());
        	  if (imageData != null)
        	  {
        		 item.setPreviewImage(imageData);
        		 item.save(context);
        		 DownloadsActivity.requestItemUpdate(item, 0);
        	  }
          }
      }
      
      /**
       * Downloads an item.
       * 
       * @param item {@link ItemDownload}
       */
      private void downloadItem(ItemDownload item)
      {
    	 OutputStream os = null;
    	 InputStream is = null;
         try
         {
       	    String extStorage = Environment.getExternalStorageState();
   	        if (Environment.MEDIA_MOUNTED.equals(extStorage))
   	        {
   		       File path = Environment.getExternalStorageDirectory();
   		       File dir = new File(path, DOWNLOAD_DIR); 
   		       // The result of mkdirs is ignored; if the directory is still missing, createNewFile
   		       // throws and the outer catch fails the item.
   		       dir.mkdirs();
      		   URL url = new URL(item.getDownloadUrl());
      		   HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      		   conn.setConnectTimeout(TIMEOUT);
      		   conn.setReadTimeout(TIMEOUT);
      		   // On Android an explicitly set Accept-Encoding turns off the connection's
      		   // transparent gzip, so the bytes read line up with the reported content length used
      		   // for progress.
      		   conn.setRequestProperty("Accept-Encoding", "");
      		   String contentDisposition = conn.getHeaderField("content-disposition");
      		   String contentType = conn.getContentType();
      		   int contentLength = conn.getContentLength();
      		   
      		   // getContentLength returns -1 when the server sends no length, which passes this
      		   // check; only an explicit zero length or a missing content type fails here.
      		   if (contentLength != 0 && contentType != null)
      		   {
                  DownloadsActivity.requestItemUpdate(item, 0);
                  
                  String guessFileName = LinkUtil.guessFileName(item.getDownloadUrl(), contentDisposition, contentType);
                  File file = new File(dir, guessFileName);
                  int count = 1;
                  // Appends a counter before the extension, e.g. "song.mp3" becomes "song-1.mp3",
                  // "song-2.mp3", and so on up to 99 tries; a name without one gets it at its end.
                  while (file.exists() && count < 100)
                  {
                     String fileName = guessFileName.replaceFirst("(\\.[^\\.]+)?$", "-" + count++ + "$0");
                     file = new File(dir, fileName);
                  }
                  
                  // Canonical paths keep a guessed name containing separators or ".." from landing
                  // outside dir; the IOException is caught below and marks the item failed.
                  if (!isInDirectory(dir, file))
                  {
                     throw new IOException("invalid file name: " + guessFileName);
                  }
                  
                  // If the file could not be created, nothing is downloaded and the item fails.
                  if (!file.createNewFile())
                  {
                     handleFailedDownload(item, null);
                  }
                  else
                  {
                     // The pre-decrement gives two attempts, with retries at 1 and then 0; only an
                     // IOException on the last attempt fails the item.
                     int retries = 2;
                     while (--retries >= 0)
                     {
                   	    try
                        {
                   	       // FileOutputStream overwrites, so a retry starts the file from empty
                   	       // instead of appending to a partial download.
                   	       os = new FileOutputStream(file);
                   	       is = conn.getInputStream();

                   	       // download file
                   	       int length;
                   	       int sum = 0;
                   	       int progress;
                   	       byte[] buf = new byte[50 * 1024];
                   	       while ((length = is.read(buf)) > -1)
                   	       {
                  			  sum += length;
                  			  // Percent of bytes received so far: 51200 of 204800 bytes gives 25.
                  			  progress = (int) (sum * 100.0 / contentLength);
                  			  DownloadsActivity.requestItemUpdate(item, progress);
                            os.write(buf, 0, length);
                   	       }

                   	       os.close();
                   	       is.close();

                   	       item.setFailed(false);
                           item.setCompleted(true);
                           item.setDownloadPath(file.getAbsolutePath());
                   	       if (ItemDownload.APK_TYPE.equals(contentType))
                   	       {
                   	    	  // Must follow setDownloadPath, since getPackageName reads the
                   	    	  // archive at that path.
                   	    	  item.setPackageName(getPackageName(item));
                   	       }
                           item.setMimeType(contentType);
                           item.save(context);
                           App.getContentManager().updateDownload(item);
                           DownloadsActivity.requestItemUpdate(item, 100);
                           
                           break;
                        }
                   	    catch (IOException e)
                   	    {
                   	       if (retries == 0)
                   	       {
                   	    	  handleFailedDownload(item, e);
                   	       }
                   	       
                   	       App.debug("request failed " + retries);
                   	    }
                   	    finally
                   	    {
                   	       try { if (os != null) os.close(); } catch (Exception ex) {}
                   	       try { if (is != null) is.close(); } catch (Exception ex) {}
                   	    }

                   	    // Waits 15 seconds and opens a fresh connection for the next attempt; an
                   	    // InterruptedException here goes to the outer catch and fails the item.
                   	    Thread.sleep(15000);

                   	    url = new URL(item.getDownloadUrl());

                   	    conn = (HttpURLConnection) url.openConnection();
                   	    conn.setConnectTimeout(TIMEOUT);
                   	    conn.setReadTimeout(TIMEOUT);
                   	    conn.setRequestProperty("Accept-Encoding", "");
                     }
                  }
      		   }
      		   else
      		   {
                     handleFailedDownload(item, null);
      		   }
      		   conn.disconnect();
   	        }
   	        else
   	        {
   	           handleFailedDownload(item, null);
   	        }
         }
         catch (Exception e)
         {
            handleFailedDownload(item, e);
         }
      }
      
      private void handleFailedDownload(ItemDownload download, Exception e)
      {
    	 App.error("failed to download item", e);
    	 download.setFailed(true);
    	 download.save(context);
         DownloadsActivity.requestItemUpdate(download, 0);
      }
      
      private boolean isInDirectory(File dir, File file) throws IOException
      {
         // The appended separator keeps a sibling such as "downloads-old" from matching a
         // directory named "downloads".
         String dirPath = dir.getCanonicalPath() + File.separator;
         return file.getCanonicalPath().startsWith(dirPath);
      }
      
      private String getPackageName(ItemDownload download)
      {
   	     PackageManager pm = context.getPackageManager();
         PackageInfo pi = pm.getPackageArchiveInfo(download.getDownloadPath(), PackageManager.GET_META_DATA);
         // Null when the file can't be read as a package archive.
         return pi != null ? pi.packageName : null;
      }
   }

   
   
}
