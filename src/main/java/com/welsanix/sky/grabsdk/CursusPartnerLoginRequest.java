/*
 * Holds the partner single sign-on fields and has setters only. Gson serializes the private fields
 * under their own names, so renaming a field changes the JSON key, and the tokens are carried as
 * given.
 */
package com.welsanix.sky.grabsdk;

/**
 * Body of the partner single sign-on login: the partner user's details and tokens (sent as JSON
 * by Gson).
 */
public class CursusPartnerLoginRequest {
    private String firstName;
    private String lastName;
    private String email;
    private String mobilePhone;
    private String mobilePhoneCountry;
    private String cartToken;
    /**
     * Nothing in the class reads these fields back; they leave only through serialization.
     */
    private String userToken;

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setEmail(String email) { this.email = email; }

    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }

    public void setMobilePhoneCountry(String mobilePhoneCountry) { this.mobilePhoneCountry = mobilePhoneCountry; }

    public void setCartToken(String cartToken) { this.cartToken = cartToken; }

    public void setUserToken(String userToken) { this.userToken = userToken; }
}
