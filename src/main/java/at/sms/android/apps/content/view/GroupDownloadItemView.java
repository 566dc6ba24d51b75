/*
 * Row for one download within a group: a preview image, title, progress bar and status badge, kept
 * current as the download advances. setItem followed by loadItem resets the row and draws it from
 * the item. update is then called with progress values; it re-reads the item by id and refreshes
 * the bar, the badge and, until shown, the preview. Clicks go through the static handleItem, which
 * can be called with just a context and a download.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.WebActivity;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.dialog.DownloadDetailDialog;
import at.sms.android.apps.content.util.LinkUtil;
import at.sms.android.apps.content.util.NotificationUtil;

public class GroupDownloadItemView extends LinearLayout implements View.OnClickListener {
  private ItemDownload item;
  private ImageView imageView;
  private ProgressBar progress;
  private TextView textView;
  private ImageView statusImage;
  /**
   * The decoded preview, owned by this row and recycled before the row is filled with another
   * item.
   */
  private Bitmap bitmap;
  /**
   * Set true only in the no-preview case of loadImage; while it is false, update calls loadImage
   * again.
   */
  private boolean imageLoaded;

  public GroupDownloadItemView(Context context) {
    super(context);
  }

  public GroupDownloadItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    textView = (TextView) findViewById(R.id.name);
    imageView = (ImageView) findViewById(R.id.image);
    progress = (ProgressBar) findViewById(R.id.progress);
    statusImage = (ImageView) findViewById(R.id.statusImage);
    setOnClickListener(this);
  }

  public void setItem(final ItemDownload item) {
    this.item = item;
  }

  public ItemDownload getItem() {
    return item;
  }

  public void loadItem() {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    String name = item.getName();
    String artist = item.getArtist();
    String first = name;

    // Detaching the callback and recycling the old bitmap before switching to the placeholder
    // keeps a reused row from holding the previous item's image.
    if (imageView.getDrawable() != null) {
      imageView.getDrawable().setCallback(null);
    }

    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }

    imageView.setImageResource(R.drawable.item_loading);
    imageLoaded = false;

    if (artist != null) {
      builder.append(artist + "\n");
      first = artist;
    }

    builder.append(name);
    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(), 0);

    handleProgressbar();

    updateStatusImage();

    loadImage();

    textView.setText(builder);
  }

  /**
   * There are three cases. With no preview URL, the no-preview image is shown and the image is
   * marked loaded. When bytes are present, they are decoded and shown. A URL without bytes yet
   * leaves the placeholder in place, so a later update can try again.
   */
  private void loadImage() {
    byte[] image = item.getPreviewImage();

    if (item.getPreviewImageUrl() == null) {
      imageView.setImageResource(R.drawable.no_preview);
      imageLoaded = true;
    } else if (image != null) {
      bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
      imageView.setImageBitmap(bitmap);
    }
  }

  /**
   * A negative percentage switches the bar to indeterminate, and a later percentage back. The item
   * is then read again by id so state and preview bytes are current.
   */
  public void update(final int percentComplete) {
    if (percentComplete >= 0) {
      progress.setIndeterminate(false);
      progress.setProgress(percentComplete);
    } else {
      progress.setIndeterminate(true);
    }
    item = ItemDownload.queryItem(getContext(), item.getItemId());
    handleProgressbar();
    updateStatusImage();

    // A decoded preview leaves imageLoaded false, so each update decodes the current preview bytes
    // again.
    if (!imageLoaded) {
      loadImage();
    }
  }

  private void updateStatusImage() {
    if (item.isFailed()) {
      statusImage.setImageResource(R.drawable.download_item_failed_button);
    } else if (item.isUpdate(getContext())) {
      statusImage.setImageResource(R.drawable.download_item_update_button);
    } else {
      // A getInstalledVersion result of -1 counts as not installed, so an APK not yet on the
      // device gets the install badge.
      if (ItemDownload.APK_TYPE.equals(item.getMimeType()) && item.getInstalledVersion(getContext()) == -1) {
        statusImage.setImageResource(R.drawable.download_item_install_button);
      } else {
        statusImage.setImageResource(R.drawable.download_item_button);
      }
    }
  }

  private void handleProgressbar() {
    if (item.isCompleted()) {
      // Completed items show at full opacity. Unfinished ones are drawn at 77 of 255, about 30
      // percent, beneath a visible progress bar.
      imageView.setAlpha(255);
      progress.setVisibility(View.GONE);
    } else {
      imageView.setAlpha(77);
      progress.setVisibility(View.VISIBLE);
    }
  }

  public void onClick(View v) {
    handleItem(getContext(), item);
  }

  /**
   * A completed download clears its notification and opens the detail dialog. A failed one opens
   * its detail page in WebActivity. A download still running, or a null item, does nothing.
   */
  public static void handleItem(final Context context, final ItemDownload item) {
    if (item != null) {
      if (item.isCompleted()) {
        NotificationUtil.hideDownloadNotification(context, item.getItemId());
        DownloadDetailDialog dialog = new DownloadDetailDialog(context, item);
        dialog.show();
      } else if (item.isFailed()) {
        String url = LinkUtil.getLink(0, item.getDetailUrl());
        Intent intent = new Intent(context, WebActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(WebActivity.INTENT_EXTRA_URL, url);
        context.startActivity(intent);
      }
    }
  }
}
