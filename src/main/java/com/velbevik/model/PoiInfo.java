package com.velbevik.model;

/**
 * Plain holder for a point of interest or a bookable service (an ancillary); nothing here sets or
 * checks its fields.
 */
public final class PoiInfo {
	public String name;
	public String address;
	public String phone;
	public String website;
	public int id;
	/** The booking page of an ancillary, a template until AffiliateLinks fills it in. */
	public String url;
	public String affiliateId;
	public String affiliateSubId;
}
