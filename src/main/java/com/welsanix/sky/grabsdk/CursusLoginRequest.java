/*
 * Two public fields that Gson serializes under their own names as the login body.
 */
package com.welsanix.sky.grabsdk;

/**
 * Body of Cursus_CustomerLoginCursusAccount_POST (sent as JSON by Gson).
 */
public class CursusLoginRequest {
    public String email;
    public String password;
}
