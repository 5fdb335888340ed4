package com.welsanix.sky.grabsdk;

import static com.welsanix.sky.grabsdk.GrabHost.cartOfTwo;
import static com.welsanix.sky.grabsdk.GrabHost.dialogShows;
import static com.welsanix.sky.grabsdk.GrabHost.next;
import static com.welsanix.sky.grabsdk.GrabHost.shows;
import static com.welsanix.sky.grabsdk.GrabHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velbevik.Screens;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.paymentMethods.CursusCheckoutPaymentMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shopping SDK's jobs of a signed-in customer's orders, through the servers' stand-in: checkout
 * with a saved card, holding, confirming and cancelling, active orders, history, buy again,
 * receipt and rating. The screen is tall, so that the history shows all the customer's orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GrabOrdersTest {

	@Before
	public void standIn() throws Exception {
		GrabHost.reset();
	}

	/** The host app signs its user in for the SDK: the partner's account of the stand-in's customer. */
	private static void hostSignsIn() {
		Grab.setSuppoortsSingleSignOn(true);
		Grab.setOnPartnerLoginRequestedListener(new OnPartnerLoginRequestedListener() {
			@Override
			public void onPartnerLoginRequested(Activity activity, String message, OnPartnerLoginDetailsListener details) {
				details.onPartnerLoginDetails("rosa@example.com", "Rosa", "Aziz", "7501234567", "IQ", "", "partner-user-1");
			}
		});
	}

	@Test
	public void aSignedInCustomerPaysWithASavedCardAndFollowsTheOrder() throws Exception {
		Activity home = GrabHost.start("EBL");
		hostSignsIn();
		Activity cart = cartOfTwo(home);
		cart.findViewById(R.id.cart_place_order_btn).performClick();
		Activity guest = next(cart);
		guest.findViewById(R.id.activity_guest_checkout_login_with_button).performClick();
		Activity payment = next(guest);
		assertEquals(CursusCheckoutPaymentMainActivity.class, payment.getClass());
		shows(payment, "Personal Visa");
		shows(payment, "XXXX-XXXX-XXXX-1111");
		assertEquals("$8.14", ((TextView) payment.findViewById(R.id.placeOrderAmount)).getText().toString());
		payment.findViewById(R.id.bottomPlaceOrderArea).performClick();
		Activity place = next(payment);
		assertEquals("card-rosa-1", place.getIntent().getStringExtra("btCardToken"));
		place.findViewById(R.id.activity_place_order_llPlaceOrder).performClick();

		// back home, the order is among the customer's active orders
		Activity back = next(place);
		assertEquals(CursusHomeActivity.class, back.getClass());
		shows(back, "Pick up your order at Near Gate 1.");
		assertEquals("Citadel Coffee", ((TextView) back.findViewById(R.id.order_history_snackbar_storename)).getText().toString());
	}

	@Test
	public void aHeldOrderIsConfirmedAndAnotherCancelled() throws Exception {
		Activity history = history(holdAnOrder(holdAnOrder(signedInHome())));
		row(history, "Order # 1003").findViewById(R.id.order_history_cancel_order).performClick();
		GrabHost.until("order 1003 cancelled", () -> Screens.find(history, "Order # 1003") == null);
		View confirm = row(history, "Order # 1002").findViewById(R.id.order_history_place_hold_order);
		assertTrue(confirm.isShown());
		confirm.performClick();
		GrabHost.until("order 1002 placed", () -> !row(history, "Order # 1002").findViewById(R.id.order_history_place_hold_order).isShown());

		// as the stand-in now holds them
		Activity again = history(GrabHost.start("EBL"));
		shows(again, "Order # 1002");
		// a cancelled order shows no number
		assertEquals(1, cancelled(again));
		assertFalse(row(again, "Order # 1002").findViewById(R.id.order_history_rejected_title).isShown());
		assertFalse(row(again, "Order # 1002").findViewById(R.id.order_history_place_hold_order).isShown());
	}

	/** How many rows of the order history show a cancelled order. */
	private static int cancelled(Activity history) {
		RecyclerView rows = history.findViewById(R.id.order_history_recyclerview);
		int count = 0;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View title = rows.getChildAt(i).findViewById(R.id.order_history_rejected_title);
			count += title != null && title.isShown() ? 1 : 0;
		}
		return count;
	}

	/** The row of the order history that shows the text. */
	private static View row(Activity history, String text) throws Exception {
		View view = shows(history, text);
		while (!(view.getParent() instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	@Test
	public void aPastOrderIsBoughtAgain() throws Exception {
		Activity history = pastOrders();
		tap(history, "Buy again");
		Activity home = next(history);
		Activity cart = next(home);
		assertEquals(CursusCart.class, cart.getClass());
		shows(cart, "1 Latte");
		shows(cart, "Oat milk");
		shows(cart, "1 Date Cake");
		assertEquals(8.40, GrabCartHelper.getShoppingCart().getOrderCost().getOrderTotal(), 0.001);
	}

	@Test
	public void aReceiptIsSent() throws Exception {
		Activity history = pastOrders();
		history.findViewById(R.id.order_history_email_receipt).performClick();
		dialogShows(history.getString(R.string.order_confirmation_emailed));
	}

	@Test
	public void aCompletedOrderIsRatedAndTheRatingKept() throws Exception {
		Activity history = pastOrders();
		history.findViewById(R.id.order_history_rate_order_layout).performClick();
		Activity rating = next(history);
		((RatingBar) rating.findViewById(R.id.tipping_rating_comment_rating)).setRating(4);
		GrabHost.type(rating, R.id.tipping_rating_comment_edittext, "Good oat latte");
		rating.findViewById(R.id.tipping_rating_comment_post_button).performClick();
		GrabHost.until("the rating saved", () -> rating.isFinishing());

		history = history(GrabHost.start("EBL"));
		shows(history, "Good oat latte");
	}

	/** From home, a cart of two put on hold with the saved card; returns the home screen it goes back to. */
	private static Activity holdAnOrder(Activity home) throws Exception {
		Activity cart = cartOfTwo(home);
		cart.findViewById(R.id.cart_place_order_btn).performClick();
		Activity payment = next(cart);
		shows(payment, "Personal Visa");
		payment.findViewById(R.id.bottomPlaceOrderArea).performClick();
		Activity place = next(payment);
		place.findViewById(R.id.activity_place_order_lblHoldOrder).performClick();
		return next(place);
	}

	/** The customer's orders, from the home screen's menu. */
	private static Activity history(Activity home) throws Exception {
		return GrabHost.fromMenu(home, R.id.fab_orders_button);
	}

	/** The home screen of the stand-in's customer, signed in as the SDK's partner login leaves it. */
	private static Activity signedInHome() throws Exception {
		GrabHost.start("EBL");
		CursusUser.saveLoginCredentials(RuntimeEnvironment.getApplication(), "Rosa", "Aziz", "rosa@example.com", "", "", "7501234567", "IQ",
				"ROSA10", false, false, "token", "secret", false);
		return GrabHost.start("EBL");
	}

	/** The signed-in customer's order history, with the past order showing. */
	private static Activity pastOrders() throws Exception {
		Activity history = history(signedInHome());
		shows(history, "Apr 1, 2026");
		return history;
	}
}
