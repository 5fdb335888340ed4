/*
 * Shows a full-window progress indicator with an optional cancel button and top and bottom message
 * lines. getInstance packs every setting into the arguments bundle and picks a dim or no-dim
 * style; onCreateView reads the settings back, inflates either a caller-given or the default
 * layout, and applies colours from Grab.getGrabStyles() when asked to. Cancellation reaches
 * DialogCancelListener from the cancel button through onClick or from the dialog itself through
 * onCancel. setMsgText and setMsgTextBottom store text and also update the view once it exists.
 */
package com.welsanix.sky.grabsdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Stored for callers to identify which request a dialog belongs to; nothing in this class
     * reads it.
     */
    private String _cancelRequestTag = "";

    /**
     * Keys for the arguments bundle written by getInstance and read in onCreateView.
     */
    private final static String KEY_CANCELLABLE = "KEY_CANCELLABLE";
    private final static String KEY_SHOW_BACKGROUND_DIM = "KEY_SHOW_BACKGROUND_DIM";
    private final static String KEY_LAYOUT_RES_ID = "KEY_LAYOUT_RES_ID";
    private final static String KEY_PROG_BAR_COLOR_ID = "KEY_PROG_BAR_COLOR_ID";
    private final static String KEY_MSG_TXT = "KEY_MSG_TXT";
    private final static String KEY_MSG_TXT_BTM = "KEY_MSG_TXT_BTM";
    private final static String KEY_MSG_TXT_HIDE = "KEY_MSG_TXT_HIDE";
    private final static String KEY_CHK_STYLE_BG_COLOR = "KEY_CHK_STYLE_BG_COLOR";

    private DialogCancelListener _listener = null;
    public interface DialogCancelListener
    {
        void OnDialogCancelled();
    }

    private DialogClickListener _clickListener = null;
    public interface DialogClickListener
    {
        void OnDialogButtonClicked(int buttonId);
    }

    /**
     * Defaults below apply when no arguments are set; otherwise onCreateView overwrites them.
     */
    private boolean _isCancellable = false;

    private boolean _checkStylesBGColor = false;

    /**
     * -1 means the default common_custom_progress_dialog layout is used.
     */
    private int _layoutResourceId = -1;

    /**
     * -1 means the bar is tinted with cursus_white.
     */
    private int _progressBarColorId = -1;

    private String _msgText = "";
    private String _msgTextBottom = "";

    private boolean _shouldHideTopText = false;

    private boolean _shouldShowBackgroundDim = false;

    public String getCancelRequestTag() {
        return _cancelRequestTag;
    }

    public void setCancelRequestTag(String value) {
        _cancelRequestTag = value;
    }

    public void setDialogCancelledListener(DialogCancelListener listener){
        _listener = listener;
    }

    public void setDialogClickListener(DialogClickListener listener){
        _clickListener = listener;
    }

    /**
     * Settings go into the arguments bundle rather than fields, so the framework keeps them if the
     * fragment is recreated.
     */
    public static CustomProgressDialogFragment getInstance(boolean isCancellable, boolean showBackgroundDim, int layoutResourceId, int progressBarColorId, String msgText, String msgTextBottom, boolean shouldHideTopText, boolean checkStylesBGColor)
    {
        CustomProgressDialogFragment fragment = new CustomProgressDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CANCELLABLE, isCancellable);
        args.putBoolean(KEY_SHOW_BACKGROUND_DIM, showBackgroundDim);
        args.putInt(KEY_LAYOUT_RES_ID, layoutResourceId);
        args.putInt(KEY_PROG_BAR_COLOR_ID, progressBarColorId);
        args.putString(KEY_MSG_TXT, msgText);
        args.putString(KEY_MSG_TXT_BTM, msgTextBottom);
        args.putBoolean(KEY_CHK_STYLE_BG_COLOR, checkStylesBGColor);
        args.putBoolean(KEY_MSG_TXT_HIDE, shouldHideTopText);

        fragment.setArguments(args);

        // The style is fixed here, before the dialog is created, choosing a theme with or without
        // background dim.
        if(!showBackgroundDim)
        {
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomProgressDialogNoDim);
        }
        else
        {
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomProgressDialog);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Null arguments leave the defaults: not cancellable, default layout, white bar, top text
        // shown.
        Bundle args = getArguments();
        if(args != null)
        {
            _isCancellable = args.getBoolean(KEY_CANCELLABLE);
            _shouldShowBackgroundDim = args.getBoolean(KEY_SHOW_BACKGROUND_DIM);
            _layoutResourceId = args.getInt(KEY_LAYOUT_RES_ID);
            _progressBarColorId = args.getInt(KEY_PROG_BAR_COLOR_ID);
            _checkStylesBGColor = args.getBoolean(KEY_CHK_STYLE_BG_COLOR);

            // getView() is still null during onCreateView, so these setters only store the text
            // here.
            setMsgText(args.getString(KEY_MSG_TXT));
            setMsgTextBottom(args.getString(KEY_MSG_TXT_BTM));
            _shouldHideTopText = args.getBoolean(KEY_MSG_TXT_HIDE);
        }

        View v;
        if(_layoutResourceId != -1)
        {
            v = inflater.inflate(_layoutResourceId, container, false);
        }
        else
        {
            v = inflater.inflate(R.layout.common_custom_progress_dialog, container, false);
        }

        // Style colours apply only when requested and the background colour is non-zero; 0 is
        // treated as unset.
        if(_checkStylesBGColor && Grab.getGrabStyles() != null && Grab.getGrabStyles().getActivityViewBackgroundColor() != 0)
        {
            if(_shouldShowBackgroundDim)
            {
                // Keeps the style colour's RGB but sets alpha to 110 of 255, so 0xFF336699 becomes
                // 0x6E336699.
                v.setBackgroundColor(Color.argb(110,  // Still allow some background dim so it doesn't look like card data is flickering.
                        Color.red(Grab.getGrabStyles().getActivityViewBackgroundColor()),
                        Color.green(Grab.getGrabStyles().getActivityViewBackgroundColor()),
                        Color.blue(Grab.getGrabStyles().getActivityViewBackgroundColor())));
            }
            else
            {
                v.setBackgroundColor(Grab.getGrabStyles().getActivityViewBackgroundColor());
            }

            // Set status bar color for Lollipop to match
            if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    && (Grab.getGrabStyles().getNavigationControllerBackgroundColor() != 0)
                    )
            {
                // setStatusBarColor exists only from API 21, hence the version check; the colour
                // is derived from the navigation colour by Utils.getPressedColor.
                getDialog().getWindow().setStatusBarColor(Utils.getPressedColor(Grab.getGrabStyles().getNavigationControllerBackgroundColor()));
            }

            View barBackground = v.findViewById(R.id.common_custom_progress_dialog_bar_background);
            if(barBackground != null)
            {
                barBackground.setBackgroundColor(Grab.getGrabStyles().getGrabWebServiceModalActivityViewBackgroundColor());
            }
        }

        // The cancel view is optional in custom layouts; when not cancellable it is hidden rather
        // than disabled.
        View cancelBtn = v.findViewById(R.id.common_custom_progress_dialog_cancel);
        if(cancelBtn != null)
        {
            if(_isCancellable)
            {
                if(_checkStylesBGColor && Grab.getGrabStyles() != null && Grab.getGrabStyles().getActivityViewBackgroundColor() != 0)
                {
                    // Text colour is set only when the view is a Button or a subclass of it.
                    if(Button.class.isAssignableFrom(cancelBtn.getClass()))
                    {
                        ((Button)cancelBtn).setTextColor(Grab.getGrabStyles().getActivityViewBackgroundColor());
                    }
                }

                cancelBtn.setVisibility(View.VISIBLE);
                // Clicks go to this fragment's onClick, which dismisses and notifies.
                cancelBtn.setOnClickListener(this);
            }
            else
            {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.common_custom_progress_dialog_bar);
        if(progressBar != null)
        {
            int customColorId = _progressBarColorId;
            if(_progressBarColorId == -1)
            {
                customColorId = R.color.cursus_white;
            }
            // The colour is applied as an SRC_ATOP filter on the indeterminate drawable.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(customColorId), PorterDuff.Mode.SRC_ATOP);
        }

        TextView txtView = (TextView)v.findViewById(R.id.common_custom_progress_dialog_text);
        if(txtView != null) {
            // When hiding is off, only non-null, non-empty text replaces the layout's default
            // text.
            if (_shouldHideTopText == true) {
                txtView.setVisibility(View.GONE);
            }
            else {
                txtView.setVisibility(View.VISIBLE);
                if (getMsgText() != null && !getMsgText().isEmpty())
                    txtView.setText(getMsgText());
            }
        }
        txtView = (TextView)v.findViewById(R.id.common_custom_progress_dialog_text_bottom);
        if(txtView != null) {
            // The bottom line has no hide flag; it only takes non-empty text.
            if (getMsgTextBottom() != null && !getMsgTextBottom().isEmpty())
                txtView.setText(getMsgTextBottom());
        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog result = super.onCreateDialog(savedInstanceState);

        // Anchors the window to the bottom centre and sizes it to fill the screen.
        result.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        result.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return result;
    }

    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.common_custom_progress_dialog_cancel)
        {
            // dismiss() does not go through onCancel, so the listener is notified once, here.
            this.dismiss();
            if(_listener != null)
            {
                _listener.OnDialogCancelled();
            }
        }
        else
        {
            if(_clickListener != null)
            {
                // Any other clicked view id is passed on to the click listener, if one is set.
                _clickListener.OnDialogButtonClicked(id);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Handles cancels that come from the dialog itself, such as back press; this class does
        // not tie these to _isCancellable.
        if(_listener != null)
        {
            _listener.OnDialogCancelled();
        }
    }

    public String getMsgText() {
        return _msgText;
    }

    /**
     * Null or empty text is stored but leaves the visible text unchanged.
     */
    public void setMsgText(String value) {
        _msgText = value;

        if(getView() != null)
        {
            TextView txtView = (TextView)getView().findViewById(R.id.common_custom_progress_dialog_text);
            if(txtView != null && getMsgText() != null && !getMsgText().isEmpty())
            {
                txtView.setText(getMsgText());
            }
        }
    }

    public String getMsgTextBottom() {
        return _msgTextBottom;
    }

    /**
     * Same update rules as setMsgText, applied to the bottom line.
     */
    public void setMsgTextBottom(String value) {
        _msgTextBottom = value;

        if(getView() != null)
        {
            TextView txtView = (TextView)getView().findViewById(R.id.common_custom_progress_dialog_text_bottom);
            if(txtView != null && getMsgTextBottom() != null && !getMsgTextBottom().isEmpty())
            {
                txtView.setText(getMsgTextBottom());
            }
        }
    }
}
