package com.velbevik.view.fragment.dialog;


public class BaseDialogFragment extends ResultDialogFragment {
}
