/*
 * Describes a public link from JSON: its short address, a preview address and a details block with
 * click totals. The underscored accessor names tie the private fields to the keys short_url and
 * preview_url, and unknown keys are ignored.
 */
package com.garleto.googleurlshortener.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicUrl {
    private PublicDetails details;
    private String previewUrl;
    private String shortUrl;

    public PublicDetails getDetails() {
        return details;
    }

    public void setDetails(PublicDetails details) {
        this.details = details;
    }

    public String getPreview_url() {
        return previewUrl;
    }

    public void setPreview_url(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getShort_url() {
        return shortUrl;
    }

    public void setShort_url(String shortUrl) {
        this.shortUrl = shortUrl;
    }
}
