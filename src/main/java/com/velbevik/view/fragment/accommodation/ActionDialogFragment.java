/*
 * Wraps the transport form in a full-screen dialog. showForm stores the request code, transport
 * type and JSON data in the arguments. onCreateView titles the dialog from the type, adds the form
 * as a child with the type and data, and gives the save button a SaveTask for that form. Events
 * come back through the two listener interfaces: ready hides the progress view, validity toggles
 * the hint, and completion dismisses. Saved or deleted trips are forwarded to the host listener
 * before the dialog closes.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.flight.FlightFragmentListener;

/**
 * Full-screen dialog around the form of a ground transport (car, private car, train, bus): a new
 * one, or the one in jsonData. The request code goes back to the ResultListener on dismiss; a
 * save or a delete goes to the parent fragment's (else the activity's) TransportFormFragment
 * listener and closes the dialog. Save sends the form (SaveTask).
 */
public class ActionDialogFragment extends ResultDialogFragment implements FlightFragmentListener, TransportFormFragment.Listener {

    private static final String FORM_TAG = "transport_form";

    private View progressView;
    private TextView hintView;

    public static ActionDialogFragment show(FragmentManager fm, int requestCode, String transportType, String jsonData) {
        return showForm(fm, new ActionDialogFragment(), requestCode, transportType, jsonData);
    }

    /**
     * The method is generic so that subclasses reuse the setup and get their own type back. The
     * tag is the runtime class, so each subclass keeps its own single dialog, and an earlier one
     * is removed before the new one is shown.
     */
    protected static <T extends ActionDialogFragment> T showForm(FragmentManager fm, T dialog, int requestCode, String transportType, String jsonData) {
        removeFragmentByTag(fm, dialog.getClass().toString());
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("facebook-session", requestCode);
        args.putString("NETWORK_3G_PING_SPEED_ID", transportType);
        args.putString("KY_DATA", jsonData);
        dialog.setArguments(args);
        dialog.show(fm, dialog.getClass().toString());
        return dialog;
    }

    /**
     * showDialog and showEditDialog differ in name only; both pass their arguments unchanged to
     * show.
     */
    public static ActionDialogFragment showDialog(FragmentManager fm, int requestCode, String transportType, String jsonData) {
        return show(fm, requestCode, transportType, jsonData);
    }

    public static ActionDialogFragment showEditDialog(FragmentManager fm, int requestCode, String transportType, String jsonData) {
        return show(fm, requestCode, transportType, jsonData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transport_form_dialog, container, false);
        // Underscores become spaces before StringUtils.capitalize, so "private_car" is passed as
        // "private car". nullToEmpty keeps a missing type from reaching replace.
        String type = getArguments().getString("NETWORK_3G_PING_SPEED_ID");
        ((TextView) view.findViewById(R.id.transportTitleTV)).setText(StringUtils.capitalize(StringUtils.nullToEmpty(type).replace('_', ' ')));
        progressView = view.findViewById(R.id.transportProgress);
        hintView = view.findViewById(R.id.transportHintTV);
        view.findViewById(R.id.transportCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // On recreation the child manager restores the form under FORM_TAG, so a new one is added
        // only the first time. In every case the save button is bound to the current form
        // instance. The form's bundle carries only the type and the data; the request code stays
        // with the dialog.
        TransportFormFragment form = (TransportFormFragment) getChildFragmentManager().findFragmentByTag(FORM_TAG);
        if (form == null) {
            form = new TransportFormFragment();
            Bundle formArgs = new Bundle();
            formArgs.putString("NETWORK_3G_PING_SPEED_ID", type);
            formArgs.putString("KY_DATA", getArguments().getString("KY_DATA"));
            form.setArguments(formArgs);
            getChildFragmentManager().beginTransaction().add(R.id.transportFormContainer, form, FORM_TAG).commit();
        }
        ((WaitingButton) view.findViewById(R.id.transportSaveBtn)).setWaitingTask(new SaveTask(form));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressView = null;
        hintView = null;
    }

    /**
     * The parent fragment is tried first, then the activity. The result is null when neither
     * implements TransportFormFragment.Listener, and then saves and deletes only close the dialog.
     */
    private TransportFormFragment.Listener getHostListener() {
        if (getParentFragment() instanceof TransportFormFragment.Listener) {
            return (TransportFormFragment.Listener) getParentFragment();
        }
        return getActivity() instanceof TransportFormFragment.Listener ? (TransportFormFragment.Listener) getActivity() : null;
    }

    @Override
    public void onViewReady() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFormReady() {
        onViewReady();
    }

    /**
     * Unlike the accommodation dialog, completion here never asks a host to close the dialog; it
     * closes itself.
     */
    @Override
    public void onCompleted() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onFormCompleted() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onAdditionalInfoVisibilityChanged(boolean visible) {
        if (visible && getView() != null) {
            final View scroll = getView().findViewById(R.id.transportFormScroll);
            // The scroll is posted so it runs after layout has measured the newly shown fields.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, scroll.getBottom());
                }
            });
        }
    }

    @Override
    public void onFormValidityChanged(boolean valid) {
        if (hintView != null) {
            hintView.setVisibility(valid ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTripSaved() {
        // The host is told first, then the dialog closes whether or not a host was found.
        TransportFormFragment.Listener listener = getHostListener();
        if (listener != null) {
            listener.onTripSaved();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onTripDeleted() {
        TransportFormFragment.Listener listener = getHostListener();
        if (listener != null) {
            listener.onTripDeleted();
        }
        dismissAllowingStateLoss();
    }
}
