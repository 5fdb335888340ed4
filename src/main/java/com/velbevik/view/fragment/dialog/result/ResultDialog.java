/*
 * Holder, never instantiated, for the interface through which guide action rows report a tapped
 * row's id.
 */
package com.velbevik.view.fragment.dialog.result;

/**
 * Result callbacks of the guide's action rows.
 */
public final class ResultDialog
{
  private ResultDialog()
  {
  }

  public interface ResultListener
  {
    /**
     * The row with the given id asks for its action to be run.
     */
    void onItemAction(int id);
  }
}
