// Stand-in for the Baidu map SDK's SearchResult: the outcome code of a search.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public ERRORNO error;

    protected SearchResult(ERRORNO error) {
        this.error = error;
    }

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        // Spelled as the app compares it.
        AMBIGUOUS_ROURE_ADDR
    }
}
