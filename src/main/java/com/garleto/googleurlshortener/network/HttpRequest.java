/*
 * Describes an outgoing HTTP call: an integer method code from HttpMethod, a URI, optional
 * multi-valued headers and a raw body. The fields are package-visible so the network code can read
 * them. headers may start null; addHeader creates the map on first use.
 */
package com.garleto.googleurlshortener.network;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpRequest {
    int method;
    URI uri;
    Map<String, List<String>> headers;
    byte[] body;

    public HttpRequest(int method, URI uri, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    private void setHeader(String name, List<String> value) {
        if (headers == null) headers = new HashMap<String, List<String>>();
        headers.put(name, value);
    }

    /**
     * Replaces any earlier values for the same name with a one-item list rather than appending to
     * them.
     */
    public final void addHeader(String name, String value) {
        List<String> values = new ArrayList<String>(1);
        values.add(value);
        setHeader(name, values);
    }

    /**
     * Supported HTTP methods, stored as integers.
     */
    public static final class HttpMethod {
        public static final int GET = 1;
        public static final int POST = 2;
        public static final int PUT = 3;
        public static final int DELETE = 4;

        private static final int[] ALL = {
                GET, POST, PUT, DELETE
        };

        /**
         * Returns a copy, so a caller changing the array cannot alter the shared list of methods.
         */
        public static int[] getAll() {
            return ALL.clone();
        }
    }
}
