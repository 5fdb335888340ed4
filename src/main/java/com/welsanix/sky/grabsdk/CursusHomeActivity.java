package com.welsanix.sky.grabsdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.a;
import com.welsanix.sky.grabsdk.util.CursusAirportCache;
import com.welsanix.sky.grabsdk.util.CursusLog;
import com.welsanix.sky.grabsdk.util.StoreUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own handler for several roles: the FAB button clicks, cancellation of the
 * working dialog (which cancels _currentTask), the GoogleApiClient connection callbacks, and the
 * result callback of the addGeofences request issued in onConnected.
 */
public class CursusHomeActivity extends CursusActivityCartIconBase implements
		View.OnClickListener,
        CustomProgressDialogFragment.DialogCancelListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

	private static final String TAG = "CursusHomeActivity";

	/**
	 * Passed to requestPermissions in onConnected and matched again in onRequestPermissionsResult,
	 * so both places must use this same value.
	 */
	private static final int PERMISSIONS_LOCATION_REQUEST = 11;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * These three keys pair onSaveInstanceState with the restore branch of onCreate; renaming one
	 * on only one side would lose that piece of state after recreation.
	 */
	private static final String BUNDLE_KEY_MAKE_AIRPORT_CALL_ON_RESUME = "BUNDLE_KEY_MAKE_AIRPORT_CALL_ON_RESUME";
	private static final String BUNDLE_KEY_AIRPORTS_OBJECT = "BUNDLE_KEY_AIRPORTS_OBJECT";
	private static final String BUNDLE_KEY_AIRPORT_IDENT = "BUNDLE_KEY_AIRPORT_IDENT";
	/**
	 * Fallback ident used when preferences hold no airport in fetchAirportData, when reading the
	 * cached airport list fails, and when onResume finds no ident, and for the last fallback after
	 * the airport picker is cancelled.
	 */
	private static final String airportDefaultIdent = "ATL";
	
	/**
	 * Ident of the airport being shown or about to be loaded. It is read from preferences in
	 * onCreate and replaced by the saved bundle, by picker and map results, by the nearest-airport
	 * lookup in handleLocation, and by the response in fetchAirportData's error path.
	 */
	private String mAirportIdent = "";
	/**
	 * Version number sent with the airport request next to the ident; it comes from preferences
	 * and from picker results, with 0 when none is stored.
	 */
	private int mAirportVersion = 0;
	/**
	 * Static, so every instance of this activity shares it: a newly created instance sees the
	 * previous instance's airport until setAirportObject replaces it. It holds the whole airport
	 * response, with "currentAirport" carrying terminals, waypoints and flags read by the tabs,
	 * maps and message checks.
	 */
	private static JSONObject _dictAirport2 = new JSONObject();
	/**
	 * Starts true so the first onResume loads the airport. onResume clears it when acting on it;
	 * picker results, PICK_SEARCH success, the restored bundle and the refresh preference set by
	 * the login listener can set it again.
	 */
	private boolean _makeAirportCallOnResume = true;
	/**
	 * Set when onCreate finds a pending POI or waypoint, or a store is chosen in another screen.
	 * onResume runs makeStoreCall from it only when no airport load is due; otherwise
	 * handleWSResponse runs it after the airport arrives. makeStoreCall clears it on every path.
	 */
	private boolean _makeStoreCallOnResume = false;

	private boolean _showTippingScreenIfEligible = true;
	
	//Snackbar Variables
	private JSONArray orderHistory;
	private static final long MINIMUM_WS_CALL_TIME_MS = 0;
	/**
	 * Comes from the launch bundle key "locationPermissionsNeeded". While true, onResume raises
	 * the dialog instead of loading, populateGeofenceList connects the client, and onConnected may
	 * ask for permission; onRequestPermissionsResult and onConnectionFailed clear it.
	 */
	private boolean mLocationPermissionsRequired = false;
	/**
	 * Set only by reloadViews after the tabs are built. When the airport picker returns without a
	 * result and this is still false, onActivityResult chooses a fallback airport so the screen
	 * does not stay empty.
	 */
	private boolean mLoadedAirportView = false;
    /**
     * Buy-again state: onResume copies the saved order JSON into mstrLaunchCartOrder and sets
     * mLaunchCart when it is non-empty; the next store response in makeStoreCall consumes both
     * through handleBuyAgainOrder.
     */
    private boolean mLaunchCart = false;
	private String mstrLaunchCartOrder = null;
	
	private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    private GridLayout mMenuGridLayout;
    /**
     * Found in onCreate; it hosts the airport, map, orders and filter buttons, and the
     * sliding-layer listener hides it while the order layer is opened or previewed.
     */
    private FloatingActionFragment mFABFragment;
	/**
	 * Waypoint ID of the store to open next. A non-empty value makes makeStoreCall skip the POI
	 * search and fetch this store's inventory directly; openStore, the PICK_STORE and map results,
	 * and the POI search itself fill it.
	 */
	private String storeId = "";
	/**
	 * The POI ID, waypoint ID and POI provider are read once in onCreate and deleted from
	 * preferences right away, so they drive one store lookup per creation; makeStoreCall matches
	 * them against the airport's waypoints.
	 */
	private String _poiID = "";
	private String _waypointID = "";
	private String _poiProvider = "";

	/**
	 * These four listeners are built lazily the first time checkActiveOrders runs and then reused,
	 * so each poll does not rebuild them or reattach them to the same views.
	 */
	private View.OnClickListener mHomeButtonOnClickListener;
	private OrderHistoryBaseAdapter.CursusOrderCancelledListener mOrderCancelledListener;
    private OrderHistoryBaseAdapter.ConfirmPendingOrderListener mConfirmPendingOrderListener;
	private SlidingLayer.OnInteractListener mSlidingLayerOnInteractListener;

    /* GeoFencing Variables */

    private int geoFencesToAdd = 0;
    /**
     * Together with geoFencesToAdd these count geofence API requests started in onConnected and
     * results received; stopGoogleApiClient disconnects only when the two counts are equal.
     */
    private int geoFencesAdded = 0;

    /**
     * Built in onCreate, connected by populateGeofenceList when there is geofence or location
     * work, and disconnected by stopGoogleApiClient or onStop.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    /**
     * -1 is the unset marker. getGeoFenceRadius replaces it with 100 when the airport data has no
     * "geoFenceRadius"; the picker-cancel path in onActivityResult may set it from the
     * airport-list file instead.
     */
    private float geofenceRadius = -1.0f;

    /**
     * A fresh UUID per airport request in fetchAirportData, passed both to the working dialog and
     * to the request; onResume's permission branch reuses whatever value is current, empty before
     * the first request.
     */
    private String _currentRequestQueueTag = "";
    /**
     * Null means no dialog is up. fetchAirportData and onResume create it only when null and
     * otherwise just change its text; dismissFullScreenDialog nulls it, so the next load raises a
     * new one.
     */
    private CustomProgressDialogFragment mFullScreenActivityDialog;
    /**
     * Created in onCreate, registered for the local "registrationComplete" broadcast in onResume
     * and unregistered in onPause, so it only fires while this screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Request codes for startActivityForResult. The airport picker is started with the literal 1,
     * so its results arrive as PICK_CATEGORY; PICK_LOGIN carries the filter screen's result,
     * PICK_SEARCH the no-connection screen's, and PICK_CURSUSAIRPORT the map's.
     */
    static final int PICK_CATEGORY = 1;
    static final int PICK_STORE = 2;
    static final int PICK_SEARCH = 3;
    static final int PICK_LOGIN = 4;
    static final int PICK_MAP = 5;
	static final int PICK_CURSUSAIRPORT = 6;

    /**
     * Three entries each, indexed by tab position; the literal "Show All" means unfiltered. The
     * PICK_LOGIN result sets the current tab's entries, and onPageSelected resets them;
     * getCursusJSONArray reads both when building a tab's store list.
     */
    private ArrayList<String> filterTerminal;
    private ArrayList<String> filterValues;
	
	/**
	 * Taken from "bSnackbarOn" in the orders response; the order layer is shown only when this is
	 * true and at least one order exists.
	 */
	private boolean mSnackBarEnabled = false;
	/**
	 * Seconds between order polls; checkActiveOrders posts the next poll after mPollingSeconds *
	 * 1000 ms, e.g. 30 gives 30000 ms.
	 */
	private int mPollingSeconds = 30; 
	/**
	 * Handle of the airport request from fetchAirportData; OnDialogCancelled cancels it when the
	 * user cancels the working dialog.
	 */
	private WebserviceHandler<JSONObject> _currentTask = null; 

    // Current Displayed Order in the Snackbar
    private String mCurrentOrderID = "";
	

    /**
     * Each run refetches orders; every result path of that fetch ends in checkActiveOrders, which
     * posts this runnable again, so fetch and redraw form a loop that lasts while the screen is
     * resumed.
     */
    private Runnable mCheckActiveOrdersRunnable = new Runnable() {
            public void run() {
                fetchAirportOrderPendingData();
            };
    };
    /**
     * Created while the activity is constructed on the main thread, so posted polls run on the
     * main thread and may touch views.
     */
    private Handler mCheckActiveOrdersHandler = new Handler();
    /**
     * True between onResume and onPause; checkActiveOrders posts the next poll only while it is
     * true, so a poll finishing in the background does not start a new cycle.
     */
    private boolean mIsResumed = false;

    /**
     * Public entry point for refreshing orders. The fetch also rebuilds the geofence lists and
     * redraws the order layer, which is how the user's geofences get updated.
     */
    public void updateGeoFencesForUser()
    {
        fetchAirportOrderPendingData();
    }

	/**
	 * Pager adapter with a fixed three pages. An inner class, so it reads the activity's
	 * resources, _dictAirport2 and filters. It records each page's fragment tag when the page is
	 * instantiated, so updateFragments can later find the live fragment with findFragmentByTag
	 * instead of creating a new one.
	 */
	class MainListPagerAdapter extends FragmentPagerAdapter {
		private Observable mObservers = new Observable();	            	

    	/**
    	 * Titles come from the mainTabNames array and are indexed by position, so the array needs
    	 * at least getCount() entries.
    	 */
    	private final String[] tabNames = getResources().getStringArray(R.array.mainTabNames);
    	
    	/**
    	 * Sized through getCount() (3) while the field is initialised; the constructor then fills
    	 * each slot with "".
    	 */
    	private String[] _arrFragmentIDs	= new String[getCount()];

    	private String filter = "Show All";
		
        public MainListPagerAdapter(FragmentManager fm) {
            super(fm);
            
            // An empty tag marks a page whose fragment has not been instantiated yet;
            // getFragmentTag and updateFragments rely on that marker.
            for (int i = 0; i < getCount(); i ++)
            {
            	_arrFragmentIDs[i] = "";
            }
        }

        /**
         * Both instantiateItem overloads store the tag the base adapter gave the fragment, so
         * whichever variant the pager calls, the slot for that position is filled.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	Fragment f = (Fragment) super.instantiateItem(container, position);
        	_arrFragmentIDs[position] = f.getTag();
			return f;
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
        	Fragment f = (Fragment) super.instantiateItem(container, position);
        	_arrFragmentIDs[position] = f.getTag();
			return f;
        }
        
        /**
         * A position outside 0..2 gives "" like an uninstantiated page, so callers treat it as no
         * fragment.
         */
        public String getFragmentTag(int position) {
        	if (position >= 0 && _arrFragmentIDs.length > position) {
        		return _arrFragmentIDs[position];
        	}
        	return "";
        }
        
        @Override
        public int getCount() {
            // The three pages must match the three filter entries, the tab titles and the three
            // branches of getCursusJSONArray.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames[position];
        }

        /**
         * The fragment receives the tab's filtered store list as a JSON string plus the map flag.
         * When "currentAirport" or "locusLabsEnabled" is missing, the exception is swallowed and
         * maps stay off.
         */
        @Override
        public Fragment getItem(int position) {
        	boolean _showMap	= false;
			try {
				_showMap 		= _dictAirport2.getJSONObject("currentAirport").getBoolean("locusLabsEnabled");
			} catch (Exception e) {}
        	
            return StoreFragment.getInstance(
            		position, 
            		getCursusJSONArrayString(position),
					_showMap);
        }

        /**
         * Refreshes only the tab whose index equals selectedTab, and only if that tab's fragment
         * was instantiated and can still be found by its tag. For selectedTab 1 the loop visits 0,
         * 1 and 2 but updates only 1, so calling it with 0, 1 and 2 in turn refreshes all three
         * tabs.
         */
        public void updateFragments(FragmentManager fm, int selectedTab)
        {
        	boolean _showMaps	= false;
			try {
				// retrieve the map option from the airport config - see if it needs to show maps
				_showMaps = _dictAirport2.getJSONObject("currentAirport").getBoolean("locusLabsEnabled");
			} catch (Exception e) {}
        	
			// each tab fragment
            for (int i = 0; i < getCount(); i++) {
                // Avoid exception "No view found for id ...."
            	// which is caused by resuming a fragment when its host isn't existing
            	String fName = getFragmentTag(i);
                // An empty tag means the page was never instantiated, so such pages are skipped
                // rather than looked up.
                boolean shouldUpdate = (!fName.equalsIgnoreCase("")) && selectedTab == i;
                
                StoreFragment currentFragment = null;
                if (!fName.equalsIgnoreCase(""))  {
                	currentFragment = (StoreFragment) fm.findFragmentByTag(fName);
                }
                
                if (shouldUpdate) {
                	if (currentFragment != null) {
                		currentFragment.updateShowMaps(_showMaps);
                		currentFragment.updateCategoryDictionary(getCursusJSONArray(i));
                	}
                }
            }
        }
    }

	/**
	 * Builds the listener that toggles the order layer's pieces per state. Opening shows the home
	 * button, the order list and the stacked peek tabs and hides the title and FAB; preview shows
	 * the title and hides list, tabs and FAB; closing hides the list and tabs and brings the FAB
	 * back. The main card itself is never toggled.
	 */
	private SlidingLayer.OnInteractListener buildSlidingLayerInteractListener(final ImageButton homeButton,
															 final StyledTextView peekTitle,
															 final RecyclerView lstOrderSnackbar,
															 final LinearLayout slidingMainContainer,
															 final RelativeLayout slidingMainCard) {
		return new SlidingLayer.OnInteractListener() {
			@Override
			public void onOpen() {
				homeButton.setVisibility(View.VISIBLE);
				peekTitle.setVisibility(View.GONE);
				lstOrderSnackbar.setVisibility(View.VISIBLE);
				mFABFragment.setVisibility(View.GONE);

				// The container's children other than the main card are the stacked peek tabs that
				// checkActiveOrders inserts, so skipping the card leaves it visible in every
				// state.
				for (int i = 0; i < slidingMainContainer.getChildCount(); i++) {
					View childView = slidingMainContainer.getChildAt(i);

					if (childView != slidingMainCard) {
						childView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onShowPreview() {
				homeButton.setVisibility(View.VISIBLE);
				peekTitle.setVisibility(View.VISIBLE);
				lstOrderSnackbar.setVisibility(View.GONE);
				mFABFragment.setVisibility(View.GONE);

				for (int i = 0; i < slidingMainContainer.getChildCount(); i++) {
					View childView = slidingMainContainer.getChildAt(i);

					if (childView != slidingMainCard) {
						childView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onPreviewShowed() {

			}

			@Override
			public void onClose() {
				// INVISIBLE rather than GONE, so the button keeps its space in the layout while
				// closed.
				homeButton.setVisibility(View.INVISIBLE);
				peekTitle.setVisibility(View.VISIBLE);
				lstOrderSnackbar.setVisibility(View.GONE);
				mFABFragment.setVisibility(View.VISIBLE);

				for (int i = 0; i < slidingMainContainer.getChildCount(); i++) {
					View childView = slidingMainContainer.getChildAt(i);

					if (childView != slidingMainCard) {
						childView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onClosed() {

			}

			@Override
			public void onOpened() {

			}
		};
	}

	/**
	 * The click listener checks that the layer is not null and calls c() on it only when a()
	 * returns true.
	 */
	private View.OnClickListener buildHomeButtonOnClickListener(final SlidingLayer slidingLayer) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingLayer != null) {
					if (slidingLayer.a()) {
						slidingLayer.c();
					}
				}
			}
		};
	}

	/**
	 * Stamped in fetchAirportData just before the airport request. The response handlers subtract
	 * it from the current time to choose between dismissing the dialog at once and dismissing it
	 * from a short-lived thread.
	 */
	private long _webserviceCallStartTime = Long.MIN_VALUE;

	/**
	 * Registered in onCreate and removed in onDestroy. When this activity is the current one it
	 * clears the pending-refresh preference and reloads the airport now; otherwise it sets
	 * refreshHomeActivityOnResume so onResume reloads later.
	 */
	private GrabLoginInterface.OnSignedInStatusChangedListener _onSignedInStatusChangedListener = new GrabLoginInterface.OnSignedInStatusChangedListener() {
		@Override
		public void onSignedInStatusChanged(boolean isSignedIn) {
			// The callback runs only after construction, when _weakSelf is assigned; these checks
			// return early if the reference or the activity it points to is gone.
			if (_weakSelf == null) return;
			if (_weakSelf.get() == null) return;

			if (_weakSelf.get() == Grab.shared.getCurrentActivity()) {
				// It is us!
				// So let's do what we want to do
				SharedPreferences.Editor sharedPrefsEditor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
				// Removed because the reload happens now, so a later onResume does not load the
				// airport a second time.
				sharedPrefsEditor.remove(SharedPreferencesKeys.refreshHomeActivityOnResume);
				sharedPrefsEditor.apply();

				fetchAirportData();
			} else {
				// Not us. So remember to refresh ourselves when we get displayed next
				SharedPreferences.Editor sharedPrefsEditor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
				sharedPrefsEditor.putBoolean(SharedPreferencesKeys.refreshHomeActivityOnResume, true);
				sharedPrefsEditor.apply();
			}
		}
	};

	/**
	 * A weak reference lets the listener compare against Grab.shared.getCurrentActivity() without
	 * keeping this activity reachable.
	 */
	private final WeakReference<CursusHomeActivity> _weakSelf = new WeakReference<CursusHomeActivity>(this);


	//Geofencing
    protected ArrayList<Geofence> mGeofenceList;
    /**
     * After populateGeofenceList it holds the saved fence keys that matched no current order;
     * onConnected removes those fences and, on success, deletes the keys from local storage.
     */
    ArrayList<String> removeGeoFenceIds;
    /**
     * Maps each new fence key to its store's coordinate; populateGeofenceList fills it and
     * onConnected turns each entry into a geofence.
     */
    HashMap<String, LatLng> allPlacesHoldOrdersExsistAt;
    private PendingIntent mGeofencePendingIntent;

    /**
     * Uses every fence in mGeofenceList, so onConnected must fill the list before calling this.
     * With INITIAL_TRIGGER_ENTER, a device already inside a fence when it is registered receives
     * an enter transition right away.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Geofence transitions are delivered as intents to GeofenceTransitionsIntentService
        // through this PendingIntent.
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // addGeofences() is called
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Diffs the saved fence keys against the current orders. The removal list starts as all saved
     * keys; an order whose key is found there is taken out of it and gets no new fence, since its
     * fence already exists. An order whose key is not found, and whose date check is false,
     * becomes a new fence and is saved. Example: saved {"Cafe 1", "Deli 2"} with orders "Cafe 1"
     * and "Bar 3" leaves removal {"Deli 2"} and adds "Bar 3".
     */
    public void populateGeofenceList() {
        mGeofenceList = new ArrayList<Geofence>();
        allPlacesHoldOrdersExsistAt = new HashMap<String, LatLng>();

        GeoFenceSavedObjectHolder objectHolder = CursusGeoFence.getInstance().getAllSavedGeoLocations();
        removeGeoFenceIds = new ArrayList<>();
        for (GeoFenceSavedObject object : objectHolder.getSavedObjects()) {
            removeGeoFenceIds.add(object.getFenceKey());
        }

        // A null history (nothing fetched yet) skips the loop, so every saved key stays in the
        // removal list.
        if (orderHistory != null) {
            for (int i = 0; i < orderHistory.length(); i++) {
                try {
                    JSONObject order = orderHistory.getJSONObject(i);

                    // Every field read here throws when missing or non-numeric; the catch below
                    // then skips only that order and the loop continues.
                    boolean orderDateBiggerThanDefaultDate = CursusOrder.isOrderDateBiggerThanDefaultDate(order.getString("deliveryDateUTC"));

                    String orderID = order.getString("orderID");
                    String storeName = order.getString("storeWaypointDescription");
                    double storeWaypointLat = Double.parseDouble(order.getString("storeWaypointLatitude"));
                    double storeWaypointLng = Double.parseDouble(order.getString("storeWaypointLongitude"));

                    // The fence key joins store name and order id. Example: store "Cafe" with
                    // order "123" gives the key "Cafe 123". It is also the fence's request id.
                    String geoFenceID = storeName + " " + orderID;

                    boolean shouldRemoveGeoFence = false;

                    // Removing at j and breaking at once keeps the loop index valid; only the
                    // first equal key is removed.
                    for (int j = 0; j < removeGeoFenceIds.size(); j++) {
                        if (geoFenceID.equals(removeGeoFenceIds.get(j))) {
                            removeGeoFenceIds.remove(j);
                            shouldRemoveGeoFence = true;
                            break;
                        }
                    }

                    if (!shouldRemoveGeoFence && !orderDateBiggerThanDefaultDate) {
                        // Keyed by the fence key, so the fence is removed by the saved key.
                        allPlacesHoldOrdersExsistAt.put(geoFenceID, new LatLng(storeWaypointLat, storeWaypointLng));
                        CursusGeoFence.getInstance().insertGeoLocationSaved(geoFenceID);
                    }
                }
                    catch(Exception e )
                    {
                            e.getMessage();
                    }
            }
        }

        // Connecting is the trigger for the real work: onConnected removes stale fences, adds new
        // ones and handles location. With nothing to do the client is left alone.
        if (removeGeoFenceIds.size() > 0 || allPlacesHoldOrdersExsistAt.size() > 0 || mLocationPermissionsRequired) {
            mGoogleApiClient.connect();
        }
    }
	
	/**
	 * The logged-in path fetches active orders by email; a guest is served from the order IDs kept
	 * in local history, and a guest with none goes straight to handleOrderHistoryFailed. Every
	 * outcome ends with populateGeofenceList followed by checkActiveOrders, so fences and layer
	 * are refreshed and polling continues even after an error.
	 */
	private void fetchAirportOrderPendingData()
	{
		OrderProvider provider = new OrderProvider();

        if (Grab.getLoginManager().isUserLoggedIn(this)) {
            provider.getActiveOrderHistoryV3(this, Grab.getLoginManager().getUserEmail(this), false,
                    new Procedure<HttpGenericResponse<JSONObject>>() {
                        @Override
                        public void execute(HttpGenericResponse<JSONObject> response) {
                            if (response.Error == null) {
                                try {
                                    JSONObject orderHistoryObj = response.ResponseObject;
                                    orderHistory = orderHistoryObj.getJSONArray("orders");
                                    mSnackBarEnabled = orderHistoryObj.optBoolean("bSnackbarOn", false);
                                    // The interval is only taken when orders came back, so an
                                    // empty response keeps the previous interval; the guest path
                                    // below takes it unconditionally.
                                    if (orderHistory != null && orderHistory.length() > 0) {
                                        mPollingSeconds = orderHistoryObj.optInt("pollingSeconds", 30);
                                    }
                                } catch (JSONException e) {
                                    e.getMessage();
                                    // When "orders" is missing the history becomes empty, while
                                    // the snackbar flag and interval keep their previous values.
                                    orderHistory = new JSONArray();
                                }

                                populateGeofenceList();

								checkActiveOrders();

                            } else {
                                response.Error.getMessage();
                                handleOrderHistoryFailed();
                            }
                        }
                    });

        } else {
            // # Now get the active history for the local orders if any
            String localOrderIDs = OrderHelper.getOrderIDsFromLocalHistory();
            if (!StringHelpers.isNullOrEmpty(localOrderIDs)) {
                provider.getActiveOrderHistoryV3_LocalOrderHistory(this, localOrderIDs, false,
                        new Procedure<HttpGenericResponse<JSONObject>>() {

                            @Override
                            public void execute(HttpGenericResponse<JSONObject> response) {
                            if (response.Error == null) {
                                try {
                                    JSONObject orderHistoryObj = response.ResponseObject;
                                    orderHistory = orderHistoryObj.getJSONArray("orders");
                                    mSnackBarEnabled = orderHistoryObj.optBoolean("bSnackbarOn", false);
                                    mPollingSeconds = orderHistoryObj.optInt("pollingSeconds", 30);
                                } catch (JSONException e) {
                                    e.getMessage();
                                    orderHistory = new JSONArray();
                                }

                                populateGeofenceList();

                                checkActiveOrders();

                            } else {
                                response.Error.getMessage();
                                handleOrderHistoryFailed();
                                }
                            }
                        });
            } else {
                // No logged-in user and no local order IDs: handled exactly like a failed fetch.
                handleOrderHistoryFailed();
            }
        }
	}

	/**
	 * Treats the history as empty: populateGeofenceList then marks every saved fence for removal,
	 * and checkActiveOrders hides the layer and queues the next poll.
	 */
	private void handleOrderHistoryFailed() {
		orderHistory = new JSONArray();

        populateGeofenceList();

        checkActiveOrders();
	}


    /* =====================================================
     * geofencing code
     * ==================================================== */

    @Override
    public void onResult(Status status) {
        // Result of the addGeofences request from onConnected. Success and failure both count as
        // finished, so stopGoogleApiClient can disconnect once every started request has reported
        // back.
        if (status.isSuccess()) {
            geoFencesAdded++;

            stopGoogleApiClient();
        } else {
            // Get the status code for the error and convert it to a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    status.getStatusCode());

            geoFencesAdded++;

            stopGoogleApiClient();
        }
    }
	
	/**
	 * Reads saved airport and POI state, builds the toolbar, tabs, order list and FAB buttons,
	 * then either restores the airport from the saved bundle or reads the launch bundle. It builds
	 * the location client and subscribes to login changes; no airport or order fetch starts here,
	 * since onResume does that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is being finished (Like after a logout) don't do anything:
		if(isFinishing()){
			// Returning here skips all setup, including the layout and the login listener, for an
			// activity already being finished.
			return;
		}

		SharedPreferences settings = SharedPreferencesKeys.getSharedPreferencesCommon();
        // An empty ident is filled in later by onResume's default, the restored bundle or the
        // location lookup.
        mAirportIdent = settings.getString(SharedPreferencesKeys.currentAirportIdentifierKey, "");
        
        mAirportVersion = settings.getInt(SharedPreferencesKeys.currentAirportVersionKey, 0);
        _poiID = settings.getString(SharedPreferencesKeys.currentPoiId, "");
        _poiProvider = settings.getString(SharedPreferencesKeys.currentPoiProvider, "");
        _waypointID = settings.getString(SharedPreferencesKeys.currentWaypointId, "");
        
        SharedPreferences.Editor _sharedPrefsEditor = settings.edit();
        
    	// The forced-logout flag is removed in the same batch of edits, so the logout happens once
    	// per flag.
    	if (settings.getBoolean(SharedPreferencesKeys.grabForceLogout, false))
    	{
	    	Grab.getLoginManager().logout(this);
	    	_sharedPrefsEditor.remove(SharedPreferencesKeys.grabForceLogout);
    	}
    	
    	// The POI and waypoint keys are deleted right after being read, so a later creation does
    	// not reopen the same store; the values remain in the fields for makeStoreCall.
    	_sharedPrefsEditor.remove(SharedPreferencesKeys.currentPoiId);
		_sharedPrefsEditor.remove(SharedPreferencesKeys.currentPoiProvider);
		_sharedPrefsEditor.remove(SharedPreferencesKeys.currentWaypointId);
    	
    	_sharedPrefsEditor.apply();

        // POI / Waypoint Detection
        if (!StringHelpers.isNullOrEmpty(_poiID) || !StringHelpers.isNullOrEmpty(_waypointID))
        {
            // The store itself opens later: onResume, or handleWSResponse after the airport loads,
            // runs makeStoreCall on this flag.
            _makeStoreCallOnResume = true;
        }
		
		// Layout stuffs
		setContentView(R.layout.activity_cursus_home);
		
		//Toolbar Stuff
		toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        
        // filter storage arrays
        filterTerminal = new ArrayList<String>();
        filterValues = new ArrayList<String>();
        
        // initialized to ALL airports 
        for(int i = 0; i < 3; i++) {
        	// One "Show All" per tab, indexed 0..2; onPageSelected and getCursusJSONArray compare
        	// against and read these same positions.
        	filterTerminal.add("Show All");
        	filterValues.add("Show All");
        }

        getSupportActionBar().show();
        // Placeholder title; reloadViews replaces it with "City (IDENT)" once the airport data
        // arrives.
        getSupportActionBar().setTitle("Getting airport restaurant list...");

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tab);
        mSlidingTabs.setDistributeEvenly(true);
        mSlidingTabs.setCustomTabView(R.layout.tab_item, R.id.tab_name);

        mMenuGridLayout = (GridLayout) findViewById(R.id.fab_container_grid);

        //expand the touch handling area for the Orders Snackbar
		expandSnackbarDoubleLineDragArea();

        // Setup tabs styling
		int color;
		// A style colour of 0 means none is configured, so the resource colour is used; the same
		// rule recurs for every style colour in this class.
		if (Grab.getGrabStyles().getFoodRetailServicesButtonTextColor() != 0) {
			color = Grab.getGrabStyles().getFoodRetailServicesButtonTextColor();
		} else {
			color = getResources().getColor(R.color.cursus_white);
		}
        mSlidingTabs.setSelectedIndicatorColors(color, color, color);

        if (Grab.getGrabStyles().getFoodRetailServicesButtonBackgroundColor() != 0) {
			mSlidingTabs.setBackgroundColor(Grab.getGrabStyles().getFoodRetailServicesButtonBackgroundColor());
		}

		getResources().getDisplayMetrics();

		mSlidingTabs.setShowDivider(false);

		// The order list shows the single main order inside the sliding layer; its adapter is
		// created in checkActiveOrders.
		final RecyclerView lstOrderSnackbar = (RecyclerView) findViewById(R.id.home_order_listview);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		lstOrderSnackbar.setLayoutManager(layoutManager);

        mFABFragment = (FloatingActionFragment) findViewById(R.id.home_fab_fragment);

        //Map button @ Airport
        if (mFABFragment != null) {
			TextView airportPickerTextView = mFABFragment.getFABTextByResId(R.id.fab_airport_textview);
			FloatingActionButton airportPickerFABButton = mFABFragment.getFABByResId(R.id.fab_airport_button);
			// The airport button's image is built from the ident text, e.g. "SPF";
			// onActivityResult redraws it when the airport changes.
			airportPickerFABButton.setImageDrawable(createDrawableFromString(mAirportIdent));
			airportPickerFABButton.setOnClickListener(this);

			// With the menu manager disabled the airport picker button and its label are disabled
			// too.
			if (!Grab.getMenuManager().menuEnabled()) {
				airportPickerFABButton.setEnabled(false);
				airportPickerTextView.setEnabled(false);
			}

			TextView mapTextView = mFABFragment.getFABTextByResId(R.id.fab_map_textview);
            FloatingActionButton mapsFABButton = mFABFragment.getFABByResId(R.id.fab_map_button);
			mapsFABButton.setOnClickListener(this);

            TextView ordersTextView = mFABFragment.getFABTextByResId(R.id.fab_orders_textview);
			FloatingActionButton ordersFABButton = mFABFragment.getFABByResId(R.id.fab_orders_button);
			ordersFABButton.setOnClickListener(this);

			if (!Grab.getMapManager().mapsEnabled()) {
				mapsFABButton.setEnabled(false);
				mapTextView.setEnabled(false);
			}

			// Orders are reachable only outside the host app, and only when a user is logged in or
			// the device has local order history.
			if (!Grab.isGrabApp() && (Grab.getLoginManager().isUserLoggedIn(this) ||
					Grab.deviceHasGrabOrderHistoryLocal())) {
				ordersFABButton.setEnabled(true);
                ordersTextView.setEnabled(true);
			}
			else {
				ordersFABButton.setEnabled(false);
				ordersTextView.setEnabled(false);
			}
			//filter button
            FloatingActionButton filterFABButton = mFABFragment.getFABByResId(R.id.fab_filter_button);
            filterFABButton.setOnClickListener(this);

			// Run after all enable and disable calls above, so it sees their final states.
			mFABFragment.checkForDisabledFABButtons();
        }
        
        // Restore path. The load flag comes back with a default of true, the airport JSON is
        // decompressed from the bundle and applied without writing the file, and the tabs are
        // rebuilt from it directly.
        if (savedInstanceState != null) {
        	_makeAirportCallOnResume = savedInstanceState.getBoolean(BUNDLE_KEY_MAKE_AIRPORT_CALL_ON_RESUME, true); 

			// Regrab the cached airport information - as this has most likely
			// changed - especially if purging the cache for testing
			String _unzippenJSON = CursusActivityBase.decompressBytes(savedInstanceState.getByteArray(BUNDLE_KEY_AIRPORTS_OBJECT));
			mAirportIdent = savedInstanceState.getString(BUNDLE_KEY_AIRPORT_IDENT, "");
			
        	if (_unzippenJSON != "")
        	{
        		try
        		{
					// false: only the in-memory object is replaced; the "cursus" file, the airport
					// cache and the preferences stay as they were.
					setAirportObject(new JSONObject(_unzippenJSON), false);
        		}
        		catch (JSONException je)
        		{
        			// Unparseable JSON leaves an empty object; reloadViews then finds no
        			// "currentAirport" and leaves the views unchanged.
        			_dictAirport2 = new JSONObject();
        		}
        		reloadViews();
        	}
        }
        else {

            // With the menu manager enabled it installs the drawer fragment on the toolbar;
            // otherwise the toolbar only gets a tinted back arrow.
            if (Grab.getMenuManager().menuEnabled()) {
                Grab.getMenuManager().setupMenuFragment(
                        getSupportFragmentManager(), R.id.fragment_nav_drawer,
                        R.id.drawer_layout, R.id.app_bar);
            } else {
                toolbar.setNavigationIcon(getTintedBackButton());
            }

			Bundle bundle = initializeBundle(savedInstanceState);

			// Launch-bundle keys: an alert message, "launchAirportSelector" to open the picker, an
			// alert type that can open order history, and "locationPermissionsNeeded" for the
			// location flow.
			if (bundle != null) {
				String message = bundle.getString("BundleKeyAlertMsg");
				String type = bundle.getString("BundleKeyAlert");

				// A message of one character or fewer is not shown.
				if (message != null && message.length() > 1) {
					alertMessage(message);
				}

				// Opening the picker takes precedence: when it is requested, the alert type is not
				// examined at all.
				if (bundle.getBoolean("launchAirportSelector", false)) {
					showAirportSearchWithModal();
				} else if (!StringHelpers.isNullOrEmpty(type)) {
					if (type.equalsIgnoreCase("order_cancelled")) {
                        // Nothing to show for a cancelled order
                    } else if (type.equalsIgnoreCase("orderCompleteTippingEligible")) {
                        startActivity(new Intent(CursusHomeActivity.this, OrdersHistoryActivity.class));
                    } else if (type.equalsIgnoreCase("orderCompleteRatingEligible")) {
                        //Start the Orders Activity:
                        startActivity(new Intent(CursusHomeActivity.this, OrdersHistoryActivity.class));
                    }
				}

				// Read on every fresh start, so a launch without this key switches the location
				// flow off.
				if (bundle.getBoolean("locationPermissionsNeeded", false)) {
					mLocationPermissionsRequired = true;
				} else {
					mLocationPermissionsRequired = false;
				}
			}
        }

		// Built on both paths, but only connected later by populateGeofenceList.
		buildGoogleApiClient();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.welsanix.sky.cursus",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKeyBytes = Base64.encodeToString(md.digest(), Base64.DEFAULT);

			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		//Initalize the registration receiver;
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);

				// Each broadcast resends the message preferences along with the stored push token;
				// nothing is sent for a guest.
				handlePushTokenRegistered();
			}
		};

		//Grab Login Changed onSignedInStatusChangedListener hook (get informed when a login status changes)
		Grab.getLoginManager().addOnSignedInStatusChangedListener(_onSignedInStatusChangedListener);
	}

	/**
	 * Pairs with the registration at the end of onCreate, so the shared login manager does not
	 * keep calling a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unsubscribe from listeners:
		Grab.getLoginManager().removeOnSignedInStatusChangedListener(_onSignedInStatusChangedListener);
	}

	/**
	 * "LAUNCH_ORDERS" opens order history from cache and "FINISH_AFTER_LAUNCH" finishes this
	 * activity; the two are checked independently, so an intent with both opens history and then
	 * finishes.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getExtras() != null) {
			if (intent.getExtras().getBoolean("LAUNCH_ORDERS", false)) {
				intent.getExtras().remove("LAUNCH_ORDERS");

				Intent _ordersIntent = new Intent(getApplicationContext(), OrdersHistoryActivity.class);
				_ordersIntent.putExtra("loadOrdersFromCache", true);
				startActivity(_ordersIntent);
			}
		}

		if (intent.getExtras() != null) {
			if (intent.getExtras().getBoolean("FINISH_AFTER_LAUNCH", false)) {
				finish();
			}
		}

	}

	/**
	 * Sends the text and push flags as the strings "true" or "false" and the stored push token,
	 * using "" when none is stored; the response is ignored.
	 */
	private void handlePushTokenRegistered() {
		if(Grab.getLoginManager().isUserLoggedIn(this)){
			CustomerProvider provider = new CustomerProvider();

			//Let's grab the push model:
			String _prefPushToken = SharedPreferencesKeys.getString(SharedPreferencesKeys.getSharedPreferencesCommon(), SharedPreferencesKeys.pushToken);

			provider.saveCustomerMessagePreference(this,
					Grab.getLoginManager().getUserEmail(this),
					Grab.getLoginManager().getTextEnabled(this) ? "true" : "false",
					Grab.getLoginManager().getPushEnabled(this) ? "true" : "false",
					_prefPushToken == null ? "" : _prefPushToken,
					false,
					new Procedure<HttpGenericResponse<JSONObject>>() {
						@Override
						public void execute(HttpGenericResponse<JSONObject> response) {
							//No response is necessary.
						}
					});

		}
	}

	/**
	 * Enlarges the touch area of the layer's drag handle by wrapping its hit rectangle in a
	 * TouchDelegate set on the sliding layer.
	 */
	private void expandSnackbarDoubleLineDragArea() {
		final SlidingLayer ordersSlideUpLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
		ordersSlideUpLayer.post(new Runnable() {
			public void run() {
				// We need to use post to avoid to get a null height
				// for the preview tab height.
				final Rect hitRect = new Rect();
				final ImageView handle = (ImageView) findViewById(R.id.orderhistory_snackbar_doublelines);
				handle.getHitRect(hitRect);
				// Grows the area by 100 px to the left, right and bottom, not the top; a handle at
				// (200, 0, 260, 20) becomes (100, 0, 360, 120). The values are pixels, not dp.
				hitRect.right += 100;
				hitRect.left -= 100;
				hitRect.bottom += 100;
				TouchDelegate touchDelegate = new TouchDelegate(hitRect, handle);
				ordersSlideUpLayer.setTouchDelegate(touchDelegate);
			}
		});
	}

	/**
	 * Counts pending orders per airport ident and ignores the rest; pending orders at SPF, SPF and
	 * QRT give {SPF: 2, QRT: 1}.
	 */
	private HashMap<String, Integer> getHoldOrdersForAirports(List<CursusOrder> cursusOrders) {
		HashMap<String, Integer> airportHoldOrderHashMap = new HashMap<>();
		for (CursusOrder order : cursusOrders) {
			if (order.isPending()) {
				if (airportHoldOrderHashMap.containsKey(order.getAirportIdent())) {
					airportHoldOrderHashMap.put(order.getAirportIdent(), airportHoldOrderHashMap.get(order.getAirportIdent()) + 1);
				} else {
					airportHoldOrderHashMap.put(order.getAirportIdent(), 1);
				}
			}
		}
		return airportHoldOrderHashMap;
	}

	/**
	 * Wraps each history entry in a CursusOrder; an entry that fails to parse is skipped.
	 * orderHistory must be non-null here.
	 */
	private List<CursusOrder> buildCursusOrders() {
		LinkedList<CursusOrder> list = new LinkedList<>();
		for (int i = 0; i < orderHistory.length(); i++) {
			try {
				JSONObject orderObject = orderHistory.getJSONObject(i);
				CursusOrder order = CursusOrder.getCursusOrderFromJSON(orderObject);
				list.add(order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}


    /**
     * This function searches for the collection of orders and
     * tries to find the first order that either
     * Allows stacked tipping - OR - has not been total tipped AND - is RATEABLE
     */
	private int getFirstOrderIndexEligibleForTippingOrRating(List<CursusOrder> mAirportCursusOrders) {
		// idx is incremented before the test, so the first order is 0; two orders where only the
		// second is tip-valid give 1, and an empty list or no match gives -1.
		int idx = -1;

		for (CursusOrder order : mAirportCursusOrders) {
			idx++;
            boolean allowStackTipping = order.isValidForTip();
            boolean allowRating = !order.storeValidForTippingAndTipped() && order.canBeRated();

            if (!allowStackTipping && !allowRating) {
				continue;
			}

			return idx;
		}

		return -1;
	}

	/**
	 * Redraws the order layer from orderHistory and then queues the next poll. It consumes an
	 * order ID left in preferences, attaches the layer listeners once, fills the main card from
	 * the first order and stacks the others as peek tabs; when the layer is off or there are no
	 * orders it hides the layer and drops the adapter.
	 */
	private void checkActiveOrders() {
    	final SlidingLayer ordersSlideUpLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
		final ImageButton homeButton = (ImageButton) findViewById(R.id.orderhistory_snackbar_homebutton);
        final StyledTextView peekTitle = (StyledTextView) findViewById(R.id.orderhistory_snackbar_tabpeek_title);
        final RecyclerView lstOrderSnackbar = (RecyclerView) findViewById(R.id.home_order_listview);
		final LinearLayout ordersSlideUpLayerContainer = (LinearLayout) findViewById(R.id.order_history_snackbar_sliding_layer_main_container);
		final RelativeLayout ordersSlideUpLayerCard = (RelativeLayout) findViewById(R.id.order_history_snackbar_sliding_layer_main_card);

		SharedPreferences commonSharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon(this);
		//Check if we need to remember/play the order view
		String orderIDFromSharedPreferences = SharedPreferencesKeys.getString(commonSharedPreferences, SharedPreferencesKeys.openSnackbarForOrderID);

		// The stored ID is removed once read, so it steers only this redraw; it stays in
		// mCurrentOrderID for later ones.
		if (orderIDFromSharedPreferences != null) {
			SharedPreferences.Editor commonSharedPreferencesEditor = commonSharedPreferences.edit();
			commonSharedPreferencesEditor.remove(SharedPreferencesKeys.openSnackbarForOrderID);
			commonSharedPreferencesEditor.apply();
			mCurrentOrderID = orderIDFromSharedPreferences;
		}

    	// The views are the same on every call, so attaching the listeners once is enough.
    	if (mSlidingLayerOnInteractListener == null) {
    		mSlidingLayerOnInteractListener = buildSlidingLayerInteractListener(homeButton,
						peekTitle,
						lstOrderSnackbar,
						ordersSlideUpLayerContainer,
						ordersSlideUpLayerCard);
			ordersSlideUpLayer.setOnInteractListener(mSlidingLayerOnInteractListener);
		}

		if (mHomeButtonOnClickListener == null) {
			mHomeButtonOnClickListener = buildHomeButtonOnClickListener(ordersSlideUpLayer);
			homeButton.setOnClickListener(mHomeButtonOnClickListener);
		}

		// mCurrentOrderID is passed along; the first entry of the returned list fills the main
		// card and every later entry becomes a peek tab.
		List<CursusOrder> cursusOrders = OrderHelper.buildCursusOrders(orderHistory, mCurrentOrderID);

        // Both conditions are needed; otherwise the layer is hidden and its adapter cleared, so
        // the next time it is shown a fresh adapter is built.
        if (mSnackBarEnabled && cursusOrders.size() > 0) {
        	ordersSlideUpLayer.setVisibility(View.VISIBLE);
			ImageView ordersSnackbarHandle = (ImageView) findViewById(R.id.orderhistory_snackbar_doublelines);

		// This gets the number of peek tabs that are currently set up to show up on the sliding layer
			int peekTabViewCount = ordersSlideUpLayerContainer.getChildCount();
			//Before I insert order tabs in the container, I remove any already created tabs before running checks on orders
			for (int i = 0; i < peekTabViewCount; i++) {
				// The child at index 0 is read each time because removing shifts the rest down.
				// Tabs are always inserted before the card, so the loop stops at the card;
				// children [tab2, tab1, card] lose the two tabs and keep the card.
				View childView = ordersSlideUpLayerContainer.getChildAt(0);
				if (childView != ordersSlideUpLayerCard) {
					ordersSlideUpLayerContainer.removeViewAt(0);
				} else {
					break;
				}
			}

        	// Position 0 is the main card; positions 1 and up become stacked tabs, and the same
        	// number scales each tab's side margins.
        	int orderStackIndex = 0;
			for (CursusOrder order : cursusOrders) {
				if (orderStackIndex == 0) {
					// b() is called on the layer only when the first order is the one whose ID was
					// left in preferences.
					boolean bFireAnimation = order.getOrderId().equalsIgnoreCase(orderIDFromSharedPreferences);
					if (bFireAnimation) {
						ordersSlideUpLayer.b();
					}
					SnackbarBackgroundStyle style = getBackgroundColorAndTextFromOrderStatus(order.getOrderStatus(), order.getStoreName(), false);
					peekTitle.setText(style.titleText);

					// The background is replaced only when both colours are set; a status the
					// switch does not handle leaves them at 0, so the card keeps its current look.
					if (style.colorBackground != 0 &&
							style.colorBorderText != 0) {
						ordersSlideUpLayerCard.setBackground(Utils
								.getBackgroundWithBorderAndRoundedCorners(style.colorBackground,
										style.colorBorderText,
										style.cornerRadius,
										style.borderThickness));
						ordersSnackbarHandle.setColorFilter(style.colorDoubleLine, PorterDuff.Mode.SRC_IN);
						peekTitle.setTextColor(style.colorBorderText);
					}

					// The adapter is created once with its listeners and later only given the new
					// order, so its position and listeners survive the polls.
					if (lstOrderSnackbar.getAdapter() == null) {
						// The currency info for the order's airport is looked up by ident and
						// passed to the adapter for display.
						GrabOrderAirportInfo info = (GrabOrderAirportInfo) Utils.getAirportCurrencySymbols(this).get(order.getAirportIdent());
						OrderSnackbarAdapter adapter = new OrderSnackbarAdapter(this, order, info, false);
						if (mOrderCancelledListener == null) {
							mOrderCancelledListener = buildOrderCancelledListener();
						}
						adapter.setOrderCancelledListener(mOrderCancelledListener);
						if (mConfirmPendingOrderListener == null) {
							mConfirmPendingOrderListener = buildConfirmPendingOrderListener();
						}
						adapter.setConfirmPendingOrderListener(mConfirmPendingOrderListener);
						adapter.setMapLaunchListener(new OrderHistoryBaseAdapter.MapLaunchListener() {
							@Override
							public void launchMapActivity(CursusOrder order) {
								if (Grab.getMapManager().mapsEnabled()) {
									Intent intent = Grab.getMapManager().getMapsActivity(order.getAirportIdent(), order.getPoiID(), CursusHomeActivity.this);
									startActivity(intent);
								}
							}
						});
						// A rating change finds the order's JSON by a case-insensitive orderID
						// match and opens the rating screen; a RESULT_OK from it refetches orders
						// in onActivityResult. Without a match nothing happens.
						adapter.setOnRatingChangeListener(new OrderHistoryBaseAdapter.CursusOrderRatingChangeListener() {
							@Override
							public void orderRatingChangeRequested(int newRating, CursusOrder order) {
								//Find the JSONObject representing the same order and call out to the rating page:
								JSONObject matchingOrderJSON = null;
								for (int i = 0; i < orderHistory.length(); i++) {
									JSONObject currentObject = orderHistory.optJSONObject(i);
									if (currentObject != null &&
											currentObject.optString("orderID", "").equalsIgnoreCase(order.getOrderId())) {
										matchingOrderJSON = currentObject;
										break;
									}
								}
								if (matchingOrderJSON != null) {
									//Start the tipping/rating page:
									Intent intent = new Intent(CursusHomeActivity.this, CursusTippingRatingActivity.class);
									intent.putExtra("Intent_Order_Json_String_Key", matchingOrderJSON.toString());
									startActivityForResult(intent, CursusData.REQUEST_RATING_COMMENT_RESULT);
								}
							}
						});
						lstOrderSnackbar.setAdapter(adapter);
					} else {
						GrabOrderAirportInfo info = (GrabOrderAirportInfo) Utils.getAirportCurrencySymbols(this).get(order.getAirportIdent());
						((OrderSnackbarAdapter) lstOrderSnackbar.getAdapter()).updateOrder(order, info);
					}

				} else {

					// Each stacked tab carries its stack index and order ID as view tags; the
					// click listener below reads the ID back from the tag.
					StyledTextView stackedOrderTextView = getSnackbarOrderPeekTab(orderStackIndex, order.getOrderStatus(), order.getStoreName(), order.getOrderId(), ordersSlideUpLayerContainer);
					stackedOrderTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The queued poll is cancelled first because checkActiveOrders below
							// queues a new one; the clicked order becomes the current order, and
							// the list scrolls back to the top before the redraw.
							mCheckActiveOrdersHandler.removeCallbacks(mCheckActiveOrdersRunnable);
							String orderId = v.getTag(R.string.view_tag_order_id).toString();
							mCurrentOrderID = orderId;
							lstOrderSnackbar.scrollToPosition(0);
							checkActiveOrders();
						}
					});
					// Tabs are shown only when a() returns true, matching what the interact
					// listener does to them on open and close.
					if (!ordersSlideUpLayer.a()) {
						stackedOrderTextView.setVisibility(View.GONE);
					} else {
						stackedOrderTextView.setVisibility(View.VISIBLE);
					}
					// Inserted at index 0, so later orders sit above earlier ones and every tab
					// stays before the card: orders A, B, C give [C, B, card]. The removal loop
					// above depends on that order.
					ordersSlideUpLayerContainer.addView(stackedOrderTextView, 0);
				}
				orderStackIndex++;
			}

        } else
            {
                ordersSlideUpLayer.setVisibility(View.GONE);
                lstOrderSnackbar.setAdapter(null);
            }

        // Reached on every path, so each redraw queues exactly one further poll. A poll already
        // queued is replaced, and nothing is queued while the screen is not in front.
        mCheckActiveOrdersHandler.removeCallbacks(mCheckActiveOrdersRunnable);
        if (mIsResumed) {
            mCheckActiveOrdersHandler.postDelayed(mCheckActiveOrdersRunnable, mPollingSeconds * 1000);
        }
	}

	/**
	 * Any cancellation refetches the whole history instead of editing the list in place, which
	 * also refreshes geofences.
	 */
	private OrderHistoryBaseAdapter.CursusOrderCancelledListener buildOrderCancelledListener() {
		return new OrderHistoryBaseAdapter.CursusOrderCancelledListener() {
            @Override
            public void orderCancelled(int orderIndex) {
                fetchAirportOrderPendingData();
            }
        };
	}

	/**
	 * Confirming a pending order triggers the same full refetch as a cancellation.
	 */
	private OrderHistoryBaseAdapter.ConfirmPendingOrderListener buildConfirmPendingOrderListener() {
		return new OrderHistoryBaseAdapter.ConfirmPendingOrderListener() {
			@Override
			public void confirmPendingOrder() {
                fetchAirportOrderPendingData();
			}
		};
	}

	/**
	 * Maps an order status to the title and colours used by the main card (bStack false) and by
	 * peek tabs (bStack true). Each colour is the configured style value when non-zero, else a
	 * resource colour.
	 */
	private SnackbarBackgroundStyle getBackgroundColorAndTextFromOrderStatus(CursusOrder.OrderStatus orderStatus, String storeName, boolean bStack) {
        SnackbarBackgroundStyle style = new SnackbarBackgroundStyle();

        switch (orderStatus) {
            case Pending:
                // Peek tabs fill a format string with the store name; the main card uses fixed
                // text because the store is shown in its list.
                if (bStack) {
                    style.titleText = String.format(getString(R.string.orderhistory_snackbar_peek_stack_msg_pending_format), storeName);
                } else {
					style.titleText = getString(R.string.orderhistory_snackbar_peek_msg_pending);
				}
                //Set border color
				if (Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor() != 0) {
					style.colorBorderText = Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor();
					style.colorDoubleLine = Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor();
				} else {
					style.colorBorderText = getResources().getColor(R.color.grab_orderhistory_mustardyellow);
					style.colorDoubleLine = getResources().getColor(R.color.grab_orderhistory_mustardyellow);
				}
                //Set background color
				if (Grab.getGrabStyles().getSnackbarOrderPlacedBackgroundColor() != 0) {
					style.colorBackground = Grab.getGrabStyles().getSnackbarOrderPlacedBackgroundColor();
				} else {
					style.colorBackground = getResources().getColor(R.color.grab_orderhistory_offyellow);
				}
                break;
            // Placed reads the same style getters and fallback resources as Pending; only the text
            // strings differ.
            case Placed:
                if (bStack) {
                    style.titleText = String.format(getString(R.string.orderhistory_snackbar_peek_stack_msg_placed_format), storeName);
                } else {
					style.titleText = getString(R.string.orderhistory_snackbar_peek_msg_placed);
				}
                //Set border color
				if (Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor() != 0) {
					style.colorBorderText = Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor();
					style.colorDoubleLine = Grab.getGrabStyles().getSnackbarOrderPlacedBorderColor();
				} else {
					style.colorBorderText = getResources().getColor(R.color.grab_orderhistory_mustardyellow);
					style.colorDoubleLine = getResources().getColor(R.color.grab_orderhistory_mustardyellow);
				}
                //Set background color
				if (Grab.getGrabStyles().getSnackbarOrderPlacedBackgroundColor() != 0) {
					style.colorBackground = Grab.getGrabStyles().getSnackbarOrderPlacedBackgroundColor();
				} else {
					style.colorBackground = getResources().getColor(R.color.grab_orderhistory_offyellow);
				}
                break;
            // Ready has its own style getters with blue resource fallbacks.
            case Ready:
                if (bStack) {
                    style.titleText = String.format(getString(R.string.orderhistory_snackbar_peek_stack_msg_ready_format), storeName);
                } else {
					style.titleText = getString(R.string.orderhistory_snackbar_peek_msg_ready);
				}
                //Set border color
				if (Grab.getGrabStyles().getSnackbarOrderReadyBorderColor() != 0) {
					style.colorBorderText = Grab.getGrabStyles().getSnackbarOrderReadyBorderColor();
					style.colorDoubleLine = Grab.getGrabStyles().getSnackbarOrderReadyBorderColor();
				} else {
					style.colorBorderText = getResources().getColor(R.color.grab_orderhistory_blue);
					style.colorDoubleLine = getResources().getColor(R.color.grab_orderhistory_blue);
				}
                //Set background color
				if (Grab.getGrabStyles().getSnackbarOrderReadyBackgroundColor() != 0) {
					style.colorBackground = Grab.getGrabStyles().getSnackbarOrderReadyBackgroundColor();
				} else {
					style.colorBackground = getResources().getColor(R.color.grab_orderhistory_lightblue);
				}
                break;
            // Complete has its own style getters with green resource fallbacks.
            case Complete: {
                if (bStack) {
                    style.titleText = String.format(getString(R.string.orderhistory_snackbar_peek_stack_msg_complete_format), storeName);
                } else {
					style.titleText = getString(R.string.orderhistory_snackbar_peek_msg_complete);
				}
                //Set border color
				if (Grab.getGrabStyles().getSnackbarOrderCompleteBorderColor() != 0) {
					style.colorBorderText = Grab.getGrabStyles().getSnackbarOrderCompleteBorderColor();
					style.colorDoubleLine = Grab.getGrabStyles().getSnackbarOrderCompleteBorderColor();
				} else {
					style.colorBorderText = getResources().getColor(R.color.primaryColor_green);
					style.colorDoubleLine = getResources().getColor(R.color.primaryColor_green);
				}
                //Set background color
				if (Grab.getGrabStyles().getSnackbarOrderCompleteBackgroundColor() != 0) {
					style.colorBackground = Grab.getGrabStyles().getSnackbarOrderCompleteBackgroundColor();
				} else {
					style.colorBackground = getResources().getColor(R.color.grab_orderhistory_green_ordercomplete);
				}
                break;
            }
            // Cancelled takes its border and background from style or resource, but its handle
            // colour below comes from a fixed resource.
            case Cancelled:{
                if (bStack) {
                    style.titleText = String.format(getString(R.string.orderhistory_snackbar_peek_stack_msg_cancelled_format), storeName);
                } else {
					style.titleText = getString(R.string.orderhistory_snackbar_peek_msg_cancelled);
				}
                //Set border color
                if (Grab.getGrabStyles().getSnackbarOrderCanceledBorderColor() != 0) {
					style.colorBorderText = Grab.getGrabStyles().getSnackbarOrderCanceledBorderColor();
				} else {
					style.colorBorderText = getResources().getColor(R.color.grab_text_gray);
				}
                //Set background color
                if (Grab.getGrabStyles().getSnackbarOrderCanceledBackgroundColor() != 0) {
					style.colorBackground = Grab.getGrabStyles().getSnackbarOrderCanceledBackgroundColor();
				} else {
					style.colorBackground = getResources().getColor(R.color.grab_orderhistory_lightgray);
				}
				// No style getter is consulted for this colour, so a cancelled order's handle is
				// light red under every theme.
				style.colorDoubleLine = getResources().getColor(R.color.grab_orderhistory_lightred);
				break;
            }
        }

        return style;
    }

	/**
	 * Inflates one stacked tab for an order: it tags the index and ID, indents it by 5 dp per
	 * stack index, and applies the status colours and text with bStack set to true.
	 */
	private StyledTextView getSnackbarOrderPeekTab(int index, CursusOrder.OrderStatus orderStatus, String storeName, String orderId, LinearLayout parentLayout) {
		LayoutInflater mInflater = LayoutInflater.from(this);

		// Passing the parent with attachToRoot false gives the view LinearLayout.LayoutParams
		// without adding it, which the cast below needs; the caller adds it at index 0.
		StyledTextView stackedOrderTextView = (StyledTextView) mInflater.inflate(R.layout.orderhistory_snackbar_orderstack_textview,
				parentLayout, // root view to attach to
				false);

		stackedOrderTextView.setTag(R.string.view_tag_order_index, index);
        stackedOrderTextView.setTag(R.string.view_tag_order_id, orderId);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stackedOrderTextView.getLayoutParams();

		// The 5 dp converted to pixels is truncated to int and multiplied by index; if 5 dp comes
		// to 15 px, index 3 gets 45 px on the left and right, while top and bottom keep the
		// layout's margins.
		int padding = ((int) (Utils.convertDpToPixel(this, 5))) * index;

		int left = padding; // left padding
		int top = params.topMargin; // top padding
		int right = padding; // right padding
		int bottom = params.bottomMargin; // bottom padding

		params.setMargins(left, top, right, bottom);

        SnackbarBackgroundStyle style = getBackgroundColorAndTextFromOrderStatus(orderStatus, storeName, true);

		// As on the main card, the background is replaced only when both colours are set.
		if (style.colorBackground != 0 &&
				style.colorBorderText != 0) {
			stackedOrderTextView.setBackground(Utils.getBackgroundWithBorderAndRoundedCorners(style.colorBackground,
					style.colorBorderText,
					style.cornerRadius,
					style.borderThickness));
		}

		// An empty title leaves the layout's own text in place.
		if (!StringHelpers.isNullOrEmpty(style.titleText)) {
			stackedOrderTextView.setText(style.titleText);
		}

		return stackedOrderTextView;
	}
	
	/**
	 * Dispatches the FAB buttons by view ID. Each branch performs a click on the fragment's
	 * fab_open_button before acting, except the map branch when no map can be shown.
	 */
	@Override
	public void onClick(View v) {
		int _clickedId = v.getId();
		
		// Started with request code 1, so the result arrives as PICK_CATEGORY and its airport
		// choice is loaded on the next resume.
		if (_clickedId == R.id.fab_airport_button) {
			View _fabButton = mFABFragment.findViewById(R.id.fab_open_button);
			_fabButton.callOnClick();

			Intent intent = new Intent(this, AirportSelectorActivity.class);
			intent.putExtra("cursusOnlyAirports", true);
			startActivityForResult(intent, 1);
		}
        else if (_clickedId == R.id.fab_map_button) {
			try {
				if (Grab.getMapManager().mapsEnabled()) {
					// getString yields the value as text and Boolean.valueOf turns only "true", in
					// any case, into true; a missing key throws and shows the failure alert. With
					// the map manager disabled nothing happens at all.
					Boolean showMaps = Boolean.valueOf(_dictAirport2.getJSONObject("currentAirport").getString("locusLabsEnabled"));
					if (showMaps) {
						View _fabButton = mFABFragment.findViewById(R.id.fab_open_button);
						_fabButton.callOnClick();

						// The ident is lowercased and no POI is passed; a store chosen on the map
						// returns under PICK_CURSUSAIRPORT.
						Intent intent = Grab.getMapManager().getMapsActivity(mAirportIdent.toLowerCase(), "", this);
						startActivityForResult(intent, PICK_CURSUSAIRPORT);
					} else {
						alertMessage("No maps are available for this airport");
					}
				}
			} catch (Exception e) {
				alertMessage("Could not load maps for this airport");
			}
        }
		else if (_clickedId == R.id.fab_filter_button) {
			try {
				CursusLog cursusLogger = new CursusLog();
				// A logging failure is swallowed so the filter screen still opens.
				cursusLogger.logCustomerAction(this, "31", mAirportIdent);
			} catch (Exception e) {
				
			}
			
			View _fabButton = mFABFragment.findViewById(R.id.fab_open_button);
			_fabButton.callOnClick();
				Intent intent = new Intent(getBaseContext(), CursusMobileShoppingSortFragmentHolder.class);
	            Bundle params = new Bundle();

	            // getting the store type
	            String type = "Services";
	            // Tab 0 is Food, tab 1 Retail and anything else Services, matching
	            // getCursusJSONArray; the chosen filter returns under PICK_LOGIN.
	            if(mViewPager.getCurrentItem() == 0)
	            	type = "Food";
	            else if(mViewPager.getCurrentItem() == 1)
	            	type = "Retail";
	            params.putString("CATEGORYVIEWTYPE", type);
	            intent.putExtras(params);
	            startActivityForResult(intent, PICK_LOGIN);
		}
        else if (_clickedId == R.id.fab_orders_button) {

			View _fabButton = mFABFragment.findViewById(R.id.fab_open_button);
			_fabButton.callOnClick();

            // A logged-in user gets a plain start; a guest gets history from cache, started from
            // the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            if (Grab.getLoginManager().isUserLoggedIn(this)) {
                Intent intent = new Intent(this, OrdersHistoryActivity.class);
                startActivity(intent);
            }
            else {
                Intent _ordersIntent = new Intent(getApplicationContext(), OrdersHistoryActivity.class);
                _ordersIntent.putExtra("loadOrdersFromCache", true);
                _ordersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(_ordersIntent);
            }
        }
	}
	
	/**
	 * The whole airport JSON is compressed into the bundle to keep the saved state small. onCreate
	 * reverses this with decompressBytes.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is saved as it is; the restore path in onCreate defaults it to true only when
		// the key is missing.
		outState.putBoolean(BUNDLE_KEY_MAKE_AIRPORT_CALL_ON_RESUME, _makeAirportCallOnResume);
		outState.putByteArray(BUNDLE_KEY_AIRPORTS_OBJECT, CursusActivityBase.compressString(_dictAirport2.toString()));
		outState.putString(BUNDLE_KEY_AIRPORT_IDENT, mAirportIdent);
	}

    /**
     * Only the location services API is added, and this activity receives the callbacks;
     * connecting happens elsewhere.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
	
	@Override
    public void onBackPressed() {
    	// An open left drawer takes the back press; only a closed drawer lets back leave the
    	// activity.
    	if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
    		mDrawerLayout.closeDrawer(Gravity.LEFT);
    	}
    	else {
	    	super.onBackPressed();
    	}
    }
	
	/**
	 * Reads the airport ident and version, builds the "you are in" text from the cached airport
	 * list, raises or updates the working dialog, hides the drawer and starts the airport request.
	 * On success the result goes to handleWSResponse; any error other than cancellation switches
	 * to the mirror host and tries once more, and cancellation finishes the activity.
	 */
	private void fetchAirportData() {
		String msg = "";
		boolean shouldShowIndicator = false;
		
		String loadingMsg = "";
		try {
			SharedPreferences settings = SharedPreferencesKeys.getSharedPreferencesCommon();
	        // Unlike onCreate, this read falls back to the default ident.
	        mAirportIdent = settings.getString(SharedPreferencesKeys.currentAirportIdentifierKey, airportDefaultIdent);
	        mAirportVersion = settings.getInt(SharedPreferencesKeys.currentAirportVersionKey, 0);
	        
	        JSONObject objectAirport = null;
	        JSONArray cursusAirports = new JSONArray();
        	
        	// The "cursus" file holds the last airport response (setAirportObject writes it) and
        	// is expected to contain "cursusAirports"; without the file the built-in default list
        	// is used.
        	if (!CursusData.fileExists(this, "cursus")) {
        		cursusAirports = CursusData.getInitialDefaultCursusAirports();
            }
        	else {
        		JSONObject jsonObject = new JSONObject(CursusData.readFromFile(this, "cursus"));
	    		cursusAirports = jsonObject.getJSONArray("cursusAirports");
        	}

			objectAirport = CursusData.getAirportByIdentifier(cursusAirports, mAirportIdent);

            if (objectAirport != null) {
            	// City and ident combine into the text, e.g. "Springfield" and "SPF" give
            	// "Springfield (SPF)".
            	String cityAirportIdentifier = objectAirport.getString("city")
                        + " (" + objectAirport.getString("airportIdent") + ")";
            	msg = String.format(getString(R.string.store_progress_dialog_you_are_in), cityAirportIdentifier);
            }
            else if (mAirportIdent == airportDefaultIdent) {
            	msg = String.format(getString(R.string.store_progress_dialog_you_are_in), "Atlanta (ATL)");
            }
            else {
            	msg = String.format(getString(R.string.store_progress_dialog_you_are_in), mAirportIdent);
            }
	        
        } catch (JSONException e) {
        	// A malformed file or entry falls back to the default airport, so the request below
        	// still has an ident.
        	mAirportIdent = airportDefaultIdent;
        	msg = String.format(getString(R.string.store_progress_dialog_you_are_in), mAirportIdent);
        }
     
        // Outside the host app the dialog shows loading text and an indicator; inside it only the
        // location message.
        if (!Grab.isGrabApp()) {
        	loadingMsg = getString(R.string.store_progress_dialog_loading);
            shouldShowIndicator = true;
		}
        
        // A new tag per request; the same value goes to the dialog and to the request below.
        _currentRequestQueueTag = UUID.randomUUID().toString();
        
        // An existing dialog is reused with new text, so a second load does not stack another
        // dialog on top.
        if(this.mFullScreenActivityDialog == null) {
        	this.mFullScreenActivityDialog = CursusActivityBase.raiseWorkingDialog(this,
					(!Grab.isGrabApp()),
                    this,
					_currentRequestQueueTag,
					false,
					R.layout.loading_store_activity_indicator_dialog,
					R.color.cursus_white,
					msg,
					loadingMsg,
					shouldShowIndicator,
					true);
        }
        else {
			this.mFullScreenActivityDialog.setMsgText(msg);
		}
        
        // The drawer stays hidden under the dialog until dismissFullScreenDialog makes it visible
        // again.
        mDrawerLayout.setVisibility(View.INVISIBLE);
		_webserviceCallStartTime = System.currentTimeMillis();
		_currentTask = new AirportProvider().getAirportInformationByAirportIdentV3(
                CursusHomeActivity.this, Grab.getLoginManager().getUserEmail(CursusHomeActivity.this),
				mAirportIdent, mAirportVersion, false,
				_currentRequestQueueTag,
				new Procedure<HttpGenericResponse<JSONObject>>() {

                    @Override
                    public void execute(HttpGenericResponse<JSONObject> response) {
                        if (response.Error == null) {
                            handleWSResponse(response);
                        } else {
                            // Cancellation is recognised by comparing the error message with the
                            // cancelled-text resource; that path finishes the activity, while any
                            // other error retries on the mirror.
                            if(!response.Error.getMessage().equalsIgnoreCase(getString(R.string.common_webserivce_error_cancelled))) {
                                // Attempt to go through the mirror URL - the other service
                                CursusData.setPRODBaseURLToMirror();

                                // Try again with the new hostname
                                handleBadWSResponse(response);
                            }
                            else
                            {
                                finish();
                            }
                        }
                    }

                });
	}

    /**
     * The retry carries no queue tag, and its result goes to handleWSResponse whatever it is, so
     * an error there shows the no-connection or partner screen and there is no third attempt.
     */
    private void handleBadWSResponse(HttpGenericResponse<JSONObject> response)
    {
        // Attempt through the mirror service
        AirportProvider airportProvider = new AirportProvider();
        airportProvider.getAirportInformationByAirportIdentV3(this, Grab.getLoginManager().getUserEmail(this), mAirportIdent, mAirportVersion, false,
                new Procedure<HttpGenericResponse<JSONObject>>() {

                    @Override
                    public void execute(HttpGenericResponse<JSONObject> response) {
                        // Try to handle the situation again:
                        handleWSResponse(response);
                    }

                });
    }

    /**
     * Applies a successful airport response: it stores service URLs and timeouts, replaces the
     * airport object, rebuilds the tabs and shows pending messages, then either opens the pending
     * store or dismisses the dialog. An error response instead leads to the no-connection screen
     * or the partner-unavailable screen.
     */
    private void handleWSResponse(HttpGenericResponse<JSONObject> response) {
        if (response.Error == null) {

            // Store the Airport Configuration URLs
            try {
                JSONObject objectAirportInformation = response.ResponseObject;
                // getString and getInt throw on a missing key, so all six fields must be present
                // before any of them is stored; otherwise the block is skipped and the airport is
                // still applied.
                String GrabPRODBaseURLAPK   = objectAirportInformation.getString("GrabPRODBaseURL");
                String GrabPRODImageURLAPK  = objectAirportInformation.getString("GrabPRODImageURL");
                String GrabSTAGEBaseURLAPK   = objectAirportInformation.getString("GrabSTAGEBaseURL");
                String GrabSTAGEImageURLAPK  = objectAirportInformation.getString("GrabSTAGEImageURL");
                int iWebServiceTimeoutLONGSeconds = objectAirportInformation.getInt("iWebServiceTimeoutLONGSeconds");
                int iWebServiceTimeoutSeconds = objectAirportInformation.getInt("iWebServiceTimeoutSeconds");

                if (!StringHelpers.isNullOrEmpty(GrabPRODBaseURLAPK)) {
                    CursusData.storePRODBaseURL(GrabPRODBaseURLAPK);
                }
                if (!StringHelpers.isNullOrEmpty(GrabPRODImageURLAPK)) {
                    CursusData.storePRODImageURL(GrabPRODImageURLAPK);
                }
                if (!StringHelpers.isNullOrEmpty(GrabSTAGEBaseURLAPK)) {
                    CursusData.storeSTAGEBaseURL(GrabSTAGEBaseURLAPK);
                }
                if (!StringHelpers.isNullOrEmpty(GrabSTAGEImageURLAPK)) {
                    CursusData.storeSTAGEImageURL(GrabSTAGEImageURLAPK);
                }
                // Only positive timeouts are stored, so 0 or a negative value keeps the previous
                // setting.
                if (iWebServiceTimeoutLONGSeconds > 0) {
                    CursusData.storeClientLONGTimeout(iWebServiceTimeoutLONGSeconds);
                }
                if (iWebServiceTimeoutSeconds > 0) {
                    CursusData.storeClientTimeout(iWebServiceTimeoutSeconds);
                }
            } catch(Exception e) {
            }

            // A JSON failure here leaves the previous airport object in place, yet the views are
            // still reloaded from it.
            try {
				setAirportObject(response.ResponseObject, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            reloadViews();
            checkForMessages();
			// With a store pending, the dialog is left for makeStoreCall to dismiss after the
			// store response.
			if (_makeStoreCallOnResume) {
				makeStoreCall();
				return;
			}else {

			long currentTime = System.currentTimeMillis();
			final long timeSinceStart = currentTime - _webserviceCallStartTime;
			// Elapsed time is normally positive and the dialog goes at once. At zero or below, a
			// thread sleeps for its magnitude (−5 ms sleeps 5 ms) and then dismisses on the UI
			// thread, since views may only change there.
			if (timeSinceStart > 0) {
				dismissFullScreenDialog();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(0 - timeSinceStart);
							CursusHomeActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// delayed call
									dismissFullScreenDialog();
								}
							});
						} catch (Exception e) {

						}
					}
				}).start();
			}
		}
        } else {
			// Error path: inside the host app it always shows the no-connection screen; outside it
			// an "An error has occurred" message with no body leads to the partner-unavailable
			// screen instead. The no-connection screen reports back under PICK_SEARCH.
			long currentTime = System.currentTimeMillis();
			final long timeSinceStart = currentTime - _webserviceCallStartTime;
			if (Grab.isGrabApp()) {
				if (timeSinceStart > 0) {
					dismissFullScreenDialog();
					Intent _initials = new Intent(getApplicationContext(), NoConnectionActivity.class);
					startActivityForResult(_initials, PICK_SEARCH);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(0 - timeSinceStart);
								CursusHomeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// delayed call
										dismissFullScreenDialog();
										Intent _initials = new Intent(getApplicationContext(), NoConnectionActivity.class);
										startActivityForResult(_initials, PICK_SEARCH);
									}
								});
							} catch (Exception e) {

							}
						}
					}).start();
				}
			} else {
				if (response.Error != null &&
						response.Error.getMessage().contains("An error has occurred") &&
						response.ResponseObject == null) {
					// This most likely means this is a partner that got unregistered, so tell them
					dismissFullScreenDialog();
					Intent intent = new Intent(getApplicationContext(), CursusPartnerGrabUnavailable.class);
					// With NEW_TASK and CLEAR_TASK the unavailable screen becomes the only
					// activity in its task, and finishAffinity also finishes this activity and the
					// ones below it in the task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					ActivityCompat.finishAffinity(CursusHomeActivity.this);
				} else if (timeSinceStart > 0) {
					dismissFullScreenDialog();
					Intent _initials = new Intent(getApplicationContext(), NoConnectionActivity.class);
					startActivityForResult(_initials, PICK_SEARCH);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(0 - timeSinceStart);
								CursusHomeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// delayed call
										dismissFullScreenDialog();
										Intent _initials = new Intent(getApplicationContext(), NoConnectionActivity.class);
										startActivityForResult(_initials, PICK_SEARCH);
									}
								});
							} catch (Exception e) {

							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * The drawer is made visible even when no dialog exists; nulling the field makes the next load
	 * raise a fresh dialog.
	 */
	private void dismissFullScreenDialog() {
		mDrawerLayout.setVisibility(View.VISIBLE);
		if(mFullScreenActivityDialog != null) {
			mFullScreenActivityDialog.dismiss();
		}
		mFullScreenActivityDialog = null;
	}

	/**
	 * Shows at most two alerts per load: an app-wide one from "appTitle" when its version is
	 * positive and differs from the stored one, and a per-airport one when its version is positive
	 * and differs or repeat is set. Any missing required key ends the check silently.
	 */
	private void checkForMessages() {
    	SharedPreferences settings;
    	
		try {
			settings = SharedPreferencesKeys.getSharedPreferencesCommon();
			
			JSONObject objectFullAirportData = _dictAirport2.getJSONObject("currentAirport");
			String _airportIdentifier = objectFullAirportData.getString("airportIdent");
			
			
				// A response without "appTitle" returns here, before the per-airport message is
				// checked.
				if(_dictAirport2.has("appTitle") == false) {
					return;	//since alert message could be NULL!
				}

				String sAppTitleVersion = _dictAirport2.getJSONObject("appTitle").optString("appTitleVersionID");
				
				if (sAppTitleVersion == null) {
					return;
				}
				
				//If the above is NOT null:
				int checkTitleVersion = -1;
				try {
					// A non-numeric version leaves -1, and the test below then shows nothing.
					checkTitleVersion = Integer.parseInt(sAppTitleVersion);
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				
				if(!StringHelpers.isNullOrEmpty(sAppTitleVersion) && checkTitleVersion > 0 ) {
				sAppTitleVersion = _dictAirport2.getJSONObject("appTitle").getString("appTitleVersionID");
				
				
				
				String sUserStoredAppMessageIDValue = settings.getString( SharedPreferencesKeys.appTitleVersionID , "");
				
				// Case-insensitive compare with the last shown version: stored "3" and server "4"
				// show the alert and store "4", after which the same version stays silent.
				if(StringHelpers.isNullOrEmpty(sUserStoredAppMessageIDValue) == true || sUserStoredAppMessageIDValue.equalsIgnoreCase(sAppTitleVersion) == false)
				{
					//show the alert
					alertMessage(_dictAirport2.getJSONObject("appTitle").has("appTitleMessage") ? _dictAirport2.getJSONObject("appTitle").getString("appTitleMessage") : "",
									_dictAirport2.getJSONObject("appTitle").has("appTitleSubject") ? _dictAirport2.getJSONObject("appTitle").getString("appTitleSubject") : "Grab",
									false
								);
					
					//Store this in preferences
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SharedPreferencesKeys.appTitleVersionID, sAppTitleVersion);
					editor.apply();

		        	
				}				
			}
				
				
			//Show per airport message
			if( objectFullAirportData.has("airportTitleVersionID") && !StringHelpers.isNullOrEmpty(objectFullAirportData.getString("airportTitleVersionID"))) {
					// The per-airport version must parse to a positive number; otherwise no
					// airport alert is shown.
					String strAirportTitleVersion = objectFullAirportData.getString("airportTitleVersionID");
					int airportTitle = 0;
					try {
						airportTitle = Integer.parseInt(strAirportTitleVersion);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					//If the above is NOT null:
					if(airportTitle > 0) {
						// The preference key adds the airport ident to the prefix, e.g.
						// "<prefix>_SPF", so each airport remembers its own last shown version.
						String format = "%s_%s";
						String strCurrentAirportTitleKey = String.format(format, SharedPreferencesKeys.airportMessageVersions, _airportIdentifier);
						String strAirportTitleKey = settings.getString(strCurrentAirportTitleKey, null);
						//Let's check to see if we want to show any message
						//If we need to repeat the message, or if there is not value for the airport identifier yet
						boolean bAirportTitleRepeat = objectFullAirportData.getBoolean("airportTitleRepeatMessage");
						if(bAirportTitleRepeat || StringHelpers.isNullOrEmpty(strAirportTitleKey) || !strAirportTitleKey.equalsIgnoreCase(strAirportTitleVersion)) {
		                	//Show per airport alert:
		                	alertMessage((objectFullAirportData.has("airportTitleMessage") ? objectFullAirportData.getString("airportTitleMessage") : ""),
											(objectFullAirportData.has("appTitleSubject") ? objectFullAirportData.getString("appTitleSubject") : "Grab"),
											false);
		                	SharedPreferences.Editor editor = settings.edit();
		                	editor.putString(strCurrentAirportTitleKey, strAirportTitleVersion);
		                	editor.apply();
		                }
						
					}
				}

        } catch (Exception e){
        }
    }

	/**
	 * Opens the menu of the store at the given waypoint (a store tapped in a tab).
	 */
	void openStore(String waypointID) {
		// A non-empty storeId makes makeStoreCall skip the POI search and open this store
		// directly.
		storeId = waypointID;
		makeStoreCall();
	}

	/**
	 * Finds the store to open and launches it. An explicit storeId wins; otherwise the POI or
	 * waypoint from onCreate is matched against the airport's waypoints. With a store it fetches
	 * inventory and opens the retail or food screen, or the buy-again cart; without one it only
	 * dismisses the dialog.
	 */
	private void makeStoreCall() {
		try {
			boolean _showBoth = false;
			JSONObject _objWaypoint = null;
			// The search runs only when no store was named and a POI or waypoint was handed in at
			// launch.
			if (StringHelpers.isNullOrEmpty(storeId) &&
					(!StringHelpers.isNullOrEmpty(_poiID) || !StringHelpers.isNullOrEmpty(_waypointID))) {

				for(int j = 0; j < _dictAirport2.getJSONObject("currentAirport").getJSONArray("terminals").length(); j++){

					JSONObject individualTerminal = _dictAirport2.getJSONObject("currentAirport").getJSONArray("terminals").getJSONObject(j);

					// there are multiple waypoints
					for(int i = 0; i < individualTerminal.getJSONArray("waypoints").length(); i++){
						JSONObject waypoint = individualTerminal.getJSONArray("waypoints").getJSONObject(i);
                        // Matching rules: with a POI ID and provider, a "LOCUS" provider matches
                        // the waypoint's "poiID", and any provider matches an entry of "poiIDs"
                        // with the same provider and ID; a POI ID without a provider matches
                        // nothing. Without a POI ID the waypoint ID is compared. All comparisons
                        // ignore case.
                        if (!StringHelpers.isNullOrEmpty(_poiID)) {
                            if (!StringHelpers.isNullOrEmpty(_poiProvider)) {
								//Try and locate the correct store:
								if (_poiProvider.equalsIgnoreCase("LOCUS")) {
									// This break leaves the waypoint loop; the terminal loop then
									// stops through the storeId check below.
									if (waypoint.optString("poiID", "").equalsIgnoreCase(_poiID)) {
										storeId = waypoint.getString("waypointID");
										_objWaypoint = waypoint;
										_showBoth = true;
										break;
									}
								}
								if (waypoint.optJSONArray("poiIDs") != null &&
									waypoint.optJSONArray("poiIDs").length() > 0) {
	                            	JSONArray poiIDs = waypoint.optJSONArray("poiIDs");
	                            	for (int k = 0; k < poiIDs.length(); k++) {
	                            		JSONObject entry = poiIDs.optJSONObject(k);
	                            		if (entry != null && entry.optString("provider").equalsIgnoreCase(_poiProvider)) {
	                            			if (entry.optString("poiID").equalsIgnoreCase(_poiID)) {
	                            				storeId = waypoint.getString("waypointID");
												_objWaypoint = waypoint;
												_showBoth = true;
	                            				// This break only leaves the poiIDs loop; the
	                            				// storeId check after it stops the waypoint loop.
	                            				break;
	                            			}
	                            		}
	                            	}
	                            }
                            }
                        } else if (!StringHelpers.isNullOrEmpty(_waypointID)){
							if(waypoint.getString("waypointID").equalsIgnoreCase(_waypointID)){
								storeId = waypoint.getString("waypointID");
								_objWaypoint = waypoint;
								_showBoth = true;
								break;
							}
						}

						// These two checks carry a match out of the nested loops, so the first
						// matching waypoint in terminal order wins.
						if (!StringHelpers.isNullOrEmpty(storeId)) {
							break;
						}
					}

					if (!StringHelpers.isNullOrEmpty(storeId)) {
						break;
					}
				}
			}
			if(!StringHelpers.isNullOrEmpty(storeId)){
				// we have a POI now!
				StoreProvider provider = new StoreProvider();
				final JSONObject foundWaypointFinal = _objWaypoint;
				final boolean setShoppingActivityStartFINAL = _showBoth;

				// The fourth argument is true when the store was named directly and false when it
				// came from the POI or waypoint search.
				provider.getStoreInventory(this,
								Grab.getLoginManager().getUserEmail(this),
                                storeId, (!_showBoth),
								new Procedure<HttpGenericResponse<JSONObject>>() {

						@Override
						public void execute(HttpGenericResponse<JSONObject> response) {
						    if (response.Error == null) {
								// Each field starts as the "no info" text and is replaced as the
								// response is read, so a missing key keeps the defaults for it and
								// every later field.
								String nearestGateResponse = getString(R.string.no_info);
								String categoryResponse = getString(R.string.no_info);
								String storeNameResponse = getString(R.string.no_info);
								String poiIDResponse = getString(R.string.no_info);

								if (!StringHelpers.isNullOrEmpty(_poiID)) {
									poiIDResponse = _poiID;
								} else if (foundWaypointFinal != null) {
									poiIDResponse = StoreUtils.getStorePOI(foundWaypointFinal);
								}

								try {
									// strings for preferences
									JSONObject objectCurrentStore = response.ResponseObject;
									nearestGateResponse = objectCurrentStore.getString("nearGate");
									categoryResponse = objectCurrentStore.getJSONArray("categories")
											.getJSONObject(0).getString("categoryDescription");
									storeNameResponse = objectCurrentStore.getString("storeName");
									JSONArray menuList = objectCurrentStore.getJSONArray("inventoryItemMains");

									// An empty menu array returns before anything is launched or
									// dismissed; a missing "inventoryItemMains" throws instead,
									// and the launch goes on.
									if (menuList != null && menuList.length() > 0) {
										//Do nothing
									} else {
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

                                // The whole response is stored under currentStoreKey in the store
                                // preferences file, alongside the extras passed to the store
                                // screen.
                                SharedPreferences.Editor editor = getApplication().getSharedPreferences(SharedPreferencesKeys.commonStoreName, Context.MODE_PRIVATE).edit();
                                editor.putString(SharedPreferencesKeys.currentStoreKey, response.ResponseString);
                                editor.apply();

								Class<?> launchClass;

								// Retail stores open the retail screen; every other store opens
								// the food inventory screen.
								if (RetailInventoryActivity.isRetailStore(response.ResponseObject)) {
									launchClass = RetailInventoryActivity.class;
								} else {
									launchClass = StoreInventoryActivity.class;
								}

								Intent menuIntent = new Intent(getApplicationContext(), launchClass);

								//Storing the starting activity class for potentially anything launching into shopping activity
								if (setShoppingActivityStartFINAL) {
									// The launch class is recorded only for stores found through
									// the POI or waypoint search.
									Grab.setShoppingActivityStartClass(launchClass);
								}

								Bundle params = new Bundle();
								params.putString("nearestGate", nearestGateResponse);
								params.putString("category", categoryResponse);
								params.putString("storeName", storeNameResponse);
								params.putString("poiID", poiIDResponse);
								menuIntent.putExtras(params);
								// A pending buy-again order is consumed here: the flag is cleared
								// and the menu intent is started together with the rebuilt cart
								// instead of alone.
								if (mLaunchCart) {
									mLaunchCart = false;
									handleBuyAgainOrder(menuIntent, response.ResponseObject);
								} else {
									menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(menuIntent);
								}
							} else {
								alertMessage(getString(R.string.common_webserivce_error_generic));
							}

							long currentTime = System.currentTimeMillis();
							final long timeSinceStart = currentTime - _webserviceCallStartTime;

							// The dialog is dismissed here only when no POI or waypoint drove the
							// call; otherwise it is left as it is.
							if (StringHelpers.isNullOrEmpty(_poiID) && StringHelpers.isNullOrEmpty(_waypointID)) {
								if (timeSinceStart > 0) {
									dismissFullScreenDialog();
								} else {
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(0 - timeSinceStart);
												CursusHomeActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// delayed call
														dismissFullScreenDialog();

													}
												});
											} catch (Exception e) {

											}
										}
									}).start();
								}

							}
						}
				});

			} else {
				// No store was found or named, so only the dialog is handled, with the same
				// elapsed-time rule as in handleWSResponse.
				long currentTime = System.currentTimeMillis();
				final long timeSinceStart = currentTime - _webserviceCallStartTime;

				if (timeSinceStart > 0) {
					dismissFullScreenDialog();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(0 - timeSinceStart);
								CursusHomeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// delayed call
										dismissFullScreenDialog();
									}
								});
							} catch (Exception e) {

							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}

		// Cleared on every path, including after an exception, so the same store call is not
		// repeated on the next resume.
		_makeStoreCallOnResume = false;
	}
	
	/**
	 * Rebuilds the cart from the saved buy-again order. It clears the cart, copies store and order
	 * fields, keeps items the order marks available that the store's menu still lists, stores the
	 * cart, applies the first promotion for a logged-in user, then prices the cart and opens the
	 * store and cart screens.
	 */
	private void handleBuyAgainOrder(final Intent storeActivityIntent, final JSONObject storeResponse){
        SharedPreferences commonSharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();

		JSONObject mOrder = null;
        // An empty or unparseable saved order leads to the error alert below.
        if (!StringHelpers.isNullOrEmpty((mstrLaunchCartOrder))) {
			try {
				mOrder = new JSONObject(mstrLaunchCartOrder);
			} catch (JSONException e) {
				mOrder = null;
			}
        }

		if (mOrder != null) {
            // The current cart is cleared before anything is checked, so even the missing-items
            // error below leaves an empty cart behind.
            GrabCartHelper.clearShoppingCart();

            final JSONObject jsonCurrentStore = storeResponse;

            final JSONObject orderObj = mOrder;

			final GrabCart cartFinal = new GrabCart();
            cartFinal.setAirportIdentifier(orderObj.optString("airportIdent"));
            cartFinal.setStoreWaypointID(orderObj.optString("storeWaypointID"));
            cartFinal.setStoreName(orderObj.optString("storeName"));
            cartFinal.setStoreNearGate(orderObj.optString("nearGate"));
            cartFinal.setStorePrepTime(orderObj.optString("storePrepTime"));

            cartFinal.setStoreID(jsonCurrentStore.optString("storeID"));
            cartFinal.setStoreWaypointDescription(jsonCurrentStore.optString("storeWaypointDescription"));

            cartFinal.setUserEmail(Grab.getLoginManager().getUserEmail(this));

            String orderPartialMsg = "";
            // The partial message is kept only when the order was partial and is not repeatable;
            // bOrderPartial true with bOrderRepeatable false keeps "sOrderPartialMessage".
            if (orderObj.optBoolean("bOrderPartial", false) && !orderObj.optBoolean("bOrderRepeatable", false)){
                orderPartialMsg = orderObj.optString("sOrderPartialMessage", "");
            }

            JSONArray orderItems = null;

            cartFinal.setOrderItems(new ArrayList<GrabOrderItem>());

            try {
                orderItems = orderObj.getJSONArray("inventoryItems");
            } catch (JSONException jne) {}

            // If Order Items Found, verify if any are missing from the store:
            if (orderItems != null) {

                for (int i = 0; i < orderItems.length(); i++) {

                    JSONObject currentOrderItem = orderItems.optJSONObject(i);

                    // Items marked unavailable, or not found in the store's menu, are left out
                    // without telling the user.
                    if (currentOrderItem != null && currentOrderItem.optBoolean("inventoryItemAvailable", false)) {
                        // Here we should lookup the inventory item matching it

                        JSONArray aStoreItems = storeResponse.optJSONArray("inventoryItemMains");

                        JSONObject jsonFoundInventoryItem = null;
                        if (aStoreItems != null)    // Loop through store to do match (inefficient)
                        {
                            // Linear scan by inventoryItemID, ignoring case, for each order item;
                            // a store entry that fails to parse is skipped.
                            for (int j = 0; j < aStoreItems.length(); j++) {
                                try {
                                    String storeItemID = aStoreItems.getJSONObject(j).getString("inventoryItemID");
                                    if (storeItemID.equalsIgnoreCase(currentOrderItem.getString("inventoryItemID"))) {
                                        jsonFoundInventoryItem = aStoreItems.getJSONObject(j);
                                        break;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }

                        if (jsonFoundInventoryItem == null) {
                            // Item is missing from the store
                        } else {
                            cartFinal.getOrderItems().add(new GrabOrderItem(currentOrderItem, jsonFoundInventoryItem));
                        }
                    }
                }
            } else {
                // Specified order not found
                alertMessage(getString(R.string.order_history_buy_again_error));
                // No "inventoryItems" in the saved order: the alert is shown and the cart stays
                // cleared.
                return;
            }

            // The cart is stored before the network calls, so it exists even if the promotion or
            // cost call fails later.
            GrabCartHelper.storeShoppingCart(cartFinal);

            if (Grab.getLoginManager().isUserLoggedIn(this)) {
                // orderPartialMsg is assigned twice, so it cannot be used in the anonymous class;
                // this effectively final copy can.
                String finalOrderPartialMsg = orderPartialMsg;

                PromotionProvider provider = new PromotionProvider();
                provider.getCustomerPromotionsByEmail(this, Grab.getLoginManager().getUserEmail(this),
                        cartFinal.getStoreWaypointID(), true, new Procedure<HttpGenericResponse<JSONObject>>() {
                    @Override
                    public void execute(final HttpGenericResponse<JSONObject> promoArg) {
                        // Promotion errors and malformed responses are ignored; the cost call
                        // below runs in every case.
                        if (promoArg.Error == null) {
                            try {
                                JSONArray orderPromotions;
                                orderPromotions = promoArg.ResponseObject.getJSONArray("promotions");
                                if (orderPromotions != null && orderPromotions.length() > 0) {
                                    // Always select the first promotion:
                                    GrabPromotion promotion = GrabPromotion.promotionFromPromotionResponse(orderPromotions.getJSONObject(0));
                                    cartFinal.setPromotion(promotion);
                                    GrabCartHelper.storeShoppingCart(cartFinal);
                                }
                            } catch (Exception e) {
                                /*no-op*/
                            }
                        }
                        getShoppingCartCosts(cartFinal, finalOrderPartialMsg, storeActivityIntent);
                    }
                });
            } else {
                getShoppingCartCosts(cartFinal, orderPartialMsg, storeActivityIntent);
            }
        } else {
            // Specified order not found
            alertMessage(getString(R.string.order_history_buy_again_error));
        }
    }

    /**
     * Prices the cart through the order service. On success it stores the upsale item ID and opens
     * the store and cart screens; on failure it clears the cart and alerts.
     */
    private void getShoppingCartCosts(final GrabCart cartFinal, final String orderPartialMsg, final Intent storeActivityIntent) {
        OrderProvider shoppingCartServiceProvider = new OrderProvider();
        shoppingCartServiceProvider.getShoppingCartTaxFree(this, cartFinal,
                new Procedure<HttpGenericResponse<JSONObject>>() {

                    @Override
                    public void execute(HttpGenericResponse<JSONObject> result) {

                        if (result.Error == null) {
                            JSONObject response = result.ResponseObject;

                            cartFinal.setUpsaleInventoryItemID(response.optString("upsaleInventoryItemID"));

                            GrabCartHelper.storeShoppingCart(cartFinal);

                            Intent mainCartIntent = new Intent(CursusHomeActivity.this, CursusCart.class);

                            if (!StringHelpers.isNullOrEmpty(orderPartialMsg)) {
                                mainCartIntent.putExtra(CursusCart.EXTRA_BUY_AGAIN_MSG, orderPartialMsg);
                            }

                            // startActivities stacks the cart on top of the store screen, so
                            // leaving the cart returns to that store.
                            startActivities(new Intent[] {storeActivityIntent, mainCartIntent});

                        } else {
                            // Clearing here means a failed re-order leaves no half-built cart
                            // behind.
                            GrabCartHelper.clearShoppingCart();
                            alertMessage("Sorry, we were unable to load the specified purchase for re-order.");
                        }
                    }

                });
    }

	/**
	 * With shouldWriteToFile true (a fresh server response) it writes the raw response to
	 * "cursus", handles the airport cache, stores the ident, version and POIs, and sets the shared
	 * object; with false it only sets the object. Both end by refreshing the geofence radius.
	 */
	private void setAirportObject(JSONObject popAirport, boolean shouldWriteToFile) throws JSONException {
		//if we are about to replace the object, then need to write it to the file
		if(shouldWriteToFile) {	CursusData.writeToFile(getApplicationContext(), popAirport.toString(), "cursus"); }

		//Here we handle the airport cache update info:
		if(shouldWriteToFile) {
			// getInt throws when the version is missing, and the exception reaches the caller
			// before _dictAirport2 is replaced, so the previous airport stays in use.
			int serverGrabAirportVersion = popAirport.getJSONObject("currentAirport").getInt("grabAirportVersion");
			if (serverGrabAirportVersion == 0) {
				//We clear the dictAllAirportsCache if the server value returned is 0
				CursusData.writeToFile(getApplicationContext(), "", "dictAllAirportsCache");
			} else {
				// Potentially merge the Airport cache version into the returned dataset
				CursusAirportCache airportCache = new CursusAirportCache(getApplicationContext());
				JSONObject currentAirport = popAirport.getJSONObject("currentAirport");
				String airportIdent = currentAirport.getString("airportIdent");
				int cachedAirportVersion = airportCache.getAirportVersion(airportIdent);
				boolean isCacheAvailable = currentAirport.getBoolean("grabAirportCache");
				final String currencySymbol = currentAirport.optString("currencySymbol");

				if (!StringHelpers.isNullOrEmpty(currencySymbol)) {
					CursusData.storeCurrencySymbolForCurrentAirport(currencySymbol);
				}

				// The merge runs only when the cached version equals the server's and the server
				// offers the cache: cached 7 and server 7 with the flag set merge, while server 8
				// uses the response as it is.
				if (cachedAirportVersion == serverGrabAirportVersion && isCacheAvailable) {
					JSONObject updatedAirport = mergeAirportCacheIntoServiceAirport(airportCache, popAirport);
					if (updatedAirport != null) {
						popAirport.put("currentAirport", updatedAirport);
					}
				}

				// The cache receives the currentAirport object taken before the merge, whose
				// terminals' waypoint arrays the merge has already replaced.
				airportCache.updateAirport(airportIdent, currentAirport);
			}

			// Assigned only after writing and merging, so readers see the merged airport.
			_dictAirport2 = popAirport;
			SharedPreferences settings = SharedPreferencesKeys.getSharedPreferencesCommon();
			SharedPreferences.Editor sharedPrefsEditor = settings.edit();
			try {
				// Failures here are swallowed and the edits made so far are still applied.
				sharedPrefsEditor.putString(SharedPreferencesKeys.currentAirportIdentifierKey, _dictAirport2.getJSONObject("currentAirport").getString("airportIdent"));
				sharedPrefsEditor.putInt(SharedPreferencesKeys.currentAirportVersionKey, _dictAirport2.getJSONObject("currentAirport").getInt("grabAirportVersion"));
				CursusData.SaveAirportPOIs(_dictAirport2);

			} catch (Exception e) {

			}
			sharedPrefsEditor.apply();
		} else {
			_dictAirport2 = popAirport;
		}

		// Run on both paths so the radius always matches the airport object just set.
		getGeoFenceRadius();
	}

	/**
	 * Reads the top-level "geoFenceRadius"; a missing key keeps the previous value, and a value
	 * still at -1 becomes 100. First use without the key gives 100; a key of 250 gives 250.
	 */
	private void getGeoFenceRadius(){
		if(_dictAirport2 != null) {
			try{
				this.geofenceRadius = _dictAirport2.getInt("geoFenceRadius");
			} catch (Exception ex){

			}
		}

		if(this.geofenceRadius == -1){
			this.geofenceRadius = 100f;
		}
	}
    
    /**
     * Sets the title from the airport and builds or refreshes the tabs. The first call creates the
     * adapter and the page listener; later calls refresh all three tabs in place. A missing
     * "currentAirport" leaves every view untouched.
     */
    private void reloadViews(){
    	try {
			JSONObject fullAirportData = _dictAirport2.getJSONObject("currentAirport");
			// The title is "City (IDENT)", e.g. "Springfield (SPF)".
			String mAirportTitle = String.format
					("%s (%s)", fullAirportData.getString("city"),
							fullAirportData.getString("airportIdent"));

			getSupportActionBar().setTitle(mAirportTitle);
			
			
			mViewPager = (ViewPager) findViewById(R.id.pager);

			// The adapter is created once; its fragments are built later by getItem from whatever
			// airport object is current at that moment.
			if (mViewPager.getAdapter() == null) {
				mViewPager.setAdapter(new MainListPagerAdapter(getSupportFragmentManager()));
				mSlidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int index) {

						CursusLog cursusLogger = new CursusLog();

						switch(index) {
						case 0:
							cursusLogger.logCustomerAction(CursusHomeActivity.this, "56", mAirportIdent);
							break;
						case 1:
							cursusLogger.logCustomerAction(CursusHomeActivity.this, "57", mAirportIdent);
							break;
						case 2:
							cursusLogger.logCustomerAction(CursusHomeActivity.this, "58", mAirportIdent);
							break;
						}

						MainListPagerAdapter adapter = (MainListPagerAdapter) mViewPager.getAdapter();

						// Clears every tab's filters when the page changes. For each tab, a set
						// category is reset and the tab refreshed; a set terminal is reset and the
						// tab refreshed again; a terminal already at "Show All" skips the refresh
						// at the end. A tab with category "Coffee" and no terminal is refreshed
						// once.
						for(int i = 0; i < filterValues.size(); i++){
							if(filterValues != null && filterValues.get(i) != null && filterTerminal != null && filterTerminal.get(i) != null){
								if(!filterValues.get(i).equals("Show All")) {
									filterValues.set(i, "Show All");
									if(mViewPager.getAdapter() instanceof MainListPagerAdapter){
										adapter.updateFragments(getSupportFragmentManager(), i);
									}
								}
								if(!filterTerminal.get(i).equals("Show All")) {
									filterTerminal.set(i, "Show All");

									if(!(mViewPager.getAdapter() instanceof MainListPagerAdapter)){
										continue;
									}
								} else {
									continue;
								}
							}
							adapter.updateFragments(getSupportFragmentManager(), i);
						}
					}
					
				});
			}		
			else if (mViewPager.getAdapter() instanceof MainListPagerAdapter) {
				// A new airport arrives in the existing fragments through three refreshes, one per
				// tab index.
				MainListPagerAdapter adapter = (MainListPagerAdapter) mViewPager.getAdapter();
				adapter.updateFragments(getSupportFragmentManager(), 0);
				adapter.updateFragments(getSupportFragmentManager(), 1);
				adapter.updateFragments(getSupportFragmentManager(), 2);
			}
			// Binding again each time keeps the tab strip in step with the adapter.
			mSlidingTabs.setViewPager(mViewPager);
			
			// Set only when "currentAirport" was present, so the picker-cancel fallback knows an
			// airport has been shown.
			mLoadedAirportView = true;

		} catch (JSONException e) {
		}
    }
    
    /**
     * Marks the screen resumed, reads the buy-again order and the refresh preference, then loads
     * the airport, or waits on the location flow, or opens a pending store. Each resume then
     * refetches orders, which restarts polling, logs the visit for a tracked customer and
     * registers the push receiver.
     */
    @Override
	protected void onResume() {
		super.onResume();
		// Set before fetchAirportOrderPendingData below, whose redraw queues the next poll only
		// while this is true.
		mIsResumed = true;

		SharedPreferences settings = SharedPreferencesKeys.getSharedPreferencesCommon();
    	
    	SharedPreferences.Editor editor = settings.edit();
        
    	//Check if we have the Buy Again Order saved in the PREFERENCES
    	mstrLaunchCartOrder = settings.getString(SharedPreferencesKeys.buyAgainOrderDictionary, "");

		// The refresh preference is consulted only when no load is already due, and it is removed
		// in the same branch.
		if (!_makeAirportCallOnResume) {
			_makeAirportCallOnResume = settings.getBoolean(SharedPreferencesKeys.refreshHomeActivityOnResume, false);
			editor.remove(SharedPreferencesKeys.refreshHomeActivityOnResume);
		}
        
        // The saved order is removed once read, so each buy-again request is used once.
        if(!StringHelpers.isNullOrEmpty(mstrLaunchCartOrder)) {
            mLaunchCart = true;
            editor.remove(SharedPreferencesKeys.buyAgainOrderDictionary);
            
        } else {
            mLaunchCart = false;
        }
        editor.apply();
        
        // The flag is cleared before acting, so it triggers only one load until something sets it
        // again.
        if (_makeAirportCallOnResume) {
        	_makeAirportCallOnResume = false;
        	
        	// With location needed, no request starts here: the dialog goes up, and the chain
        	// populateGeofenceList, onConnected and the permission result leads to handleLocation
        	// or fetchAirportData later.
        	if (mLocationPermissionsRequired == false) {
				if (mAirportIdent == "") {
					mAirportIdent = airportDefaultIdent;
					fetchAirportData();
				}else {
					fetchAirportData();
				}
        	}
        	else {
        		// Inside the host app the dialog says it is locating the nearest airport; outside
        		// it shows loading text and an indicator.
        		String msg = "";
        		String loadingMsg = "";
        		boolean shouldShowIndicator = false;
        		if (!Grab.isGrabApp()) {
					loadingMsg = getString(R.string.store_progress_dialog_loading);
					shouldShowIndicator = true;
				} else {
					msg = "Locating nearest Grab airport";
				}
                if(mFullScreenActivityDialog == null) {
					mFullScreenActivityDialog = CursusActivityBase.raiseWorkingDialog(this,
                            (!Grab.isGrabApp()),
                            this,
							_currentRequestQueueTag,
							false,
							R.layout.loading_store_activity_indicator_dialog,
							R.color.cursus_white,
							msg,
							loadingMsg,
							shouldShowIndicator,
							true);
				}
                else {
					mFullScreenActivityDialog.setMsgText(msg);

				}
        	}
        }
		else if (_makeStoreCallOnResume) {
			// The else matters: when an airport load is due, the store call waits for
			// handleWSResponse, which runs it after the airport arrives.
			makeStoreCall();
		}

        // Each resume refetches orders, which restarts polling because mIsResumed is now true.
        fetchAirportOrderPendingData();

        //Try to perform the appbackground logger:
        try{
            CursusLog cursusLogger = new CursusLog();
            JSONObject customerTrack = cursusLogger.getCustomerTrackDictionary(CursusHomeActivity.this);
            // The visit is logged only for a tracked customer with a customerID; JSON errors are
            // ignored.
            if(!customerTrack.isNull("customerID")){
                cursusLogger.logCustomerAction(CursusHomeActivity.this, "5", mAirportIdent);
                cursusLogger.sendCustomerLog(CursusHomeActivity.this);
                cursusLogger.updateCustomerTrack(CursusHomeActivity.this);
            }
        } catch(JSONException jsex){

        }

		// Initialize the LocalBroadcastReceiver which is
		// used to as a handler to the pushbroadcastreceiver
		// for handling when this registration is complete:
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }
	
	/**
	 * Clears the resumed flag and cancels the queued poll, and unregisters the receiver registered
	 * in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mIsResumed = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        
        mCheckActiveOrdersHandler.removeCallbacks(mCheckActiveOrdersRunnable);
	}

    /**
     * Cancels the poll again and disconnects the location client, which populateGeofenceList
     * connects again when it has work.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        mCheckActiveOrdersHandler.removeCallbacks(mCheckActiveOrdersRunnable);

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up button finishes this activity instead of navigating to a parent.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles returning screens. Airport picks, store picks, map picks and connection retries
     * mostly set the load flags that the following onResume consumes; filter results refresh the
     * current tab at once, and a rating refetches orders.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Airport picker result: on RESULT_OK it saves the chosen airport and loads it on resume;
        // on cancel before any airport was shown it picks a fallback airport.
        if (requestCode == PICK_CATEGORY) {
        	if (resultCode == RESULT_OK) {
        		String airportIdentifier = data.getStringExtra("bundle_extra_key_airport_ident");
                int airportVersion = data.getIntExtra("bundle_extra_key_airport_version", 0);
                
                SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
                
                editor.putString(SharedPreferencesKeys.currentAirportIdentifierKey, airportIdentifier);
                editor.putInt(SharedPreferencesKeys.currentAirportVersionKey, airportVersion);
                editor.apply();
                
                mAirportIdent = airportIdentifier;
                mAirportVersion = airportVersion;
                
                // The load runs in the following onResume, which comes after this callback.
                _makeAirportCallOnResume = true;

                FloatingActionButton airportButton = mFABFragment.getFABByResId(R.id.fab_airport_button);

                if (airportButton != null) {
					airportButton.setImageDrawable(createDrawableFromString(mAirportIdent));
				}

        	}
        	else if (!mLoadedAirportView) {
                // Note: even if the airport isn't activated back there
                // means that one of the cursus only airports is in order
                // and we can just go back to normal activity / and not try
                // to determine what airport to show

                JSONArray cursusAirports = null;
				// Fallback choice: the airport nearest to the last saved location when latitude,
				// longitude and time are all stored; otherwise the first airport in the list, or
				// the default ident if that fails.
				try {
					if (!CursusData.fileExists(this, "cursus")) {
						cursusAirports = CursusData.getInitialDefaultCursusAirports();
						// The built-in list comes with a proximity of 1600; the file may provide
						// its own "geoFenceAirportProximity".
						geofenceRadius = 1600;
					}
					else {
						JSONObject jsonObject = new JSONObject(CursusData.readFromFile(this, "cursus"));
						cursusAirports = jsonObject.getJSONArray("cursusAirports");
						try
						{
							this.geofenceRadius = jsonObject.getInt("geoFenceAirportProximity");
						} catch (JSONException jsonex) {}
					}
				} catch (JSONException e) {}

                SharedPreferences commonPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
                // Double.MIN_VALUE is the stored-nothing marker for both coordinates.
                Double oldLat = SharedPreferencesKeys.getDouble(commonPreferences, SharedPreferencesKeys.mostRecentLocationLatitudeKey, Double.MIN_VALUE);
                Double oldLon = SharedPreferencesKeys.getDouble(commonPreferences, SharedPreferencesKeys.mostRecentLocationLongitudeKey, Double.MIN_VALUE);
                Date oldTimestamp = SharedPreferencesKeys.getDate(commonPreferences, SharedPreferencesKeys.mostRecentLocationTimestamp);
                if (oldLat != Double.MIN_VALUE && oldLon != Double.MIN_VALUE && oldTimestamp != null) {
					// The nearest airport in the list to the last saved coordinates; its ident is
					// saved and loaded on resume.
					JSONObject foundObject = CursusData.getNearestCursusAirportToLatLon(cursusAirports, oldLat, oldLon);
                    try {
                        mAirportIdent = foundObject.getString("airportIdent");
                    } catch (JSONException e) {

                    }
					commonPreferences.edit().putString(SharedPreferencesKeys.currentAirportIdentifierKey, mAirportIdent).apply();
					_makeAirportCallOnResume = true;
					return;
				} else {
					try {
						// The first airport of the list is the second choice; a failure falls back
						// to the default ident.
						mAirportIdent = cursusAirports.getJSONObject(0).getString("airportIdent");
					} catch (JSONException e) {
						mAirportIdent = airportDefaultIdent;
					}
					commonPreferences.edit().putString(SharedPreferencesKeys.currentAirportIdentifierKey, mAirportIdent).apply();
					_makeAirportCallOnResume = true;

					return;
				}
            }
        }
        else if (requestCode == PICK_STORE){

        	if (resultCode == RESULT_OK) {
        		String airportIdentifier = data.getStringExtra("bundle_extra_key_airport_ident");
                int airportVersion = data.getIntExtra("bundle_extra_key_airport_version", 0);
                storeId = data.getStringExtra("bundle_extra_store_way_point_id");
                
                //If the airports are the same - no reason for new version of dict 
                if(mAirportIdent != null && mAirportIdent.equals(airportIdentifier)) {
                	// Same airport: only the store call is scheduled, with no reload. A different
                	// airport is saved below and both flags are set, so onResume loads the airport
                	// first and handleWSResponse then opens the store.
                	_makeStoreCallOnResume = true;
                	return;
                }
                
                SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
                
                editor.putString(SharedPreferencesKeys.currentAirportIdentifierKey, airportIdentifier);
                editor.putInt(SharedPreferencesKeys.currentAirportVersionKey, airportVersion);
                editor.apply();

                mAirportIdent = airportIdentifier;
                mAirportVersion = airportVersion;
                
                _makeAirportCallOnResume = true;
                
                storeId = data.getStringExtra("bundle_extra_store_way_point_id");
                _makeStoreCallOnResume = true;
                
                FloatingActionButton airportButton = mFABFragment.getFABByResId(R.id.fab_airport_button);
                
                if (airportButton != null) {
                    airportButton.setImageDrawable(createDrawableFromString(mAirportIdent));
                }
        	}
        }
        else if(requestCode == PICK_CURSUSAIRPORT) {
        	// Map result: only a store at the airport already shown (ident compared ignoring case)
        	// with a non-empty store ID is opened.
        	if(resultCode == RESULT_OK) {
				String storeID = data.getStringExtra("bundle_extra_store_way_point_id");
				String airportIdent = data.getStringExtra("bundle_extra_key_airport_ident");

				if (mAirportIdent != null &&
						airportIdent != null &&
						mAirportIdent.equalsIgnoreCase(airportIdent) &&
						!StringHelpers.isNullOrEmpty(storeID)) {
					storeId = storeID;
					_makeStoreCallOnResume = true;
				}
        	}
        }
        // catches the returned result from the category/terminal filter
        else if(requestCode == PICK_LOGIN) {
            if (resultCode == RESULT_OK) {
                String _categoryType = data.getStringExtra("categoryDescription");
				String _terminalType = data.getStringExtra("terminalDescription");
				
                // set text of our filter text view to the chosen categoryType, update
                filterValues.set(mViewPager.getCurrentItem(), _categoryType);
                // The category and terminal are stored at the current tab's index, and only that
                // tab is refreshed.
                filterTerminal.set(mViewPager.getCurrentItem(), _terminalType);

                // update our items (cursus dictionary) who match this category
    			if (mViewPager.getAdapter() instanceof MainListPagerAdapter) {            	
    				MainListPagerAdapter _pagerAdapter = (MainListPagerAdapter) mViewPager.getAdapter();
    				_pagerAdapter.updateFragments(getSupportFragmentManager(), mViewPager.getCurrentItem() );
    			}
            }
        }
        else if (requestCode == PICK_SEARCH) {
            // RESULT_OK reloads the airport on resume; RESULT_CANCELED finishes this activity.
            if (resultCode == RESULT_OK) {
            	// They connected to the internet - so trigger new call to the airport
            	_makeAirportCallOnResume = true;
            }
            else if (resultCode == RESULT_CANCELED) {
            	finish();
            }
        }
        else if(requestCode == CursusData.REQUEST_RATING_COMMENT_RESULT) {
			// A saved rating changes the order, so the history is fetched again.
			if(resultCode == RESULT_OK) {
				fetchAirportOrderPendingData();
			}
        }
    }

    // ----------------------------------------------------------------------
	// GEOFENCING STUFF START HERE
    // ----------------------------------------------------------------------

    @Override
    public void onConnected(Bundle connectionHint) {

        // Counters restart for each connection. Each request increments geoFencesToAdd when issued
        // and its result increments geoFencesAdded; with both a removal and an addition, toAdd
        // reaches 2 and the client disconnects when the second result brings added to 2.
        geoFencesToAdd = 0;
        geoFencesAdded = 0;

        // The radius is refreshed from the current airport before new fences are built.
        getGeoFenceRadius();

        if (removeGeoFenceIds.size() > 0) {

            geoFencesToAdd++;

            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    removeGeoFenceIds
            ).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        // Local keys are deleted only after the service confirms the removal.
                        CursusGeoFence.getInstance().deleteGeoLocationSaved(removeGeoFenceIds);

                        geoFencesAdded++;

                        stopGoogleApiClient();
                    } else {
                        // Removing the geofences failed; the saved entries are kept.
                        status.getStatusMessage();

                        geoFencesAdded++;

                        stopGoogleApiClient();
                    }
                }
            });
        }

        // Each pending store becomes a circular fence named by its fence key, with radius
        // geofenceRadius in metres, enter and exit transitions, and an expiry of 12 * 60 * 60 *
        // 1000 = 43,200,000 ms.
        if (allPlacesHoldOrdersExsistAt.size() > 0) {

            for(Map.Entry<String, LatLng> entry : allPlacesHoldOrdersExsistAt.entrySet()) {
                String storeName = entry.getKey();
                LatLng coordinate = entry.getValue();

                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(storeName)
                        .setCircularRegion(
                                coordinate.latitude,
                                coordinate.longitude,
                                this.geofenceRadius // This should only have buffer of the active orders
                        )
                        // Expires 12 hours from now
                        .setExpirationDuration(12 * 60 * 60 * 1000)
                        .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }

            // Counted before the request is issued, so stopGoogleApiClient cannot disconnect until
            // its result arrives.
            geoFencesToAdd++;

            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(),
                        // A pending intent that that is reused when calling removeGeofences(). This
                        // pending intent is used to generate an intent when a matched geofence
                        // transition is observed.
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            }
        }

        //Get the location
		if(mLocationPermissionsRequired &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Only coarse location is requested, and only when the location flow is active and
			// neither fine nor coarse is granted; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					PERMISSIONS_LOCATION_REQUEST);
		}
		else
		{
			stopGoogleApiClient();
		}
    }

	/**
	 * Clears the location flag either way. A grant continues in handleLocation; a denial shows the
	 * airport picker and drops the dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSIONS_LOCATION_REQUEST: {
				mLocationPermissionsRequired = false;
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//Permission granted
					//Grab the coarse location
					handleLocation();
				} else {
					//Permission denied
					showAirportSearchWithModal();
					dismissFullScreenDialog();
				}
			}
			break;
		}
	}

	/**
	 * Picks the airport from the last known location. It reads the airport list and proximity,
	 * gets the fused last location, looks up the nearest airport, saves the location, releases the
	 * client, then shows the picker or loads the airport.
	 */
	private void handleLocation(){
		JSONArray cursusAirports = null;
		// -1 marks no proximity; the built-in list uses 1600 and the file its
		// "geoFenceAirportProximity".
		float fAirportProximityMeters = -1;
		if(!CursusData.fileExists(this, "cursus")) {
			cursusAirports = CursusData.getInitialDefaultCursusAirports();
			fAirportProximityMeters = 1600;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(CursusData.readFromFile(this, "cursus"));
				cursusAirports = jsonObject.getJSONArray("cursusAirports");
				// A missing proximity throws after the list is already read, so the list stays
				// usable while the proximity remains -1.
				fAirportProximityMeters = jsonObject.getInt("geoFenceAirportProximity");
			} catch (JSONException e) {

			}
		}

		// Stays false when there is no location or no airports, so the airport load goes ahead
		// with the current ident.
		boolean bWithinGeofenceRadius = false;

		try{
			mLastLocation =
					LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} catch(SecurityException securityException){
			// Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
		}

		// Synchronously look up the airport nearest to the last location:
		if(mLastLocation != null && cursusAirports != null && cursusAirports.length() > 0) {
			JSONObject closestAirportObject = CursusData.getNearestCursusAirportToLatLon(cursusAirports, mLastLocation.getLatitude(), mLastLocation.getLongitude(), fAirportProximityMeters);
			try {
				mAirportIdent = closestAirportObject.getString("airportIdent");
				// The flag is the negation of the response's "withinGeofenceRadius":
				// "withinGeofenceRadius" false sets it true and shows the picker instead of
				// loading.
				bWithinGeofenceRadius = !closestAirportObject.getBoolean("withinGeofenceRadius");
			}
			catch (JSONException jex) {
				bWithinGeofenceRadius = false;
			}
		}
		// The location is saved even when no nearest airport was found, paired with whatever ident
		// is current.
		if (mLastLocation != null) {
			CursusData.UpdateGeoPrefs(mAirportIdent, mLastLocation.getLatitude(), mLastLocation.getLongitude());
		}

		stopGoogleApiClient();

		if(bWithinGeofenceRadius) {
			showAirportSearchWithModal();
			dismissFullScreenDialog();
		}
		else {
			fetchAirportData();
		}
	}

	/**
	 * Disconnects only when every started geofence request has reported: 2 started with 1 done
	 * keeps the client connected.
	 */
	private void stopGoogleApiClient()
    {
        if (geoFencesToAdd == geoFencesAdded) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Reconnecting runs onConnected again, which resets the counters and issues requests from the
     * current lists.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
	    mGoogleApiClient.connect();
    }

    /**
     * Acts only while waiting for location. Without a chosen airport the picker is shown.
     * Otherwise the airport load goes ahead without location.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (!mLocationPermissionsRequired) {
            return;
        }
        mLocationPermissionsRequired = false;

        if( mAirportIdent == "") {
        	dismissFullScreenDialog();
        	showAirportSearchWithModal();
        }
        else {
        	fetchAirportData();
        }
    }

    // This method is activated when we don't have airport data and are null location
    private void showAirportSearchWithModal() {
		// Uses request code 1, so the result takes the PICK_CATEGORY path, including the fallback
		// airport when cancelled before any airport was shown.
		Intent intent = new Intent(this, AirportSelectorActivity.class);
		intent.putExtra("cursusOnlyAirports", true);
		intent.putExtra("showNotAtAirportModal", true);
		startActivityForResult(intent, 1);
	}

	/**
	 * Sends a local "menu-show-notification-event" whose "types" extra is ["ORDERS"] or an empty
	 * array.
	 */
	private void showMenuNotificationDotForOrder(boolean showOrderNotify) {
		Intent intent = new Intent("menu-show-notification-event");
		if (showOrderNotify) {
			intent.putExtra("types", new String[]{"ORDERS"});
		} else {
			intent.putExtra("types", new String[]{});
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    // ----------------------------------------------------------------------
	// GEOFENCING STUFF ENDS HERE
    // ----------------------------------------------------------------------
    @Override
    public void OnDialogCancelled() {
        // Cancels the airport request; fetchAirportData's callback finishes the activity when the
        // error message equals the cancelled text.
        if (_currentTask != null) {
			_currentTask.cancel();
        }
    }
    
    /**
     * Fragments take their store list as a string, so the filtered array is serialised here.
     */
    private String getCursusJSONArrayString(int index){
    	return getCursusJSONArray(index).toString();
    }

    /**
     * Index 0 is Food, 1 Retail and anything else Services, each with that tab's category and
     * terminal filter.
     */
    private JSONArray getCursusJSONArray(int index){
        JSONArray cursusArray = (index == 0) ? CursusData.getStoresByAlphabetic(_dictAirport2, "Food", filterValues.get(0), filterTerminal.get(0))
                : (index == 1) ? CursusData.getStoresByAlphabetic(_dictAirport2, "Retail", filterValues.get(1), filterTerminal.get(1))
                : CursusData.getStoresByAlphabetic(_dictAirport2, "Services", filterValues.get(2), filterTerminal.get(2));
        return cursusArray;
    }

    /**
     * The result becomes the airport button's image. The text is set in bold sans-serif, coloured
     * from the style or the header resource, at 14 times scaledDensity rounded: a scaledDensity of
     * 2.0 gives 28.
     */
    public a createDrawableFromString(String text) {
        Typeface textFont = Typeface.create("sans-serif", Typeface.BOLD);

		int color;
		if (Grab.getGrabStyles().getFabIconColor() != 0) {
			color = Grab.getGrabStyles().getFabIconColor();
		} else {
			color = getResources().getColor(R.color.nav_draw_header_background);
		}

        a drawable = a.a().b().a(textFont)
                .a(color)
                .b((int) Math.round(14 * getResources().getDisplayMetrics().scaledDensity))
                .a().c().a(text);

        return drawable;
    }

    /**
     * Rebuilds each cached terminal's waypoints: a cached waypoint is replaced by the server's
     * waypoint with the same ID in the same terminal, otherwise kept, and waypoints only the
     * server has are dropped. The same array goes into both terminals. Cached T1 [A, B] with
     * server T1 [A', C] gives [A', B]. Returns the cached airport, or null on a missing airport,
     * no cached terminals or a JSON error.
     */
    private JSONObject mergeAirportCacheIntoServiceAirport(CursusAirportCache airportCache, JSONObject serviceAirport) {
        JSONObject newServiceAirport;
        if (!serviceAirport.has("currentAirport")) return null;
        try {
            newServiceAirport = serviceAirport.getJSONObject("currentAirport");
            JSONObject cachedAirport = airportCache.getAirport(newServiceAirport.getString("airportIdent"));

            JSONArray cachedTerminalArray = cachedAirport.optJSONArray("terminals");
            if (cachedTerminalArray == null) return null;
            for (int i = 0; i < cachedTerminalArray.length(); i++) {
                JSONArray waypointsArray = new JSONArray();
                JSONObject cachedTerminalObject = cachedTerminalArray.getJSONObject(i);
                JSONArray cachedWaypointArray = cachedTerminalObject.getJSONArray("waypoints");
                String terminalID = cachedTerminalObject.getString("terminalID");

                JSONObject serviceTerminalObject = getTerminal(newServiceAirport.optJSONArray("terminals"), terminalID);

                //go through the cached waypoints, check if their IDs are mentioned in the same terminal in serviceJson
                for (int j = 0; j < cachedWaypointArray.length(); j++) {
                    JSONObject cachedWaypointObject = cachedWaypointArray.getJSONObject(j);

                    JSONObject mergedWaypoint = getWaypointFromServiceAirport(newServiceAirport, terminalID, cachedWaypointObject.getString("waypointID"));
                    if (mergedWaypoint != null) {
                        waypointsArray.put(mergedWaypoint);
                    } else {
                        waypointsArray.put(cachedWaypointObject);
                    }
                }
                // The cached terminal gets the merged list in place of its own, so the returned
                // cached airport carries the result.
                cachedTerminalObject.remove("waypoints");
                cachedTerminalObject.put("waypoints", waypointsArray);

                // The server terminal gets the same array object, so the response also shows the
                // merged waypoints.
                serviceTerminalObject.remove("waypoints");
                serviceTerminalObject.put("waypoints", waypointsArray);
            }
            return cachedAirport;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first terminal whose ID matches ignoring case, or null when none matches or an
     * entry cannot be read.
     */
    private JSONObject getTerminal(JSONArray terminals, String terminalID) {
        try {
            for (int i = 0; i < terminals.length(); i++) {
                JSONObject terminalObject = terminals.getJSONObject(i);
                if (terminalID.equalsIgnoreCase(terminalObject.getString("terminalID"))) return terminalObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks only inside the named terminal of the server airport; a waypoint with the same ID in
     * another terminal is not found.
     */
    private JSONObject getWaypointFromServiceAirport(JSONObject serviceAirport, String terminalID, String waypointID) throws JSONException{
        JSONArray serviceTerminalArray = serviceAirport.optJSONArray("terminals");
        if (serviceTerminalArray == null) return null;
        JSONArray serviceWaypointArray = getTerminal(serviceTerminalArray, terminalID).optJSONArray("waypoints");
        if (serviceWaypointArray == null) return null;
        for (int i = 0; i < serviceWaypointArray.length(); i++) {
            JSONObject serviceWaypointObject = serviceWaypointArray.getJSONObject(i);
            if (waypointID.equalsIgnoreCase(serviceWaypointObject.getString("waypointID"))) {
                return serviceWaypointObject;
            }
        }
        return null;
    }

    /**
     * Searches every terminal of the cached airport in order and returns the first waypoint whose
     * "waypointID" matches ignoring case; waypoints without that key are skipped.
     */
    private JSONObject getWaypointFromCacheAirport(JSONObject cacheAirport, String waypointID) throws JSONException {
        JSONArray serviceTerminalArray = cacheAirport.getJSONArray("terminals");
        if (serviceTerminalArray == null) return null;

        for (int i = 0; i < serviceTerminalArray.length(); i++) {
            JSONArray serviceWaypointArray = serviceTerminalArray.getJSONObject(i).getJSONArray("waypoints");
            if (serviceWaypointArray == null) return null;

            for (int j = 0; j < serviceWaypointArray.length(); j++) {
                JSONObject serviceWaypointObject = serviceWaypointArray.getJSONObject(j);
                if (serviceWaypointObject.has("waypointID") && serviceWaypointObject.getString("waypointID").equalsIgnoreCase(waypointID)) {
                    return serviceWaypointObject;
                }
            }
        }

        return null;
    }

	/**
	 * Opens the tipping screen with the order's rating parsed from "storeOrderRating" (a missing
	 * or non-numeric value gives 0) and the full order JSON.
	 */
	private void showTippingActivityForOrder(JSONObject grabOrderJSONObject) {
		if (grabOrderJSONObject == null) {
			return;
		}

		int storeOrderRatingValue = 0;
		Intent intent = new Intent(getApplicationContext(), CursusTippingActivity.class);

		String orderRating = grabOrderJSONObject.optString("storeOrderRating");
		if (!StringHelpers.isNullOrEmpty(orderRating)) {
			try {
				storeOrderRatingValue = Integer.parseInt(orderRating);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		intent.putExtra("Intent_Rating_Key", storeOrderRatingValue);
		intent.putExtra("Intent_Order_Json_String_Key", grabOrderJSONObject.toString());
		startActivity(intent);
	}

	/**
	 * Title and colours for one order status. A colour left at 0 means none was set, and callers
	 * replace a background only when both background and border are non-zero. Border 1 dp and
	 * corner 5 dp are converted to pixels when each instance is created, using the activity as
	 * context.
	 */
	private class SnackbarBackgroundStyle {
		int colorBorderText = 0;
		int colorDoubleLine = 0;
		int colorBackground = 0;
		int borderThickness = (int) Utils.convertDpToPixel(CursusHomeActivity.this, 1);
		int cornerRadius = (int) Utils.convertDpToPixel(CursusHomeActivity.this, 5);
		String titleText = "";
	}
}
