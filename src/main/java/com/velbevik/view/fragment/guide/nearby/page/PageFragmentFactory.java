/*
 * Builds a NearbyPageFragment and stores its subject id, name and header in the arguments bundle,
 * where the page reads them in onCreateView.
 */
package com.velbevik.view.fragment.guide.nearby.page;

import android.os.Bundle;

/**
 * Makes the page of the "nearby" pager for a subject.
 */
public final class PageFragmentFactory {

    static final String ARG_SUBJECT = "subject_id";
    static final String ARG_NAME = "subject_name";
    static final String ARG_HEADER = "subject_heading";

    private PageFragmentFactory() {
    }

    /**
     * Arguments survive recreation of the fragment. A null or empty heading makes the page show
     * the name instead.
     */
    public static PageFragment create(int subjectId, String name, String heading) {
        NearbyPageFragment fragment = new NearbyPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECT, subjectId);
        args.putString(ARG_NAME, name);
        args.putString(ARG_HEADER, heading);
        fragment.setArguments(args);
        return fragment;
    }
}
