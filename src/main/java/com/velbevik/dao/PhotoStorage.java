/*
 * Keeps place pictures as files in the pictures directory, addressed only by file name; getPath
 * builds the full path and every other method goes through it. Reading decodes through
 * BitmapFactory, scaling down for thumbnails. Writing either copies bytes from a content URI or
 * compresses a Bitmap, and when a DatabaseManager is passed it then records the picture through
 * FileManager.save. Write failures are logged and returned as false rather than thrown.
 */
package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.handler.AppPaths;
import com.velbevik.model.FileManager;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The pictures of places kept on the device, by file name in the pictures directory
 * (AppPaths.getPicturesDir): the user's photos and the rendered postcards. A picture saved with a
 * database is recorded in ZPICTURE as well (FileManager.save).
 */
public final class PhotoStorage {

    public static String getPath(String fileName, Context context) {
        // No check is made that the file exists; exists does that.
        return new File(AppPaths.getInstance(context).getPicturesDir(), fileName).getPath();
    }

    public static String getPicturePath(String fileName, Context context) {
        return getPath(fileName, context);
    }

    public static boolean exists(String fileName, Context context) {
        // A null name counts as missing instead of building a path from null.
        return fileName != null && new File(getPath(fileName, context)).exists();
    }

    public static boolean photoExists(String fileName, Context context) {
        return exists(fileName, context);
    }

    public static boolean deletePhoto(String fileName, Context context) {
        // False for a null name and whenever File.delete fails, including when there is no such
        // file.
        return fileName != null && new File(getPath(fileName, context)).delete();
    }

    /** The picture at full size, or null when it cannot be read. */
    public static Bitmap loadPhotoBitmap(String fileName, Context context) {
        // decodeFile itself returns null for a file that is not a readable image.
        return exists(fileName, context) ? BitmapFactory.decodeFile(getPath(fileName, context)) : null;
    }

    /**
     * The picture scaled down to fit the given size, keeping its proportions; null when it cannot
     * be read.
     */
    public static Bitmap loadThumbnail(String fileName, int width, int height, Context context) {
        if (!exists(fileName, context) || width <= 0 || height <= 0) {
            return null;
        }
        final String path = getPath(fileName, context);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image would still cover the target in both
        // directions. For 4000x3000 into 500x500, a size of 2 gives 2000x1500 and 4 gives
        // 1000x750. A size of 8 would give 500x375, which is too short, so 4 is kept.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        final Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return null;
        }
        // Fits the decoded image inside the box and never enlarges it. For 1000x750 into 500x500
        // the scale is min(0.5, 0.667) = 0.5, giving 500x375.
        final float scale = Math.min(1f, Math.min((float) width / sampled.getWidth(), (float) height / sampled.getHeight()));
        if (scale >= 1f) {
            return sampled;
        }
        // Math.max(1, ...) keeps a very thin image from rounding to a side of zero pixels.
        return Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)), Math.max(1, Math.round(sampled.getHeight() * scale)), true);
    }

    /**
     * Copies the picture at the uri under the picture's file name; an existing file of that name
     * is kept unless replace is set. With a database the picture is recorded too, as suggested or
     * not. False when nothing could be stored.
     */
    public static boolean savePhoto(Uri uri, FileManager picture, Context context, boolean suggest, DatabaseManager db, boolean replace) {
        try {
            final File target = new File(getPath(picture.fileName, context));
            // With replace off and the file present, the copy is skipped, but the database record
            // below is still written and the call returns true.
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                final InputStream in = context.getContentResolver().openInputStream(uri);
                // A null stream from the resolver is reported as nothing stored, without an
                // exception.
                if (in == null) {
                    return false;
                }
                final OutputStream out = new FileOutputStream(target);
                try {
                    final byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            // The record is written only after the file is in place; a failed write throws before
            // this point, so no record is made for it.
            if (db != null) {
                FileManager.save(picture, suggest, db);
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    /** Stores a picture chosen by the user, as savePhoto. */
    public static boolean importPicture(Uri uri, FileManager picture, Context context, boolean suggest, DatabaseManager db, boolean replace) {
        return savePhoto(uri, picture, context, suggest, db, replace);
    }

    /**
     * Writes the bitmap under the picture's file name (PNG for a .png name, JPEG otherwise); an
     * existing file of that name is kept unless replace is set. With a database the picture is
     * recorded too.
     */
    public static boolean save(FileManager picture, Bitmap bitmap, boolean suggest, DatabaseManager db, boolean replace, Context context) {
        try {
            final File target = new File(getPath(picture.fileName, context));
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                final OutputStream out = new FileOutputStream(target);
                try {
                    // The format follows the file name's extension. Quality 90 affects JPEG only,
                    // since Android ignores quality for lossless PNG.
                    final boolean png = picture.fileName.toLowerCase().endsWith(".png");
                    bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            }
            if (db != null) {
                FileManager.save(picture, suggest, db);
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }
}
