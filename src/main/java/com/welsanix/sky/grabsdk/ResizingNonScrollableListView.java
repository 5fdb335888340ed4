package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ResizingNonScrollableListView extends ListView {

	public ResizingNonScrollableListView(Context context) {
		super(context);
	}

	public ResizingNonScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizingNonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resize within a scroll view to be full height so there is no scrolling within a list item.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Max value shifted right by 2 is the largest size a MeasureSpec can hold. AT_MOST with
		// that size lets the list measure every row at full height, so it never scrolls inside a
		// parent scroll view.
		final int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
