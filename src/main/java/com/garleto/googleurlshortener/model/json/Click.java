/*
 * Pairs an identifier, such as a browser or country, with its click count, both kept as strings.
 */
package com.garleto.googleurlshortener.model.json;

public class Click {
    private String count;
    private String id;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
