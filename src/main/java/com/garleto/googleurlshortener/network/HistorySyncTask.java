/*
 * Fetches one page of the signed-in user's shortened-url history and turns it into
 * content-provider operations on the urls table, returned with a metadata Bundle in a ParseResult.
 * buildRequest adds the page token for later pages. parseResponseBody matches each url against
 * this user's stored rows to choose between update and insert, and stamps all of them with one
 * _last_update value. The extras carry the page's short urls, item count, next-page token and the
 * last item's creation date, so following pages can be fetched by passing the token back as
 * startToken. With a positive syncSince, trailing operations delete or hide this user's rows that
 * the sync did not touch.
 */
package com.garleto.googleurlshortener.network;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsEvent.EventAction;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.model.json.History;
import com.garleto.googleurlshortener.model.json.Url;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistorySyncTask extends UrlRequestTask {
    private static final String TAG = AppUtils.logTagOf(HistorySyncTask.class);
    /**
     * Used for the content-resolver lookups that decide between insert and update.
     */
    private Context context;

    /**
     * Null or empty means the first page: no start-token parameter is sent, and a newly found
     * first url is flagged in the extras.
     */
    private String startToken = null;
    private int userId = -1;
    /**
     * A positive value turns on delta mode. It becomes the _last_update stamp of every synced row
     * and the cutoff below which untouched rows are cleaned up.
     */
    private long syncSince = -1;

    public HistorySyncTask(Context context, String startToken, long syncSince, int userId) {
        this.context = context;
        this.startToken = startToken;
        this.syncSince = syncSince;
        this.userId = userId;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected boolean requiresAuth() {
        return true;
    }

    @Override
    protected TaskResult buildResult(HttpResponse response) {
        // Reports the response's status code as a REST_GET_HISTORY event, then lets the base class
        // build the result.
        AnalyticsReporter.getInstance().reportEvent(AnalyticsEvent.restResponseEvent(EventAction.REST_GET_HISTORY, response.statusCode));
        return super.buildResult(response);
    }

    /**
     * Builds the HTTP request.
     */
    @Override
    protected HttpRequest buildRequest() {
        int method = HttpRequest.HttpMethod.GET;
        URI uri;
        byte[] body = null;

        List<Pair<String, String>> params = null;
        // The start-token parameter is only added for later pages; for the first page, params
        // stays null.
        if (!TextUtils.isEmpty(startToken)) {
            params = new ArrayList<>();
            params.add(new Pair<>("start-token", startToken));
        }
        uri = buildUri("https://www.googleapis.com/urlshortener/v1/url/history", params);

        // No headers or body are set for this GET.
        return new HttpRequest(method, uri, null, body);
    }

    /**
     * Parse the history result and return ContentProvider operation list to perform in database.
     */
    @Override
    protected ParseResult parseResponseBody(String body) throws IOException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson maps the JSON reply onto the History model; malformed JSON surfaces as the
        // declared IOException.
        History history = mapper.readValue(body, History.class);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Bundle extras = new Bundle();

        // Basic check for debug and sanity
        int total = history.getTotalItems();
        int nbPerPage = history.getItemsPerPage();
        // An empty token is turned into null, so the extras carry no KEY_NEXT_PAGE_TOKEN when
        // there is no further page.
        String nextToken = TextUtils.isEmpty(history.getNextPageToken()) ? null
                : history.getNextPageToken();
        int nbItems = (history == null || history.getItems() == null ? 0 : history.getItems().size());
        // When syncing since a given time, urls not updated by this sync are removed afterwards.
        boolean shouldApplyDelta = (syncSince > 0);

        // Single timestamp used for all synced urls.
        long now = shouldApplyDelta ? syncSince : (new Date()).getTime();

        new StringBuilder("parseResponseBody: totalItems=").append(total).append(" itemsPerPage=")
                .append(nbPerPage).append(" nbItems=").append(nbItems);
        ContentProviderOperation.Builder builder = null;

        // Short urls returned by the server.
        ArrayList<String> urlList = new ArrayList<>(nbItems);

        // Creation date of the last url of the page.
        long oldestUrlCreation = -1;

        // With no items, nothing is inserted or updated, and KEY_OLDEST_URL_CREATED is left out of
        // the extras.
        if (nbItems > 0) {
            for (int index = 0; index < nbItems; index++) {
                Url url = history.getItems().get(index);

                String shortUrl = url.getId();
                String shortUrlSimple = AppUtils.stripUrl(url.getId());
                String longUrl = url.getLongUrl();
                String longUrlSimple = AppUtils.stripUrl(url.getLongUrl());
                int status = UrlsTable.StatusCodes.parseStatus(url.getStatus());
                long creation = AppUtils.parseIsoDate(url.getCreated());
                urlList.add(url.getId());
                // The page's last item gives oldestUrlCreation, the lower bound on creation time
                // for the delta cleanup below.
                if (index == nbItems - 1) {
                    oldestUrlCreation = AppUtils.parseIsoDate(url.getCreated());
                }

                // Check in db whether this url is already stored for the user.
                Cursor urlCursor = context.getContentResolver().query(UrlsTable.CONTENT_URI,
                        new String[]{"_id"}, "_user_id=? AND short_url LIKE ?",
                        new String[]{String.valueOf(userId), shortUrl}, null);

                // A match means this user already has the row, so the update targets its _id.
                // Otherwise a row is inserted carrying the user id and short url, the two fields
                // an update leaves untouched.
                if (urlCursor.moveToNext()) {
                    // Already have this shortUrl. Just update.
                    String internalId = urlCursor.getString(0);
                    builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
                    builder.withSelection("_id = ?", new String[]{internalId});
                } else {
                    // First url of the first page, not known yet.
                    if (index == 0 && TextUtils.isEmpty(startToken)) {
                        // Only on the first page, and only when its first url was not yet stored,
                        // is that url passed back as the most recent newly synced one.
                        extras.putString("KEY_NEWLY_SYNCED_MOST_RECENT_URL", shortUrl);
                    }
                    builder = ContentProviderOperation.newInsert(UrlsTable.CONTENT_URI);
                    builder.withValue("_user_id", userId);
                    builder.withValue("short_url", shortUrl);
                }
                urlCursor.close();

                // Shared by inserts and updates. In delta mode, now equals syncSince, so synced
                // rows end up with _last_update equal to the cutoff, not below it, and escape the
                // cleanup. Setting show_in_history to 1 also brings back a starred row an earlier
                // cleanup had hidden.
                builder.withValue("_last_update", now);
                builder.withValue("_state", 0);
                builder.withValue("short_url_simple", shortUrlSimple);
                builder.withValue("long_url", longUrl);
                builder.withValue("long_url_simple", longUrlSimple);
                builder.withValue("status", status);
                builder.withValue("created", creation);
                builder.withValue("show_in_history", 1);
                operations.add(builder.build());

                new StringBuilder("parseResponseBody: shortUrl=").append(shortUrl).append(" status=").append(status)
                        .append(" created=").append(creation);
            }

            extras.putLong("KEY_OLDEST_URL_CREATED", oldestUrlCreation);
        }

        // Always added, even as an empty list when the page has no items.
        extras.putStringArrayList("KEY_SHORT_URLS", urlList);

        // Bundle to send some meta-data
        extras.putInt("KEY_TOTAL_ITEMS", nbItems);
        if (nextToken != null)
            extras.putString("KEY_NEXT_PAGE_TOKEN", nextToken);

        // Delete this user's non-starred urls not updated by this sync and created after the oldest
        // synced url.
        if (shouldApplyDelta) {
            builder = ContentProviderOperation.newDelete(UrlsTable.CONTENT_URI);
            String where = "_state != ? AND _last_update < ? AND created > ? AND starred = ? AND _user_id = ?";
            // With no items, oldestUrlCreation is still -1 and is clamped to 0, so the cleanup
            // then covers every row created after time 0.
            if (oldestUrlCreation <= 0) {
                oldestUrlCreation = 0;
            }
            // With syncSince 1000 and an oldest item created at 800, this deletes the user's
            // unstarred rows not in state 1 that have _last_update below 1000 and were created
            // after 800.
            String[] values = new String[]{Integer.toString(1),
                    Long.toString(syncSince), Long.toString(oldestUrlCreation), "0", String.valueOf(userId)};
            builder.withSelection(where, values);
            operations.add(builder.build());

            // Starred urls matching the same criteria are kept but hidden from history.
            builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
            where = "_state != ? AND _last_update < ? AND created > ? AND starred = ? AND _user_id = ? ";
            values = new String[]{Integer.toString(1),
                    Long.toString(syncSince), Long.toString(oldestUrlCreation), "1", String.valueOf(userId)};
            builder.withSelection(where, values);
            ContentValues newValues = new ContentValues();
            // Starred rows keep their data but leave the history list; a later sync that returns
            // them sets show_in_history back to 1.
            newValues.put("show_in_history", 0);
            builder.withValues(newValues);
            operations.add(builder.build());
        }

        return new ParseResult(operations, extras);
    }
}
