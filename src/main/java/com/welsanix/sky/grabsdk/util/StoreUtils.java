package com.welsanix.sky.grabsdk.util;

import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.GrabMapInterface;
import com.welsanix.sky.grabsdk.StringHelpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains utility methods for store data.
 */
public class StoreUtils
{

	/**
	 * A null store or a missing "bStoreIsCurrentlyOpen" flag counts as closed.
	 */
	public static boolean isClosed(JSONObject jsonData)
	{
		if (jsonData == null)
		{
			return true;
		}
		return (!jsonData.optBoolean("bStoreIsCurrentlyOpen", false));
	}


	public static boolean inStoreOperationTimeWindow(JSONObject jsonData)
	{

		// optString returns "" for missing keys, which the check below treats as not in the
		// window.
		String startTimeToday = jsonData.optString("localStartTimeToday");
		String endTimeToday = jsonData.optString("localEndTimeToday");
		String serverTimeGMT = jsonData.optString("serverTimeGMT");
		String GMTOffset = jsonData.optString("GMTOffset");

		if (StringHelpers.isNullOrEmpty(startTimeToday) || StringHelpers.isNullOrEmpty(endTimeToday) || StringHelpers.isNullOrEmpty(serverTimeGMT) || StringHelpers.isNullOrEmpty(GMTOffset))
		{
			return false;
		}

		try
		{
			// Normalize the offset to the RFC 822 form (e.g. "+0500") expected by "Z"
			if ((!GMTOffset.startsWith("-") && !GMTOffset.startsWith("+")) && (GMTOffset.length() <= 2))
			{
				GMTOffset = GMTOffset + "00";
			}
			else if ((GMTOffset.startsWith("-") || GMTOffset.startsWith("+")) && (GMTOffset.length() <= 3))
			{
				GMTOffset = GMTOffset + "00";
			}

			if ((!GMTOffset.startsWith("-") && !GMTOffset.startsWith("+")) && (GMTOffset.length() == 3))
			{
				GMTOffset = "0".concat(GMTOffset);
			}
			else if ((GMTOffset.startsWith("-") || GMTOffset.startsWith("+")) && (GMTOffset.length() == 4))
			{
				GMTOffset = GMTOffset.substring(0, 1) + "0" + GMTOffset.substring(1, 4);
			}


			// Only time of day and offset are parsed, so all three values fall on the same default
			// day. Comparing them compares times of day in the store's local time. If the end time is
			// earlier in the day than the start, the check below returns false.
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a Z", Locale.US);
			Date actualStartTime = sdf.parse(startTimeToday + " " + "+0000");
			Date actualEndTime = sdf.parse(endTimeToday + " " + "+0000");
			long offsetMillis = actualStartTime.getTime() - sdf.parse(startTimeToday + " " + GMTOffset).getTime();
			long dayMillis = 24L * 60 * 60 * 1000;
			// The server time is taken as already in GMT, so it gets a zero offset and is then
			// shifted by the store offset into the store's local time of day.
			Date serverTime = new Date(((sdf.parse(serverTimeGMT + " " + "+0000").getTime() + offsetMillis) % dayMillis + dayMillis) % dayMillis);


			// Both ends of the window are inclusive.
			if (actualStartTime.before(serverTime) || actualStartTime.equals(serverTime))
				if (serverTime.before(actualEndTime) || serverTime.equals(actualEndTime))
				{
					return true;
				}
		}
		catch (ParseException e)
		{
			// Unparsable times are logged and give false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * gets the store poi
	 *
	 * @param jsonData store data
	 */
	public static String getStorePOI(JSONObject jsonData)
	{
		String storePoi = "";

		// With LOCUS_LABS the top-level "poiID" is used. Otherwise the first "poiIDs" entry whose
		// provider is "POINTR" (any case) is used. The result is "" when nothing matches.
		if (Grab.getMapManager().getMapProvider() == GrabMapInterface.GrabMenuProvider.LOCUS_LABS)
		{
			storePoi = jsonData.optString("poiID", "");
		}
		else if (jsonData.optJSONArray("poiIDs") != null && jsonData.optJSONArray("poiIDs").length() > 0)
		{

			JSONArray jsonPoiIDs = jsonData.optJSONArray("poiIDs");

			for (int i = 0; i < jsonPoiIDs.length(); i++)
			{

				JSONObject juPoi = jsonPoiIDs.optJSONObject(i);
				if (juPoi != null && juPoi.optString("provider").equalsIgnoreCase("POINTR"))
				{
					storePoi = juPoi.optString("poiID",
							"");
					break;
				}
			}
		}

		return storePoi;
	}

}
