/*
 * Lists a vehicle's alerts in a swipe-menu list, starting with the alerts passed in the intent and
 * then reloading them from the server. init sets the range from today's midnight to the current
 * minute, wires the adapter and a one-item swipe menu that opens an alert on the map, and then
 * calls onInquiry. onInquiry empties the shared list, sends a WarningSearchRequest for the range
 * and type, appends the results sorted newest first, and refreshes the adapter when the request
 * ends. A new range and type picked in the time selector come back through onActivityResult and
 * run onInquiry again. The nested InquiryView is a panel that uses a Scroller to slide its
 * contents out of view and back.
 */
package com.calvilia.vehicle.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.AlertAdapter;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.WarningSearchRequest;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.swipeListview.SwipeMenu;
import com.calvilia.vehicle.view.swipeListview.SwipeMenuCreator;
import com.calvilia.vehicle.view.swipeListview.SwipeMenuItem;
import com.calvilia.vehicle.view.swipeListview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@InjectContentView(layout = R.layout.app_alert) public class AlertApp extends BaseApp {

    @InjectView(id = R.id.list_alert) private SwipeMenuListView listAlert;

    private AlertAdapter adapter;
    /**
     * The same list object is handed to AlertAdapter, and onInquiry changes it in place before
     * notifying the adapter.
     */
    private List<Alert> alerts;

    /**
     * Epoch milliseconds, divided by 1000 into seconds only when the request is built.
     */
    private long mStartTime, mEndTime;
    /**
     * Holds the chosen alert type as a string resource id, and onInquiry maps it to the server's
     * keyword.
     */
    private int mTypeStringId = R.string.alert_type_all;
    /**
     * Matches the time selector's reply in onActivityResult.
     */
    private final int REQUEST_CODE = 2;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        Drawable arrow = getResources().getDrawable(R.mipmap.date_arrow_down);
        arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());

        // Worked example: at 14:37:52 the end becomes today at 14:37:00 and the start today at
        // 00:00:00. Milliseconds are left as they are, and the division by 1000 later drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        mEndTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        mStartTime = calendar.getTimeInMillis();

        // Must be a list that can be changed, since it is shown at once and then cleared and
        // refilled by every query.
        alerts = (List<Alert>) getIntent().getSerializableExtra("alerts");
        adapter = new AlertAdapter(this, alerts);
        listAlert.setAdapter(adapter);
        listAlert.setMenuCreator(creator);
        listAlert.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the item's place within the swipe menu. The creator adds just one item,
                // so index 0 opens the map for the alert in that row.
                switch (index) {
                    case 0:
                        Windows.getInstance().goAlertMapApp(AlertApp.this, alerts.get(position));
                        break;
                }
            }
        });
        onInquiry();
    }

    SwipeMenuCreator creator = new SwipeMenuCreator() {
        @Override public void create(SwipeMenu menu) {
            // Only rows of view type 0 get a menu; other types get none.
            switch (menu.getViewType()) {
                case 0: createMenu(menu); break;
            }
        }

        private void createMenu(SwipeMenu menu) {
            SwipeMenuItem item = new SwipeMenuItem(AlertApp.this);
            item.setTitle(R.string.go_map);
            item.setTitleSize(16);
            item.setTitleColor(Color.WHITE);
            item.setBackground(R.drawable.bt_green);
            // A 100dp width is converted to pixels for the current screen density.
            item.setWidth(Tools.dip2px(AlertApp.this, 100));
            menu.addMenuItem(item);
        }
    };

    private void onInquiry() {
        String vehicleId = Settings.getVehicleId();
        // With no vehicle id no request is sent, and the list keeps the alerts from the intent.
        if (vehicleId.length() == 0) {
            return;
        }
        // Cleared before sending so results from the previous range or type do not stay in the
        // list, and the adapter is told at once so the list shows none of them meanwhile.
        alerts.clear();
        adapter.notifyDataSetChanged();
        HttpCallback callback = new HttpCallback<JsonObject>(this){

            @Override
            public void onSuccess(JsonObject response) {
                Gson gson = new Gson();
                // The "data" element of the response is parsed as a list of Alert and appended to
                // the list that was just cleared.
                alerts.addAll(gson.<List<Alert>>fromJson(response.get("data"), new TypeToken<List<Alert>>() {}.getType()));
                Collections.sort(alerts, new DateComparator());
            }

            @Override
            public void onError(String errorMessage, int errorId) {
                super.onError(errorMessage, errorId);
            }

            @Override public void onEnd() {
                super.onEnd();
                // The adapter is refreshed here rather than in onSuccess, so the list is redrawn
                // however the request ends.
                adapter.notifyDataSetChanged();
            }
        };
        WarningSearchRequest request = new WarningSearchRequest(this);
        request.setVehicleId(vehicleId);
        // The server takes seconds, so for example 1700000000123 ms is sent as 1700000000.
        request.setBeginTime(mStartTime / 1000);
        request.setEndTime(mEndTime / 1000);

        // Maps the type's resource id to a server keyword. Any id not listed here, including
        // alert_type_all, sends "all".
        String type =
        mTypeStringId == R.string.alert_type_offline ? "off_line" :
        mTypeStringId == R.string.alert_type_low_power ? "low_power" :
        mTypeStringId == R.string.alert_type_disconnection ? "pull_out" :
        mTypeStringId == R.string.alert_type_urgency? "in_emergency_mode" :
        mTypeStringId == R.string.alert_type_waiting? "wait_4_emergency" :
        mTypeStringId == R.string.park_overtime? "long_stop" :
        mTypeStringId == R.string.low_power_accumulator? "low_voltage" :
        mTypeStringId == R.string.overspeed? "over_speed" :
        mTypeStringId == R.string.light_sensed? "light_sensed" : "all";
        request.setSearchType(type);
        request.asyncExecute(callback);
    }

    class DateComparator implements Comparator<Alert> {

        @Override
        public int compare(Alert lhs, Alert rhs) {
            // Sorts descending by timestamp using comparisons rather than subtraction, so a long
            // difference is never cut down to an int. For lhs 200 and rhs 100 it returns -1, so
            // the newer alert comes first.
            return lhs.timestamp > rhs.timestamp ? -1 : lhs.timestamp < rhs.timestamp ? 1 : 0;
        }
    }

    @InjectClick(id = R.id.tv_time) public void actionTime(View view) {
        // Passes the current range and type so the selector opens with them; its answer returns
        // through onActivityResult under REQUEST_CODE.
        Windows.getInstance().goTimeSelectorApp(this,
                mStartTime, mEndTime, mTypeStringId, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection or any other request code leaves the range and type unchanged and
        // sends no new query.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            mStartTime = data.getLongExtra("start_time", 0);
            mEndTime = data.getLongExtra("end_time", 0);
            // Missing extras fall back to 0 for the times and to alert_type_all for the type.
            mTypeStringId = data.getIntExtra("selected_id", R.string.alert_type_all);
            onInquiry();
        }
    }

    private static class InquiryView extends LinearLayout {
        @InjectView(id = R.id.trace_inquiry_contents) private View contentsView;

        private Scroller scroller;
        public InquiryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            scroller = new Scroller(context);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            // Binds contentsView once the layout is inflated, and dismiss needs it for its height.
            Inject.init(this, this);
        }

        public void actionCtrl(View view) {
            // A scroll offset of 0 means the contents are fully shown, so the call hides them; any
            // other offset shows them again.
            if (getScrollY() == 0) {
                dismiss();
            } else {
                show();
            }
        }

        @Override
        public void computeScroll() {
            // On each frame the view jumps to the scroller's current position and asks to redraw,
            // until the animation ends.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
            }
        }

        public void show() {
            int y = getScrollY();
            // Scrolls from y back to 0, with the duration in ms equal to the distance. For example
            // y=300 takes 300 ms, and y=0 does not move.
            scroller.startScroll(0, y, 0, -y, y);
            postInvalidate();
        }

        public void dismiss() {
            int y = getScrollY();
            // The distance left to hide the contents: height 400 at offset 100 gives dy=300, which
            // runs for 300 ms.
            int dy = contentsView.getMeasuredHeight() - y;
            scroller.startScroll(0, y, 0, dy, dy);
            postInvalidate();
        }

        public void dismissWithoutAnimation() {
            int y = getScrollY();
            int dy = contentsView.getMeasuredHeight() - y;
            // Covers the same distance as dismiss but in 1 ms, so the jump is seen at once.
            scroller.startScroll(0, y, 0, dy, 1);
            postInvalidate();
        }
    }
}
