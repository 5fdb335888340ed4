/*
 * Checks Validation's rules for card number, expiry, security code, zip, phone, e-mail and name,
 * and Formatting's card type detection. Each check runs on a plain EditText that field builds in
 * Robolectric's application context.
 */
package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

	private static EditText field(String text) {
		EditText editText = new EditText(RuntimeEnvironment.getApplication());
		editText.setText(text);
		return editText;
	}

	@Test
	public void cardNumberNeedsItsTypesLengthAndTheLuhnCheck() {
		assertTrue(Validation.validateCreditCardNumberField(field("4111 1111 1111 1111"), Validation.creditCardType.VISA));
		// The two numbers differ only in their last digit, so the check digit alone rejects the
		// second.
		assertFalse(Validation.validateCreditCardNumberField(field("4111 1111 1111 1112"), Validation.creditCardType.VISA));
		assertTrue(Validation.validateCreditCardNumberField(field("3782 822463 10005"), Validation.creditCardType.AMEX));
		// A number valid for AMEX fails when VISA is asked for, so the type's own rules are
		// applied as well.
		assertFalse(Validation.validateCreditCardNumberField(field("3782 822463 10005"), Validation.creditCardType.VISA));
		// Formatting returns the type it detects from unspaced digits.
		assertEquals(Validation.creditCardType.AMEX, Formatting.formatCreditCardNumber(new SpannableStringBuilder("378282246310005")));
	}

	@Test
	public void expirationIsMonthSlashYearNotInThePast() {
		Calendar now = Calendar.getInstance();
		// The current month passes as MM/YY, so a card is good through its expiry month. December
		// of last year fails.
		String thisMonth = String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
		assertTrue(Validation.validateCreditCardExpiration(field(thisMonth)));
		assertFalse(Validation.validateCreditCardExpiration(field(String.format("12/%02d", (now.get(Calendar.YEAR) - 1) % 100))));
		// 13/99 fails on the month, and 1299 fails for lacking the slash.
		assertFalse(Validation.validateCreditCardExpiration(field("13/99")));
		assertFalse(Validation.validateCreditCardExpiration(field("1299")));
	}

	@Test
	public void securityCodeAndZipFollowCardTypeAndCountry() {
		// AMEX takes four digits and VISA three.
		assertTrue(Validation.validateCreditCardSecurityCode(field("1234"), Validation.creditCardType.AMEX));
		assertFalse(Validation.validateCreditCardSecurityCode(field("123"), Validation.creditCardType.AMEX));
		assertFalse(Validation.validateCreditCardSecurityCode(field("1234"), Validation.creditCardType.VISA));
		assertTrue(Validation.validateZipCodeInternational("30301", "US"));
		// Country codes are accepted in either case. A four-digit US zip fails, and a Canadian
		// code with a space passes.
		assertFalse(Validation.validateZipCodeInternational("3030", "us"));
		assertTrue(Validation.validateZipCodeInternational("K1A 0B1", "ca"));
		SpannableStringBuilder zip = new SpannableStringBuilder("303011234");
		// Shortened in place to its first five characters for the US.
		Validation.limitZipCodeToMaxLength(zip, "us");
		assertEquals("30301", zip.toString());
	}

	@Test
	public void guestContactFields() {
		assertTrue(Validation.validatePhoneFieldInternational("(201) 555-0123", "US"));
		assertFalse(Validation.validatePhoneFieldInternational("555", "US"));
		assertTrue(Validation.validateEmailField(field("guest@example.com")));
		// A single letter padded with spaces is not accepted as a name.
		assertFalse(Validation.validateNameField(field(" J ")));
	}
}
