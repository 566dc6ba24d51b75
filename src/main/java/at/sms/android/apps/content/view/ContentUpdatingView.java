/*
 * Image view running an update animation; requests made before its first draw are held until
 * onDraw. Unlike the loading view, it never changes its own visibility and leaves that to the
 * enclosing layout.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import at.sms.android.apps.content.R;

public class ContentUpdatingView extends ImageView {
  private boolean drawed = false;
  private boolean updatePending = false;

  public ContentUpdatingView(Context context) {
    super(context);
  }

  public ContentUpdatingView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public void setUpdating(boolean loading) {
    if (!drawed) {
      updatePending = loading;
    } else {
      if (loading) {
        setImageResource(R.drawable.content_update);
      }

      // When stopping, this is the drawable set by an earlier start, or null if none was set, in
      // which case nothing happens.
      AnimationDrawable animation = (AnimationDrawable) getDrawable();
      if (animation != null) {
        if (loading) {
          animation.start();
        } else {
          animation.stop();
          if (getDrawable() != null) {
            // The callback is detached before the image is cleared, so the stopped animation no
            // longer refers back to this view.
            getDrawable().setCallback(null);
          }
          setImageResource(0);
          setImageDrawable(null);
        }
      }
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    drawed = true;
    if (updatePending) {
      updatePending = false;
      setUpdating(true);
    }
  }
}
