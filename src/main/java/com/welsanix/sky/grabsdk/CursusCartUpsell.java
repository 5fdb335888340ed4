/*
 * Shows one suggested extra item and lets the user add it to the cart or decline. onCreate reads
 * the item as JSON from the start bundle, fills the image and text views, and wires both buttons
 * to one click listener. Declining logs the action and closes with RESULT_CANCELED; accepting logs
 * it and runs addToCart, which builds a one-unit order item, appends it to the stored cart or to a
 * new cart made from saved store data, and sends that cart to OrderProvider. Only when that
 * request succeeds is the cart stored and returned to the caller as JSON under "upsell" with
 * RESULT_OK.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CursusCartUpsell extends CursusActivityBase {
	
	private static Context _context;
	private InventoryItemSub _Item;
    private ImageView upsellImage;
    private StyledTextView upsellName;
    private StyledTextView upsellDescription;
    private StyledTextView upsellCost;
    private StyledTextView btnYes;
    private StyledTextView btnNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		
		// When the activity is already finishing after super.onCreate, no view is set up.
		if(isFinishing()){
			return;
		}
		
		Bundle bundle = initializeBundle(savedInstanceState);
		
		//Set the context for other functions
	    _context = this;
	    
	    // set the activity view
		setContentView(R.layout.activity_cart_upsell);
		
		// Without a bundle the layout is shown, but neither button gets a listener, so neither
		// responds.
		if(bundle != null){
			btnYes = (StyledTextView) findViewById(R.id.cart_upsell_button_add);
			btnYes.setOnClickListener(onClick);			
			
			btnNo = (StyledTextView) findViewById(R.id.cart_upsell_button_nothanks);
			btnNo.setOnClickListener(onClick);
			
			if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
				btnYes.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
				btnNo.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
			}
		
			// An absent extra yields "". Whenever Gson gives back null, _Item stays null, the
			// detail views keep their layout content, and addToCart does nothing.
			String itemjson = bundle.getString("bundle_extra_upsell_item", "");
            _Item = new Gson().fromJson(itemjson, InventoryItemSub.class);

            // update the upsell item details
            if(_Item != null){
                upsellImage = (ImageView) findViewById(R.id.cart_upsell_image);
                upsellName = (StyledTextView) findViewById(R.id.cart_upsell_item_name);
                upsellDescription = (StyledTextView) findViewById(R.id.cart_upsell_item_description);
                upsellCost = (StyledTextView) findViewById(R.id.cart_upsell_item_price);

                try{
                    // Volley's ImageLoader passes a cached bitmap to the listener right away and
                    // otherwise sets it later. The listener's default and error images are 0, so
                    // it sets nothing until a bitmap arrives.
                    Grab.getInstance().getImageLoader().get(
                	    CursusData.getMenuImagePath(_Item.getImageName()),
                        ImageLoader.getImageListener(upsellImage, 0, 0));

                    // Checked right after the request, so an image not yet delivered gets the
                    // upsell_bg placeholder, which the listener replaces if the bitmap loads. Any
                    // exception from the loader or the path lookup also falls back to the
                    // placeholder.
                    if (!hasImage(upsellImage)) {
                            upsellImage.setImageResource(R.drawable.upsell_bg);
                    }
                } catch (Exception e) {
                    upsellImage.setImageResource(R.drawable.upsell_bg);
                }

                upsellName.setText(_Item.getName());
                upsellDescription.setText(_Item.getDescription());
                upsellCost.setText(_Item.getCost());
            }
		}
	}
	
	private View.OnClickListener onClick = new View.OnClickListener()
	{			
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			if(id == R.id.cart_upsell_button_nothanks)
			{
                //Analytics
                try{
                    // "10" is passed for declining and "9" for adding. Any exception here,
                    // including one from a null _Item, is swallowed so the button still acts.
                    CursusLog log = new CursusLog();
                    log.logCustomerAction(CursusCartUpsell.this, "10", "inventoryItemID:"+_Item.getInventoryID());
                }catch (Exception ex){

                }

				setResult(RESULT_CANCELED);
				finish();
			}
			else if (id == R.id.cart_upsell_button_add)
			{
                //Analytics
                try{
                    CursusLog log = new CursusLog();
                    log.logCustomerAction(CursusCartUpsell.this, "9", "inventoryItemID:"+_Item.getInventoryID());
                }catch (Exception ex){

                }

                addToCart();
			}			
		}		
	};

    private void addToCart(){

        // With no item nothing happens, and the screen stays open.
        if(_Item == null){
            return;
        }

        GrabOrderItem grabOrderItem = new GrabOrderItem();
        // The cart models wrap these arrays with Arrays.asList and loop over them, so they are
        // given as empty arrays rather than left unset.
        GrabInventoryOption[] options = new GrabInventoryOption[0];
        GrabInventoryChoice[] choices = new GrabInventoryChoice[0];

        grabOrderItem.setInventoryOptions(options);
        grabOrderItem.setInventoryChoices(choices);
        grabOrderItem.setInventorySubID(_Item.getInventorySubID());
        // The item's description is stored as the sub name, which the cart list may show as the
        // bracketed subtitle.
        grabOrderItem.setInventorySubName(_Item.getDescription());
        grabOrderItem.setInventoryUpsellItem(_Item.getInventoryUpsell());

        // If any of these getters throws, the rest of the block is skipped, and the item is still
        // added with those fields unset.
        try {
            grabOrderItem.setInventoryOrder(_Item.getInventoryOrder());
            grabOrderItem.setInventoryItemID(_Item.getInventoryID());
            grabOrderItem.setInventoryItemName(_Item.getName());
        }catch (Exception ex){
        }

        try{
            // Only "$" is stripped before parsing. A cost written with any other symbol or format
            // fails to parse, and the item is not added.
            String price = _Item.getCost().replace("$", "");
            // Example: cost "$4.50" becomes "4.50" and a base price of 4.5.
            grabOrderItem.setBasePrice(Double.valueOf(price));
        }
        catch (NumberFormatException ex){
            grabOrderItem.setBasePrice(0.0);
            ex.printStackTrace();
            alertMessage(getResources().getString(R.string.upsell_failed_to_add));
            return;
        }

        // Upsell items are always added one unit at a time.
        grabOrderItem.setQuantity(1);

        GrabCart shoppingCart = GrabCartHelper.getShoppingCart();
        final GrabCart finalCart;

        // With no stored cart, a new one is made from saved preferences; the airport code defaults
        // to "" when absent.
        if(shoppingCart == null){
            shoppingCart = new GrabCart();

            SharedPreferences mPrefs = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, MODE_PRIVATE);

            String airportCode = mPrefs.getString(SharedPreferencesKeys.currentAirportIdentifierKey, "");
            shoppingCart.setAirportIdentifier(airportCode);

            try {
                // A missing or invalid store entry throws JSONException. The fields after the
                // failing key, including the user email, stay unset, yet the cart still gets the
                // new item.
                JSONObject currentStoreJSON = new JSONObject(mPrefs.getString(SharedPreferencesKeys.currentStoreKey, ""));
                shoppingCart.setStoreWaypointID(currentStoreJSON.getString("storeWaypointID"));
                shoppingCart.setStoreName(currentStoreJSON.getString("storeName"));
                shoppingCart.setStoreNearGate(currentStoreJSON.getString("nearGate"));
                shoppingCart.setStorePrepTime(currentStoreJSON.getString("storePrepTime"));
                shoppingCart.setStoreID(currentStoreJSON.getString("storeID"));
                shoppingCart.setStoreWaypointDescription(currentStoreJSON.getString("storeWaypointDescription"));
                shoppingCart.setUserEmail(Grab.getLoginManager().getUserEmail(this));
            } catch (JSONException e) {
            }

            List<GrabOrderItem> OrderItems = new ArrayList<GrabOrderItem>();
            OrderItems.add(grabOrderItem);
            shoppingCart.setOrderItems(OrderItems);
        }
        else{
            // The item is appended to the list the stored cart returns; the cart is saved again
            // through storeShoppingCart only after the server call succeeds.
            List<GrabOrderItem> orderItems = shoppingCart.getOrderItems();

            orderItems.add(grabOrderItem);
            shoppingCart.setOrderItems(orderItems);
        }

        // finalCart and item are final copies so the anonymous callback can use them.
        finalCart = shoppingCart;

        OrderProvider provider = new OrderProvider();

        final GrabOrderItem item = grabOrderItem;

        provider.getShoppingCartTaxFree(this, shoppingCart, new Procedure<HttpGenericResponse<JSONObject>>() {
                @Override
                public void execute(HttpGenericResponse<JSONObject> response) {
                    // On success the cart is stored, the add is logged, and the whole cart goes
                    // back as JSON. On error an alert is shown and the activity stays open, so the
                    // user can try again or decline.
                    if (response.Error == null)
                    {
                        GrabCartHelper.storeShoppingCart(finalCart);

                        //Log Upsell Item Add Success Event in Answers
                        item.logItemAddToAnswers(true, finalCart.getStoreName());

                        // respond back to the calling activity
                        String json = new Gson().toJson(finalCart);
                        Intent intent = new Intent();
                        intent.putExtra("upsell", json);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else{
                        alertMessage(getResources().getString(R.string.upsell_failed_to_add));
                    }
                }
        });
    }

    /**
     * True when the view has a drawable; for a BitmapDrawable the bitmap must also be non-null.
     * Any other drawable type counts as an image.
     */
    private boolean hasImage(ImageView view) {
        boolean hasImage = false;
        Drawable drawable = null;
        if (view.getDrawable() != null) {
            drawable = view.getDrawable();
            hasImage = true;
        }

        if (hasImage && drawable != null)
        {
            if ((drawable instanceof BitmapDrawable))
            {
                hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
            }
        }

        return hasImage;
    }

}
