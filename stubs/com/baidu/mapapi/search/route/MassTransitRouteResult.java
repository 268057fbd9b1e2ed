// Stand-in for the Baidu map SDK's MassTransitRouteResult: a result type the app's listener receives but
// the stand-in route search never sends.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {

    MassTransitRouteResult(ERRORNO error) {
        super(error);
    }
}
