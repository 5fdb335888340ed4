/*
 * Holds the profile of the signed-in user in one mutable object: the name, email, phone, Facebook
 * ID and image, the notification switches, the referral code, the employee flag and an access
 * token with its secret. Callers fill it through the setters in any order, and any field that is
 * never set stays null or false. Its only derived value is the Facebook check, which is worked out
 * from the stored ID each time it is asked for.
 */
package com.welsanix.sky.grabsdk.login;

public class CursusUserDataObject
{
    private String email;
    private String faceBookID;
    private String firstName;
    private String lastName;
    /**
     * Starts false and changes only through setIslogedIn. Nothing in this class sets it from the
     * token or the Facebook ID.
     */
    private boolean islogedIn = false;
    private String encodedFaceBookImage;
    private String phoneCountry;
    private String phone;
    /**
     * The two notification switches default to false until their setters are called.
     */
    private boolean enablePushNotifications;
    private boolean enableTextNotifications;
    private String referralCode;
    /**
     * The token and its secret are stored as given, and nothing here checks that they arrive
     * together.
     */
    private String accessToken;
    private String tokenSecret;
    private boolean isEmployee;

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getFaceBookID()
    {
        return faceBookID;
    }

    public void setFaceBookID(String faceBookID)
    {
        this.faceBookID = faceBookID;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    /**
     * Reads the stored flag only. It is independent of isLoggedInAsFacebook, so the flag can be
     * false while a Facebook ID is present, or true when none is.
     */
    public boolean islogedIn()
    {
        return islogedIn;
    }

    public void setIslogedIn(boolean islogedIn)
    {
        this.islogedIn = islogedIn;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getEncodedFaceBookImage()
    {
        return encodedFaceBookImage;
    }

    public void setEncodedFaceBookImage(String encodedFaceBookImage)
    {
        this.encodedFaceBookImage = encodedFaceBookImage;
    }

    public String getPhoneCountry()
    {
        return phoneCountry;
    }

    public void setPhoneCountry(String phoneCountry)
    {
        this.phoneCountry = phoneCountry;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isEnablePushNotifications() {
        return enablePushNotifications;
    }

    public void setEnablePushNotifications(boolean enablePushNotifications) {
        this.enablePushNotifications = enablePushNotifications;
    }

    public boolean isEnableTextNotifications() {
        return enableTextNotifications;
    }

    public void setEnableTextNotifications(boolean enableTextNotifications) {
        this.enableTextNotifications = enableTextNotifications;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * The null test comes first so that equalsIgnoreCase is never called on null. The empty string
     * and "-" both count as no ID. For example, null, "" and "-" give false, while "10234" gives
     * true.
     */
    public boolean isLoggedInAsFacebook(){
        if (this.getFaceBookID() != null && !this.getFaceBookID().equalsIgnoreCase("") && !this.getFaceBookID().equalsIgnoreCase("-"))
        {
            return true;
        }
        return false;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public boolean isEmployee() {
        return isEmployee;
    }

    public void setIsEmployee(boolean isEmployee) {
        this.isEmployee = isEmployee;
    }
}
