/*
 * Empties the converter's result view and input field, then invalidates them and requests a new
 * layout. Nothing happens if the activity is finishing or either field is null; searchField
 * becomes null after onDestroy.
 */
package com.velbevik.view.fragment.setting;

final class ClearFieldRunnable implements Runnable {
    final ClearFieldListener listener;

    ClearFieldRunnable(ClearFieldListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.fragment.isActivityFinishing() || listener.resultView == null || listener.fragment.searchField == null) {
            return;
        }
        listener.resultView.setText("");
        listener.fragment.searchField.setText("");
        listener.resultView.invalidate();
        listener.resultView.forceLayout();
        listener.fragment.searchField.invalidate();
        listener.fragment.searchField.forceLayout();

    }
}
