package com.calvilia.vehicle.view.swipeListview;

/**
 * Fills the swipe menu of a row; called once for each row view that SwipeMenuListView builds.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
