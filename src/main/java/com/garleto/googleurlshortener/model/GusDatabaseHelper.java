/*
 * Opens and owns the SQLite file gus.db at schema version 1 for GusContentProvider. On first
 * creation it builds all four tables; on a version change it only reports an analytics debug event
 * and leaves the schema untouched.
 */
package com.garleto.googleurlshortener.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.util.AppUtils;

public class GusDatabaseHelper extends SQLiteOpenHelper {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppUtils.logTagOf(GusDatabaseHelper.class);

    public GusDatabaseHelper(Context context) {
        super(context, "gus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these calls is free, because none of the tables declares a foreign key to
        // another.
        AppUsersTable.createTable(db);
        UrlsTable.createTable(db);
        AnalyticsTable.createTable(db);
        ClicksTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The event label records both versions; for example, moving from 1 to 2 gives "1_to_2".
        AnalyticsReporter.getInstance().reportEvent(new AnalyticsEvent(
                AnalyticsEvent.EventCategory.DEBUG.toString(),
                AnalyticsEvent.EventAction.DEBUG_DB_UPGRADE.toString(),
                oldVersion + "_to_" + newVersion));
    }

}
