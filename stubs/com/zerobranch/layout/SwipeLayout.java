// Stands in for SwipeLayout (com.zerobranch:SwipeLayout, not served): a layout of two children,
// first the back view (the action, e.g. delete) and then the front view laid over it. Dragging
// the front sideways uncovers the back on the side where it sits (layout_gravity end: drag left,
// direction 1; start: drag right, direction 2). Let go past half the back's width, the front
// stays open over the back; past half the layout's width, it is swiped right off (a continuous
// swipe); otherwise it closes. Each change between closed, open and swiped off is reported to
// the listener.
package com.zerobranch.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
  public interface SwipeActionsListener {
    void onOpen(int direction, boolean isContinuous);

    void onClose();
  }

  private static final int LEFT = 1;
  private static final int RIGHT = 2;
  private static final int CLOSED = 0;
  private static final int OPEN = 1;
  private static final int OPEN_CONTINUOUS = 2;

  private final int touchSlop;
  private SwipeActionsListener listener;
  private boolean enabledSwipe = true;
  private int state = CLOSED;
  private boolean dragging;
  private float downX;
  private float downY;
  private float startTranslation;

  public SwipeLayout(Context context) {
    this(context, null);
  }

  public SwipeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setOnActionsListener(SwipeActionsListener listener) {
    this.listener = listener;
  }

  public void setEnabledSwipe(boolean enabledSwipe) {
    this.enabledSwipe = enabledSwipe;
  }

  private View front() {
    return getChildCount() < 2 ? null : getChildAt(1);
  }

  private View back() {
    return getChildAt(0);
  }

  /** The way the front moves to uncover the back: LEFT when the back sits on the right. */
  private int direction() {
    View back = back();
    return back.getLeft() + back.getWidth() / 2 >= getWidth() / 2 ? LEFT : RIGHT;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (!enabledSwipe || front() == null) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        startTranslation = front().getTranslationX();
        dragging = false;
        return false;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getX() - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
          dragging = true;
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
      default:
        return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!enabledSwipe || front() == null) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        startTranslation = front().getTranslationX();
        return true;
      case MotionEvent.ACTION_MOVE:
        dragging = true;
        float translation = startTranslation + event.getX() - downX;
        // The front only moves towards the back's side, and no further than off the layout.
        front().setTranslationX(direction() == LEFT
            ? Math.max(-getWidth(), Math.min(0, translation))
            : Math.min(getWidth(), Math.max(0, translation)));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) settle();
        dragging = false;
        return true;
      default:
        return false;
    }
  }

  private void settle() {
    int sign = direction() == LEFT ? -1 : 1;
    float distance = Math.abs(front().getTranslationX());
    int state = distance > getWidth() / 2f ? OPEN_CONTINUOUS
        : distance > back().getWidth() / 2f ? OPEN : CLOSED;
    moveFront(state == OPEN_CONTINUOUS ? sign * getWidth() : state == OPEN ? sign * back().getWidth() : 0);
    // Only a change of state is reported.
    if (state != this.state && listener != null) {
      if (state == CLOSED) listener.onClose();
      else listener.onOpen(direction(), state == OPEN_CONTINUOUS);
    }
    this.state = state;
  }

  private void moveFront(float translation) {
    front().animate().translationX(translation).setDuration(150).start();
  }
}
