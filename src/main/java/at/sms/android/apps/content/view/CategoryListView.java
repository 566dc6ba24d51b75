/*
 * Lists the visible categories of one product group and reports a tapped category together with
 * that group. setGroup stores the group and has the inner adapter reload its categories from the
 * content manager, skipping hidden ones. Clicks map a row position back into that filtered list.
 * The adapter is created in onFinishInflate, so setGroup only works after inflation.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public class CategoryListView extends ListView implements AdapterView.OnItemClickListener {
  private OnCategorySelectedListener onCategorySelectedListener;
  private CategoryListAdapter adapter;
  /**
   * Kept so the click callback can pass along the group the rows were loaded from.
   */
  private ProductGroup group;

  public CategoryListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CategoryListView(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    adapter = new CategoryListAdapter();
    setAdapter(adapter);
    setOnItemClickListener(this);
  }

  public void setOnCategorySelectedListener(final OnCategorySelectedListener onCategorySelectedListener) {
    this.onCategorySelectedListener = onCategorySelectedListener;
  }

  public void setGroup(final ProductGroup group) {
    this.group = group;
    adapter.setGroup(group);
  }

  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    if (onCategorySelectedListener != null) {
      // Positions index the filtered list, so hidden categories never reach the listener. With
      // entries A (hidden), B and C, position 0 yields B.
      GroupCategory category = (GroupCategory) adapter.getItem(position);
      onCategorySelectedListener.onCategorySelected(group, category);
    }
  }

  public interface OnCategorySelectedListener {
    public void onCategorySelected(final ProductGroup group, final GroupCategory category);
  }

  private class CategoryListAdapter extends BaseAdapter {

    /**
     * Holds only non-hidden categories. It is refilled in place, so the adapter always reads the
     * same list object.
     */
    private List<GroupCategory> categories = new ArrayList<GroupCategory>();

    public void setGroup(final ProductGroup group) {
      categories.clear();
      List<GroupCategory> tempCategories = App.getContentManager().getGroupCategories(group);
      for (GroupCategory category : tempCategories) {
        if (!category.isHidden()) {
          categories.add(category);
        }
      }
      // Invalidated rather than changed, so the list rebuilds its rows from scratch for the new
      // group.
      notifyDataSetInvalidated();
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
      // Recycled rows are reused; only a null convertView inflates a new row.
      if (convertView == null) {
        convertView = View.inflate(getContext(), R.layout.category_list_item, null);
      }
      TextView name = (TextView) convertView.findViewById(R.id.name);
      GroupCategory category = (GroupCategory) getItem(position);
      name.setText(category.getName());
      return convertView;
    }

    public int getCount() {
      return categories.size();
    }

    public Object getItem(final int position) {
      return categories.get(position);
    }

    public long getItemId(final int position) {
      // Item ids come from the category ids, not from the row position.
      return categories.get(position).getId();
    }
  }
}
