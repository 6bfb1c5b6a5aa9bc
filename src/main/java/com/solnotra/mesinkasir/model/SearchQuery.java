package com.solnotra.mesinkasir.model;

/**
 * Holds one search string, fixed at construction.
 */
public class SearchQuery {
    String search;

    public SearchQuery(String search) {
        this.search = search;
    }

    public String getSearch() {
        return search;
    }
}
