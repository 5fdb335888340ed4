/*
 * A plain holder of three contact strings, each null until set.
 */
package com.velbevik.model;

/**
 * The ways to reach a place or a subject's provider: e-mail, phone and web site.
 */
public final class ContactInfo {
	public String email;
	public String phone;
	public String website;
}
