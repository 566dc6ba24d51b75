/*
 * Frame wrapping a ContentUpdatingView; setUpdating forwards the state to the child and shows or
 * hides the whole frame along with it.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import at.sms.android.apps.content.R;

public class ContentUpdatingLayout extends FrameLayout {

  private ContentUpdatingView view;

  public ContentUpdatingLayout(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public ContentUpdatingLayout(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The child must exist in the inflated layout, since setUpdating calls it directly.
    view = (ContentUpdatingView) findViewById(R.id.updatingView);
  }

  public void setUpdating(final boolean updating) {
    view.setUpdating(updating);
    setVisibility(updating ? View.VISIBLE : View.GONE);
  }
}
