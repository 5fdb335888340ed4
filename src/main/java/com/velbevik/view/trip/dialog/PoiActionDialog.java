/*
 * Action sheet for one visit in a trip. It shows the place's name and a visited label, with rows
 * for more info, visited toggling, rating, directions and deletion. The arguments set in show are
 * read back in onCreateView into package fields that the separate click listener classes use. A
 * background task loads the name, visited state and the deletable and navigable flags into a
 * six-slot array. onPostExecute then fills the labels and either wires or greys out the direction
 * and delete rows. Listener calls go to the parent fragment when it implements PoiActionListener,
 * otherwise to the activity.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

public class PoiActionDialog extends ResultDialogFragment {

    /**
     * Package-private so the click listener classes can read these. They are filled from the
     * arguments in onCreateView and are -1 when a key is missing.
     */
    int subject;
    int position;

    int visitId;
    String source;

    public static PoiActionDialog show(FragmentManager fm, int subject, int visitId, String sourceName, int currentPOsition) {
        removeFragmentByTag(fm, "loading");
        PoiActionDialog f = new PoiActionDialog();
        // No title bar; theme 0 keeps the default dialog theme.
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle b = new Bundle();
        b.putInt("KY_CURRENT_SUBJECT", subject);
        b.putInt("KY_ID_VISIT", visitId);
        b.putInt("CURRENT_POSITION_POI", currentPOsition);
        b.putString("KY_KEY_SOURCE", sourceName);
        f.setArguments(b);
        f.show(fm, PoiActionDialog.class.toString());
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.trip_activity_poi_dialog, container);
        final Bundle b = getArguments();
        subject = b.getInt("KY_CURRENT_SUBJECT", -1);
        position = b.getInt("CURRENT_POSITION_POI", -1);
        visitId = b.getInt("KY_ID_VISIT", -1);
        source = b.getString("KY_KEY_SOURCE");
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                return loadPoiData();
            }


            @Override
            protected void onPostExecute(final Object[] result) {
                // A null result means loading threw. The rows then keep their layout defaults and
                // have no direction or delete handlers.
                if (result == null) return;
                try {
                    // Only the exact six-slot shape built by loadPoiData is accepted: name,
                    // visited label, a null slot, deletable, navigable and visibility.
                    if (result.length != 6) {
                        return;
                    }

                    // Stops before touching any views when the host activity is finishing.
                    if (isActivityFinishing()) return;

                    TextView nameTV = view.findViewById(R.id.poiNameTV);
                    nameTV.setText(result[0].toString());

                    TextView visitedLabelTV = view.findViewById(R.id.visitedPoiTV);
                    visitedLabelTV.setText(result[1].toString());

                    // Light grey marks rows whose action is unavailable.
                    int color = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGLightGreyColor);

                    // A null or true navigable flag wires the direction row. A false flag greys
                    // its icon and label instead.
                    if (result[4] == null || Boolean.valueOf(result[4].toString())) {
                        View directionRow = view.findViewById(R.id.directionRow);
                        directionRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While data is downloading, a tap only shows a toast and leaves
                                // the dialog open.
                                if (AppPreferences.getInstance(getActivity().getApplicationContext()).getBooleanSecure("IS_DOWNLOADING_DATA")) {
                                    GuideUtils.showLongToastRes(getActivity(), R.string.Downloading_data);
                                    return;
                                }
                                dismiss();
                                if (getParentFragment() instanceof PoiActionListener) {
                                    ((PoiActionListener) getParentFragment()).onDeleteRequested(visitId);
                                } else if (getActivity() instanceof PoiActionListener) {
                                    ((PoiActionListener) getActivity()).onDeleteRequested(visitId);
                                }
                            }
                        });
                    } else {
                        TextView directionTV = view.findViewById(R.id.iconDirection);
                        directionTV.setTextColor(color);

                        TextView directionLabelTV = view.findViewById(R.id.iconDirectionTV);
                        directionLabelTV.setTextColor(color);
                    }

                    // A false visibility flag hides the delete controls; otherwise a true or null
                    // deletable flag makes the row tappable.
                    if (result[5] != null && !Boolean.valueOf(result[5].toString())) {
                        view.findViewById(R.id.iconDeleteIV).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.iconDeleteTxt).setVisibility(View.INVISIBLE);
                    } else if (result[3] == null || Boolean.valueOf(result[3].toString())) {
                        View deleteRow = view.findViewById(R.id.deleteRow);
                        deleteRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The visit id is passed as the confirm dialog's string payload,
                                // and this dialog closes right after opening it.
                                BaseDialogFragment.showDeleteConfirmDialog(
                                        getFragmentManager(),
                                        getString(R.string.OK),
                                        getString(R.string.NO),
                                        getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__),
                                        ""
                                                + visitId);
                                dismiss();
                            }
                        });
                    } else {
                        TextView deleteIV = view.findViewById(R.id.iconDeleteIV);
                        deleteIV.setTextColor(color);

                        TextView deleteTxt = view.findViewById(R.id.iconDeleteTxt);
                        deleteTxt.setTextColor(color);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            // Runs on the background thread. Any database error is logged and returned as null.
            private Object[] loadPoiData() {
                try {
                    final DatabaseManager dbHlp = getDbHelper();
                    String name = Poi.getPoiName(visitId, dbHlp);
                    boolean visited = dbHlp.isVisited(visitId);
                    boolean deletable = Itinerary.getCurrent(dbHlp).deletable;
                    boolean navigate = Poi.getPoi(visitId, getDbHelper()).isNavigable();
                    boolean visibility = true;
                    // Slot 2 is always null and visibility is always true here. The visited label
                    // is one of two fixed strings.
                    return new Object[]{name, visited ? "K" : "|", null, deletable, navigate, visibility};
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
        }
                .execute();
        // These three rows are wired at once, before the background load finishes.
        view.findViewById(R.id.moreInfoRow).setOnClickListener(new MoreInfoClickListener(this));

        view.findViewById(R.id.visitedRow).setOnClickListener(new VisitedClickListener(this));

        view.findViewById(R.id.rateItRow).setOnClickListener(new RateClickListener(this));
        return view;
    }

    /**
     * Implemented by the parent fragment or the host activity to receive this dialog's actions,
     * each keyed by visit id.
     */
    public interface PoiActionListener {
        void onRateItRequested(int visitId);

        void onMoreInfoRequested(int visitId, int subject, int currentPosition);

        void onDeleteRequested(int visitId);

        void onVisitedToggled(int visitId);
    }
}
