/*
 * Carries a request's outcome; setStatus keeps the three status fields equal, and the checks sort
 * status into success (2xx), offline or error.
 */
package com.velbevik.handler.http;

/**
 * Result of one request: the status the server gave, or {@link #OFFLINE} when no answer came, the
 * body when it was read, and the local file for downloads. HttpClient fills code, statusCode and
 * status with the same value; callers may change one of them afterwards, and the checks below read
 * status.
 */
public class HttpResponse<T> {

    /**
     * Status given when there is no network or the server could not be reached.
     */
    public static final int OFFLINE = 505;

    /**
     * Left null by HttpClient when readBody was false or the request failed.
     */
    public T body;

    public int code;

    public int statusCode;

    public int status;

    public String filePath;

    /**
     * Leaves status at 0, so a response built this way reports isError() true until a status is
     * set.
     */
    public HttpResponse() {
    }

    HttpResponse(int status, T body) {
        setStatus(status);
        this.body = body;
    }

    final void setStatus(int status) {
        this.code = status;
        this.statusCode = status;
        this.status = status;
    }

    public final boolean isSuccessful() {
        // The range is 200 to 299, so 204 passes and 300 fails.
        return status >= 200 && status < 300;
    }

    public final boolean isSuccess() {
        return isSuccessful();
    }

    /**
     * A successful answer that has a body to parse.
     */
    public final boolean isValid() {
        return isSuccessful() && body != null;
    }

    public final boolean isOffline() {
        return status == OFFLINE;
    }

    /**
     * True when no answer came from the server.
     */
    public final boolean isError() {
        return isOffline() || status <= 0;
    }
}
