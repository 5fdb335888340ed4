/*
 * Row kinds for a card option list: card, footer and header.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

public enum checkoutCardOptionsType {
	CARD, FOOTER, HEADER
}
