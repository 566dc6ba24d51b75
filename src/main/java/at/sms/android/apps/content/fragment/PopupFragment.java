/*
 * Shows one stored push message as a popup and acts on taps. newInstance puts the message id in
 * the arguments. onCreate loads the message, its cached image and the title, image and link
 * settings from the message's push parameter JSON, and onViewCreated binds the views and fills
 * them through updateLayout. Between onAttach and onDetach a broadcast receiver reloads the image
 * or redraws when account or attachment broadcasts arrive. Closing marks the message read, while
 * tapping a content view when a link is set opens it and deletes the message; both finish the host
 * activity.
 */
package at.sms.android.apps.content.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.WebActivity;

import net.ut11.ccmp.lib.db.Attachment;
import net.ut11.ccmp.lib.db.AttachmentsDb;
import net.ut11.ccmp.lib.db.Message;
import net.ut11.ccmp.lib.util.AttachmentCache;
import net.ut11.ccmp.lib.util.Logger;
import net.ut11.ccmp.lib.util.MessageUtil;

import org.json.JSONObject;

public class PopupFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Argument key for the message id; onCreate treats a missing or non-positive id as no message,
	 * which leaves the popup without content.
	 */
	public static final String EXTRA_MESSAGE_ID = "messageId";
	
	public static final String PUSH_PARAMETER_TITLE = "title";
	public static final String PUSH_PARAMETER_IMAGE = "image";
	public static final String PUSH_PARAMETER_IMAGE_TYPE_ICON = "icon";
	public static final String PUSH_PARAMETER_LINK = "link";
	public static final String PUSH_PARAMETER_LINK_HREF = "href";
	public static final String PUSH_PARAMETER_LINK_TEXT = "text";
	public static final String PUSH_PARAMETER_LINK_TYPE_INTERNAL = "internal";
	public static final String PUSH_PARAMETER_TYPE = "type";
	
	/**
	 * Chooses which of the two image views shows the bitmap; it is true only when the image
	 * object's type equals "icon", otherwise the full-size attachmentImage is used.
	 */
	private boolean isImageIcon = false;
	/**
	 * True only when the link type is "internal"; the link then opens in WebActivity instead of
	 * through an external ACTION_VIEW intent.
	 */
	private boolean isLinkInternal = false;
	
	private Message msg = null;
	/**
	 * Decoded image attachment, or null when the message has none, it is not an image type, or the
	 * cache has not supplied one.
	 */
	private Bitmap bitmap;
	
	private String titleText;
	/**
	 * A non-null href shows the button and makes every content view follow the link; while it is
	 * null, taps other than close do nothing.
	 */
	private String linkUrl;
	private String linkText;
	
	// Views
	private TextView button;
	private View close;
	private TextView title;
	private TextView message;
	private ImageView attachmentImage;
	private ImageView attachmentImageIcon;
	
	private UpdateReceiver updateReceiver = null;
	
	public static Fragment newInstance(long messageId) {
		PopupFragment pf = new PopupFragment();
		
		Bundle args = new Bundle();
		args.putLong(EXTRA_MESSAGE_ID, messageId);
		
		pf.setArguments(args);
		
		return pf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default of 0 fails the positive-id check, so an instance created without
		// newInstance's id loads nothing.
		long messageId = getArguments().getLong(EXTRA_MESSAGE_ID, 0);
		
		if (messageId > 0) {
			msg = MessageUtil.getMessage(messageId);
			
			// Runs before the views exist, so the bitmap is only stored here and shown later by
			// updateLayout; getActivity() inside it is available because onAttach precedes
			// onCreate.
			loadAttachment();
			
			// Any failure here, such as missing or malformed push parameter JSON, is only logged,
			// and fields set before the failure are kept; e.g. a valid title followed by a link
			// that is not an object keeps the title but sets no link.
			try {
				JSONObject pushParameter = new JSONObject(msg.getPushParameter());
				
				if (pushParameter.has(PUSH_PARAMETER_TITLE)) {
					titleText = pushParameter.getString(PUSH_PARAMETER_TITLE);
				}
				if (pushParameter.has(PUSH_PARAMETER_IMAGE)) {
					JSONObject imageObject = pushParameter.getJSONObject(PUSH_PARAMETER_IMAGE);
					
					if (imageObject.has(PUSH_PARAMETER_TYPE)) {
						isImageIcon = imageObject.getString(PUSH_PARAMETER_TYPE).equals(PUSH_PARAMETER_IMAGE_TYPE_ICON);
					}
				}
				if (pushParameter.has(PUSH_PARAMETER_LINK)) {
					JSONObject linkObject = pushParameter.getJSONObject(PUSH_PARAMETER_LINK);
					
					if (linkObject.has(PUSH_PARAMETER_LINK_HREF)) {
						linkUrl = linkObject.getString(PUSH_PARAMETER_LINK_HREF);
					}
					if (linkObject.has(PUSH_PARAMETER_LINK_TEXT)) {
						linkText = linkObject.getString(PUSH_PARAMETER_LINK_TEXT);
					}
					if (linkObject.has(PUSH_PARAMETER_TYPE)) {
						isLinkInternal = linkObject.getString(PUSH_PARAMETER_TYPE).equals(PUSH_PARAMETER_LINK_TYPE_INTERNAL);
					}
				}
			} catch(Exception e) {
				if (Logger.DEBUG) Logger.debug("Message has no Push Parameter: " + e.toString());
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The receiver lives from attach to detach, so broadcasts can arrive before the view is
		// created or after it is destroyed; updateLayout checks for that.
		IntentFilter ifc = new IntentFilter("net.ut11.ccmp.lib.INTENT_ACTION_ACCOUNT_DATA_UPDATED");
		ifc.addAction("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_DOWNLOADED");
		ifc.addAction("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_INSERTED");
		
		updateReceiver = new UpdateReceiver();
		
		activity.registerReceiver(updateReceiver, ifc);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(updateReceiver != null) {
			try {
				// Unregister errors are only logged, so detaching does not fail here.
				getActivity().unregisterReceiver(updateReceiver);
			} catch(Exception e) {
				if (Logger.DEBUG) Logger.debug("Could not unregister UpdateReceiver: " + e.toString());
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popup_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		button = (TextView) view.findViewById(R.id.button);
		button.setOnClickListener(this);
		message = (TextView) view.findViewById(R.id.message);
		message.setOnClickListener(this);
		title = (TextView) view.findViewById(R.id.title);
		title.setOnClickListener(this);
		close = view.findViewById(R.id.close);
		close.setOnClickListener(this);
		attachmentImage = (ImageView) view.findViewById(R.id.attachmentImage);
		attachmentImage.setOnClickListener(this);
		attachmentImageIcon = (ImageView) view.findViewById(R.id.attachmentImageIcon);
		attachmentImageIcon.setOnClickListener(this);
		
		updateLayout();
	}
	
	/**
	 * Fills views only from data that is present; an absent value leaves its view in the
	 * visibility the layout gives it, and nothing here hides a view again.
	 */
	private void updateLayout() {
		View view = getView();
		// The view is null before onViewCreated and after the view is destroyed, when the view
		// fields must not be used.
		if (view != null) {
			if (bitmap != null) {
				if (isImageIcon) {
					attachmentImageIcon.setVisibility(View.VISIBLE);
					attachmentImageIcon.setImageBitmap(bitmap);
					attachmentImage.setVisibility(View.GONE);
				} else {
					attachmentImage.setVisibility(View.VISIBLE);
					attachmentImage.setImageBitmap(bitmap);
					attachmentImageIcon.setVisibility(View.GONE);
				}
			}
			if (msg != null) {
				message.setText(msg.getMessage());
			}
			if (titleText != null) {
				title.setVisibility(View.VISIBLE);
				title.setText(titleText);
			}
			if (linkUrl != null) {
				button.setVisibility(View.VISIBLE);
				if (linkText != null) {
					button.setText(linkText);
				}
			}
		}
	}
	
	private void loadAttachment() {
		if (msg != null && msg.getAttachmentId() > 0) {
			Attachment attachment = AttachmentsDb.getAttachment(msg.getAttachmentId());
			
			if (attachment != null) {
				// Only image MIME types are decoded; any other attachment type clears the bitmap,
				// and a null cache instance leaves the previous bitmap in place.
				AttachmentCache attachmentCache = AttachmentCache.getInstance(getActivity());
				
				if (attachmentCache != null) {
					if (attachment.getMimeType().startsWith("image")) {
						bitmap = attachmentCache.getBitmap(attachment.getUri(), attachment.getId());
					} else {
						bitmap = null;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Close marks the message read and keeps it, whereas following a link below deletes it.
		if (view.equals(close)) {
			MessageUtil.readMessage(msg);
			getActivity().finish();
		} else if (
				view.equals(button) 
				|| view.equals(title) 
				|| view.equals(message) 
				|| view.equals(attachmentImageIcon)
				|| view.equals(attachmentImage)) {
			// Without a link these taps are ignored and the popup stays open.
			if (linkUrl != null) {
				Intent intent;
				if (isLinkInternal) {
					intent = new Intent(getActivity(), WebActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra(WebActivity.INTENT_EXTRA_TITLE, getString(R.string.download_title));
					intent.putExtra(WebActivity.INTENT_EXTRA_URL, linkUrl);
				} else {
					// External links go to whichever app handles the parsed URI.
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(linkUrl));
				}
				startActivity(intent);
				if (msg != null) {
					// The message is deleted once its link has been launched, so a followed popup
					// is not kept.
					MessageUtil.deleteMessage(msg);
				}
				getActivity().finish();
			}
		}
	}
	
	// Private helper classes
	
	private class UpdateReceiver extends BroadcastReceiver {
		
		/**
		 * Account updates only redraw; a download for this message's attachment reloads the bitmap
		 * and redraws; an insert only reloads, so the new bitmap appears on the next updateLayout
		 * call.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("net.ut11.ccmp.lib.INTENT_ACTION_ACCOUNT_DATA_UPDATED")) {
					updateLayout();
				} else if(action.equals("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_DOWNLOADED")) {
					// The id extra defaults to 0, which matches only a message whose attachment id
					// is 0, and loadAttachment then does nothing because it needs a positive id.
					if(msg != null && intent.getLongExtra("attachment_id", 0) == msg.getAttachmentId()) {
						loadAttachment();
						updateLayout();
					}
				} else if (action.equals("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_INSERTED")) {
					if (msg != null && intent.getLongExtra("attachment_id", 0) == msg.getAttachmentId()) {
						loadAttachment();
					}
				}
			}
		}
	}
}
