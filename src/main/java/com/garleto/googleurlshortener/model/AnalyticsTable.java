/*
 * Defines the analytics table: its content URI under the provider's authority and the SQL that
 * creates it. It reuses the shared columns from TableColumns and adds two click counters, and
 * GusDatabaseHelper calls createTable once, when the database file is first built.
 */
package com.garleto.googleurlshortener.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garleto.googleurlshortener.util.AppUtils;

public class AnalyticsTable implements TableColumns {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppUtils.logTagOf(AnalyticsTable.class);

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.garleto.googleurlshortener.provider/analytics");

    static void createTable(SQLiteDatabase db) {
        // Both click counters and _state default to 0 and _user_id to -1, so an insert must supply
        // only _last_update, short_url and timeframe.
        db.execSQL("create table analytics("
                + _ID + " integer primary key autoincrement, "
                + _USER_ID + " integer not null default -1, "
                + _STATE + " integer not null default 0, "
                + _LAST_UPDATE + " long not null, "
                + SHORT_URL + " string not null, "
                + TIME_FRAME + " integer not null, "
                + "short_url_clicks integer not null default 0, "
                + "long_url_clicks integer not null default 0"
                + ");");
    }

}
