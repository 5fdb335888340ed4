/*
 * Holds one order as parsed from a server JSON object and answers status, pickup, rating and tip
 * questions about it. getCursusOrderFromJSON fills the fields in sequence. It turns the hold flag
 * and status code into OrderStatus and the wrapped millisecond date into a Date via parseDate. It
 * maps card names to OrderCard values through orderCardMap and turns each inventory item into a
 * CursusOrderItem via setItemList. A JSONException stops filling at the failing key and the partly
 * filled order is returned. compareTo sorts newest first, and the rating and tip checks compare
 * minutes since transactionDate with windows read from the same JSON.
 */
package com.welsanix.sky.grabsdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cursus order model
 */
public class CursusOrder implements Comparable<CursusOrder>
{
	private String airportIdent;
	private String orderId;
	private String storeName;
	private String nearestGateToStore;
	private String locusLabsUrl;
	/**
	 * Has no setter; only getCursusOrderFromJSON assigns it. It stays null for an unknown status
	 * code, which makes isPending, isReadyForPickup, isCancelled and isCompleted all false.
	 */
	private OrderStatus orderStatus;
	private Date transactionDate;
	private String discount;
	private List<CursusOrderItem> itemList;
	private boolean mRepeatableOrder;
	private boolean mPartialOrder;

	private String storeWaypointID;
	private String storeOrderComment;
	private String storeOrderRating;
	private String subTotalCostBeforeDiscount;
	private String totalCost;
	private String taxesCost;
	private boolean hasMultipleLocations;

	private String transactionDateDisplay;
	private String transactionTimeDisplay;
	private String message;
	private String promotionMessage;
	private String waypointLatitude;
	private String waypointLongitude;
	private String floorID;
	private String poiID;
	private String storePrepTime;
	private String posId;
	private String orderReadyTimeDisplay;
	private String storePickupLocation;
	private String helpMessage;
	private List<OrderCard> orderCardDisplayOrder;
	private String gateToStore;

	private boolean storeAvailable;

	public boolean isStoreAvailable()
	{
		return storeAvailable;
	}

	public void setStoreAvailable(boolean storeAvailable)
	{
		this.storeAvailable = storeAvailable;
	}

	public String getOrderReadyTimeDisplay()
	{
		return orderReadyTimeDisplay;
	}

	public void setOrderReadyTimeDisplay(String orderReadyTimeDisplay)
	{
		this.orderReadyTimeDisplay = orderReadyTimeDisplay;
	}

	public String getStorePickupLocation()
	{
		return storePickupLocation;
	}

	public void setStorePickupLocation(String storePickupLocation)
	{
		this.storePickupLocation = storePickupLocation;
	}

	public String getHelpMessage()
	{
		return helpMessage;
	}

	public void setHelpMessage(String helpMessage)
	{
		this.helpMessage = helpMessage;
	}

	public String getTipMessage()
	{
		return tipMessage;
	}

	public void setTipMessage(String tipMessage)
	{
		this.tipMessage = tipMessage;
	}

	private String tipMessage;

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public List<OrderCard> getOrderCardDisplayOrder()
	{
		return orderCardDisplayOrder;
	}

	public void setOrderCardDisplayOrder(List<OrderCard> orderCardDisplayOrder)
	{
		this.orderCardDisplayOrder = orderCardDisplayOrder;
	}

	public boolean hasMultipleLocations()
	{
		return hasMultipleLocations;
	}

	public void setHasMultipleLocations(boolean hasMultipleLocations)
	{
		this.hasMultipleLocations = hasMultipleLocations;
	}

	public String getPromotionMessage()
	{
		return promotionMessage;
	}

	public void setPromotionMessage(String promotionMessage)
	{
		this.promotionMessage = promotionMessage;
	}

	public String getLocusLabsUrl()
	{
		return locusLabsUrl;
	}

	public void setLocusLabsUrl(String locusLabsUrl)
	{
		this.locusLabsUrl = locusLabsUrl;
	}

	public String getAirportIdent()
	{
		return airportIdent;
	}

	public void setAirportIdent(String airportIdent)
	{
		this.airportIdent = airportIdent;
	}

	public List<CursusOrderItem> getItemList()
	{
		return itemList;
	}

	/**
	 * Builds a fresh list, so earlier items are dropped. An item missing any required key is
	 * printed and skipped while the others are still added; for example, three items where the
	 * second lacks detailCost give a two-item list.
	 */
	public void setItemList(JSONArray itemList, String orderId)
	{
		this.itemList = new ArrayList<>();
		for (int i = 0; i < itemList.length(); i++)
		{
			CursusOrderItem orderItem = new CursusOrderItem();
			try
			{
				orderItem.setOrderId(orderId);
				orderItem.setOrderItemName(itemList.getJSONObject(i).getString("inventoryItemName"));
				orderItem.setOrderItemPrice(itemList.getJSONObject(i).getString("detailCost"));
				// Quantity is stored for display with an x suffix, so 2 becomes 2x.
				orderItem.setOrderItemQuantity(itemList.getJSONObject(i).getString("quantity") + "x");
				orderItem.setInventoryId(itemList.getJSONObject(i).getString("inventoryItemID"));
				orderItem.setInstructions(itemList.getJSONObject(i).getString("additionalInstructions"));
				// modifiers is optional; when it is absent the item gets an empty component array.
				JSONArray orderComponents = new JSONArray();
				try
				{
					orderComponents = itemList.getJSONObject(i).getJSONArray("modifiers");
				}
				catch (JSONException e)
				{
				}
				orderItem.setOrderComponents(orderComponents);
				this.itemList.add(orderItem);
			}
			catch (JSONException exception)
			{
				exception.printStackTrace();
			}
		}
	}

	public String getOrderId()
	{
		return orderId;
	}

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public String getNearestGateToStore()
	{
		return nearestGateToStore;
	}

	public void setNearestGateToStore(String nearestGateToStore)
	{
		this.nearestGateToStore = nearestGateToStore;
	}

	public String getGateToStore()
	{
		return gateToStore;
	}

	/**
	 * @param gateToStore gate to store can have string like this Gate 45
	 */
	public void setGateToStore(String gateToStore)
	{
		this.gateToStore = gateToStore;
	}

	public boolean isPending()
	{
		return this.getOrderStatus() == OrderStatus.Pending;
	}

	public Boolean isReadyForPickup()
	{
		return this.getOrderStatus() == OrderStatus.Ready;
	}

	public boolean isCancelled()
	{
		return this.getOrderStatus() == OrderStatus.Cancelled;
	}

	public boolean isCompleted()
	{
		return this.getOrderStatus() == OrderStatus.Complete;
	}

	/**
	 * OrderStatus holds a single value, so this is true exactly when the status is Ready.
	 */
	public boolean canBePickedUp()
	{
		return !isCancelled() && !isCompleted() && isReadyForPickup();
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getSubTotalCostBeforeDiscount()
	{
		return subTotalCostBeforeDiscount;
	}

	public void setSubTotalCostBeforeDiscount(String subTotalCostBeforeDiscount)
	{
		this.subTotalCostBeforeDiscount = subTotalCostBeforeDiscount;
	}

	public String getTaxesCost()
	{
		return taxesCost;
	}

	public void setTaxesCost(String taxesCost)
	{
		this.taxesCost = taxesCost;
	}

	public String getTotalCost()
	{
		return totalCost;
	}

	public void setTotalCost(String totalCost)
	{
		this.totalCost = totalCost;
	}

	public Date getTransactionDate()
	{
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public String getStoreWaypointID()
	{
		return storeWaypointID;
	}

	public void setStoreWaypointID(String storeWaypointID)
	{
		this.storeWaypointID = storeWaypointID;
	}

	public String getStoreOrderComment()
	{
		// A null comment is replaced by an empty string in the field, so this getter does not
		// return null.
		if (storeOrderComment == null)
		{
			storeOrderComment = "";
		}
		return storeOrderComment.trim();
	}

	public void setStoreOrderComment(String storeOrderComment)
	{
		this.storeOrderComment = (StringHelpers.isNullOrEmpty(storeOrderComment) ? "" : storeOrderComment.trim());
	}

	public String getStoreOrderRating()
	{
		return storeOrderRating;
	}

	public void setStoreOrderRating(String storeOrderRating)
	{
		this.storeOrderRating = storeOrderRating;
	}

	public String getDiscount()
	{
		return discount;
	}

	public void setDiscount(String discount)
	{
		// Null becomes an empty string; other values are stored trimmed.
		this.discount = (discount == null ? "" : discount.trim());
	}

	public String getWaypointLatitude()
	{
		return waypointLatitude;
	}

	public void setWaypointLatitude(String waypointLatitude)
	{
		this.waypointLatitude = waypointLatitude;
	}

	public String getWaypointLongitude()
	{
		return waypointLongitude;
	}

	public void setWaypointLongitude(String waypointLongitude)
	{
		this.waypointLongitude = waypointLongitude;
	}

	public String getFloorID()
	{
		return floorID;
	}

	public void setFloorID(String floorID)
	{
		this.floorID = floorID;
	}

	public String getPoiID()
	{
		return poiID;
	}

	public void setPoiID(String poiID)
	{
		this.poiID = poiID;
	}

	public String getStorePrepTime()
	{
		return storePrepTime;
	}

	public void setStorePrepTime(String storePrepTime)
	{
		this.storePrepTime = storePrepTime;
	}

	public String getPosId()
	{
		return posId;
	}

	public void setPosId(String posId)
	{
		this.posId = posId;
	}

	public float getStoreOrderRatingFloat()
	{
		// A missing or empty rating counts as 0. A non-numeric value makes Float.parseFloat throw
		// NumberFormatException, which isAlreadyRated and canBeRated pass on to their callers.
		return Float.parseFloat((StringHelpers.isNullOrEmpty(storeOrderRating)) ? "0" : storeOrderRating);
	}

	public OrderStatus getOrderStatus()
	{
		return orderStatus;
	}

	public boolean isRepeatableOrder()
	{
		return mRepeatableOrder;
	}

	public void setRepeatableOrder(boolean orderRepeatable)
	{
		mRepeatableOrder = orderRepeatable;
	}

	public boolean isPartialOrder()
	{
		return mPartialOrder;
	}

	public void setPartialOrder(boolean orderPartial)
	{
		mPartialOrder = orderPartial;
	}

	public String getTransactionDateDisplay()
	{
		return transactionDateDisplay;
	}

	public void setTransactionDateDisplay(String transactionDateDisplay)
	{
		this.transactionDateDisplay = transactionDateDisplay;
	}

	public String getTransactionTimeDisplay()
	{
		return transactionTimeDisplay;
	}

	public void setTransactionTimeDisplay(String transactionTimeDisplay)
	{
		this.transactionTimeDisplay = transactionTimeDisplay;
	}

	/**
	 * Maps the card names sent in orderCardDisplayOrder to OrderCard values; names not in the map
	 * are dropped during parsing.
	 */
	private static final Map<String, OrderCard> orderCardMap = new HashMap<>();

	static
	{
		orderCardMap.put("activeOrderStatus", OrderCard.activeOrderStatus);
		orderCardMap.put("storeMap", OrderCard.storeMap);
		orderCardMap.put("grabMessage", OrderCard.grabMessage);
		orderCardMap.put("orderDetail", OrderCard.orderDetail);
		orderCardMap.put("help", OrderCard.help);
		orderCardMap.put("rating", OrderCard.rating);
		orderCardMap.put("promotion", OrderCard.promotion);
	}

	/**
	 * @param incomingJsonObject
	 * @return CursusOrder returns the basic Cursus Order class from a JSON object
	 */
	public static CursusOrder getCursusOrderFromJSON(JSONObject incomingJsonObject)
	{
		CursusOrder order = new CursusOrder();
		// Keys read with getString or getBoolean are required: a missing one throws JSONException,
		// caught below, so each field set after that point keeps its default. Keys read with the
		// opt methods fall back to the given default instead.
		try
		{
			order.setAirportIdent(incomingJsonObject.getString("airportIdent"));

			// The hold flag wins over the status code: bHoldOrder true with orderStatus 1 gives
			// Pending, not Ready. A missing orderStatus reads as 0, Placed, and codes outside 0 to
			// 4 leave the status null.
			if (incomingJsonObject.optBoolean("bHoldOrder", false))
			{
				order.orderStatus = OrderStatus.Pending;
			}
			else
			{
				switch (incomingJsonObject.optInt("orderStatus", 0))
				{
					case 0:
						order.orderStatus = OrderStatus.Placed;
						break;
					case 1:
						order.orderStatus = OrderStatus.Ready;
						break;
					case 2:
						order.orderStatus = OrderStatus.Complete;
						break;
					case 3:
						order.orderStatus = OrderStatus.Cancelled;
						break;
					case 4:
						order.orderStatus = OrderStatus.DeliveryInProgress;
						break;
					default:
						break;
				}
			}

			incomingJsonObject.getString("orderDateUTC");
			// parseDate falls back to the current time when the string is not in the /Date(...)/
			// form.
			order.setTransactionDate(parseDate(incomingJsonObject.getString("orderDateUTC")));
			order.setTransactionDateDisplay(incomingJsonObject.getString("orderDateDisplay"));
			order.setTransactionTimeDisplay(incomingJsonObject.getString("orderTimeDisplay"));

			order.setStoreAvailable(incomingJsonObject.optBoolean("bStoreAvailable", false));
			// The windows and the tip default to 0, and a window of 0 makes canBeRated or
			// isValidForTip false for any order not dated in the future.
			order.tipWindowMinutes = incomingJsonObject.optInt("tipWindowMinutes", 0);
			order.orderHistoryStarRatingWindowMinutes = incomingJsonObject.optInt("orderHistoryStarRatingWindowMinutes", 0);
			order.tipAmount = (float) incomingJsonObject.optDouble("orderTip", 0);

			order.setOrderId(incomingJsonObject.getString("orderID"));
			order.setDiscount(incomingJsonObject.getString("orderDiscount"));
			order.setSubTotalCostBeforeDiscount(incomingJsonObject.getString("orderCost"));
			order.setTotalCost(incomingJsonObject.getString("totalCost"));
			order.setTaxesCost(incomingJsonObject.getString("taxes"));
			order.setStoreName(incomingJsonObject.getString("storeName"));
			order.setNearestGateToStore(incomingJsonObject.getString("nearGate"));
			// nearGate is kept raw and also with a Gate prefix, so the value B12 gives Gate B12.
			order.setGateToStore("Gate " + incomingJsonObject.getString("nearGate"));
			order.setStoreWaypointID(incomingJsonObject.getString("storeWaypointID"));

			order.setStoreOrderComment(incomingJsonObject.getString("storeComment"));
			order.setStoreOrderRating(incomingJsonObject.getString("storeRating"));
			order.setPoiID(incomingJsonObject.getString("poiID"));
			order.setWaypointLatitude(incomingJsonObject.getString("storeWaypointLatitude"));
			order.setWaypointLongitude(incomingJsonObject.getString("storeWaypointLongitude"));

			order.setFloorID(incomingJsonObject.getString("floorID"));
			order.setStorePrepTime(incomingJsonObject.getString("storePrepTime"));
			order.setPosId(incomingJsonObject.getString("posOrderID"));
			order.setPartialOrder(incomingJsonObject.getBoolean("bOrderPartial"));
			order.setRepeatableOrder(incomingJsonObject.getBoolean("bOrderRepeatable"));

			order.setOrderReadyTimeDisplay(incomingJsonObject.optString("orderReadyTimeDisplay", ""));
			order.setStorePickupLocation(incomingJsonObject.optString("storePickupLocation", ""));
			order.setHelpMessage(incomingJsonObject.optString("helpMessage", ""));
			order.setMessage(incomingJsonObject.optString("grabMessage", ""));
			order.setPromotionMessage(incomingJsonObject.optString("promotionMessage", ""));
			order.setLocusLabsUrl(incomingJsonObject.optString("locusLabsURL", ""));

			// A missing count reads as 0, so only a count of 2 or more marks the store as having
			// multiple locations.
			if (incomingJsonObject.optInt("storeMultiLocationCount", 0) < 2)
			{
				order.setHasMultipleLocations(false);
			}
			else
			{
				order.setHasMultipleLocations(true);
			}
			// Cards keep the server's order and its duplicates, and empty or unknown names are
			// skipped. For a logged-out user the names storeMap, promotion, foo yield just
			// storeMap. A missing or empty array gives an empty list rather than null.
			JSONArray cardNames = incomingJsonObject.optJSONArray("orderCardDisplayOrder");
			List<OrderCard> orderCards = new ArrayList<>();
			if (cardNames != null && cardNames.length() > 0)
			{
				for (int i = 0; i < cardNames.length(); i++)
				{
					String card = cardNames.optString(i, "");
					if (!StringHelpers.isNullOrEmpty(card))
					{
						// the promotion card is only shown to logged-in users
						if (orderCardMap.containsKey(card) && !(
							(orderCardMap.get(card) == OrderCard.promotion) && !Grab.getLoginManager().isUserLoggedIn(Grab.getApplicationContext()))
							)
						{
							orderCards.add(orderCardMap.get(card));
						}
					}
				}
			}

			order.setOrderCardDisplayOrder(orderCards);
			// Items are parsed last, so a failure earlier in this method leaves itemList null;
			// setItemList stamps each item with the order ID read above.
			JSONArray itemArray = incomingJsonObject.getJSONArray("inventoryItems");
			order.setItemList(itemArray, order.getOrderId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return order;

	}

	public static enum OrderStatus
	{
		Placed, Ready, Complete, Cancelled, DeliveryInProgress, Pending
	}

	public static enum OrderCard
	{
		activeOrderStatus, storeMap, grabMessage, orderDetail, help, promotion, rating
	}

	private static Pattern patternDateRegex;
	/**
	 * Matches strings like /Date(123-0500)/: group 1 is everything before the sign and group 2 is
	 * the digits after it.
	 */
	private static String strREGEX_SYSTEM_DATE = "/Date\\(([^+\\-]+)[+\\-]([0-9]+)\\)/";

	static
	{
		patternDateRegex = Pattern.compile(strREGEX_SYSTEM_DATE, Pattern.CASE_INSENSITIVE);

	}

	/**
	 * Both strings go through the same day-first pattern. Null, empty or unparseable input returns
	 * false, as does any date not strictly after the reference one.
	 */
	static boolean isOrderDateBiggerThanDefaultDate(String orderDate)
	{

		if (!StringHelpers.isNullOrEmpty(orderDate))
		{

			String defaultDate = "1/1/1900 12:00:00 AM";
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss aaa");

			try
			{
				Date defaultDateInDateFormat = sdf.parse(defaultDate);
				Date orderDateInDateFormat = sdf.parse(orderDate);
				if (orderDateInDateFormat.after(defaultDateInDateFormat))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

		}

		return false;
	}

	/**
	 * Without a full match the result is the current time. With a match, group 1 is read as
	 * milliseconds since the epoch and becomes the returned instant, and group 2 is set as the
	 * calendar's time zone ID. A group 1 that is not a whole number throws NumberFormatException,
	 * which getCursusOrderFromJSON does not catch.
	 */
	private static Date parseDate(String strSource)
	{
		Date result = new Date();
		final Matcher matchDate = (Matcher) patternDateRegex.matcher(strSource);
		boolean isMatched = matchDate.matches() && matchDate.start() == 0 && matchDate.end() == strSource.length();
		if (isMatched && matchDate.groupCount() > 1)
		{
			Calendar calSource = Calendar.getInstance();
			calSource.setTimeInMillis(Long.parseLong(matchDate.group(1)));
			calSource.setTimeZone(TimeZone.getTimeZone(matchDate.group(2)));
			result = calSource.getTime();
		}

		return result;
	}

	/**
	 * Dates compare in reverse, so sorting puts the newest first: when the other order is later,
	 * this one sorts after it. Both orders need a non-null transactionDate.
	 */
	@Override
	public int compareTo(CursusOrder cursusOrder)
	{
		if (cursusOrder.getTransactionDate().after(this.getTransactionDate()))
		{
			return 1;
		}
		else if (cursusOrder.getTransactionDate().before(this.getTransactionDate()))
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Whole minutes since the order was placed; the tip and rating windows count from then.
	 */
	private long minutesSinceOrder()
	{
		return (System.currentTimeMillis() - transactionDate.getTime()) / 60000;
	}

	/**
	 * For example, with a 60-minute window, an order placed 30 minutes ago with rating 0 can be
	 * rated; at minute 60, or with rating 4, it cannot.
	 */
	public boolean canBeRated()
	{
		return !isAlreadyRated() && minutesSinceOrder() < orderHistoryStarRatingWindowMinutes;
	}

	public boolean isAlreadyRated()
	{
		return getStoreOrderRatingFloat() > 0;
	}

	/**
	 * A tip of exactly 0 means no tip yet; the tip is offered only while the whole minutes since
	 * the order stay under tipWindowMinutes.
	 */
	public boolean isValidForTip()
	{
		return tipAmount == 0 && minutesSinceOrder() < tipWindowMinutes;
	}

	/**
	 * True when a tip window exists and a positive tip was recorded, no matter how much time has
	 * passed.
	 */
	public boolean storeValidForTippingAndTipped()
	{
		return tipWindowMinutes > 0 && tipAmount > 0;
	}

	/**
	 * Public and set directly by getCursusOrderFromJSON, defaulting to 0 when the JSON omits them.
	 */
	public int orderHistoryStarRatingWindowMinutes;
	public int tipWindowMinutes = 0;
	public float tipAmount = 0;
	public String storeImageName;

}
