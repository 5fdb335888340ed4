/*
 * Shows the sort keys configured for one subject, or for all subjects of one type, as a list that
 * the user picks from. Both `show` entry points put a single argument in the bundle and go through
 * `showWithArgs`. `buildCursor` chooses its query by which argument is present. The adapter
 * highlights the host's current key, read once when the adapter is created. A tap hands the chosen
 * key, the host's own dates and the key's direction back to the same `Listener`, parent fragment
 * first and then activity.
 */
package com.velbevik.view.fragment.browse.options;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;

import java.util.Date;

/**
 * The sort orders a list offers: the sort keys of the subject's sort configuration
 * (ZSORTKEYCONFITEM), for a subject id or for the subjects of a type. The chosen key, with its
 * configured direction, goes to the host's Listener; the current one is shown highlighted.
 */
public class SortDialog extends BaseCursorDialog
{
  /**
   * `ZASCEND` falls back to 1 through `ifnull`, so a key with no configured direction sorts
   * ascending. The subject join ties each configuration item to the subjects that use that
   * configuration.
   */
  private static final String QUERY = "SELECT ZSORTKEY.ZIDMTRIP AS _id, ZSORTKEY.ZNAME AS ZNAME, ZSORTKEY.ZSORTKEY AS ZSORTKEY,"
      + " ifnull(ZSORTKEYCONFITEM.ZASCEND,1) AS ZASCEND FROM ZSORTKEYCONFITEM"
      + " JOIN ZSORTKEY ON ZSORTKEY.ZIDMTRIP=ZSORTKEYCONFITEM.ZSORTKEY"
      + " JOIN ZSUBJECT ON ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF";

  public static void show(final FragmentManager fm, final int subjectId)
  {
    final Bundle args = new Bundle();
    args.putInt("KY_CURRENT_SUBJECT", subjectId);
    showWithArgs(fm, args);
  }

  public static void showForType(final FragmentManager fm, final String subjectType)
  {
    final Bundle args = new Bundle();
    args.putString("KY_SUBJECT_TYPE", subjectType);
    showWithArgs(fm, args);
  }

  private static void showWithArgs(final FragmentManager fm, final Bundle args)
  {
    // Any dialog already shown under the same tag is removed first, so only one sort list is ever
    // open.
    removeFragmentByTag(fm, SortDialog.class.toString());
    final SortDialog dialog = new SortDialog();
    dialog.setArguments(args);
    dialog.show(fm, SortDialog.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    final Bundle args = getArguments();
    // The type argument wins when present. `GROUP BY` keeps one row per sort key, because several
    // subjects of the type can share the same keys.
    if (args.containsKey("KY_SUBJECT_TYPE")) {
      return getDbHelper().rawQuery(QUERY + " WHERE ZSUBJECT.ZTYPE=? GROUP BY ZSORTKEY.ZIDMTRIP ORDER BY ZSORTKEYCONFITEM.ZIDMTRIP",
          new String[] {args.getString("KY_SUBJECT_TYPE")});
    }
    // The subject id is passed as a string parameter. `Bundle.getInt` yields 0 if the key is
    // missing.
    return getDbHelper().rawQuery(QUERY + " WHERE ZSUBJECT.ZIDMTRIP=? ORDER BY ZSORTKEYCONFITEM.ZIDMTRIP",
        new String[] {String.valueOf(args.getInt("KY_CURRENT_SUBJECT"))});
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new SortKeyAdapter(getActivity().getApplicationContext(), getListener());
  }

  @Override
  protected final int getRequestCode()
  {
    // The request code is the subject id. It is -1 when the dialog was opened by type, since only
    // `KY_SUBJECT_TYPE` is set then.
    return getArguments().getInt("KY_CURRENT_SUBJECT", -1);
  }

  private Listener getListener()
  {
    // The lookup order is parent fragment, then activity. Null means a tap only dismisses.
    if (getParentFragment() instanceof Listener) {
      return (Listener)getParentFragment();
    } else if (getActivity() instanceof Listener) {
      return (Listener)getActivity();
    }
    return null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    final Cursor cursor = (Cursor)adapter.getItem(position);
    final Listener listener = getListener();
    // Without a row or a listener, nothing is reported, but the dialog is still dismissed below.
    if (cursor != null && listener != null) {
      // The list's dates stay as they are; only the order changes.
      listener.changeListOrder(cursor.getString(cursor.getColumnIndex("ZSORTKEY")), listener.getStartDate(), listener.getEndDate(),
          cursor.getInt(cursor.getColumnIndex("ZASCEND")) == 1);
    }
    dismiss();
  }

  public interface Listener
  {
    String getSortKey();

    Date getStartDate();

    Date getEndDate();

    void changeListOrder(String sortKey, Date startDate, Date endDate, boolean sortAscending);
  }

  private static final class SortKeyAdapter extends ResourceCursorAdapter
  {
    private final String currentKey;

    SortKeyAdapter(final Context context, final Listener listener)
    {
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
      // The current key is captured once, so rows do not follow later key changes while the dialog
      // is open.
      currentKey = listener != null ? listener.getSortKey() : null;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      title.setText(cursor.getString(cursor.getColumnIndex("ZNAME")));
      final String key = cursor.getString(cursor.getColumnIndex("ZSORTKEY"));
      // The comparison ignores case. A row with a null key is never highlighted, and nothing is
      // highlighted when there is no listener.
      final boolean current = key != null && key.equalsIgnoreCase(currentKey);
      title.setTextColor(AppUtils.getColor(context, current ? R.color.TGTopBarBkgColor : R.color.TGDarkGreyColor));
    }
  }
}
