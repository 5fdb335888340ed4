/*
 * Keeps the order history as one JSON array in a file read and written through CursusData. Each
 * update reads the whole array, changes it in memory and rewrites the entire file. Readers fall
 * back to an empty array, so callers never see a parse failure. Other helpers join the stored
 * order IDs, build CursusOrder lists with a featured order first, and copy one order into a flat
 * object under new keys.
 */
package com.welsanix.sky.grabsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OrderHelper {
    public static final String ORDER_HISTORY_LOCAL_FILENAME = "dictOrderHistoryLocal";

    /**
     * Appends with no duplicate check. If the stored text was unreadable, the file is overwritten
     * by an array holding only this order.
     */
    public static void addOrderToLocalHistory(JSONObject anOrder) {
        JSONArray localHistory  = getOrdersFromLocalHistory();
        localHistory.put(anOrder);

        //Write JsonArray to the file
        CursusData.writeToFile(Grab.getApplicationContext(), localHistory.toString(), ORDER_HISTORY_LOCAL_FILENAME);
    }

    /**
     * Replaces the whole stored history with the given array rather than merging it.
     */
    public static void updateOrdersInLocalHistory(JSONArray orderList) {
        //Write the updated JsonArray to the file
        CursusData.writeToFile(Grab.getApplicationContext(), orderList.toString(), ORDER_HISTORY_LOCAL_FILENAME);
    }

    /**
     * True for any non-empty file text, even text that getOrdersFromLocalHistory would reject as
     * invalid JSON.
     */
    public static boolean deviceHasGrabOrderHistoryLocal() {
        return !StringHelpers.isNullOrEmpty(CursusData.readFromFile(Grab.getApplicationContext(), ORDER_HISTORY_LOCAL_FILENAME));
    }

    public static String getOrderIDsFromLocalHistory() {
        return getOrderIDsFromLocalHistory(getOrdersFromLocalHistory());
    }

    /**
     * Joins orderID values with commas, e.g. [{"orderID":"A"},{"orderID":"B"}] gives A,B. An entry
     * that is not an object or lacks orderID adds no ID.
     */
    public static String getOrderIDsFromLocalHistory(JSONArray baseHistoryArray) {
        StringBuilder orderIDs = new StringBuilder();
        for (int i = 0; i < baseHistoryArray.length(); i++) {
            try {
                JSONObject anOrder = baseHistoryArray.getJSONObject(i);
                orderIDs.append(anOrder.getString("orderID"));

                // dont append comma to last order
                if (i < baseHistoryArray.length() - 1) {
                    orderIDs.append(",");
                }
            } catch (JSONException e) {
                // Skip it
            }
        }

        return orderIDs.toString();
    }

    /**
     * A missing, empty or unparsable file all yield a new empty array.
     */
    public static JSONArray getOrdersFromLocalHistory() {
        String fileTxt = CursusData.readFromFile(Grab.getApplicationContext(), ORDER_HISTORY_LOCAL_FILENAME);

        JSONArray localHistory;
        if (!StringHelpers.isNullOrEmpty(fileTxt)) {
            try {
                localHistory = new JSONArray(fileTxt);
            } catch (JSONException ex) {
                localHistory = new JSONArray();
            }
        } else {
            localHistory = new JSONArray();
        }

        return localHistory;
    }

    public static List<CursusOrder> buildCursusOrders(JSONArray orderHistory) {
        return buildCursusOrders(orderHistory, "");
    }

    /**
     * A null history gives an empty list, and entries that fail to parse are dropped. A
     * case-insensitive match on featuredOrderId goes to index 0: for IDs X, Y, Z and featured y
     * the result is Y, X, Z. With several matches the last one ends up first, and an empty
     * featuredOrderId turns this off.
     */
    public static List<CursusOrder> buildCursusOrders(JSONArray orderHistory, String featuredOrderId) {
        List<CursusOrder> orders = new ArrayList<>();
        if (orderHistory == null) {
            return orders;
        }

        //iterate the order history to build the order list, featured order first
        for (int i = 0; i < orderHistory.length(); i++) {
            try {
                JSONObject anOrder = orderHistory.getJSONObject(i);

                CursusOrder cursusOrder = CursusOrder.getCursusOrderFromJSON(anOrder);
                if (!StringHelpers.isNullOrEmpty(featuredOrderId) && cursusOrder.getOrderId().equalsIgnoreCase(featuredOrderId)) {
                    orders.add(0, cursusOrder);
                }
                else {
                    orders.add(cursusOrder);
                }

            } catch (Exception e) {
            }
        }

        return orders;
    }

    /**
     * Copies fields in a fixed order under renamed keys (airportIdent to airportCode, mobilePhone
     * to phoneNumber, orderID to grabOrderID, totalCost to amount, store.storeName to storeName).
     * org.json getString and getJSONObject throw on a missing key, and the catch then returns what
     * was copied so far, so one absent field drops every later one.
     */
    public static JSONObject getOrderDetails(JSONObject order) {
        JSONObject anOrderJson = new JSONObject();
        try {
            String firstName = order.getString("firstName");
            anOrderJson.put("firstName", firstName == null ? "" : firstName);
            String lastName = order.getString("lastName");
            anOrderJson.put("lastName", lastName == null ? "" : lastName);
            String email = order.getString("email");
            anOrderJson.put("email", email == null ? "" : email);

            JSONObject orderStore = order.getJSONObject("store");
            String posStoreName = orderStore != null ? orderStore.getString("storeName") : "";
            anOrderJson.put("storeName", posStoreName == null ? "" : posStoreName);

            String airportCode = order.getString("airportIdent");
            anOrderJson.put("airportCode", airportCode == null ? "" : airportCode);
            String poiID = order.getString("poiID");
            anOrderJson.put("poiID", poiID == null ? "" : poiID);
            String phoneNumber = order.getString("mobilePhone");
            anOrderJson.put("phoneNumber", phoneNumber == null ? "" : phoneNumber);
            String posOrderID = order.getString("posOrderID");
            anOrderJson.put("posOrderID", posOrderID == null ? "" : posOrderID);
            String grabOrderID = order.getString("orderID");
            anOrderJson.put("grabOrderID", grabOrderID == null ? "" : grabOrderID);
            String orderCreationDate = order.getString("orderDateUTC");

            anOrderJson.put("orderDateUTC", orderCreationDate == null ? "" : orderCreationDate);

            String totalCost = order.getString("totalCost");
            anOrderJson.put("amount", totalCost == null ? "" : totalCost);
        }
        catch (Exception ex) {
        }

        return anOrderJson;
    }

}
