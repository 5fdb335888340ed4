/*
 * Holds the GuideVoyageDocumentsActivity it was built with and, on any click of the view it is
 * attached to, asks that activity to share its current document.
 */
package com.velbevik.view.travel.document;

import android.view.View;

final class DocumentsClickListener implements View.OnClickListener {
    private final com.velbevik.view.travel.document.GuideVoyageDocumentsActivity activity;
    public DocumentsClickListener(final GuideVoyageDocumentsActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(final View v) {
        GuideVoyageDocumentsActivity.shareCurrentDocument(activity);
    }
}
