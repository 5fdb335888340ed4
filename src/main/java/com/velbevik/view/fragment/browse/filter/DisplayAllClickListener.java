/*
 * Flips every tag of the current subject to one shared selection state in the ztag table, then
 * reloads the tag list and tells the browse listener. It reads the subject id, pass-tour flag and
 * listener from the owning TagSelectFragment at click time, so the fragment must be attached to an
 * activity when the click arrives; with no listener the click does nothing.
 */
package com.velbevik.view.fragment.browse.filter;

import android.content.ContentValues;
import android.view.View;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.TagQueries;
import com.velbevik.tools.AppUtils;

final class DisplayAllClickListener implements View.OnClickListener {
    private final TagSelectFragment fragment;

    public DisplayAllClickListener(TagSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override public final void onClick(View v) {
        final BrowseFragment.BrowseListener listener = fragment.getListener();
        if (listener != null) {
            final int subjectId = fragment.subjectId;
            final boolean isPassTour = fragment.passTour;

            DatabaseManager db = DatabaseManager.getDatabase(fragment.getActivity().getApplicationContext());
            try {
                ContentValues values = new ContentValues();
                // deselect everything when all tags are selected, otherwise select everything
                final boolean selectAll = !TagQueries.areAllTagsSelected(subjectId, isPassTour, db);
                // Worked case: if every tag is already selected, selectAll is false and selected
                // is 0, so the update clears them; if even one is unselected, selected is 1 and
                // all become selected.
                final int selected = selectAll ? 1 : 0;
                values.put("ZISSELECTED", selected);
                // The subquery lists the tag ids of active, non-hidden pois of this subject in
                // selected guides, using the same joins as the fragment's loader, and "ZISSELECTED
                // != selected" limits the update to rows whose state actually changes.
                db.update("ztag",
                        "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip       LEFT JOIN       zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip AND                                MODELTAGTO.zmodeltype = 'poi'       LEFT JOIN       zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE = zpoi.zidshare AND                                       MODELTAGTOIDSHARE.zmodeltype = 'poi'       LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                        (ZTAGCONFITEM.ztag = MODELTAGTO.ztag OR                         ZTAGCONFITEM.ztag = MODELTAGTOIDSHARE.ztag)        LEFT JOIN       ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip OR                      MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip         WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED != "
                                + selected
                                + "     AND  ZTAGCONFITEM.ztag > 0 AND        TAGTO.zidmtrip > 0 AND        zsubject.zidmtrip = "
                                + subjectId
                                + " AND        zpoi.zsubject = zsubject.zidmtrip AND        ZPOI.ZISACTIVE = 1 AND        ifnull(zpoi.ZHIDDEN, 0) != 1 AND        (MODELTAGTO.ztag > 0 OR         MODELTAGTOIDSHARE.ztag)  GROUP BY CASE WHEN MODELTAGTO.ztag > 0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END)",
                        values);
            } catch (Exception e) { AppUtils.handleException(e, false); }

            // Runs even when the update threw, because that exception is handled and swallowed
            // above; restarting loader 0 re-reads the tags so the list shows their new states.
            fragment.getLoaderManager().restartLoader(0, null, fragment);
            listener.onTagsChanged();
        }
    }
}
