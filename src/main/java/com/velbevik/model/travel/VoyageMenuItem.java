/*
 * Represents one voyage menu entry built from server JSON or restored from a Parcel, and
 * classifies it by its URL. The type checks compare the URL by case-insensitive equality, or by
 * case-sensitive prefix or suffix. isAvailable decides whether the app can open the entry by
 * checking for web URLs and the deep-link set stored in AppPreferences. Voyage uses these checks
 * to filter its menu.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoyageMenuItem implements Parcelable{
    /**
     * Keyed by the lang argument passed to localize.
     */
    private JSONObject translations;
    public JSONArray document;
    public String url;
    public String name;
    public String symbol;

    /**
     * Stays true only for items made without JSON; the JSON constructor overwrites it with
     * isFunctionality, which reads false when absent.
     */
    public boolean functionality = true;
    public int sortOrder;
    public String documentUrl;
    public String documentKey;

    public VoyageMenuItem() {
        // Marker value for the overview entry that Voyage adds ahead of the JSON items.
        sortOrder = -121;
    }

    public VoyageMenuItem(JSONObject jItem) {
        // A null or empty object leaves url null along with the other fields.
        if (jItem == null || jItem.length() <= 0) return;
        this.document = jItem.optJSONArray("document");
        this.functionality = jItem.optBoolean("isFunctionality");
        this.name = jItem.optString("name");
        this.symbol = jItem.optString("symbol");
        this.translations = jItem.optJSONObject("translations");
        this.url = jItem.optString("url");
        // An item with no URL but a document url is turned into the document deep link. Example:
        // document id 42 gives documentKey "doc_42".
        if (StringUtils.isBlank(url) && jItem.has("document") && jItem.optJSONObject("document").has("url")) {
            this.url = "mtrip://and_doc";
            this.documentUrl = jItem.optJSONObject("document").optString("url");
            this.documentKey = "doc_" + jItem.optJSONObject("document").optInt("id");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other.
     */
    public VoyageMenuItem(Parcel source) {
        this.name = source.readString();
        this.symbol = source.readString();
        this.url = source.readString();
        try {
            String jDocument = source.readString();
            // An empty string stands for a null document, as written in writeToParcel; malformed
            // JSON is logged and leaves the field null.
            if (!StringUtils.isBlank(jDocument)) {
                document = new JSONArray(jDocument);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        try {
            String jTranslations = source.readString();
            if (!StringUtils.isBlank(jTranslations)) {
                translations = new JSONObject(jTranslations);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        this.functionality = source.readInt() == 1;
        this.sortOrder = source.readInt();
        this.documentUrl = source.readString();
        this.documentKey = source.readString();
    }

    public static final Parcelable.Creator<VoyageMenuItem> CREATOR = new Parcelable.Creator<VoyageMenuItem>() {
        @Override
        public VoyageMenuItem createFromParcel(Parcel in) {
            return new VoyageMenuItem(in);
        }

        @Override
        public VoyageMenuItem[] newArray(int size) {
            return new VoyageMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(symbol);
        dest.writeString(url);
        // Null JSON values are written as empty strings so the reader always finds a string at
        // this position.
        dest.writeString(document != null ? document.toString() : "");
        dest.writeString(translations != null ? translations.toString() : "");
        dest.writeInt(functionality ? 1 : 0);
        dest.writeInt(sortOrder);
        dest.writeString(documentUrl);
        dest.writeString(documentKey);
    }

    public final boolean isContact() {
        return "mtrip://contact".equalsIgnoreCase(url);
    }

    /**
     * Returns the translation for lang when present and non-blank, otherwise the untranslated
     * name.
     */
    public final String localize(String lang) {
        String localized = null;
        if (translations != null && translations.has(lang)) {
            localized = translations.optString(lang);
        }
        return !StringUtils.isBlank(localized) ? localized : this.name;
    }

    public final boolean isTourLeader() {
        return "mtrip://tour_leader".equalsIgnoreCase(url);
    }

    public final boolean isSchipholSso() {
        return url.startsWith("mtrip://schiphol_sso");
    }

    public final boolean isAddVoyageItems() {
        return "mtrip://add_voyage_items".equalsIgnoreCase(url);
    }

    public final boolean isJournal() {
        return "mtrip://journal".equalsIgnoreCase(url);
    }

    public final boolean isBookingOptions() {
        return "mtrip://booking_options".equalsIgnoreCase(url);
    }

    public final boolean isConcur() {
        return url.startsWith("concurmobile://");
    }

    /**
     * Prefix match, so message-agency URLs with query parameters still match.
     */
    public final boolean isMessageAgency() {
        return url != null && url.startsWith("mtrip://message_agency");
    }

    public final boolean isGuideDocuments() {
        return "mtrip://guide_documents".equalsIgnoreCase(url);
    }

    /**
     * Suffix match, so any scheme ending in this path is accepted.
     */
    public final boolean isAgency() {
        return url != null && url.endsWith("://agency_info");
    }

    public final boolean isLogin() {
        return url != null && url.endsWith("://load_guides");
    }

    public final boolean isAboutTrip() {
        return "mtrip://about_trip".equalsIgnoreCase(url);
    }

    public final boolean isAvailable(Context context) {
        if (url.startsWith("http")) return true;
        int index = url.indexOf("?");
        if (index > 0) return AppPreferences.getInstance(context).getDeepLinkUris().contains(url.substring(0, index));
        if (url.startsWith("mtrip://chanel_category"))
            return true;
        return AppPreferences.getInstance(context).getDeepLinkUris().contains(url);
    }

}
