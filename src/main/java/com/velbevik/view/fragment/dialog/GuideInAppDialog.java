/*
 * Shows a dialog for a purchasable guide. onViewCreated inflates the layout and wires the buttons.
 * onActivityCreated then loads the guide for the stored city name in the background and, once it
 * returns, fills in the title, button states and flag icons. Each button ends by calling
 * notifyActionAndDismiss with its own int code, which goes to the parent fragment, or else the
 * hosting activity, if either implements ActionListener; the dialog then closes. View references
 * are kept in fields so the load callback can update them, and onDestroy clears them.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.CityCache;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideCache;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

/**
 * Fragment using to display the purchasable guide details
 */
public class GuideInAppDialog extends PermissionAwareFragment {
    private final boolean purchased = false;
    private Button actionBtn;
    private TextView couponBtn;
    private View buyBtn;
    private TextView titleText;

    private ViewGroup subjectIconsContainer;
    private TextView restoreBtn;

    /**
     * The class name string is used as the tag both to remove a previous instance and to show this
     * one, so the two must stay the same form.
     */
    public static GuideInAppDialog show(FragmentManager manager) {
        BaseDialogFragment.removeExisting(manager, GuideInAppDialog.class.toString());
        GuideInAppDialog fragment = new GuideInAppDialog();
        fragment.show(manager, GuideInAppDialog.class.toString());
        return fragment;
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Empties the flag icon container and drops every view reference, so the destroyed
        // fragment no longer holds the inflated views.
        ViewGroup parent = subjectIconsContainer;

        if (parent != null)
        {
            parent.removeAllViews();
            subjectIconsContainer = null;
        }
        buyBtn = null;
        restoreBtn = null;
        titleText = null;
        couponBtn = null;
        actionBtn = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        return inflater.inflate(R.layout.dialog_guide_in_app_activity, container, false);
    }

    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement", "IfStatementWithTooManyBranches"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity().getApplicationContext();
        int displayWidth = AppPreferences.getInstance(context).screenWidth;
        // The minimum width is the screen width less a third, using integer division: for 1080 px,
        // 1080 - 1080/3 = 720.
        view.findViewById(R.id.mainViewRL).setMinimumWidth(displayWidth - (displayWidth / 3));

        // Coupon button
        couponBtn = (TextView) view.findViewById(R.id.addCouponCodeBtn);
        couponBtn.setBackgroundResource(R.drawable._dialog_button_cancel_bkg_light_grey_border_rounded);

        getActivity();
        AppSettings.getInstance(context);
        AppSettings.getCityName(context);

        couponBtn.setOnClickListener(new CouponClickListener(this, context));

        // Buy button
        buyBtn = view.findViewById(R.id.buyBtn);
        buyBtn.setOnClickListener(new BuyClickListener(this));

        // Action button
        actionBtn = (Button) view.findViewById(R.id.previousBtn);
        // The click goes through an AsyncTask whose background step does nothing, so code 41 is
        // delivered later, from onPostExecute on the main thread.
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void guide) {
                        super.onPostExecute(guide);
                        notifyActionAndDismiss(41);
                    }
                };
                task.execute();
            }
        });

        // Title text
        titleText = (TextView) view.findViewById(R.id.titleTV);
        Typeface myTypeface = FontUtils.getTypeface(context);
        titleText.setTypeface(myTypeface);

        // This container is filled later with one flag row per culture tag, once the guide loads.
        subjectIconsContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);

        // restore button
        restoreBtn = (TextView) view.findViewById(R.id.restorePurchasedBtn);
        restoreBtn.setText(getString(R.string.Restore_purchased));
        restoreBtn.setVisibility(View.VISIBLE);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 44 is sent only when requireNetwork returns true; otherwise the dialog
                // stays open.
                if (((BaseMtripActivity) getActivity()).requireNetwork(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                    getActivity();
                    notifyActionAndDismiss(44);
                }
            }
        });
    }

    /**
     * The parent fragment is checked before the activity, so a nested host gets the code even if
     * its activity also implements ActionListener. With neither, the dialog is only dismissed.
     */
    void notifyActionAndDismiss(int purchasing2) {
        {
            if (getParentFragment() instanceof ActionListener) {
                ((ActionListener) getParentFragment()).onAction(purchasing2);
            } else if (getActivity() instanceof ActionListener) {
                ((ActionListener) getActivity()).onAction(purchasing2);
            }
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // The guide is loaded off the main thread, and the views are updated in onPostExecute,
        // which runs on the main thread.
        AsyncTask<Void, Void, Guide> task = new AsyncTask<Void, Void, Guide>(){
            @Override
            protected Guide doInBackground(Void... params) {
                return loadGuide();
            }

            @Override
            protected void onPostExecute(Guide guide) {
                super.onPostExecute(guide);
                // All updates are skipped when the activity is finishing or loading failed,
                // leaving the layout's default texts and visibilities.
                if (isActivityFinishing() || guide == null) return;

                Context context = getActivity().getApplicationContext();
                // This local shadows the final false field, so only the loaded guide drives the
                // state. If purchased, the dialog shows Download and hides coupon and buy;
                // otherwise it shows Free preview with both visible.
                boolean purchased = guide.purchased;
                actionBtn.setText(purchased ? R.string.Download : R.string.Free_preview);
                couponBtn.setVisibility(purchased ? View.GONE : View.VISIBLE);
                buyBtn.setVisibility(purchased ? View.GONE : View.VISIBLE);
                titleText.setText(guide.getTitle());

                final ArrayList<String> cultureTags = guide.getCultureTags();
                // Flags appear only with two or more tags; with zero or one, the option background
                // is hidden instead.
                if (cultureTags.size() > 1) {
                    LayoutInflater inflater = (LayoutInflater) GuideInAppDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // 5 dp is converted to pixels for the current density and used as the margin
                    // on every side of each flag row.
                    int padding_in_px = AppUtils.dpToPx(5, getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(padding_in_px, padding_in_px, padding_in_px, padding_in_px);

                    for (String ct : cultureTags) {
                        View sub_view = inflater.inflate(R.layout.guide_in_app_items_details_flag_row, null, false);
                        View photoIV = sub_view.findViewById(R.id.photoIV);
                        // The drawable is looked up by name as the tag plus "_flag"; for example,
                        // tag "xx" gives "xx_flag".
                        photoIV.setBackgroundResource(GuideUtils.getDrawableId(ct + "_flag", context));
                        subjectIconsContainer.addView(sub_view, params);
                    }
                } else {
                    getView().findViewById(R.id.optionDisplayBackground).setVisibility(View.GONE);
                }
            }

            // Any exception while reading the city or loading is swallowed and returned as null,
            // which onPostExecute treats as nothing to show.
            private Guide loadGuide() {
                try {
                    Context context = getActivity().getApplicationContext();
                    AppSettings.getInstance(context);
                    String cityName = AppSettings.getCityName(context);
                    // The guide is looked up by the stored city name, with guide and city caches
                    // built from the fragment's database helper.
                    Guide guide = GuideLoader.load(cityName, GuideCache.fromDb(getDbHelper()), context, CityCache.fromDb(getDbHelper()));
                    return guide;
                } catch (Exception e) {
                    return null;
                }
            }
        };
        task.execute();
    }

    /**
     * Location plays no part here: results are ignored and isLocationEnabled reports false.
     */
    @Override
    public final void onLocationReceived(int request, int result, Location location) {
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

    /**
     * Receives the code of the pressed button: 40 for coupon, 41 for the action button, 43 for buy
     * and 44 for restore.
     */
    public interface ActionListener {
        void onAction(int code);
    }
}
