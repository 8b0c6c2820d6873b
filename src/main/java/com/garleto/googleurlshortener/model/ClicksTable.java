/*
 * Defines the clicks table, where each row holds a count for a short URL, type, time frame and
 * string id, together with its content URI. It shares the user, state and last-update columns of
 * TableColumns, and GusDatabaseHelper creates it on the first database build.
 */
package com.garleto.googleurlshortener.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garleto.googleurlshortener.util.AppUtils;

public class ClicksTable implements TableColumns {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppUtils.logTagOf(ClicksTable.class);

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.garleto.googleurlshortener.provider/clicks");

    public static final String TYPE = "type";
    public static final String COUNT = "count";
    public static final String ID = "id";

    static void createTable(SQLiteDatabase db) {
        // _last_update, short_url, type, timeframe and id are not null and have no default, so
        // every insert must supply them; count starts at 0 when omitted.
        db.execSQL("create table clicks("
                + _ID + " integer primary key autoincrement, "
                + _USER_ID + " integer not null default -1, "
                + _STATE + " integer not null default 0, "
                + _LAST_UPDATE + " long not null, "
                + SHORT_URL + " string not null, "
                + TYPE + " integer not null, "
                + TIME_FRAME + " integer not null, "
                + COUNT + " integer not null default 0, "
                + ID + " string not null"
                + ");");
    }

}
