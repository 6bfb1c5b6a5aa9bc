package com.solnotra.mesinkasir.model;

/**
 * Event that carries a search string.
 */
public class SearchRequest {
    String search;

    public SearchRequest(String search) {
        this.search = search;
    }

    public String getSearch() {
        return search;
    }
}
