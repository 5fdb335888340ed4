/*
 * Holds what one outgoing HTTP call needs: the target URL, query and header parameters, an
 * optional body string, the request kind, the body encoding, and a flag that picks the longer of
 * two client timeouts. The four constructors chain down to the full one. When a caller names
 * neither the content type nor the timeout flag, the request uses JSON and the normal timeout.
 * JourneyProvider, for example, builds one per call with a null body and HTTP_GET, then hands it
 * to WebserviceHandler.execute.
 */
package com.welsanix.sky.grabsdk;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestGeneric {

    /*
    * Available request types
    * */
    public enum RequestType{
        HTTP_GET,
        HTTP_POST,
        HTTP_GET_CONCUR,
        HTTP_POST_CONCUR
    }

    /*
   * Available content types
   * */
    public enum ContentType {
        FORM,
        JSON,
        OCTET
    }

    /* Members */
    private String _url = null;
    private Map<String, String> _queryParams = null;
    /**
     * No constructor sets header parameters, so this stays null until setHeaderParams is called.
     */
    private Map<String, String> _headerParams = null;

    private String _content = null;
    private ContentType _contentType;
    private RequestType _requestType;
    private Boolean useLONGTimeout = false; //it is true if a particular api needs more time interval to execute

    public HttpRequestGeneric(String url, Map<String, String> queryParams, String content, RequestType requestType
    , ContentType contentType,Boolean isLONGtimeout) {
        _url = url;
        _queryParams = queryParams;
        _content = content;
        _requestType = requestType;
        setContentType(contentType);
        // The flag is a boxed Boolean and getTimeout unboxes it, so callers must pass true or
        // false, never null.
        this.useLONGTimeout=isLONGtimeout;
    }

    public HttpRequestGeneric(String url, Map<String, String> queryParams, String content, RequestType requestType
            , ContentType contentType) {
        // Same as the full constructor with the long-timeout flag fixed to false.
        this(url,queryParams,content,requestType,contentType,false);
    }

    public HttpRequestGeneric(String url, Map<String, String> queryParams, String content, RequestType requestType, Boolean isLONGtimeout){
        // Same as the full constructor with the content type fixed to JSON.
        this(url,queryParams,content,requestType,ContentType.JSON,isLONGtimeout);
    }

    public HttpRequestGeneric(String url, Map<String, String> queryParams, String content, RequestType requestType)
    {
        this(url,queryParams,content,requestType, ContentType.JSON);
    }

    /**
     * getters and setters
     * */
    public String getUrl() {
        return _url;
    }

    public void set_Url(String reference) { this._url = reference; }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public RequestType getRequestType() {
        return _requestType;
    }

    public void setRequestType(RequestType requestType) {
        this._requestType = requestType;
    }

    /**
     * The timeout is looked up in CursusData each time this is called and is not cached in the
     * request. Only the flag, which has no setter after construction, chooses between the two
     * values.
     */
    public int getTimeout(){
        if (useLONGTimeout)
            return CursusData.retrieveClientLONGTimeout();
        else
            return CursusData.retrieveClientTimeout();
    }

    public Map<String, String> getHeaderParams() {
        return _headerParams;
    }

    /**
     * Accepts only a HashMap, though the getter hands it back as the wider Map type.
     */
    public void setHeaderParams(HashMap<String, String> _headerParams) {
        this._headerParams = _headerParams;
    }

    public Map<String, String> getQueryParams() {
        return _queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        _queryParams = queryParams;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public void setContentType(ContentType _contentType) {
        this._contentType = _contentType;
    }
}
