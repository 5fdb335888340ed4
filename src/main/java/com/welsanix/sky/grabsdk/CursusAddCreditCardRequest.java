/*
 * Holds the fields for a new card and has setters only; Gson serializes the private fields under
 * their own names, so renaming a field changes the JSON key the service receives.
 */
package com.welsanix.sky.grabsdk;

/**
 * Body of Cursus_SaveNewCreditCard_POST (sent as JSON by Gson).
 */
public class CursusAddCreditCardRequest {
    private String email;
    private String cardDescription;
    private String zipcode;
    private String cardNumber;
    private String expiration;
    private String cvv;
    /**
     * No getters exist; the values are read only through serialization.
     */
    private String cardholderName;

    public void setEmail(String email) { this.email = email; }

    public void setCardDescription(String cardDescription) { this.cardDescription = cardDescription; }

    public void setZipcode(String zipcode) { this.zipcode = zipcode; }

    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }

    public void setExpiration(String expiration) { this.expiration = expiration; }

    public void setCvv(String cvv) { this.cvv = cvv; }

    public void setCardholderName(String cardholderName) { this.cardholderName = cardholderName; }
}
