/*
 * Maps ZPERIODTYPE ids to day periods with hour ranges and turns a stored id back into its period,
 * falling back to the whole day.
 */
package com.velbevik.common;

/**
 * The periods of a trip day, by their ZPERIODTYPE id, with the hours each covers. ALL stands for
 * the whole day; the other periods are the ones a day's points are spread over.
 */
public enum DateUtils {
	MORNING(1, 8, 12, true, -1),
	AFTERNOON(2, 12, 18, true, -1),
	EVENING(3, 18, 24, true, -1),
	/**
	 * ALL covers 0 to 24 and is the only period that is not selectable, and hours 0 to 8 belong to
	 * no selectable period. maxPoints is -1 for every period, so none caps its points.
	 */
	ALL(7, 0, 24, false, -1);

	/** ZPERIODTYPE.ZIDMTRIP of the period, as stored in ZVISIT.ZPERIODTYPE. */
	public final int value;
	/** First hour of the period, inclusive. */
	public final int startHour;
	/** Last hour of the period, exclusive. */
	public final int endHour;
	/** Whether a day's points are spread over this period. */
	public final boolean selectable;
	/** Most points the period takes; negative means no cap. */
	public final int maxPoints;

	DateUtils(int value, int startHour, int endHour, boolean selectable, int maxPoints) {
		this.value = value;
		this.startHour = startHour;
		this.endHour = endHour;
		this.selectable = selectable;
		this.maxPoints = maxPoints;
	}

	/**
	 * The period of a ZPERIODTYPE id; an id no period has stands for the whole day.
	 */
	public static DateUtils toPeriod(int value) {
		// A linear scan over the four periods: toPeriod(2) gives AFTERNOON, while toPeriod(5)
		// matches none and returns ALL.
		for (DateUtils period : values()) {
			if (period.value == value) {
				return period;
			}
		}
		return ALL;
	}
}
