/*
 * Background task that saves the pending trip point at a chosen map position, with an optional
 * photo, for LocateOnMapActivity. It moves the point to the given coordinates, copies the picture
 * named by the URL_PICTURE extra into local storage and saves the point. When the point is in
 * category 900000 and the app is not read-only, it also adds the point to the current trip.
 * doInBackground returns 0 on success and -1 on any failure, and onPostExecute turns 0 into a
 * toast, RESULT_OK and closing the screen.
 */
package com.velbevik.view.map;

import android.net.Uri;
import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.model.FileManager;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog.LocationDialogs;

import java.io.File;
import java.util.UUID;

final class SavePlaceTask extends AsyncTask<Void, Void, Integer> {
    final org.mapsforge.a.a.a point;
    final LocateOnMapActivity activity;
    private int poiId;

    SavePlaceTask(final LocateOnMapActivity activity, final org.mapsforge.a.a.a point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        try {
            // With no trip point nothing is saved, and the result is -1.
            if (this.activity.tripPoint != null) {
                final DatabaseManager db = DatabaseManager.getInstance(this.activity.getApplicationContext());
                // The coordinates are written into the shared point before saving, so they stay on
                // it even if saving then fails.
                this.activity.tripPoint.setLatitude(this.point.getLatitude());
                this.activity.tripPoint.setLongitude(this.point.getLongitude());
                final String stringExtra = this.activity.getIntent().getStringExtra("URL_PICTURE");
                if (stringExtra != null && stringExtra.length() > 0) {
                    final Uri uri = AppUtils.getUriForFile(this.activity.getApplicationContext(), new File(stringExtra));
                    if (uri != null) {
                        // Each photo gets a fresh name, local_ followed by a random UUID and .jpg,
                        // used for the file record and, after a successful save, as the point's
                        // picture.
                        final String fileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                        final String path = AppUtils.getPath(uri, this.activity);
                        if (path != null) {
                            final File file = new File(path);
                            final FileManager photo;
                            (photo = new FileManager()).guideId = this.activity.tripPoint.guideId;
                            photo.userPoiId = this.activity.tripPoint.idShare;
                            photo.cityId = this.activity.tripPoint.cityId;
                            photo.fileName = fileName;
                            photo.local = true;
                            photo.fileId = FileManager.nextFileId(db, fileName);
                            photo.setLastModified(file.lastModified());
                            photo.prepare();
                            // If storing the photo fails, the place is still saved, only without a
                            // picture.
                            if (PhotoStorage.savePhoto(uri, photo, this.activity.getApplicationContext(), false, db, false)) {
                                this.activity.tripPoint.picture = fileName;
                            }
                        }
                    }
                }
                if (Poi.save(this.activity.tripPoint, true, this.activity, true, db)) {
                    final String localId = this.activity.tripPoint.idLocal;
                    // After a successful save, the new row's id is looked up by idLocal; only an
                    // id above zero is added to the trip.
                    if (!AppSettings.getInstance().isReadOnly && this.activity.tripPoint.categoryId == 900000) {
                        this.poiId = Poi.findIdByLocalId(db, localId);
                        if (this.poiId > 0) {
                            Itinerary.getCurrent(DatabaseManager.getInstance(this.activity.getApplicationContext()));
                            Poi.addToTrip(this.poiId, this.activity, db);
                        }
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        catch (Exception ex) {
            // Any exception during saving gives -1, which onPostExecute ignores apart from hiding
            // the progress.
            return -1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if (!this.activity.isFinishing()) {
            // Hides the progress shown in onPreExecute, using the same id 95, before handling the
            // result; nothing runs if the activity is finishing.
            this.activity.hideProgress(95);
            switch (result) {
                case 1:
                    LocationDialogs.show(this.activity.getSupportFragmentManager(), this.poiId);
                    break;
                case 0:
                    GuideUtils.showShortToastRes(this.activity, R.string.New_place_has_been_created);
                    this.activity.setResult(-1);
                    this.activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        this.activity.showProgress(95);
    }
}
