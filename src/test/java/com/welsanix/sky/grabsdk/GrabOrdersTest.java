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
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbevik.Screens;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.paymentMethods.CursusCheckoutPaymentMainActivity;
import com.welsanix.sky.grabsdk.paymentMethods.CursusPaymentAddCard;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shopping SDK's jobs of a signed-in customer's orders, through the servers' stand-in: checkout
 * with a saved card, holding, confirming and cancelling, active orders, history, buy again,
 * receipt, rating and tip. The screen is tall, so that the history shows all the customer's orders.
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
		int hold = R.id.activity_place_order_lblHoldOrder;
		Activity history = history(order(order(signedInHome(), hold), hold));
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
	public void aCompletedOrderIsRatedOnceAndTheRatingKept() throws Exception {
		Activity history = pastOrders();
		history.findViewById(R.id.order_history_rate_order_layout).performClick();
		// the row shows the rating and offers no second one
		GrabHost.back(rate(history, 4, "Good oat latte"), history);
		shows(history, "Good oat latte");
		assertFalse(history.findViewById(R.id.order_history_rate_order_layout).isShown());

		history = history(GrabHost.start("EBL"));
		shows(history, "Good oat latte");
	}

	@Test
	public void aRecentOrderIsTippedAndThenRatedFromTheTipScreen() throws Exception {
		Activity history = history(order(signedInHome(), R.id.activity_place_order_llPlaceOrder));
		Activity tipping = next(history);
		assertEquals(CursusTippingActivity.class, tipping.getClass());
		GrabHost.until("the saved card", () -> ((Spinner) tipping.findViewById(R.id.tipping_body_spinner)).getAdapter() != null);
		tipping.findViewById(R.id.tipping_body_20_percent_container).performClick();
		tipping.findViewById(R.id.tipping_body_tip_button).performClick();
		dialogShows("Confirming a tip of 1.63 for Citadel Coffee?");
		dialogShows("Yes").performClick();
		GrabHost.until("the thanks", () -> tipping.findViewById(R.id.tipping_body_thankyou_container).isShown());
		tipping.findViewById(R.id.tipping_footer_write_review).performClick();
		rate(tipping, 5, "Warm and quick");

		// the order as the stand-in now holds it
		JSONObject[] reply = new JSONObject[1];
		new OrderProvider().getOrderHistoryV3((FragmentActivity) tipping, "rosa@example.com", 0, 1, false, output -> reply[0] = output.ResponseObject);
		GrabHost.until("the order history", () -> reply[0] != null);
		CursusOrder tipped = CursusOrder.getCursusOrderFromJSON(reply[0].getJSONArray("orders").getJSONObject(0));
		assertEquals(1.63, tipped.tipAmount, 0.001);
		assertFalse(tipped.isValidForTip());
		assertEquals("Warm and quick", tipped.getStoreOrderComment());
		assertFalse(tipped.canBeRated());
	}

	@Test
	public void aSavedCardsNewExpirationIsSavedOnTheCard() throws Exception {
		Activity home = signedInHome();
		// the card's edit page, given the saved card as the stand-in sends it
		Activity edit = GrabHost.open(new Intent(home, CursusPaymentAddCard.class).putExtra("cardData", savedCards(home).getJSONObject(0).toString()));
		String expiration = String.format("06/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
		GrabHost.type(edit, R.id.expDateBox, expiration);
		GrabHost.type(edit, R.id.codeBox, "123");
		edit.findViewById(R.id.finishArea).performClick();
		GrabHost.until("the card saved", () -> edit.isFinishing());

		JSONArray cards = savedCards(home);
		assertEquals(1, cards.length());
		assertEquals("card-rosa-1", cards.getJSONObject(0).getString("btCardToken"));
		assertEquals(expiration, cards.getJSONObject(0).getString("cardExpiration"));
	}

	/** The signed-in customer's saved cards, as the stand-in now holds them. */
	private static JSONArray savedCards(Activity activity) throws Exception {
		JSONObject[] reply = new JSONObject[1];
		new CustomerProvider().getCustomer((FragmentActivity) activity, "rosa@example.com", false, output -> reply[0] = output.ResponseObject);
		GrabHost.until("the customer", () -> reply[0] != null);
		return reply[0].getJSONArray("braintrees");
	}

	@Test
	public void tipsAndRatingsAreOfferedWithinTheirWindowsAndOnce() {
		CursusOrder order = new CursusOrder();
		order.tipWindowMinutes = 60;
		order.orderHistoryStarRatingWindowMinutes = 1440;
		order.setStoreOrderRating("0");
		order.setTransactionDate(minutesAgo(59));
		assertTrue(order.isValidForTip());
		assertTrue(order.canBeRated());
		order.setTransactionDate(minutesAgo(61));
		assertFalse(order.isValidForTip());
		assertTrue(order.canBeRated());
		order.setTransactionDate(minutesAgo(1441));
		assertFalse(order.canBeRated());

		order.setTransactionDate(minutesAgo(1));
		order.setStoreOrderRating("4");
		assertTrue(order.isAlreadyRated());
		assertFalse(order.canBeRated());
		assertFalse(order.storeValidForTippingAndTipped());
		order.tipAmount = 1.5f;
		assertFalse(order.isValidForTip());
		assertTrue(order.storeValidForTippingAndTipped());
	}

	private static Date minutesAgo(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60000L);
	}

	/** From home, a cart of two placed or put on hold (the button) with the saved card; returns the home screen it goes back to. */
	private static Activity order(Activity home, int button) throws Exception {
		Activity cart = cartOfTwo(home);
		cart.findViewById(R.id.cart_place_order_btn).performClick();
		Activity payment = next(cart);
		shows(payment, "Personal Visa");
		payment.findViewById(R.id.bottomPlaceOrderArea).performClick();
		Activity place = next(payment);
		place.findViewById(button).performClick();
		return next(place);
	}

	/** Rates the order on the rating screen that the screen opened; returns that screen once the rating is kept. */
	private static Activity rate(Activity from, int stars, String comment) throws Exception {
		Activity rating = next(from);
		((RatingBar) rating.findViewById(R.id.tipping_rating_comment_rating)).setRating(stars);
		GrabHost.type(rating, R.id.tipping_rating_comment_edittext, comment);
		rating.findViewById(R.id.tipping_rating_comment_post_button).performClick();
		GrabHost.until("the rating saved", () -> rating.isFinishing());
		return rating;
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
