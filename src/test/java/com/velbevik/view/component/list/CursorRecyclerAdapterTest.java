/*
 * NameAdapter records the name column of every row it binds. rows() builds a MatrixCursor with _id
 * values from 1 and one name per row. The test hides one position and then checks both
 * getItemCount and which rows onBindViewHolder binds, so it covers how positions after a hidden
 * item are mapped onto cursor rows.
 */
package com.velbevik.view.component.list;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerAdapterTest
{
	/**
	 * A bare View is enough, since the adapter under test never reads the holder.
	 */
	private static final class Holder extends RecyclerView.ViewHolder
	{
		Holder()
		{
			super(new View(RuntimeEnvironment.getApplication()));
		}
	}

	private static final class NameAdapter extends CursorRecyclerAdapter<Holder>
	{
		final List<String> bound = new ArrayList<>();

		NameAdapter(final Cursor cursor)
		{
			super(cursor);
		}

		@Override
		public void bindView(final Holder viewHolder, final Cursor cursor, final int position)
		{
			// Column 1 is "name"; column 0 is "_id".
			bound.add(cursor.getString(1));
		}

		@Override
		public Holder onCreateViewHolder(final android.view.ViewGroup parent, final int viewType)
		{
			return new Holder();
		}
	}

	private static MatrixCursor rows(final String... names)
	{
		final MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
		for(int i = 0; i < names.length; i++)
		{
			cursor.addRow(new Object[] {i + 1, names[i]});
		}
		return cursor;
	}

	@Test
	public void hiddenItemIsSkippedAndLaterRowsShiftUp()
	{
		final NameAdapter adapter = new NameAdapter(rows("a", "b", "c", "d"));
		// Hiding position 1 ("b") takes the count from 4 to 3, and position 1 then binds "c".
		adapter.hideItem(1);
		assertEquals(3, adapter.getItemCount());
		for(int position = 0; position < adapter.getItemCount(); position++)
		{
			adapter.onBindViewHolder(new Holder(), position);
		}
		assertEquals("[a, c, d]", adapter.bound.toString());

		// a new cursor brings the hidden item back
		adapter.swapCursor(rows("x", "y"));
		// The new two-row cursor has no hidden item, so the count is 2, not 1.
		assertEquals(2, adapter.getItemCount());
	}
}
