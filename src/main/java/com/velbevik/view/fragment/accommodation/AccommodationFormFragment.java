/*
 * Hosts the accommodation form as a child fragment inside a full-screen dialog and relays its
 * events upward. The form and the save task report readiness, completion, validity and the
 * visibility of extra info through the two listener interfaces implemented here. In reply this
 * class hides the progress view, toggles the hint and scrolls down. It forwards added, updated and
 * deleted events to the host Listener. show first closes any dialog already open under the class
 * tag, then passes the accommodation id on to the form.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.flight.FlightFragmentListener;

/**
 * Full-screen dialog around the form that adds or edits the traveller's own accommodation
 * (AccommodationSearchFragment). What the form did goes to the parent fragment's, else the
 * activity's, Listener; that host closes the dialog with dismiss. Save sends the form
 * (AccommodationSaveTask).
 */
public class AccommodationFormFragment extends ResultDialogFragment implements FlightFragmentListener, AccommodationSearchFragment.AccommodationListener {

    private static final String FORM_TAG = "accommodation_form";

    public interface Listener {
        void onAccommodationAdded();

        void onAccommodationUpdated();

        /**
         * The accommodation was deleted.
         */
        void onAccommodationDeleted();

        void closeAccommodationForm();
    }

    private View progressView;

    public static AccommodationFormFragment show(FragmentManager fm) {
        return show(fm, -1);
    }

    /**
     * @param poiId the accommodation to edit, or -1 for a new one
     */
    public static AccommodationFormFragment show(FragmentManager fm, int poiId) {
        // Only one form dialog exists at a time: an earlier one under the same tag is closed
        // first, allowing state loss so this still works after the state is saved.
        dismiss(fm, AccommodationFormFragment.class.toString());
        AccommodationFormFragment dialog = new AccommodationFormFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        dialog.setArguments(args);
        dialog.show(fm, AccommodationFormFragment.class.toString());
        return dialog;
    }

    /**
     * Closes the dialog shown under this tag, if any.
     */
    public static void dismiss(FragmentManager fm, String tag) {
        // A fragment under the tag that is not a DialogFragment, or no fragment at all, is left
        // alone.
        if (fm.findFragmentByTag(tag) instanceof DialogFragment) {
            ((DialogFragment) fm.findFragmentByTag(tag)).dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accommodation_form_dialog, container, false);
        progressView = view.findViewById(R.id.accommodationProgress);
        view.findViewById(R.id.accommodationCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // After recreation the child manager already holds the form under FORM_TAG, so a new form
        // is added only the first time and two forms never stack. The save button then gets a task
        // bound to whichever form instance is current.
        AccommodationSearchFragment form = (AccommodationSearchFragment) getChildFragmentManager().findFragmentByTag(FORM_TAG);
        if (form == null) {
            form = new AccommodationSearchFragment();
            Bundle formArgs = new Bundle();
            // A missing id falls back to -1, the same value show uses for a new accommodation.
            formArgs.putInt("ID_POI_KEY", getArguments().getInt("ID_POI_KEY", -1));
            form.setArguments(formArgs);
            getChildFragmentManager().beginTransaction().add(R.id.accommodationFormContainer, form, FORM_TAG).commit();
        }
        ((WaitingButton) view.findViewById(R.id.accommodationSaveBtn)).setWaitingTask(new AccommodationSaveTask(form));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressView = null;
    }

    /**
     * The parent fragment is tried first, then the activity. The result is null when neither
     * implements Listener, and each caller then skips the event.
     */
    private Listener getHostListener() {
        if (getParentFragment() instanceof Listener) {
            return (Listener) getParentFragment();
        }
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }

    @Override
    public void onViewReady() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Each listener interface has its own ready and completed callback, and each pair leads to the
     * same handling.
     */
    @Override
    public void onFormReady() {
        onViewReady();
    }

    @Override
    public void onCompleted() {
        // Without a host Listener the dialog closes itself, so the user is not left on a finished
        // form.
        Listener listener = getHostListener();
        if (listener != null) {
            listener.closeAccommodationForm();
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onFormCompleted() {
        onCompleted();
    }

    @Override
    public void onAdditionalInfoVisibilityChanged(boolean visible) {
        if (visible && getView() != null) {
            final View scroll = getView().findViewById(R.id.accommodationFormScroll);
            // The scroll is posted so it runs after layout has placed the newly shown info;
            // scrolling at once would use the old height.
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
        if (getView() != null) {
            getView().findViewById(R.id.accommodationHintTV).setVisibility(valid ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAccommodationUpdated() {
        Listener listener = getHostListener();
        if (listener != null) {
            listener.onAccommodationUpdated();
        }
    }

    @Override
    public void onAccommodationDeleted() {
        Listener listener = getHostListener();
        if (listener != null) {
            listener.onAccommodationDeleted();
        }
    }

    @Override
    public void onAccommodationAdded() {
        Listener listener = getHostListener();
        if (listener != null) {
            listener.onAccommodationAdded();
        }
    }
}
