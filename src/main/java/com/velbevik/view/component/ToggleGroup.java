/*
 * Keeps two ToggleButtons exclusive by acting on their touch events. The constructor installs
 * default handlers, and either setter replaces one button's handler with one that first asks the
 * given listener when the finger lifts.
 */
package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

/**
 * Pairs two ToggleButtons so that toggling one of them unchecks the other.
 */
public final class ToggleGroup {

  private final ToggleButton first;
  private final ToggleButton second;

  public ToggleGroup(ToggleButton first, ToggleButton second) {
    this.first = first;
    this.second = second;
    setFirstTouchListener(null);
    setSecondTouchListener(null);
  }

  /**
   * The given listener is asked only on ACTION_UP. If it returns false, this button keeps its
   * state, but the second is still unchecked.
   */
  public final void setFirstTouchListener(View.OnTouchListener onTouchListener) {
    first.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public final boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
          case MotionEvent.ACTION_UP:
            // With no extra listener the touch counts as consumed. The toggle flips on every
            // ACTION_UP that is consumed, and other actions return false.
            consumed = onTouchListener == null || onTouchListener.onTouch(view, event);
            if (consumed) {
              first.setChecked(!first.isChecked());
            }
            second.setChecked(false);
            break;
        }
        return consumed;
      }
    });
  }

  /**
   * Mirror of setFirstTouchListener with the roles of the two buttons swapped.
   */
  public final void setSecondTouchListener(View.OnTouchListener onTouchListener) {
    second.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public final boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
          case MotionEvent.ACTION_UP:
            consumed = onTouchListener == null || onTouchListener.onTouch(view, event);
            if (consumed) {
              second.setChecked(!second.isChecked());
            }
            first.setChecked(false);
            break;
        }
        return consumed;
      }
    });
  }

  /**
   * A tap can leave both buttons unchecked, but this always leaves exactly one checked: true
   * checks first and unchecks second, false does the reverse.
   */
  public final void setFirstChecked(boolean checked) {
    first.setChecked(checked);
    second.setChecked(!checked);
  }

  public final void setSecondVisibility(int i) {
    second.setVisibility(i);
  }

  public final void setFirstEnabled(boolean b) {
    first.setEnabled(b);
  }
}
