/*
 * Click listener that hands GuideYourAgencyActivity.openWebsite the activity and the GroupInfo
 * given at construction, so every click opens the same group's site.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

/**
 * Opens the agency's website.
 */
final class WebsiteClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo groupInfo;

    WebsiteClickListener(GuideYourAgencyActivity activity, GroupInfo groupInfo) {
        this.activity = activity;
        this.groupInfo = groupInfo;
    }

    @Override
    public final void onClick(View v) {
        GuideYourAgencyActivity.openWebsite(activity, groupInfo);
    }
}
