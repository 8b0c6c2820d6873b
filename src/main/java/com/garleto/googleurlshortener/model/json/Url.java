/*
 * Describes one link in a history response: its id, the long address it points to, the created and
 * status strings, a kind tag and optional analytics. The analytics object stays null unless the
 * JSON carries it, and extra keys are handled as the mapper is configured since this class does
 * not skip them by annotation.
 */
package com.garleto.googleurlshortener.model.json;

public class Url {
    private Analytic analytics;
    private String created;
    private String id;
    private String kind;
    private String longUrl;
    private String status;

    public Analytic getAnalytics() {
        return analytics;
    }

    public void setAnalytics(Analytic analytics) {
        this.analytics = analytics;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getLongUrl() {
        return longUrl;
    }

    public void setLongUrl(String longUrl) {
        this.longUrl = longUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
