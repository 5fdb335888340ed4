/*
 * Builds the municipality choice list as one cursor: a fixed all-cities row, followed by one row
 * per distinct municipality among the subject's active, non-hidden places. The adapter labels each
 * row and highlights the one matching the host's current municipality. A tap passes the row's
 * value to the Listener, parent fragment first and activity second, and then dismisses.
 */
package com.velbevik.view.fragment.browse.options;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

/**
 * The municipalities of a subject's shown places, after an "All cities" row. Places without a
 * municipality come under the "_none_" value, shown as "Others". The chosen value goes to the
 * host's Listener ("" for all cities).
 */
public class MunicipalityDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm, final int subjectId)
  {
    removeFragmentByTag(fm, MunicipalityDialog.class.toString());
    final MunicipalityDialog dialog = new MunicipalityDialog();
    final Bundle args = new Bundle();
    args.putInt("KY_CURRENT_SUBJECT", subjectId);
    dialog.setArguments(args);
    dialog.show(fm, MunicipalityDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    final MatrixCursor all = new MatrixCursor(new String[] {"_id", "value"});
    // The empty value marks this row as all cities, both for its label and for what the host
    // receives.
    all.addRow(new Object[] {-1, ""});
    // Blank or all-space municipalities become the localized none string, so they group with
    // places that have none, and min(Z_PK) gives each group the _id column cursor adapters need.
    // Grouping compares the trimmed text exactly, so names that differ only in case stay separate
    // rows, even though sorting ignores case.
    final Cursor municipalities = getDbHelper().rawQuery(
        "SELECT min(Z_PK) AS _id, ifnull(nullif(trim(ZMUNICIPALITY),''),?) AS value FROM ZPOI"
            + " WHERE ZSUBJECT=? AND ZISACTIVE=1 AND ifnull(ZHIDDEN,0)!=1 GROUP BY value ORDER BY value COLLATE NOCASE",
        new String[] {getString(R.string._none_), String.valueOf(getArguments().getInt("KY_CURRENT_SUBJECT"))});
    return new MergeCursor(new Cursor[] {all, municipalities});
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new MunicipalityAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    // The subject id doubles as the request code.
    return getArguments().getInt("KY_CURRENT_SUBJECT");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    final Cursor cursor = (Cursor)adapter.getItem(position);
    if (cursor != null) {
      // For the Others row the host receives the localized none string itself, not null or an
      // empty string.
      final String value = cursor.getString(cursor.getColumnIndex("value"));
      if (getParentFragment() instanceof Listener) {
        ((Listener)getParentFragment()).onMunicipalitySelected(value);
      } else if (getActivity() instanceof Listener) {
        ((Listener)getActivity()).onMunicipalitySelected(value);
      }
    }
    dismiss();
  }

  public interface Listener
  {
    /** @return the municipality the list shows now ("" or null for all) */
    String getMunicipality();

    void onMunicipalitySelected(String municipality);
  }

  private final class MunicipalityAdapter extends ResourceCursorAdapter
  {
    MunicipalityAdapter(final Context context)
    {
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      final String value = cursor.getString(cursor.getColumnIndex("value"));
      if (StringUtils.isEmpty(value)) {
        title.setText(R.string.All_cities);
      } else if (value.equalsIgnoreCase(context.getString(R.string._none_))) {
        title.setText(R.string.Others);
      } else {
        title.setText(value);
      }
      String current = null;
      // The host is asked for every row as it is bound, so the highlight follows its current value
      // whenever rows are rebound.
      if (getParentFragment() instanceof Listener) {
        current = ((Listener)getParentFragment()).getMunicipality();
      } else if (getActivity() instanceof Listener) {
        current = ((Listener)getActivity()).getMunicipality();
      }
      // With no current municipality, only the row with value "" is highlighted. Otherwise the
      // match ignores case, e.g. a current "north" also highlights a row stored as "NORTH".
      final boolean selected = StringUtils.isEmpty(current) ? StringUtils.isEmpty(value) : current.equalsIgnoreCase(value);
      title.setTextColor(AppUtils.getColor(context, selected ? R.color.TGTopBarBkgColor : R.color.TGDarkGreyColor));
    }
  }
}
