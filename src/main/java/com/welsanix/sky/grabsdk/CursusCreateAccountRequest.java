/*
 * Public fields that Gson writes under their own names, so renaming one changes the JSON key; the
 * same body serves account creation and update.
 */
package com.welsanix.sky.grabsdk;

/**
 * Body of Cursus_CustomerCreateCursusAccount_POST and Cursus_CustomerUpdateCursusAccount_POST
 * (sent as JSON by Gson).
 */
public class CursusCreateAccountRequest {
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String mobilePhone;
    public String mobilePhoneCountry;
}
