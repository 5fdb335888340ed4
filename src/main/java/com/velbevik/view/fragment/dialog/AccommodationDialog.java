/*
 * Lists the categories of one subject and reports the user's choice. The subject id travels in the
 * arguments and serves as the query parameter, the request code, and the second value passed to
 * the host's `AccommodationListener`. The chosen category is the row id. Subclasses reuse the
 * package-private `show` and may replace `buildCursor`, which is the only override not declared
 * final.
 */
package com.velbevik.view.fragment.dialog;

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

/**
 * Second step of adding a place: after a subject was picked (SubjectListDialog), the user picks
 * one of the subject's categories. The host is then asked, through AccommodationListener, to
 * open the place form (AddPoiDialogFragment) for that category and subject.
 */
public class AccommodationDialog extends BaseCursorDialog
{
  public static void show(final FragmentManager fm, final int subjectId)
  {
    show(fm, new AccommodationDialog(), subjectId);
  }

  /** Shows the dialog (this one or a subclass) for the subject, tagged with its class. */
  static void show(final FragmentManager fm, final AccommodationDialog dialog, final int subjectId)
  {
    // The tag is the runtime class, so this dialog and a subclass each replace only their own
    // kind.
    removeFragmentByTag(fm, dialog.getClass().toString());
    final Bundle args = new Bundle();
    args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
    dialog.setArguments(args);
    dialog.show(fm, dialog.getClass().toString());
  }

  public static void open(final FragmentManager fm, final int subjectId)
  {
    // Same as `show`, with no further step.
    show(fm, subjectId);
  }

  @Override
  protected Cursor buildCursor()
  {
    // Categories are sorted by name ignoring case. `_id` carries the category id, which
    // `onItemClick` receives as `id`.
    return getDbHelper().rawQuery("SELECT ZIDMTRIP AS _id, ZNAME FROM ZCATEGORY WHERE ZSUBJECT=? ORDER BY ZNAME COLLATE NOCASE",
        new String[] {String.valueOf(getArguments().getInt("SUBJECT_ID_MTRIP_1"))});
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new CategoryAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    // The subject id doubles as the request code.
    return getArguments().getInt("SUBJECT_ID_MTRIP_1");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Read from the arguments rather than the row, because the cursor holds only the category id
    // and name.
    final int subjectId = getArguments().getInt("SUBJECT_ID_MTRIP_1");
    // The parent fragment is asked before the activity, as in the other dialogs.
    if (getParentFragment() instanceof AccommodationListener) {
      ((AccommodationListener)getParentFragment()).onPrivatePlaceRequested((int)id, subjectId);
    } else if (getActivity() instanceof AccommodationListener) {
      ((AccommodationListener)getActivity()).onPrivatePlaceRequested((int)id, subjectId);
    }
    // The dialog closes whether or not a host took the choice.
    dismiss();
  }

  public interface AccommodationListener
  {
    /**
     * @param categoryId the chosen category
     * @param subjectId the subject the dialog was opened for
     */
    void onPrivatePlaceRequested(int categoryId, int subjectId);
  }

  private static final class CategoryAdapter extends ResourceCursorAdapter
  {
    CategoryAdapter(final Context context)
    {
      super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
      final TextView title = (TextView)view.findViewById(R.id.itemBtn1);
      title.setText(cursor.getString(cursor.getColumnIndex("ZNAME")));
      title.setTextColor(AppUtils.getColor(context, R.color.TGDarkGreyColor));
    }
  }
}
