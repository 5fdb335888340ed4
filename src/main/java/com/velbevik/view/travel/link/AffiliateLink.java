/*
 * Plain holder for an affiliate link's ids, title and URL.
 */
package com.velbevik.view.travel.link;

public final class AffiliateLink {

    public String affiliateId;

    public String affiliateSubId;

    public String title;
    public String url;
}
