/*
 * Defines the app_users table, which holds an account email with an optional token and the time
 * that token was last set. createTable is run by GusDatabaseHelper when the database is first
 * created.
 */
package com.garleto.googleurlshortener.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garleto.googleurlshortener.util.AppUtils;

public class AppUsersTable implements BaseColumns {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppUtils.logTagOf(AppUsersTable.class);

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.garleto.googleurlshortener.provider/app_users");

    public static final String EMAIL = "email";
    public static final String TOKEN = "token";
    public static final String TOKEN_UPDATED = "token_updated";

    static void createTable(SQLiteDatabase db) {
        // Only email is required; token and token_updated may stay null until a token is stored.
        db.execSQL("create table app_users("
                + _ID + " integer primary key autoincrement, "
                + EMAIL + " text not null, "
                + TOKEN + " text, "
                + TOKEN_UPDATED + " long"
                + ");");
    }

}
