/*
 * Builds a shareable title and an HTML-formatted description of the main trip from the local
 * database. A single query concatenates the destination names of the trip with zismain=1 and
 * fetches its JSON and start and end dates. The text then gets date wording, an optional public
 * link, and the sender group's name and website. Any exception is logged, and whatever was built
 * so far is returned.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class TripSummary {

	public String title;
	public String description;

	public static TripSummary load(DatabaseManager databaseHelper) {

		TripSummary tripSummary = new TripSummary();

		try {

			// Starting empty keeps the += appends from producing "null". title stays null unless a
			// non-empty city list is read.
			tripSummary.description = "";

			Context context = databaseHelper.context;
			Cursor cursor = databaseHelper.query("SELECT group_concat(ZDESTINATIONS.zguidename,',') " +
					",ZVOYAGE.zjson,ZVOYAGE.ZSTARTDATE,ZVOYAGE.ZENDDATE " +
					" FROM ZDESTINATIONS " +
					" LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip " +
					" WHERE zvoyage.zismain=1 " +
					" order by  zguidename desc",
					null);

			// Every returned row is processed, and the link and group parts are appended even when
			// the city list is empty.
			while (cursor != null && cursor.moveToNext()) {
				String cities = cursor.getString(0);
				if (!StringUtils.isEmpty(cities)) {
					tripSummary.title = context.getString(R.string.My_trip_to_STRING, cities);
					context.getString(R.string.My_trip_to_STRING);
					long startDate = cursor.getLong(2);
					long endDate = cursor.getLong(3);
					// Dates of 1 or less count as unset. Equal start and end dates, or a start
					// date alone, use the single-date wording, and no usable start date gives the
					// undated sentence.
					if (startDate > 1 && endDate > 1) {
						java.text.DateFormat bigDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
						if (startDate == endDate) {
							tripSummary.description += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, cities, bigDateFormat.format(new Date(StringUtils.toMillis(startDate))));
						} else {

							tripSummary.description += context.getString(R.string.I_ll_be_visiting__1_STRING_from__2_STRING_to__3_STRING, cities, bigDateFormat.format(new Date(StringUtils.toMillis(startDate))), bigDateFormat.format(new Date(StringUtils.toMillis(endDate))));
						}

					} else if (startDate > 1) {
						java.text.DateFormat bigDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
						tripSummary.description += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, cities, bigDateFormat.format(new Date(StringUtils.toMillis(startDate))));
					} else {
						tripSummary.description += context.getString(R.string.I_ll_be_visiting_STRING, cities);
					}
				}

				// Column 1 holds JSON. A non-empty trimmed public_url adds a bold line with a link
				// after two line breaks.
				String sharedTripJson = cursor.getString(1);
				if (!StringUtils.isEmpty(sharedTripJson)) {
					JSONObject sharedTrip = new JSONObject(sharedTripJson);
					String publicUrl = StringUtils.trim(sharedTrip.optString("public_url"));
					if (!StringUtils.isEmpty(publicUrl)) {
						tripSummary.description += "<br><br>" + OpeningHoursFormatter.bold(context.getString(R.string.Check_out_my_trip_details_at_tow_points__STRING, OpeningHoursFormatter.plainLink(publicUrl)));
					}
				}

				tripSummary.description += "<br><br>";
                // A group name adds a "Sent via" line ending in <br>, and a group website adds a
                // link.
                GroupInfo groupInfo = GroupInfo.loadCurrent(databaseHelper);
				if (groupInfo!=null) {
					if (!StringUtils.isEmpty(groupInfo.name)) {
						tripSummary.description += context.getString(R.string.Sent_via_STRING, groupInfo.name) + "<br>";
					}
					if (!StringUtils.isEmpty(groupInfo.website)) {
						tripSummary.description += OpeningHoursFormatter.plainLink(groupInfo.website);
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(ex,false);
		}

		return tripSummary;
	}
}
