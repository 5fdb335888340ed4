/*
 * Holds the guest details through plain getters and setters. Its fields stay null, and the
 * notification flag false, until they are set.
 */
package com.welsanix.sky.grabsdk;

/**
 * The guest's contact details carried in the cart to the guest order request.
 */
public class GrabGuestUserDetails {
    private String firstName;
    private String lastName;
    private String mobileNumber;
    private String mobileCountry;
    private boolean enableTextNotifications;

    public String getFirstName() { return firstName; }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getMobileNumber() { return mobileNumber; }

    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }

    public String getMobileCountry() { return mobileCountry; }

    public void setMobileCountry(String mobileCountry) { this.mobileCountry = mobileCountry; }

    /**
     * The getter is named with "get" rather than "is", even though it returns a boolean.
     */
    public boolean getEnableTextNotifications() { return enableTextNotifications; }

    public void setEnableTextNotifications(boolean enableTextNotifications) { this.enableTextNotifications = enableTextNotifications; }
}
