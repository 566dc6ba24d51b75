package at.sms.android.apps.content.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import at.sms.android.apps.content.view.GroupItemImageView;

/**
 * The Class DownloadImageHandler.
 */
public class DownloadImageHandler
{

	/**
	 * The download handler.
	 */
	private DownloadHandler downloadHandler;

	/**
	 * The set handler.
	 */
	private SetHandler setHandler;

	/**
	 * Instantiates a new download image handler.
	 */
	public DownloadImageHandler()
	{
		// One background thread downloads images in the order they were requested.
		HandlerThread handlerThread = new HandlerThread("ImageDownloadThread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		downloadHandler = new DownloadHandler(handlerThread.getLooper());
		// This handler binds to the looper of the thread that builds this object, so it must be
		// built on the UI thread for setImage to run there.
		setHandler = new SetHandler();
	}

	/**
	 * Download image.
	 * 
	 * @param item
	 *            the item
	 */
	public void downloadImage(GroupItemImageView item)
	{
		Message message = downloadHandler.obtainMessage();
		message.obj = item;
		downloadHandler.sendMessage(message);
	}

	/**
	 * The Class SetHandler.
	 */
	private class SetHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			GroupItemImageView v = (GroupItemImageView) msg.obj;
			v.setImage();
		}
	}

	/**
	 * The Class DownloadHandler.
	 */
	private class DownloadHandler extends Handler
	{

		/**
		 * Instantiates a new download handler.
		 * 
		 * @param looper
		 *            the looper
		 */
		public DownloadHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GroupItemImageView v = (GroupItemImageView) msg.obj;
			// Each download runs on the background thread; only the result is handed back to set
			// the image.
			v.downloadImage();
			Message m = setHandler.obtainMessage();
			m.obj = v;
			setHandler.sendMessage(m);
		}
	}
}
