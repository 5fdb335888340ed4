/*
 * Shows the details of one transport leg in a full-screen dialog, built from a JSON string passed
 * in the arguments under "mess". showTransportDialog removes any fragment under the same tag and
 * then shows a new dialog. onViewCreated parses the JSON once and fills or hides each section in
 * turn: logo, airport codes and cities, company and number, departure and arrival, reservation
 * extras, comments with tags, edit and delete, ride and route buttons, and a child weather
 * fragment. The departure location and airport name are kept in fields because the route request
 * completes later in onLocationReceived, possibly after a permission result, and onDestroy clears
 * them.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.ride.RideLauncher;
import com.velbevik.sync.TransportApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.ActionDialogFragment;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelTransportDialog extends BasePoiFragment {
	
    /**
     * Set in onViewCreated from the departure airport object's coordinates, or from
     * departure_lat/departure_lng, which default to -500 when absent. The ride click handler and
     * onLocationReceived read it after onViewCreated has returned.
     */
    Location departureLocation;
    private String departureAirport;
	
	/**
	 * The class-name string is the tag for both removeFragmentByTag and show. from_edit is always
	 * false here, and the full-screen dialog style is set before show so it applies when the
	 * dialog is built.
	 */
	public static TravelTransportDialog showTransportDialog(FragmentManager fm, String result) {
		removeFragmentByTag(fm, TravelTransportDialog.class.toString());
		
		TravelTransportDialog ttd=new TravelTransportDialog();
		ttd.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b=new Bundle();
		b.putString("mess", result);
		b.putBoolean("from_edit", false);
		ttd.setArguments(b);
		ttd.show(fm, TravelTransportDialog.class.toString());
		
		return ttd;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_dialog, container);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle bundle=getArguments();
		
		// If this string is not valid JSON, the constructor at the try's start throws and the
		// outer catch only logs. The layout then stays as inflated.
		final String result=bundle.getString("mess");
		
		
		try {
			final Context c=view.getContext();
            JSONObject tr_info=new JSONObject(result);
			
			String company_logo_url=tr_info.optString("company_logo_small");
			if (!StringUtils.isEmpty(company_logo_url)) {
				// Takes the text after the last slash and drops the last extension. For example, a
				// URL ending in "/logos/Air_FR.png" gives "Air_FR", and the cache name becomes
				// "picture_company_logo_img_air_fr.png". With no slash, lastIndexOf returns -1 and
				// +1 gives 0, so the whole URL string is used.
				String logoName=company_logo_url.substring(company_logo_url.lastIndexOf("/")+1);
				if (logoName.lastIndexOf(".")>=0) {
					logoName=logoName.substring(0, logoName.lastIndexOf("."));
				}
				String imgName="picture_company_logo_img_"+logoName.toLowerCase()+".png";
				ImageLoader.loadUrl(imgName, company_logo_url, (ImageView) view.findViewById(R.id.hearderTransportLogoIV), AppPaths.getInstance(c).getGraphicsDir());
			} else {
				view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
			}
			
			//transport_arrival_airport
			JSONObject new_fields_airport_arrival=tr_info.optJSONObject("transport_arrival_airport");
			// Each code view starts hidden and is shown only when its airport object has a
			// non-empty "iata". The block after the city names can hide both codes again.
			boolean has_airport_arrival_iata=false;
			TextView codeArrivalTitle=(TextView) view.findViewById(R.id.codeArrivalTitleTV);
			codeArrivalTitle.setVisibility(View.GONE);
			if (new_fields_airport_arrival!=null) {
			    String arr_iata=new_fields_airport_arrival.optString("iata");
			    if (!StringUtils.isEmpty(arr_iata)) {
			        has_airport_arrival_iata=true;
			        
			        codeArrivalTitle.setVisibility(View.VISIBLE);
			        codeArrivalTitle.setText(arr_iata);
			    }
			}
			
			//transport_departure_airport
			JSONObject new_fields_airport_departure=tr_info.optJSONObject("transport_departure_airport");
			boolean has_airport_departure_iata=false;
			TextView codeDepartureTitle=(TextView) view.findViewById(R.id.codeDepartureTitleTV);
			codeDepartureTitle.setVisibility(View.GONE);
			if (new_fields_airport_departure!=null) {
			    String dep_iata=new_fields_airport_departure.optString("iata");
			    if (!StringUtils.isEmpty(dep_iata)) {
			        has_airport_departure_iata=true;
			        
			        codeDepartureTitle.setVisibility(View.VISIBLE);
			        codeDepartureTitle.setText(dep_iata);
			    }
			}
			
			//transport_type
			String transport_type=tr_info.optString("transport_type");
			((ImageView) view.findViewById(R.id.travelHeaderIV)).setImageResource(GuideUtils.getTransportDrawable(transport_type));
			final TextView iconTransportMode=((TextView) view.findViewById(R.id.iconTransportMode));
			iconTransportMode.setText(GuideUtils.getTransportIconCode(transport_type));
			iconTransportMode.setTypeface(FontUtils.getIconFont(c));
			iconTransportMode.setBackgroundColor(AppUtils.getColor(c, R.color.darkGreyColor_pressed));
            
			String dep_city=tr_info.optString("departure_city");
			String arr_city=tr_info.optString("arrival_city");
			
			boolean has_dep_city=!StringUtils.isEmpty(dep_city);
			boolean has_arr_city=!StringUtils.isEmpty(arr_city);
			
			TextView cityNameFirstTV=(TextView) view.findViewById(R.id.departureTitleTV);
			TextView cityNameSecondTV=(TextView) view.findViewById(R.id.arrivalTitleTV);
			
            // Each city view gets its value, or an empty string when that side is missing, so no
            // text from the layout remains.
            if (has_dep_city && has_arr_city) {
                cityNameFirstTV.setText(dep_city);
                cityNameSecondTV.setText(arr_city);
            } else if (has_dep_city) {
                cityNameFirstTV.setText(dep_city);
                cityNameSecondTV.setText("");
            } else if (has_arr_city) {
                cityNameFirstTV.setText("");
                cityNameSecondTV.setText(arr_city);
            } else {
                cityNameFirstTV.setText("");
                cityNameSecondTV.setText("");
            }
            Typeface bold_font=FontUtils.getBoldFont(c);
            Typeface regular_font=FontUtils.getRegularFont(c);
			// Codes stay visible only when both sides have one. In that case cities are bold and
			// codes regular. Otherwise both codes are hidden even if one exists, and the fonts
			// swap.
			if (has_airport_arrival_iata && has_airport_departure_iata) {
			    cityNameFirstTV.setTypeface(bold_font);
			    cityNameSecondTV.setTypeface(bold_font);
			    
                codeArrivalTitle.setVisibility(View.VISIBLE);
                codeDepartureTitle.setVisibility(View.VISIBLE);
                
                codeArrivalTitle.setTypeface(regular_font);
                codeDepartureTitle.setTypeface(regular_font);
			} else {
			    cityNameFirstTV.setTypeface(regular_font);
                cityNameSecondTV.setTypeface(regular_font);
			    
			    codeArrivalTitle.setVisibility(View.GONE);
                codeDepartureTitle.setVisibility(View.GONE);
                
                codeArrivalTitle.setTypeface(bold_font);
                codeDepartureTitle.setTypeface(bold_font);
			}
			
			//transport_number
			String company=tr_info.optString("airline_company");
			boolean has_company=!StringUtils.isEmpty(company);

			String transport_number=tr_info.optString("transport_number");
			boolean has_transport_number=!StringUtils.isEmpty(transport_number);

			TextView transportNumberValueTV=(TextView) view.findViewById(R.id.transporNumberValueTV);
			
			// Both company and number present fills both views. Only one present hides the other
			// view. Neither hides the whole compNumberTL row. The else-if test is the same as
			// has_company or has_transport_number.
			if (has_company && has_transport_number) {
				transportNumberValueTV.setText(transport_number);
				((TextView) view.findViewById(R.id.companyValueTV)).setText(company);
			} else if (!StringUtils.isEmpty(company) || !StringUtils.isEmpty(transport_number)) {
				if (has_company) {
					transportNumberValueTV.setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.companyValueTV)).setText(company);
				} else if (has_transport_number) {
					view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
					transportNumberValueTV.setText(transport_number);
				}
			} else {
				view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
			}
			
			//departure_airport
			departureAirport=tr_info.optString("departure_airport");
			boolean has_departure_airport=!StringUtils.isEmpty(departureAirport);
			
			//departure_address
			String departureAddress=tr_info.optString("departure_address");
			// A non-empty departure_terminal counts as an address. The text later shown in the
			// terminal view is still departureAddress, not the terminal.
			boolean has_departure_address=!StringUtils.isEmpty(tr_info.optString("departure_terminal")) || !StringUtils.isEmpty(departureAddress);
			
			//departure
			String departureStr=tr_info.optString("departure");
			boolean has_departure = !StringUtils.isEmpty(departureStr);
			
			// Formats use the device's default locale: a long date and a short time.
			java.text.DateFormat df1 = java.text.SimpleDateFormat.getDateInstance(DateFormat.LONG);
			java.text.DateFormat df2 = java.text.SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			
			// Stays -1 when the departure string is empty or unparsable. The arrival day offset
			// later reads this value.
			long departureLong=-1l;
            boolean has_departure_time=false;
            
			try {
			    SimpleDateFormat sdfGuide=null;
				// Parsed in the default time zone. An empty string throws ParseException, so the
				// catch below logs it and the date and time views keep their inflated content.
				sdfGuide=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				departureLong=sdfGuide.parse(departureStr).getTime();
				
				((TextView) view.findViewById(R.id.dateDepartureTV)).setText(df1.format(departureLong));
				
				
				final TextView timeDepartureTv=((TextView) view.findViewById(R.id.timeDepartureTV));
				// The time is shown only when departure_has_time is true and the instant is after
				// the epoch. Otherwise the time view is hidden and has_departure_time stays false.
				if (tr_info.optBoolean("departure_has_time") && departureLong>0l) {
					has_departure_time=true;
					
					String time=df2.format(departureLong);
					timeDepartureTv.setText(time);
				} else {
					timeDepartureTv.setVisibility(View.GONE);
				}
			} catch (ParseException e) {
				AppUtils.logError(e, false);
			}
			
            departureLocation=new Location(LocationManager.NETWORK_PROVIDER);
            
            // If the departure airport object exists, its coordinates are used even when missing.
            // optDouble without a default then yields NaN. Without the object, the -500 fallbacks
            // apply. In both cases has_dep_location is decided by MapUtils.isValidLocation.
            double departure_lat=-500;
            double departure_lng=-500;
            if (new_fields_airport_departure!=null) {
                departure_lat=new_fields_airport_departure.optDouble("latitude");
                departure_lng=new_fields_airport_departure.optDouble("longitude");
            } else {
                departure_lat=tr_info.optDouble("departure_lat",-500);
                departure_lng=tr_info.optDouble("departure_lng",-500);
            }
            departureLocation.setLongitude(departure_lng);
            departureLocation.setLatitude(departure_lat);
            boolean has_dep_location=MapUtils.isValidLocation(departureLocation);
			
			// If there is an airport, address or time, the name row shows the airport and the
			// terminal row shows the address. The address is hidden when it matches the airport
			// ignoring case, for example "Erbil Airport" and "erbil airport". With none of the
			// three, the city fills the name row, or the whole block and its title are hidden.
			if (has_departure_airport || has_departure_address || has_departure_time) {
				if (has_departure_airport) {
					((TextView) view.findViewById(R.id.departureCityNameTV)).setText(departureAirport);
				} else {
					view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
				}

				if (has_departure_address && (!has_departure_airport || !departureAirport.equalsIgnoreCase(departureAddress))) {
					((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText(departureAddress);
				} else {
					view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
				}
			} else {
				if (!StringUtils.isEmpty(dep_city)) {
					((TextView) view.findViewById(R.id.departureCityNameTV)).setText(dep_city);
					view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
					view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
				}
			}
			
			//arrival
			String arrivalStr=tr_info.optString("arrival");
			boolean has_arrival=!StringUtils.isEmpty(arrivalStr);
			String arrivalTime="";
			String arrivalDayNumber="";
			long arrivalLong=-1l;
			boolean has_arrival_time=false;
			try {
				TextView arrivalDayNumberTV=((TextView) view.findViewById(R.id.timeArrivalDayNumberTV));
				final TextView timeArrivalTv=((TextView) view.findViewById(R.id.timeArrivalTV));
				timeArrivalTv.setText("");
				arrivalDayNumberTV.setText("");
				// A parse is attempted when there is an arrival string or the arrival_has_time
				// flag. A set flag with an empty string throws and lands in the silent catch,
				// leaving arrivalLong at -1.
				if (has_arrival || tr_info.optBoolean("arrival_has_time")) {
					SimpleDateFormat sdfGuide=null;
					sdfGuide=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					arrivalLong=sdfGuide.parse(arrivalStr).getTime();
				}
				if (tr_info.optBoolean("arrival_has_time") && arrivalLong>0l) {
					has_arrival_time=true;
					
					arrivalTime=df2.format(arrivalLong);
					timeArrivalTv.setText(arrivalTime);
					
					// The offset is the number of calendar days between departure and arrival. A
					// departure at 23:00 with arrival at 06:00 the next day gives 1, shown as
					// "(+1)". A negative value shows as "(-1)". A same-day arrival gives 0 and
					// leaves the view empty.
					int days_difference=(int)StringUtils.daysBetween(StringUtils.toDayNumber(departureLong), StringUtils.toDayNumber(arrivalLong));
					if (days_difference!=0) {
						arrivalDayNumber=days_difference>0?"(+"+days_difference+")":"("+days_difference+")";
						
						arrivalDayNumberTV.setText(arrivalDayNumber);
					}
				}
			} catch (ParseException e) {
				// an unparsable arrival date leaves the arrival time empty
			}
			
			String arrivalAirport=tr_info.optString("arrival_airport");
			boolean has_arrival_airport=!StringUtils.isEmpty(arrivalAirport);
			
			String arrivalAddress=tr_info.optString("arrival_address");
			boolean has_arrival_address=!StringUtils.isEmpty(tr_info.optString("arrival_terminal")) || !StringUtils.isEmpty(arrivalAddress);
			
			// Mirrors the departure block, with the same airport-versus-address duplicate check
			// and the same city fallback.
			if (has_arrival_airport || has_arrival_address || has_arrival_time) {
				if (has_arrival_airport) {
					((TextView) view.findViewById(R.id.arrivalCityNameTV)).setText(arrivalAirport);
				} else {
					view.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
				}

				if (has_arrival_address && (!has_arrival_airport || !arrivalAirport.equalsIgnoreCase(arrivalAddress))) {
					((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalAddress);
				} else {
					view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
				}
			} else {
				if (!StringUtils.isEmpty(arr_city)) {
					((TextView) view.findViewById(R.id.arrivalCityNameTV)).setText(arr_city);
					view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
					view.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
				}
			}
			
			//reservation
			View classLayout=view.findViewById(R.id.classLL);
			View seatLayout=view.findViewById(R.id.seatLL);
			classLayout.setVisibility(View.GONE);
			seatLayout.setVisibility(View.GONE);
			// Declared final and assigned on every branch so the tag task's callback below can
			// read them.
			final boolean has_class;
			final boolean has_seat;
			// Seat and class rows start hidden and are shown only for non-empty values inside a
			// non-empty user_infos object.
			if (tr_info.has("user_infos")) {
				JSONObject user_infos=tr_info.optJSONObject("user_infos");
				if (user_infos!=null && user_infos.length()>0) {
					String transport_class=user_infos.optString("transport_class");
					String seat_number=user_infos.optString("seat_number");
					
					has_class=!StringUtils.isEmpty(transport_class);
					has_seat=!StringUtils.isEmpty(seat_number);
					
					if (has_seat) {
					    seatLayout.setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.seatRefTV)).setText(seat_number);
					}
					if (has_class) {
					    classLayout.setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.classRefTV)).setText(transport_class);
					}
				} else {
					has_class=false;
					has_seat=false;
				}
			} else {
				has_class=false;
				has_seat=false;
			}
			
			//transport_duration
			View transport_duration_LL=view.findViewById(R.id.flightDurationLL);
			transport_duration_LL.setVisibility(View.GONE);
			// A missing, zero or negative duration keeps the row hidden. The value is multiplied
			// by 1000 before AppUtils.formatDuration, so 5400 is passed as 5400000.
			long transport_duration=tr_info.optLong("transport_duration");
			final boolean has_transport_duration;
			if (transport_duration>0) {
				has_transport_duration=true;
				((TextView) view.findViewById(R.id.flightDurationRefTV)).setText(AppUtils.formatDuration(transport_duration*1000));
				transport_duration_LL.setVisibility(View.VISIBLE);
			} else {
				has_transport_duration=false;
			}
			
			//comments
			String comment=tr_info.optString("comments");
			String reservationRef=tr_info.optString("reservation_reference");
			// A non-empty reservation_reference inside user_infos replaces the top-level one.
			if (tr_info.has("user_infos")) {
				JSONObject user_infos=tr_info.optJSONObject("user_infos");
				if (user_infos!=null && user_infos.length()>0) {
					String reservationInfo_reservation=user_infos.optString("reservation_reference");
					if (!StringUtils.isEmpty(reservationInfo_reservation)) {
						reservationRef=reservationInfo_reservation;
					}
				}
			}
			final boolean has_reservationRef=!StringUtils.isEmpty(reservationRef);
			if (has_reservationRef) {
				((TextView) view.findViewById(R.id.reservationRefTV)).setText(reservationRef);
			} else {
				view.findViewById(R.id.reservationLL).setVisibility(View.GONE);
			}
			
			//transport_craft
			String transport_craft=tr_info.optString("transport_craft");
			final boolean has_transport_craft=!StringUtils.isEmpty(transport_craft);
			if (has_transport_craft) {
				((TextView) view.findViewById(R.id.transportCraftRefTV)).setText(transport_craft);
			} else {
				view.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
			}
			
			{
				// Tag formatting needs getDbHelper, so it runs in doInBackground2. The final
				// visibility of the additional-info section depends on its result, which is why
				// that decision lives in onPostExecute rather than in the main flow.
				BackgroundTask task=new BackgroundTask() {
					@Override
					protected Object doInBackground2() {
						return fetchTags();
					}
					
					@Override
					protected void onPostExecute(Object res) {
						String tags = (String) res;
						
						super.onPostExecute(tags);
						
						// The callback can arrive after the dialog's activity has started
						// finishing, so views are touched only when it has not.
						if (!isActivityFinishing()) {
							final boolean has_tags = !StringUtils.isEmpty(tags);
							final boolean has_comment = !StringUtils.isEmpty(comment);
							// Both present gives the comment, a newline, then the tags. Only tags
							// gives the tags unchanged. Only a comment gives the comment. Neither
							// gives "", and the comments view is hidden.
							if (has_tags && has_comment) {
								tags = comment + "\n" + tags;
							} else if (!has_tags) {
								tags = has_comment ? comment : "";
							}
							
							if (!StringUtils.isEmpty(tags)) {
								((TextView) view.findViewById(R.id.commentsTV)).setText(tags);
							} else {
								view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
							}
							
							// The separator follows the comment alone, not the tags.
							view.findViewById(R.id.additionalInfoSeparator).setVisibility(has_comment?View.VISIBLE:View.GONE);
							
							// additionalInfoLL is hidden only when all seven items are absent:
							// reservation, comment, tags, duration, craft, class and seat.
							if (!has_reservationRef && !has_comment && !has_tags && !has_transport_duration && !has_transport_craft && !has_class && !has_seat) {
								view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
							}
						}
					}

					// Any exception from reading or formatting the tags is logged and returns
					// null, which the callback treats as no tags.
					private String fetchTags() {
						String tmp = null;

						try {
							JSONArray tagsArray = tr_info.optJSONArray("tags");
							tmp = TagFormatter.formatTags(getDbHelper(), tagsArray);
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}

						return tmp;
					}
				};

				task.execute();
			}
			
			WaitingButton waitingDeleteBtn = (WaitingButton)view.findViewById(R.id.waitingDeleteBtn);
			waitingDeleteBtn.setVisibility(View.GONE);
			
			// Edit and delete controls appear only when hk_and_creator_id equals the rating field
			// of the stored user account. The delete button otherwise stays hidden, as set just
			// above and in initViews.
			if (tr_info.has("hk_and_creator_id")) {
				int hkCreatorId = tr_info.optInt("hk_and_creator_id");
				
				if (hkCreatorId == AppPreferences.getInstance(c).getUserAccount(c).rating) {
					editButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					waitingDeleteBtn.setVisibility(View.VISIBLE);
					
					editButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Passes the transport type and the whole JSON object as a string to
							// the edit dialog, shown in this fragment's child manager.
							ActionDialogFragment.showEditDialog(getChildFragmentManager(), 1, transport_type, tr_info.toString());
						}
					});
					
					waitingDeleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {
						
						@Override
						public Object runTask() {
							// Calls the delete API with voyage_id and the transport id, then
							// resyncs the voyage only when the call returns non-null. Exceptions
							// are logged with the true flag. runTask always returns null.
							try {
								int voyage_id = tr_info.optInt("voyage_id");
								
								if (TransportApi.deleteTransport(c, voyage_id, tr_info.optInt("id")) != null) {
									VoyageImporter.syncVoyage(voyage_id, (BaseMtripActivity) getActivity());
								}
							} catch (Exception e) {
								AppUtils.logError(e, true);
							}
							
							return null;
						}
						
						@Override
						public boolean onTaskFinished(Object res) {
							// Returning false without touching views when the activity is
							// finishing.
							if (isActivityFinishing()) {
								return false;
							}
							
							// Runs with a null result each time, then disables delete, notifies a
							// listener, and dismisses the dialog.
							deleteButton.setEnabled(false);
							
							// A parent fragment implementing the listener takes precedence over
							// the activity. When neither implements it, only dismiss runs.
							if (getParentFragment() instanceof TransportFormFragment.Listener) {
								TransportFormFragment.Listener listener = (TransportFormFragment.Listener)getParentFragment();
								String info = tr_info.optString("transport_type");
								
								listener.onTripDeleted();
							} else if (getActivity() instanceof TransportFormFragment.Listener) {
								TransportFormFragment.Listener listener = (TransportFormFragment.Listener)getActivity();
								String info = tr_info.optString("transport_type");
								
								listener.onTripDeleted();
							}
							
							dismiss();
							
							return false;
						}
						
						@Override
						public boolean isRetryable() {
							return true;
						}
						
						@Override
						public void onTaskStarted() {
							// Delete stays disabled from task start. onTaskFinished disables it
							// again before dismissing.
							deleteButton.setEnabled(false);
						}
					});
				}
			}
			
			final View uberRB = view.findViewById(R.id.uberRB);
			uberRB.setVisibility(View.GONE);
			// Ride and route controls need either a valid departure location or a departure
			// airport name. With neither, directionLL is hidden and the route button gets no
			// listener.
			if (has_dep_location || !StringUtils.isEmpty(departureAirport)) {
				final String uber_api_key=getString(R.string.uber_api_key);
				
				// The ride lookup runs only when the uber_api_key string resource is non-empty.
				if (!StringUtils.isEmpty(uber_api_key)) {
				    BackgroundTask uberTask=new BackgroundTask() {
				        @Override
				        protected Boolean doInBackground2() {
				            return queryUber();
				        }
				        
				        
				        @Override
				        protected void onPostExecute(Object res) {
				            Boolean hasUber = (Boolean) res;
				            super.onPostExecute(hasUber);
				            
				            // A null result leaves uberRB hidden, as does FALSE. queryUber returns
				            // FALSE on any exception.
				            if (hasUber!=null && !isActivityFinishing()) {
				                if (hasUber) {
				                    uberRB.setVisibility(View.VISIBLE);
				                
				                    uberRB.setOnClickListener(new View.OnClickListener() {
				                        @Override
				                        public void onClick(View view) {
				                            // The address is street1, or the normalized airport
				                            // name when street1 is empty, followed by ", city"
				                            // when a city exists. For example, empty street1, name
				                            // "Erbil Airport" and city "Erbil" give the normalized
				                            // name plus ", Erbil". Without the airport object,
				                            // both the address and the name passed are "".
				                            String address = "";
				                            if (!StringUtils.isEmpty(uber_api_key)) {
				                                if (new_fields_airport_departure != null) {
				                                    address = new_fields_airport_departure.optString("street1");
				                                    if (StringUtils.isEmpty(address)) {
				                                        address = StringUtils.normalize(new_fields_airport_departure.optString("name"));
				                                    }
				                                    String city = new_fields_airport_departure.optString("city");
				                                    if (!StringUtils.isEmpty(city)) {
				                                        address = address + ", " + city;
				                                    }
				                                }
				                                RideLauncher.requestRide(departureLocation, address, uber_api_key, new_fields_airport_departure != null ? new_fields_airport_departure.optString("name") : "", getActivity().getApplicationContext());
				                            }
				                        }
				                    });
				                }
				            }
				        }



                        private Boolean queryUber() {
                            try {
                                Boolean hasUber = VoyageQueries.hasUber(getDbHelper());
                                return hasUber;
                            } catch (Exception e) {}

                            return Boolean.FALSE;
                        }

				    };
				    uberTask.execute();
				}
				
				// Requests a location for this button id. The result comes back through
				// onLocationReceived, or after a permission grant via onRequestPermissionsResult.
				view.findViewById(R.id.mapRouteBtn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setLocationServiceEnabled(R.id.mapRouteBtn, true);
					}
				});
			} else {
				view.findViewById(R.id.directionLL).setVisibility(View.GONE);
			}
			
			// Weather uses the arrival airport's coordinates when that object exists, else
			// arrival_lat/arrival_lng. The fragment is added when the coordinates are valid or an
			// arrival city exists. Missing coordinates come back as NaN from optDouble. Any
			// exception here is logged without stopping the rest of the setup.
			Fragment weatherFragment=null;
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			try {
			    if (new_fields_airport_arrival!=null) {
			        double latitude=new_fields_airport_arrival.optDouble("latitude");
                    double longitude=new_fields_airport_arrival.optDouble("longitude");
                    if (MapUtils.isValidCoordinate(latitude, longitude) || !StringUtils.isEmpty(arr_city)) {
                        weatherFragment=TransportWeatherFragment.newInstance(arr_city, latitude, longitude);
                        
                        transaction.add(R.id.fragment_container_weather, weatherFragment);
                        transaction.commit();
                    }
			    } else {
			        double latitude=tr_info.optDouble("arrival_lat");
			        double longitude=tr_info.optDouble("arrival_lng");
			        
	                if (MapUtils.isValidCoordinate(latitude, longitude) || !StringUtils.isEmpty(arr_city)) {
	                    weatherFragment=TransportWeatherFragment.newInstance(arr_city, latitude, longitude);
	                    
	                    transaction.add(R.id.fragment_container_weather, weatherFragment);
	                    transaction.commit();
	                }
			    }
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			
			// The share button is hidden for every transport.
			view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
			
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
	
	@Override
    public final boolean isLocationEnabled() {
	    return true;
	}
	
	@Override
	public final void onLocationReceived(int requestId, int viewId, Location location) {
		// Only the route button's request is handled, and a null location is ignored.
		switch (viewId) {
			case R.id.mapRouteBtn:
				if (location == null) break;
				double startLatitude = location.getLatitude();
				double startLongitude = location.getLongitude();
				
				// The destination is the departure coordinates when departureLocation is valid,
				// else the departure airport name as text. Commas in the numbers become dots so a
				// locale decimal comma cannot split a coordinate. For example, start 36.19,44.01
				// and departure 36.24,43.96 give saddr=36.19,44.01 and daddr=36.24,43.96.
				ActivityLauncher.openUrlInBrowser(MapUtils.isValidLocation(departureLocation)?String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(startLatitude).replace(',', '.'), String.valueOf(startLongitude).replace(',', '.'), String.valueOf(departureLocation.getLatitude()).replace(',', '.'), String.valueOf(departureLocation.getLongitude()).replace(',', '.')):String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s", String.valueOf(startLatitude).replace(',', '.'), String.valueOf(startLongitude).replace(',', '.'), departureAirport), (BaseMtripActivity) getActivity());
			break;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
        // For request code 51, an empty or denied result does nothing and a grant repeats the
        // route location request. Code 12 has no action.
        switch (requestCode) {
            case 51:
                if (grantResults == null || grantResults.length<=0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                
                setLocationServiceEnabled(R.id.mapRouteBtn, true);
            break;
            case 12:
                
            break;
        }
    }
	
    @Override
    protected final void initViews(final View view) {
        super.initViews(view);

        // Starts hidden. onViewCreated shows it only for the matching creator id.
        view.findViewById(R.id.waitingDeleteBtn).setVisibility(View.GONE);
    }
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the fields read by the ride and route callbacks once the fragment is destroyed.
        departureLocation=null;
        departureAirport=null;
    }
}
