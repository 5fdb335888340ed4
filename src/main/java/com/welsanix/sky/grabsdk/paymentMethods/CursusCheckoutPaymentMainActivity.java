/*
 * Shows the checkout payment screen. It fetches the customer record, lists the saved cards as
 * selectable rows followed by a footer with promotion details, and sends the user on to order
 * placement. onCreate may first open the legal notice screen; its result in onActivityResult
 * either records acceptance or closes checkout. Each onResume calls refreshData, which reloads the
 * customer record and then either opens the add-card screen or rebuilds the list through loadData.
 * Row taps reach itemClicked, which updates selectedItem; adding or removing a promotion re-prices
 * the shared cart and reloads the list. Tapping the bottom bar checks inventory with the chosen
 * card's token before opening the place-order screen.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsanix.sky.grabsdk.CardUtil;
import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.CursusActivityCartIconBase;
import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.CustomProgressDialogFragment;
import com.welsanix.sky.grabsdk.CustomerProvider;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.GrabCart;
import com.welsanix.sky.grabsdk.GrabCartHelper;
import com.welsanix.sky.grabsdk.GrabPromotion;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.OrderProvider;
import com.welsanix.sky.grabsdk.POSProvider;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.PromoCodeDialog;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.Utils;
import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.confirmation.CursusPlaceOrderActivity;
import com.welsanix.sky.grabsdk.legal.CursusEULegalNoticeActivity;
import com.welsanix.sky.grabsdk.legal.CursusEULegalNoticeUtils;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the bottom place-order bar and as the row click listener for
 * its list adapter.
 */
public class CursusCheckoutPaymentMainActivity extends CursusActivityCartIconBase implements View.OnClickListener, CursusCheckoutPaymentOptionsViewHolder.ClickListner {

    /**
     * The shared shopping cart, read once in onCreate. Promotion changes mutate it in place, and
     * it is written back through GrabCartHelper only after the server re-prices it successfully.
     */
    private GrabCart _GrabCart;
    /**
     * Assigned to this activity in onCreate; because it is static, it is shared by every instance
     * of the class.
     */
    private static Context _context;

    RelativeLayout bottomPlaceOrderArea;
    RecyclerView pageLayoutListView;
    /**
     * Latest customer record from refreshData; replaced on every successful fetch.
     */
    JSONObject fullCustomerData;
    /**
     * Saved card records taken from the customer record's "braintrees" array; stays null until the
     * first successful fetch.
     */
    JSONArray brainTrees;
    StyledTextView placeOrderAmount;
    /**
     * Rows handed to the adapter and rebuilt by every loadData; itemClicked and onClick both index
     * into this list by position.
     */
    ArrayList<CheckoutCardOptionsItem> checkoutCardOptions;

    CursusCheckoutPaymentRecyclerView currentAdapter;

    FragmentActivity webserviceActivity;
    /**
     * Starts true and is cleared the first time refreshData redirects to the add-card screen, so
     * that redirect happens at most once per activity instance.
     */
    boolean isInitialAppearance;

    /**
     * Request code for the legal notice screen, matched again in onActivityResult.
     */
    private final int EU_LEGA_NOTICE_REQUEST = 100;

    boolean showSplashScreen;

    /**
     * Position of the selected card, or -1 for none. It starts at 0, so the first card is
     * preselected. It survives reloads, and loadData resets it to -1 when it falls outside the
     * card array.
     */
    int selectedItem = 0;

    /**
     * Working dialog shown during the inventory check. It is created on the first place-order tap,
     * only re-messaged on later taps, and set back to null when the check returns.
     */
    private CustomProgressDialogFragment mFullScreenActivityDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class already finished the activity, the rest of the setup is skipped.
        if (isFinishing()){
            return;
        }

        // The legal notice is started for a result, but setup continues underneath it, so the
        // checkout screen is built either way and is closed later if the notice is declined.
        if (CursusEULegalNoticeUtils.shouldShowLegalNoticeActivity(this)) {

            Intent eulaIntent = new Intent(this, CursusEULegalNoticeActivity.class);
            eulaIntent.putExtra(CursusEULegalNoticeActivity.SHOW_RECEIVE_INFORMATION_NAME, CursusEULegalNoticeUtils.shouldShowReceiveInformationChecbox());
            eulaIntent.putExtra(CursusEULegalNoticeActivity.SHOW_LOCATION_PERMISSION_NAME, CursusEULegalNoticeUtils.shouldShowLocationPermisisonCheckbox());
            startActivityForResult(eulaIntent, EU_LEGA_NOTICE_REQUEST);

        }

        isInitialAppearance = true;
        _context = this;

        webserviceActivity = this;

        setContentView(R.layout.activity_checkout_payment_select);

        //region Toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Checkout");
        //endregion Toolbar

        this._GrabCart = GrabCartHelper.getShoppingCart();



        //region Toolbar
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();}
        });
        //endregion

        pageLayoutListView = (RecyclerView) findViewById(R.id.pageLayoutListView);
        bottomPlaceOrderArea = (RelativeLayout) findViewById(R.id.bottomPlaceOrderArea);

        //region Bottom Bar
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != (int) 0)
        {
            int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            bottomPlaceOrderArea.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                    Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                    pressedColor,
                    pressedColor,
                    getResources().getColor(R.color.grab_text_light_gray),
                    getResources().getColor(R.color.grab_text_light_gray),
                    Utils.convertDpToPixelInt(this,3),
                    0));
        }
        bottomPlaceOrderArea.setOnClickListener(this);
        placeOrderAmount = (StyledTextView) findViewById(R.id.placeOrderAmount);
        //endregion

        try {
            // Reads the stored airport record; any read or parse failure is swallowed so checkout
            // still opens.
            String airportRecordString = CursusData.readFromFile(getApplicationContext(), "cursus");
            JSONObject airportRecord = new JSONObject(airportRecordString);
            JSONObject currentAirport = airportRecord.getJSONObject("currentAirport");

            String airportWelcomeMessage = currentAirport.getString("grabMarketingMessage");
            String airportCode = currentAirport.getString("airportIdent");
        } catch (Exception e) { }


        try {
            CursusLog cursusLog = new CursusLog();
            // Logs customer action code 21; a logging failure cannot stop the screen from loading.
            cursusLog.logCustomerAction(this, "21", "");
        } catch (Exception e) { }
    }



    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only the legal notice result is handled here; every other request code goes to the base
        // class.
        if (requestCode == EU_LEGA_NOTICE_REQUEST){

            if (resultCode == RESULT_OK){

                // The user checked on "OK" on the Legal Notice Activity Screen!
                CursusEULegalNoticeUtils.setEULegalNoticeActivityAsSeen();

                // All three flags default to false if the extra is absent.
                boolean isEUResident = data.getBooleanExtra(CursusEULegalNoticeActivity.IS_EU_RESIDENT_NAME, false);
                boolean gavepermission = data.getBooleanExtra(CursusEULegalNoticeActivity.GAVE_PERMISSION_NAME, false);
                boolean gaveReceiveInformation = data.getBooleanExtra(CursusEULegalNoticeActivity.RECEIVE_INFORMATION_NAME, false);

                CustomerProvider cp = new CustomerProvider();
                // Sends the acceptance choices for the logged-in email with no completion
                // callback, so the screen does not wait on it.
                cp.cursus_EULegalAcceptanceWithEmail(this,Grab.getLoginManager().getUserEmail(this),gavepermission,gaveReceiveInformation,null);


            } else {

                // The legal notice was not accepted; leave checkout.
                finish();
            }


            return;
        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }


    }

    @Override
    public void onResume()
    {


        super.onResume();

        // Refreshes on every resume, so returning from the add-card screen shows the newly saved
        // card.
        refreshData();
    }

    private void refreshData() {

        CustomerProvider cp = new CustomerProvider();
        cp.getCustomer(this, CursusUser.getEmail(this), true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> result) {
                try
                {
                   // A transport error, a server-reported exception and a parse failure each end
                   // in an alert, and the list is left as it was.
                   if (result.Error == null)
                   {
                       fullCustomerData = result.ResponseObject;

                       // A non-empty "exception" field means the server reported a failure. If the
                       // field is missing, getString throws, and the catch below shows that
                       // message instead.
                       if (fullCustomerData.getString("exception").length() > 1) {  // caught an error with response.
                           alertMessage(fullCustomerData.getString("exception"));
                       } else {

                           brainTrees = fullCustomerData.getJSONArray("braintrees");

                           // Example: on first appearance with no cards and a total of 12.50, the
                           // add-card screen opens. When it returns, onResume runs again with
                           // isInitialAppearance false, so loadData builds the list. A total of 0
                           // always goes straight to the list.
                           if (isInitialAppearance == true && (brainTrees == null || brainTrees.length() == 0) && _GrabCart.getOrderCost().getOrderTotal() > 0) {

                               isInitialAppearance = false;
                               Intent mIntent = new Intent(webserviceActivity, CursusPaymentAddCard.class);
                               mIntent.putExtra("newCard", true);
                               startActivity(mIntent);

                           } else {  // Load the items.
                               loadData();
                           }
                       }

                   } else { // Exception when retrieving the customer record.
                       alertMessage(result.Error.getMessage());
                   }

                } catch (Exception e) {   // Problem with data dropped into the response.
                    alertMessage(e.getMessage());
                }
            }
        });
    }



    private void loadData()
    {
        // Detaches the old adapter before the row list is replaced.
        pageLayoutListView.setAdapter(null);
        checkoutCardOptions = new ArrayList<>();

        CheckoutCardOptionsItem ci = new CheckoutCardOptionsItem();
        ci.setCardOptionsType(checkoutCardOptionsType.HEADER);
        checkoutCardOptions.add(ci);

        checkoutCardOptions = new ArrayList<>();

        if (brainTrees != null && brainTrees.length() > 0) {

            // Example: selectedItem 3 with only two cards becomes -1, so no card shows as selected
            // and placing an order asks for a choice.
            if (selectedItem >= brainTrees.length()) {
                selectedItem = -1;
            }

            // One card row per array entry, in array order. A row is marked selected when its
            // array index equals selectedItem.
            for (int y = 0; y < brainTrees.length(); y++) {

                try {
                    JSONObject mCard = brainTrees.getJSONObject(y);
                    // The masked number picks the card brand image and the formatted display
                    // string.
                    int cardDrawable = CardUtil.getCardDrawableId(mCard.getString("cardMaskedNumber"));
                    String cardNumberFormattedString = CardUtil.getCardFormattedString(mCard.getString("cardMaskedNumber"));

                    CheckoutCardOptionsItem item = new CheckoutCardOptionsItem();
                    item.setCardOptionsType(checkoutCardOptionsType.CARD);

                    if (selectedItem == y) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }

                    item.setCardData(mCard);
                    item.setCardImage(cardDrawable);
                    item.setCardType(mCard.getString("cardType"));
                    item.setCardNumber(cardNumberFormattedString);
                    item.setCardExpirationDateString(mCard.getString("cardExpiration"));
                    item.setCardNickName(mCard.getString("cardDescription"));
                    if (item.getCardNickName() == null) {
                        item.setCardNickName("");
                    }

                    checkoutCardOptions.add(item);

                } catch (Exception ex) { } // Make sure we don't blow up on a single bad record.
            }
        } else {  // No brainTrees to load.
            selectedItem = -1;
        }

        CheckoutCardOptionsItem itemFooter = new CheckoutCardOptionsItem();
        itemFooter.setCardOptionsType(checkoutCardOptionsType.FOOTER);


        // Promotion text is shown only when the cart has a promotion and the discount is positive;
        // otherwise the footer gets empty strings.
        if (_GrabCart.getPromotion() != null && _GrabCart.getOrderCost().getDiscount() > 0)
        {
            String desc = _GrabCart.getPromotion().getPromotionDescription();
            if (_GrabCart.getPromotion().getPromotionTypeDescription().equalsIgnoreCase("percentage")) {
                // Example: a percentage value of 0.15 gives 15.0, which rounds to 15 and prints as
                // "Summer deal (15%)".
                Double percentage = 100 * _GrabCart.getPromotion().getPromotionValue();
                desc = String.format("%s (%d%%)",_GrabCart.getPromotion().getPromotionDescription(),Math.round(percentage));
            }

            itemFooter.setGrabPromotionDescription(desc);
            // The discount is formatted with the current airport's currency symbol, the same way
            // as the order total below.
            itemFooter.setGrabPromotionFormattedAmount(CurrencyFormatter.format(_GrabCart.getOrderCost().getDiscount(), CursusData.retrieveCurrencySymbolForCurrentAirport()));
        }
        else
        {
            itemFooter.setGrabPromotionDescription("");
            itemFooter.setGrabPromotionFormattedAmount("");
        }

        checkoutCardOptions.add(itemFooter);


        // A new adapter is built on each reload, and this activity is set as its row click
        // listener.
        currentAdapter = new CursusCheckoutPaymentRecyclerView(this,checkoutCardOptions);
        currentAdapter.setClickListner(this);
        pageLayoutListView.setAdapter(currentAdapter);
        pageLayoutListView.setLayoutManager(new LinearLayoutManager(this));

        double totalCost = _GrabCart.getOrderCost().getOrderTotal();
        // The bottom bar always shows the cart total, including any discount the server applied.
        placeOrderAmount.setText(CurrencyFormatter.format(totalCost,CursusData.retrieveCurrencySymbolForCurrentAirport()));

    }


    @Override
    public void itemClicked(View v, int position) {

        try {
            // The tapped row's type decides the handling; any exception inside is swallowed, so a
            // bad tap does nothing.
            switch (checkoutCardOptions.get(position).getCardOptionsType()) {

                case HEADER: {  // Holder item for the header.
                    // No cardOptionsType specified.   not currently used.
                } break;

                case CARD: {
                    // Tapping the selected card clears the selection, so placing an order then
                    // asks for a payment option.
                    if (checkoutCardOptions.get(position).isSelected() == true) { // Card Item and item is already selected, should be unselected.

                        checkoutCardOptions.get(position).setSelected(false);
                        selectedItem = -1;
                    } else {  // newly selected card item: clear all other card selections.

                        // Every card row is cleared before marking the new one, so at most one
                        // card is ever selected.
                        for (CheckoutCardOptionsItem mcard : checkoutCardOptions) {
                            if (mcard.getCardOptionsType() == checkoutCardOptionsType.CARD) {
                                mcard.setSelected(false);
                            }
                        }

                        checkoutCardOptions.get(position).setSelected(true);
                        // Records the list position, which onClick later uses to read the card's
                        // token from the same list.
                        selectedItem = position;
                    }

                    // The adapter gets the same list back and redraws every row to show the new
                    // selection.
                    currentAdapter.updateListData(checkoutCardOptions);
                    currentAdapter.notifyDataSetChanged();
                }
                break;

                case FOOTER: {  // Holder item for the footer.

                    // Footer taps are told apart by which child view inside the footer was
                    // clicked.
                    int viewId = v.getId();

                    if (viewId == R.id.payment_footer_remove_discount) {  // Remove the applied promotion.

                        removePromoDiscount();

                    } else if (viewId == R.id.rewardMilesAccount) {

                        Toast.makeText(this, "reward miles clicked", Toast.LENGTH_SHORT).show();

                    } else if (viewId == R.id.addPromoCode) {

                        try {
                            CursusLog cursusLog = new CursusLog();
                            // Logs customer action code 41 before the promo dialog opens; failures
                            // are ignored.
                            cursusLog.logCustomerAction(this, "41", "");
                        } catch (Exception e) { }



                        // The re-pricing call runs inside the dialog callback, so the activity is
                        // passed through a weak reference.
                        final WeakReference<CursusCheckoutPaymentMainActivity> weakThis = new WeakReference<CursusCheckoutPaymentMainActivity>(this);
                        final PromoCodeDialog promoCodeDialog = new PromoCodeDialog(this, CursusUser.getEmail(this), this, _GrabCart.getStoreWaypointID(), false, false);
                        promoCodeDialog.showDialog();
                        promoCodeDialog.setOnPromoCodeListener(new PromoCodeDialog.PromoCodeListener() {

                            @Override
                            public void onPromoCodeValidated(String promoCode, GrabPromotion promotion) {
                                GrabPromotion oldPromotion = _GrabCart.getPromotion();
                                // The new promotion goes onto the cart before the re-pricing call,
                                // so the request carries it.
                                _GrabCart.setPromotion(promotion);

                                final GrabPromotion finalOldPromotion = oldPromotion;
                                new OrderProvider().getShoppingCartTaxFree(weakThis.get(), _GrabCart, new Procedure<HttpGenericResponse<JSONObject>>() {
                                    @Override
                                    public void execute(HttpGenericResponse<JSONObject> result) {

                                        if (result.Error == null) {
                                                // The cart is stored only after the server accepts
                                                // it. The dialog then reports the result and the
                                                // list is rebuilt to show the new discount.
                                                GrabCartHelper.storeShoppingCart(_GrabCart);

                                               promoCodeDialog.showAddPromoResultMessage(_GrabCart.getPromotion());
                                               loadData();

                                        } else {  // There was an error adding the promo code.  Revert the promotion.
                                            alertMessage("Adding promotion failed");
                                            // On failure the previous promotion goes back onto the
                                            // cart, or the cart is left without one when there was
                                            // none. The stored cart is not rewritten on this path.
                                            if (finalOldPromotion != null) {
                                                _GrabCart.setPromotion(finalOldPromotion);
                                            } else {
                                                _GrabCart.setPromotion(null);
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onPromoCodeCanceled() {

                            }

                            @Override
                            public void onPromoCodeHelp() {

                            }
                        });


                    } else if (viewId == R.id.newPaymentMethod) {  // Add a new payment method.

                        try {
                            CursusLog cursusLog = new CursusLog();
                            // Logs customer action code 42 before opening the add-card screen;
                            // failures are ignored.
                            cursusLog.logCustomerAction(this, "42", "");
                        } catch (Exception e) { }

                        // When the add-card screen returns, onResume reloads the customer record
                        // and shows the new card.
                        Intent mIntent = new Intent(this, CursusPaymentAddCard.class);
                        mIntent.putExtra("newCard", true);
                        startActivity(mIntent);

                    }
                }
                break;

                default: {}
            }
        }
        catch (Exception e){}
    }

    private void removePromoDiscount() {
        // The current promotion is kept so it can be put back if the server call fails.
        final GrabPromotion promotion = _GrabCart.getPromotion();

        // With no promotion on the cart there is nothing to remove and no request is made.
        if (promotion == null)
            return;

        // The promotion is cleared before the request, so the server re-prices the cart without
        // it.
        _GrabCart.setPromotion(null);
        new OrderProvider().getShoppingCartTaxFree(this, _GrabCart, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> result) {

                if (result.Error == null)
                {
                    // On success the re-priced cart is stored and the list is rebuilt, which hides
                    // the footer discount.
                    GrabCartHelper.storeShoppingCart(_GrabCart);
                    loadData();
                }
                else
                {
                    alertMessage("Removing discount failed");
                    _GrabCart.setPromotion(promotion);
                }
            }
        });
    }



    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.bottomPlaceOrderArea) {

            try {

                // A total of exactly 0 skips both card selection and the inventory check, and the
                // place-order screen gets an empty token.
                if (_GrabCart.getOrderCost().getOrderTotal() == 0) {  // No charge is being made.  Skip the transaction entirely.

                    Intent thisIntent = new Intent(getApplicationContext(), CursusPlaceOrderActivity.class);
                    thisIntent.putExtra("btCardToken", "");
                    startActivity(thisIntent);

                    return;

                } else if (selectedItem < 0 || selectedItem >= checkoutCardOptions.size()) {  // out of range.
                    alertMessage("Please select a payment option.");
                    return;
                }


                // If the selected row's card data lacks "btCardToken", getString throws and the
                // catch below shows the error alert.
                final String btCardToken = checkoutCardOptions.get(selectedItem).getCardData().getString("btCardToken");
                final String vendorId = _GrabCart.getStoreWaypointID();

                // Reuses the existing dialog when it is still set; otherwise it creates a
                // non-cancellable working dialog.
                if (mFullScreenActivityDialog == null) {
                    mFullScreenActivityDialog = CursusActivityBase.raiseWorkingDialog(this, false, null, "", false, R.layout.check_availability_area, R.color.cursus_white, "We're confirming availability with the restaurant.", true);
                } else {
                    mFullScreenActivityDialog.setMsgText("We're confirming availability with the restaurant.");
                }

                POSProvider pos = new POSProvider();
                // Checks inventory for the cart's store using the chosen card token; the
                // place-order screen opens only if this succeeds.
                pos.checkInventoryAvailability(this, vendorId, btCardToken, false, new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(HttpGenericResponse<JSONObject> result) {

                        if (result.Error == null) {

                            // The dialog is dismissed and nulled on both outcomes, so the next tap
                            // creates a fresh one.
                            mFullScreenActivityDialog.dismiss();
                            mFullScreenActivityDialog = null;

                            Intent thisIntent = new Intent(getApplicationContext(), CursusPlaceOrderActivity.class);
                            // The card token is passed to the place-order screen, which carries
                            // the payment forward.
                            thisIntent.putExtra("btCardToken", btCardToken);
                            startActivity(thisIntent);

                        } else { // Exception when allocating record.
                            mFullScreenActivityDialog.dismiss();
                            mFullScreenActivityDialog = null;

                            alertMessage("There was an error using this payment option please try a different option or try again.");
                        }
                    }
                });

            } catch (Exception e) { // Problem with data dropped into the response.
                alertMessage("There was an error using this payment option please try a different option or try again.");
            }
        }
    }
}
