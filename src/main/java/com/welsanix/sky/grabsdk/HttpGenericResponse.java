/*
 * Carries a web-service call's outcome in three public, mutable fields with no logic, so the code
 * that fills it decides which ones are set.
 */
package com.welsanix.sky.grabsdk;

/**
 * Result of a web-service call. Error is null on success; ResponseString holds the raw body and
 * ResponseObject the body parsed into the requested type (null when the body could not be parsed).
 */
public class HttpGenericResponse<T> {
    public Exception Error;
    public T ResponseObject;
    public String ResponseString;
}
