/*
 * Offers the guides packed into one "_#_"-separated key as a list, and opens the one picked. show
 * stores the target path, voyage, day, button id and flight key in the arguments. onCreateDialog
 * splits the path into keys and turns each key into a readable label. A tap then calls
 * GuideVoyageActivity.openGuideVoyage with the raw key. The destination id and category are read
 * from preferences and settings at tap time rather than passed in.
 */
package com.velbevik.view.fragment.travel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.travel.GuideVoyageActivity;

/**
 * An organized trip's day whose map or guide key names several guides ("key1_#_key2..."): the
 * user picks one, and it opens like a single guide would.
 */
public class OrganizedTripDialog extends DialogFragment {

    /**
     * Bundle keys shared by show and onCreateDialog; changing one needs both sides to agree.
     */
    private static final String ARG_PATH = "target_path";
    private static final String ARG_VOYAGE = "voy_id";
    private static final String ARG_DAY = "day_index";
    private static final String ARG_BUTTON = "btn_id";
    private static final String ARG_FLIGHT_KEY = "flight_key";

    public static OrganizedTripDialog show(FragmentManager fm, String targetPath, int voyId, int dayIndex, int btnId, String flightKey) {
        OrganizedTripDialog dialog = new OrganizedTripDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, targetPath);
        args.putInt(ARG_VOYAGE, voyId);
        args.putInt(ARG_DAY, dayIndex);
        args.putInt(ARG_BUTTON, btnId);
        args.putString(ARG_FLIGHT_KEY, flightKey);
        dialog.setArguments(args);
        // Shown under the class name as a fixed tag, and no earlier instance is removed first.
        dialog.show(fm, OrganizedTripDialog.class.getName());
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // A null path becomes "", and splitting that gives one empty key, so the list then holds a
        // single blank row. Example: "old_town_#_river" gives the keys "old_town" and "river".
        final String[] keys = StringUtils.nullToEmpty(args.getString(ARG_PATH)).split("_#_");
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Underscores become spaces and the result is trimmed before StringUtils.capitalize,
            // so "old_town" is shown from "old town". keys keeps the raw form for the callback.
            labels[i] = StringUtils.capitalize(keys[i].replace('_', ' ').trim());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.organized_trip_choose_guide)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the host is any other activity the tap does nothing beyond closing
                        // the list, which an AlertDialog item tap does by default.
                        if (!(getActivity() instanceof GuideVoyageActivity)) {
                            return;
                        }
                        GuideVoyageActivity activity = (GuideVoyageActivity) getActivity();
                        // The tapped row stored its destination as the category and as
                        // "dest_voy_id" before this dialog was shown.
                        int destId = AppPreferences.getInstance(activity.getApplicationContext()).getInt("dest_voy_id", -1);
                        // The raw key for the tapped index is passed, not its label; which indexes
                        // keys and labels alike.
                        activity.openGuideVoyage(args.getInt(ARG_BUTTON), keys[which], true, destId, args.getInt(ARG_VOYAGE),
                                args.getInt(ARG_DAY), AppSettings.getCategoryId(activity.getApplicationContext()), args.getString(ARG_FLIGHT_KEY));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
