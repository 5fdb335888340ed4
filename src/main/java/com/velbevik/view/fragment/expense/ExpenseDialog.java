/*
 * Lists the main trip's expenses in a cursor dialog. buildCursor supplies the rows, createAdapter
 * supplies the row binding, and show opens a new instance under the class-name tag. Each row shows
 * category, vendor and amount, leaving out the parts that are missing.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

import java.util.Locale;

/**
 * The expenses of the main trip (ZEXPENSE), newest first: category, vendor and amount per line.
 */
public class ExpenseDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm)
  {
    // Any dialog under the class-name tag goes to removeFragmentByTag first, so repeated calls
    // keep working with the single tag that show then uses.
    removeFragmentByTag(fm, ExpenseDialog.class.toString());
    final ExpenseDialog dialog = new ExpenseDialog();
    dialog.setArguments(new Bundle());
    dialog.show(fm, ExpenseDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    // The main trip is the first ZVOYAGE row with ZISMAIN=1. If there is none, comparing with the
    // NULL subquery matches nothing and the list is empty. The category comes from a correlated
    // subquery and is NULL when no category matches. Z_PK is aliased to _id because CursorAdapter
    // requires that column.
    return getDbHelper().rawQuery("SELECT ZEXPENSE.Z_PK AS _id, ZEXPENSE.ZAMOUNT AS ZAMOUNT, ZEXPENSE.ZVENDOR AS ZVENDOR,"
        + " (SELECT zname FROM ZEXPENSECATEGORIES WHERE ZEXPENSECATEGORIES.ZIDMTRIP=ZEXPENSE.ZEXPENSECATEGORYID) AS ZCATEGORY"
        + " FROM ZEXPENSE WHERE ZEXPENSE.ZVOYAGEID=(SELECT ZIDMTRIP FROM ZVOYAGE WHERE ZISMAIN=1 LIMIT 1) ORDER BY ZEXPENSE.ZDATE DESC", null);
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new ExpenseAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    return -1;
  }

  private static final class ExpenseAdapter extends ResourceCursorAdapter
  {
    ExpenseAdapter(final Context context)
    {
      // Starts with no cursor, so the list stays empty until a cursor is given to the adapter.
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      // Example: category Food, vendor Cafe and amount 12.5 give "Food - Cafe: 12.50". Without a
      // category the row reads "Cafe: 12.50", and with neither it reads "12.50". The decimal mark
      // follows the device locale.
      final StringBuilder text = new StringBuilder();
      final String category = cursor.getString(cursor.getColumnIndex("ZCATEGORY"));
      final String vendor = cursor.getString(cursor.getColumnIndex("ZVENDOR"));
      if (!StringUtils.isEmpty(category)) {
        text.append(category).append(" - ");
      }
      if (!StringUtils.isEmpty(vendor)) {
        text.append(vendor).append(": ");
      }
      text.append(String.format(Locale.getDefault(), "%.2f", cursor.getDouble(cursor.getColumnIndex("ZAMOUNT"))));
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      title.setText(text);
      title.setTextColor(AppUtils.getColor(context, R.color.TGDarkGreyColor));
    }
  }
}
