/*
 * Callback for journal creation, plus a helper that reduces a stored picture path to its file
 * name.
 */
package com.velbevik.view;

import com.velbevik.tools.StringUtils;

import java.io.File;

/**
 * The screen a journal entry is written for (see dao.JournalDao): told when a new journal is
 * created.
 */
public interface JournalEntryListener {

    void onJournalCreated(int id, long date);

    /**
     * The name of a journal picture in the journal pictures folder, from its stored path (a file
     * name or a full path); null without one.
     */
    static String getImageUri(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // Example: a/b/photo.jpg and photo.jpg both give photo.jpg.
        return new File(path).getName();
    }
}
