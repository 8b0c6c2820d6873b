/*
 * Carries a public link's click total; the accessor names make Jackson read it from the JSON key
 * short_url.
 */
package com.garleto.googleurlshortener.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicClicks {
    private int shortUrl;

    public int getShort_url() {
        return shortUrl;
    }

    public void setShort_url(int shortUrl) {
        this.shortUrl = shortUrl;
    }
}
