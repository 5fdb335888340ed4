/*
 * Reacts to edits in a search field: while the fragment's search is open it stores the text,
 * toggles the given view and reloads the list, otherwise any non-empty input opens search.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AppUtils;

final class BaseBrowserListFragment$3 implements TextWatcher {
  final BaseBrowserListFragment fragment;
  final View view;

  BaseBrowserListFragment$3(BaseBrowserListFragment fragment, View view) {
    this.fragment = fragment;
    this.view = view;
  }

  public final void afterTextChanged(Editable editable) {
  }

  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  public final void onTextChanged(CharSequence text, int start, int before, int count) {
    try {
      if(this.fragment.searchOpen) {
        this.fragment.searchText = text.toString();
        // "abc" (length 3) makes the view visible, while "ab" hides it but keeps its space; the
        // list reloads either way.
        if(this.fragment.searchText != null && this.fragment.searchText.length() > 2) {
          this.view.setVisibility(0);
        }
        else {
          this.view.setVisibility(4);
        }

        this.fragment.reloadList();
        return;
      }

      // When search is closed, this edit is neither stored nor reloaded.
      if(text != null && text.length() > 0) {
        this.fragment.openSearch();
      }

      return;
    }
    catch(Exception e) {
      AppUtils.logError(e, false);
    }
  }
}
