/*
 * Builds the display state of one transport segment from its JSON: flight number, departure times,
 * terminal, layover and tracking flags, and a delay flag computed by comparing the estimated and
 * scheduled departure with the caller's date format.
 */
package com.velbevik.model.travel;

import android.content.Context;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FlightSegment {
    /**
     * Set from the position argument, not from the JSON.
     */
    public int segmentId;
    public String companyLogo;
    public String departureAirport;
    public String flightNumber;
    public String estimatedDeparture;
    public String guideName;
    public String terminal;
    public boolean isTracked;
    public boolean fromLayover;
    public boolean toLayover;
    public boolean isCancelled;
    public boolean isDelayed;
    public String departure;
    public String transportType;
    public String departureTimeZone;

    public FlightSegment(int position, JSONObject j, SimpleDateFormat mysql, Context c) {
        this.segmentId = position;
        // A null object leaves every field except segmentId at its default.
        if (j == null) {
            return;
        }
        this.fromLayover = j.optBoolean("from_layover");
        this.companyLogo = j.optString("company_logo_small");
        this.departureAirport = j.optString("departure_airport");
        JSONObject jAirport = j.optJSONObject("transport_departure_airport");
        // Empty string when the airport object or its time zone key is missing.
        this.departureTimeZone = jAirport != null && jAirport.has("time_zone_region_name") ? jAirport.optString("time_zone_region_name") : "";
        String airlineCode = j.optString("airline_code");
        String flightNumber = j.optString("flight_number");
        // Example: airline_code "AB" and flight_number "123" give "AB 123"; if either is blank,
        // transport_number is used as is.
        if (!StringUtils.isBlank(airlineCode) && !StringUtils.isBlank(flightNumber)) {
            this.flightNumber = airlineCode + " " + flightNumber;
        } else {
            this.flightNumber = j.optString("transport_number");
        }
        this.isTracked = j.optBoolean("is_tracked");
        this.isCancelled = j.optBoolean("cancelled");

        this.estimatedDeparture = j.optString("estimated_departure");
        this.departure = j.optString("departure");
        this.guideName = j.optString("guide_name");
        this.toLayover = j.optBoolean("to_layover");
        this.transportType = j.optString("transport_type");
        // Times are compared only when both are present and differ as text. isDelayed is set when
        // the estimated time is later than the scheduled time, and a parse failure counts as not
        // delayed.
        if (!StringUtils.isBlank(this.estimatedDeparture) && !StringUtils.isBlank(this.departure) && !this.estimatedDeparture.equalsIgnoreCase(this.departure)) {
            try {
                Date scheduled = mysql.parse(this.departure);
                Date estimated = mysql.parse(this.estimatedDeparture);
                this.isDelayed = estimated.getTime() > scheduled.getTime();
            } catch (Exception e) {
                this.isDelayed = false;
                AppUtils.logException(e, false);
            }
        }
        // The terminal is the value getTerminalPrefix returns for transportType, joined directly
        // to the short code with no separator, so transportType must already be assigned above; a
        // blank code leaves terminal null.
        final String terminalShort = j.optString("departure_terminal");
        if (!StringUtils.isBlank(terminalShort)) {
            this.terminal = GuideUtils.getTerminalPrefix(transportType, c) + terminalShort;
        }
    }

}
