/*
 * Base for list dialogs whose adapter the subclass builds synchronously. onCreateDialog wraps the
 * list in an AlertDialog. When the adapter holds exactly one item, the view is hidden, and
 * onActivityCreated reports that item as chosen and dismisses. Otherwise a click reports the row
 * id to the parent fragment or activity that implements ItemChoiceListener, then dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;

public abstract class SingleChoiceListDialog<T extends BaseAdapter> extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
  /**
   * Created in onCreateDialog and cleared in onDestroy, so it is null outside that span.
   */
  protected T adapter;

  protected abstract int getRequestCode();

  /**
   * @return the adapter to set on the list view of this dialog
   */
  protected abstract T createAdapter();

  public interface ItemChoiceListener
  {
    void onItemChosen(int requestCode, int itemId);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    final LayoutInflater mInflater = (LayoutInflater)builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = mInflater.inflate(getLayoutResId(), null);
    final ListView listView = (ListView)view.findViewById(R.id.listView);

    adapter = createAdapter();
    // With one item the list gets no adapter and the view stays invisible, because
    // onActivityCreated picks that item. A null adapter takes the else branch and leaves the list
    // empty.
    if (adapter != null && adapter.getCount() == 1) {
      view.setVisibility(View.INVISIBLE);
    } else {
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
    }

    final AlertDialog dialog = builder.setView(view).create();
    // DialogShowListener2 calls onDialogShown with this dialog once it appears.
    dialog.setOnShowListener(new DialogShowListener2(this, dialog));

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

    // Depends on onCreateDialog having built the adapter first; the lone item's id, cast to int,
    // is reported as the choice.
    if (adapter != null && adapter.getCount() == 1) {
      if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
        ((ItemChoiceListener)getParentFragment()).onItemChosen(getRequestCode(), (int)adapter.getItemId(0));
      } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
        ((ItemChoiceListener)getActivity()).onItemChosen(getRequestCode(), (int)adapter.getItemId(0));
      }

      dismiss();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    adapter = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((ItemChoiceListener)getParentFragment()).onItemChosen(getRequestCode(), (int)id);
    } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
      ((ItemChoiceListener)getActivity()).onItemChosen(getRequestCode(), (int)id);
    }
    dismiss();
  }

  public final void refreshAdapter()
  {
    if (adapter != null) {
      // Tells the list to redraw after the subclass changes the adapter's data; does nothing once
      // onDestroy has cleared the adapter.
      adapter.notifyDataSetChanged();
    }
  }
}
