/*
 * A linear layout manager whose programmatic smooth scrolls finish with the target item aligned to
 * the start edge instead of just brought into view. Each smoothScrollToPosition call builds a
 * fresh inner scroller. That scroller gets its direction from this manager and prefers
 * start-snapping on the vertical axis, while the horizontal axis keeps the LinearSmoothScroller
 * default.
 */
package com.welsanix.sky.grabsdk.commonclasses;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class CursusSmoothScroller extends LinearLayoutManager {

  public CursusSmoothScroller(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
    smoothScroller.setTargetPosition(position);
    startSmoothScroll(smoothScroller);
  }

  private class TopSnappedSmoothScroller extends LinearSmoothScroller {
    public TopSnappedSmoothScroller(Context context) {
      super(context);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
      // The outer manager works out the direction toward targetPosition from its orientation and
      // reverseLayout, even before the target view exists.
      return CursusSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int getVerticalSnapPreference() {
      return SNAP_TO_START;
    }
  }
}
