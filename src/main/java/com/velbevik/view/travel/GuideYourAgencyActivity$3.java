package com.velbevik.view.travel;

import android.net.Uri;
import android.view.View;

import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AppUtils;

/**
 * Click handler that opens the group's Facebook page, if one is set.
 */
final class GuideYourAgencyActivity$3 implements View.OnClickListener {
    final GuideYourAgencyActivity activity;
    final GroupInfo groupInfo;

    GuideYourAgencyActivity$3(GuideYourAgencyActivity activity, GroupInfo info) {
        this.activity = activity;
        this.groupInfo = info;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The page must be non-null and non-empty before it is parsed and opened.
            if (groupInfo.facebookPage != null && groupInfo.facebookPage.length() > 0) {
                Uri url = Uri.parse(groupInfo.facebookPage);
                if (url != null)
                    activity.openUrl(groupInfo.facebookPage);
            }
        } catch (Exception e) {
            // Any failure from parsing or opening is logged and the click does nothing, so the
            // screen stays up.
            AppUtils.logException(e, false);
        }
    }
}
