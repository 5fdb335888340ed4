/*
 * Reads one ZPOI row by primary key and builds an alert dialog with a single OK button. The title
 * is the POI's name, and the message is the average and vote count plus an optional line with the
 * user's own rating.
 */
package com.velbevik.view.fragment.review;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * The votes of a place: its average rating and number of votes, and the user's own rating when
 * there is one.
 */
public class VotesDialogFragment extends BaseDialogFragment
{
  public static void show(final FragmentManager fm, final int poiId)
  {
    // The class-name tag is used to remove an earlier dialog and to show this one.
    removeExisting(fm, VotesDialogFragment.class.toString());
    final VotesDialogFragment dialog = new VotesDialogFragment();
    final Bundle args = new Bundle();
    args.putInt("ID_POI_KEY", poiId);
    dialog.setArguments(args);
    dialog.show(fm, VotesDialogFragment.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final StringBuilder text = new StringBuilder();
    String name = null;
    Cursor c = null;
    try {
      // ifnull turns a missing rating, vote count or user rating into 0, so the getters below
      // never read NULL.
      c = getDbHelper().rawQuery("SELECT ZNAME, ifnull(ZRATING,0), ifnull(ZNUMBEROFVOTES,0), ifnull(ZUSERRATING,0) FROM ZPOI WHERE Z_PK=?",
          new String[] {String.valueOf(getArguments().getInt("ID_POI_KEY"))});
      if (c != null && c.moveToFirst()) {
        name = c.getString(0);
        // The average is shown with one decimal in the default locale, e.g. 4.25 from 12 votes
        // gives "4.3" and "12".
        text.append(getString(R.string.Average_rating_STRING_from_STRING_votes, String.format("%.1f", c.getFloat(1)), String.valueOf(c.getInt(2))));
        // A user rating of 0, including a NULL one, adds no second line.
        if (c.getInt(3) > 0) {
          text.append('\n').append(getString(R.string.Your_rating_STRING, String.valueOf(c.getInt(3))));
        }
      }
    } catch (Exception e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeCursor(c);
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setTitle(name);
    // An empty text, from no matching row or a failed query, shows No_votes_yet, and the title is
    // then null.
    builder.setMessage(text.length() > 0 ? text.toString() : getString(R.string.No_votes_yet));
    builder.setPositiveButton(R.string.OK, null);
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
