/*
 * Base for list dialogs whose rows come from a cursor loaded off the main thread. onCreateDialog
 * inflates the layout and sets the adapter from createAdapter(). onActivityCreated then starts
 * loader 0, whose loadInBackground calls buildCursor(), and onLoadFinished swaps the result into
 * the adapter. onDestroy destroys loader 0 and nulls the adapter and list, so these fields are
 * only valid between dialog creation and destruction.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;

/**
 * A list dialog over a cursor that buildCursor() makes on a loader thread. A click reports the
 * row id to an ItemChoiceListener under getRequestCode() and dismisses; subclasses may override
 * onItemClick.
 */
public abstract class BaseCursorDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
  /**
   * Set in onCreateDialog and nulled in onDestroy. The loaded cursor reaches it only when it is a
   * CursorAdapter; any other BaseAdapter gets no data from the loader.
   */
  protected BaseAdapter adapter;
  protected ListView listView;

  /**
   * @return the rows to show; runs on a background thread
   */
  protected abstract Cursor buildCursor();

  /**
   * @return a cursor adapter; the loaded cursor is swapped into it
   */
  protected abstract BaseAdapter createAdapter();

  protected abstract int getRequestCode();

  /**
   * An override must still contain a ListView with id listView, because onCreateDialog looks that
   * id up.
   */
  protected int getLayoutId()
  {
    return R.layout.list_view_v3;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    final LayoutInflater inflater = (LayoutInflater)builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(getLayoutId(), null);
    listView = (ListView)view.findViewById(R.id.listView);
    adapter = createAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    // Arguments are optional here: a missing Bundle or an empty title leaves the dialog without a
    // title.
    final String title = getArguments() != null ? getArguments().getString("title_key") : null;
    if (!StringUtils.isEmpty(title)) {
      builder.setTitle(title);
    }
    final AlertDialog dialog = builder.setView(view).create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // A finishing activity starts no loader, so buildCursor never runs in that case.
    if (isActivityFinishing()) {
      return;
    }
    // Loader id 0 is the only one used, and onDestroy destroys the same id.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    return new AsyncTaskLoader<Cursor>(getActivity())
    {
      @Override
      protected void onStartLoading()
      {
        super.onStartLoading();
        // AsyncTaskLoader does not load on its own when started. Forcing the load here runs
        // buildCursor every time loading starts, and no earlier cursor is reused.
        forceLoad();
      }

      @Override
      public Cursor loadInBackground()
      {
        return buildCursor();
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    // Results that arrive while the activity is finishing, or for a non-cursor adapter, are
    // dropped.
    if (isActivityFinishing() || !(adapter instanceof CursorAdapter)) {
      return;
    }
    ((CursorAdapter)adapter).changeCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Passing null detaches the current cursor from the adapter, and the list shows no rows.
    if (adapter instanceof CursorAdapter) {
      ((CursorAdapter)adapter).changeCursor(null);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The listener receives the cursor row id cast to int, not the list position. The parent
    // fragment is asked before the activity, and with neither listening the dialog just closes.
    if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((SingleChoiceListDialog.ItemChoiceListener)getParentFragment()).onItemChosen(getRequestCode(), (int)id);
    } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((SingleChoiceListDialog.ItemChoiceListener)getActivity()).onItemChosen(getRequestCode(), (int)id);
    }
    dismiss();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Destroys loader 0 while the adapter still exists; the references are cleared only
    // afterwards.
    getLoaderManager().destroyLoader(0);
    adapter = null;
    listView = null;
  }
}
