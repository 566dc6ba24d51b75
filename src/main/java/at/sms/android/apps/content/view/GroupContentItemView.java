/*
 * Row for a group's content item that shows its preview image, a two-part title and a status
 * badge, and opens either download details or a web page when tapped. setItem hands the item to
 * the image view. loadItem must run afterwards to fill the text and badge, and it also caches the
 * item's download record, which onClick checks later. A completed download decides the badge and
 * makes a click open the detail dialog; otherwise a click opens the item's page in WebActivity.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.WebActivity;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.dialog.DownloadDetailDialog;
import at.sms.android.apps.content.util.LinkUtil;

public class GroupContentItemView extends LinearLayout implements View.OnClickListener {
  private GroupItem item;
  private GroupItemImageView imageView;
  private TextView textView;
  private ImageView statusImage;
  private ItemDownload download;

  public GroupContentItemView(Context context) {
    super(context);
  }

  public GroupContentItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    textView = (TextView) findViewById(R.id.name);
    imageView = (GroupItemImageView) findViewById(R.id.image);
    statusImage = (ImageView) findViewById(R.id.statusImage);
    setOnClickListener(this);
  }

  public void setItem(GroupItem item) {
    this.item = item;
    imageView.setItem(item);
  }

  public GroupItem getItem() {
    return item;
  }

  public GroupItemImageView getImageView() {
    return imageView;
  }

  /**
   * Builds the title with the artist on the first line when present, then the name, and puts the
   * first part in bold. For artist "Anna" and name "Song", the text is "Anna\nSong" with
   * characters 0 to 4 bold; with no artist, all of "Song" is bold.
   */
  public void loadItem() {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    String name = item.getName();
    String artist = item.getArtist();
    String first = name;

    if (artist != null) {
      builder.append(artist + "\n");
      first = artist;
    }

    // Kept in a field because onClick chooses between the dialog and the web page from this same
    // record.
    download = App.getContentManager().getItemDownload(item);
    // Badge order is failed first, then an available update, then an APK not yet installed, and
    // otherwise the plain downloaded badge. A getInstalledVersion result of -1 counts as not
    // installed.
    if (download != null && download.isCompleted()) {
      statusImage.setVisibility(View.VISIBLE);
      if (download.isFailed()) {
        statusImage.setImageResource(R.drawable.download_item_failed_button);
      } else if (download.isUpdate(getContext())) {
        statusImage.setImageResource(R.drawable.download_item_update_button);
      } else {
        if (ItemDownload.APK_TYPE.equals(download.getMimeType()) && download.getInstalledVersion(getContext()) == -1) {
          statusImage.setImageResource(R.drawable.download_item_install_button);
        } else {
          statusImage.setImageResource(R.drawable.download_item_button);
        }
      }
    } else {
      statusImage.setVisibility(View.GONE);
    }

    builder.append(name);
    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(), 0);
    textView.setText(builder);
  }

  public void onClick(View v) {
    // Clicks before setItem do nothing.
    if (item != null) {
      if (download != null && download.isCompleted()) {
        DownloadDetailDialog dialog = new DownloadDetailDialog(getContext(), download);
        dialog.show();
      } else {
        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The link is built from the item's type and URL. The extras tell WebActivity that it
        // shows an item, along with its category and type.
        intent.putExtra(WebActivity.INTENT_EXTRA_URL, LinkUtil.getLink(item.getType(), item.getUrl()));
        intent.putExtra(WebActivity.INTENT_EXTRA_IS_ITEM, true);
        intent.putExtra(WebActivity.INTENT_EXTRA_CATEGORY_ID, item.getCategoryId());
        intent.putExtra(WebActivity.INTENT_EXTRA_TYPE, item.getType());
        getContext().startActivity(intent);
      }
    }
  }
}
