// Stand-in for the Baidu map SDK's WalkingRouteResult: a result type the app's listener receives but
// the stand-in route search never sends.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {

    WalkingRouteResult(ERRORNO error) {
        super(error);
    }
}
