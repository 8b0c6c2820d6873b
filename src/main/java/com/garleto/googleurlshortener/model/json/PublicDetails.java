/*
 * Holds the details block of a public link, whose all-time statistics sit under a JSON key
 * containing a space, mapped explicitly with JsonProperty on the field and accessors.
 */
package com.garleto.googleurlshortener.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicDetails {
    @JsonProperty("all time")
    private PublicAllTime allTime;

    @JsonProperty("all time")
    public PublicAllTime getAllTime() {
        return allTime;
    }

    @JsonProperty("all time")
    public void setAllTime(PublicAllTime allTime) {
        this.allTime = allTime;
    }
}
