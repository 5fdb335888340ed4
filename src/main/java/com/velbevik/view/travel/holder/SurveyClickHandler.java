/*
 * Forwards a click on the survey button to the listener, passing the holder so the listener can
 * read its bound title, URL and affiliate fields.
 */
package com.velbevik.view.travel.holder;

import android.support.annotation.NonNull;
import android.view.View;

final class SurveyClickHandler implements View.OnClickListener {

    @NonNull
    private final SurveyViewHolder.OnSurveyClickListener listener;

    @NonNull
    private final SurveyViewHolder holder;

    public SurveyClickHandler(@NonNull SurveyViewHolder holder, @NonNull SurveyViewHolder.OnSurveyClickListener listener) {
        this.holder   = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(final View v) {
        listener.onSurveyClick(holder);
    }
}
