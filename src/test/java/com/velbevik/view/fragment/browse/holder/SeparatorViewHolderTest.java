/*
 * Checks with Robolectric that a SeparatorViewHolder built over a row view marks that row to span
 * every column of a StaggeredGridLayoutManager, and writes its text into the child view that
 * carries R.id.separatorLL.
 */
package com.velbevik.view.fragment.browse.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeparatorViewHolderTest {

    /**
     * A separator spans every column of the staggered grid and shows the text it is given.
     */
    @Test
    public void separatorSpansTheWholeGrid() {
        FrameLayout row = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // The id is set before the holder is built, because the holder finds its text view by this
        // id and the text assertion depends on that lookup.
        text.setId(R.id.separatorLL);
        row.addView(text);

        SeparatorViewHolder holder = new SeparatorViewHolder(row);
        holder.setSeparatorText("Museums");

        // The bare FrameLayout had no layout params, so this cast and isFullSpan only pass if the
        // holder installed StaggeredGridLayoutManager.LayoutParams with full span.
        assertTrue(((StaggeredGridLayoutManager.LayoutParams) row.getLayoutParams()).isFullSpan());
        assertEquals("Museums", text.getText().toString());
    }
}
