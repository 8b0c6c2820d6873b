/*
 * Wraps a public link's all-time totals, nesting a PublicClicks object under the JSON key clicks.
 */
package com.garleto.googleurlshortener.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicAllTime {
    private PublicClicks clicks;

    public PublicClicks getClicks() {
        return clicks;
    }

    public void setClicks(PublicClicks clicks) {
        this.clicks = clicks;
    }
}
