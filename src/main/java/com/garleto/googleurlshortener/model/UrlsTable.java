/*
 * Describes the urls table, with one row per shortened URL holding its long form, status, star
 * flag, preview link, analytics refresh times and all-time click count. It carries the content
 * URI, the column names, the SQL that GusDatabaseHelper runs at creation, and StatusCodes, which
 * turns a status word into an integer code.
 */
package com.garleto.googleurlshortener.model;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garleto.googleurlshortener.util.AppUtils;

public class UrlsTable implements TableColumns {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = AppUtils.logTagOf(UrlsTable.class);

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.garleto.googleurlshortener.provider/urls");

    /** Table's columns names */
    public static final String SHORT_URL = "short_url";
    /**
     * SHORT_URL above repeats both the name and the value of TableColumns.SHORT_URL, so either
     * constant refers to the same column.
     */
    public static final String SHORT_URL_SIMPLE = "short_url_simple";
    public static final String LONG_URL = "long_url";
    public static final String LONG_URL_SIMPLE = "long_url_simple";
    public static final String STATUS = "status";
    public static final String CREATED = "created";
    public static final String STARRED = "starred";
    public static final String PREVIEW_URL = "preview_url";
    public static final String SIMPLE_ANALYTICS_UPDATED = "simple_analytics_updated";
    public static final String SIMPLE_ANALYTICS_STATUS = "simple_analytics_status";
    public static final String ANALYTICS_UPDATED = "analytics_updated";
    public static final String ANALYTICS_STATUS = "analytics_status";
    public static final String CLICKS_ALL_TIME = "clicks_all_time";
    public static final String SHORTEN_REQUEST_ID = "shorten_request_id";
    public static final String SHOW_IN_HISTORY = "show_in_history";

    /**
     * Short url status codes
     */
    public static final class StatusCodes {

        /**
         * OK and UNKNOWN are non-negative, while MALWARE, PHISHING and REMOVED are negative, so a
         * test of code < 0 picks out all three flagged states.
         */
        public static final int OK = 0;
        public static final int UNKNOWN = 1;
        public static final int MALWARE = -1;
        public static final int PHISHING = -2;
        public static final int REMOVED = -3;

        /**
         * Convert a status string to the corresponding code
         * @param statusString The string to be parsed
         * @return The status code
         */
        public static int parseStatus(String statusString) {
            // Null and any unrecognised word both map to UNKNOWN. Matching is exact and
            // case-sensitive, so "ok" also yields UNKNOWN.
            if (statusString == null) {
                return UNKNOWN;
            }

            // String.equals is called on the argument, which the null check above makes safe to
            // dereference.
            if (statusString.equals("OK")) {
                return OK;
            } else if (statusString.equals("MALWARE")) {
                return MALWARE;
            } else if (statusString.equals("PHISHING")) {
                return PHISHING;
            } else if (statusString.equals("REMOVED")) {
                return REMOVED;
            }

            return UNKNOWN;
        }

    }

    static void createTable(SQLiteDatabase db) {
        // Only _last_update and created are required without a default. Omitted numeric columns
        // default to 0 for _state, starred and both analytics update times, 1 for show_in_history,
        // and -1 for _user_id, both analytics statuses, clicks_all_time and shorten_request_id.
        db.execSQL("create table urls("
                + _ID + " integer primary key autoincrement, "
                + _STATE + " integer not null default 0, "
                + _LAST_UPDATE + " long not null, "
                + _USER_ID + " integer not null default -1, "
                + SHORT_URL + " string, "
                + SHORT_URL_SIMPLE + " string, "
                + LONG_URL + " string, "
                + LONG_URL_SIMPLE + " string, "
                + STATUS + " string, "
                + CREATED + " long not null, "
                + STARRED + " integer not null default 0, "
                + PREVIEW_URL + " string, "
                + SIMPLE_ANALYTICS_UPDATED + " long not null default 0, "
                + SIMPLE_ANALYTICS_STATUS + " integer not null default -1, "
                + ANALYTICS_UPDATED + " long not null default 0, "
                + ANALYTICS_STATUS + " integer not null default -1, "
                + CLICKS_ALL_TIME + " integer not null default -1, "
                + SHORTEN_REQUEST_ID + " long not null default -1, "
                + SHOW_IN_HISTORY + " integer not null default 1"
                + ");");
    }

}
