package com.velbevik.view.editor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velbevik.dao.DatabaseManager;

/**
 * The edit option of a list dialog: the option view is offered only when the owner lets its name
 * be edited (and is shown as set while the owner has a name), and a successful edit result is
 * handed to the listener as a name change.
 */
public class NameEditController {

    /**
     * A screen whose name (a list's or a region's) can be changed.
     */
    public interface NameEditListener {

        void onNameChanged();

        boolean canEdit();

        /**
         * True when a name is already set.
         */
        default boolean hasName() {
            return false;
        }

        /**
         * True when the edit blocks the screen until it ends.
         */
        default boolean isModal() {
            return true;
        }
    }

    private final View optionView;

    /**
     * @param db the owner's database, where the owner keeps the name
     */
    public NameEditController(View optionView, DatabaseManager db, boolean hasName, NameEditListener owner) {
        this.optionView = optionView;
        if (optionView != null) {
            optionView.setVisibility(owner.canEdit() ? View.VISIBLE : View.GONE);
            optionView.setActivated(hasName);
        }
    }

    /**
     * Tells the listener of a name change when an edit ended with RESULT_OK.
     *
     * @return true when the result was a change
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data, NameEditListener listener) {
        if (resultCode != Activity.RESULT_OK || listener == null) {
            return false;
        }
        listener.onNameChanged();
        if (optionView != null) {
            optionView.setActivated(true);
        }
        return true;
    }
}
