/*
 * Sidebar container that pairs a CategoryListView with a close control and reports every way of
 * dismissing it through one OnCloseListener. The child views are looked up after inflation. A
 * close click, a touch the children don't consume, and a Back key release all end in closeSidebar.
 * Key events are taken over here and routed by hand between the list and the close control, so
 * D-pad focus moves from the bottom of the list to the close control and back up.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import at.sms.android.apps.content.R;

public class CategoryListLayout extends LinearLayout {
  private CategoryListView listView;
  private View close;
  private OnCloseListener onCloseListener;

  public CategoryListLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CategoryListLayout(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Both lookups must resolve in the inflated layout, because the click, touch and key handlers
    // below use these fields without null checks.
    listView = (CategoryListView) findViewById(R.id.categoryList);
    close = findViewById(R.id.closeSidebar);
    close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        closeSidebar();
      }
    });
    // Returning true consumes the touch, so any tap that reaches the layout itself, outside the
    // list and the close control, dismisses the sidebar.
    setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        closeSidebar();
        return true;
      }
    });
  }

  public void setOnCloseListener(final OnCloseListener onCloseListener) {
    this.onCloseListener = onCloseListener;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      onKeyDown(event.getKeyCode(), event);
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        closeSidebar();
      } else {
        onKeyUp(event.getKeyCode(), event);
      }
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      if (close.hasFocus()) {
        listView.requestFocus();
      } else {
        listView.onKeyDown(keyCode, event);
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      // The list returns false when it cannot move further down, for example on its last row;
      // focus then passes to the close control.
      if (!listView.onKeyDown(keyCode, event)) {
        close.requestFocus();
        close.onKeyDown(keyCode, event);
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      if (close.hasFocus()) {
        close.onKeyDown(keyCode, event);
      } else {
        listView.onKeyDown(keyCode, event);
      }
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (!listView.onKeyUp(keyCode, event)) {
      close.onKeyUp(keyCode, event);
    }
    return true;
  }

  private void closeSidebar() {
    // With no listener set, closing does nothing.
    if (onCloseListener != null) {
      onCloseListener.onClose();
    }
  }

  public interface OnCloseListener {
    public void onClose();
  }
}
