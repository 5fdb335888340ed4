package com.welsanix.sky.grabsdk;

import static com.welsanix.sky.grabsdk.GrabHost.back;
import static com.welsanix.sky.grabsdk.GrabHost.cartOfTwo;
import static com.welsanix.sky.grabsdk.GrabHost.dialogShows;
import static com.welsanix.sky.grabsdk.GrabHost.next;
import static com.welsanix.sky.grabsdk.GrabHost.shows;
import static com.welsanix.sky.grabsdk.GrabHost.tap;
import static com.welsanix.sky.grabsdk.GrabHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.velbevik.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shopping SDK's jobs up to the order, each from the SDK's start or the screen that offers it,
 * through the servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabShoppingTest {

	@Before
	public void standIn() throws Exception {
		GrabHost.reset();
	}

	/** A host app whose menu is on, which turns on the airport button of the SDK's menu. */
	private static final GrabMenuInterface HOST_MENU = new GrabMenuInterface() {
		@Override
		public boolean menuEnabled() {
			return true;
		}

		// Does nothing, so no menu fragment of the host is added; only menuEnabled affects the SDK
		// here.
		@Override
		public void setupMenuFragment(FragmentManager fragmentManager, int id, int resId, int popId) {
		}
	};

	@Test
	public void anotherAirportIsPickedAndItsStoresShow() throws Exception {
		// Only this test passes HOST_MENU, because it alone needs the airport button.
		Activity home = GrabHost.start("EBL", HOST_MENU);
		Activity airports = GrabHost.fromMenu(home, R.id.fab_airport_button);
		// Choosing ISU replaces the store list: back home, the Sulaymaniyah store and airport
		// label show and the EBL store Citadel Coffee is gone.
		tap(airports, "Sulaimaniyah International");
		back(airports, home);

		shows(home, "Sulaymaniyah Cafe");
		shows(home, "Sulaymaniyah (ISU)");
		assertNull(Screens.find(home, "Citadel Coffee"));
	}

	@Test
	public void storesAreListedByCategoryAndTerminal() throws Exception {
		Activity home = GrabHost.start("EBL");
		shows(home, "Kebab House");
		shows(home, "Erbil Duty Free");
		Activity filter = GrabHost.fromMenu(home, R.id.fab_filter_button);
		// Opens the TERMINAL tab, ticks Terminal 2 through the check-box area of the row holding
		// its label, then applies the filter.
		tap(filter, "TERMINAL");
		((View) shows(filter, "Terminal 2").getParent()).findViewById(R.id.checkBoxArea).performClick();
		filter.findViewById(R.id.lltMobileShoppingSortFilterApply).performClick();
		back(filter, home);

		// The filter keeps Kebab House and removes Citadel Coffee.
		shows(home, "Kebab House");
		assertNull(Screens.find(home, "Citadel Coffee"));
	}

	@Test
	public void aStoresMenuOpensWithItsTabs() throws Exception {
		Activity home = GrabHost.start("EBL");
		// A retail store opens RetailInventoryActivity, while the food store tapped next from the
		// same home screen opens StoreInventoryActivity.
		tap(home, "Erbil Duty Free");
		Activity retail = next(home);
		assertEquals(RetailInventoryActivity.class, retail.getClass());
		shows(retail, "Saffron");

		tap(home, "Citadel Coffee");
		Activity menu = next(home);
		assertEquals(StoreInventoryActivity.class, menu.getClass());
		shows(menu, "Drinks");
		shows(menu, "Bakery");
		shows(menu, "Cardamom Tea");
		// The menu shows the item's price with a trailing plus sign.
		shows(menu, "$3.50+");
	}

	@Test
	public void aPromotionsDetailShowsAgainWhenItsScreenIsRecreated() throws Exception {
		Activity home = GrabHost.start("EBL");
		tap(home, "Erbil Duty Free");
		Activity retail = next(home);
		tap(retail, "Saffron");
		Activity item = next(retail);
		item.findViewById(R.id.activity_retail_shopping_middle_promotion_details).performClick();
		dialogShows("Gift wrapping");
		// Keeps the first dialog so that after recreation the test can show a new dialog, not the
		// old one, carries the same text.
		Dialog before = ShadowDialog.getLatestDialog();

		// as on a rotation: the screen and its dialog are made anew
		item.recreate();
		dialogShows("Gift wrapping");
		assertNotSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void twoItemsWithTheirOptionsAreInTheCartAtTheStandInsPrices() throws Exception {
		Activity cart = cartOfTwo(GrabHost.start("EBL"));

		shows(cart, "Oat milk");
		RecyclerView lines = cart.findViewById(R.id.cart_list);
		lines.scrollToPosition(lines.getAdapter().getItemCount() - 1);
		shows(cart, "1 Date Cake");
		// (3.50 + 0.50 + 0.75) + 3.00, and 5% tax
		assertEquals("$7.75", ((TextView) cart.findViewById(R.id.cart_footer_subtotal_value)).getText().toString());
		// 5% of 7.75 is 0.3875, shown rounded as $0.39, and the total is 7.75 + 0.39 = 8.14.
		assertEquals("$0.39", ((TextView) cart.findViewById(R.id.cart_footer_taxes_value)).getText().toString());
		assertEquals("$8.14", ((TextView) cart.findViewById(R.id.cart_footer_total_value)).getText().toString());
	}

	@Test
	public void aKnownPromotionCodeLowersTheTotalAndAnUnknownOneIsRefused() throws Exception {
		Activity guest = guestCheckout();

		type(guest, R.id.txtPromoCode, "SUMMER99");
		guest.findViewById(R.id.continueButton).performClick();
		// SUMMER99 is refused in a dialog, and the same screen then takes a second code.
		dialogShows("The promotion code SUMMER99 is not valid here.");

		type(guest, R.id.txtPromoCode, "WELCOME10");
		guest.findViewById(R.id.continueButton).performClick();
		dialogShows("10% off this order.");
		// 10% of the 7.75 subtotal is 0.775, kept as 0.78; 7.75 − 0.78 = 6.97, and adding about
		// 0.35 of 5% tax gives 7.32.
		assertEquals(0.78, GrabCartHelper.getShoppingCart().getOrderCost().getDiscount(), 0.001);
		assertEquals(7.32, GrabCartHelper.getShoppingCart().getOrderCost().getOrderTotal(), 0.001);
	}

	/** The guest's billing screen, reached from the guest checkout, filled but for the card number. */
	private Activity billing() throws Exception {
		Activity guest = guestCheckout();
		// Continues with no promotion code, so the total stays at the $8.14 that payWith expects.
		guest.findViewById(R.id.continueButton).performClick();
		Activity billing = next(guest);
		type(billing, R.id.nameBox, "Dara Karim");
		type(billing, R.id.expDateBox, "12/30");
		type(billing, R.id.zipBox, "20500");
		type(billing, R.id.codeBox, "123");
		return billing;
	}

	@Test
	public void aGuestPaysWithATestCard() throws Exception {
		Activity billing = billing();
		// A number one digit off the test card leaves continue disabled, so the screen rejects it
		// before any payment is tried.
		type(billing, R.id.cardNumberBox, "4111 1111 1111 1112");
		assertFalse(billing.findViewById(R.id.continueButton).isEnabled());

		payWith(billing, "4111 1111 1111 1111");

		Activity back = next(billing);
		assertEquals(CursusHomeActivity.class, back.getClass());
		// Paying returns home with LAUNCH_ORDERS set and the shopping cart cleared.
		assertTrue(back.getIntent().getBooleanExtra("LAUNCH_ORDERS", false));
		assertNull(GrabCartHelper.getShoppingCart());
		// the device keeps the guest's order number; the stand-in, the order
		Grab.startGrabLocalOrderHistory();
		// startGrabLocalOrderHistory only starts an activity, so the test opens that started
		// intent itself to find the guest's order 1002.
		shows(GrabHost.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), "Order # 1002");
	}

	@Test
	public void aRefusedCardShowsWhyAndAnotherPlacesTheOrder() throws Exception {
		Activity billing = billing();
		// a well-formed number that the payment stand-in doesn't charge
		payWith(billing, "4000 0000 0000 0002");
		shows(billing, "credit card failure");
		// Tapping re-enter lets a second number be typed on the same billing screen.
		tap(billing, billing.getString(R.string.guest_credit_card_info_reenter));

		payWith(billing, "4111 1111 1111 1111");
		// The second card leads home with LAUNCH_ORDERS set, as in the successful guest payment.
		assertTrue(next(billing).getIntent().getBooleanExtra("LAUNCH_ORDERS", false));
	}

	/** The card number typed on the billing screen and the order confirmed there. */
	private static void payWith(Activity billing, String number) throws Exception {
		type(billing, R.id.cardNumberBox, number);
		billing.findViewById(R.id.continueButton).performClick();
		// The confirmation dialog must show the full $8.14 before the order is placed; it is found
		// by its tag order_confirmation to press its place-order button.
		dialogShows("$8.14");
		DialogFragment confirmation = (DialogFragment) ((FragmentActivity) billing).getSupportFragmentManager().findFragmentByTag("order_confirmation");
		confirmation.getDialog().findViewById(R.id.btnConfirmationPlaceOrder).performClick();
	}

	/** From the home screen, a cart of two taken to the guest checkout, and the guest's name, e-mail and phone there. */
	private static Activity guestCheckout() throws Exception {
		Activity cart = cartOfTwo(GrabHost.start("EBL"));
		// Placing the order opens the guest checkout, where only the name, e-mail and phone are
		// filled in; continuing is left to the callers.
		cart.findViewById(R.id.cart_place_order_btn).performClick();
		Activity guest = next(cart);
		type(guest, R.id.firstNameBox, "Dara");
		type(guest, R.id.lastNameBox, "Karim");
		type(guest, R.id.emailBox, "dara@example.com");
		type(guest, R.id.phoneBox, "2025550143");
		return guest;
	}
}
