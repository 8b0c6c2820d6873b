/*
 * Exposes the four app tables to other components through one content provider authority. A static
 * UriMatcher maps each incoming URI to a code that names a table and says whether the URI targets
 * the whole table or one row. query, insert, update and delete switch on that code, run SQL
 * against the database from GusDatabaseHelper, and notify the ContentResolver so that cursors
 * registered on the same URIs reload. onCreate must run before the other methods, since it builds
 * the helper they all use.
 */
package com.garleto.googleurlshortener.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garleto.googleurlshortener.util.AppUtils;

public class GusContentProvider extends ContentProvider {
    private static final String LOG_TAG = AppUtils.logTagOf(GusContentProvider.class);

    private static final String AUTHORITY = "com.garleto.googleurlshortener.provider";

    /**
     * With NO_MATCH, unregistered URIs make match return -1, which falls to the default branch of
     * every switch and throws IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Each odd code selects a whole table and the even code after it a single row; the codes are
     * used only as switch labels, so they just need to be distinct.
     */
    private static final int APP_USERS = 1;
    private static final int APP_USERS_ID = 2;

    private static final int URLS = 3;
    private static final int URLS_ID = 4;

    private static final int ANALYTICS = 5;
    private static final int ANALYTICS_ID = 6;

    private static final int CLICKS = 7;
    private static final int CLICKS_ID = 8;

    static {
        // app_users table
        URI_MATCHER.addURI(AUTHORITY, "app_users", APP_USERS);
        // The # wildcard matches only a numeric segment, so the id read later with
        // getPathSegments().get(1) is digits; for app_users/5 the segments are ["app_users", "5"]
        // and index 1 gives "5".
        URI_MATCHER.addURI(AUTHORITY, "app_users/#", APP_USERS_ID);

        // urls table
        URI_MATCHER.addURI(AUTHORITY, "urls", URLS);
        URI_MATCHER.addURI(AUTHORITY, "urls/#", URLS_ID);

        // analytics table
        URI_MATCHER.addURI(AUTHORITY, "analytics", ANALYTICS);
        URI_MATCHER.addURI(AUTHORITY, "analytics/#", ANALYTICS_ID);

        // clicks table
        URI_MATCHER.addURI(AUTHORITY, "clicks", CLICKS);
        URI_MATCHER.addURI(AUTHORITY, "clicks/#", CLICKS_ID);
    }

    private GusDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened, and its tables created, on
        // the first getWritableDatabase call, so open failures surface there rather than at
        // provider load.
        dbHelper = new GusDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The dir types describe whole-table URIs and the item types the /# row URIs, matching
        // cursors of many rows versus one.
        switch (URI_MATCHER.match(uri)) {
            case APP_USERS:
                return "vnd.android.cursor.dir/vnd.exampledev.googleurlshortener.app_users";
            case APP_USERS_ID:
                return "vnd.android.cursor.item/vnd.exampledev.googleurlshortener.app_users";

            case URLS:
                return "vnd.android.cursor.dir/vnd.exampledev.googleurlshortener.urls";
            case URLS_ID:
                return "vnd.android.cursor.item/vnd.exampledev.googleurlshortener.urls";

            case ANALYTICS:
                return "vnd.android.cursor.dir/vnd.exampledev.googleurlshortener.analytics";
            case ANALYTICS_ID:
                return "vnd.android.cursor.item/vnd.exampledev.googleurlshortener.analytics";

            case CLICKS:
                return "vnd.android.cursor.dir/vnd.exampledev.googleurlshortener.clicks";
            case CLICKS_ID:
                return "vnd.android.cursor.item/vnd.exampledev.googleurlshortener.clicks";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String orderBy;

        // Row URIs add an _id clause through appendWhere, which the builder ANDs with the caller's
        // selection, and use a per-table default order when sortOrder is empty. Table URIs pass
        // sortOrder through unchanged, even when it is null.
        switch (URI_MATCHER.match(uri)) {
            case APP_USERS:
                queryBuilder.setTables("app_users");
                orderBy = sortOrder;
                break;
            case APP_USERS_ID:
                queryBuilder.setTables("app_users");
                queryBuilder.appendWhere(AppUsersTable._ID + "=" + uri.getPathSegments().get(1));
                // COLLATE LOCALIZED sorts emails with the locale-aware collator instead of plain
                // byte order.
                orderBy = TextUtils.isEmpty(sortOrder) ? AppUsersTable.EMAIL + " COLLATE LOCALIZED ASC" : sortOrder;
                break;

            case URLS:
                queryBuilder.setTables("urls");
                orderBy = sortOrder;
                break;
            case URLS_ID:
                queryBuilder.setTables("urls");
                queryBuilder.appendWhere(UrlsTable._ID + "=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? UrlsTable.CREATED + " DESC" : sortOrder;
                break;

            case ANALYTICS:
                queryBuilder.setTables("analytics");
                orderBy = sortOrder;
                break;
            case ANALYTICS_ID:
                queryBuilder.setTables("analytics");
                queryBuilder.appendWhere(AnalyticsTable._ID + "=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? AnalyticsTable._ID + " ASC" : sortOrder;
                break;

            case CLICKS:
                queryBuilder.setTables("clicks");
                orderBy = sortOrder;
                break;
            case CLICKS_ID:
                queryBuilder.setTables("clicks");
                queryBuilder.appendWhere(ClicksTable._ID + "=" + uri.getPathSegments().get(1));
                orderBy = TextUtils.isEmpty(sortOrder) ? ClicksTable.COUNT + " DESC" : sortOrder;
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI for query: " + uri);
        }

        // groupBy and having are null; selectionArgs bind only to the '?' placeholders in the
        // caller's selection, never to the appended _id clause.
        Cursor queryCursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registering the request URI means a later notifyChange on it, or on a row beneath it
        // such as an inserted urls/7, makes this cursor's observers reload.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return queryCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table;

        // Only whole-table URIs are accepted; inserting through a /# URI throws, because the new
        // row's id is assigned by SQLite.
        switch (URI_MATCHER.match(uri)) {
            case APP_USERS:
                table = "app_users";
                break;
            case URLS:
                table = "urls";
                break;
            case ANALYTICS:
                table = "analytics";
                break;
            case CLICKS:
                table = "clicks";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI for insert: " + uri);
        }

        // With a null nullColumnHack, an empty ContentValues cannot be inserted. That case and
        // constraint failures, such as a missing not-null column, come back as -1 rather than as
        // an exception.
        long insertedId = db.insert(table, null, values);

        if (insertedId == -1) {
            throw new SQLException("Problem while inserting into " + table + ", uri: " + uri);
        }

        // For example, an insert into urls that gets rowid 7 returns and notifies urls/7.
        Uri insertedUri = ContentUris.withAppendedId(uri, insertedId);
        getContext().getContentResolver().notifyChange(insertedUri, null);

        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table;

        switch (URI_MATCHER.match(uri)) {
            case APP_USERS:
                table = "app_users";
                break;
            case APP_USERS_ID:
                table = "app_users";
                String id = uri.getPathSegments().get(1);
                // For a row URI, the id clause is combined with any caller selection, so id 5 and
                // "starred=1" become "_id=5 AND (starred=1)". The parentheses stop an OR in the
                // caller's text from widening past the id limit.
                selection = AppUsersTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case URLS:
                table = "urls";
                break;
            case URLS_ID:
                table = "urls";
                id = uri.getPathSegments().get(1);
                selection = UrlsTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case ANALYTICS:
                table = "analytics";
                break;
            case ANALYTICS_ID:
                table = "analytics";
                id = uri.getPathSegments().get(1);
                selection = AnalyticsTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case CLICKS:
                table = "clicks";
                break;
            case CLICKS_ID:
                table = "clicks";
                id = uri.getPathSegments().get(1);
                selection = ClicksTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI for deletion: " + uri);
        }

        // Passing "1" in place of a null selection matches every row and makes delete return how
        // many rows were removed.
        int deletedRows = db.delete(table, selection == null ? "1" : selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table;

        // Routing mirrors delete: table URIs update whatever the caller's selection matches, and a
        // null selection there changes every row.
        switch (URI_MATCHER.match(uri)) {
            case APP_USERS:
                table = "app_users";
                break;
            case APP_USERS_ID:
                table = "app_users";
                String id = uri.getPathSegments().get(1);
                selection = AppUsersTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case URLS:
                table = "urls";
                break;
            case URLS_ID:
                table = "urls";
                id = uri.getPathSegments().get(1);
                selection = UrlsTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case ANALYTICS:
                table = "analytics";
                break;
            case ANALYTICS_ID:
                table = "analytics";
                id = uri.getPathSegments().get(1);
                selection = AnalyticsTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            case CLICKS:
                table = "clicks";
                break;
            case CLICKS_ID:
                table = "clicks";
                id = uri.getPathSegments().get(1);
                selection = ClicksTable._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI for update: " + uri);
        }

        int affectedRow = db.update(table, values, selection, selectionArgs);

        // A change notification goes out only when at least one row changed; zero rows is logged
        // as a warning and 0 is returned, with no exception.
        if (affectedRow > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            Log.w(LOG_TAG, "update: fail with url=" + uri);
        }

        return affectedRow;
    }

}
