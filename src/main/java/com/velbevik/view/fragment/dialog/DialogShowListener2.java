/*
 * Passes the AlertDialog's show event to the owning SingleChoiceListDialog, handing over the
 * dialog captured at construction rather than the interface instance onShow receives.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class DialogShowListener2 implements DialogInterface.OnShowListener
{
  private final AlertDialog dialog;
  private final SingleChoiceListDialog owner;

  public DialogShowListener2(SingleChoiceListDialog owner, AlertDialog dialog)
  {
    this.owner = owner;
    this.dialog = dialog;
  }

  @Override
  public final void onShow(final DialogInterface dialog2)
  {
    owner.onDialogShown(dialog);
  }
}
