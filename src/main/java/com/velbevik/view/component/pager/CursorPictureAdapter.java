/*
 * Wraps a Cursor of picture rows and tracks a current position; each time select runs, it reads
 * the path column of that row into currentPicturePath. The buttons and the public move methods all
 * go through select, which then asks the subclass to enable or disable each button. showNext and
 * showPrevious also call the subclass hooks afterwards. The adapter owns the cursor: changeCursor
 * and release close it.
 */
package com.velbevik.view.component.pager;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

/**
 * Steps through the pictures of a cursor, one at a time, with a previous and a next button. It
 * keeps the position and the path of the current picture (from the cursor's column
 * {@link #columnName}); the subclass shows the picture and greys the button that can't move.
 */
public abstract class CursorPictureAdapter {

    protected Cursor cursor;

    protected final String columnName;

    protected String currentPicturePath;

    /**
     * Colours offered to subclasses for drawing the buttons.
     */
    protected final int enabledColor = Color.WHITE;

    protected final int disabledColor = Color.GRAY;

    private View previousButton;

    private View nextButton;

    private int currentPosition;

    public CursorPictureAdapter(Cursor cursor, View previousButton, View nextButton, int indexOfCurrentPicture,
                                String columnName) {
        this.cursor = cursor;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.columnName = columnName;
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        // Calls the abstract button setters during construction, before any subclass constructor
        // body has run.
        select(indexOfCurrentPicture);
    }

    public String getCurrentPicturePath() {
        return currentPicturePath;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getCount() {
        // A null or closed cursor counts as empty, so after release the count is 0 and the move
        // methods do nothing.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    public void showNext() {
        // With 5 pictures, next moves only from positions 0 to 3; at 4 nothing happens and no hook
        // runs.
        if (currentPosition < getCount() - 1) {
            select(currentPosition + 1);
            onNextPicture();
        }
    }

    public void showPrevious() {
        if (currentPosition > 0) {
            select(currentPosition - 1);
            onPreviousPicture();
        }
    }

    /**
     * Takes a new cursor (closing the old one) and shows the picture at the index.
     */
    public void changeCursor(Cursor newCursor, int indexOfCurrentPicture) {
        // Closing is skipped when the same cursor is passed back, so it stays usable.
        if (cursor != null && cursor != newCursor && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = newCursor;
        select(indexOfCurrentPicture);
    }

    public void moveToPosition(int newPosition) {
        select(newPosition);
    }

    /**
     * Closes the cursor and lets the buttons go.
     */
    public void release() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        // Clearing the listeners drops the links from the buttons to this adapter; after release
        // the button setters are no longer called.
        if (previousButton != null) previousButton.setOnClickListener(null);
        if (nextButton != null) nextButton.setOnClickListener(null);
        previousButton = null;
        nextButton = null;
    }

    private void select(int position) {
        // The position is stored even when the cursor can't move there, and the path then keeps
        // its previous value.
        currentPosition = position;
        if (getCount() > 0 && cursor.moveToPosition(position)) {
            currentPicturePath = cursor.getString(cursor.getColumnIndex(columnName));
        }
        if (previousButton != null) setPreviousEnabled(previousButton, currentPosition > 0);
        // With an empty cursor getCount() - 1 is -1, so next is disabled for any position of 0 or
        // above.
        if (nextButton != null) setNextEnabled(nextButton, currentPosition < getCount() - 1);
    }

    public abstract void onNextPicture();

    public abstract void onPreviousPicture();

    public abstract void setNextEnabled(View nextButton, boolean enabled);

    public abstract void setPreviousEnabled(View previousButton, boolean enabled);
}
