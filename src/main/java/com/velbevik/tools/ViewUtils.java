package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.Database;
import com.velbevik.model.Itinerary;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * View helpers shared by the screens: keyboard, back button, grid columns, animations, saved
 * pictures, the list sort and the login entry.
 */
public final class ViewUtils {

    private static final int ANIMATION_MS = 300;

    private ViewUtils() {
    }

    /**
     * The word of the button that opens the device settings.
     */
    public static String getSettingsLabel(Context context) {
        return context.getString(R.string.Settings);
    }

    public static void focusAndShowKeyboard(final View view) {
        if (view == null) return;
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (view != null) view.setBackground(drawable);
    }

    /**
     * Shows or hides the screen's back button (View.VISIBLE, INVISIBLE or GONE).
     */
    public static void setBackButtonVisibility(Activity activity, int visibility) {
        if (activity == null) return;
        View back = activity.findViewById(R.id.backBtn);
        if (back != null) back.setVisibility(visibility);
    }

    /**
     * Columns of the guide's picture grid: three on a tablet, two on a phone.
     */
    public static int getColumnCount(Context context) {
        return AppUtils.isTablet(context) ? 3 : 2;
    }

    public static void slideUpIn(View view) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        a.setDuration(ANIMATION_MS);
        view.startAnimation(a);
    }

    public static void slideDownOut(final View view) {
        if (view == null) return;
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        a.setDuration(ANIMATION_MS);
        hideAtEnd(view, a);
    }

    public static void fadeOutView(final View view) {
        if (view == null) return;
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(ANIMATION_MS);
        hideAtEnd(view, a);
    }

    private static void hideAtEnd(final View view, Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Writes the picture to the file, as PNG when the path ends in ".png", else as JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        StringUtils.ensureParentDirectory(new java.io.File(path));
        OutputStream out = new FileOutputStream(path);
        try {
            boolean png = path.toLowerCase(java.util.Locale.US).endsWith(".png");
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * The sort of a list: the one the user chose for it (stored under its options key), else the
     * trip's default, by date for a trip with dates and by popularity otherwise. A list with an
     * active subject filter that has no stored sort goes by popularity.
     */
    public static String resolveSortField(int subjectType, boolean filterActive, Itinerary itinerary, String optionsKey, Database db) {
        String fallback = !filterActive && itinerary != null ? itinerary.getDefaultSort() : GuideUtils.getPopularityRankKey();
        String stored = AppPreferences.getInstance(db.context).getString(optionsKey, "");
        return StringUtils.isBlank(stored) ? fallback : stored;
    }

    /**
     * The login entry of the menu opens the login when the user is signed out.
     */
    public static void checkLoginStatus(Activity activity) {
        if (!AppPreferences.isLoggedIn(activity.getApplicationContext())) {
            ActivityLauncher.openTravelLogin(activity);
        }
    }
}
