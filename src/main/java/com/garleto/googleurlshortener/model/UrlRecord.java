/*
 * Represents one saved short link read from a database row, and changes its starred flag through
 * the app's content provider. The cursor constructor fills every field by column position, so the
 * query that built the cursor must return its columns in that same order. The context field is
 * transient, so a deserialized record has a null context until one is assigned, and both
 * getFormattedTimestamp and setStarred need it. Ordering uses the timestamp with the newest first,
 * while equality compares every field.
 */
package com.garleto.googleurlshortener.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class UrlRecord implements Serializable, Comparable {
    private static final String LOG_TAG = AppUtils.logTagOf(UrlRecord.class);

    /**
     * Used for content resolver access and date formatting; being transient it is not serialized
     * and comes back null after deserialization.
     */
    public transient Context context;

    public int id;

    private int ownerId;

    public long createdAt;

    public int status;

    public String shortUrl;

    public String title;

    public String longUrl;

    public String created;

    private String domain;

    public long timestamp;

    /**
     * Stored in the table as an integer where only 1 means true; setStarred is the path that
     * changes it in both the row and this object.
     */
    public boolean starred;

    public String previewUrl;

    public long lastVisited;

    public int clicks;

    public long expiresAt;

    private int privacy;

    public int syncState;

    private long modified;

    public boolean archived;

    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        // May return null when the row had no title.
        return title;
    }

    // ------------------------------------------------------------------------

    public UrlRecord(Context context, Cursor cursor) {
        // With a null cursor every field, context included, keeps its default of zero, false or
        // null.
        if (cursor != null) {
            this.context = context;

            // Columns are read strictly by position 0 to 18, so adding or reordering a column in
            // the query shifts every later field.
            int i = 0;

            id = cursor.getInt(i++);
            ownerId = cursor.getInt(i++);
            createdAt = cursor.getLong(i++);
            status = cursor.getInt(i++);
            shortUrl = cursor.getString(i++);
            title = cursor.getString(i++);
            longUrl = cursor.getString(i++);
            created = cursor.getString(i++);
            domain = cursor.getString(i++);
            timestamp = cursor.getLong(i++);
            // Any stored value other than 1 reads as not starred, and the same rule applies to
            // archived below.
            starred = cursor.getInt(i++) == 1;
            previewUrl = cursor.getString(i++);
            lastVisited = cursor.getLong(i++);
            clicks = cursor.getInt(i++);
            expiresAt = cursor.getLong(i++);
            privacy = cursor.getInt(i++);
            syncState = cursor.getInt(i++);
            modified = cursor.getLong(i++);
            archived = cursor.getInt(i++) == 1;
        }
    }

    // ------------------------------------------------------------------------

    public final String getFormattedTimestamp() {
        return AppUtils.formatDate(context, timestamp);
    }

    /**
     * Returns true only when the row was updated and the in-memory flag now matches; false covers
     * no change, the cap being hit, no row updated and any exception.
     */
    public final boolean setStarred(boolean newStarredValue) {
        if (starred == newStarredValue) {
            // No change: return false
            return false;
        }

        try {
            // Only starring checks the cap; unstarring goes straight to the update.
            if (newStarredValue) {
                // Put a star ==> check max condition
                Cursor cursor = context.getContentResolver().query(
                        UrlsTable.CONTENT_URI,
                        new String[] {
                                "_id"
                        },
                        "starred == ?",
                        new String[] {
                                "1"
                        },
                        null);

                // If the query yields no cursor the cap check is skipped and the update still
                // runs.
                if (cursor != null) {
                    long nbStarred = cursor.getCount();
                    // Counts starred rows and compares with 50: with 50 already starred the toast
                    // shows and nothing is written, while with 49 the update goes ahead.
                    if (nbStarred == 50L) {
                        // Max number of stars reached: return false
                        AppUtils.showToast(context.getString(R.string.cant_star_max_reached,
                                50L));
                        // The cursor is closed on both exits from this block.
                        cursor.close();
                        return false;
                    }

                    cursor.close();
                }
            }

            ContentValues cv = new ContentValues();
            cv.put("starred", newStarredValue ? 1 : 0);
            // The row is matched by id, and the field is set only when at least one row reports as
            // updated, so a missing row leaves starred unchanged.
            if (context.getContentResolver().update(
                    UrlsTable.CONTENT_URI,
                    cv,
                    "_id = ?",
                    new String[] {
                            Integer.toString(id)
                    }) > 0)
            {
                starred = newStarredValue;
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a null context, is logged and ends in false.
            Log.e(LOG_TAG, "setStarred: update failed.", e);
        }

        return false;
    }

    // ------------------------------------------------------------------------

    public final int compareTimestamp(UrlRecord another) {
        // Records with the same ID are considered equal
        if (id == another.id) {
            return 0;
        }

        // Most recent first
        if (another.timestamp < timestamp) {
            // A larger timestamp sorts earlier: with this at 200 and another at 100 the result is
            // -1, so this record comes first.
            return -1;
        }
        else if (another.timestamp == timestamp) {
            // Different records with the same timestamp are left as a tie.
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public int compareTo(Object another) {
        // Casts without checking, so a non-UrlRecord argument throws ClassCastException, and null
        // throws NullPointerException when its id is read.
        return compareTimestamp((UrlRecord)another);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        // Anti-cases
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        // compareTo can return 0 for records this method finds unequal, such as two with the same
        // id but different titles.
        UrlRecord that = (UrlRecord)obj;

        // Compare all fields
        if (id != that.id) return false;
        if (ownerId != that.ownerId) return false;
        if (createdAt != that.createdAt) return false;
        if (status != that.status) return false;
        if (timestamp != that.timestamp) return false;
        if (starred != that.starred) return false;
        if (lastVisited != that.lastVisited) return false;
        if (clicks != that.clicks) return false;
        if (expiresAt != that.expiresAt) return false;
        if (privacy != that.privacy) return false;
        if (syncState != that.syncState) return false;
        if (modified != that.modified) return false;
        if (archived != that.archived) return false;

        // The context is part of equality, so otherwise identical records holding different
        // contexts are not equal.
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (shortUrl != null ? !shortUrl.equals(that.shortUrl) : that.shortUrl != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (longUrl != null ? !longUrl.equals(that.longUrl) : that.longUrl != null) return false;
        if (created != null ? !created.equals(that.created) : that.created != null) return false;
        if (domain != null ? !domain.equals(that.domain) : that.domain != null) return false;
        return !(previewUrl != null ? !previewUrl.equals(that.previewUrl) : that.previewUrl != null);
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields equals compares, starting from the context, so records that
        // equals accepts get the same hash.
        int result = context != null ? context.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + ownerId;
        // Each long is folded to an int by XOR of its upper and lower 32 bits.
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + status;
        result = 31 * result + (shortUrl != null ? shortUrl.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (longUrl != null ? longUrl.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (starred ? 1 : 0);
        result = 31 * result + (previewUrl != null ? previewUrl.hashCode() : 0);
        result = 31 * result + (int) (lastVisited ^ (lastVisited >>> 32));
        result = 31 * result + clicks;
        result = 31 * result + (int) (expiresAt ^ (expiresAt >>> 32));
        result = 31 * result + privacy;
        result = 31 * result + syncState;
        result = 31 * result + (int) (modified ^ (modified >>> 32));
        result = 31 * result + (archived ? 1 : 0);
        return result;
    }
}
