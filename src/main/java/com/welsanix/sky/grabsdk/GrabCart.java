/*
 * Holds one shopping cart as a mutable bean: the chosen store and airport, the user's email, the
 * ordered items, the cost, guest details, an optional promotion and a cart token. GrabCartHelper
 * saves and loads the whole object through Gson, so every field here becomes part of the stored
 * cart. Two build methods turn the cart into an order request JSON object, and both rely on
 * generateCartArray to nest each item with its single sub entry and its options and choices
 * grouped by group name. Exceptions inside the builders are caught, so a caller gets back whatever
 * was added before the failure.
 */
package com.welsanix.sky.grabsdk;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrabCart {
    /**
     * Read by buildOrderRequestWithCreditCard for the totalCost string and by
     * GrabCheckoutManagerGuest to spot a zero total. The constructor sets a fresh instance, so a
     * new cart never hands out a null cost.
     */
    private GrabOrderCostTaxFee orderCost;
    private String storeName;
    private String storeWaypointID;
    private String storeWaypointDescription;
    private String airportIdentifier;
    private String storePrepTime;
    private String storeNearGate;
    private String storeID;
    private String userEmail;
    /**
     * generateCartArray walks this list in order, so the order here is the order of arrCart in the
     * request. An empty list yields an empty arrCart.
     */
    private List<GrabOrderItem> orderItems;
    /**
     * Read field by field when the card request is built. A new cart gets a default instance from
     * the constructor.
     */
    private GrabGuestUserDetails guestUserDetails;
    private String upsaleInventoryItemID;
    private GrabPromotion promotion;
    /**
     * Sent as cartToken by both builders.
     */
    private String cartToken;
    /**
     * Filled from the store's prepTimeMax value by GrabCartHelper.updateCart. It is not written
     * into either order request.
     */
    private int mealPreparationTime;


    public List<GrabOrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<GrabOrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreWaypointID() {
        return storeWaypointID;
    }

    public void setStoreWaypointID(String storeWaypointID) {
        this.storeWaypointID = storeWaypointID;
    }

    public String getAirportIdentifier() {
        return airportIdentifier;
    }

    public void setAirportIdentifier(String airportIdentifier) {
        this.airportIdentifier = airportIdentifier;
    }

    public String getStorePrepTime() {
        return storePrepTime;
    }

    public void setStorePrepTime(String storePrepTime) {
        this.storePrepTime = storePrepTime;
    }

    public String getStoreNearGate() {
        return storeNearGate;
    }

    public void setStoreNearGate(String storeNearGate) {
        this.storeNearGate = storeNearGate;
    }


    /**
     * Builds the order request for a stored card token or reward account, and isHolding goes
     * straight into bHoldOrder. With org.json, putting a null value removes the key, so null
     * fields such as an unset email or cart token are left out of the request rather than sent as
     * null.
     */
    public JSONObject buildOrderRequest(boolean isHolding, String creditCardToken) {

        JSONObject orderRequest = new JSONObject();

        try {
            orderRequest.put("bHoldOrder", isHolding);
            orderRequest.put("email", getUserEmail());
            orderRequest.put("storeWaypointID", getStoreWaypointID());
            // With a null token the request carries no btCardTokenOrRewardAccount key at all.
            if (creditCardToken!= null) {
                orderRequest.put("btCardTokenOrRewardAccount", creditCardToken);
            }
            orderRequest.put("storeID", getStoreID());
            orderRequest.put("storeName", getStoreName());
            orderRequest.put("airportIdent", getAirportIdentifier());
            orderRequest.put("storeWaypointDescription", getStoreWaypointDescription());
            // arrCart is rebuilt from orderItems on every call, so item changes made after one
            // build show up in the next.
            orderRequest.put("arrCart", generateCartArray());
            orderRequest.put("cartToken",getCartToken());
            // The promotion block is present only when a promotion is set. Its contents come from
            // the promotion's own dictionary method.
            if(this.promotion!=null) {
                orderRequest.put("promotion", this.promotion.generatePromotionDictionary());
            }

        } catch (Exception ex) {

        }

        // Also reached after a caught exception. In that case the object holds only the keys put
        // before the failure.
        return orderRequest;

    }

    /**
     * Builds a request that pays with card details passed in directly instead of a token.
     * bHoldOrder is always false and bCreditCardTransaction always true, and the guest contact
     * details, card details and formatted total go along with the cart.
     */
    public JSONObject buildOrderRequestWithCreditCard(String cardHolderName, String zipCode, String cardNumber, String expiration, String cv) {

        JSONObject orderRequest = new JSONObject();

        try {

            Gson gson = new Gson();

            orderRequest.put("bHoldOrder", false);
            orderRequest.put("email", this.getUserEmail());
            orderRequest.put("storeWaypointID", this.getStoreWaypointID());
            orderRequest.put("storeID", this.getStoreID());
            orderRequest.put("storeName", this.getStoreName());
            orderRequest.put("airportIdent", this.getAirportIdentifier());
            orderRequest.put("storeWaypointDescription", this.getStoreWaypointDescription());
            orderRequest.put("arrCart", this.generateCartArray());
            // Formats the total with two decimals and a dot separator whatever the device locale.
            // For example, a total of 12.5 becomes "12.50".
            orderRequest.put("totalCost",String.format(Locale.US, "%1.02f",this.getOrderCost().getOrderTotal()));
            orderRequest.put("bCreditCardTransaction", true);

            // Copies five contact fields from the stored guest details into guestCustomerDetails.
            // A new cart has a default details object from the constructor, so these getters have
            // an object to read.
            JSONObject guestUserDetails = new JSONObject();
            guestUserDetails.put("firstName", this.getGuestUserDetails().getFirstName());
            guestUserDetails.put("lastName",this.getGuestUserDetails().getLastName());
            guestUserDetails.put("mobileNumber",this.getGuestUserDetails().getMobileNumber());
            guestUserDetails.put("mobileNumberCountry",this.getGuestUserDetails().getMobileCountry());
            guestUserDetails.put("enableTextNotifications",this.getGuestUserDetails().getEnableTextNotifications());

            orderRequest.put("guestCustomerDetails", guestUserDetails);

            // Card values are put exactly as passed in, and the cv argument goes under the cvv
            // key.
            JSONObject creditCardData = new JSONObject();
            creditCardData.put("cardHolder",cardHolderName);
            creditCardData.put("zipCode",zipCode);
            creditCardData.put("cardNumber",cardNumber);
            creditCardData.put("expiration",expiration);
            creditCardData.put("cvv",cv);

            orderRequest.put("ccInfo",creditCardData);

            orderRequest.put("cartToken",this.getCartToken());
            // Same optional promotion block as in buildOrderRequest.
            if(this.promotion!=null) {
                orderRequest.put("promotion", this.promotion.generatePromotionDictionary());
            }


        } catch (Exception ex)
        {

        }

        return orderRequest;
    }





    /**
     * Converts orderItems into the arrCart array. Each item gets its basic fields, a one-element
     * inventoryItemSubs array, and an inventoryMainOptionChoice object holding choices and
     * options, each grouped by group name.
     */
    private JSONArray generateCartArray() {

        JSONArray orderArray = new JSONArray();

        try {

            // An exception on any item ends the loop. Items already appended stay in the returned
            // array, and later ones are dropped.
            for (GrabOrderItem orderItem : orderItems) {


                JSONObject orderItemJSON = new JSONObject();

                orderItemJSON.put("inventoryItemID", orderItem.getInventoryItemID());
                orderItemJSON.put("inventoryOrder", orderItem.getInventoryOrder());
                orderItemJSON.put("inventoryItemName", orderItem.getInventoryItemName());
                orderItemJSON.put("quantity", orderItem.getQuantity());
                orderItemJSON.put("specialNotes", orderItem.getInstructions());



                JSONArray orderItemSubs = new JSONArray();

                // Every item carries exactly one sub, marked selected, whose ID, name and cost
                // come from the item itself. The cost is the item's base price.
                JSONObject orderItemSub = new JSONObject();
                orderItemSub.put("selected", true);
                orderItemSub.put("inventoryItemSubID", orderItem.getInventorySubID());
                orderItemSub.put("inventoryItemSubName", orderItem.getInventorySubName());
                orderItemSub.put("cost", orderItem.getBasePrice());

                orderItemSubs.put(orderItemSub);

                orderItemJSON.put("inventoryItemSubs", orderItemSubs);


                JSONObject choicesAndOptionsObject = new JSONObject();
                JSONArray optionsArray = new JSONArray();
                // The map collects each group's options, while the list keeps the order in which
                // group names first appear, since HashMap iteration order is not defined. For
                // options A in Size, B in Sauce and C in Size, the result is Size holding A and C,
                // then Sauce holding B.
                HashMap<String, JSONArray> optionGroupsHashSet = new HashMap<>();
                List<String> optionGroupsList = new ArrayList<>();

                for (GrabInventoryOption option : orderItem.getInventoryOptions()) {

                    JSONObject orderOption = new JSONObject();
                    orderOption.put("selected", true);
                    orderOption.put("optionCost", option.getInventoryOptionPrice());
                    orderOption.put("optionID", option.getInventoryOptionId());
                    orderOption.put("optionOrder", option.getInventoryOptionOrder());
                    orderOption.put("optionGroupName", option.getInventoryOptionGroupName());
                    orderOption.put("optionDescription", option.getInventoryOptionName());
                    orderOption.put("optionSelection", option.getInventoryOptionSelection());

                    // A group seen before gets the option appended to its existing array. A new
                    // group gets a fresh array and is added to the order list exactly once.
                    if (optionGroupsHashSet.containsKey(option.getInventoryOptionGroupName())) {
                        optionGroupsHashSet.get(option.getInventoryOptionGroupName()).put(orderOption);
                    } else {
                        JSONArray newOptionList = new JSONArray();
                        newOptionList.put(orderOption);
                        optionGroupsHashSet.put(option.getInventoryOptionGroupName(), newOptionList);
                        optionGroupsList.add(option.getInventoryOptionGroupName());
                    }
                }

                for (String inventoryGroup : optionGroupsList) {
                    JSONObject optionGroupObject = new JSONObject();

                    JSONArray groupOptions = optionGroupsHashSet.get(inventoryGroup);
                    optionGroupObject.put("optionGroupName", inventoryGroup);
                    optionGroupObject.put("inventoryOptions", groupOptions);
                    // The group's optionSelection is copied from its first option, and optString
                    // gives null when that key is absent. A group is only created when an option
                    // is added to it, so index 0 always exists.
                    optionGroupObject.put("optionSelection", groupOptions.getJSONObject(0).optString("optionSelection", null));
                    optionsArray.put(optionGroupObject);
                }


                final JSONArray choicesArray = new JSONArray();
                // Same grouping as for options: choices are keyed by group name, and the list
                // keeps first-seen group order.
                HashMap<String, JSONArray> choiceGroups = new HashMap<>();
                List<String> choiceGroupList = new ArrayList<>();

                for (GrabInventoryChoice choice : orderItem.getInventoryChoices()) {

                    JSONObject orderChoice = new JSONObject();
                    orderChoice.put("selected", true);
                    orderChoice.put("choiceCost", choice.getInventoryChoicePrice());
                    orderChoice.put("choiceID", choice.getInventoryChoiceId());
                    orderChoice.put("choiceOrder", choice.getInventoryChoiceOrder());
                    orderChoice.put("choiceGroupName", choice.getInventoryChoiceGroupName());
                    orderChoice.put("choiceDescription", choice.getInventoryChoiceName());
                    orderChoice.put("choiceSelection", choice.getInventoryChoiceSelection());

                    if (choiceGroups.containsKey(choice.getInventoryChoiceGroupName())) {
                        choiceGroups.get(choice.getInventoryChoiceGroupName()).put(orderChoice);
                    } else {
                        JSONArray choicesList = new JSONArray();
                        choicesList.put(orderChoice);
                        choiceGroups.put(choice.getInventoryChoiceGroupName(), choicesList);
                        choiceGroupList.add(choice.getInventoryChoiceGroupName());
                    }
                }

                for (String choiceKeys : choiceGroupList) {

                    JSONObject choiceGroupObject = new JSONObject();

                    JSONArray groupChoices = choiceGroups.get(choiceKeys);
                    choiceGroupObject.put("choiceGroupName", choiceKeys);
                    choiceGroupObject.put("inventoryChoices", groupChoices);
                    // As with options, choiceSelection comes from the group's first choice, and a
                    // group is never empty.
                    choiceGroupObject.put("choiceSelection", groupChoices.getJSONObject(0).optString("choiceSelection", null));
                    choicesArray.put(choiceGroupObject);
                }

                // Both keys are always present and hold empty arrays when the item has no choices
                // or no options.
                choicesAndOptionsObject.put("choices", choicesArray);
                choicesAndOptionsObject.put("options", optionsArray);

                orderItemJSON.put("inventoryMainOptionChoice", choicesAndOptionsObject);

                orderArray.put(orderItemJSON);
            }
        } catch (Exception ex) {

        }

        return orderArray;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public String getStoreWaypointDescription() {
        return storeWaypointDescription;
    }

    public void setStoreWaypointDescription(String storeWaypointDescription) {
        this.storeWaypointDescription = storeWaypointDescription;
    }

    public int getMealPreparationTime() {
        return mealPreparationTime;
    }

    public void setMealPreparationTime(int mealPreparationTime) {
        this.mealPreparationTime = mealPreparationTime;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }


    public String getUpsaleInventoryItemID() {
        return upsaleInventoryItemID;
    }

    public void setUpsaleInventoryItemID(String upsaleInventoryItemID) {
        this.upsaleInventoryItemID = upsaleInventoryItemID;
    }

    public GrabPromotion getPromotion() {
        return promotion;
    }

    public void setPromotion(GrabPromotion promotion) {
        this.promotion = promotion;
    }

    public GrabGuestUserDetails getGuestUserDetails() {return  guestUserDetails;}

    public void setGuestUserDetails(GrabGuestUserDetails guestUserDetails) {this.guestUserDetails = guestUserDetails;}

    public GrabOrderCostTaxFee getOrderCost() {return orderCost;}

    public void setOrderCost(GrabOrderCostTaxFee orderCost) {this.orderCost = orderCost;}


    public String getCartToken() {return cartToken;}

    public void setCartToken(String cartToken) {this.cartToken = cartToken;}

    /**
     * A new cart starts with an empty item list, a default cost and default guest details, so the
     * builders have objects to read. Gson also uses this no-argument constructor when loading, so
     * fields absent from the stored JSON keep these defaults. The list from Collections.emptyList
     * cannot be added to, so items arrive through setOrderItems.
     */
    public GrabCart() {
        this.orderItems = Collections.emptyList();
        this.orderCost = new GrabOrderCostTaxFee();
        this.guestUserDetails = new GrabGuestUserDetails();
    }
}
