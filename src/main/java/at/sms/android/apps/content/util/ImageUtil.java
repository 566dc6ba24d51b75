package at.sms.android.apps.content.util;

import at.sms.android.apps.content.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking helpers for fetching image data; callers must not run them on the UI thread.
 */
public class ImageUtil {
	
	private static final int TIMEOUT = 30000;
	
	/**
	 * Downloads an image
	 * 
	 * @param imageType The type of the image
	 * @param imageUrl The image url string
	 * @return {@code byte[]} if download was successful or {@code null} if download failed
	 */
	public static byte[] downloadImage(int imageType, String imageUrl)
	{
		byte[] imageData = null;
		
		// A null link means the type and URL could not be resolved, and the method returns null
		// without any network access.
		String link = LinkUtil.getLink(imageType, imageUrl);
		if (link != null)
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			InputStream is = null;
			try
			{
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				
				byte[] buf = new byte[512];
				int length;
				is = conn.getInputStream();
				// The loop stops on the first read that returns zero or less, not only at end of
				// stream.
				while ((length = is.read(buf)) > 0)
				{
					os.write(buf, 0, length);
				}
				
				imageData = os.toByteArray();
				
				is.close();
				os.close();
			}
			catch (Exception e)
			{
				App.error("failed to download image", e);
			}
		}
		
		return imageData;
	}

}
