/*
 * Checks, with no server, how the shopping SDK's cart model turns data into prices and requests.
 * It covers an order item rebuilt from a saved cart line and its inventory JSON, the order request
 * a cart builds, the choice a retail item reports as selected, the order date read from the
 * server's date form, and a recycled row of the cart list adapter. Items are either parsed from
 * JSON literals or put together through setters by the two helpers at the end, cartLine and
 * option. The retail and adapter tests initialise the SDK with an empty completion listener first.
 */
package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrabCartTest {

	/**
	 * Inventory for one item with two sizes, a single-choice side group and a multiple-option
	 * extras group. Both side choices share the ID C1 and differ only in choiceOrder, so a
	 * modifier has to match on both to pick the right one. The 0.08 tax rate enters neither total
	 * asserted below.
	 */
	private static final String INVENTORY_ITEM = "{inventoryItemName:'Burger', inventoryOrder:'3', taxRate:0.08,"
			+ " inventoryItemSubs:[{inventoryItemSubID:'S1', inventoryItemSubName:'Small', cost:4.00},"
			+ "   {inventoryItemSubID:'L1', inventoryItemSubName:'Large', cost:5.50}],"
			+ " inventoryMainOptionChoice:{"
			+ "   choices:[{choiceGroupName:'Side', choiceSelection:'Single', inventoryChoices:["
			+ "     {choiceID:'C1', choiceOrder:'1', choiceCost:'1.25', choiceDescription:'Fries'},"
			+ "     {choiceID:'C1', choiceOrder:'2', choiceCost:'9.00', choiceDescription:'Salad'}]}],"
			+ "   options:[{optionGroupName:'Extras', optionSelection:'Multiple', inventoryOptions:["
			+ "     {optionID:'O1', optionOrder:'1', optionCost:'0.50', optionDescription:'Cheese'}]}]}}";

	@Test
	public void reorderedItemIsPricedFromItsSizeAndAvailableModifiers() throws Exception {
		// The saved line names the size in lower case, 'l1', and carries three modifiers, the last
		// repeating the Cheese option but marked unavailable.
		JSONObject cartItem = new JSONObject("{inventoryItemID:'I1', inventoryItemSubID:'l1', quantity:2, additionalInstructions:'no onion',"
				+ " modifiers:[{modAvailable:true, choiceID:'C1', choiceOrder:'1'},"
				+ "   {modAvailable:true, optionID:'O1', optionOrder:'1'},"
				+ "   {modAvailable:false, optionID:'O1', optionOrder:'1'}]}");

		GrabOrderItem item = new GrabOrderItem(cartItem, new JSONObject(INVENTORY_ITEM));

		// The size is matched whatever its case and reported with the inventory's spelling, L1.
		assertEquals("L1", item.getInventorySubID());
		// Only Fries is taken: the modifier's C1 with order 1 rules out Salad, which has the same
		// ID but order 2.
		assertEquals(1, item.getInventoryChoices().length);
		assertEquals("Fries", item.getInventoryChoices()[0].getInventoryChoiceName());
		// The unavailable repeat of O1 is dropped, leaving one option.
		assertEquals(1, item.getInventoryOptions().length);
		// The base total is the size price times the quantity with no modifiers, 5.50 × 2 = 11.00.
		// The full total adds Fries and Cheese to each unit, (5.50 + 1.25 + 0.50) × 2 = 14.50.
		assertEquals(11.00, item.calculateItemBaseTotal(), 0.001);
		assertEquals((5.50 + 1.25 + 0.50) * 2, item.calculateItemTotal(), 0.001);
	}

	@Test
	public void orderRequestGroupsOptionsByGroupInFirstSeenOrder() throws Exception {
		GrabOrderItem item = new GrabOrderItem();
		item.setInventoryItemID("I1");
		item.setInventoryItemName("Burger");
		item.setInventorySubID("L1");
		item.setInventorySubName("Large");
		item.setBasePrice(5.50);
		item.setQuantity(2);
		item.setInstructions("no onion");
		item.setInventoryChoices(new GrabInventoryChoice[0]);
		// Three options whose groups run A, B, A, so the request has to merge O1 and O3 under A
		// ahead of B.
		item.setInventoryOptions(new GrabInventoryOption[]{option("O1", "A", "Multiple"), option("O2", "B", "Single"), option("O3", "A", "Multiple")});

		GrabCart cart = new GrabCart();
		cart.setStoreID("ST1");
		cart.setStoreWaypointID("WP1");
		cart.setUserEmail("guest@example.com");
		cart.setOrderItems(new ArrayList<>(Arrays.asList(item)));

		// Builds a held order with no card token; the second call at the end shows the token key
		// appears only when a token is passed.
		JSONObject request = cart.buildOrderRequest(true, null);

		assertTrue(request.getBoolean("bHoldOrder"));
		assertFalse(request.has("btCardTokenOrRewardAccount"));
		assertEquals("WP1", request.getString("storeWaypointID"));
		JSONObject cartLine = request.getJSONArray("arrCart").getJSONObject(0);
		assertEquals(2, cartLine.getInt("quantity"));
		assertEquals("no onion", cartLine.getString("specialNotes"));
		// The size's cost in the request is the base price set above, not a line total.
		assertEquals(5.50, cartLine.getJSONArray("inventoryItemSubs").getJSONObject(0).getDouble("cost"), 0.001);

		JSONArray optionGroups = cartLine.getJSONObject("inventoryMainOptionChoice").getJSONArray("options");
		// Two groups in first-seen order: A with O1 then O3, and B keeping its own Single
		// selection.
		assertEquals(2, optionGroups.length());
		assertEquals("A", optionGroups.getJSONObject(0).getString("optionGroupName"));
		assertEquals(2, optionGroups.getJSONObject(0).getJSONArray("inventoryOptions").length());
		assertEquals("O3", optionGroups.getJSONObject(0).getJSONArray("inventoryOptions").getJSONObject(1).getString("optionID"));
		assertEquals("B", optionGroups.getJSONObject(1).getString("optionGroupName"));
		assertEquals("Single", optionGroups.getJSONObject(1).getString("optionSelection"));

		assertEquals("tok", cart.buildOrderRequest(false, "tok").getString("btCardTokenOrRewardAccount"));
	}

	@Test
	public void retailItemsSelectedChoiceIsSentWithItsChoiceID() throws Exception {
		Grab.initialize(RuntimeEnvironment.getApplication(), "partner", new GrabStyles(), () -> { });
		RetailInventoryItem item = new RetailInventoryItem();
		item.parseFromJSONObject(new JSONObject("{inventoryItemID:'S2-SCARF', inventoryOrder:'3', inventoryItemName:'Scarf', inventoryItemDescription:'Wool scarf',"
				+ " inventoryItemImageName:'', taxRate:0.0, startTimeLocal:'', endTimeLocal:'', inventoryTitles:[{inventoryTitleID:'1', inventoryTitleDescription:'Gifts'}],"
				+ " inventoryItemSubs:[{inventoryItemSubID:'S2-SCARF-1', inventoryItemSubName:'One', cost:'15.00'}],"
				+ " inventoryMainOptionChoice:{choices:[{choiceGroupName:'Colour', choiceSelection:'Single', choiceGroupDisplayOrder:1, inventoryChoices:["
				+ "   {choiceID:'COLOUR-RED', choiceDescription:'Red', choiceOrder:'1', choiceCost:'0.00'},"
				+ "   {choiceID:'COLOUR-BLUE', choiceDescription:'Blue', choiceOrder:'2', choiceCost:'0.00'}]}], options:[]}}"), null);
		// Marks Blue, the second choice of the only group, as selected, while Red stays
		// unselected.
		item.mainOptionChoiceGroups.get(0).optionChoices.get(1).choiceSelected = true;

		assertEquals(1, item.getSelectedChoices().length);
		assertEquals("COLOUR-BLUE", item.getSelectedChoices()[0].getInventoryChoiceId());
	}

	@Test
	public void orderDateIsReadFromTheServersDateForm() throws Exception {
		// The server sends dates as epoch milliseconds with an offset inside /Date(...)/, and
		// 1500000000000 with +0000 must come back unchanged as the Date's time.
		CursusOrder order = CursusOrder.getCursusOrderFromJSON(new JSONObject("{airportIdent:'ATL', orderDateUTC:'/Date(1500000000000+0000)/'}"));

		assertEquals(1500000000000L, order.getTransactionDate().getTime());
	}

	@Test
	public void recycledCartRowShowsOnlyItsOwnOptionsAndInstructions() {
		Grab.initialize(RuntimeEnvironment.getApplication(), "partner", new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
			@Override
			public void onInitalizeComplete() {
			}
		});
		GrabCart cart = new GrabCart();
		// Two lines: Burger with one option and empty instructions, and Latte with no options and
		// 'no foam'.
		cart.setOrderItems(new ArrayList<>(Arrays.asList(cartLine("Burger", "", option("O1", "A", "Multiple")), cartLine("Latte", "no foam"))));
		CursusCartItemListAdapter adapter = new CursusCartItemListAdapter(cart, null);

		// One holder is made for the view type of position 1 and then bound twice, as a
		// RecyclerView does when it recycles a row.
		RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(1));
		GridLayout grid = row.itemView.findViewById(R.id.cart_item_grid);
		TextView instructions = row.itemView.findViewById(R.id.cart_item_special_instructions);
		adapter.bindViewHolder(row, 1);
		adapter.bindViewHolder(row, 2);

		// After rebinding to position 2, the test expects three grid children and the instructions
		// view still inside the grid showing the Latte's text, so nothing from the first binding
		// stays behind.
		assertEquals(3, grid.getChildCount());
		assertSame(grid, instructions.getParent());
		assertEquals(View.VISIBLE, instructions.getVisibility());
		assertEquals("no foam", instructions.getText().toString());
	}

	/**
	 * Builds a line priced 2.00 for one unit, with no choices and the given options.
	 */
	private static GrabOrderItem cartLine(String name, String instructions, GrabInventoryOption... options) {
		GrabOrderItem item = new GrabOrderItem();
		item.setInventoryItemName(name);
		item.setBasePrice(2.00);
		item.setQuantity(1);
		item.setInstructions(instructions);
		item.setInventoryChoices(new GrabInventoryChoice[0]);
		item.setInventoryOptions(options);
		return item;
	}

	/**
	 * Builds an option priced 0.25 whose name repeats its ID and whose order is always 1; only the
	 * group and selection type vary between calls.
	 */
	private static GrabInventoryOption option(String id, String group, String selection) {
		GrabInventoryOption option = new GrabInventoryOption();
		option.setInventoryOptionId(id);
		option.setInventoryOptionName(id);
		option.setInventoryOptionOrder("1");
		option.setInventoryOptionPrice(0.25);
		option.setInventoryOptionGroupName(group);
		option.setInventoryOptionSelection(selection);
		return option;
	}
}
