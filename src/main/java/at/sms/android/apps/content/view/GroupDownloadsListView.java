/*
 * Shows a vertical list of product groups with their download items, one reusable row per group,
 * rebuilt from queries each time update() runs. In updates-only mode, groups with no item that has
 * a market update are skipped, and an optional empty-state view is shown when nothing is left.
 * Rows are reused by position, and rows left over past the last shown group are removed. Item
 * status changes go to a single item view through updateItem(), which rebuilds the list once if
 * that item has no view yet.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupDownloadsListView extends LinearLayout {

	private List<GroupDownloadsListItemView> listViews;

	private List<ProductGroup> groups;

	private GroupHeaderView.OnShowCategoriesListener onShowCategoriesListener;

	/**
	 * These two flags merge overlapping update() calls: a call made while one is running only
	 * marks a rerun as pending, and the running call then repeats once at its end.
	 */
	private boolean updateRunning = false;
	private boolean updatePending = false;
	private boolean updatesOnly = false;

	private View noUpdatesView;

	public GroupDownloadsListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public GroupDownloadsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		listViews = new ArrayList<GroupDownloadsListItemView>();
	}

	public void setUpdatesOnly(boolean updatesOnly) {
		this.updatesOnly = updatesOnly;
	}

	public void setNoUpdatesView(View noUpdatesView) {
		this.noUpdatesView = noUpdatesView;
	}

	/**
	 * Queries the groups again, then fills rows in order, where i is the number of groups actually
	 * shown so far and also the index of the next row to reuse.
	 */
	public void update() {
		if (updateRunning) {
			updatePending = true;
		} else {
			updateRunning = true;
			groups = ProductGroup.queryDownload(getContext());

			int i = 0;
			for (ProductGroup g : groups) {
				List<ItemDownload> items = ItemDownload.query(getContext(), g.getId());

				// In updates-only mode a group is shown only if some item is installed and its market
				// version is higher, e.g. installed 3 and market 4.
				if (updatesOnly) {
					boolean hasUpdate = false;

					for (ItemDownload item : items) {
						if (item.hasMarketUpdate(getContext())) {
							hasUpdate = true;
							break;
						}
					}

					if (!hasUpdate) {
						continue;
					}
				}

				GroupDownloadsListItemView row = null;
				// Rows are reused by position rather than by group, so row 0 can hold a different
				// group after each update; a new row is inflated only when there are more shown
				// groups than existing rows.
				if (i < listViews.size()) {
					row = listViews.get(i);
				} else {
					row = (GroupDownloadsListItemView) View.inflate(getContext(),
							R.layout.group_downloads_list_item, null);
					listViews.add(row);
					addView(row);
				}

				row.setGroup(g);
				row.setUpdatesOnly(updatesOnly);

				row.updateHeader();
				row.updateItems(items);

				row.setOnShowCategoriesListener(onShowCategoriesListener);

				i++;
			}

			// The empty-state view is visible only in updates-only mode when no group passed the
			// filter, i.e. i stayed 0; in every other case it is hidden.
			if (noUpdatesView != null) {
				noUpdatesView.setVisibility(updatesOnly && i == 0 ? VISIBLE : GONE);
			}

			// Removes rows past the last shown group, always at index i because the list shifts:
			// with 5 rows and 3 shown groups, index 3 is removed twice.
			while (i < listViews.size()) {
				View row = listViews.remove(i);
				removeView(row);
			}

			updateRunning = false;

			// Runs the queued rerun after the flags are reset, so it starts a real update instead
			// of marking itself pending again.
			if (updatePending) {
				updatePending = false;
				update();
			}
		}
	}

	public void setOnShowCategoriesListener(GroupHeaderView.OnShowCategoriesListener l) {
		this.onShowCategoriesListener = l;
	}

	/**
	 * If no view exists for the id, the whole list is rebuilt once and searched again; if there is
	 * still none, the status is dropped.
	 */
	public void updateItem(long id, int status) {
		GroupDownloadItemView view = getDownloadView(id);
		if (view == null) {
			update();
			view = getDownloadView(id);
		}

		if (view != null) {
			view.update(status);
		}
	}

	/**
	 * Returns the first match found while scanning the rows in order, or null when no row holds
	 * the id.
	 */
	public GroupDownloadItemView getDownloadView(long id) {
		GroupDownloadItemView view = null;

		for (GroupDownloadsListItemView list : listViews) {
			view = list.getDownloadView(id);
			if (view != null) {
				return view;
			}
		}

		return null;
	}

	/**
	 * Groups are matched by id, not by object identity; only the rows that do not match are
	 * animated out.
	 */
	public void hideOtherGroups(ProductGroup group) {
		for (GroupDownloadsListItemView row : listViews) {
			if (row.getGroup().getId() != group.getId()) {
				row.hide();
			}
		}
	}

	public void showAllGroups() {
		for (GroupDownloadsListItemView row : listViews) {
			if (row.isHidden()) {
				row.show();
			}
		}
	}
}
