/*
 * Lets the customer configure one menu item and add it to the cart. The item and store JSON are
 * read once from shared preferences. parseItem turns them into sizes, choice groups and a flat
 * option list, and the add-view methods build one widget group for each. Every widget writes into
 * the shared selection state (selectedSub, each group's selected choice, selectedOptions,
 * quantity) and then calls updatePrice, which rebuilds a whole GrabOrderItem from that state to
 * show the total. Adding to the cart runs as a chain of callbacks: promotion lookup, then cart
 * pricing, then saving the cart and opening it.
 */
package com.welsanix.sky.grabsdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A food item of the current store (pref currItem): its size, its choice groups (one each; a group
 * with a positive display order must be chosen), its options (any number), special instructions
 * and quantity, with the price as chosen. "Add to cart" puts it in the cart, checks the customer's
 * promotion (signed in) and the cart's price with the service, then opens the cart.
 */
public class StoreShoppingActivity extends CursusActivityCartIconBase {

    /**
     * Both are parsed in onCreate before any view is built. Every later method reads them with opt
     * calls, so a missing key gives an empty or default value instead of an exception.
     */
    private JSONObject itemJSON;
    private JSONObject storeJson;

    /**
     * The raw size objects in service order. selectedSub indexes into this list.
     */
    private final List<JSONObject> subs = new ArrayList<>();
    private final List<ChoiceGroup> choiceGroups = new ArrayList<>();
    /**
     * Options from every option group, flattened in order. Each option keeps its group name so
     * addOptionViews can rebuild the group titles.
     */
    private final List<GrabInventoryOption> allOptions = new ArrayList<>();
    /**
     * Holds the same option instances as allOptions, added and removed as check boxes change. The
     * order is the order in which they were ticked.
     */
    private final List<GrabInventoryOption> selectedOptions = new ArrayList<>();

    /**
     * The first size is selected until the customer picks another. This also makes a single-size
     * item (no picker shown) use index 0.
     */
    private int selectedSub = 0;
    /**
     * Starts at one, so the add button is enabled before the quantity picker is touched.
     */
    private int quantity = 1;

    private EditText instructionsBox;
    private StyledTextView totalTextView;
    private View addToCartButton;

    /** A choice group, and the choice picked in it (null while none is). */
    private static class ChoiceGroup {
        String name;
        boolean required;
        final List<GrabInventoryChoice> choices = new ArrayList<>();
        GrabInventoryChoice selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, no layout is built.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_store_shopping);

        SharedPreferences prefs = getSharedPreferences(SharedPreferencesKeys.commonStoreName, MODE_PRIVATE);
        // A missing or unparsable stored item or store throws here. The screen then only shows the
        // generic error and none of the fields below are set.
        try {
            itemJSON = new JSONObject(prefs.getString(SharedPreferencesKeys.currentItemKey, ""));
            storeJson = new JSONObject(prefs.getString(SharedPreferencesKeys.currentStoreKey, ""));
        } catch (JSONException e) {
            alertMessage(getString(R.string.common_webserivce_error_generic), true);
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(storeJson.optString("storeName"));
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((StyledTextView) findViewById(R.id.store_shopping_name)).setText(itemJSON.optString("inventoryItemName"));
        StyledTextView description = (StyledTextView) findViewById(R.id.store_shopping_description);
        description.setText(itemJSON.optString("inventoryItemDescription"));
        description.setVisibility(StringHelpers.isNullOrEmpty(itemJSON.optString("inventoryItemDescription")) ? View.GONE : View.VISIBLE);

        LinearLayout container = (LinearLayout) findViewById(R.id.store_shopping_options_container);
        // Parsing must come first because the add-view methods iterate the lists it fills. The
        // calls then stack sizes, choice groups and options in the container in that order.
        parseItem();
        addSubViews(container);
        addChoiceViews(container);
        addOptionViews(container);

        // These views are looked up after the option widgets are built. Nothing in the build path
        // may call updatePrice before this point.
        instructionsBox = (EditText) findViewById(R.id.store_shopping_instructions);
        totalTextView = (StyledTextView) findViewById(R.id.store_shopping_total);

        NumberPicker quantityPicker = (NumberPicker) findViewById(R.id.store_shopping_quantity);
        quantityPicker.setListner(new NumberPicker.NumberPickerListner() {
            @Override
            public void onNumberChanged(int number) {
                quantity = number;
                updatePrice();
            }
        });

        addToCartButton = findViewById(R.id.store_shopping_add_to_cart);
        // A zero colour from the host styles leaves the layout's own button background. Otherwise
        // the button gets pressed shades, a light gray disabled state, 5 dp corners and no border.
        if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
            int pressedColor = Utils.getPressedColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
            addToCartButton.setBackground(Utils.getButtonBackgroundWithStates(
                    Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                    Grab.getGrabStyles().getGrabContinueButtonBackgroundColor(),
                    pressedColor, pressedColor,
                    getResources().getColor(R.color.grab_text_light_gray),
                    getResources().getColor(R.color.grab_text_light_gray),
                    Utils.convertDpToPixelInt(this, 5.0F), 0));
        }
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is blocked while any required group has no pick; the alert is shown for
                // the first such group found. Optional groups with no pick are simply left out of
                // the order item.
                for (ChoiceGroup group : choiceGroups) {
                    if (group.required && group.selected == null) {
                        alertMessage(getString(R.string.retail_select_choice_alert));
                        return;
                    }
                }
                addToCart();
            }
        });

        // Shows the starting total: the first size at quantity one, with nothing chosen.
        updatePrice();

        // Logging failures are swallowed so they cannot stop the screen from opening.
        try {
            new CursusLog().logCustomerAction(this, "7", "inventoryItemID:" + itemJSON.optString("inventoryItemID"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the item JSON into subs, choiceGroups and allOptions. Null array entries are skipped
     * everywhere.
     */
    private void parseItem() {
        JSONArray subArray = itemJSON.optJSONArray("inventoryItemSubs");
        for (int i = 0; subArray != null && i < subArray.length(); i++) {
            if (subArray.optJSONObject(i) != null) {
                subs.add(subArray.optJSONObject(i));
            }
        }

        JSONObject mainOptionChoice = itemJSON.optJSONObject("inventoryMainOptionChoice");
        JSONArray choiceArray = mainOptionChoice == null ? null : mainOptionChoice.optJSONArray("choices");
        for (int i = 0; choiceArray != null && i < choiceArray.length(); i++) {
            JSONObject groupJSON = choiceArray.optJSONObject(i);
            JSONArray entries = groupJSON == null ? null : groupJSON.optJSONArray("inventoryChoices");
            // A choice group with no entries is dropped. Otherwise a required group with nothing
            // to pick would block adding to the cart forever.
            if (entries == null || entries.length() == 0) {
                continue;
            }
            ChoiceGroup group = new ChoiceGroup();
            group.name = groupJSON.optString("choiceGroupName");
            // A group is required exactly when its display order is above zero; a missing display
            // order counts as 0, which makes the group optional.
            group.required = groupJSON.optInt("choiceGroupDisplayOrder", 0) > 0;
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.optJSONObject(j);
                if (entry == null) {
                    continue;
                }
                GrabInventoryChoice choice = new GrabInventoryChoice();
                choice.setInventoryChoiceId(entry.optString("choiceID"));
                choice.setInventoryChoiceName(entry.optString("choiceDescription"));
                choice.setInventoryChoiceOrder(entry.optString("choiceOrder"));
                // A missing cost reads as 0. priceLabel then shows the bare name.
                choice.setInventoryChoicePrice(entry.optDouble("choiceCost", 0));
                choice.setInventoryChoiceGroupName(group.name);
                // The selection value comes from the group, not the entry, so every choice in a
                // group carries the same value.
                choice.setInventoryChoiceSelection(groupJSON.optString("choiceSelection"));
                group.choices.add(choice);
            }
            choiceGroups.add(group);
        }

        JSONArray optionArray = mainOptionChoice == null ? null : mainOptionChoice.optJSONArray("options");
        for (int i = 0; optionArray != null && i < optionArray.length(); i++) {
            JSONObject groupJSON = optionArray.optJSONObject(i);
            JSONArray entries = groupJSON == null ? null : groupJSON.optJSONArray("inventoryOptions");
            // Option groups are not kept as objects. An option group with no entries adds nothing,
            // not even a title.
            for (int j = 0; entries != null && j < entries.length(); j++) {
                JSONObject entry = entries.optJSONObject(j);
                if (entry == null) {
                    continue;
                }
                GrabInventoryOption option = new GrabInventoryOption();
                option.setInventoryOptionId(entry.optString("optionID"));
                option.setInventoryOptionName(entry.optString("optionDescription"));
                option.setInventoryOptionOrder(entry.optString("optionOrder"));
                option.setInventoryOptionPrice(entry.optDouble("optionCost", 0));
                option.setInventoryOptionGroupName(groupJSON.optString("optionGroupName"));
                option.setInventoryOptionSelection(groupJSON.optString("optionSelection"));
                allOptions.add(option);
            }
        }
    }

    /**
     * A positive cost is appended as two spaces, a plus and the formatted amount. A cost of 0 or
     * below gives just the name, so free choices show no price.
     */
    private String priceLabel(String name, double cost) {
        return cost > 0 ? name + "  +" + CurrencyFormatter.format(cost, CursusData.retrieveCurrencySymbolForCurrentAirport()) : name;
    }

    /**
     * Inflates a title with the container as parent, so layout params resolve against it, but
     * leaves the adding to this method so the title lands at the current end.
     */
    private StyledTextView addGroupTitle(LinearLayout container, String title) {
        StyledTextView titleView = (StyledTextView) getLayoutInflater().inflate(R.layout.store_shopping_group_title, container, false);
        titleView.setText(title);
        container.addView(titleView);
        return titleView;
    }

    /** The sizes, when there is more than one. */
    private void addSubViews(LinearLayout container) {
        // Zero or one size shows no picker. createGrabOrderItem still uses the single size, or
        // defaults when there is none.
        if (subs.size() < 2) {
            return;
        }
        addGroupTitle(container, getString(R.string.retail_select_size));
        RadioGroup radioGroup = new RadioGroup(this);
        for (int i = 0; i < subs.size(); i++) {
            final int index = i;
            RadioButton button = new RadioButton(this);
            // Each radio button needs its own id for RadioGroup to keep only one button checked.
            button.setId(View.generateViewId());
            button.setText(subs.get(i).optString("inventoryItemSubName") + "  "
                    + CurrencyFormatter.format(subs.get(i).optDouble("cost", 0), CursusData.retrieveCurrencySymbolForCurrentAirport()));
            radioGroup.addView(button);
            // The button is checked before its listener is attached. That way building the views
            // never calls updatePrice while totalTextView is still unset.
            button.setChecked(i == selectedSub);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedSub = index;
                        updatePrice();
                    }
                }
            });
        }
        container.addView(radioGroup);
    }

    private void addChoiceViews(LinearLayout container) {
        for (final ChoiceGroup group : choiceGroups) {
            // Required group titles are built from a format resource with the group name. Choice
            // buttons start unchecked, so a group's selected stays null until the customer taps.
            addGroupTitle(container, group.required ? String.format(getString(R.string.store_shopping_required_group_format), group.name) : group.name);
            RadioGroup radioGroup = new RadioGroup(this);
            for (final GrabInventoryChoice choice : group.choices) {
                RadioButton button = new RadioButton(this);
                button.setId(View.generateViewId());
                button.setText(priceLabel(choice.getInventoryChoiceName(), choice.getInventoryChoicePrice()));
                radioGroup.addView(button);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            group.selected = choice;
                            updatePrice();
                        }
                    }
                });
            }
            container.addView(radioGroup);
        }
    }

    private void addOptionViews(LinearLayout container) {
        // A title is added whenever the group name differs from the previous option's. With
        // options grouped together, as parseItem leaves them, each group gets one title.
        String currentGroup = null;
        for (final GrabInventoryOption option : allOptions) {
            if (currentGroup == null || !currentGroup.equals(option.getInventoryOptionGroupName())) {
                currentGroup = option.getInventoryOptionGroupName();
                addGroupTitle(container, currentGroup);
            }
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(priceLabel(option.getInventoryOptionName(), option.getInventoryOptionPrice()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Removing uses the same instance the listener closes over. Unticking
                        // therefore takes out the option that ticking put in.
                        selectedOptions.add(option);
                    } else {
                        selectedOptions.remove(option);
                    }
                    updatePrice();
                }
            });
            container.addView(checkBox);
        }
    }

    /**
     * The item as chosen now: the size's price as base price, the picked choices and options,
     * the instructions and the quantity.
     */
    private GrabOrderItem createGrabOrderItem() {
        // Rebuilt from scratch on every call, so the shown total and the added item always reflect
        // the current selection state.
        GrabOrderItem orderItem = new GrabOrderItem();
        // Without sizes an empty object stands in: the sub id and name come out empty and the base
        // price comes out 0.
        JSONObject sub = subs.isEmpty() ? new JSONObject() : subs.get(selectedSub);
        List<GrabInventoryChoice> choices = new ArrayList<>();
        // Choices follow the order of choiceGroups. Groups with no pick contribute nothing.
        for (ChoiceGroup group : choiceGroups) {
            if (group.selected != null) {
                choices.add(group.selected);
            }
        }
        orderItem.setInventoryChoices(choices.toArray(new GrabInventoryChoice[choices.size()]));
        orderItem.setInventoryOptions(selectedOptions.toArray(new GrabInventoryOption[selectedOptions.size()]));
        orderItem.setInstructions(instructionsBox == null ? "" : instructionsBox.getText().toString());
        orderItem.setInventorySubID(sub.optString("inventoryItemSubID"));
        orderItem.setInventorySubName(sub.optString("inventoryItemSubName"));
        // True only when there is exactly one size, which is also the case where no size picker
        // was shown.
        orderItem.setSingleSubItem(subs.size() == 1);
        orderItem.setInventoryUpsellItem(false);
        orderItem.setInventoryOrder(itemJSON.optString("inventoryOrder"));
        orderItem.setInventoryItemID(itemJSON.optString("inventoryItemID"));
        orderItem.setInventoryItemName(itemJSON.optString("inventoryItemName"));
        orderItem.setTaxRate(itemJSON.optDouble("taxRate", 0));
        orderItem.setBasePrice(sub.optDouble("cost", 0));
        orderItem.setQuantity(quantity);
        return orderItem;
    }

    /**
     * Called after every selection or quantity change. A quantity of zero or less disables the add
     * button while still showing the total.
     */
    private void updatePrice() {
        totalTextView.setText(CurrencyFormatter.format(createGrabOrderItem().calculateItemTotal(), CursusData.retrieveCurrencySymbolForCurrentAirport()));
        addToCartButton.setEnabled(quantity > 0);
    }

    private void addToCart() {
        // A missing cart, or one without an item list, is replaced by a new cart filled from the
        // current store and signed-in user. An existing cart keeps its store fields and only gets
        // the new item appended.
        GrabCart cart = GrabCartHelper.getShoppingCart();
        if (cart == null || cart.getOrderItems() == null) {
            cart = new GrabCart();
            cart.setAirportIdentifier(SharedPreferencesKeys.getString(getSharedPreferences(SharedPreferencesKeys.commonStoreName, MODE_PRIVATE),
                    SharedPreferencesKeys.currentAirportIdentifierKey, ""));
            cart.setStoreWaypointID(storeJson.optString("storeWaypointID"));
            cart.setStoreName(storeJson.optString("storeName"));
            cart.setStoreNearGate(storeJson.optString("nearGate"));
            cart.setStorePrepTime(storeJson.optString("storePrepTime"));
            cart.setStoreID(storeJson.optString("storeID"));
            cart.setStoreWaypointDescription(storeJson.optString("storeWaypointDescription"));
            cart.setUserEmail(Grab.getLoginManager().getUserEmail(this));
            cart.setOrderItems(new ArrayList<GrabOrderItem>());
        }
        cart.getOrderItems().add(createGrabOrderItem());
        checkShoppingCartPromotion(cart);
    }

    private void checkShoppingCartPromotion(final GrabCart cart) {
        // Signed-out customers skip the promotion lookup and go straight to pricing.
        if (!Grab.getLoginManager().isUserLoggedIn(this)) {
            checkShoppingCartCost(cart);
            return;
        }
        new PromotionProvider().getCustomerPromotionsByEmail(this, Grab.getLoginManager().getUserEmail(this), cart.getStoreWaypointID(), true,
                new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(HttpGenericResponse<JSONObject> data) {
                        // Only the first promotion in the reply is applied. On an error or an
                        // empty list the cart keeps whatever promotion it already had, and pricing
                        // runs in every case.
                        if (data.Error == null) {
                            JSONArray promotions = data.ResponseObject.optJSONArray("promotions");
                            if (promotions != null && promotions.length() > 0) {
                                cart.setPromotion(GrabPromotion.promotionFromPromotionResponse(promotions.optJSONObject(0)));
                            }
                        }
                        checkShoppingCartCost(cart);
                    }
                });
    }

    /**
     * The item stays out of the stored cart unless the service prices the cart.
     */
    private void checkShoppingCartCost(final GrabCart cart) {
        new OrderProvider().getShoppingCartTaxFree(this, cart, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> data) {
                if (data.Error != null) {
                    alertMessage(getString(R.string.upsell_failed_to_add));
                    return;
                }
                // The upsell id from the pricing reply is saved with the cart before it is stored,
                // for the cart screen to read.
                cart.setUpsaleInventoryItemID(data.ResponseObject.optString("upsaleInventoryItemID"));
                GrabCartHelper.storeShoppingCart(cart);
                navigateToCart();
            }
        });
    }

    private void navigateToCart() {
        Intent intent = new Intent(getApplicationContext(), CursusCart.class);
        // The store's items travel to the cart as a Gson JSON string under this extra key. finish
        // then takes this item screen off the back stack.
        intent.putExtra("bundle_extra_store_inventory", new Gson().toJson(getStoreInventory()));
        startActivity(intent);
        finish();
    }

    /**
     * The store's items as the cart's upsell offers them.
     */
    private List<InventoryItemSub> getStoreInventory() {
        List<InventoryItemSub> items = new ArrayList<>();
        JSONArray mains = storeJson.optJSONArray("inventoryItemMains");
        for (int i = 0; mains != null && i < mains.length(); i++) {
            JSONObject main = mains.optJSONObject(i);
            JSONArray itemSubs = main == null ? null : main.optJSONArray("inventoryItemSubs");
            // Mains with no sizes are skipped. For the others, only the first size's id is kept,
            // and the cost is the display string rather than a number.
            if (itemSubs == null || itemSubs.length() == 0) {
                continue;
            }
            InventoryItemSub item = new InventoryItemSub();
            item.setInventoryOrder(main.optString("inventoryOrder"));
            item.setInventoryID(main.optString("inventoryItemID"));
            item.setCost(main.optString("costDisplay"));
            item.setName(main.optString("inventoryItemName"));
            item.setDescription(main.optString("inventoryItemDescription"));
            item.setInventoryUpsell(main.optBoolean("inventoryUpsaleItem"));
            item.setImageName(main.optString("inventoryItemImageName"));
            item.setTaxRate(main.optDouble("taxRate", 0));
            item.setInventorySubID(itemSubs.optJSONObject(0).optString("inventoryItemSubID"));
            items.add(item);
        }
        return items;
    }
}
