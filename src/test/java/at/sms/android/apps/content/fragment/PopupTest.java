/*
 * Tests how PopupActivity's PopupFragment shows a message received through MessageUtil. It checks
 * the text, title, button text and attachment image chosen from the message's JSON parameters, and
 * what tapping the message, the button or close does to the activity and the stored message. show
 * puts the message id in the intent and settles before the views are read. Images are real PNG
 * files written to the cache dir, and native graphics mode lets them be encoded and decoded.
 */
package at.sms.android.apps.content.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.PopupActivity;
import at.sms.android.apps.content.activity.WebActivity;

import net.ut11.ccmp.lib.db.AttachmentsDb;
import net.ut11.ccmp.lib.util.MessageUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A pushed message shown by PopupActivity's PopupFragment. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupTest extends TestSupport {

	private static PopupActivity show(long messageId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class);
		intent.putExtra(PopupFragment.EXTRA_MESSAGE_ID, messageId);
		PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
		// settle(50) runs before the test reads views, so the popup has filled them in by then.
		settle(50);
		return activity;
	}

	private static File image(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// An 8 by 8 single-colour bitmap is enough to write a decodable PNG.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static String text(PopupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void popupShowsMessageAndFollowsItsInternalLink() throws Exception {
		File file = image("full.png");
		// Parameters give the title News, a full image, and an internal link labelled Listen.
		long id = MessageUtil.receiveMessage("New songs are here", "{\"title\":\"News\",\"image\":{\"type\":\"full\"},"
				+ "\"link\":{\"href\":\"http://localhost:8631/shop/music\",\"text\":\"Listen\",\"type\":\"internal\"}}",
				Uri.fromFile(file).toString(), "image/png");
		PopupActivity activity = show(id);
		assertEquals("New songs are here", text(activity, R.id.message));
		assertEquals("News", text(activity, R.id.title));
		assertEquals("Listen", text(activity, R.id.button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.attachmentImage).getVisibility());
		// Image type full shows the large attachment view and hides the icon view; the next test
		// checks the icon type.
		assertEquals(View.GONE, activity.findViewById(R.id.attachmentImageIcon).getVisibility());

		// Tapping the message follows the internal link in WebActivity, with the href as the url
		// extra, deletes the message and finishes the popup.
		activity.findViewById(R.id.message).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:8631/shop/music", web.getStringExtra("url"));
		assertNull(MessageUtil.getMessage(id));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void iconImageExternalLinkAndClose() throws Exception {
		// There is no title and no link text, so the title view is hidden and the button falls
		// back to the more string; this href carries no type and opens with ACTION_VIEW.
		long id = MessageUtil.receiveMessage("Tone of the week", "{\"image\":{\"type\":\"icon\"},"
				+ "\"link\":{\"href\":\"http://example.org/\"}}", Uri.fromFile(image("icon.png")).toString(), "image/png");
		PopupActivity activity = show(id);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.attachmentImageIcon).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
		assertEquals(activity.getString(R.string.more), text(activity, R.id.button));
		activity.findViewById(R.id.button).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/", view.getDataString());

		// A message with empty parameters and no attachment: close marks it read, keeps it stored
		// and finishes the popup.
		long other = MessageUtil.receiveMessage("Plain", "{}", null, null);
		PopupActivity closing = show(other);
		closing.findViewById(R.id.close).performClick();
		assertTrue(MessageUtil.getMessage(other).isRead());
		assertTrue(closing.isFinishing());
	}

	@Test
	public void popupWithoutLinkOrParametersStaysOnTap() {
		// Unparsable parameters leave no button and no image, and a tap on the message does
		// nothing: the popup stays and the message is kept.
		long id = MessageUtil.receiveMessage("Just text", "not json", null, null);
		PopupActivity activity = show(id);
		assertEquals("Just text", text(activity, R.id.message));
		assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.attachmentImage).getVisibility());
		activity.findViewById(R.id.message).performClick();
		assertFalse(activity.isFinishing());
		assertNotNull(MessageUtil.getMessage(id));

		// This broadcast finishes the popup even though it has no link to follow.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("net.ut11.ccmp.example.FINISH_POPUP"));
		settle(50);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void attachmentDownloadedLaterShowsTheImage() throws Exception {
		// The file is named before it exists, so the popup starts without an image.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "later.png");
		long id = MessageUtil.receiveMessage("Soon with image", "{}", Uri.fromFile(file).toString(), "image/png");
		// A popup for id 0 is open alongside, to check that the download broadcast changes only
		// the popup whose message owns the attachment.
		PopupActivity withoutMessage = show(0);
		PopupActivity activity = show(id);
		ImageView image = (ImageView) activity.findViewById(R.id.attachmentImage);
		assertEquals(View.GONE, image.getVisibility());

		image("later.png");
		// The broadcast carries the message's attachment id; the popup showing that message then
		// loads the file, which has been written by now.
		Intent downloaded = new Intent("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_DOWNLOADED");
		downloaded.putExtra("attachment_id", MessageUtil.getMessage(id).getAttachmentId());
		RuntimeEnvironment.getApplication().sendBroadcast(downloaded);
		settle(50);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, withoutMessage.findViewById(R.id.attachmentImage).getVisibility());
		assertNotNull(AttachmentsDb.getAttachment(MessageUtil.getMessage(id).getAttachmentId()));
	}
}
