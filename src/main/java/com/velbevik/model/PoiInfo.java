package com.velbevik.model;

/**
 * Plain holder for a point of interest; nothing here sets or checks its fields.
 */
public final class PoiInfo {
	public String name;
	public String address;
	public String phone;
	public String website;
	public int id;
}
