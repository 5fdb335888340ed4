/*
 * Reads one ZDESTINATIONS row into a MatrixCursor of label and value pairs, which BaseCursorDialog
 * lists through InfoAdapter as "label: value" lines. A tap copies that row's value, with its label
 * as the clip label, and shows a toast. The dialog stays open, so several fields can be copied in
 * turn. The transport id serves as the lookup key and also as the request code.
 */
package com.velbevik.view.fragment.transport;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

/**
 * The details of a booked transport (its ZDESTINATIONS row), one per line, so that they can be
 * copied into a booking form: a tap puts the line's value on the clipboard.
 */
public class CopyTransportInfoDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm, final int transportId)
  {
    // The class-name tag is used to remove an earlier dialog and to show this one.
    removeFragmentByTag(fm, CopyTransportInfoDialog.class.toString());
    final CopyTransportInfoDialog dialog = new CopyTransportInfoDialog();
    final Bundle args = new Bundle();
    args.putInt("TRANSPORT_ID", transportId);
    dialog.setArguments(args);
    dialog.show(fm, CopyTransportInfoDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    final MatrixCursor rows = new MatrixCursor(new String[] {BaseColumns._ID, "label", "value"});
    Cursor c = null;
    try {
      // LIMIT 1 means only the first row with the given ZIDMTRIP is used.
      c = getDbHelper().rawQuery("SELECT ZAIRLINE_COMPANY, ZIDENTIFIER, ZDEPARTURE_CITY, ZDEPARTURE_IATA, ZARRIVAL_CITY, ZARRIVAL_IATA"
          + " FROM ZDESTINATIONS WHERE ZIDMTRIP=? LIMIT 1", new String[] {String.valueOf(getArguments().getInt("TRANSPORT_ID"))});
      if (c != null && c.moveToFirst()) {
        // Labels follow the SELECT column order, so index i names both the column and its label;
        // Departure and Arrival each label two columns, the city and the IATA code.
        final int[] labels = {R.string.Company, R.string.Number, R.string.Departure, R.string.Departure, R.string.Arrival, R.string.Arrival};
        for (int i = 0; i < labels.length; i++) {
          // Empty fields are left out.
          if (!StringUtils.isEmpty(c.getString(i))) {
            // The row id is the column index, e.g. a row with an empty ZIDENTIFIER gets ids 0, 2,
            // 3, 4 and 5.
            rows.addRow(new Object[] {i, getString(labels[i]), c.getString(i)});
          }
        }
      }
    } catch (Exception e) {
      AppUtils.logError(e, false);
    } finally {
      AppUtils.closeCursor(c);
    }
    // With no matching row or after an error the cursor is empty, not null.
    return rows;
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    // The application context keeps the adapter from holding the activity.
    return new InfoAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    // The transport id doubles as the request code.
    return getArguments().getInt("TRANSPORT_ID");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    final Cursor cursor = (Cursor)adapter.getItem(position);
    if (cursor != null) {
      final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      // The clip's label comes from the label column and its text from the value column, so only
      // the value is pasted.
      clipboard.setPrimaryClip(ClipData.newPlainText(cursor.getString(cursor.getColumnIndex("label")),
          cursor.getString(cursor.getColumnIndex("value"))));
      GuideUtils.showShortToastRes(getActivity(), R.string.Copied_to_clipboard);
    }
  }

  private static final class InfoAdapter extends ResourceCursorAdapter
  {
    InfoAdapter(final Context context)
    {
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      // Each line is the label, ": " and the value, e.g. the Number row shows the localized label
      // followed by the identifier.
      title.setText(cursor.getString(cursor.getColumnIndex("label")) + ": " + cursor.getString(cursor.getColumnIndex("value")));
      title.setTextColor(AppUtils.getColor(context, R.color.TGDarkGreyColor));
    }
  }
}
