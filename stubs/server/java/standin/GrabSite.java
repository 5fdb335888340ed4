/*
 * Part of the stand-in for the servers (see StandIn): the shopping SDK's server, which can't be
 * had. It answers the SDK's procedures under https://api.example/CURSUS/, its pictures under
 * CursusMenuImages/ (api.example and api2.example) and the partner's legal pages, from data/grab:
 * the partner's settings, the airports with their terminals, gates and store waypoints, the stores
 * with their menus, the promotion codes and the customers with their saved cards and past orders.
 * It prices a cart from its own menu prices, tax rates and promotions, keeps the orders that it is
 * sent (guests' and customers') with their status, and keeps ratings and tips on their orders.
 * Each order carries its store's windows (in minutes since it was placed) for a tip and a rating.
 * Payment is a stand-in too: it charges only the test card numbers of data/grab/cards.json and
 * answers "credit card failure" to any other; it never keeps or prints a card number or CVV. A saved
 * card's expiration, holder, zip code and description are changed for an expiry not past and a CVV.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request in serve(): picture and legal paths read a file from data/grab, and any
 * other path must start with "/CURSUS/", whose remainder picks a procedure in answer(), while a
 * null answer gives 404. A Refusal thrown anywhere below becomes the reply's "exception" text,
 * with status 200 only for the procedures that serve() matches by name, and malformed JSON gives
 * 400 without echoing the request. Customers (keyed by lower-cased e-mail), orders, the order
 * serial counter and the trackers live only in memory behind the synchronized serve(); the data
 * files are read once and never written. Carts are priced afresh by price() wherever they are
 * used, orders are numbered from 1001 upward, and reply() copies an order with its store's and
 * items' availability as of now. The constructor replays each customer's past orders from
 * customers.json through order(), so their lines must still match the current menus, or register()
 * fails with an IllegalStateException.
 */
public final class GrabSite implements StandIn.Site {

    private final File folder = new File(StandIn.DATA, "grab");
    private final JSONObject partner;
    private final JSONObject airports;
    private final JSONArray stores;
    private final JSONArray promotions;
    private final JSONArray testCards;
    private final Map<String, JSONObject> customers = new HashMap<>();
    /** Every order, in the order placed; each keeps its customer's e-mail and whether a guest placed it. */
    private final List<JSONObject> orders = new ArrayList<>();
    /** The analytics log's customer ids, by device key. */
    private final Map<String, JSONObject> trackers = new HashMap<>();
    private int serial = 1000;

    /** A refused request: the message goes back in the reply's "exception". */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** Answers the SDK's hosts with a new site, read from the data folder. */
    public static void register(StandIn standIn) {
        try {
            GrabSite site = new GrabSite();
            standIn.serve("api.example", site).serve("api2.example", site);
        } catch (Exception e) {
            throw new IllegalStateException("data/grab: " + e.getMessage(), e);
        }
    }

    private GrabSite() throws Exception {
        partner = new JSONObject(read("partner.json"));
        airports = new JSONObject(read("airports.json"));
        stores = new JSONArray(read("stores.json"));
        promotions = new JSONArray(read("promotions.json"));
        testCards = new JSONObject(read("cards.json")).getJSONArray("testCards");
        JSONArray people = new JSONArray(read("customers.json"));
        for (int i = 0; i < people.length(); i++) {
            JSONObject customer = people.getJSONObject(i);
            customers.put(customer.getString("email").toLowerCase(Locale.ROOT), customer);
            JSONArray past = (JSONArray) customer.remove("orders");
            for (int j = 0; past != null && j < past.length(); j++) {
                JSONObject order = order(past.getJSONObject(j), customer.getString("email"), false, past.getJSONObject(j).getLong("orderDateUTC"));
                order.put("orderStatus", past.getJSONObject(j).getInt("orderStatus"));
            }
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        if (call.path.startsWith("/CursusMenuImages/") || call.path.startsWith("/CursusLegal/")) {
            boolean picture = call.path.startsWith("/CursusMenuImages/");
            File file = new File(new File(folder, picture ? "images" : "legal"), new File(call.path).getName());
            if (file.isFile()) {
                call.reply(200, Files.readAllBytes(file.toPath()), picture ? "image/png" : "text/html; charset=utf-8");
            } else {
                call.reply(404, "no such file");
            }
            return;
        }
        if (!call.path.startsWith("/CURSUS/")) {
            call.reply(404, "no such page");
            return;
        }
        String name = call.path.substring("/CURSUS/".length());
        JSONObject reply;
        try {
            reply = answer(name, call.query, "POST".equals(call.method) ? new JSONObject(call.text()) : new JSONObject());
        } catch (JSONException malformed) {
            // said without the request's values, which may hold a card
            call.reply(400, new JSONObject().put("exception", "The request is not in the service's form."));
            return;
        } catch (Refusal refusal) {
            // the calls whose replies the SDK reads for "exception" get it with 200, the others as an error
            boolean readsException = name.matches("Cursus_(ValidatePromotion|GetCustomer|SaveNewCreditCard_POST|EditCreditCardV2|CheckInventoryAvailability"
                    + "|SaveOrderV3|SaveGuestCheckoutOrderV3|CancelHoldOrder|SaveHoldOrderToActiveOrderV3|PartnerCustomerLogin_POST)|CursusPOS_.*");
            call.reply(readsException ? 200 : 400, new JSONObject().put("exception", refusal.getMessage()));
            return;
        }
        if (reply == null) {
            call.reply(404, new JSONObject().put("exception", "no such procedure: " + name));
        } else {
            call.reply(200, reply.has("exception") ? reply : reply.put("exception", ""));
        }
    }

    private JSONObject answer(String name, Map<String, String> q, JSONObject body) throws Exception {
        switch (name) {
            case "CursusAdmin_GetPrivacyPolicyEulaUrl":
                return new JSONObject(partner.toString());
            case "Cursus_GetGrabActiveAirports": {
                JSONArray idents = new JSONArray();
                for (JSONObject airport : list(airports.getJSONArray("airports"))) {
                    if (airport.getBoolean("grabMenuEnabled")) {
                        idents.put(airport.getString("airportIdent"));
                    }
                }
                return new JSONObject().put("airportIdents", idents);
            }
            case "Cursus_GetAirportInformationByAirportIdentV3":
                return airportInformation(q.get("airportIdent"));
            case "Cursus_GetStoreInventoryV3": {
                JSONObject store = new JSONObject(store(q.get("storeWaypointID")).toString());
                for (JSONObject item : list(store.getJSONArray("inventoryItemMains"))) {
                    item.put("storeID", store.getString("storeID"));
                }
                return store;
            }
            case "Cursus_GetCustomerPromotions": {
                JSONArray mine = new JSONArray();
                for (JSONObject promotion : list(promotions)) {
                    if (!promotion.getString("promotionEmail").isEmpty() && applies(promotion, q.get("storeWaypointID"), q.get("email"))) {
                        mine.put(promotion);
                    }
                }
                return new JSONObject().put("promotions", mine);
            }
            case "Cursus_ValidatePromotion": {
                JSONObject promotion = promotion(q.get("promotionCode"), q.get("storeWaypointID"), q.get("email"));
                if (promotion == null) {
                    throw new Refusal("The promotion code " + q.get("promotionCode") + " is not valid here.");
                }
                return new JSONObject().put("promotions", new JSONArray().put(promotion));
            }
            case "Cursus_GetShoppingCartTaxFee":
                return price(body, customerEmail(body));
            case "Cursus_GetCustomer": {
                JSONObject customer = customer(q.get("email"));
                return new JSONObject().put("email", customer.getString("email")).put("braintrees", customer.getJSONArray("braintrees"));
            }
            case "Cursus_SaveNewCreditCard_POST":
                return saveCard(body);
            case "Cursus_EditCreditCardV2":
                return editCard(body);
            case "CursusPOS_CheckInventoryAvailability":
                if (!store(q.get("storeWaypointID")).getBoolean("bStoreIsCurrentlyOpen")) {
                    throw new Refusal("The store is closed.");
                }
                return new JSONObject();
            case "Cursus_SaveOrderV3": {
                JSONObject customer = customer(body.optString("email"));
                JSONObject cost = price(body, customer.getString("email"));
                String token = body.optString("btCardTokenOrRewardAccount", null);
                if (cost.getDouble("orderTotal") > 0 && card(customer, token) == null) {
                    throw new Refusal("Choose one of your saved cards.");
                }
                JSONObject order = order(body, customer.getString("email"), false, System.currentTimeMillis());
                order.put("bHoldOrder", body.optBoolean("bHoldOrder"));
                return reply(order);
            }
            case "Cursus_SaveGuestCheckoutOrderV3":
                return guestOrder(body);
            case "Cursus_CancelHoldOrder": {
                JSONObject order = held(q.get("email"), q.get("orderID"));
                order.put("orderStatus", 3).put("bHoldOrder", false);
                return new JSONObject().put("success", true).put("exception", "");
            }
            case "Cursus_SaveHoldOrderToActiveOrderV3": {
                JSONObject order = held(q.get("email"), q.get("orderID"));
                order.put("bHoldOrder", false).put("orderDateUTC", "/Date(" + System.currentTimeMillis() + "+0000)/");
                return new JSONObject().put("success", true).put("exception", "");
            }
            case "Cursus_GetOrderHistoryV3":
                return history(q);
            case "Cursus_GetOrderHistoryByOrderArrayV3":
                return new JSONObject().put("orders", byIds(q.get("arrOrderIDs"), false));
            case "Cursus_GetActiveOrderHistoryV3":
            case "GetActiveOrderHistoryV3_LocalOrderHistory": {
                JSONArray active = new JSONArray();
                if (q.containsKey("arrOrderIDs")) {
                    active = byIds(q.get("arrOrderIDs"), true);
                } else {
                    for (JSONObject order : orders) {
                        if (mine(order, q.get("email")) && active(order)) {
                            active.put(reply(order));
                        }
                    }
                }
                return new JSONObject().put("orders", active).put("bSnackbarOn", active.length() > 0).put("pollingSeconds", 30);
            }
            case "Cursus_SendCustomerOrderConfirmation": {
                JSONObject order = ordered(q.get("email"), q.get("orderID"));
                order.put("receiptSentTo", q.get("email"));
                return new JSONObject().put("orderID", order.getString("orderID"));
            }
            case "Cursus_SaveOrderStarRating":
                return rate(q);
            case "Cursus_SaveOrderTipping":
                return tip(body);
            case "Cursus_SaveOrderNoTipping":
                ordered(q.get("email"), q.get("orderID")).put("tipDeclined", true);
                return new JSONObject();
            case "Cursus_PartnerCustomerLogin_POST":
                return partnerLogin(body);
            case "Cursus_ConfirmPartnerCustomerCreated":
                customer(q.get("email")).put("confirmed", true);
                return new JSONObject();
            case "Cursus_SaveCustomerMessagePreference":
                customer(q.get("email")).put("bTextMessage", Boolean.parseBoolean(q.get("bTextMessage")))
                        .put("bNotificationMessage", Boolean.parseBoolean(q.get("bNotificationMessage")));
                return new JSONObject();
            case "Cursus_EULegalAcceptance":
                customer(q.get("email")).put("locationPermission", q.get("locationPermission")).put("receivePromotions", q.get("receivePromotions"));
                return new JSONObject();
            case "Cursus_Track_SaveCreateCustomerID":
            case "Cursus_Track_UpdateEmailByCustomerID":
            case "Cursus_Track_SaveTrackByCustomerID":
                return track(body.length() > 0 ? body : new JSONObject(q));
            default:
                return null;
        }
    }

    // ---- airports, stores, promotions ----

    private JSONObject airportInformation(String ident) throws Exception {
        JSONObject reply = new JSONObject();
        for (String key : new String[]{"geoFenceRadius", "geoFenceAirportProximity", "iWebServiceTimeoutSeconds", "iWebServiceTimeoutLONGSeconds", "euVATDisclaimer"}) {
            reply.put(key, airports.get(key));
        }
        // "" keeps the URLs that the SDK holds
        reply.put("GrabPRODBaseURL", "").put("GrabPRODImageURL", "").put("GrabSTAGEBaseURL", "").put("GrabSTAGEImageURL", "");
        JSONArray all = new JSONArray();
        JSONObject current = null;
        for (JSONObject airport : list(airports.getJSONArray("airports"))) {
            JSONObject summary = new JSONObject(airport.toString());
            summary.remove("terminals");
            all.put(summary.put("grabAirportVersion", 0));
            if (airport.getString("airportIdent").equalsIgnoreCase(ident)) {
                current = new JSONObject(summary.toString());
                current.put("terminals", terminals(airport));
            }
        }
        if (current == null) {
            throw new Refusal("No airport " + ident);
        }
        // the filter's categories: of each store type, "Show All" and then each kind of store there
        JSONArray categories = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject store : list(stores)) {
            JSONObject category = store.getJSONArray("categories").getJSONObject(0);
            String type = category.getString("categoryType");
            for (String description : new String[]{"Show All", category.getString("categoryDescription")}) {
                if (store.getString("airportIdent").equalsIgnoreCase(ident) && !seen.contains(type + "/" + description)) {
                    seen.add(type + "/" + description);
                    categories.put(new JSONObject().put("categoryType", type).put("categoryDescription", description));
                }
            }
        }
        return reply.put("categories", categories).put("cursusAirports", all).put("currentAirport", current);
    }

    /** The airport's terminals, each waypoint naming its terminal, each store waypoint carrying its store. */
    private JSONArray terminals(JSONObject airport) throws Exception {
        JSONArray terminals = new JSONArray(airport.getJSONArray("terminals").toString());
        for (JSONObject terminal : list(terminals)) {
            for (JSONObject waypoint : list(terminal.getJSONArray("waypoints"))) {
                waypoint.put("terminalID", terminal.getString("terminalID")).put("terminalDescription", terminal.getString("terminalDescription"));
                waypoint.put("poiID", waypoint.optString("poiID"));
                if (waypoint.getString("waypointTypeDescription").equalsIgnoreCase("store")) {
                    JSONObject store = store(waypoint.getString("waypointID"));
                    JSONArray categories = new JSONArray();
                    for (JSONObject category : list(store.getJSONArray("categories"))) {
                        categories.put(new JSONObject().put("categoryType", category.getString("categoryType"))
                                .put("categoryDescription", category.getString("categoryDescription")));
                    }
                    waypoint.put("store", new JSONObject().put("storeID", store.getString("storeID")).put("storeName", store.getString("storeName"))
                            .put("nearGate", store.getString("nearGate")).put("storeMenuItemsCount", store.getJSONArray("inventoryItemMains").length())
                            .put("categories", categories));
                }
            }
        }
        return terminals;
    }

    private JSONObject waypoint(String airportIdent, String waypointID) throws Exception {
        for (JSONObject airport : list(airports.getJSONArray("airports"))) {
            if (airport.getString("airportIdent").equals(airportIdent)) {
                for (JSONObject terminal : list(airport.getJSONArray("terminals"))) {
                    for (JSONObject waypoint : list(terminal.getJSONArray("waypoints"))) {
                        if (waypoint.getString("waypointID").equals(waypointID)) {
                            return waypoint;
                        }
                    }
                }
            }
        }
        throw new Refusal("No waypoint " + waypointID);
    }

    private JSONObject store(String waypointID) throws Exception {
        for (JSONObject store : list(stores)) {
            if (store.getString("storeWaypointID").equals(waypointID)) {
                return store;
            }
        }
        throw new Refusal("No store at " + waypointID);
    }

    private static boolean applies(JSONObject promotion, String waypointID, String email) throws JSONException {
        String store = promotion.getString("storeWaypointID");
        String owner = promotion.getString("promotionEmail");
        return (store.isEmpty() || store.equals(waypointID)) && (owner.isEmpty() || owner.equalsIgnoreCase(email));
    }

    private JSONObject promotion(String code, String waypointID, String email) throws JSONException {
        for (JSONObject promotion : list(promotions)) {
            if (promotion.getString("promotionCode").equalsIgnoreCase(code) && applies(promotion, waypointID, email)) {
                return promotion;
            }
        }
        return null;
    }

    // ---- prices ----

    /** The e-mail of a signed-in customer who sends the cart, or "" for a guest. */
    private String customerEmail(JSONObject body) {
        String email = body.optString("email").toLowerCase(Locale.ROOT);
        return customers.containsKey(email) ? email : "";
    }

    /**
     * The cart's cost keys: each line is (its size's cost + its choices' and options' costs) x its
     * quantity, from this site's menu; a promotion that applies takes its share off before the
     * items' taxes.
     */
    private JSONObject price(JSONObject cart, String email) throws Exception {
        JSONObject store = store(cart.optString("storeWaypointID"));
        JSONArray lines = cart.optJSONArray("arrCart");
        if (lines == null || lines.length() == 0) {
            throw new Refusal("The cart is empty.");
        }
        double before = 0;
        double tax = 0;
        for (JSONObject line : list(lines)) {
            double amount = line(store, line, null);
            before += amount;
            tax += store.getBoolean("bStoreTaxFree") ? 0 : amount * item(store, line.getString("inventoryItemID")).getDouble("taxRate");
        }
        JSONObject sent = cart.optJSONObject("promotion");
        JSONObject promotion = sent == null ? null : promotion(sent.optString("promotionCode"), store.getString("storeWaypointID"), email);
        double discount = 0;
        if (promotion != null) {
            discount = "percentage".equalsIgnoreCase(promotion.getString("promotionTypeDescription"))
                    ? before * promotion.getDouble("promotionValue") : Math.min(before, promotion.getDouble("promotionValue"));
        }
        discount = cents(discount);
        double subTotal = cents(before - discount);
        double taxes = before == 0 ? 0 : cents(tax * subTotal / before);
        double fees = store.optDouble("orderFee", 0);
        return new JSONObject().put("subTotal", subTotal).put("subTotalCostBeforeDiscount", cents(before)).put("taxes", taxes)
                .put("taxRate", subTotal == 0 ? 0 : Math.round(taxes / subTotal * 10000) / 10000.0).put("orderTotal", cents(subTotal + taxes + fees))
                .put("orderFees", fees).put("discount", discount);
    }

    /** One cart line's amount; when items is given, the line as an order shows it is added there. */
    private double line(JSONObject store, JSONObject line, JSONArray items) throws Exception {
        JSONObject item = item(store, line.getString("inventoryItemID"));
        int quantity = line.getInt("quantity");
        if (quantity < 1) {
            throw new Refusal("Choose how many of " + item.getString("inventoryItemName") + ".");
        }
        String subID = line.getJSONArray("inventoryItemSubs").getJSONObject(0).getString("inventoryItemSubID");
        JSONObject sub = null;
        for (JSONObject candidate : list(item.getJSONArray("inventoryItemSubs"))) {
            if (candidate.getString("inventoryItemSubID").equals(subID)) {
                sub = candidate;
            }
        }
        if (sub == null) {
            throw new Refusal(item.getString("inventoryItemName") + " has no size " + subID + ".");
        }
        double unit = Double.parseDouble(sub.getString("cost"));
        JSONArray modifiers = new JSONArray();
        JSONObject menu = item.getJSONObject("inventoryMainOptionChoice");
        JSONObject chosen = line.optJSONObject("inventoryMainOptionChoice");
        for (String kind : new String[]{"choice", "option"}) {
            List<String> sent = new ArrayList<>();
            JSONArray groups = chosen == null ? null : chosen.optJSONArray(kind + "s");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONArray picks = groups.getJSONObject(g).getJSONArray(kind.equals("choice") ? "inventoryChoices" : "inventoryOptions");
                for (JSONObject pick : list(picks)) {
                    sent.add(pick.getString(kind + "ID"));
                }
            }
            for (JSONObject group : list(menu.getJSONArray(kind + "s"))) {
                boolean picked = false;
                for (JSONObject entry : list(group.getJSONArray(kind.equals("choice") ? "inventoryChoices" : "inventoryOptions"))) {
                    if (sent.remove(entry.getString(kind + "ID"))) {
                        picked = true;
                        double cost = Double.parseDouble(entry.getString(kind + "Cost"));
                        unit += cost;
                        modifiers.put(new JSONObject().put("modName", entry.getString(kind + "Description")).put("cost", money(cost)).put("modAvailable", true)
                                .put(kind + "ID", entry.getString(kind + "ID")).put(kind + "Order", entry.getString(kind + "Order")));
                    }
                }
                if (!picked && group.optInt("choiceGroupDisplayOrder") > 0) {
                    throw new Refusal("Choose the " + group.getString("choiceGroupName") + " of " + item.getString("inventoryItemName") + ".");
                }
            }
            if (!sent.isEmpty()) {
                throw new Refusal(item.getString("inventoryItemName") + " has no " + kind + " " + sent.get(0) + ".");
            }
        }
        double amount = cents(unit * quantity);
        if (items != null) {
            items.put(new JSONObject().put("inventoryItemID", item.getString("inventoryItemID")).put("inventoryItemName", item.getString("inventoryItemName"))
                    .put("inventoryItemSubID", subID).put("quantity", quantity).put("cost", money(unit)).put("detailCost", money(amount))
                    .put("additionalInstructions", line.optString("specialNotes")).put("modifiers", modifiers));
        }
        return amount;
    }

    private JSONObject item(JSONObject store, String itemID) throws Exception {
        for (JSONObject item : list(store.getJSONArray("inventoryItemMains"))) {
            if (item.getString("inventoryItemID").equals(itemID)) {
                return item;
            }
        }
        throw new Refusal(store.getString("storeName") + " has no item " + itemID + ".");
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** An amount as the orders show it, with two decimals. */
    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    // ---- customers and payment ----

    private JSONObject customer(String email) throws Refusal {
        JSONObject customer = email == null ? null : customers.get(email.toLowerCase(Locale.ROOT));
        if (customer == null) {
            throw new Refusal("No customer with the e-mail " + email + ".");
        }
        return customer;
    }

    private static JSONObject card(JSONObject customer, String token) throws JSONException {
        for (JSONObject card : list(customer.getJSONArray("braintrees"))) {
            if (card.getString("btCardToken").equals(token)) {
                return card;
            }
        }
        return null;
    }

    /** Whether the payment stand-in charges the card: one of the test numbers, with an expiry ahead and a CVV. */
    private boolean charges(String number, String expiration, String cvv) throws JSONException {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        boolean known = false;
        for (int i = 0; i < testCards.length(); i++) {
            known |= testCards.getString(i).equals(digits);
        }
        Calendar now = Calendar.getInstance();
        String[] date = expiration == null ? new String[0] : expiration.split("/");
        boolean ahead = date.length == 2 && date[0].matches("\\d\\d") && date[1].matches("\\d\\d")
                && (2000 + Integer.parseInt(date[1])) * 12 + Integer.parseInt(date[0]) >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return known && ahead && cvv != null && cvv.matches("\\d{3,4}");
    }

    private JSONObject saveCard(JSONObject body) throws Exception {
        JSONObject customer = customer(body.optString("email"));
        String digits = body.optString("cardNumber").replaceAll("[ -]", "");
        if (!charges(digits, body.optString("expiration"), body.optString("cvv"))) {
            throw new Refusal("credit card failure");
        }
        JSONObject card = new JSONObject().put("btCardToken", "card-" + UUID.randomUUID())
                .put("cardMaskedNumber", digits.substring(0, 6) + digits.substring(6, digits.length() - 4).replaceAll(".", "*") + digits.substring(digits.length() - 4))
                .put("cardType", digits.startsWith("4") ? "Visa" : digits.startsWith("5") ? "MasterCard" : "American Express")
                .put("cardExpiration", body.optString("expiration")).put("cardDescription", body.optString("cardDescription"))
                .put("cardHolderName", body.optString("cardholderName")).put("zipcode", body.optString("zipcode"))
                .put("btCustomerID", customer.getJSONArray("braintrees").length() > 0
                        ? customer.getJSONArray("braintrees").getJSONObject(0).getString("btCustomerID") : "cust-" + UUID.randomUUID());
        customer.getJSONArray("braintrees").put(card);
        return new JSONObject().put("btCardToken", card.getString("btCardToken"));
    }

    /** Changes a saved card's expiration, holder, zip and description, given an MM/YY expiry not past and a 3 or 4 digit CVV. */
    private JSONObject editCard(JSONObject body) throws Exception {
        JSONObject card = card(customer(body.optString("email")), body.optString("btCardToken"));
        if (card == null) {
            throw new Refusal("Choose one of your saved cards.");
        }
        String expiration = body.optString("expiration");
        Calendar now = Calendar.getInstance();
        if (!expiration.matches("(0[1-9]|1[0-2])/\\d\\d") || !body.optString("cvv").matches("\\d{3,4}")
                || (2000 + Integer.parseInt(expiration.substring(3))) * 12 + Integer.parseInt(expiration.substring(0, 2)) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw new Refusal("credit card failure");
        }
        card.put("cardExpiration", expiration).put("cardHolderName", body.optString("cardholderName"))
                .put("zipcode", body.optString("zipcode")).put("cardDescription", body.optString("cardDescription"));
        return new JSONObject().put("btCardToken", card.getString("btCardToken"));
    }

    private JSONObject partnerLogin(JSONObject body) throws Exception {
        String email = body.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("The partner sent no e-mail address.");
        }
        JSONObject customer = customers.get(email.toLowerCase(Locale.ROOT));
        boolean first = customer == null;
        if (first) {
            customer = new JSONObject().put("email", email).put("firstName", body.optString("firstName")).put("lastName", body.optString("lastName"))
                    .put("mobilePhone", body.optString("mobilePhone")).put("phoneCountry", body.optString("mobilePhoneCountry"))
                    .put("facebookUserID", "").put("customerImage", "").put("friendShareCode", "").put("isAirEmployee", false)
                    .put("braintrees", new JSONArray());
            customers.put(email.toLowerCase(Locale.ROOT), customer);
        }
        customer.put("accessToken", UUID.randomUUID().toString()).put("tokenSecret", UUID.randomUUID().toString());
        JSONObject reply = new JSONObject().put("initialLogin", first).put("messagePreference",
                customer.optBoolean("bTextMessage") ? new JSONArray().put(new JSONObject().put("messageType", "sms")) : new JSONArray());
        for (String key : new String[]{"firstName", "lastName", "email", "facebookUserID", "customerImage", "mobilePhone", "phoneCountry",
                "friendShareCode", "accessToken", "tokenSecret", "isAirEmployee"}) {
            reply.put(key, customer.get(key));
        }
        return reply;
    }

    // ---- orders ----

    /** Keeps a new order of the cart, priced here; it is placed (status 0) unless held. */
    private JSONObject order(JSONObject cart, String email, boolean guest, long when) throws Exception {
        JSONObject store = store(cart.getString("storeWaypointID"));
        JSONObject cost = price(cart, guest ? "" : email);
        JSONArray items = new JSONArray();
        for (JSONObject line : list(cart.getJSONArray("arrCart"))) {
            line(store, line, items);
        }
        JSONObject waypoint = waypoint(store.getString("airportIdent"), store.getString("storeWaypointID"));
        TimeZone zone = TimeZone.getTimeZone(airport(store.getString("airportIdent")).getString("timezone"));
        String id = String.valueOf(++serial);
        JSONObject order = new JSONObject().put("email", email).put("guest", guest)
                .put("airportIdent", store.getString("airportIdent")).put("orderID", id).put("posOrderID", "POS-" + id)
                .put("orderDateUTC", "/Date(" + when + "+0000)/").put("orderDateDisplay", format("MMM d, yyyy", zone, when))
                .put("orderTimeDisplay", format("h:mm a", zone, when))
                .put("orderReadyTimeDisplay", format("h:mm a", zone, when + store.getInt("prepTimeMax") * 60000L))
                .put("orderCost", money(cost.getDouble("subTotalCostBeforeDiscount"))).put("orderDiscount", money(cost.getDouble("discount")))
                .put("taxes", money(cost.getDouble("taxes"))).put("totalCost", money(cost.getDouble("orderTotal")))
                .put("storeName", store.getString("storeName")).put("storeWaypointID", store.getString("storeWaypointID"))
                .put("nearGate", store.getString("nearGate")).put("poiID", store.getString("poiID")).put("floorID", "")
                .put("storeWaypointLatitude", waypoint.getString("waypointLatitude")).put("storeWaypointLongitude", waypoint.getString("waypointLongitude"))
                .put("storePickupLocation", waypoint.getString("waypointDescription")).put("storePrepTime", store.getString("storePrepTime"))
                .put("storeRating", "0").put("storeComment", "").put("bOrderPartial", false).put("bOrderRepeatable", true)
                .put("bHoldOrder", false).put("orderStatus", 0).put("storeMultiLocationCount", 1)
                .put("tipWindowMinutes", store.getInt("tipWindowMinutes"))
                .put("orderHistoryStarRatingWindowMinutes", store.getInt("orderHistoryStarRatingWindowMinutes"))
                .put("orderCardDisplayOrder", new JSONArray().put("activeOrderStatus").put("orderDetail").put("help"))
                .put("inventoryItems", items);
        orders.add(order);
        return order;
    }

    private JSONObject airport(String ident) throws Exception {
        for (JSONObject airport : list(airports.getJSONArray("airports"))) {
            if (airport.getString("airportIdent").equals(ident)) {
                return airport;
            }
        }
        throw new Refusal("No airport " + ident);
    }

    private static String format(String pattern, TimeZone zone, long when) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(when));
    }

    private JSONObject guestOrder(JSONObject body) throws Exception {
        JSONObject details = body.optJSONObject("guestCustomerDetails");
        String email = body.optString("email").trim();
        if (details == null || details.optString("firstName").isEmpty() || !email.contains("@")) {
            throw new Refusal("Enter your name and e-mail address.");
        }
        JSONObject cost = price(body, "");
        JSONObject card = body.optJSONObject("ccInfo");
        if (cost.getDouble("orderTotal") > 0
                && (card == null || !charges(card.optString("cardNumber"), card.optString("expiration"), card.optString("cvv")))) {
            throw new Refusal("credit card failure");
        }
        JSONObject order = order(body, email, true, System.currentTimeMillis());
        return reply(order).put("firstName", details.optString("firstName")).put("lastName", details.optString("lastName"))
                .put("mobilePhone", details.optString("mobileNumber")).put("store", new JSONObject().put("storeName", order.getString("storeName")));
    }

    /** The order as the SDK reads it: whether its store is open and its items still on the menu, as of now. */
    private JSONObject reply(JSONObject order) throws Exception {
        JSONObject reply = new JSONObject(order.toString());
        reply.remove("guest");
        reply.remove("tipDeclined");
        reply.put("tipWindowMinutes", takesTips(order) ? order.getInt("tipWindowMinutes") : 0);
        JSONObject store = store(order.getString("storeWaypointID"));
        reply.put("bStoreAvailable", store.getBoolean("bStoreIsCurrentlyOpen"));
        for (JSONObject item : list(reply.getJSONArray("inventoryItems"))) {
            boolean available = true;
            try {
                item(store, item.getString("inventoryItemID"));
            } catch (Refusal gone) {
                available = false;
            }
            item.put("inventoryItemAvailable", available);
        }
        return reply;
    }

    private static boolean mine(JSONObject order, String email) throws JSONException {
        return !order.getBoolean("guest") && order.getString("email").equalsIgnoreCase(email);
    }

    private static boolean active(JSONObject order) throws JSONException {
        int status = order.getInt("orderStatus");
        return status == 0 || status == 1 || status == 4;
    }

    private JSONObject ordered(String email, String orderID) throws Exception {
        for (JSONObject order : orders) {
            if (order.getString("orderID").equals(orderID) && order.getString("email").equalsIgnoreCase(email)) {
                return order;
            }
        }
        throw new Refusal("No order " + orderID + " of " + email + ".");
    }

    private JSONObject held(String email, String orderID) throws Exception {
        JSONObject order = ordered(email, orderID);
        if (!order.getBoolean("bHoldOrder") || !active(order)) {
            throw new Refusal("Order " + orderID + " is not on hold.");
        }
        return order;
    }

    private JSONArray byIds(String ids, boolean activeOnly) throws Exception {
        JSONArray found = new JSONArray();
        List<String> wanted = Arrays.asList((ids == null ? "" : ids).split(","));
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            if (wanted.contains(order.getString("orderID")) && (!activeOnly || active(order))) {
                found.put(reply(order));
            }
        }
        return found;
    }

    /** One page of the customer's orders, the newest first. */
    private JSONObject history(Map<String, String> q) throws Exception {
        int start = Integer.parseInt(q.get("orderHistoryStartIndex"));
        int count = Integer.parseInt(q.get("orderHistoryRequestedNumberOfRecords"));
        List<JSONObject> theirs = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (mine(orders.get(i), q.get("email"))) {
                theirs.add(orders.get(i));
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(theirs.size(), start + count); i++) {
            page.put(reply(theirs.get(i)));
        }
        return new JSONObject().put("orders", page).put("orderHistoryStartIndex", start)
                .put("orderHistoryRequestedNumberOfRecords", count).put("orderHistoryTotalNumberOfRecords", theirs.size());
    }

    private JSONObject rate(Map<String, String> q) throws Exception {
        JSONObject order = ordered(q.get("email"), q.get("orderID"));
        String rating = q.get("storeRating");
        // a completed order, or one placed and not cancelled while its rating window is open, as the SDK's canBeRated reads
        boolean open = order.getInt("orderStatus") == 2
                || order.getInt("orderStatus") != 3 && minutesSince(order) < order.getInt("orderHistoryStarRatingWindowMinutes");
        if (!open || !"0".equals(order.getString("storeRating"))) {
            throw new Refusal("Order " + q.get("orderID") + " can't be rated.");
        }
        if (rating == null || !rating.matches("[1-5]")) {
            throw new Refusal("A rating is 1 to 5 stars.");
        }
        order.put("storeRating", rating).put("storeComment", q.get("storeComment") == null ? "" : q.get("storeComment"));
        return new JSONObject().put("orderID", order.getString("orderID"));
    }

    private static long minutesSince(JSONObject order) throws JSONException {
        String date = order.getString("orderDateUTC");
        return (System.currentTimeMillis() - Long.parseLong(date.substring("/Date(".length(), date.indexOf('+')))) / 60000;
    }

    /** A tip goes on a customer's saved card, for an order placed: not for a guest's order, a held or cancelled one, or once declined. */
    private static boolean takesTips(JSONObject order) throws JSONException {
        return !order.getBoolean("guest") && !order.getBoolean("bHoldOrder") && order.getInt("orderStatus") != 3 && !order.optBoolean("tipDeclined");
    }

    /** Keeps a tip of an order, charged to one of its customer's saved cards while the order's tip window is open. */
    private JSONObject tip(JSONObject body) throws Exception {
        JSONObject order = ordered(body.optString("email"), body.optString("orderID"));
        if (!takesTips(order) || order.has("orderTip") || minutesSince(order) >= order.getInt("tipWindowMinutes")) {
            throw new Refusal("Order " + order.getString("orderID") + " takes no tip now.");
        }
        if (card(customer(order.getString("email")), body.optString("btCardToken")) == null) {
            throw new Refusal("Choose one of your saved cards.");
        }
        String amount = body.optString("tipAmount").replace(',', '.');
        if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            throw new Refusal("A tip is an amount above 0.");
        }
        order.put("orderTip", Double.parseDouble(amount));
        return new JSONObject().put("orderID", order.getString("orderID"));
    }

    // ---- the analytics log ----

    private JSONObject track(JSONObject sent) throws Exception {
        String device = sent.optString("deviceUniqueKey");
        JSONObject tracker = trackers.get(device);
        if (tracker == null) {
            tracker = new JSONObject().put("customerID", "trk-" + (trackers.size() + 1)).put("email", "").put("tracks", 0);
            trackers.put(device, tracker);
        }
        if (!sent.optString("email").isEmpty()) {
            tracker.put("email", sent.optString("email"));
        }
        JSONArray tracks = sent.optJSONArray("arrTracks");
        tracker.put("tracks", tracker.getInt("tracks") + (tracks == null ? 0 : tracks.length()));
        return new JSONObject().put("customerID", tracker.getString("customerID")).put("email", tracker.getString("email"));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
