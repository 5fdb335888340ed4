/*
 * Builds a premium-upgrade footer. When shouldShowBanner allows it, populateFooter fills the
 * layout with the included-features text and a count of premium places for the city named by
 * AppSettings. It also wires the upgrade button to UpgradeFooterListener and hides the
 * already-bought button. Otherwise the inflated footer is hidden with GONE. Because populateFooter
 * is public and static, it can fill any root that holds the same view ids. launchUpgrade starts
 * the purchase flow for that same city name.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

public class PreviewFooterFragment extends BaseFragment3 {

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        // This inflate does not attach the layout to the container, so the view returned is the
        // layout root, not the container.
        View root = i.inflate(R.layout.preview_footer_fragment, container, false);

        if (shouldShowBanner()) {
            populateFooter(root, (BaseMtripActivity) getActivity());
        } else {
            root.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * The root must contain detailedInfoTV, moreItemTV, upgradeBtn and alreadyBougthBtn, since
     * each is looked up and used without a null check.
     */
    public static void populateFooter(View root, BaseMtripActivity activity) {
        Context context = root.getContext();

        AppSettings.getInstance(context);
        final String cityName = AppSettings.getCityName(context);

        final int poiCount = AppPreferences.getPoiCountForCity(cityName, context);

        TextView detailedInfoTV = (TextView) root.findViewById(R.id.detailedInfoTV);
        TextView detailedInfoTV2 = (TextView) root.findViewById(R.id.moreItemTV);
        detailedInfoTV2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        detailedInfoTV.setText(
                activity.getString(R.string.also_included_tow_points____Offline_maps___Navigation___Trip_Genius___Add_your_own_places___Sync_itineraries_between_devices));

        // When the stored count for the city is zero or less, the message shows 1000 instead; a
        // stored 350 shows 350.
        detailedInfoTV2.setText(
                activity.getString(R.string.Get__decimalValue__places_in_the_premium_guide, poiCount > 0 ? poiCount : 1000));
        root.findViewById(R.id.upgradeBtn).setOnClickListener(new UpgradeFooterListener(activity));
        root.findViewById(R.id.alreadyBougthBtn).setVisibility(View.GONE);
    }

    /**
     * Reads the city name through the application context rather than the activity, then asks the
     * activity to launch the purchase for it.
     */
    static void launchUpgrade(BaseMtripActivity activity) {
        Context context = activity.getApplicationContext();
        AppSettings.getInstance(context);
        activity.launchPurchase(AppSettings.getCityName(context), true);
    }

}
