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
import com.velbevik.model.CategoryQuery;
import com.velbevik.tools.AppUtils;

/**
 * Lists the places of a subject (CategoryQuery.queryByMode) so the user can pick the one to
 * show; the choice goes to the host's ConfirmListener as (place id, subject id).
 */
public class ConfirmDialogHelper extends BaseCursorDialog
{
  public static void show(final FragmentManager fm, final int subjectId)
  {
    removeFragmentByTag(fm, ConfirmDialogHelper.class.toString());
    final ConfirmDialogHelper dialog = new ConfirmDialogHelper();
    final Bundle args = new Bundle();
    args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
    dialog.setArguments(args);
    dialog.show(fm, ConfirmDialogHelper.class.toString());
  }

  @Override
  protected final Cursor buildCursor()
  {
    return CategoryQuery.queryByMode(getArguments().getInt("SUBJECT_ID_MTRIP_1"), false, getDbHelper());
  }

  @Override
  protected final BaseAdapter createAdapter()
  {
    return new PlaceAdapter(getActivity().getApplicationContext());
  }

  @Override
  protected final int getRequestCode()
  {
    return getArguments().getInt("SUBJECT_ID_MTRIP_1");
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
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

  private static final class PlaceAdapter extends ResourceCursorAdapter
  {
    PlaceAdapter(final Context context)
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
