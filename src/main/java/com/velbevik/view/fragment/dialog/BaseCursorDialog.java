package com.velbevik.view.fragment.dialog;


public class BaseCursorDialog extends BaseDialogFragment {
}
