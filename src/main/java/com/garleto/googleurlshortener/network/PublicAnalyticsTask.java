/*
 * Asks the public analytics endpoint, without authentication, for click data on one short url, and
 * turns the JSON reply into a single update of the matching urls row. buildRequest POSTs the url
 * as a query parameter with an empty body and no headers. parseResponseBody reads the preview url
 * and the all-time short-url click count, writes them with the current time and a status of 0, and
 * returns the preview url in the extras.
 */
package com.garleto.googleurlshortener.network;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garleto.googleurlshortener.model.UrlsTable;
import com.garleto.googleurlshortener.model.json.PublicUrl;
import com.garleto.googleurlshortener.util.AppUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicAnalyticsTask extends UrlRequestTask {
    private static final String TAG = AppUtils.logTagOf(PublicAnalyticsTask.class);
    private Context context;

    /**
     * The short url to look up, sent as the url query parameter.
     */
    private String url;

    public PublicAnalyticsTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected boolean requiresAuth() {
        return false;
    }

    @Override
    protected HttpRequest buildRequest() {
        int method = HttpRequest.HttpMethod.POST;
        Map<String, List<String>> headers = new HashMap<>();
        URI uri;
        // An empty body and an empty header map are still passed, rather than nulls.
        byte[] body = new byte[0];

        List<Pair<String, String>> param = new ArrayList<>();
        param.add(new Pair<>("url", url));

        uri = buildUri("http://goo.gl/api/analytics", param);
        return new HttpRequest(method, uri, headers, body);
    }

    @Override
    protected ParseResult parseResponseBody(String body) throws IOException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        PublicUrl publicUrl = mapper.readValue(body, PublicUrl.class);

        // Bundle to send some meta-data
        Bundle extras = new Bundle();

        String shortUrl = publicUrl.getShort_url();
        String preview = publicUrl.getPreview_url();
        new StringBuilder("parseResponseBody: shortUrl=").append(shortUrl).append(" previewUrl=").append(preview);

        // Walks details, allTime and clicks down to the short-url count, so the reply must contain
        // every one of these levels.
        int allTimeClicks = publicUrl.getDetails().getAllTime().getClicks().getShort_url();

        extras.putString("KEY_PREVIEW_URL", preview);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(UrlsTable.CONTENT_URI);
        // Matches rows by short_url_simple, which the sync tasks fill with AppUtils.stripUrl of
        // the id, so the same stripping is applied to the reply's short url here. If no row
        // matches, nothing is written, because this is an update, not an insert.
        builder.withSelection("short_url_simple = ?", new String[]{ AppUtils.stripUrl(shortUrl)});
        builder.withValue("preview_url", preview);
        builder.withValue("clicks_all_time", allTimeClicks);
        builder.withValue("simple_analytics_updated", (new Date()).getTime());
        builder.withValue("simple_analytics_status", 0);
        operations.add(builder.build());

        return new ParseResult(operations, extras);
    }
}
