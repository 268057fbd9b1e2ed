/*
 * Shows the terminal list passed in the launching intent and keeps it current. A one-minute timer
 * redraws the list, and every tenth tick it requests last and next communication times for the
 * operable terminals. A broadcast carrying a new list replaces the shown items while carrying over
 * each terminal's last time and finding and tracking flags, matched by tid. After each change the
 * list is rebroadcast on a child action unless isActivityOnShow reports this class, and pressing
 * back returns the list as the result. The receiver and timer start in onCreate and stop in
 * onDestroy, which also clears the adapter so that late ticks do nothing.
 */
package com.calvilia.vehicle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.adapter.TerminalOperationAdapter;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.CommunicateTimeRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@InjectContentView(layout = R.layout.app_terminal_operation)
public class TerminalOperationApp extends BaseApp {

    @InjectView(id = R.id.list_terminal)
    private ListView listTerminal;
    private TerminalOperationAdapter adapter;
    private ArrayList<Terminal> mTerminals;
    private Timer mTimer;
    private int minutesPassed = 0;
    private boolean showLocationType;
    /**
     * Merges an incoming list into mTerminals in place. The old entries are indexed by tid before
     * the list is cleared, because clearing first would leave nothing to copy from.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("terminals")) {
                List<Terminal> terminals = (ArrayList<Terminal>) intent.getExtras().get("terminals");
                if (terminals != null) {
                    // If a tid appears twice in the old list, the later entry wins; if it appears
                    // twice in the new list, both copies get the same carried-over values.
                    Map<String, Terminal> old = new HashMap<String, Terminal>();
                    for (Terminal t : mTerminals) {
                        old.put(t.getTid(), t);
                    }

                    mTerminals.clear();
                    mTerminals.addAll(terminals);
                    for (Terminal t : mTerminals) {
                        String tid = t.getTid();
                        // A terminal with no earlier entry keeps whatever last time and flags its
                        // broadcast copy already carried.
                        if (old.containsKey(tid)) {
                            Terminal o = old.get(tid);
                            t.setLastTime(o.getLastTime());
                            t.setOnFinding(o.isOnFinding());
                            t.setOnTracking(o.isOnTracking());
                        }
                    }

                    adapter.notifyDataSetChanged();
                    broadcastUpdate();
                }
            }
        }
    };
    /**
     * Runs on the Timer's own thread, so the redraw and the counter are posted to the UI thread,
     * where the adapter and list are used.
     */
    private TimerTask mTask = new TimerTask() {
        @Override
        public void run() {
            if (adapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before onDestroy finds the adapter released and does
                        // nothing.
                        if (adapter == null) {
                            return;
                        }
                        adapter.notifyDataSetChanged();
                        // With a 60-second period, ticks 1 to 9 only redraw. Tick 10 resets the
                        // count to 0 and refreshes the times, which gives a refresh about every
                        // ten minutes.
                        if (++minutesPassed >= 10) {
                            minutesPassed = 0;
                            refreshTime();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilia.vehicle.terminal_update");
        registerReceiver(receiver, filter);
        init();
    }

    private void init() {
        titleView.setText(R.string.finding_car_operation);
        // Null when the intent has no "terminals" extra; then no adapter is set, and refreshTime
        // returns at once.
        mTerminals = (ArrayList<Terminal>) getIntent().getExtras().get("terminals");

        if (mTerminals != null) {
            adapter = new TerminalOperationAdapter(this, mTerminals);
            listTerminal.setAdapter(adapter);
        }
        refreshTime();
        mTimer = new Timer();
        // The first tick comes after 60 seconds, and the refreshTime call above covers the start.
        mTimer.schedule(mTask, 60000, 60000);
    }

    /**
     * Queries times for operable terminals only, and sends no request when there are none or the
     * screen was opened without a terminal list. Response rows for tids not asked for are ignored.
     */
    public void refreshTime() {
        if (mTerminals == null) {
            return;
        }
        // The map lets each response row find its terminal by tid, and the list forms the request.
        final Map<String, Terminal> terminals = new HashMap<String, Terminal>();
        List<String> tids = new ArrayList<String>();
        for (Terminal t : mTerminals) {
            if (t.isOperable()) {
                terminals.put(t.getTid(), t);
                tids.add(t.getTid());
            }
        }
        if (tids.size() > 0) {
            HttpCallback<JsonObject> callback = new HttpCallback<JsonObject>(this) {
                @Override
                public void onSuccess(JsonObject object) {
                    JsonArray array = object.getAsJsonArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject o = array.get(i).getAsJsonObject();
                        Terminal terminal = terminals.get(o.get("tid").getAsString());
                        if (terminal != null) {
                            // last_time and next_time are stored as the terminal's last time and
                            // emergency time; a row missing either field makes the get call return
                            // null.
                            terminal.setLastTime(o.get("last_time").getAsLong());
                            terminal.setEmergencyTime(o.get("next_time").getAsLong());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    broadcastUpdate();
                }
            };
            CommunicateTimeRequest request = new CommunicateTimeRequest(this);
            request.setTids(tids);
            request.asyncExecute(callback);
        }
    }

    /**
     * Sends the list on the child action only when isActivityOnShow returns false for this class.
     */
    private void broadcastUpdate() {
        if (isActivityOnShow(TerminalOperationApp.class)) {
            return;
        }
        Intent update = new Intent("com.calvilia.vehicle.terminal_update_child");
        update.putExtra("terminals", mTerminals);
        sendBroadcast(update);
    }

    @InjectItemClick(id = R.id.list_terminal)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onBackPressed() {
        // Returns the merged list, with any times and flags gained here, to the screen that opened
        // this one.
        Intent intent = new Intent();
        intent.putExtra("terminals", mTerminals);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops future ticks, and clearing the adapter makes runnables that were
        // already posted return early. The receiver is unregistered to match the registration in
        // onCreate.
        mTimer.cancel();
        mTimer = null;
        adapter = null;
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
