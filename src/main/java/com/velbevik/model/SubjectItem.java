/*
 * Plain holder of a subject's display data, filled and read by callers, with no behaviour of its
 * own.
 */
package com.velbevik.model;

/**
 * A subject as a list or a map shows it: its id, names, symbol and colours.
 */
public final class SubjectItem {
	public int id;
	public int subjectId;
	public String name;
	public String subtitle;
	public String heading;
	public String symbol;
	public int color;
	public int textColor;
	public String markerIcon;
	public int markerColor;
	public int viewId;
}
