package com.velbevik.dao.db.model;

/**
 * An item of a guide as a remote store lists it. The local stores keep no such list
 * (SqliteDatabase.loadLocalItems refuses), so nothing is read from it here.
 */
public class LocalItem {
}
