/*
 * Static UI helpers for the main screens. They open the guide update, the camera AR view and the
 * nearby view after permission, GPS and arrival checks, and they centre a map on the last known
 * location. They also blur bitmaps with RenderScript, select or start a voyage, and open contact
 * details. The camera, nearby and map paths share one gate order: permission status, then a
 * settings prompt for status 1149, then requireGpsEnabled returning true ends the flow, and only
 * then the location lookup; the camera path adds hardware and permission checks before GPS.
 * startVoyage writes the trip settings synchronously and starts the chain DefaultFavoriteTask,
 * ClearVoyageTask, SettingsCheckTask, which ends by opening the ads, guide or itinerary screen.
 */
package com.velbevik.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.AboutContent;
import com.velbevik.model.ContactInfo;
import com.velbevik.model.Poi;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ContactInfoDialog;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

public final class NavigationHelper
{

	public static void updateGuide(final ResultDialogFragment fragment){

		// Returns without feedback when the fragment's activity is finishing or ensureGpsEnabled
		// reports false; the cast assumes the fragment sits in a BaseMtripActivity.
		if(fragment.isActivityFinishing() 
				|| !((BaseMtripActivity)fragment.getActivity()).ensureGpsEnabled())
			return;
			
		
		if(!AppUtils.isOnline(fragment.getActivity().getApplicationContext())){
			
			// When offline, shows the two-button dialog with the settings label and try-again text
			// and passes 7 as its id, instead of opening the layer dialog.
			BaseDialogFragment.showDialogWithButtons(
						fragment.getActivity().getSupportFragmentManager(),
						ViewUtils.getSettingsLabel(
								fragment.getActivity().getApplicationContext()), 
						fragment.getString(R.string.try_again), 
						fragment.getString(R.string.You_are_not_connected_to_the_Internet), 
						fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
						7);
			
			return;
		}
		
		ActivityLauncher.showLayerDialog((Fragment) fragment);
	}

	public static void openCamera(final BaseMtripActivity activity) {
		
		final int permissionStatus = activity.requestCameraPermission(55);
		
		// permission is being requested or the request is pending
		if(permissionStatus == 1140 ||
				permissionStatus == 1148)
			return;
		
		// Status 1149 shows a Cancel/Settings dialog with id 1446 instead of opening the camera;
		// the nearby and map paths use 1445 for the same dialog.
		if(permissionStatus == 1149){
			
			final Context context = activity.getApplicationContext();
			final String str = context.getString(
					R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, 
					context.getString(R.string.app_icone_name));
			
			ActivityLauncher.showMessageDialog(
					activity.getSupportFragmentManager(), 
					context.getString(R.string.Cancel), 
					context.getString(R.string.Settings), 
					str, 
					1446,
					null);
			
			return;
		}
		
		final boolean hasCamera = AppUtils.hasCamera(activity.getApplicationContext());
		
		// Missing camera hardware and missing camera permission both end in the same "No camera
		// available" dialog.
		if(!hasCamera){
			ActivityLauncher.showOneButtonDialog(
					activity, activity.getString(R.string.No_camera_available));
			return;
		}
		
		final boolean hasCameraPermission = AppUtils.hasCameraPermission(activity.getApplicationContext());
		if(!hasCameraPermission){
			ActivityLauncher.showOneButtonDialog(
					activity, activity.getString(R.string.No_camera_available));

			return;
		}

		final boolean receiveLocChanged = activity.requireGpsEnabled();
		
		if(receiveLocChanged)
			return;
		
		// get last location
		final Location lastLocation = LocationProvider.getInstance()
				.getLastLocation();
		
		// When a cached location passes checkArrival, the AR screen opens at once. With no
		// location or no arrival, the waiting code is posted and LocationService is started with
		// the AR button id, so the outcome arrives asynchronously.
		if(lastLocation != null){

			final DatabaseManager dbHelper = DatabaseManager
					.getInstance(activity.getApplicationContext());
			
			// check arrival
			final boolean isArrived = activity.checkArrival(
					lastLocation,
					dbHelper,
					false);
			
			if (isArrived) {

				ActivityLauncher.openAugmentedReality(
						(Activity)activity);
				return;
			}
		}

		//show waiting
		activity.postEmptyMessage(95);
		
		LocationService.startLocationService(
				activity, 
				true, 
				R.id.augmentedRealityBtn);
	}

	public static void openNearby(final BaseMtripActivity activity) {
		
		final int permissionStatus = activity.requestLocationPermission(
				true, 
				52);
		
		// permission is being requested or the request is pending
		if(permissionStatus == 1140 ||
				permissionStatus == 1148)
			return;
		
		if(permissionStatus == 1149){
			
			final Context context = activity.getApplicationContext();
			final String str = context.getString(
					R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, 
					context.getString(R.string.app_icone_name));
			
			ActivityLauncher.showMessageDialog(
					activity.getSupportFragmentManager(), 
					context.getString(R.string.Cancel), 
					context.getString(R.string.Settings), 
					str, 
					1445,
					null);
			
			return;
		}
		
		final boolean receiveLocChanged = activity.requireGpsEnabled();

		if(receiveLocChanged)
			return;
		
		// get last location
		final Location lastLocation = LocationProvider.getInstance()
				.getLastLocation();
		
		// Same split as openCamera: arrival at the cached location opens the nearby dialog
		// directly; otherwise LocationService is started with the nearby button id after the
		// waiting code is posted.
		if(lastLocation != null){

			final DatabaseManager dbHelper = DatabaseManager
					.getInstance(activity.getApplicationContext());
			
			// check arrival
			final boolean isArrived = activity.checkArrival(
					lastLocation,
					dbHelper,
					false);
			
			if (isArrived) {

				NearbyDialogFragment.showNearby(
						activity.getSupportFragmentManager());
				return;
			}
		}
		
		//show waiting
		activity.postEmptyMessage(95);
		
		LocationService.startLocationService(
				activity, 
				true, 
				R.id.nearByBtn);
	}
	
	/**
	 * The missing-permission lint warning is suppressed for the fused getLastLocation call below;
	 * the permission state is handled through requestLocationPermission at the top.
	 */
	@SuppressLint("MissingPermission")
	public static void openLocationMap(final BaseMainMtripActivity activity, 
			final org.mapsforge.a.a.a mapView){

		final int permissionStatus = activity.requestLocationPermission(
				true, 
				52);
		
		// permission is being requested or the request is pending
		if(permissionStatus == 1140 ||
				permissionStatus == 1148)
			return;
		
		if(permissionStatus == 1149){
			
			final Context context = activity.getApplicationContext();
			final String str = context.getString(
					R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, 
					context.getString(R.string.app_icone_name));
			
			// Unlike openNearby, the settings dialog here also receives a value taken from the map
			// view.
			ActivityLauncher.showMessageDialog(
					activity.getSupportFragmentManager(), 
					context.getString(R.string.Cancel), 
					context.getString(R.string.Settings), 
					str, 
					1445,
					mapView.i());
			
			return;
		}
		
		final boolean receiveLocChanged = activity.requireGpsEnabled();

		if(receiveLocChanged)
			return;

		// Uses the fused provider's last location rather than LocationProvider. The success
		// listener is bound to the activity, so the Tasks API removes it when the activity stops.
		final FusedLocationProviderClient fusedLocationClient
			= LocationServices.getFusedLocationProviderClient(
														activity);
		
		fusedLocationClient
			.getLastLocation()
			.addOnSuccessListener(
					activity, 
					new LastLocationListener(mapView, activity));
	}

	/**
	 * Any exception from the blur returns the input bitmap unchanged, so callers get the unblurred
	 * image instead of an error.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap blurBitmap(Bitmap pBitmap, Context pContext){
		
		try{
			return applyBlur(pBitmap, pContext);
		}
		catch(Exception ex){
			
			return pBitmap;
		}
	}
	
	@SuppressLint("NewApi")
	private static Bitmap applyBlur(Bitmap pBitmap, Context pContext){
		
		if(pBitmap == null)
			return null;
		
		try {
			
			// Copies the pixels into a new ARGB_8888 bitmap so the input matches the 4-byte U8_4
			// element used by the blur; a 200 x 100 bitmap needs a 20000-int array. If the copy
			// throws, the original bitmap is blurred as it is.
			int[] pixels = new int[pBitmap.getWidth() * pBitmap.getHeight()];
			pBitmap.getPixels(pixels, 0, pBitmap.getWidth(), 0, 0, pBitmap.getWidth(), pBitmap.getHeight());
			final Bitmap copy = Bitmap.createBitmap(pBitmap.getWidth(), pBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
			pBitmap = copy;
			
		}catch(Exception ex){
			AppUtils.logException(ex, false);
		}

		final Bitmap bmpOut = Bitmap.createBitmap(
				pBitmap.getWidth(),
				pBitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);

		final RenderScript rs = RenderScript.create(pContext);
		
		final Allocation input = Allocation.createFromBitmap(
				rs, 
				pBitmap);
		
		final Allocation out = Allocation.createFromBitmap(
				rs, 
				bmpOut);

		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
				Element.U8_4(rs));
		
		script.setInput(input);
		// 25 is the largest radius ScriptIntrinsicBlur accepts.
		script.setRadius(25);
		script.forEach(out);

		// Copies the blurred result into bmpOut before the RenderScript context is destroyed.
		out.copyTo(bmpOut);
		
		rs.destroy();
		
		return bmpOut;
	}

	public static void selectVoyage(
			final int pVoyageId,
			final BaseParseActivity pActivity) {

		new AsyncTask<Void, Void, Boolean>()
		{
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
		    protected Boolean doInBackground(Void... params) {
				
				return selectInBackground();
			}
			    
		    // The second try block makes the voyage the main one in the database and clears the
		    // saved travel scroll state; failures are logged, and the method returns false in
		    // every case.
		    private Boolean selectInBackground(){

		    	try{
		    		
		    		if(pVoyageId > 0){
		    			new StringBuilder("voyage_").append(pVoyageId);
		    			new StringBuilder("voyage_").append(pVoyageId);
		    		}
		    		
		    	}catch(Exception ex){
		    		AppUtils.logException(ex, false);
		    	}
		    	
		    	try{
		    		final Context appContext = pActivity.getApplicationContext();
		    		VoyageQueries.setMainVoyage(
		    							DatabaseManager.getInstance(appContext),
		    							pVoyageId);
		    		
		    		final AppPreferences store = AppPreferences.getInstance(appContext);
		    		store.clearKey("KY_KEY_SCROLL_STATE_TRAVEL");

		    	}catch(Exception ex){
		    		AppUtils.logException(ex, false);
		    	}
		    	
		    	return false;
		    }

			// Opens the voyage screen whatever the background result was, as long as the activity
			// is still running.
			@Override
			protected void onPostExecute(
					final Boolean pResult) {

				if(!pActivity.isFinishing())
					ActivityLauncher.openVoyage((Context) pActivity);
			}
		}.execute();
	}
	
	public static void startVoyage(
				final BaseMtripActivity pActivity,
				final String pDestinationCode,
				final int pVoyageId){

		// These preference writes run on the calling thread before the background task starts, so
		// the settings are in place when DefaultFavoriteTask runs.
		final Context context = pActivity.getApplicationContext();
		
		// save destination code
 		AppSettings.setCity(
 				pDestinationCode,
 				context);

 		AppSettings.setPoiTranslated(
 				false,
 				context);
 		
 		// reset category
 		AppSettings.setCategoryId(
 				-1, 
 				context);

 		// The same store gets dest_voy_id reset to -1 and voy_id set to the new id, and is then
 		// handed to DefaultFavoriteTask.
 		final AppPreferences store = pActivity.loadPreferences();

		// clear saved destination voyage id
 		store.setInt(
 				"dest_voy_id", 
 				-1);
 		
 		// save voyage id
 		store.setInt(
 				"voy_id", 
 				pVoyageId);
 		
		new DefaultFavoriteTask(
					pActivity, 
					store,
					pDestinationCode,
					pVoyageId).execute();
	}
	
	/**
	 * Clears the saved scroll state and requests a sync refresh, returning true unless either step
	 * throws. ClearVoyageTask and SettingsCheckTask both call it, and SettingsCheckTask goes on to
	 * read the flags only when it returns true.
	 */
	public static boolean resetScrollState(final BaseMtripActivity pActivity){
		
		try{

			final AppPreferences settings = pActivity.loadPreferences();
			settings.clearKey("KY_KEY_SCROLL_STATE");

			AutoSyncLauncher.startSyncRefresh(pActivity.getApplicationContext());
			
			return true;

		}catch(Exception ex){
			AppUtils.logException(ex, false);
		}

		return false;
	}

	public static void openContactDetails(
			final BaseFragment3 pFrg, 
			final int pSubjectId,
			final Poi pContente, 
			final int pListPosition) {

		// Loads the subject's about text in the background. Non-empty text opens in the internal
		// web view; otherwise the POI dialog opens with 41000 as its first value, the given Poi's
		// own ids and the list position.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				return loadContent();
			}

			@Override
			protected void onPostExecute(String result) {
				
				super.onPostExecute(result);
				
				if (pFrg != null && !pFrg.isStateInvalid()) {

					if (!StringUtils.isEmpty(result)) {

						// open in web view
						ActivityLauncher.openInternalWebView(
								(BaseMtripActivity) pFrg.getActivity(), 
								false,
								"",
								result,
								false);

					} else {

						PoiDialogFragment.showPoiWithPosition(
										pFrg.getChildFragmentManager(),
										41000,
										pContente.poiId,
										pContente.subjectId,
										true,
										pListPosition);
					}
				}
			}

			private String loadContent() {

				try {

					final DatabaseManager dbHelper = DatabaseManager
							.getInstance(pFrg.getActivity()
									.getApplicationContext());
					
					final String content = AboutContent.getContentText(pSubjectId, dbHelper);
					return content;
					
				} catch (Exception e) {
					
					AppUtils.logException(e, false);
				}
				
				return null;
			}

		}.execute();
	}
	
	public static void openContactOptions(
			final BaseFragment3 pFrg, 
			final int pSubjectId,
			final String pContentName,
			final String pLink) {

		// A non-empty link opens directly as a website, without any database lookup.
		if (!StringUtils.isEmpty(pLink)) {

			AppUtils.openContactLink(
					"webSite", 
					pLink,
					(BaseMtripActivity) pFrg.getActivity());

		} else {

			new AsyncTask<Void, Void, ContactInfo>() {

				@Override
				protected ContactInfo doInBackground(Void... params) {

					return loadContact();
				}

				@Override
				protected void onPostExecute(ContactInfo result) {

					super.onPostExecute(result);

					if (pFrg != null && !pFrg.isStateInvalid()) {

						if (result != null) {
							
							// check by vital fields i.e phone, email or web
							// site no matter of contact type
							final boolean hasPhone = !StringUtils.isEmpty(result.phone);
							final boolean hasEmail = !StringUtils.isEmpty(result.email);
							final boolean hasWeb = !StringUtils.isEmpty(result.website);

							// True when at least two of phone, email and website are present;
							// phone and email gives true and the chooser dialog, while only a
							// website gives false.
							final boolean hasOutOfMultipleContacts
								= (hasPhone && (hasWeb || hasEmail)) || (hasWeb && (hasPhone || hasEmail))
										|| (hasEmail && (hasPhone || hasWeb));
							
							if (hasOutOfMultipleContacts) {

								ContactInfoDialog.newInstance(
										pFrg.getChildFragmentManager(),
										result,
										pContentName);

							} else {
								
								// open in external app
								String methodId = null;
								String link = null;
								
								// With fewer than two channels present, email is checked first,
								// then phone, then website, and the first non-empty one is opened.
								if (!StringUtils.isEmpty(result.email)) {

									methodId = "email";
									link = result.email;
								}else
									if(!StringUtils.isEmpty(result.phone)){
										
										methodId = "phone";
										link = result.phone;
									}else
										if(!StringUtils.isEmpty(result.website)){
											
											methodId = "webSite";
											link = result.website;
										}
												
								AppUtils.openContactLink(
										methodId, 
										link,
										(BaseMtripActivity)pFrg.getActivity());
							}
						}
					}
				}

				// Returns the contact for pSubjectId, or null when the lookup throws; a null
				// contact makes onPostExecute show nothing.
				private ContactInfo loadContact() {

					try {

						final DatabaseManager dbHelper = DatabaseManager
								.getInstance(pFrg.getActivity()
										.getApplicationContext());

						// try find contact
						return dbHelper.getContactById(pSubjectId);
						
					} catch (Exception e) {
						AppUtils.logException(e, false);
					}
					
					return null;
				}

			}.execute();
		}
	}

}
