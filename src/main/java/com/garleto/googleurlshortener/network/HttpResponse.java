/*
 * Carries the status code, headers and raw body of a finished HTTP call; the tasks read statusCode
 * to report REST events.
 */
package com.garleto.googleurlshortener.network;

import java.util.List;
import java.util.Map;

public final class HttpResponse {
    public int statusCode;
    public Map<String, List<String>> headers;
    public byte[] body;

    protected HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
