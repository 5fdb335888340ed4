/*
 * Row kinds on the payment card list: a stored card or the add-card footer.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

public enum PaymentMainCardType {
	FOOTER, CARD
}
