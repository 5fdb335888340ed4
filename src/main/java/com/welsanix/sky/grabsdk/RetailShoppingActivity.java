/*
 * Shows one retail inventory item read from shared preferences and lets the user pick options, set
 * a quantity and add the item to the cart. onCreate parses the item and then builds four inner
 * wrappers, each owning one part of the layout: an image carousel, the name and price details, the
 * quantity and total bar, and a list of option spinners. The wrappers share the activity's
 * itemCount, unitPrice and inventoryItem. A size pick changes unitPrice, and the bottom bar then
 * recomputes the total and pushes the unit price to the middle part. Adding to the cart runs a
 * chain of callbacks: append an order item, apply a promotion for logged-in users, request the
 * cart cost, store the cart and open the cart screen.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welsanix.sky.grabsdk.RetailInventoryItem.MainOptionChoice;
import com.welsanix.sky.grabsdk.RetailInventoryItem.MainOptionChoiceGroup;
import com.welsanix.sky.grabsdk.commonclasses.CursusSmoothScroller;
import com.welsanix.sky.grabsdk.component.CursusCirclePageIndicator;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar field, getTintedBackButton and alertMessage come from the base class; everything
 * else this screen needs is read from shared preferences.
 */
public class RetailShoppingActivity extends CursusActivityCartIconBase {

    /**
     * Parsed once in onCreate from the stored item JSON. The option spinners set choiceSelected
     * flags on its choice objects, and createGrabOrderItem reads them back through
     * getSelectedChoices.
     */
    private RetailInventoryItem inventoryItem;
    /**
     * storeJson is filled by setupToolbar and later supplies the store fields of a new cart in
     * addToCart; itemJSON holds the raw object the item was parsed from.
     */
    private JSONObject storeJson, itemJSON;

    //////////////////////////////////////// UI Part wrapper classes     /////////////////////////


    private BottomUIPartWrapper bottomUIPartWrapper;
    /**
     * Built in onCreate in a fixed order. The bottom part's constructor calls
     * middleUIPartWrapper.updatePrice, so the middle part must exist first. The options part is
     * only reached from the add-to-cart click, after construction is done.
     */
    private MiddleUIPartWrapper middleUIPartWrapper;
    private TopUIPartWrapper topUIPartWrapper;
    private OptionsUIPartWrapper optionsUIPartWrapper;

    ////////////////////////////////////// Pricing/inventory instance fields  ///////////////////////

    private int itemCount = 1;
    /**
     * Together with itemCount (starting at 1), this gives the total in the bottom bar and the base
     * price and quantity of the order item. It starts at the item's retail price and is replaced
     * by the parsed price of a chosen size.
     */
    private double unitPrice = 0;

    ////////////////////////////////////////////// Lifecycle&helpers   //////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may leave the activity finishing; in that case no layout or wrappers are
        // built.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_retail_shopping);


        try {
            // The item comes from the shared preferences store under the current-item key; a
            // JSONException is printed and setup continues.
            initializeBundle(savedInstanceState);
            SharedPreferences prefs = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE);

            itemJSON = new JSONObject(prefs.getString(SharedPreferencesKeys.currentItemKey, ""));
            inventoryItem = new RetailInventoryItem();
            inventoryItem.parseFromJSONObject(itemJSON, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unitPrice = inventoryItem.retailPrice;

        setupToolbar();

        // The carousel's size depends on the screen width and is applied later, in onResume,
        // rather than here.
        topUIPartWrapper = new TopUIPartWrapper();
        middleUIPartWrapper = new MiddleUIPartWrapper();
        bottomUIPartWrapper = new BottomUIPartWrapper();
        optionsUIPartWrapper = new OptionsUIPartWrapper();

        try {
            CursusLog logger = new CursusLog();
            // Records a customer action tagged with the item id. Any exception from logging is
            // swallowed so that it cannot stop the screen from opening.
            logger.logCustomerAction(RetailShoppingActivity.this, "7", "inventoryItemID:"
                    + inventoryItem.getInventoryItemId());
        } catch (Exception e) {

        }

    }



    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume: it sizes the carousel to the screen width, or hides it when the
        // item has no images.
        topUIPartWrapper.setupRecyclerViewWidthHeightRatio();

    }


    private void setupToolbar() {


        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        try {
            SharedPreferences prefs = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE);
            // storeJson is kept for addToCart. If parsing fails, storeJson stays unset and the
            // title is left unchanged.
            storeJson = new JSONObject(prefs.getString(SharedPreferencesKeys.currentStoreKey, ""));
            getSupportActionBar().setTitle(storeJson.getString("storeName"));
        } catch (JSONException e) {

        }


        toolbar.setNavigationIcon(getTintedBackButton());


        // The navigation icon only closes this screen; the cart is not touched.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    /////////////////////////////////////////////  Add to cart flow   ////////////////////////////////////////

    private void addToCart() {
        // Reuses the cart held by GrabCartHelper. Only when there is none is a new cart filled
        // with the current airport, the store fields from storeJson, the user's email and an empty
        // item list.
        GrabCartHelper grabCartHelper = new GrabCartHelper();
        GrabCart currentShoppingCart = grabCartHelper.getShoppingCart();
        if (currentShoppingCart == null) {

            currentShoppingCart = new GrabCart();

            try {
                SharedPreferences prefs = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE);

                currentShoppingCart.setAirportIdentifier(prefs.getString(SharedPreferencesKeys.currentAirportIdentifierKey, ""));
                currentShoppingCart.setStoreWaypointID(storeJson.getString("storeWaypointID"));
                currentShoppingCart.setStoreName(storeJson.getString("storeName"));
                currentShoppingCart.setStoreNearGate(storeJson.getString("nearGate"));
                currentShoppingCart.setStorePrepTime(storeJson.getString("storePrepTime"));
                currentShoppingCart.setStoreID(storeJson.getString("storeID"));
                currentShoppingCart.setStoreWaypointDescription(storeJson.getString("storeWaypointDescription"));
                currentShoppingCart.setUserEmail(Grab.getLoginManager().getUserEmail(this));
                currentShoppingCart.setOrderItems(new ArrayList<GrabOrderItem>());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The new order item captures itemCount, unitPrice and the selected choices at the moment
        // of the tap. Nothing is stored here; storing happens in the promotion and cost callbacks.
        GrabOrderItem grabOrderItem = createGrabOrderItem();

        currentShoppingCart.getOrderItems().add(grabOrderItem);
        checkShoppingCartPromotion(currentShoppingCart);
    }

    /**
     * Runs before the cost check. For a logged-in user it requests promotions for the email and
     * store waypoint; when any come back, the first one is set on the cart and the cart is stored.
     * A failed request or a parse exception is ignored. Guests go straight to the cost check.
     */
    private void checkShoppingCartPromotion(final GrabCart shoppingCart) {
        if (Grab.getLoginManager().isUserLoggedIn(this)) {
            PromotionProvider promotionProvider = new PromotionProvider();
            promotionProvider.getCustomerPromotionsByEmail(this, Grab.getLoginManager().getUserEmail(this),
                    shoppingCart.getStoreWaypointID(), true, new Procedure<HttpGenericResponse<JSONObject>>() {
                        @Override
                        public void execute(HttpGenericResponse<JSONObject> data) {
                            if (data.Error != null) {
                                //Failed
                            } else {
                                try {
                                    JSONArray promotionArray = data.ResponseObject.getJSONArray("promotions");
                                    if(promotionArray != null && promotionArray.length()> 0) {
                                        GrabPromotion promotion = GrabPromotion.promotionFromPromotionResponse(promotionArray.getJSONObject(0));
                                        shoppingCart.setPromotion(promotion);
										GrabCartHelper.storeShoppingCart(shoppingCart);
                                    }
                                } catch (Exception error) {

                                }
                            }
                            // Reached on success and on failure alike, so the cost step runs once
                            // the promotion request returns.
                            checkShoppingCartCost(shoppingCart);
                        }
                    });

        } else {
            this.checkShoppingCartCost(shoppingCart);
        }
    }
    /**
     * Sends the cart for a cost check. On an error it shows a failure alert and stays on this
     * screen. On success it saves the upsell item id from the response (optString gives an empty
     * string when the field is absent), stores the cart, logs the add and opens the cart screen.
     */
    private void checkShoppingCartCost(final GrabCart shoppingCart) {
        OrderProvider dataProvider = new OrderProvider();
        dataProvider.getShoppingCartTaxFree(this, shoppingCart, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> data) {
                if (data.Error != null) {
                    //Failed
                    alertMessage(getResources().getString(R.string.upsell_failed_to_add));
                } else {


                    shoppingCart.setUpsaleInventoryItemID(data.ResponseObject.optString("upsaleInventoryItemID"));

                    GrabCartHelper.storeShoppingCart(shoppingCart);
                    // A fresh order item built from the same state is used only for the analytics
                    // log; the item already in the cart is left as it is.
                    GrabOrderItem orderItem = createGrabOrderItem();
                    orderItem.logItemAddToAnswers(false, shoppingCart.getStoreName());

                    navigateToCart();
                }
            }
        });

    }

    /**
     * The store's inventory list is passed as a Gson JSON string in an intent extra. finish then
     * removes this screen, so going back from the cart does not return here.
     */
    private void navigateToCart() {
        Gson gson = new Gson();
        String json = gson.toJson(getStoreInventory());
        Intent intent = new Intent(getApplicationContext(), CursusCart.class);
        intent.putExtra("bundle_extra_store_inventory", json);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds a flat list from the inventoryItemMains array of the stored store JSON; each entry
     * takes the sub ID of the first element of its inventoryItemSubs array. A JSONException, such
     * as a missing key, ends the loop and the entries added so far are returned. An unparsable
     * store string gives an empty list.
     */
    private List<InventoryItemSub> getStoreInventory(){

        List<InventoryItemSub> inventoryItemSubs = new ArrayList<>();

        SharedPreferences prefs = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE);
        try {
            JSONObject jsonObject = new JSONObject(prefs.getString(SharedPreferencesKeys.currentStoreKey, ""));
            // This itemCount is a local that shadows the quantity field and counts store entries.
            int itemCount = jsonObject.getJSONArray("inventoryItemMains").length();
            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    InventoryItemSub inventoryItemSub = new InventoryItemSub();
                    inventoryItemSub.setInventoryOrder(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("inventoryOrder"));
                    inventoryItemSub.setInventoryID(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("inventoryItemID"));
                    inventoryItemSub.setCost(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("costDisplay"));
                    inventoryItemSub.setName(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("inventoryItemName"));
                    inventoryItemSub.setDescription(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("inventoryItemDescription"));
                    inventoryItemSub.setInventoryUpsell(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getBoolean("inventoryUpsaleItem"));
                    inventoryItemSub.setImageName(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getString("inventoryItemImageName"));
                    inventoryItemSubs.add(inventoryItemSub);
                    inventoryItemSub.setTaxRate(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getDouble("taxRate"));
                    inventoryItemSub.setInventorySubID(jsonObject.getJSONArray("inventoryItemMains").getJSONObject(i).getJSONArray("inventoryItemSubs").getJSONObject(0).getString("inventoryItemSubID"));

                }
            }
        } catch (org.json.JSONException e) {

        }

        return inventoryItemSubs;
    }

    /**
     * The sub ID and name come from the first sub item, options are an empty array, instructions
     * are empty and the item is never marked as an upsell. Price and quantity come from the
     * fields: unitPrice 12.50 with itemCount 2 gives base price 12.50 and quantity 2.
     */
    private GrabOrderItem createGrabOrderItem() {
        GrabOrderItem retVal = new GrabOrderItem();
        retVal.setInventoryChoices(inventoryItem.getSelectedChoices());
        retVal.setInventoryOptions(new GrabInventoryOption[0]);
        retVal.setInstructions("");
        retVal.setInventorySubID(inventoryItem.firstSubItemId);
        retVal.setInventorySubName(inventoryItem.firstSubItemName);
        retVal.setInventoryUpsellItem(false);
        retVal.setInventoryOrder(inventoryItem.inventoryItemOrder);
        retVal.setInventoryItemID(inventoryItem.getInventoryItemId());
        retVal.setInventoryItemName(inventoryItem.getInventoryItemName());
        retVal.setTaxRate(inventoryItem.inventoryItemTaxRate);
        retVal.setBasePrice(unitPrice);
        retVal.setQuantity(itemCount);
        return retVal;
    }



    /**
     * Called after a size pick changes unitPrice. The bottom part refreshes the count and total
     * and then the middle part's price.
     */
    private void updatePrice() {
        bottomUIPartWrapper.updateCount();
    }

    ////////////////////////////////////////////////////// Ul part wrapper classes, and helpers //////////////////////////////////////
    ////////////////////////////// bottom part wrapper
    private class BottomUIPartWrapper {

        private StyledTextView amountTextView;
        private StyledTextView totalTextView;

        /**
         * Binds the quantity bar and the add-to-cart button. When the item is not purchasable,
         * both the count container and the button are hidden, though their listeners are still
         * attached.
         */
        public BottomUIPartWrapper() {
            findViewById(R.id.activity_retail_shopping_bottom_count_container).setVisibility((inventoryItem.retailIsPurchasable ? View.VISIBLE : View.GONE));
            ((ImageView) findViewById(R.id.activity_retail_shopping_bottom_count_minus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quantity never drops below 1; a tap at 1 does nothing and logs nothing.
                    if (itemCount > 1) {
                        itemCount--;
                        try{
                            CursusLog logger = new CursusLog();
                            logger.logCustomerAction(RetailShoppingActivity.this, "35", "minus, new value:" + (itemCount));
                        } catch (Exception e) {

                        }
                        updateCount();
                    }
                }
            });

            ((ImageView) findViewById(R.id.activity_retail_shopping_bottom_count_plus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retailQuantity of 0 means no cap; otherwise the count stops at it. With
                    // retailQuantity 3 and itemCount 3 the tap is ignored; with itemCount 2 the
                    // count rises to 3.
                    if (inventoryItem.retailQuantity == 0 || itemCount < inventoryItem.retailQuantity) {
                        itemCount++;
                        try{
                            CursusLog logger = new CursusLog();
                            logger.logCustomerAction(RetailShoppingActivity.this, "35", "plus, new value:" + (itemCount));
                        } catch (Exception e) {

                        }
                        updateCount();
                    }
                }
            });


            amountTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_bottom_count));
            totalTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_bottom_total));

            View addToCartButton = findViewById(R.id.activity_retail_shopping_bottom_add_to_cart);
            addToCartButton.setVisibility(inventoryItem.retailIsPurchasable ? View.VISIBLE : View.GONE);

            addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // validSelection shows its own alert and returns false when a needed choice is
                    // missing, so the cart flow only starts with a complete selection.
                    if (optionsUIPartWrapper.validSelection()) {

                        addToCart();
                    }
                }
            });

            // A style color of 0 means none is set, and the layout's own background is kept.
            // Otherwise a stateful background is built from that color and a pressed color derived
            // from it.
            if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
                int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
                addToCartButton.setBackground(Utils.getButtonBackgroundWithStates(
                        Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                        Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                        pressedColor,
                        pressedColor,
                        getResources().getColor(R.color.grab_text_light_gray),
                        getResources().getColor(R.color.grab_text_light_gray),
                        Utils.convertDpToPixelInt(RetailShoppingActivity.this, 5.0F),
                        0)
                );
            }

            // Fills the count and total at once. The middle part must already exist, because
            // updateCount calls into it.
            updateCount();
        }

        /**
         * The total is itemCount times unitPrice in the current airport's currency: 3 items at
         * 4.50 show 13.50 with the airport's symbol. It also resets the middle price text to
         * unitPrice.
         */
        public void updateCount() {
            amountTextView.setText("" + itemCount);
            totalTextView.setText(CurrencyFormatter.format(itemCount * unitPrice, CursusData.retrieveCurrencySymbolForCurrentAirport()));
            middleUIPartWrapper.updatePrice();
        }

    }

    ////////////////////////////// Middle part wrapper
    private class MiddleUIPartWrapper {

        StyledTextView nameTextView;
        StyledTextView descriptionTextView;
        ImageView branLogoImageView;
        StyledTextView priceTextView;
        StyledTextView inStockTextView;
        StyledTextView taxFreeTextView;
        StyledTextView promotionTitleTextView;
        StyledTextView limitationsTextView;
        StyledTextView promotionDetailTextView;

        public MiddleUIPartWrapper() {

            nameTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_name));
            descriptionTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_description));
            branLogoImageView = ((ImageView) findViewById(R.id.activity_retail_shopping_middle_brandlogo_imageview));
            priceTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_price));
            inStockTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_in_stock));
            taxFreeTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_tax_free));
            promotionTitleTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_promotion_title));
            limitationsTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_item_limitations));
            promotionDetailTextView = ((StyledTextView) findViewById(R.id.activity_retail_shopping_middle_promotion_details));

            nameTextView.setText(inventoryItem.getInventoryItemName());
            descriptionTextView.setText(inventoryItem.getInventoryItemDescription());
            setupBrandLogo();
            // Shows the item's cost string as given when the first sub item has no cost; otherwise
            // it formats that cost. This text is replaced right away by updatePrice when the
            // bottom part is built in onCreate.
            priceTextView.setText(StringHelpers.isNullOrEmpty(inventoryItem.firstSubItemCost)
                    ? inventoryItem.getInventoryItemCost()
                    : CurrencyFormatter.format(inventoryItem.firstSubItemCost, CursusData.retrieveCurrencySymbolForCurrentAirport()));
            inStockTextView.setVisibility(inventoryItem.retailInStock ? View.VISIBLE : View.GONE);
            limitationsTextView.setVisibility(inventoryItem.retailItemLimitation ? View.VISIBLE : View.GONE);
            // The promotion-detail link needs a title longer than one character, while the title
            // itself is shown for any non-empty title.
            promotionDetailTextView.setVisibility(!StringHelpers.isNullOrEmpty(inventoryItem.retailPromotionTitle) && inventoryItem.retailPromotionTitle.length() > 1 ? View.VISIBLE : View.GONE);

            // A highlight color of 0 means no style. Otherwise the badges and the two clickable
            // links take that color, and the links get a background built from white and that
            // color.
            if (Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
                inStockTextView.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                limitationsTextView.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());
                promotionDetailTextView.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());


                limitationsTextView.setBackground(Utils.getButtonBackgroundWithStates(
                        Color.WHITE,
                        Grab.getGrabStyles().getGrabHighlightedTextColor(),
                        0,
                        0,
                        0,
                        0,
                        3,
                        1
                ));

                promotionDetailTextView.setBackground(Utils.getButtonBackgroundWithStates(
                        Color.WHITE,
                        Grab.getGrabStyles().getGrabHighlightedTextColor(),
                        0,
                        0,
                        0,
                        0,
                        3,
                        1
                ));

            }

            if (StringHelpers.isNullOrEmpty(inventoryItem.retailPromotionTitle))
                promotionTitleTextView.setVisibility(View.GONE);
            else {
                promotionTitleTextView.setVisibility(View.VISIBLE);
                promotionTitleTextView.setText(inventoryItem.retailPromotionTitle);
            }
            // The tax-free label keeps its layout visibility unless the item is not tax free.
            if (!inventoryItem.retailTaxFree) {
                taxFreeTextView.setVisibility(View.GONE);
            }

            limitationsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DutyFreeLimitationsDialogFragment.showDutyFreeLimitationsDialog(RetailShoppingActivity.this);
                }
            });

            promotionDetailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromotionDetailDialogFragment.showPromotionDetail(inventoryItem, RetailShoppingActivity.this);
                }
            });
        }

        /**
         * With no brand image, the whole logo container is hidden. Otherwise spaces in the URL
         * become %20 before the Volley ImageLoader fetches it. The callback holds the view only
         * weakly and skips a null bitmap, which ImageLoader passes when it answers immediately
         * without a cached image.
         */
        private void setupBrandLogo() {
            if (StringHelpers.isNullOrEmpty(inventoryItem.retailBrandImage)) {
                findViewById(R.id.activity_retail_shopping_middle_brandlogo_container).setVisibility(View.GONE);
            } else {
                String downloadURL = inventoryItem.retailBrandImage.replace(" ", "%20");

                final WeakReference<ImageView> weakImageView = new WeakReference<ImageView>(branLogoImageView);

                Grab.getInstance().getImageLoader().get(downloadURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (weakImageView.get() == null) return;
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            weakImageView.get().setImageDrawable(bitmapDrawable);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                });
            }
        }

        /**
         * Shows unitPrice formatted for the current airport, so after a size pick this text shows
         * the picked size's price.
         */
        public void updatePrice() {
            priceTextView.setText(CurrencyFormatter.format(unitPrice, CursusData.retrieveCurrencySymbolForCurrentAirport()));
        }

    }

    ////////////////////////////// Top part wrapper
    private class TopUIPartWrapper {

        CursusCirclePageIndicator pagerIndicator;
        /**
         * Index of the shown image. The arrows and moveToNearestLocation keep it within the image
         * range.
         */
        int currentIndex;
        RetailSlidingImageAdapter slidingImageAdapter;
        RelativeLayout slideshowContainer;
        RecyclerView recyclerView;
        /**
         * True while a scroll started by updateUIForNewImage is running, so the scroll listener
         * does not snap again in response to its own motion. It is cleared when that scroll goes
         * idle.
         */
        private boolean programaticallyScrolling = false;

        public TopUIPartWrapper() {

            findViewById(R.id.activity_retail_top_previous_imageview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous wraps from the first image to the last: with 4 images, index 0
                    // becomes 3.
                    currentIndex--;
                    if (currentIndex < 0)
                        currentIndex = inventoryItem.retailImageUrls.size() - 1;
                    programaticallyScrolling = true;
                    updateUIForNewImage();
                }
            });
            findViewById(R.id.activity_retail_top_next_imageview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next wraps past the end: with 4 images, index 3 becomes 4, which resets to
                    // 0.
                    currentIndex++;
                    if (currentIndex == inventoryItem.retailImageUrls.size())
                        currentIndex = 0;
                    programaticallyScrolling = true;
                    updateUIForNewImage();
                }
            });

            pagerIndicator = (CursusCirclePageIndicator) findViewById(R.id.activity_retail_top_pager);

            pagerIndicator.setPageCount(inventoryItem.retailImageUrls.size());
            pagerIndicator.setCurrentPageIndex(0);

            if (Grab.getGrabStyles().getMenuOptionSelectionColor() != 0) {
                pagerIndicator.setSelectedColor(Grab.getGrabStyles().getMenuOptionSelectionColor());
            }


            slidingImageAdapter = new RetailSlidingImageAdapter(RetailShoppingActivity.this, inventoryItem);
            slideshowContainer = (RelativeLayout) findViewById(R.id.activity_retail_top_image_slideshow);
            recyclerView = (RecyclerView) findViewById(R.id.activity_retail_top_recyclerview);
            recyclerView.setAdapter(slidingImageAdapter);

            // The layout is horizontal. moveToNearestLocation treats each image as one
            // RecyclerView width wide when turning an offset into an index.
            CursusSmoothScroller layoutManager = new CursusSmoothScroller(RetailShoppingActivity.this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            // Snaps the carousel to whole images after user scrolls, using
            // programaticallyScrolling and isSwiped to tell user gestures from its own scrolls.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                boolean scrollDirectionIsLeft = false;
                boolean isSwiped = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // SETTLING that was not started by code means the user flung. It is marked as
                    // a swipe and snapped at once.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        if (programaticallyScrolling) {
                            return;
                        } else {
                            isSwiped = true;
                            moveToNearestLocation();
                        }
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // On IDLE after a code-driven scroll, the flag is cleared, and without a
                        // swipe nothing more happens. A swipe was already snapped at SETTLING, so
                        // its IDLE only clears isSwiped. A drag released without a fling reaches
                        // IDLE unswiped and is snapped here.
                        if (programaticallyScrolling) {
                            programaticallyScrolling = false;
                            if (!isSwiped) {
                                return;
                            }
                        }
                        if (isSwiped) {
                            isSwiped = false;
                            return;
                        } else {
                            moveToNearestLocation();
                        }
                    } else {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Keeps the last scroll direction for the swipe step; dx below 0 means the
                    // content moved toward the start.
                    scrollDirectionIsLeft = (dx < 0);
                }

                // Rounds the scroll offset to the nearest image: offset 1500 with width 1000 gives
                // 1.5, which rounds to 2. If a swipe would land back on the current image, it
                // moves one step in the swipe direction. The result is then clamped to the image
                // range, so with 3 images an index of 3 becomes 2.
                private void moveToNearestLocation() {
                    //find index of nearest image

                    int possibleIndex = (int) Math.round(
                            (double) recyclerView.computeHorizontalScrollOffset() / (double) recyclerView.getWidth());
                    if (isSwiped && currentIndex == possibleIndex)
                        possibleIndex = possibleIndex + (scrollDirectionIsLeft ? -1 : 1);
                    //check possible index out of range
                    if (possibleIndex < 0)
                        possibleIndex = 0;
                    else if (possibleIndex >= inventoryItem.retailImageUrls.size())
                        possibleIndex = inventoryItem.retailImageUrls.size() - 1;


                    // The flag is set before scrolling, so the SETTLING and IDLE events that
                    // follow are not treated as user input.
                    currentIndex = possibleIndex;
                    programaticallyScrolling = true;
                    updateUIForNewImage();

                }
            });

        }

        /**
         * Hides the slideshow when there are no images. Otherwise it sets the full screen width
         * with a 900 by 480 aspect: a width of 1080 gives a height of 576.
         */
        private void setupRecyclerViewWidthHeightRatio() {

            if (inventoryItem.retailImageUrls.size() == 0) {
                slideshowContainer.setVisibility(View.GONE);
            } else {
                Display display = getWindow().getWindowManager().getDefaultDisplay();
                int screenWidth = display.getWidth();
                int screenHeight = (int) (screenWidth * (480.0 / 900));
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                slideshowContainer.setLayoutParams(params);
            }

        }

        /**
         * Moves the indicator and smooth-scrolls to currentIndex; every caller sets
         * programaticallyScrolling first.
         */
        private void updateUIForNewImage() {
            pagerIndicator.setCurrentPageIndex(currentIndex);
            recyclerView.smoothScrollToPosition(currentIndex);
        }

    }


    ////////////////////////////// Options part wrapper


    private class OptionsUIPartWrapper {

        private ResizingNonScrollableListView mListView;

        /**
         * Hidden when the item has neither a size choice nor option groups. Otherwise the size
         * group, renamed with the select-size text, is placed first, followed by the other groups.
         * The price update in the spinner listener relies on the size group being at position 0.
         */
        public OptionsUIPartWrapper() {
            mListView = (ResizingNonScrollableListView) findViewById(R.id.activity_retail_shopping_options_listview);
            boolean hasOptions = inventoryItem.hasSelectSizeOption() || (inventoryItem.mainOptionChoiceGroups.size() > 0);
            if (!hasOptions) {
                findViewById(R.id.activity_retail_shopping_options_container).setVisibility(View.GONE);
            } else {

                List<MainOptionChoiceGroup> groups = new ArrayList<>();
                if (inventoryItem.hasSelectSizeOption()) {
                    inventoryItem.inventoryItemSubs.groupName = getString(R.string.retail_select_size);
                    groups.add(inventoryItem.inventoryItemSubs);
                }
                groups.addAll(inventoryItem.mainOptionChoiceGroups);

                RetailItemOptionsAdapter adapter = new RetailItemOptionsAdapter(getApplicationContext(), R.layout.retail_store_item_options_spinner, groups.toArray(new MainOptionChoiceGroup[groups.size()]));
                mListView.setAdapter(adapter);

            }
        }

        /**
         * Makes two checks. First, when the size group has more than one choice, one must be
         * selected; otherwise a size alert is shown and false is returned at once. Second, every
         * group marked requiredToBeSelected needs a selected choice. All of these groups are
         * checked, and one generic alert is shown if any lacks a choice. A size group with zero or
         * one choice is not checked.
         */
        public boolean validSelection() {
            boolean valid = true;
            MainOptionChoiceGroup selectSize = inventoryItem.inventoryItemSubs;
            if (selectSize != null && inventoryItem.inventoryItemSubs.optionChoices.size() > 1) {
                boolean foundSelection = false;
                for (MainOptionChoice choice : inventoryItem.inventoryItemSubs.optionChoices) {
                    // The |= records whether this choice is selected, and the loop stops at the
                    // first selected choice.
                    if (foundSelection |= choice.choiceSelected)
                        break;
                }
                if (foundSelection) {
                    valid = valid & true;
                } else {
                    alertMessage(getString(R.string.retail_select_size_alert));
                    return false;
                }
            }

            for (MainOptionChoiceGroup group : inventoryItem.mainOptionChoiceGroups) {
                if (group.requiredToBeSelected) {
                    boolean foundSelection = false;
                    for (MainOptionChoice choice : group.optionChoices) {
                        if (foundSelection |= choice.choiceSelected)
                            break;
                    }
                    valid = valid & foundSelection;
                }
            }
            if (!valid) alertMessage(getString(R.string.retail_select_choice_alert));
            return valid;
        }


        /**
         * One row per group, each holding a spinner over that group's choices.
         */
        class RetailItemOptionsAdapter extends ArrayAdapter<MainOptionChoiceGroup> {

            OptionsSpinnerAdapter adapter;
            MainOptionChoiceGroup[] options;

            public RetailItemOptionsAdapter(Context context, int resource, MainOptionChoiceGroup[] objects) {
                super(context, resource, objects);
                options = objects;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Each call inflates a new row and a new spinner adapter; convertView is not
                // reused, and the adapter field holds only the latest one.
                View v = getLayoutInflater().inflate(R.layout.retail_store_item_options_spinner, parent, false);
                adapter = new OptionsSpinnerAdapter(options[position]);
                Spinner spinner = ((Spinner) v.findViewById(R.id.retail_store_item_options_spinner));

                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) {

                        // Clears every choice in the group first, so at most one stays selected.
                        // Picking the title row at index 0 leaves none selected.
                        for (MainOptionChoice choice : options[position].optionChoices)
                            choice.choiceSelected = false;

                        if (selectedIndex != 0) {
                            // The spinner index is one ahead of the choice list because of the
                            // title row: index 2 selects optionChoices.get(1).
                            MainOptionChoice selectedChoice = options[position].optionChoices.get(selectedIndex - 1);
                            selectedChoice.choiceSelected = true;
                            //update price
                            if (position == 0 && options[position] == inventoryItem.inventoryItemSubs) {
                                unitPrice = selectedChoice.getParsedPrice();
                                updatePrice();
                            }
                        }


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });

                return v;
            }


            @Override
            public boolean hasStableIds() {
                return false;
            }

        }

        /**
         * Wraps a group's choices with an extra title row at position 0 that shows the group name.
         */
        class OptionsSpinnerAdapter extends ArrayAdapter<MainOptionChoice> {

            public OptionsSpinnerAdapter(MainOptionChoiceGroup pGroup) {
                super(RetailShoppingActivity.this.getApplicationContext(), R.layout.retail_store_item_options_spinner_item, pGroup.optionChoices);
                group = pGroup;
            }


            @Override
            public int getCount() {
                // One more than the number of choices, for the title row: 3 choices give a count
                // of 4.
                return super.getCount() + 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // In the collapsed spinner view, the title row's text is light gray and a chosen
                // item's text is dark gray.
                View v = getLayoutInflater().inflate(R.layout.retail_store_item_options_spinner_item, null, false);
                MainOptionChoice choice = position == 0 ? null : group.optionChoices.get(position - 1);
                setupChoice(choice, v, true);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                MainOptionChoice choice = position == 0 ? null : group.optionChoices.get(position - 1);
                // Picks the drop-down layout: the title layout for row 0, a plain row for a choice
                // without an image, or a row with an image.
                View v = getLayoutInflater().inflate(
                        (choice == null ?
                                R.layout.retail_store_item_options_spinner_dropitem_title :
                                (StringHelpers.isNullOrEmpty(choice.choiceImage) ?
                                        R.layout.retail_store_item_options_spinner_dropitem :
                                        R.layout.retail_store_item_options_spinner_dropitem_with_image)),
                        null, false);
                setupChoice(choice, v, false);

                return v;
            }


            /**
             * Set in the constructor and read by the view methods for the title text and for
             * choice lookup.
             */
            MainOptionChoiceGroup group;

            /**
             * Both views are looked up with null checks, so a layout that lacks a text view or an
             * image view is handled.
             */
            private void setupChoice(MainOptionChoice pChoice, View v, boolean pUseTextColorChange) {
                StyledTextView textView = (StyledTextView) v.findViewById(R.id.retail_store_item_options_spinner_item_name);

                ImageView imageView = (ImageView) v.findViewById(R.id.retail_store_item_options_spinner_item_image);
                if (textView != null) {
                    textView.setText(pChoice == null ? group.groupName : pChoice.choiceDescription);
                    if (pUseTextColorChange) {
                        textView.setTextColor(pChoice == null ?
                                getResources().getColor(R.color.grab_text_light_gray) :
                                getResources().getColor(R.color.grab_text_dark_gray));
                    }
                }
                if (pChoice != null && imageView != null && !StringHelpers.isNullOrEmpty(pChoice.choiceImage)) {
                    downloadImage(imageView, pChoice.choiceImage);
                }
            }

            /**
             * Uses the same loading pattern as the brand logo: a weak view reference, a null
             * bitmap skipped and errors ignored. Here the URL is used as given.
             */
            private void downloadImage(ImageView imgView, String url) {


                final WeakReference<ImageView> weakImageView = new WeakReference<ImageView>(imgView);
                Grab.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (weakImageView.get() == null) return;
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            weakImageView.get().setImageDrawable(bitmapDrawable);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                });

            }

        }

    }




}
