/*
 * Click listener that hands GuideYourAgencyActivity.dialPhone the activity and the GroupInfo given
 * at construction, so every click dials with the same group's details.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

/**
 * Dials the agency's phone number.
 */
final class PhoneClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo groupInfo;

    PhoneClickListener(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        this.activity = activity;
        this.groupInfo = groupInfo;
    }

    @Override
    public final void onClick(View v) {
        GuideYourAgencyActivity.dialPhone(activity, groupInfo);
    }
}
