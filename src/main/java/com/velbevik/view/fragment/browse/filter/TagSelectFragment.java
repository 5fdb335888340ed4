/*
 * Shows a dialog listing the tags of one subject's pois with their selection state, and lets the
 * user toggle each tag, writing the change straight to the ztag table. newInstance packs the
 * subject id and pass-tour flag into the arguments, onCreate reads the flag back, and
 * onCreateLoader hands both to a TagLoader that queries the tags off the main thread. After every
 * write the fragment restarts loader 0 so the list re-reads the database, then notifies the browse
 * listener.
 */
package com.velbevik.view.fragment.browse.filter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.SqlUtils;
import com.velbevik.model.TagQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.ArrayList;

public class TagSelectFragment extends BrowseFragment {
    /**
     * Read from the arguments in onCreate and copied into each new TagLoader; false selects the
     * raw subject query in loadTags.
     */
    boolean passTour;
    public static TagSelectFragment newInstance(FragmentManager fm, int subjectId, boolean isPassTour, int idmTripTag) {
        // The class-name string serves as the fragment tag both for this removal and for show
        // below, keeping the two in step.
        ResultDialogFragment.removeFragmentByTag(fm, TagSelectFragment.class.toString());

        TagSelectFragment fragment = new TagSelectFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        args.putBoolean("is_pass_tour", isPassTour);
        args.putInt("tag_id_mtrip", idmTripTag);
        fragment.setArguments(args);
        fragment.show(fm, TagSelectFragment.class.toString());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passTour = getArguments().getBoolean("is_pass_tour");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain R.id.displayAllBtn; its listener sets all tags at once, while
        // onItemClick toggles one.
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BrowseListener listener = getListener();

        TagItem item = adapter.getItem(position);
        if (item != null) {
            // Inverts the state the row was loaded with, e.g. a row shown as selected writes
            // ZISSELECTED 0 for its zidmtrip.
            final boolean selected = !item.selected;

            DatabaseManager db = DatabaseManager.getDatabase(getActivity().getApplicationContext());
            try {
                ContentValues values = new ContentValues();
                values.put("ZISSELECTED", selected ? 1 : 0);
                db.update("ztag", "zidmtrip=" + String.valueOf(item.id), values);
            } catch (Exception e) { AppUtils.handleException(e, false); }

            getLoaderManager().restartLoader(0, null, this);
        }

        // Notified even when the tapped position had no item, and after a failed update, since the
        // write's exception is caught above.
        if (listener != null) {
            listener.onTagsChanged();
        }
    }

    @Override
    public Loader<ArrayList<TagItem>> onCreateLoader(int id, Bundle args) {
        // Each restart builds a fresh loader, so it takes the current passTour and subjectId; the
        // id and args parameters are not used.
        return new TagLoader(passTour, subjectId, getContext());

    }

    /**
     * Loads the tag rows for one subject; both inputs are fixed at construction.
     */
    final static class TagLoader extends AsyncTaskLoader<ArrayList<TagItem>> {
        private final boolean isPassTour;
        private final int subjectId;

        public TagLoader(boolean isPassTour, int subjectId, Context context) {
            super(context);
            this.isPassTour = isPassTour;
            this.subjectId = subjectId;
        }


        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Forces a new query on every start instead of delivering a cached result, so
            // reopening the dialog always re-reads the selection states.
            forceLoad();
        }

        @Override
        public final ArrayList<TagItem> loadInBackground() {
            return loadTags();
        }

        /**
         * Always returns a list, never null: on any exception it is passed to AppUtils and the
         * rows read so far are returned, possibly none.
         */
        private ArrayList<TagItem> loadTags() {

            ArrayList<TagItem> tags = new ArrayList<>();

            Cursor cursor = null;
            try {
                DatabaseManager db = DatabaseManager.getDatabase(getContext());
                // Both branches must yield columns in the order name, id, selected flag, because
                // the loop reads them by positions 0, 1 and 2. The raw query takes the id-share
                // translation, then the direct translation, then the tag's own name, keeps one row
                // per tag through GROUP BY, and sorts names case-insensitively.
                if (isPassTour) cursor = TagQueries.getPassTourTags(subjectId, db);
                else {
                    // translated name, id and selection state of the tags of the subject's active pois
                    cursor = db.rawQuery(" SELECT "
                            + SqlUtils.ifNull("TAGTRANSLATIONIDSHARE.zname", "(" + SqlUtils.ifNull("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                            + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                            + DatabaseManager.tagTranslationJoin("MODELTAGTO.ztag") + DatabaseManager.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag")
                            + " WHERE zguide.zisselected=1  and ZTAGCONFITEM.ztag >0    and TAGTO.zidmtrip>0  AND zsubject.zidmtrip="
                            + subjectId
                            + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                            (String[]) null);
                }

                // A null cursor ends the loop at once, leaving the list empty.
                while (cursor != null && cursor.moveToNext()) {
                    TagItem item = new TagItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2) == 1);
                    // Skips an item equal, by TagItem's equals, to one already added.
                    if (!tags.contains(item)) {
                        tags.add(item);
                    }
                }

            } catch (Exception e) {
                AppUtils.handleException(e, false);
            } finally {
                // Closes the cursor on success and failure alike.
                AppUtils.closeCursor(cursor);
            }
            return tags;
        }
    }
}
