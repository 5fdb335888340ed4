/*
 * Set of callbacks a flight, accommodation or transport form sends to its host: its build and fill
 * stages, changes in validity and extra-info visibility, and the end of a save.
 */
package com.velbevik.view.fragment.flight;

/**
 * Host (parent fragment, else activity) of a travel form: flight, accommodation or transport.
 */
public interface FlightFragmentListener {

    /**
     * The form's views are built.
     */
    void onViewReady();

    /**
     * The form is filled with its data and can be edited.
     */
    void onFormReady();

    /**
     * The item was saved (or deleted) on the server.
     */
    void onCompleted();

    /**
     * The form was saved and can be closed.
     */
    void onFormCompleted();

    /**
     * Reports whether the form's additional-information part is now shown.
     */
    void onAdditionalInfoVisibilityChanged(boolean visible);

    /**
     * Whether every required field of the form holds a valid value.
     */
    void onFormValidityChanged(boolean valid);
}
