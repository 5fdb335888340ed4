package com.velbevik.view.sorting;

import com.velbevik.model.Poi;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders featured items before the others, then by date ascending with undated items first, then
 * by name; null entries sort before non-null ones.
 */
public final class DatedItemComparator implements Comparator {

	@Override
	public final int compare(Object arg0, Object arg1) {
		
		Poi apoi = (Poi)arg0;
		Poi apoi1 = (Poi)arg1;
		
		
		if(apoi == null && apoi1 == null) return 0;		
		if (apoi1 == null) return 1;
		if (apoi == null) return -1;
		
		if(apoi.featured && !apoi1.featured) return -1;
		else if(!apoi.featured && apoi1.featured) return 1;
		
		if(apoi.matchingDate == null && apoi1.matchingDate == null) return apoi.name.compareTo(apoi1.name);
		Date date = apoi.matchingDate;
		// A missing date sorts before any dated item; the both-null case has already been ordered by name.
		if(date == null) return -1;
		Date date1 = apoi1.matchingDate;
		if(date1 == null) return 1;
		if(date.after(date1)) return 1;
		if(apoi.matchingDate.before(apoi1.matchingDate)) return -1;		
		// Reached only when the dates are equal, so the name breaks the tie.
		return apoi.name.compareTo(apoi1.name);		
	}
}
