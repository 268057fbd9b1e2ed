/*
 * Fetches the announcement with GetWarningRequest when the screen is created and fills the two
 * text views when the reply arrives. Each view is set only when the reply's data object has its
 * field. A partial reply leaves the other view as the layout left it.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GetWarningRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.google.gson.JsonObject;

/**
 * Opened, with every other screen closed, when the platform answers status 998: shows the
 * platform's announcement and the time it covers (seconds since the epoch in the reply).
 */
@InjectContentView(layout = R.layout.app_notice)
public class NoticeApp extends BaseApp {

    @InjectView(id = R.id.tv_notice_time)
    private TextView tvTime;
    @InjectView(id = R.id.tv_notice_content)
    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.title_notice);
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                JsonObject data = result.getData();
                if (data.has("content")) {
                    tvContent.setText(data.get("content").getAsString());
                }
                // Both times must be present. The reply gives seconds and formatYMDHM is given
                // milliseconds, so each is multiplied by 1000; for example 1500000000 becomes
                // 1500000000000.
                if (data.has("notice_start_time") && data.has("notice_end_time")) {
                    tvTime.setText(getString(R.string.notice_time,
                            TimeFormatter.formatYMDHM(data.get("notice_start_time").getAsLong() * 1000),
                            TimeFormatter.formatYMDHM(data.get("notice_end_time").getAsLong() * 1000)));
                }
            }
        };
        // Sent last, after super.onCreate has set up the views that the callback writes to and the
        // title.
        new GetWarningRequest(this).asyncExecute(callback);
    }
}
