/*
 * An empty DialogFragment subclass that adds no behaviour.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v4.app.DialogFragment;
public class BaseFragment extends DialogFragment {
}
