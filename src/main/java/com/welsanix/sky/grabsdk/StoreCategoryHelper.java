/*
 * Loads a category icon through the shared image loader and sets it as the start drawable of the
 * label. The request is fire-and-forget; the label is changed only if the view still exists and a
 * bitmap arrived.
 */
package com.welsanix.sky.grabsdk;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * Puts a store category's icon (from the service's menu images) at the start of its label.
 */
public class StoreCategoryHelper {

    /**
     * Static helpers only; no instances.
     */
    private StoreCategoryHelper() {
    }

    public static void downloadAndSetCategoryIcon(TextView categoryTextView, String categoryImageName) {
        // A null or empty image name makes no request and leaves the label unchanged.
        if (StringHelpers.isNullOrEmpty(categoryImageName)) {
            return;
        }
        // A weak reference, so a pending download does not keep the view, and with it its screen,
        // alive; if the view is collected, the result is dropped.
        final WeakReference<TextView> weakTextView = new WeakReference<>(categoryTextView);
        String url = WebserviceHandler.getImageUrl() + "CursusMenuImages/" + categoryImageName;
        Grab.getImageLoaderStatic().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                TextView textView = weakTextView.get();
                // Volley's ImageLoader first answers with an immediate response whose bitmap is
                // null when the image is not cached; this check skips that call and waits for the
                // real one.
                if (textView != null && response.getBitmap() != null) {
                    // The icon is made square at the text size in pixels, so 14 sp at density 2
                    // gives 28 px.
                    int size = (int) textView.getTextSize();
                    BitmapDrawable icon = new BitmapDrawable(textView.getResources(), response.getBitmap());
                    icon.setBounds(0, 0, size, size);
                    // Uses the bounds set just above; the icon goes on the left and replaces any
                    // drawable already there, with no top, right or bottom drawable.
                    textView.setCompoundDrawables(icon, null, null, null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // no icon: the label shows alone
            }
        });
    }
}
