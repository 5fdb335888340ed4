package com.velbevik.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Base of the fragments that share to Facebook (postcards, places, reviews).
 *
 * startFacebookShare(code) goes on with onFacebookReady(code) when the device is online, with
 * onWifiUnavailable(code) otherwise; the fragment then shares (shareBitmap) and
 * onShareFinished(code) closes the flow.
 */
public class BaseFragment2 extends Fragment {

    private static final PictureCache PICTURE_CACHE = new PictureCache();

    protected AppPreferences preferences;

    /** Whether the Facebook share is offered: only when Facebook is set up in the app. */
    protected boolean showFacebookShare;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        preferences = AppPreferences.getInstance(context.getApplicationContext());
        showFacebookShare = FacebookSdk.isInitialized();
    }

    /** Whether a Facebook session is open. */
    public static boolean isFacebookLogin() {
        if (!FacebookSdk.isInitialized()) {
            return false;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    // ─── Facebook ────────────────────────────────────────────────────────

    public final void startFacebookShare(int requestCode) {
        if (isActivityFinishing()) {
            return;
        }
        if (AppUtils.isOnline(getActivity().getApplicationContext())) {
            onFacebookReady(requestCode);
        } else {
            onWifiUnavailable(requestCode);
        }
    }

    /** Asks the host screen to share the fragment's content (it asks for the login first when needed). */
    public final void requestFacebookShare(int requestCode) {
        if (!isActivityFinishing() && getActivity() instanceof BaseFacebookActivity) {
            ((BaseFacebookActivity) getActivity()).performFacebookAction(requestCode);
        }
    }

    /** The share can go on: the fragment prepares it. */
    protected void onFacebookReady(int requestCode) {
    }

    /** No connection for the share now: the fragment may keep it for later. */
    protected void onWifiUnavailable(int requestCode) {
    }

    /** The share flow is over: the progress goes away. True when the fragment is still there. */
    protected boolean onShareFinished(int requestCode) {
        hideProgressDialog(93);
        return !isActivityFinishing();
    }

    /** Shares a picture through the host screen, then ends the flow. */
    public final void shareBitmap(Bitmap bitmap, int requestCode) {
        try {
            if (!isActivityFinishing() && getActivity() instanceof BaseFacebookActivity) {
                File file = new File(getActivity().getCacheDir(), "share_" + requestCode + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                ((BaseFacebookActivity) getActivity()).sharePicture(file.getAbsolutePath(), requestCode);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            onShareFinished(requestCode);
        }
    }

    // ─── Permissions ─────────────────────────────────────────────────────

    /**
     * The storage permission: 1147 held, 1140 asked (the answer comes to
     * onRequestPermissionsResult), 1149 refused for good.
     */
    public final int checkStoragePermission(int requestCode) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT < 23
                || ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return 1147;
        }

        String askedKey = "PERMISSION_ASKED_" + permission;
        if (preferences.getBoolean(askedKey, false) && !shouldShowRequestPermissionRationale(permission)) {
            return 1149;
        }

        preferences.setBoolean(askedKey, true);
        requestPermissions(new String[]{permission}, requestCode);
        return 1140;
    }

    // ─── Data, progress, state ───────────────────────────────────────────

    public final DatabaseManager getDatabase() {
        return DatabaseManager.getInstance(getActivity().getApplicationContext());
    }

    public final DatabaseManager getDbHelper() {
        return getDatabase();
    }

    public final PictureCache getPictureCache() {
        return PICTURE_CACHE;
    }

    public final void showProgressDialog(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).postEmptyMessage(what);
        }
    }

    public final void hideProgressDialog(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).sendNotificationMessage(what);
        }
    }

    public final void showMessage(int id) {
        if (!isActivityFinishing()) {
            ((BaseMtripActivity) getActivity()).showMessage(id);
        }
    }

    public final void showInfo(int id) {
        showMessage(id);
    }

    /** Closes the fragment: it leaves its screen. */
    public final void closeFragment() {
        if (isActivityFinishing()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /** Builds the fragment's views again from its data. */
    public void reload() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && !isActivityFinishing()) {
            fm.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    public boolean isActivityFinishing() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || !isAdded();
    }

    public final boolean isViewDestroyed() {
        return isActivityFinishing() || getView() == null;
    }

    /**
     * The pictures of the postcards, kept in memory once decoded.
     */
    public static final class PictureCache {
        private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8);

        public Bitmap getBitmap(String fileName, Context context) {
            if (fileName == null) {
                return null;
            }
            Bitmap bitmap = bitmaps.get(fileName);
            if (bitmap == null) {
                bitmap = PhotoStorage.loadPhotoBitmap(fileName, context);
                if (bitmap != null) {
                    bitmaps.put(fileName, bitmap);
                }
            }
            return bitmap;
        }
    }
}
