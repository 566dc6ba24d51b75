/*
 * Provides a dialog frame with its own title bar, an optional title image and an inner content
 * area that subclasses fill. init inflates base_dialog_view once as the real window content; the
 * setContentView overrides then add views into the inner content group instead of replacing the
 * frame. The dialog registers itself as its own dismiss listener and keeps any listener set from
 * outside. On dismiss it releases the title bitmap and then forwards the event to that stored
 * listener.
 */
package at.sms.android.apps.content.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import at.sms.android.apps.content.R;

public class BaseDialog extends Dialog implements DialogInterface.OnDismissListener {

	private ViewGroup layout;
	private TextView titleView;
	private TextView downloadTitleView;
	private ImageView titleImageView;
	private ViewGroup content;
	private DialogInterface.OnDismissListener onDismissListener;

	private Bitmap bitmap;

	public BaseDialog(Context context) {
		super(context, R.style.Dialog);
		init();
	}

	/**
	 * Runs from the constructor, before any subclass field initializers. requestWindowFeature has
	 * to come before content is set, or Android throws.
	 */
	protected void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout = (ViewGroup) getLayoutInflater().inflate(R.layout.base_dialog_view, null);
		// Calls the superclass version because this class's own setContentView adds into content,
		// which is still null at this point.
		super.setContentView(layout);
		titleView = (TextView) layout.findViewById(R.id.title);
		downloadTitleView = (TextView) layout.findViewById(R.id.downloadTitle);
		titleImageView = (ImageView) layout.findViewById(R.id.image);
		content = (ViewGroup) layout.findViewById(R.id.content);

		// Uses the superclass setter because this class's override only stores the listener and
		// would never register the dialog itself.
		super.setOnDismissListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Download details use a separate title view; the other one is hidden, so exactly one
		// title view shows.
		if (this instanceof DownloadDetailDialog) {
			downloadTitleView.setText(title);
			downloadTitleView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			downloadTitleView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		if (this instanceof DownloadDetailDialog) {
			downloadTitleView.setText(titleId);
			downloadTitleView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(titleId);
			downloadTitleView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// applied; the view is added with default parameters.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		content.addView(view, params);
	}

	@Override
	public void setContentView(View view) {
		content.addView(view);
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	/**
	 * Null data leaves the image view as it was. Non-null data is decoded into bitmap, which
	 * onDismiss later recycles.
	 */
	public void setTitleImage(byte[] data) {
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			titleImageView.setVisibility(View.VISIBLE);
			titleImageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The drawable callback is detached and the image cleared before the bitmap is recycled, so
		// the view does not keep or draw the recycled image if the dialog is shown again.
		if (titleImageView.getDrawable() != null) {
			titleImageView.getDrawable().setCallback(null);
		}
		titleImageView.setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
