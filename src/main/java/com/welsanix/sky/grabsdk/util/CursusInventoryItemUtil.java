/*
 * Checks an inventory item's daily availability window against the current time in the store's
 * time zone, and summarizes the widest window over several items. Times are turned into
 * CursusItemTimeWrapper hour/minute pairs: item times are parsed from strings holding a
 * millisecond count after "(" and read in UTC, and the current time comes from a zone chosen by
 * the store's "GMTOffset". Comparisons use only hour and minute.
 */
package com.welsanix.sky.grabsdk.util;

import com.welsanix.sky.grabsdk.CursusInventoryItem;
import com.welsanix.sky.grabsdk.StringHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CursusInventoryItemUtil {
	private static final String TAG = "CursusInventoryItemUtil";

	/**
	 * Returns true when start ≤ now ≤ end, both ends inclusive; because only hour and minute are
	 * compared, a window such as 22:00–02:00 matches no time. Unparsable item times or an offset
	 * with no known zone return true.
	 */
	public static boolean inAvailableTimeWindow(CursusInventoryItem item, JSONObject storeInfo) {

		try {
			CursusItemTimeWrapper startTime = new CursusItemTimeWrapper(item.startTimeLocal);
			CursusItemTimeWrapper endTime = new CursusItemTimeWrapper(item.endTimeLocal);
            CursusItemTimeWrapper currentTime = new CursusItemTimeWrapper(getOffsetFromStore(storeInfo, 0));
			
			return (currentTime.greaterOrEqualThan(startTime) && endTime.greaterOrEqualThan(currentTime));
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * A null list returns "", but a list with no parsable items returns the starting values "11:59
	 * PM - 00:00 AM". Items whose times fail to parse are skipped.
	 */
	public static String minMaxTimeWindows(List<CursusInventoryItem> items, JSONObject storeInfo) {
		if (items == null) return "";
		
		CursusItemTimeWrapper minStartTime = new CursusItemTimeWrapper(23, 59);
		CursusItemTimeWrapper maxCloseTime = new CursusItemTimeWrapper(0, 0);
		
		for (CursusInventoryItem item : items) {
			CursusItemTimeWrapper startTime;
			CursusItemTimeWrapper endTime;
			try {
				startTime = new CursusItemTimeWrapper(item.startTimeLocal);
				endTime = new CursusItemTimeWrapper(item.endTimeLocal);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}
			
			// Takes the earliest start and latest end across items; on ties the later item's
			// wrapper replaces the earlier one.
			if (minStartTime.greaterOrEqualThan(startTime)) minStartTime = startTime;
			if (endTime.greaterOrEqualThan(maxCloseTime)) maxCloseTime = endTime;
		}
		
		return String.format("%1$s - %2$s", minStartTime.toString(), maxCloseTime.toString());
	}

	/**
	 * A missing key gives "" from optString, and any non-integer such as "5.5" fails parseInt, so
	 * both yield defaultValue; "-5" yields -5.
	 */
	private static int getOffsetFromStore(JSONObject storeInfo, int defaultValue) {
		String stringValue;

        if (storeInfo == null) {
			stringValue = String.valueOf(defaultValue);
		} else {
			stringValue = storeInfo.optString("GMTOffset");
		}

		int intValue;
		try {
			intValue = Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			intValue = defaultValue;
		}
		return intValue;
	}

	static class CursusItemTimeWrapper {
		public int Hour;
		public int Minute;
		
		/**
		 * For "x(3600000+0000)" parseSeconds yields 3600000, read as milliseconds, and in UTC that
		 * is 01:00, so Hour 1 and Minute 0. A result of 0, from empty input, no "(", or a literal
		 * zero, throws NumberFormatException.
		 */
		public CursusItemTimeWrapper(String stringFormatDate) throws NumberFormatException {
			// parse time

            if (parseSeconds(stringFormatDate) == 0) throw new NumberFormatException("dateString is empty");

            Date curDateTime = new Date(parseSeconds(stringFormatDate));

            try {
                // read the components in UTC to keep the stored values
                Hour = dateComponentValue(curDateTime, "H", "UTC");
                Minute = dateComponentValue(curDateTime, "mm", "UTC");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw e;
            }
		}

		public CursusItemTimeWrapper(int hour, int minute) {
			this.Hour = hour;
			this.Minute = minute;
		}

        /**
         * The offset in hours becomes milliseconds (−5 → −18000000), and the first zone ID with
         * that raw offset gives the current hour and minute; no matching ID throws
         * IllegalStateException.
         */
        public CursusItemTimeWrapper(int timezoneOffset) throws IllegalStateException, NumberFormatException {
            String[] availableIds = TimeZone.getAvailableIDs(timezoneOffset * 60 * 60 * 1000);
            if (availableIds.length == 0) throw new IllegalStateException();

            Date curDateTime = new Date();

            try {
                Hour = dateComponentValue(curDateTime, "H", availableIds[0]);
                Minute = dateComponentValue(curDateTime, "mm", availableIds[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw e;
            }
        }

        public boolean greaterOrEqualThan(CursusItemTimeWrapper rightTime) {
            // Compares hour first, then minute; equal times count as greater or equal, so 09:30 vs
            // 09:30 is true.
            return (Hour > rightTime.Hour || (Hour == rightTime.Hour && Minute >= rightTime.Minute));
        }

        @Override
        public String toString() {
            String periodOfTheDay = (Hour >= 12) ? "PM" : "AM"; // AM or PM
            // Hours 12 and above drop by 12, so Hour 14, Minute 5 prints "02:05 PM".
            int hours = (Hour >= 12) ? (Hour - 12) : Hour;
            return String.format("%1$02d:%2$02d %3$s", hours, Minute, periodOfTheDay);
        }

        private long parseSeconds(String dateString) {
            if (StringHelpers.isNullOrEmpty(dateString)) return 0;
            if (dateString.split("\\(").length <= 1) return 0;

            // The text after the first "(" is split at "+", and the part before it must be all
            // digits; without a "+", the trailing ")" stays and Long.parseLong throws
            // NumberFormatException.
            String timeString = dateString.split("\\(")[1];
            if (timeString.split("\\+").length <= 0) return 0;

            return Long.parseLong(timeString.split("\\+")[0]);
        }

        private int dateComponentValue(Date date, String format, String timezoneId) throws NumberFormatException {
            int retVal = 0;

            try {
                // "H" gives the 0–23 hour and "mm" the two-digit minute; any
                // IllegalArgumentException, which includes NumberFormatException, is printed and 0
                // is returned.
                DateFormat dateFormatter = new SimpleDateFormat(format);
                dateFormatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
                String dateString = dateFormatter.format(date);
                retVal = Integer.parseInt(dateString);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return retVal;
        }
	}
}
