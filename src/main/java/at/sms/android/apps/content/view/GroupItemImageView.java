/*
 * Displays a group item's preview image, showing a loading placeholder until image bytes are
 * present on the item. Downloading is handed to a DownloadImageHandler and is attempted at most
 * once per 30-second window, triggered from drawing. Downloaded bytes are stored on the item and
 * saved through the content manager, and setImage() decodes them into a bitmap that recycle()
 * frees.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.util.DownloadImageHandler;
import at.sms.android.apps.content.util.ImageUtil;

public class GroupItemImageView extends ImageView {

	private GroupItem item;

	private DownloadImageHandler downloadHandler;

	/**
	 * True once an image is shown or a download has been handed off; false means loadImage() may
	 * start a download.
	 */
	private boolean imageLoaded = false;

	private Bitmap bitmap;

	/**
	 * Minimum gap in milliseconds between download attempts triggered by onDraw.
	 */
	private static final int TIMEOUT = 30000;

	private long lastUpdate = 0;

	public GroupItemImageView(Context context) {
		super(context);
	}

	public GroupItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Frees the previous bitmap before showing the placeholder; an item that already carries
	 * preview bytes is decoded straight away and will never be downloaded.
	 */
	public void setItem(GroupItem item) {
		this.item = item;

		recycle();
		imageLoaded = false;

		setImageResource(R.drawable.item_loading);
		if (item.getPreviewImage() != null) {
			imageLoaded = true;
			setImage();
		}
	}

	public void setDownloadHandler(DownloadImageHandler handler) {
		this.downloadHandler = handler;
	}

	/**
	 * Items without a preview URL get the no-preview image. A failed download clears imageLoaded
	 * so a later draw can retry, and existing bytes are left as they are. This method does not
	 * display the result itself.
	 */
	public synchronized void downloadImage() {
		if (item.getPreviewImageUrl() == null) {
			setImageResource(R.drawable.no_preview);
			imageLoaded = true;
		} else if (item.getPreviewImage() == null) {
			byte[] image = ImageUtil.downloadImage(item.getType(), item.getPreviewImageUrl());

			if (image != null) {
				item.setPreviewImage(image);
				App.getContentManager().updateItem(item);
				imageLoaded = true;
			} else {
				imageLoaded = false;
			}
		}
	}

	public void setImage() {
		byte[] image = item.getPreviewImage();
		if (image != null) {
			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			setImageBitmap(bitmap);
		}
	}

	/**
	 * Sets the flag before handing off, so the draws that happen while the download runs do not
	 * queue it again.
	 */
	public void loadImage() {
		if (!imageLoaded && downloadHandler != null) {
			imageLoaded = true;
			downloadHandler.downloadImage(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With lastUpdate starting at 0, the first draw always tries to load; after that, draws 10
		// s and 25 s later do nothing, and a draw 31 s later tries again.
		long time = System.currentTimeMillis();

		if (time > lastUpdate + TIMEOUT) {
			lastUpdate = time;
			loadImage();
		}
	}

	/**
	 * Unhooks the current drawable and recycles the decoded bitmap, so the view must get a new
	 * image before it is drawn again.
	 */
	public void recycle() {
		if (getDrawable() != null) {
			getDrawable().setCallback(null);
		}

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
