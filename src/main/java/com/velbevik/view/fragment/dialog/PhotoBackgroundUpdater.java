/*
 * Runs on the main thread to show a loaded photo in the dialog. With a bitmap it hides the
 * add-photo button and sets the bitmap as the image view's background; with null it shows the
 * button again.
 */
package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

final class PhotoBackgroundUpdater implements Runnable {

    final Bitmap bitmap;
    final AddPoiDialogFragment fragment;

    PhotoBackgroundUpdater(AddPoiDialogFragment fragment,
            Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // check if fragment is still displayed
        if (fragment.addAPictureBtn == null || fragment.addAPictureIvn == null) return;
        // display photo
        if (bitmap != null) {
            fragment.addAPictureIvn.setVisibility(View.VISIBLE);
            fragment.addAPictureBtn.setVisibility(View.GONE);
            // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fragment.addAPictureIvn.setBackground(new BitmapDrawable(fragment.getResources(), bitmap));
            } else {
                fragment.addAPictureIvn.setBackgroundDrawable(new BitmapDrawable(fragment.getResources(), bitmap));
            }
        } else {
            fragment.addAPictureIvn.setVisibility(View.GONE);
            fragment.addAPictureBtn.setVisibility(View.VISIBLE);
        }
    }

}
