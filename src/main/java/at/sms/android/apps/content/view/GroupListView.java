/*
 * A vertical container of group rows whose filling is delegated to a GroupListItemLoader, which
 * receives this view and the shared row list when inflation finishes. The view itself only acts on
 * rows already in that list: hiding or showing them, passing the loading state to each one, and
 * recycling them.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.util.GroupListItemLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupListView extends LinearLayout {

	private List<GroupListItemView> listViews;

	private GroupListItemLoader groupListItemLoader;

	private boolean loading = false;

	public GroupListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Depends on the loader created in onFinishInflate, so it must not be called before inflation
	 * finishes.
	 */
	public void setOnShowCategoriesListener(GroupHeaderView.OnShowCategoriesListener l) {
		groupListItemLoader.setOnShowCategoriesListener(l);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		listViews = new ArrayList<GroupListItemView>();
		groupListItemLoader = new GroupListItemLoader(this, listViews);
	}

	/**
	 * Synchronized so that two update calls on this view do not start loading groups at the same
	 * time.
	 */
	public synchronized void update() {
		groupListItemLoader.loadGroups();
	}

	/**
	 * Rows with no group, such as link-only rows, are never hidden; rows are compared by group id.
	 */
	public void hideOtherGroups(ProductGroup group) {
		for (GroupListItemView row : listViews) {
			ProductGroup rg = row.getGroup();

			if (rg != null) {
				if (rg.getId() != group.getId()) {
					row.hide();
				}
			}
		}
	}

	public void showAllGroups() {
		for (GroupListItemView row : listViews) {
			if (row.isHidden()) {
				row.show();
			}
		}
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * The flag is stored for isLoading() and passed on to every current row's header.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		for (GroupListItemView row : listViews) {
			row.setLoading(loading);
		}
	}

	/**
	 * Recycles each row's images and then empties the shared list, which the loader also holds.
	 */
	public void recycle() {
		for (GroupListItemView row : listViews) {
			row.recycle();
		}

		listViews.clear();
	}
}
