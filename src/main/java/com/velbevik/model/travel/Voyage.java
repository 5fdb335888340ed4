/*
 * Holds one voyage's display state: dates, flags, agency info, gallery images and the filtered
 * list of menu items. loadGalleryImages and loadMenuItems each replace their collection from
 * server JSON. loadMenuItems reads the show and has flags on this object, so those fields must be
 * set before it is called. hasEnded and isOfflineAvailable derive status from the stored end date,
 * end time and offline map.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.model.GroupInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.GalleryFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Voyage {
    public int days;
    public boolean isActive = false;
    /**
     * Only index 1 is read here, as the end date in hasEnded.
     */
    public Date[] dates;
    public org.mapsforge.a.a.a offlineMap;
    public String timeZone;
    public String title;
    public int nights;
    public boolean isFavorite;
    public boolean isPublic;
    public boolean isArchived;
    public int startDay;
    public int endDay;
    public boolean isShared;
    public boolean isLocked;
    public boolean hasOfflineMap;
    public boolean isPaid;
    public String subtitle;
    public boolean hasSettingsItem = false;
    public boolean hasDocuments = false;
    public boolean showAddItems;
    public boolean showTourLeader;
    public boolean hasTourLeader;
    public GroupInfo agency;
    public String coverImageUrl;
    public String bookingCode;
    /**
     * Upper time bound for offline use, compared against the current time in isOfflineAvailable.
     */
    public long endTimeMillis;
    public boolean showAboutTrip;
    public boolean showGuideDocuments;

    /**
     * Keyed by position in the source JSON array, so skipped images leave gaps in the keys.
     */
    private SparseArray<GalleryFragment.GalleryImage> galleryImages;
    private final ArrayList<VoyageMenuItem> menuItems = new ArrayList<VoyageMenuItem>();

    public final boolean hasGalleryImages() {
        return this.galleryImages != null && this.galleryImages.size() > 0;
    }

    public final SparseArray<GalleryFragment.GalleryImage> getGalleryImages() {
        return this.galleryImages;
    }

    /**
     * A null array yields an empty map, not null. Example: three images where only the first and
     * third are active give keys 0 and 2.
     */
    public final void loadGalleryImages(JSONArray jImages) {
        SparseArray<GalleryFragment.GalleryImage> images = new SparseArray<GalleryFragment.GalleryImage>();
        for (int i = 0; jImages != null && i < jImages.length(); i++) {
            JSONObject jImage = jImages.optJSONObject(i);
            if (jImage.optBoolean("is_active")) {
                GalleryFragment.GalleryImage gImg = new GalleryFragment.GalleryImage();
                gImg.imageFileName = jImage.optString("image_file_name");
                gImg.imagePath = jImage.optString("image_path");
                images.put(i, gImg);
            }
        }
        this.galleryImages = images;
    }

    public final void setGalleryImages(SparseArray<GalleryFragment.GalleryImage> images) {
        this.galleryImages = images;
    }

    /**
     * For each available item the filters run in order: settings detection, the SSO parameter
     * check, the visibility flags, journal, booking options, the installed-app check and the
     * contact rule; an item passing all of them is appended in JSON order.
     */
    public final void loadMenuItems(JSONArray jMenuItems, boolean addOverviewItem, boolean showBookingOptions, Context c, GroupInfo gi) {
        this.menuItems.clear();

        if (addOverviewItem) {
            // The overview entry uses the no-argument item, whose sortOrder is -121.
            this.menuItems.add(new VoyageMenuItem());
        }
        // Reset so that a reload without a settings entry clears the flag.
        this.hasSettingsItem = false;
        for (int n = 0; jMenuItems != null && n < jMenuItems.length(); n++) {
            VoyageMenuItem menuItem = new VoyageMenuItem(jMenuItems.optJSONObject(n));
            if (!menuItem.isAvailable(c)) {
                continue;
            }
            if ("mtrip://settings".equalsIgnoreCase(menuItem.url) && !hasSettingsItem) {
                hasSettingsItem = true;
            }
            if (menuItem.isSchipholSso()) {
                // The SSO item is dropped unless its URL carries both the username and url query
                // parameters.
                HashMap<String, String> params = AppUtils.parseUrlParams(menuItem.url);
                if (!params.containsKey("username") || !params.containsKey("url")) {
                    continue;
                }
            }

            // skip tour leader item if
            // current voyage not share with tour leader or tour leader item are hidden
            if (menuItem.isTourLeader() && (!this.hasTourLeader || !this.showTourLeader)) {
                continue;
            }
            if (!showGuideDocuments && menuItem.isGuideDocuments()) {
                continue;
            }
            if (!showAddItems && menuItem.isAddVoyageItems()) {
                continue;
            }
            if (!showAboutTrip && menuItem.isAboutTrip()) {
                continue;
            }
            // skip journal module
            if (menuItem.isJournal()) continue;
            // skip booking options module if not shown
            if (!showBookingOptions && menuItem.isBookingOptions()) continue;
            // skip travel concur if not installed
            if (menuItem.isConcur() && !AppUtils.isAppInstalled("com.concur.breeze", c))
                continue;
            // When the agency has a website, email or phone in groupContacts, the contact item
            // falls through and is appended once below.
            if (menuItem.isContact()) {
                if (gi != null && (gi.groupContacts != null
                        && (gi.groupContacts.has("website")
                        || gi.groupContacts.has("email")
                        || gi.groupContacts.has("phone")))) {
                    // agency has contact details
                } else {
                    // show contact item for each available message agency item
                    for (int k = 0; k < jMenuItems.length(); k++) {
                        VoyageMenuItem fallbackItem = new VoyageMenuItem(jMenuItems.optJSONObject(k));
                        if (!fallbackItem.isAvailable(c)) continue;
                        if (fallbackItem.isMessageAgency()) {
                            this.menuItems.add(menuItem);
                        }
                    }
                    continue;
                }
            }
            this.menuItems.add(menuItem);
        }
    }

    public final boolean hasMenuItems() {
        return this.menuItems != null && this.menuItems.size() > 0;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this voyage.
     */
    public final ArrayList<VoyageMenuItem> getMenuItems() {
        return this.menuItems;
    }

    /**
     * Returns the first message-agency item in list order, or null when there is none.
     */
    public final VoyageMenuItem findMessageAgencyItem() {
        for (VoyageMenuItem item : this.menuItems) {
            if (item != null) {
                if (item.isMessageAgency()) return item;
            }
        }
        return null;
    }

    /**
     * True only when an end date exists at index 1 and lies strictly before now; fewer than two
     * dates counts as not ended.
     */
    public final boolean hasEnded() {
        return this.dates != null
                && this.dates.length >= 2
                && this.dates[1] != null
                && this.dates[1].before(new Date());
    }

    /**
     * Requires the flag, a non-null map whose h() returns true, and a current time no later than
     * endTimeMillis.
     */
    public final boolean isOfflineAvailable() {
        return this.hasOfflineMap
                && this.offlineMap != null
                && this.offlineMap.h()
                && StringUtils.currentTimeMillis() <= this.endTimeMillis;
    }

}
