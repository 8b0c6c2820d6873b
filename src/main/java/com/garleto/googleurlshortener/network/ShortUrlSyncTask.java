/*
 * Fetches full details and click analytics for one short url and rewrites the local copy as a
 * batch of content-provider operations. The urls row is updated if a stored row has that short
 * url, or inserted, hidden from history, if none does. Then one analytics row per timeframe and
 * one clicks row per browser, country, platform and referrer entry are inserted. All of these
 * share one lastUpdate stamp, and trailing deletes remove this url's analytics and clicks rows
 * carrying any other stamp. A final update records the analytics sync time on the urls row.
 */
package com.garleto.googleurlshortener.network;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsEvent.EventAction;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.AnalyticsTable;
import com.garleto.googleurlshortener.model.ClicksTable;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.model.json.Analytic;
import com.garleto.googleurlshortener.model.json.Click;
import com.garleto.googleurlshortener.model.json.TimeframeData;
import com.garleto.googleurlshortener.model.json.Url;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortUrlSyncTask extends UrlRequestTask {
    private static final String TAG = AppUtils.logTagOf(ShortUrlSyncTask.class);
    private Context context;

    /**
     * Sent as the shortUrl parameter. parseResponseBody declares its own shortUrl from the reply's
     * id, which hides this field there.
     */
    private String shortUrl = null;

    public ShortUrlSyncTask(Context context, String shortUrl) {
        this.context = context;
        this.shortUrl = shortUrl;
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
        // Reports the response's status code as a REST_GET_ANALYTICS event before the base class
        // builds the result.
        AnalyticsReporter.getInstance().reportEvent(AnalyticsEvent.restResponseEvent(EventAction.REST_GET_ANALYTICS, response.statusCode));
        return super.buildResult(response);
    }

    /**
     * Builds the HTTP request.
     */
    @Override
    protected HttpRequest buildRequest() {
        int method = HttpRequest.HttpMethod.GET;
        Map<String, List<String>> headers = new HashMap<>();
        URI uri;
        byte[] body;

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("shortUrl", shortUrl));
        // The FULL projection asks for the analytics that parseResponseBody stores.
        params.add(new Pair<>("projection", "FULL"));

        uri = buildUri("https://www.googleapis.com/urlshortener/v1/url", params);
        body = new byte[0];

        return new HttpRequest(method, uri, headers, body);
    }

    /**
     * Parse the url result and return ContentProvider operation list to perform in database.
     */
    @Override
    protected ParseResult parseResponseBody(String body) throws IOException, ParseException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        Url url = mapper.readValue(body, Url.class);
        new StringBuilder("parseResponseBody: longUrl=").append(url.getLongUrl());

        // Bundle to send some meta-data
        Bundle extras = new Bundle();
        String shortUrl = url.getId();
        // The reply's id, not the requested string, is passed back as the url whose row may have
        // changed.
        extras.putString("KEY_SHORT_URL_POSSIBLY_UPDATED", shortUrl);

        long lastUpdate = (new Date()).getTime();
        // Stays -1 if the url is new and the user id cannot be read; every row below is then
        // stored under -1.
        int userId = -1;

        ContentProviderOperation.Builder builder = null;
        // Unlike the history sync, this lookup is not limited to one user. The first matching row
        // decides the update and supplies the user id used for every row written below.
        Cursor urlCursor = context.getContentResolver().query(UrlsTable.CONTENT_URI,
                new String[]{"_id", "_user_id"}, "short_url LIKE ?", new String[]{shortUrl}, null);

        if (urlCursor.moveToNext()) {
            // Already have this shortUrl. Just update
            String internalId = urlCursor.getString(0);
            builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
            builder.withSelection("_id = ?", new String[]{internalId});
            userId = urlCursor.getInt(urlCursor.getColumnIndexOrThrow("_user_id"));
        } else {
            // A new url is assigned to the signed-in user; an AuthException is logged, and the
            // rows are written with user -1.
            try {
                userId = AuthManager.getUserId(context);
            } catch (AuthManager.AuthException ae) {
                Log.w(TAG, "parseResponseBody: could not retrieve user Id.");
                userId = -1;
            }
            builder = ContentProviderOperation.newInsert(UrlsTable.CONTENT_URI);
            builder.withValue("_user_id", userId);
            builder.withValue("short_url", url.getId());
            builder.withValue("short_url_simple", AppUtils.stripUrl(url.getId()));
            builder.withValue("long_url", url.getLongUrl());
            builder.withValue("long_url_simple", AppUtils.stripUrl(url.getLongUrl()));
            // Inserted with show_in_history 0, so a url fetched only for its analytics stays out
            // of the history list until a history sync returns it and sets the flag to 1.
            builder.withValue("show_in_history", 0);
            builder.withValue("created", AppUtils.parseIsoDate(url.getCreated()));
        }
        urlCursor.close();

        // Applied to both the update and the insert branch.
        builder.withValue("_last_update", lastUpdate);
        builder.withValue("status", UrlsTable.StatusCodes.parseStatus(url.getStatus()));
        // -1 when the reply has no analytics; otherwise the all-time short-url count as the reply
        // gives it.
        builder.withValue("clicks_all_time", (url.getAnalytics() == null) ? -1 : url.getAnalytics().getAllTime().getShortUrlClicks());
        operations.add(builder.build());

        Analytic analytics = url.getAnalytics();
        // Timeframes: all time, month, week, day, two hours.
        for (int timeframe = 0; timeframe < 5; timeframe++) {
            TimeframeData tfData = null;
            String shortUrlClicks = null;
            String longUrlClicks = null;
            // Each case picks one timeframe's data and counts. When analytics is null, all three
            // stay null, so an analytics row is still inserted with -1 counts but no clicks rows.
            switch (timeframe) {
                case 0:
                    if (analytics != null) {
                        tfData = analytics.getAllTime();
                        shortUrlClicks = analytics.getAllTime().getShortUrlClicks();
                        longUrlClicks = analytics.getAllTime().getLongUrlClicks();
                    }
                    break;
                case 1:
                    if (analytics != null) {
                        tfData = analytics.getMonth();
                        shortUrlClicks = analytics.getMonth().getShortUrlClicks();
                        longUrlClicks = analytics.getMonth().getLongUrlClicks();
                    }
                    break;
                case 2:
                    if (analytics != null) {
                        tfData = analytics.getWeek();
                        shortUrlClicks = analytics.getWeek().getShortUrlClicks();
                        longUrlClicks = analytics.getWeek().getLongUrlClicks();
                    }
                    break;
                case 3:
                    if (analytics != null) {
                        tfData = analytics.getDay();
                        shortUrlClicks = analytics.getDay().getShortUrlClicks();
                        longUrlClicks = analytics.getDay().getLongUrlClicks();
                    }
                    break;
                case 4:
                    if (analytics != null) {
                        tfData = analytics.getTwoHours();
                        shortUrlClicks = analytics.getTwoHours().getShortUrlClicks();
                        longUrlClicks = analytics.getTwoHours().getLongUrlClicks();
                    }
                    break;
                default:
                    // Unreachable while the loop bound is 5; adding a timeframe needs both a new
                    // case and a larger bound.
                    throw new InvalidParameterException();
            }

            // Counts arrive as strings. A null becomes -1, while text that is not a number throws
            // NumberFormatException and ends the parse.
            int tfShortUrlClicks = (shortUrlClicks == null) ? -1 : Integer.parseInt(shortUrlClicks);
            int tfLongUrlClicks = (longUrlClicks == null) ? -1 : Integer.parseInt(longUrlClicks);

            builder = ContentProviderOperation.newInsert(AnalyticsTable.CONTENT_URI);
            builder.withValue("_user_id", userId);
            // The loop index is stored as the timeframe: 0 all time, 1 month, 2 week, 3 day, 4 two
            // hours.
            builder.withValue("timeframe", timeframe);
            builder.withValue("short_url", url.getId());
            builder.withValue("short_url_clicks", tfShortUrlClicks);
            builder.withValue("long_url_clicks", tfLongUrlClicks);
            builder.withValue("_last_update", lastUpdate);
            operations.add(builder.build());

            // Clicks.
            if (tfData != null) {
                // The loop order differs from the stored type codes, so each case sets clickType
                // itself; for example, index 0 reads browsers and stores type 2.
                for (int index = 0; index < 4; index++) {
                    List<Click> clicksList = null;
                    // Stored click type: referrer 0, country 1, browser 2, platform 3.
                    int clickType;
                    switch (index) {
                        case 0:
                            clicksList = tfData.getBrowsers();
                            clickType = 2;
                            break;
                        case 1:
                            clicksList = tfData.getCountries();
                            clickType = 1;
                            break;
                        case 2:
                            clicksList = tfData.getPlatforms();
                            clickType = 3;
                            break;
                        case 3:
                            clicksList = tfData.getReferrers();
                            clickType = 0;
                            break;
                        default:
                            throw new InvalidParameterException();
                    }

                    // A missing list for one click type is skipped without affecting the other
                    // types.
                    if (clicksList != null) {
                        for (Click click : clicksList) {
                            builder = ContentProviderOperation.newInsert(ClicksTable.CONTENT_URI);
                            builder.withValue("_user_id", userId);
                            builder.withValue("id", click.getId());
                            // Parsed the same way as the timeframe counts, so a non-numeric count
                            // throws.
                            builder.withValue("count", Integer.parseInt(click.getCount()));
                            builder.withValue("short_url", url.getId());
                            builder.withValue("timeframe", timeframe);
                            builder.withValue("type", clickType);
                            builder.withValue("_last_update", lastUpdate);
                            operations.add(builder.build());
                        }
                    }
                }
            }
        }

        // Delete old timeframes and clicks
        builder = ContentProviderOperation.newDelete(AnalyticsTable.CONTENT_URI);
        // Only rows from earlier syncs carry a different _last_update, so the rows inserted above
        // survive while older ones go. For example, rows stamped 1000 are removed when this sync
        // stamps 2000.
        builder.withSelection("short_url like ? AND _last_update != ?",
                new String[]{url.getId(), Long.toString(lastUpdate)});
        operations.add(builder.build());

        builder = ContentProviderOperation.newDelete(ClicksTable.CONTENT_URI);
        builder.withSelection("short_url like ? AND _last_update != ?",
                new String[]{url.getId(), Long.toString(lastUpdate)});
        operations.add(builder.build());

        // Update analytics sync status
        builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
        // Matches short_url exactly using the reply's id, unlike the LIKE lookups above, and
        // records lastUpdate as the analytics sync time.
        builder.withSelection("short_url = ?", new String[]{shortUrl});
        builder.withValue("analytics_updated", lastUpdate);
        builder.withValue("analytics_status", 0);
        operations.add(builder.build());

        return new ParseResult(operations, extras);
    }
}
