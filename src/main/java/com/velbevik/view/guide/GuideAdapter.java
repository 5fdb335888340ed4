/*
 * Binds a cursor of guide subjects to RecyclerView rows. Column indexes are looked up once per
 * cursor, in the constructor and again on every swapCursor, and bindView reads them. The optional
 * columns fall back to defaults when their index is -1. Each ItemHolder copies its row's values at
 * bind time, and its click handler sends those values to the Callback, so a tap never reads the
 * cursor.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.list.CursorRecyclerAdapter;

/**
 * The menu of the guide home, filled from ActivityDateHelper.query: one row per active subject,
 * in the subject's colour. A tap on a row runs the subject's action (GuideLinkHandler.dispatchAction
 * reads the subject type as the action); the geofence mark, shown on subjects with geofencing,
 * switches the geofence alerts.
 */
final class GuideAdapter extends CursorRecyclerAdapter<GuideAdapter.ItemHolder> {

    /** What a row asks of the guide screen. */
    interface Callback {
        /**
         * @param uid the subject id
         * @param keyword the subject name, shown as the title of what opens
         * @param where the subject type: the action to run
         * @param atId the id the action opens: the subject's ancillary item, else the subject
         */
        void onActionSelected(int uid, String keyword, String where, int atId);

        /**
         * The adapter only reports the tap; switching the alerts is up to the callback.
         */
        void onGeofenceClicked();
    }

    private final Callback callback;
    private final LayoutInflater inflater;
    /**
     * Background used when a subject has no colour or the colour column is missing.
     */
    private final int defaultColor;

    /**
     * -1 marks a column that the current cursor lacks, or that there is no cursor yet.
     */
    private int idColumn = -1;
    private int nameColumn = -1;
    private int typeColumn = -1;
    private int colorColumn = -1;
    private int geofenceColumn = -1;
    private int targetColumn = -1;

    GuideAdapter(Cursor cursor, Callback callback, Context context) {
        super(cursor);
        this.callback = callback;
        this.inflater = LayoutInflater.from(context);
        this.defaultColor = AppUtils.getColorRes(context, R.color.TGUltraLightGreyColor);
        // A null cursor leaves every index at -1 until swapCursor gets a real one.
        bindColumns(cursor);
    }

    private void bindColumns(Cursor cursor) {
        if (cursor == null) return;
        idColumn = cursor.getColumnIndex("ZIDMTRIP");
        nameColumn = cursor.getColumnIndex("ZSUBJECT_TRANSLATION");
        typeColumn = cursor.getColumnIndex("ZTYPE");
        colorColumn = cursor.getColumnIndex("ZA_MAINCOLOR");
        geofenceColumn = cursor.getColumnIndex("ZAGEOFENCEACTIVE");
        targetColumn = cursor.getColumnIndex("ZANCILLARY");
    }

    @Override public Cursor swapCursor(Cursor newCursor) {
        // The indexes are updated before the cursor goes to the superclass, so they already match
        // the new cursor when its rows are bound.
        bindColumns(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.guide_menu_item_row, parent, false));
    }

    @Override public void bindView(ItemHolder holder, Cursor cursor, int position) {
        // The id and name columns are read without a -1 check, so every cursor given to this
        // adapter must have them.
        holder.subjectId = cursor.getInt(idColumn);
        holder.name = cursor.getString(nameColumn);
        holder.action = typeColumn < 0 ? null : cursor.getString(typeColumn);
        // A missing column or a null ancillary falls back to the subject itself. For example,
        // ZIDMTRIP 12 with a null ZANCILLARY targets 12, while ZANCILLARY 30 targets 30.
        holder.targetId = targetColumn < 0 || cursor.isNull(targetColumn) ? holder.subjectId : cursor.getInt(targetColumn);

        holder.titleView.setText(holder.name);
        final String color = colorColumn < 0 ? null : cursor.getString(colorColumn);
        // A blank or missing colour uses the default grey; any other value goes to
        // AppUtils.parseColor.
        holder.itemView.setBackgroundColor(StringUtils.isBlank(color) ? defaultColor : AppUtils.parseColor(color));
        // Only the exact value 1 shows the mark. The visibility is set on every bind, because
        // holders are reused for other rows.
        final boolean geofence = geofenceColumn >= 0 && cursor.getInt(geofenceColumn) == 1;
        holder.geofenceView.setVisibility(geofence ? View.VISIBLE : View.GONE);
    }

    /** Keeps the values read at bind time, so a tap acts on the row that is shown. */
    final class ItemHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final View geofenceView;
        int subjectId;
        int targetId;
        String name;
        String action;

        ItemHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.titleTV);
            geofenceView = view.findViewById(R.id.geofenceBtn);
            // A single listener serves the row and the geofence mark, and onClick tells them apart
            // by which view was tapped.
            view.setOnClickListener(this);
            geofenceView.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            // Without a callback, taps are ignored.
            if (callback == null) return;
            if (v == geofenceView) {
                callback.onGeofenceClicked();
            } else {
                callback.onActionSelected(subjectId, name, action, targetId);
            }
        }
    }
}
