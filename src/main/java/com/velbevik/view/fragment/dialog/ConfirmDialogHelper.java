/*
 * Extends AccommodationDialog to list the places of one subject and report the tapped one. show()
 * passes a new instance to the inherited show(fm, dialog, subjectId). buildCursor and onItemClick
 * both read the subject from the "SUBJECT_ID_MTRIP_1" argument.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.model.CategoryQuery;

/**
 * Lists the places of a subject (CategoryQuery.queryByMode) so the user can pick the one to
 * show; the choice goes to the host's ConfirmListener as (place id, subject id).
 */
public class ConfirmDialogHelper extends AccommodationDialog
{
  public static void show(final FragmentManager fm, final int subjectId)
  {
    show(fm, new ConfirmDialogHelper(), subjectId);
  }

  @Override
  protected final Cursor buildCursor()
  {
    // Runs on the loader thread. A missing argument key reads as 0.
    return CategoryQuery.queryByMode(getArguments().getInt("SUBJECT_ID_MTRIP_1"), false, getDbHelper());
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Overrides the inherited click handling. The reported id is the cursor row id cast to int,
    // and with no ConfirmListener on either host the dialog only closes.
    final int subjectId = getArguments().getInt("SUBJECT_ID_MTRIP_1");
    if (getParentFragment() instanceof ConfirmListener) {
      ((ConfirmListener)getParentFragment()).onItemUpdated((int)id, subjectId);
    } else if (getActivity() instanceof ConfirmListener) {
      ((ConfirmListener)getActivity()).onItemUpdated((int)id, subjectId);
    }
    dismiss();
  }

  public interface ConfirmListener
  {
    /**
     * @param id the chosen place
     * @param value the subject the list was shown for
     */
    void onItemUpdated(int id, int value);
  }
}
