/*
 * Loads a cursor off the main thread, maps each row to an item with createItem, and compares the
 * result with the previously delivered cursor by its _id column. Items for rows whose _id vanished
 * go to removedItems, so callers can tell which entries left. The previous cursor comes from the
 * constructor or setCurrentCursor, and both that write and the load hold the same lock.
 */
package com.garleto.googleurlshortener.ui.recyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garleto.googleurlshortener.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("StaticFieldLeak")
public abstract class CursorListLoader<Item> extends android.support.v4.content.CursorLoader {
    private static final String logTag = AppUtils.logTagOf(CursorListLoader.class);
    private Object lock = new Object();
    private Cursor currentCursor;
    /**
     * Found once on the first load and then reused for the old and new cursors alike, so both need
     * the same column order.
     */
    private int idColumnIndex = -1;

    public List<Item> items = new ArrayList<>();
    public List<Item> removedItems = new ArrayList<>();

    public CursorListLoader(Context context, Uri uri, String selection, String[] selectionArgs,
                            String orderBy, Cursor currentCursor) {
        super(context, uri, null, selection, selectionArgs, orderBy);
        this.setCurrentCursor(currentCursor);
    }

    public final void setCurrentCursor(Cursor cursor) {
        synchronized (lock) {
            this.currentCursor = cursor;
        }
    }

    @Override
    public final Cursor loadInBackground() {
        synchronized (lock) {
            Cursor cursor = super.loadInBackground();
            int oldCount = (currentCursor == null) ? 0 : currentCursor.getCount();
            int newCount = cursor.getCount();
            if (idColumnIndex == -1) {
                idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            }

            String.format("loadInBackground: oldCount=%d newCount=%d", oldCount, newCount);

            // Update all items, keep track of the present ids
            Set<Integer> loadedIds = new HashSet<>(cursor.getCount());
            items = new ArrayList<>(cursor.getCount());
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                createItem(cursor);
                Item currentItem = createItem(cursor);
                items.add(currentItem);
                loadedIds.add(cursor.getInt(idColumnIndex));
            }

            // Collect the items of the previous cursor that are no longer present
            removedItems.clear();
            // A closed previous cursor is skipped, which leaves removedItems empty for this load.
            if (currentCursor != null && !currentCursor.isClosed()) {
                for (currentCursor.moveToFirst(); !currentCursor.isAfterLast();
                     currentCursor.moveToNext()) {
                    // Example: old ids 1, 2, 3 and new ids 2, 3, 4 put only the item for id 1 into
                    // removedItems.
                    if (!loadedIds.contains(currentCursor.getInt(idColumnIndex))) {
                        removedItems.add(createItem(currentCursor));
                    }
                }
            }

            return cursor;
        }
    }

    /**
     * Receives a cursor already placed on the row to convert, from inside the load's row loops.
     */
    protected abstract Item createItem(Cursor cursor);
}
