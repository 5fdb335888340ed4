package com.velbevik.view.travel;

import android.net.Uri;
import android.view.View;

import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Click handler that opens the group's Twitter page, if one is set.
 */
final class GuideYourAgencyActivity$2 implements View.OnClickListener {
    final GuideYourAgencyActivity activity;
    final GroupInfo groupInfo;

    GuideYourAgencyActivity$2(GuideYourAgencyActivity activity, GroupInfo info) {
        this.activity = activity;
        this.groupInfo = info;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The page is checked again at click time even though the button is only wired when
            // the page is set.
            if (!StringUtils.isEmpty(groupInfo.twitterPage)) {
                Uri url = Uri.parse(groupInfo.twitterPage);
                // The URL is opened only if parsing does not return null; parse errors are logged
                // and the click is ignored.
                if (url != null)
                    activity.openUrl(groupInfo.twitterPage);

            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
}
