/*
 * Shows the shared shopping cart in a RecyclerView, lets the user swipe items away after a YES/NO
 * confirmation, and sends the place-order button either to an upsell screen or straight to
 * checkout. onCreate reads the store inventory JSON and an optional message from the bundle,
 * fetches the cart from GrabCartHelper, and wires up the click handler, adapter and swipe
 * callback. onResume reloads the cart every time the screen comes back. A swipe records the item's
 * index in swipePosition, and alertMessage's YES handler later removes that item before
 * updateCartOrderCost re-prices and stores the cart. The upsell screen's result comes back through
 * onActivityResult, which can replace the cart with the one it returns.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welsanix.sky.grabsdk.util.CursusLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CursusCart extends CursusActivityBase
{
    /**
     * Set to this activity in onCreate and passed as the context to handleCheckout by the click
     * handler and by onActivityResult.
     */
    private static Context _context;
    private GrabCart _GrabCart;
    private RecyclerView _CartItemsLV;
    private Button _PlaceOrder;
    private Button _PickUpLater;
    private StyledTextView _AddMore;
    private RecyclerView.ViewHolder _CartViewHolder;
    public View.OnClickListener _ButtonHandler;
    /**
     * Inventory parsed from the bundle; while it is null, place order skips the upsell and goes
     * straight to checkout.
     */
    private List<InventoryItemSub> _StoreItems ;
    private CursusCartItemListAdapter _cartItemListAdapter = null;
    /**
     * Becomes true once the upsell screen has been launched, so the next tap on place order checks
     * out directly; onCreate resets it.
     */
    private Boolean offered = false;
    /**
     * Cart order-item index of the last swiped row, set in onSwiped and read by the YES handler in
     * alertMessage.
     */
    private int swipePosition = 0;
    public static String EXTRA_BUY_AGAIN_MSG= "buyAgainMsg";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing, all view setup is skipped.
        if (isFinishing()){
            return;
        }
        offered = false;
        Bundle bundle = initializeBundle(savedInstanceState);

        _context = this;

        setContentView(R.layout.activity_cart);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().show();
        getSupportActionBar().setTitle("Your Cart");

        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (bundle != null) {
            // An empty default makes Gson yield null, which leaves _StoreItems null and disables
            // the upsell.
            String _store_items = bundle.getString("bundle_extra_store_inventory", "");
            Gson gson = new Gson();
            _StoreItems = gson.fromJson(_store_items, new TypeToken<ArrayList<InventoryItemSub>>() {}.getType());
            String buyAgainMsg= bundle.getString(EXTRA_BUY_AGAIN_MSG,"");
            // The message is shown only when the bundle carries a non-empty one.
            if(!StringHelpers.isNullOrEmpty(buyAgainMsg)){
                alertMessage(buyAgainMsg, false);
            }
        }

        // The same cart is fetched again in onResume, so this value only lasts until the screen
        // resumes.
        _GrabCart = GrabCartHelper.getShoppingCart();

        _CartItemsLV = (RecyclerView) findViewById(R.id.cart_list);

        _ButtonHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                if (id == R.id.cart_place_order_btn) {
                    // No inventory to search, or an upsell already offered, means checkout runs
                    // without looking for an upsell.
                    if (_StoreItems == null || offered) {
                        Grab.getCheckoutManager().handleCheckout(_context, _GrabCart);
                        return;
                    }
                    // Null when the cart has no upsell id, when the id is not in the inventory, or
                    // when the item is already in the cart.
                    InventoryItemSub item = getUpsellItem();
                    if(item != null) {
                        String upsellItem = new Gson().toJson(item);
                        try{
                            CursusLog cursusLog=new CursusLog();
                            // Logging failures are swallowed so they can never block the upsell
                            // screen.
                            cursusLog.logCustomerAction(CursusCart.this, "8","inventoryItemID:"+item.getInventoryID());
                        }catch (Exception e){

                        }
                        Intent intent = new Intent(getApplicationContext(), CursusCartUpsell.class);
                        intent.putExtra("bundle_extra_upsell_item", upsellItem);
                        // The result is handled in onActivityResult; offered is set after launch
                        // so a second press skips the upsell.
                        startActivityForResult(intent, CursusData.REQUEST_CODE_ADD_UPSELL);
                        offered = true;
                        return;
                    }else{
                        // With no upsell to offer, featured items in the cart are logged and the
                        // handler falls through to checkout.
                        logFeaturedItemInCart();
                    }

                    Grab.getCheckoutManager().handleCheckout(_context, _GrabCart);
                }
                else if (id == R.id.cart_header_add_more) {
                    try{
                        CursusLog cursusLog=new CursusLog();
                        cursusLog.logCustomerAction(CursusCart.this, "38","");
                    }catch (Exception e){

                    }
                    // Closing the cart returns the user to the previous screen to add items.
                    finish();
                }
            }
        };

        _CartItemsLV.setLayoutManager(new LinearLayoutManager(this));

        _cartItemListAdapter = new CursusCartItemListAdapter(_GrabCart, _ButtonHandler);
        _CartItemsLV.setAdapter(_cartItemListAdapter);

        _PlaceOrder = (Button) findViewById(R.id.cart_place_order_btn);

        // A color of 0 means none is configured, so the default button background stays; otherwise
        // a pressed shade comes from Utils.getPressedColor.
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            int grabContinueBtnBgPressed = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            _PlaceOrder.setBackground(Utils.getButtonBackgroundWithStates(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(), grabContinueBtnBgPressed, grabContinueBtnBgPressed, getResources().getColor(R.color.grab_text_light_gray), getResources().getColor(R.color.grab_text_light_gray),
                    Utils.convertDpToPixelInt(this, 3.0F), 0 ));
        }

        _PlaceOrder.setOnClickListener(_ButtonHandler);

//      Swipe-to-delete implementation
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT| ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The first and last adapter rows are not cart items, so returning 0 disables
                // swiping on them.
                if (viewHolder.getAdapterPosition() == 0 || viewHolder.getAdapterPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                // Drag-to-reorder is not supported.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The swiped row stays off-screen until an adapter is set again, which is why both
                // the cancel path and the re-price path rebuild the adapter.
                CursusCart.this._CartViewHolder = viewHolder;

                // Row 0 is the header, so the order-item index is one less; adapter position 1
                // maps to order item 0.
                swipePosition =viewHolder.getAdapterPosition() - 1 ;

                GrabOrderItem grabOrderItem= _GrabCart.getOrderItems().get(swipePosition);

                // Nothing is removed here; removal happens only when the user taps YES in this
                // dialog.
                CursusCart.this.alertMessage("Would you like to remove "+ grabOrderItem.getInventoryItemName()+ "?");
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(_CartItemsLV);
    }// end onCreate()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CursusData.REQUEST_CODE_ADD_UPSELL){
            if(resultCode== Activity.RESULT_OK){
                try {
                    Bundle bundle = data.getExtras();
                    String orderItem = bundle.getString("upsell");
                    // If parsing throws, the stack trace is printed and the previous cart and
                    // adapter stay in place.
                    _GrabCart = new Gson().fromJson(orderItem, GrabCart.class);
                    _CartItemsLV.setAdapter(new CursusCartItemListAdapter(_GrabCart, _ButtonHandler));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                if(resultCode == Activity.RESULT_CANCELED){
                    Grab.getCheckoutManager().handleCheckout(_context, null);
                }
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading on every resume picks up cart changes made on other screens.
        _GrabCart = GrabCartHelper.getShoppingCart();
        // Update CartItemListAdapter for the RecyclerView
        _cartItemListAdapter.updateItemsFromCart(_GrabCart);
        // Other handlers replace the adapter with fresh instances, so the long-lived adapter is
        // attached again before it is refreshed.
        _CartItemsLV.setAdapter(_cartItemListAdapter);

        _cartItemListAdapter.notifyDataSetChanged();
    }

    /**
     * Compares each cart item with the featured item id cached in shared preferences and logs
     * action 11 for every match; an empty cached id logs nothing, and any exception is ignored.
     */
    private void logFeaturedItemInCart(){
        try {
            String featuredItemID = SharedPreferencesKeys.getSharedPreferencesCommon().getString(SharedPreferencesKeys.grabCacheFeaturedItem, "");
            List<GrabOrderItem> orderItemList = this._GrabCart.getOrderItems();
            if(!StringHelpers.isNullOrEmpty(featuredItemID)){
                for(int i=0; i<orderItemList.size(); i++){
                    if(orderItemList.get(i).getInventoryItemID().equalsIgnoreCase(featuredItemID)){
                        CursusLog cursusLog= new CursusLog();
                        cursusLog.logCustomerAction(this, "11", "inventoryItemID:"+orderItemList.get(i).getInventoryItemID());
                    }
                }
            }
        }catch (Exception e){

        }
    }


    @Override
    public void alertMessage(String msg) {
        // The layout and dialog are built from Grab's current activity rather than from this
        // instance.
        LayoutInflater li = LayoutInflater.from(Grab.getInstance().getCurrentActivity());
        View promptsView = li.inflate(R.layout.post_webservice_alert_prompt, null);
        StyledTextView okayView = (StyledTextView) promptsView.findViewById(R.id.okayConfirmation);
        StyledTextView cancelView = (StyledTextView) promptsView.findViewById(R.id.cancelConfirmation);
        StyledTextView headerView = (StyledTextView) promptsView.findViewById(R.id.alertHeader);
        StyledTextView alertView = (StyledTextView) promptsView.findViewById(R.id.alertText);
        cancelView.setVisibility(View.VISIBLE);
        okayView.setText("YES");
        cancelView.setText("NO");

        headerView.setText("Grab");
        alertView.setText(msg);

        // The same 0 means no configured color rule as the place-order button, applied here to the
        // YES and NO text.
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            okayView.setTextColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            cancelView.setTextColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Grab.getInstance().getCurrentActivity());
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(true);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        okayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CursusLog cursusLog=new CursusLog();
                    // The log reads the item at swipePosition before it is removed on the next
                    // line.
                    cursusLog.logCustomerAction(CursusCart.this, "39", "inventoryItemId:"+_GrabCart.getOrderItems().get(swipePosition).getInventoryItemID());
                }catch (Exception e){

                }
                // The dialog stays open while the cart is re-priced; updateCartOrderCost dismisses
                // it from its callback.
                _GrabCart.getOrderItems().remove(swipePosition);
                CursusCart.this.updateCartOrderCost(alertDialog);
            }

        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }

        });

        // NO, the back key and an outside touch all cancel the dialog, since it is cancelable;
        // rebuilding the adapter brings the swiped row back.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _CartItemsLV.setAdapter(new CursusCartItemListAdapter(_GrabCart, _ButtonHandler));
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Asks OrderProvider to re-price the cart; the callback ignores the response contents, stores
     * the cart, then either redraws the list or finishes when the cart is empty.
     */
    private  void updateCartOrderCost(final AlertDialog alertDialog){
        OrderProvider orderProvider = new OrderProvider();
        orderProvider.getShoppingCartTaxFree(this, _GrabCart, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> response) {
                GrabCartHelper.storeShoppingCart(_GrabCart);
                // An empty cart closes the screen because there is nothing left to show.
                if(_GrabCart.getOrderItems().size() > 0) {
                    CursusCart.this._CartItemsLV.setAdapter(new CursusCartItemListAdapter(_GrabCart, _ButtonHandler));
                    alertDialog.dismiss();
                }else{
                    finish();
                    alertDialog.dismiss();
                }
            }
        });
    }
    /**
     * Finds the cart's upsell id in the store inventory and returns that item, unless the cart
     * already contains it.
     */
    private InventoryItemSub getUpsellItem(){
        String upsellID = _GrabCart == null ? null : _GrabCart.getUpsaleInventoryItemID();

        InventoryItemSub upsellItem = null;
        if(!StringHelpers.isNullOrEmpty(upsellID)) {
            // _StoreItems is non-null here because the click handler calls this only after
            // checking it; ids are compared ignoring case.
            for (InventoryItemSub item : _StoreItems) {
                if(item.getInventoryID().equalsIgnoreCase(upsellID)){
                    upsellItem= item;
                    break;
                }
            }
        }

        // check if upsell item is already in the cart, if so, ignore it
        if(upsellItem != null && _GrabCart != null){
            for(GrabOrderItem grabOrderItem : _GrabCart.getOrderItems()){
                if(grabOrderItem.getInventoryItemID().equalsIgnoreCase(upsellItem.getInventoryID())){
                    upsellItem = null;
                    break;
                }
            }
        }
        return  upsellItem;
    }
}
