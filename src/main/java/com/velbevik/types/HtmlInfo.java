/*
 * Immutable holder for the one request code that a dialog showing HTML text answers with.
 */
package com.velbevik.types;

/**
 * Describes an HTML text shown in a message dialog: the request code the dialog answers with.
 */
public final class HtmlInfo {
	public final int requestCode;

	public HtmlInfo(int requestCode) {
		this.requestCode = requestCode;
	}
}
