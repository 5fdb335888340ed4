package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velbevik.model.Journal;

/**
 * Where the album screens find what they show about a picture: the journal entry it belongs to,
 * the image, and what a share of it posts. JournalDao is one.
 */
public interface AlbumDataSource {

    /** The entry the picture (its file name) belongs to, or null. */
    Journal getJournal(String picture);

    /** The image of the picture (its file name), or null. */
    Bitmap loadImage(String imageFileName, Context context);

    /** What a share of the picture posts: "picture_local" and, when known, "name" and "description". */
    Bundle getShareContent(String picturePath, Context context);
}
