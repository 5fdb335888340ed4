/*
 * Click listener that hands GuideYourAgencyActivity.sendMail the activity and the GroupInfo given
 * at construction, so every click mails with the same group's details.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

/**
 * Writes an e-mail to the agency.
 */
final class MailClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo groupInfo;

    MailClickListener(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        this.activity = activity;
        this.groupInfo = groupInfo;
    }

    @Override
    public final void onClick(View v) {
        GuideYourAgencyActivity.sendMail(activity, groupInfo);
    }
}
