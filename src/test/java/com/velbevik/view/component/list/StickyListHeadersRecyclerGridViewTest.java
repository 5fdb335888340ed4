/*
 * CountAdapter reports whatever its count field holds and binds nothing. The test therefore
 * changes count and calls a notify method to drive StickyListHeadersRecyclerGridView's empty-view
 * handling through three states: no adapter, an empty adapter, and items inserted.
 */
package com.velbevik.view.component.list;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickyListHeadersRecyclerGridViewTest {

	private static final class CountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Starts at 0; the test changes it directly, so a notify call has to follow for the list
		 * to see it.
		 */
		int count;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return count;
		}
	}

	/**
	 * The empty view is shown while the adapter has no item, and hidden once items are inserted.
	 */
	@Test
	public void theEmptyViewFollowsTheItemCount() {
		Context context = RuntimeEnvironment.getApplication();
		StickyListHeadersRecyclerGridView list = new StickyListHeadersRecyclerGridView(context);
		View emptyView = new View(context);
		list.setEmptyView(emptyView);
		// With no adapter set, the empty view stays hidden.
		assertEquals(View.GONE, emptyView.getVisibility());

		CountAdapter adapter = new CountAdapter();
		list.setAdapter(adapter);
		// An adapter with zero items is enough to show the empty view.
		assertEquals(View.VISIBLE, emptyView.getVisibility());

		adapter.count = 3;
		// The list reacts to the insert notification; the count changing alone is not what it
		// observes.
		adapter.notifyItemRangeInserted(0, 3);
		assertEquals(View.GONE, emptyView.getVisibility());
	}
}
