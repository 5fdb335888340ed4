/*
 * A plain bean for one airport in the selector, filled through its setters and read through its
 * getters. Its fields keep their Java defaults (null, 0, false) until they are set.
 */
package com.welsanix.sky.grabsdk;

/**
 * An airport in the airport selector.
 */
public class CursusAirport {
    private String airportIdentification;
    /**
     * An int that stays 0 until it is set.
     */
    private int airportVersion;
    /**
     * The coordinates are kept as text, not numbers, so a caller that wants numbers must parse
     * them.
     */
    private String airportLatitude;
    private String airportLongitude;
    private String airportName;
    private String city;
    /**
     * false until it is set; the getter follows the boolean "is" naming.
     */
    private boolean grabMenuEnabled;

    public String getAirportIdentification() { return airportIdentification; }

    public void setAirportIdentification(String airportIdentification) { this.airportIdentification = airportIdentification; }

    public int getAirportVersion() { return airportVersion; }

    public void setAirportVersion(int airportVersion) { this.airportVersion = airportVersion; }

    public String getAirportLatitude() { return airportLatitude; }

    public void setAirportLatitude(String airportLatitude) { this.airportLatitude = airportLatitude; }

    public String getAirportLongitude() { return airportLongitude; }

    public void setAirportLongitude(String airportLongitude) { this.airportLongitude = airportLongitude; }

    public String getAirportName() { return airportName; }

    public void setAirportName(String airportName) { this.airportName = airportName; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public boolean isGrabMenuEnabled() { return grabMenuEnabled; }

    public void setGrabMenuEnabled(boolean grabMenuEnabled) { this.grabMenuEnabled = grabMenuEnabled; }
}
