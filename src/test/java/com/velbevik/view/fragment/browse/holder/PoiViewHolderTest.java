/*
 * buildRow makes a row holding a delete Button with id R.id.deleteBtn and an
 * AddRemoveButtonTextView with id R.id.addToPoiListTB. holder(eventList) builds a PoiViewHolder on
 * that row with a Callback that records favorite clicks and place clicks in two lists. The
 * eventList flag also decides the callback's answers for delete visibility and hidden favorites.
 * The tests set pendingId and itemId directly, click, and read both the lists and the holder's
 * fields.
 */
package com.velbevik.view.fragment.browse.holder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.types.AddMode;
import com.velbevik.view.component.AddRemoveButtonTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoiViewHolderTest {

    /**
     * Ids passed to onFavoriteClick, in click order.
     */
    private final List<Integer> favoriteClicks = new ArrayList<>();
    private final List<Integer> poiClicks = new ArrayList<>();
    private LinearLayout row;
    private Button deleteButton;

    private PoiViewHolder holder(boolean eventList) {
        // The id 900001 is passed to the holder as it stands.
        return new PoiViewHolder(row, 900001, new PoiViewHolder.Callback() {
            public boolean isSelectMode() { return false; }
            public boolean isEventList() { return eventList; }
            public boolean isDeleteVisible() { return eventList; }
            public boolean isFavoriteHidden() { return eventList; }
            public boolean isSelectionHighlighted() { return false; }
            public boolean isPoiAvailable(int id) { return true; }
            public void onPoiClick(int id, int position) { poiClicks.add(id); }
            public boolean isSubjectEnabled() { return true; }
            // Answering false shows that pendingId is cleared even when the callback declines.
            public boolean onFavoriteClick(int id) { favoriteClicks.add(id); return false; }
            public void onAddRemoveClick(AddRemoveButtonTextView b, int itemId, boolean addedIn, int tripId) { }
            public AddMode getAddMode() { return null; }
        });
    }

    @Before
    public void buildRow() {
        Context ctx = RuntimeEnvironment.getApplication();
        row = new LinearLayout(ctx);
        deleteButton = new Button(ctx);
        deleteButton.setId(R.id.deleteBtn);
        AddRemoveButtonTextView add = new AddRemoveButtonTextView(ctx);
        add.setId(R.id.addToPoiListTB);
        row.addView(deleteButton);
        row.addView(add);
    }

    /**
     * The delete button of a row hands the pending id to the callback, and nothing is pending
     * afterwards, whatever the callback answers.
     */
    @Test
    public void deleteHandsThePendingIdOverOnce() {
        PoiViewHolder holder = holder(false);
        // After the click, -1 is the value that means nothing is pending.
        holder.pendingId = 7;

        deleteButton.performClick();

        assertEquals(7, (int) favoriteClicks.get(0));
        assertEquals(-1, holder.pendingId);
    }

    /**
     * In an event list, tapping the row drops a pending delete and opens the place.
     */
    @Test
    public void rowTapInEventListDropsThePendingDelete() {
        PoiViewHolder holder = holder(true);
        holder.pendingId = 7;
        // onPoiClick receives itemId, not the pending id.
        holder.itemId = 12;

        // The click is on the row itself, not on either of its buttons.
        row.performClick();

        assertEquals(-1, holder.pendingId);
        assertEquals(12, (int) poiClicks.get(0));
    }
}
