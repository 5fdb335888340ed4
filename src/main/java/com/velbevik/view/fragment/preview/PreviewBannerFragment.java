/*
 * Inflates an upgrade banner. When shouldShowBanner allows it, the banner shows a message about
 * offline maps and navigation, and its upgrade button gets an UpgradeClickListener that starts the
 * purchase for the city from AppSettings. Otherwise the banner is still inflated but hidden with
 * GONE, so it takes no space, and it is returned either way.
 */
package com.velbevik.view.fragment.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

public class PreviewBannerFragment extends BaseFragment3 {

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        View root = i.inflate(R.layout.previousbarll,
                container, false);

        if (shouldShowBanner()) {
            final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
            TextView detailedInfoTV = (TextView) root.findViewById(R.id.moreItemTV);
            detailedInfoTV.setText(root  .getContext()
                    .getString(R.string.Get_OFFLINE_maps___navigation_with_additional_features_and_content));

            root.setVisibility(View.VISIBLE);
            root.findViewById(R.id.upgradeBtn).setOnClickListener(new UpgradeClickListener(root, activity));
        } else {
            root.setVisibility(View.GONE);
        }
        return root;
    }

}
