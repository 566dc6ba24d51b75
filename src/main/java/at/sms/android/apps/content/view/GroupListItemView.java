/*
 * One row of the group list: a header, a horizontal strip of item views, and a "next" view that
 * appears when the group has a next URL. The header and next view come either already inflated or
 * from ViewStubs, and both must exist before the update methods run. updateItems() fills the strip
 * from the content manager, reusing item views by position, and the image loading methods then
 * start preview downloads in two stages, the first four items and then the rest. show() and hide()
 * only change the hidden flag and play an animation.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.Link;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.util.DownloadImageHandler;

import java.util.ArrayList;
import java.util.List;

public class GroupListItemView extends LinearLayout {

	private GroupHeaderView header;

	private List<GroupContentItemView> itemViews;

	private GroupContentNextView next;

	private View hsv;

	private LinearLayout contentView;

	private ProductGroup group;

	private Link link;

	private boolean hidden = false;

	private static final int PRELOAD_IMAGE_COUNT = 4;

	public GroupListItemView(Context context) {
		super(context);
	}

	public GroupListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroup(ProductGroup group) {
		this.group = group;
	}

	public ProductGroup getGroup() {
		return group;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public Link getLink() {
		return link;
	}

	/**
	 * Each child may already be inflated under its "Inflated" id or may still be a ViewStub, which
	 * is inflated here on first use.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		hsv = findViewById(R.id.hsv);

		itemViews = new ArrayList<GroupContentItemView>();

		header = (GroupHeaderView) findViewById(R.id.headerInflated);
		if (header == null) {
			header = (GroupHeaderView) ((ViewStub) findViewById(R.id.header)).inflate();
		}

		next = (GroupContentNextView) findViewById(R.id.nextViewInflated);
		if (next == null) {
			next = (GroupContentNextView) ((ViewStub) findViewById(R.id.nextView)).inflate();
		}

		contentView = (LinearLayout) findViewById(R.id.contentView);
	}

	/**
	 * The group takes precedence over the link for the title. Only a group sets up the next view,
	 * which is hidden when its URL is null or empty; with neither a group nor a link, the title is
	 * cleared.
	 */
	public void updateHeader() {
		header.setGroup(group);
		header.setLink(link);

		if (group != null) {
			header.setText(group.getName());

			String nextUrl = group.getNextUrl();
			next.setVisibility(nextUrl == null || "".equals(nextUrl) ? GONE : VISIBLE);
			next.setUrl(nextUrl);
			next.setType(group.getType());
		} else if (link != null) {
			header.setText(link.getText());
		} else {
			header.setText("");
		}
	}

	public void setRightHeaderText(CharSequence text) {
		header.setRightText(text);
	}

	/**
	 * When showItems is false, or no items come back, all item views are removed and the strip is
	 * hidden; otherwise views are reused by index and new ones are inflated only for extra items.
	 */
	public void updateItems(DownloadImageHandler handler, boolean showItems) {
		boolean hideHsv = true;

		int i = 0;
		if (showItems) {
			List<GroupItem> items = App.getContentManager().getGroupItems(group);

			if (items != null) {
				for (GroupItem item : items) {
					hideHsv = false;

					GroupContentItemView itemView = null;

					if (itemViews.size() > i) {
						itemView = itemViews.get(i);
					} else {
						itemView = (GroupContentItemView) View.inflate(getContext(),
								R.layout.group_content_item, null);
						itemViews.add(itemView);
						contentView.addView(itemView);
					}

					itemView.setItem(item);
					// The download handler is attached after the item is set, so a later
					// loadFirstImages() or loadOtherImages() can start the download.
					itemView.loadItem();

					GroupItemImageView imageView = itemView.getImageView();
					imageView.setDownloadHandler(handler);

					i++;
				}
			}
		}

		hsv.setVisibility(hideHsv ? GONE : VISIBLE);

		// Trims surplus item views, always at index i: going from 6 items to 2 removes index 2
		// four times.
		while (itemViews.size() > i) {
			GroupContentItemView v = itemViews.remove(i);
			contentView.removeView(v);
		}
	}

	/**
	 * Starts downloads only for the first PRELOAD_IMAGE_COUNT item views; loadOtherImages() covers
	 * the rest, so with 6 items this call loads indices 0 to 3 and the other call loads 4 and 5.
	 */
	public void loadFirstImages() {
		int i = 0;

		for (GroupContentItemView itemView : itemViews) {
			if (i++ < PRELOAD_IMAGE_COUNT) {
				GroupItemImageView imageView = itemView.getImageView();
				imageView.loadImage();
			}
		}
	}

	public void loadOtherImages() {
		int i = 0;

		for (GroupContentItemView itemView : itemViews) {
			if (i++ >= PRELOAD_IMAGE_COUNT) {
				GroupItemImageView imageView = itemView.getImageView();
				imageView.loadImage();
			}
		}
	}

	public void setOnShowCategoriesListener(GroupHeaderView.OnShowCategoriesListener l) {
		header.setOnShowCategoriesListener(l);
	}

	/**
	 * Clears the hidden flag and plays the show animation; the view's visibility is not changed
	 * here.
	 */
	public void show() {
		hidden = false;
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.product_group_show);
		startAnimation(anim);
	}

	public void setLoading(boolean loading) {
		header.setLoading(loading);
	}

	public void hide() {
		hidden = true;
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.product_group_hide);
		startAnimation(anim);
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Frees each item's bitmap and empties the tracking list.
	 */
	public void recycle() {
		for (GroupContentItemView itemView : itemViews) {
			GroupItemImageView imageView = itemView.getImageView();
			imageView.recycle();
		}

		itemViews.clear();
	}
}
