/*
 * Base for list dialogs whose items load on a background thread. onCreateDialog builds an
 * AlertDialog around a list view. onActivityCreated starts loader 0, whose AsyncTaskLoader calls
 * the subclass's loadItems; onLoadFinished then either picks a lone item automatically or installs
 * an adapter over the result. A choice goes to the parent fragment if it implements
 * ItemChoiceListener, otherwise to the activity, and the dialog then dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.adapter.ItemArrayAdapter;
import com.velbevik.view.list.ListItem;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class LoaderListDialog<T extends BaseAdapter> extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<List<ListItem>>, AdapterView.OnItemClickListener
{
  /**
   * Posts the deferred dismiss for the single-item case; it is set to null in onDestroy, so no
   * message is sent after that.
   */
  private DismissHandler handler;
  protected ListView listView;

  {
    handler = new DismissHandler(this);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    final LayoutInflater mInflater = (LayoutInflater)builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = mInflater.inflate(getLayoutResId(), null);
    // Kept in a field because the loader callbacks set its adapter later; they return early while
    // it is null.
    listView = (ListView)view.findViewById(R.id.listView);
    listView.setOnItemClickListener(this);

    final AlertDialog dialog = builder.setView(view).create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public final void onShow(final DialogInterface dialog2)
      {
        // Forwards the show event to onDialogShown with the AlertDialog itself.
        LoaderListDialog.this.onDialogShown(dialog);
      }
    });

    return dialog;
  }

  protected int getLayoutResId()
  {
    return R.layout.list_view_v3;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // No loader is started once the activity is gone or finishing.
    if (isActivityFinishing() != false) {
      return;
    }

    // Loader id 0 must match the destroyLoader call in onDestroy.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<List<ListItem>> onCreateLoader(int id, final Bundle args)
  {
    return new AsyncTaskLoader<List<ListItem>>(getActivity())
    {
      @Override
      protected final void onStartLoading()
      {
        super.onStartLoading();
        // AsyncTaskLoader does not load by itself when started, so each start forces a fresh load.
        forceLoad();
      }

      @Override
      public final List<ListItem> loadInBackground()
      {

        return loadItems();
      }
    };
  }

  /**
   * @return the items to show, loaded on a background thread
   */
  protected abstract List<ListItem> loadItems();

  @Override
  public void onLoaderReset(Loader<List<ListItem>> loader)
  {
    if (listView == null || isActivityFinishing()) {
      return;
    }

    listView.setAdapter(null);
  }

  @Override
  public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> data)
  {
    if (listView == null || isActivityFinishing()) {
      return;
    }

    // With exactly one item, that item is reported as chosen and no list is shown. A null lone
    // item reports nothing but still returns.
    if (data != null && data.size() == 1) {
      final ListItem item = data.get(0);

      if (item != null) {
        if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
          ((SingleChoiceListDialog.ItemChoiceListener)getParentFragment()).onItemChosen(getRequestCode(), (int)item.itemId);
        } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
          ((SingleChoiceListDialog.ItemChoiceListener)getActivity()).onItemChosen(getRequestCode(), (int)item.itemId);
        }

        if (handler != null) {
          // Dismissal goes through the handler, so it runs after this loader callback returns
          // rather than inside it.
          handler.sendEmptyMessage(0);
        }
      }

      return;
    }

    final View parentView = getView();
    if (parentView != null) {
      parentView.setVisibility(View.VISIBLE);
    }

    // Null or empty data still reaches createAdapter.
    listView.setAdapter(createAdapter(data));
  }

  /**
   * @param data - this is what is returned from loadInBackground() above
   * @return
   */
  protected ArrayAdapter<ListItem> createAdapter(List<ListItem> data)
  {
    return new ItemArrayAdapter(data, false, getActivity().getApplicationContext());
  }

  protected abstract int getRequestCode();

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Releases the loader so it does not outlive the dialog.
    getLoaderManager().destroyLoader(0);
    handler = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((SingleChoiceListDialog.ItemChoiceListener)getParentFragment()).onItemChosen(getRequestCode(), (int)id);
    } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((SingleChoiceListDialog.ItemChoiceListener)getActivity()).onItemChosen(getRequestCode(), (int)id);
    }
    dismiss();
  }

  private static final class DismissHandler extends Handler
  {
    /**
     * Weak, so a pending message does not keep a destroyed dialog alive; if the dialog was
     * collected, the message does nothing.
     */
    private final WeakReference<BaseDialogFragment> dialogRef;

    public DismissHandler(BaseDialogFragment f)
    {
      this.dialogRef = new WeakReference<>(f);
    }

    @Override
    public final void handleMessage(Message msg)
    {
      final BaseDialogFragment dlg = dialogRef.get();
      if (dlg != null) {
        dlg.dismiss();
      }
    }
  }
}
