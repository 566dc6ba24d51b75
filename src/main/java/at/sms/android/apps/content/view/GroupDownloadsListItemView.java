/*
 * Section for one product group in the downloads list: a header with the group name and item count
 * above a horizontal strip of download rows. updateItems reuses row views by index, inflates more
 * when needed, removes the surplus, and starts downloads for items that still need data. The
 * header comes either from an already inflated view or from inflating its ViewStub. show and hide
 * animate the section and record the state that isHidden reports.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupDownloadsListItemView extends LinearLayout {
  private List<GroupDownloadItemView> itemViews;
  private LinearLayout contentView;
  private ProductGroup group;
  private GroupHeaderView header;
  /**
   * Reflects only the last show or hide call; the animations themselves leave the view's
   * visibility unchanged.
   */
  private boolean hidden = false;
  private boolean updatesOnly = false;
  private HorizontalScrollView hsv;

  public GroupDownloadsListItemView(Context context) {
    super(context);
  }

  public GroupDownloadsListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setGroup(final ProductGroup group) {
    this.group = group;
  }

  public ProductGroup getGroup() {
    return group;
  }

  public void setUpdatesOnly(final boolean updatesOnly) {
    this.updatesOnly = updatesOnly;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    hsv = (HorizontalScrollView) findViewById(R.id.hsv);
    itemViews = new ArrayList<GroupDownloadItemView>();
    header = (GroupHeaderView) findViewById(R.id.headerInflated);
    // The stub is inflated only when no header view with the inflated id is found.
    if (header == null) {
      header = (GroupHeaderView) ((ViewStub) findViewById(R.id.header)).inflate();
    }
    contentView = (LinearLayout) findViewById(R.id.contentView);
  }

  public void updateHeader() {
    header.setGroup(group);
    header.setText(group.getName());
  }

  public void setDownloadCount(final int count) {
    header.setRightText(String.valueOf(count));
  }

  public void updateItems(final List<ItemDownload> items) {
    int i = 0;
    for (ItemDownload item : items) {
      // In updates-only mode, only items with a newer market version are shown, as the group
      // filter does.
      if (updatesOnly && !item.hasMarketUpdate(getContext())) {
        continue;
      }

      // A download is started for items that are neither completed nor failed, and for completed
      // items that have a preview URL but no preview bytes, so the preview gets fetched.
      if (!item.isCompleted() && !item.isFailed() || (item.isCompleted() && item.getPreviewImageUrl() != null && item.getPreviewImage() == null)) {
        App.getItemDownloadHandler().startDownload(item);
      }

      GroupDownloadItemView itemView;
      // Row i reuses view i when it exists. For example, with 5 existing views and 3 shown items,
      // views 0 to 2 are refilled and the loop below removes views 3 and 4.
      if (itemViews.size() > i) {
        itemView = itemViews.get(i);
      } else {
        itemView = (GroupDownloadItemView) View.inflate(getContext(), R.layout.group_download_item, null);
        itemViews.add(itemView);
        contentView.addView(itemView);
      }

      itemView.setItem(item);
      itemView.loadItem();

      i++;
    }

    // The count covers only shown items, so items skipped in updates-only mode are not counted.
    setDownloadCount(i);

    hsv.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);

    // Removing at index i each time shifts the rest down, so the loop ends once exactly i views
    // remain.
    while (itemViews.size() > i) {
      View itemView = itemViews.remove(i);
      contentView.removeView(itemView);
    }
  }

  public void setOnShowCategoriesListener(final GroupHeaderView.OnShowCategoriesListener onShowCategoriesListener) {
    header.setOnShowCategoriesListener(onShowCategoriesListener);
  }

  /**
   * Linear search by download id; returns null when no row shows that item.
   */
  public GroupDownloadItemView getDownloadView(final long itemId) {
    for (GroupDownloadItemView itemView : itemViews) {
      if (itemView.getItem().getItemId() == itemId) {
        return itemView;
      }
    }
    return null;
  }

  public void show() {
    hidden = false;
    Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.product_group_show);
    startAnimation(show);
  }

  public void hide() {
    hidden = true;
    Animation hide = AnimationUtils.loadAnimation(getContext(), R.anim.product_group_hide);
    startAnimation(hide);
  }

  public boolean isHidden() {
    return hidden;
  }
}
