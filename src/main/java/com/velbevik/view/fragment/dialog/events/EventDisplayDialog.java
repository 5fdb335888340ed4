/*
 * Maps a tapped row to a day count and turns it into a date range that starts at today's local
 * midnight. The listener is found on the parent fragment or else the activity. It is asked for its
 * current sort key and then given the key, the range and ascending order.
 */
package com.velbevik.view.fragment.dialog.events;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Which events the events list shows: today's, the next 7 days' or the next 30 days'. The range
 * (from today 00:00 to the end of its last day) goes to the host's Listener with the list's sort
 * key, by date when it has none.
 */
public class EventDisplayDialog extends BaseDialogFragment
{
  /**
   * Day counts in label order: index 0 today, 1 seven days, 2 thirty days.
   */
  private static final int[] DAYS = {1, 7, 30};

  public static void show(final FragmentManager fm)
  {
    removeExisting(fm, EventDisplayDialog.class.toString());
    final EventDisplayDialog dialog = new EventDisplayDialog();
    dialog.setArguments(new Bundle());
    dialog.show(fm, EventDisplayDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setItems(new CharSequence[] {getString(R.string.Today), getString(R.string.Next_7_days), getString(R.string.Next_30_days)},
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            final Listener listener = getParentFragment() instanceof Listener ? (Listener)getParentFragment()
                : getActivity() instanceof Listener ? (Listener)getActivity() : null;
            if (listener != null) {
              final Calendar c = Calendar.getInstance();
              // Clearing hour through milliseconds moves c to 00:00:00.000 of today, local time.
              c.set(Calendar.HOUR_OF_DAY, 0);
              c.set(Calendar.MINUTE, 0);
              c.set(Calendar.SECOND, 0);
              c.set(Calendar.MILLISECOND, 0);
              final Date start = c.getTime();
              // Adding the day count and then subtracting 1 ms ends the range at 23:59:59.999 of
              // its last day. For example, 7 days from Monday 00:00 ends on Sunday at
              // 23:59:59.999.
              c.add(Calendar.DAY_OF_MONTH, DAYS[which]);
              c.add(Calendar.MILLISECOND, -1);
              // A null or empty key from the listener falls back to "ac_date"; the sort is always
              // ascending.
              final String sortKey = StringUtils.isEmpty(listener.getSortKey()) ? "ac_date" : listener.getSortKey();
              listener.changeListOrder(sortKey, start, c.getTime(), true);
            }
            dismiss();
          }
        });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  public interface Listener
  {
    String getSortKey();

    void changeListOrder(String sortKey, Date startDate, Date endDate, boolean sortAscending);
  }
}
