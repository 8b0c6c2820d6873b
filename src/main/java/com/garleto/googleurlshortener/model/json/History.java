/*
 * Holds one page of link history from JSON: the list of Url items plus paging data. The next page
 * token is null when absent, and the integer counts default to zero when missing. Without an
 * annotation to skip unknown keys, extra keys are handled as the mapper is configured.
 */
package com.garleto.googleurlshortener.model.json;

import java.util.ArrayList;

public class History {
    private ArrayList<Url> items;
    private int itemsPerPage;
    private String kind;
    private String nextPageToken;
    private int totalItems;

    public ArrayList<Url> getItems() {
        return items;
    }

    public void setItems(ArrayList<Url> items) {
        this.items = items;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }
}
