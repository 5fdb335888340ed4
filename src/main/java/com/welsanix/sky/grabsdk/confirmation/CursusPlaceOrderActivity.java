/*
 * Shows the checkout confirmation screen for the shared cart and sends the order. It shows the
 * store name, the prep time and a clock face drawn for the expected ready time. onCreate inflates
 * the layout, then initViews, setViewActions and fillData run in that order, because the later two
 * use the view fields the first one sets. Every button goes through the single onClick, which logs
 * a customer action and usually calls placeOrder. placeOrder builds the request from the cart and
 * card token and sends it through OrderProvider. Its callback either clears the cart and moves to
 * the home screen or swaps this screen for the error layout, and lastHoldOrder lets Retry repeat
 * the same kind of order.
 */
package com.welsanix.sky.grabsdk.confirmation;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanix.sky.grabsdk.CursusActivityBase;
import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.CursusHomeActivity;
import com.welsanix.sky.grabsdk.Grab;
import com.welsanix.sky.grabsdk.GrabCart;
import com.welsanix.sky.grabsdk.GrabCartHelper;
import com.welsanix.sky.grabsdk.HttpGenericResponse;
import com.welsanix.sky.grabsdk.OrderProvider;
import com.welsanix.sky.grabsdk.OrdersHistoryActivity;
import com.welsanix.sky.grabsdk.Procedure;
import com.welsanix.sky.grabsdk.R;
import com.welsanix.sky.grabsdk.SharedPreferencesKeys;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.StyledTextView;
import com.welsanix.sky.grabsdk.util.CursusLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CursusPlaceOrderActivity extends CursusActivityBase implements View.OnClickListener {
    private Button mGoBackToRestaurants, mPlaceOrderRetry;
    private LinearLayout mPlaceOrderErrorLayout, mPlaceOrder;
    private RelativeLayout mPlaceOrderLayout;

    private TextView mPlaceOrderError, mOrderLengthTime, mOrderConfirmRetailer, mOrderMultipleLocations;
    private ImageView mClockMerged, mTimeSpan20, mTimeSpan5, mClockHour, mClockMinute;
    private StyledTextView mHoldOrder, mCancelOrder, mWhichToChoose;
    /**
     * Holds the cart that GrabCartHelper returns when the activity object is built; placing and
     * filling the screen both read the store and request data from it.
     */
    private GrabCart grabCart = GrabCartHelper.getShoppingCart();
    /**
     * Starts empty and is replaced from the launch bundle in onCreate; Bundle.getString returns
     * null when the key is absent, so the token can end up null.
     */
    private String btCardToken = "";
    /**
     * Set at the start of every placeOrder call, so the Retry button repeats a hold order or a
     * normal order to match the last attempt.
     */
    private boolean lastHoldOrder = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; returning here skips inflating
        // and wiring views that will never be shown.
        if(isFinishing())
            return;

        setContentView(R.layout.activity_place_order);
        // When no bundle is available the card token keeps its empty default.
        Bundle data =  initializeBundle(savedInstanceState);
        if(data != null) {
            btCardToken = data.getString("btCardToken");
        }

        initViews();
        setViewActions();
        fillData();

        // toolbar is an inherited field; the back arrow simply finishes this activity and returns
        // to the previous screen.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getString(R.string.checkout_order));
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Logging failures are swallowed so analytics can never stop the screen from opening; the
        // same pattern guards each click log below.
        try {
            CursusLog cursusLog = new CursusLog();
            cursusLog.logCustomerAction(this, "40","");
        }
        catch (Exception ignored){}
    }

    @Override
    public void onClick(View v) {
        // Every button on the screen registers this activity as its listener, so the view id alone
        // picks the action.
        int id = v.getId();
        // Retry hides the error panel and shows the order panel again before sending, so the user
        // sees the normal state while the request runs.
        if(id == R.id.activity_place_order_btnRetryPlacingOrder) {
            mPlaceOrderErrorLayout.setVisibility(View.GONE);
            mPlaceOrderLayout.setVisibility(View.VISIBLE);
            // Retry places the same kind of order as the failed attempt.
            placeOrder(lastHoldOrder);
        } else if(id == R.id.activity_place_order_btnGoBackToRestaurants) {
            // Passes null here, while the cancel branch passes the clicked view.
            goToMainMenu(null);
        } else if(id == R.id.activity_place_order_llPlaceOrder) {
            try {
                CursusLog cursusLog = new CursusLog();
                cursusLog.logCustomerAction(this, "43", "");
            } catch (Exception ignored){}

            placeOrder(false);
        } else if(id == R.id.activity_place_order_lblHoldOrder) {
            try {
                CursusLog cursusLog = new CursusLog();
                cursusLog.logCustomerAction(this, "44","");
            } catch (Exception ignored){}

            placeOrder(true);
        } else if(id == R.id.activity_place_order_lblCancelOrder) {
            try {
                CursusLog cursusLog = new CursusLog();
                cursusLog.logCustomerAction(this, "45", "");
            } catch (Exception ignored){}

            // The cart is cleared before leaving, so the home screen does not see the abandoned
            // order.
            GrabCartHelper.clearShoppingCart();
            goToMainMenu(v);
        } else if(id == R.id.activity_place_order_lblWhichShouldIChoose) {
            try {
                CursusLog cursusLog = new CursusLog();
                cursusLog.logCustomerAction(this, "46","");
            } catch (Exception ignored){}

            showInstructionDialog();
        }
    }

    private void initViews() {
        mPlaceOrderErrorLayout = (LinearLayout) findViewById(R.id.activity_place_order_llPlaceOrderErrorLayout);
        mPlaceOrderError = (TextView) findViewById(R.id.activity_place_order_tvPlaceOrderError);
        mPlaceOrderRetry = (Button) findViewById(R.id.activity_place_order_btnRetryPlacingOrder);
        mGoBackToRestaurants = (Button) findViewById(R.id.activity_place_order_btnGoBackToRestaurants);
        mPlaceOrderLayout = (RelativeLayout) findViewById(R.id.activity_place_order_rlPlaceOrderLayout);
        mOrderLengthTime = (TextView) findViewById(R.id.activity_place_order_tvOrderLengthTime);
        mOrderConfirmRetailer = (TextView) findViewById(R.id.activity_place_order_tvOrderConfirmRetailer);
        mPlaceOrder = (LinearLayout) findViewById(R.id.activity_place_order_llPlaceOrder);
        mOrderMultipleLocations = (TextView) findViewById(R.id.activity_place_order_tvOrderMultipleLocations);
        mClockMerged = (ImageView) findViewById(R.id.activity_place_order_ivMergedClock);

        Animation intro = new AlphaAnimation(0.0f, 1.0f);
        intro.setInterpolator(new AccelerateInterpolator());
        intro.setDuration(1000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(intro);
        mPlaceOrder.startAnimation(animation);

        mHoldOrder = (StyledTextView) findViewById(R.id.activity_place_order_lblHoldOrder);
        mCancelOrder = (StyledTextView) findViewById(R.id.activity_place_order_lblCancelOrder);
        mWhichToChoose = (StyledTextView) findViewById(R.id.activity_place_order_lblWhichShouldIChoose);
        mTimeSpan20 = (ImageView) findViewById(R.id.activity_place_order_ivClockTimeSpan20);
        mTimeSpan5 = (ImageView) findViewById(R.id.activity_place_order_ivClockTimeSpan5);
        mClockHour = (ImageView) findViewById(R.id.activity_place_order_ivClockHour);
        mClockMinute = (ImageView) findViewById(R.id.activity_place_order_ivClockMinute);

        // A style value of 0 means no custom color is set; both colors must be set before the hold
        // button is restyled.
        int strokeColor = Grab.getGrabStyles().getHoldOrderButtonBorderColor();
        int fillColor = Grab.getGrabStyles().getHoldOrderButtonBackgroundColor();

        if(strokeColor != 0 && fillColor != 0) {
            // This cast relies on the hold label's layout background being a GradientDrawable.
            GradientDrawable holdOrderTextViewBackground = (GradientDrawable) mHoldOrder.getBackground();
            // Density converts 1 dp to pixels; for example, density 2.0 gives a 2 px stroke, and
            // 0.75 truncates to 0.
            int strokeWidth = (int) getResources().getDisplayMetrics().density;// 1 dp wide
            holdOrderTextViewBackground.setStroke(strokeWidth, strokeColor);
            holdOrderTextViewBackground.setColor(fillColor);
            mHoldOrder.setTextColor(strokeColor);
        }

        if(Grab.getGrabStyles().getPlaceOrderButtonBackgroundColor() != 0) {
            View placeOrderWrapper = findViewById(R.id.activity_place_order_llPlaceOrderLabelWrapper);
            // The custom place-order color is applied as a tint over the wrapper's bitmap
            // background.
            placeOrderWrapper.setBackground(getTintedDrawable(((BitmapDrawable) placeOrderWrapper.getBackground()), Grab.getGrabStyles().getPlaceOrderButtonBackgroundColor(), PorterDuff.Mode.SRC_OVER));
        }

        //set the Which Should I Choose icon and text color based on grabStyles object
        if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0) {
            //set text info color
            mWhichToChoose.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());

            //set compound drawable color
            Drawable[] compoundDrawables = mWhichToChoose.getCompoundDrawables();
            // The new array has four slots in TextView order: left, top, right, bottom. Slots with
            // no drawable stay null, so no icon appears there.
            if(compoundDrawables != null) {
                Drawable[] tintedDrawables = new Drawable[4];
                for(int i=0; i<compoundDrawables.length; i++) {
                    if(compoundDrawables[i] != null) {
                        tintedDrawables[i] = getTintedDrawable(compoundDrawables[i], Grab.getGrabStyles().getGrabHighlightedTextColor(), PorterDuff.Mode.SRC_IN);
                    }
                }

                mWhichToChoose.setCompoundDrawables(tintedDrawables[0], tintedDrawables[1], tintedDrawables[2], tintedDrawables[3]);
            }
        }
    }

    private void setViewActions() {
        mPlaceOrder.setOnClickListener(this);
        mHoldOrder.setOnClickListener(this);
        mCancelOrder.setOnClickListener(this);
        mWhichToChoose.setOnClickListener(this);
        mPlaceOrderRetry.setOnClickListener(this);
        mGoBackToRestaurants.setOnClickListener(this);
    }

    private void fillData() {

        // Default error text naming the store; a server message replaces it when an order attempt
        // returns one.
        mPlaceOrderError.setText(getResources().getString(R.string.order_cannot_be_processed, grabCart.getStoreName()));
        mOrderConfirmRetailer.setText(String.format("%1$s %2$s", grabCart.getStoreName(), grabCart.getStoreNearGate()));
        // The prep time is lowercased inside a fixed English phrase; for example, "15 Minutes"
        // becomes "15 minutes from now".
        mOrderLengthTime.setText(String.format("%1$s from now", grabCart.getStorePrepTime().toLowerCase()));

        try {
            // Reads the saved "cursus" file as JSON; if parsing fails, the multiple-locations
            // label keeps its layout visibility.
            JSONObject jsonObject = new JSONObject(CursusData.readFromFile(CursusPlaceOrderActivity.this, "cursus"));
            boolean hasMultipleLocations = CursusData.storeHasMultipleLocationsAtCurrentAirport(jsonObject, grabCart.getStoreID(), grabCart.getStoreWaypointID());
            if(hasMultipleLocations) {
                mOrderMultipleLocations.setVisibility(View.VISIBLE);
            }
        } catch (JSONException ignored) {}

        // Ready time is now plus the meal prep minutes; for example, 13:50 plus 20 gives 14:10, so
        // the clock gets hour 14 and minute 10.
        int prepTimeInt = GrabCartHelper.getShoppingCart().getMealPreparationTime();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, prepTimeInt);

        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");

        // Uses the 24-hour hour; 14 × 30 = 420 degrees, which points the same way as 2 o'clock.
        setClockView(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Stores the choice first so a later Retry can repeat it, even if this attempt fails.
     */
    private void placeOrder(boolean holdOrder) {
        lastHoldOrder = holdOrder;
        JSONObject apiData = grabCart.buildOrderRequest(holdOrder, btCardToken);

        OrderProvider orderPr = new OrderProvider();
        orderPr.saveOrderV2(this, apiData, true, new Procedure<HttpGenericResponse<JSONObject>>() {
            @Override
            public void execute(HttpGenericResponse<JSONObject> data) {
                // A null Error means the request itself got a response; a business failure is then
                // reported in the "exception" field of the body.
                if (data.Error == null) {
                    //parse returned json
                    try {
                        // getString throws JSONException when the key is missing, which sends
                        // control to the catch below and shows the error panel.
                        String message = data.ResponseObject.getString("exception");
                        // A JSON null comes back from getString as the text "null", so it counts
                        // as no exception along with an empty string.
                        if (message == null || message.compareToIgnoreCase("null") == 0 || message.compareToIgnoreCase("") == 0) {
                            // No exception

                            try {
                                CursusLog cursusLog = new CursusLog();
                                cursusLog.logCustomerAction(CursusPlaceOrderActivity.this, "67","success orderID:" +  data.ResponseObject.getString("orderID"));
                            } catch (Exception ignored) {}

                            // Clear shopping cart
                            GrabCartHelper.clearShoppingCart();

                            //Return to main Activity - Restaurants
                            Intent intent = new Intent(getApplicationContext(), CursusHomeActivity.class);
                            // These flags start the home screen as the root of a fresh task,
                            // removing this checkout flow from the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

                            // optString returns an empty string instead of throwing when orderID
                            // is absent.
                            String orderID = data.ResponseObject.optString("orderID");
                            // With no order id, the back stack is built as home then order
                            // history, so Back from the history screen lands on home.
                            if (StringHelpers.isNullOrEmpty(orderID)) {
                                // Return to MyOrders Activity
                                Intent intentOrders = new Intent(getApplicationContext(), OrdersHistoryActivity.class);
                                intentOrders.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                                stackBuilder.addNextIntent(intent); // Adds the back stack
                                stackBuilder.addNextIntent(intentOrders); // Adds the Intent to be launched
                                stackBuilder.startActivities(); // Starts the activity/ Build the back stack
                            } else {
                                // Return to main Activity - Restaurants
                                SharedPreferences sp = SharedPreferencesKeys.getSharedPreferencesCommon(CursusPlaceOrderActivity.this);
                                SharedPreferences.Editor prefsEditor = sp.edit();
                                SharedPreferencesKeys.putString(prefsEditor,SharedPreferencesKeys.openSnackbarForOrderID, orderID);
                                prefsEditor.apply();
                                startActivity(intent);
                            }
                        }
                        else {
                            // Logs the server's message, or "unknown error" when it is empty, for
                            // the failed order.
                            try {
                                CursusLog cursusLog = new CursusLog();
                                cursusLog.logCustomerAction(CursusPlaceOrderActivity.this, "67","failure:" + (!StringHelpers.isNullOrEmpty(message) ? message : "unknown error"));
                            } catch (Exception ignored){}

                            // Exception
                            mPlaceOrderErrorLayout.setVisibility(View.VISIBLE);

                            // Replaces the preset error text only when the server sent a usable
                            // message.
                            if(!StringHelpers.isNullOrEmpty(message)){
                                mPlaceOrderError.setText(message);
                            }

                            mPlaceOrderLayout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // The response could not be read as expected, so it is treated as a failed
                        // order.
                        mPlaceOrderErrorLayout.setVisibility(View.VISIBLE);
                        mPlaceOrderLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    // Order was not placed at all
                    mPlaceOrderErrorLayout.setVisibility(View.VISIBLE);
                    mPlaceOrderLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    // This method update the watch hand pointers after the rotating degrees have been calculated
    private void setClockView(int hour, int min) {
        // Each hour is 30 degrees and each minute 6 degrees; for 14:10 this gives 420 and 60.
        int degreeForHour = hour * 30;
        int degreeForMinute = min * 6;
        // The two time-span arcs follow the minute angle less fixed offsets of 60 and 14 degrees;
        // at 14:10 they turn 0 and 46 degrees.
        mTimeSpan20.setRotation(degreeForMinute - 60);
        mTimeSpan5.setRotation(degreeForMinute - 14);
        mClockHour.setRotation(degreeForHour);
        mClockMinute.setRotation(degreeForMinute);

        Resources res = getResources();
        // LayerDrawable draws index 0 first, so the face is at the bottom, then the arcs, numbers,
        // hands, and the center cap on top.
        Drawable[] layers = new Drawable[7];
        layers[0] = res.getDrawable(R.drawable.clock_face);
        layers[1] = getRotatedDrawable(R.drawable.clock_20min, degreeForMinute - 60);
        layers[2] = getRotatedDrawable(R.drawable.clock_5min, degreeForMinute - 14);
        layers[3] = res.getDrawable(R.drawable.clock_numbers);
        layers[4] = getRotatedDrawable(R.drawable.clock_hour, degreeForHour);
        layers[5] = getRotatedDrawable(R.drawable.clock_minute, degreeForMinute);
        layers[6] = res.getDrawable(R.drawable.clock_center);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        mClockMerged.setImageDrawable(layerDrawable);
    }

    private void showInstructionDialog()
    {
        DialogFragment dialogFragment = new InstructionDialogFragment();
        dialogFragment.show(getFragmentManager(), "");
    }

    //Dialog Fragment
    public static class InstructionDialogFragment extends DialogFragment {
        @Override
        public void onResume() {
            super.onResume();

            //set dialog width and height, image view height needs to know the dialog height

            final Window window = getDialog().getWindow();
            // The width is the full display width; the height is nine tenths of the display
            // height, with integer division first, so 1925 px gives 192 × 9 = 1728.
            int dialogWidth = window.getWindowManager().getDefaultDisplay().getWidth();
            int dialogHeight = (int) ((window.getWindowManager().getDefaultDisplay().getHeight()/10) * 9);

            window.setLayout(dialogWidth, dialogHeight);
            window.setGravity(Gravity.CENTER);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

            // requestFeature must run before the dialog's content is set, which is why the title
            // bar is removed here and not later.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);

            View view = inflator.inflate(R.layout.place_order_what_to_choose_dialog, container, false);


            // The close label takes the highlight color only when one is set; tapping it dismisses
            // the dialog.
            StyledTextView lblClose = (StyledTextView) view.findViewById(R.id.place_order_what_to_choose_close);
            if(Grab.getGrabStyles().getGrabHighlightedTextColor() != 0)
                lblClose.setTextColor(Grab.getGrabStyles().getGrabHighlightedTextColor());

            lblClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    dismiss();
                }
            });

            return view;
        }
    }

    //get the rotated clock hand based on the given rotation value
    private BitmapDrawable getRotatedDrawable(int drawable, int rotationValue) {
        // Decodes the resource and draws it rotated onto a new ARGB bitmap of the same size, so
        // any part turned outside those bounds is cut off.
        Bitmap target = BitmapFactory.decodeResource(getResources(), drawable);
        Bitmap rotatedBitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatedBitmap);
        // The pivot is the image center with integer division; for example, a width of 101 gives
        // 50.
        canvas.rotate(rotationValue, target.getWidth() / 2, target.getHeight() / 2);
        canvas.drawBitmap(target, 0, 0, null);
        return new BitmapDrawable(getResources(), rotatedBitmap);
    }

    private Drawable getTintedDrawable(Drawable drawable, int colorInt, PorterDuff.Mode mode) {
        // Wraps the drawable so a tint can be applied through the support library on all API
        // levels. With SRC_IN, only the drawable's opaque pixels take the color.
        Drawable wrapped  = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(colorInt));
        DrawableCompat.setTintMode(wrapped, mode);

        return wrapped;
    }
}
