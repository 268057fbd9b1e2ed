/*
 * Shows per-key statistics from the server in a pull-to-refresh list, but only for user type 1;
 * any other type sees the no-authority view and never sends a request. Initial load, pulls and
 * re-showing the fragment all go through getStatistics, whose flag keeps requests from
 * overlapping. Each answer is rebuilt into mStatistics, the same list the adapter draws from,
 * sorted with DataComparator, and the adapter is told to redraw.
 */
package com.calvilia.vehicle.app.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.adapter.StatisticsAdapter;
import com.calvilia.vehicle.bean.Statistics;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.StatisticsListRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.DataComparator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@InjectContentView(layout = R.layout.fragment_statistics)
public class StatisticsFragment extends BaseFragment {
    /**
     * Shared with the adapter, so it is refilled in place and never replaced.
     */
    private List<Statistics>            mStatistics = new ArrayList<>();
    private StatisticsAdapter           mAdapter;
    /**
     * True from the moment a request is sent until its onEnd runs; calls to getStatistics during
     * that time are ignored.
     */
    private boolean                     mIsRefreshing;

    @InjectView(id = R.id.list_statistics)
    private RecyclerView    mRecyclerView;
    @InjectView(id = R.id.swipe_layout)
    private SwipeRefreshLayout swipeLayout;


    SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getStatistics();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    private void init() {
        // For other user types the adapter is never built, which is why onHiddenChanged repeats
        // this check before loading.
        if (Settings.getUserType() == 1) {

            swipeLayout.setColorSchemeResources(R.color.app_theme);
            // 设置手指在屏幕下拉多少距离会触发下拉刷新
            swipeLayout.setDistanceToTriggerSync(300);
            // 设定下拉圆圈的背景
            swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
            swipeLayout.setOnRefreshListener(mRefreshListener);
            // The adapter gets this exact list instance, so clearing and refilling it in onSuccess
            // is what it shows after notifyDataSetChanged.
            mAdapter = new StatisticsAdapter(getActivity(),mStatistics);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setAdapter(mAdapter);
            getStatistics();
        } else {
            getView().findViewById(R.id.view_no_authority).setVisibility(View.VISIBLE);
        }
    }

    private void getStatistics() {
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(getActivity(),false) {
                @Override
                public void onSuccess(HttpResult result) {
                    // Cleared first so keys missing from the new answer drop out of the list.
                    mStatistics.clear();
                    // Each key of the data object except "normal" becomes one row; for example
                    // {"normal":{...},"speeding":{"current":3,"delta":-1}} gives one
                    // Statistics("speeding", 3, -1).
                    for (Map.Entry<String, JsonElement> entry : result.getData().entrySet()) {
                        if ("normal".equals(entry.getKey())) {
                            continue;
                        }
						JsonObject data = entry.getValue().getAsJsonObject();
                        mStatistics.add(new Statistics(entry.getKey(),data.get("current").getAsInt(),data.get("delta").getAsInt()));
                    }
                    // Sorted before the redraw so the list appears in DataComparator order.
                    Collections.sort(mStatistics, new DataComparator());
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onEnd() {
                    super.onEnd();
                    swipeLayout.setRefreshing(false);
                    mIsRefreshing = false;
                }
            };
            new StatisticsListRequest(getActivity()).asyncExecute(callback);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible again, for the user type that has the list.
        if (!hidden && Settings.getUserType() == 1) {
            getStatistics();
        }
    }
}
