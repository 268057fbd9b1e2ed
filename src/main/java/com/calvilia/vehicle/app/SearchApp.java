/*
 * Searches groups and vehicles by the text typed into a box, waiting for typing to pause before
 * asking the server. afterTextChanged resets a 2000 ms countdown on each qualifying edit and
 * starts a waiting thread if none is running. When the countdown ends, onSearch runs on the UI
 * thread, clears the list, shows the progress bar and sends the request. The success callback
 * drops replies whose keywords no longer match the box, builds a MotorcadePage from them and shows
 * it, adding a footer when there are 50 or more results. Tapping an entry opens the group list,
 * the vehicle info or the map, then closes this screen.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.VehicleAdapter;
import com.calvilia.vehicle.bean.BaseVehicle;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.MotorcadePage;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.VehicleSearchRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;

@InjectContentView(layout = R.layout.app_search)
public class SearchApp extends BaseApp {

    @InjectView(id = R.id.edit_search)
    private EditText editSearch;
    @InjectView(id = R.id.btn_clear)
    private ImageView btnClear;
    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;
    @InjectView(id = R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(id = R.id.tv_hint)
    private TextView tvHint;
    @InjectView(id = R.id.tv_empty_hint)
    private TextView tvEmptyHint;

    private VehicleAdapter adapter;
    private List<BaseVehicle> motorcades;
    private MotorcadePage page;

    /**
     * Written by the UI thread on each edit and counted down by the waiting thread. With no
     * further typing it goes 2000, 1800, down to 200 in nine 200 ms sleeps, about 1.8 s; each edit
     * sets it back to 2000 and lengthens the wait.
     */
    private volatile int waitingTime = 2000;
    private String searchWords;
    /**
     * True while a waiting thread is running, so edits during the wait reset the countdown instead
     * of starting another thread.
     */
    private volatile boolean calculating;

    /**
     * Text of the footer that marks a large result set.
     */
    private final String MORE = "•••";
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        motorcades = new ArrayList<>();
        adapter = new VehicleAdapter(motorcades, this);
        listVehicle.setAdapter(adapter);
        footerView = View.inflate(this, R.layout.footer_view_clear, null);
        ((TextView) footerView.findViewById(R.id.text)).setText(MORE);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The footer only shows a notice; it loads nothing more.
                showLongToast(R.string.search_more_notice);
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so leading and trailing spaces don't count toward the length rule.
                searchWords = editSearch.getText().toString().trim();
                waitingTime = 2000;
                // A search qualifies when the text is longer than 3 characters or has a CJK
                // character: "abcd" qualifies, "abc" does not, and a single CJK character does.
                if (searchWords.length() > 3 || isContainsChinese(searchWords)) {
                    // A thread is already waiting; it will search with the newest text, because
                    // onSearch reads searchWords only when it runs.
                    if (calculating) return;
                    calculating = true;
                    // Wait until typing has paused before searching
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                while (waitingTime > 200) {
                                    waitingTime = waitingTime - 200;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Cleared before onSearch is posted, so an edit after that
                                // search has run starts a new wait.
                                calculating = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSearch();
                                    }
                                });
                            }
                        }
                    }).start();
                } else if (searchWords.length() < 4) {
                    tvHint.setVisibility(View.VISIBLE);
                    listVehicle.setVisibility(View.GONE);
                    btnClear.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    tvEmptyHint.setVisibility(View.GONE);
                }
            }
        });
    }

    @InjectClick(id = R.id.btn_clear)
    public void actionDelete(View view) {
        editSearch.setText("");
    }

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseVehicle baseVehicle = motorcades.get(position);
        if (baseVehicle.getVehicleStatus() == 0) {
            // A status-0 entry is a group and opens the group list for the motorcade with that id.
            Windows.getInstance().goMotorcadeListApp(this, page.getMotorcades().get(baseVehicle.getId()), false);
        } else {
            if (User.hasShowTerminalAuthority) {
                Windows.getInstance().goVehicleInfoApp(this, page.getVehicles().get(baseVehicle.getId()));
            } else {
                Intent intent = new Intent("com.calvilia.vehicle.map_common");
                intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SHOW);
                Vehicle vehicle = page.getVehicles().get(baseVehicle.getId());
                intent.putExtra("vehicle_e", vehicle);
                intent.putExtra("vehicle_id", vehicle.getId());
                sendBroadcast(intent);
                closeVehicleList();
            }

        }
        // Each branch ends here: the MotorcadeListApp screen is removed through removeActivity,
        // and then this search screen finishes.
        removeActivity(MotorcadeListApp.class);
        this.finish();
    }

    private boolean isContainsChinese(String word) {
        // The range U+4E00 to U+9FA5 is the main CJK Unified Ideographs block; find() is true as
        // soon as any single character falls in it.
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(word);
        return matcher.find();
    }

    @SuppressWarnings("Duplicates")
    private void onSearch() {
        // The length rule is checked again on the newest text, which may have changed while the
        // thread was waiting.
        if (searchWords.length() <= 3) {
            if (!isContainsChinese(searchWords))
                return;
        }
        // Any footer left over from a previous large result is removed before new results arrive.
        listVehicle.removeFooterView(footerView);
        if (!listVehicle.isShown()) {
            listVehicle.setVisibility(View.VISIBLE);
            tvEmptyHint.setVisibility(View.GONE);
        }
        // Old results are cleared at once so they don't stay on screen while the request is
        // pending.
        motorcades.clear();
        adapter.notifyDataSetChanged();
        btnClear.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.GONE);
        listVehicle.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(SearchApp.this) {
            @Override
            public void onStart(Subscription subscription) {
                super.onStart(subscription);
            }

            @Override
            public void onSuccess(HttpResult result) {
                JsonObject jsonObject = result.getData();

                // The server echoes the keywords it searched for, and a reply to an older query is
                // dropped; for example, a reply for "abcd" is ignored once the box reads "abcde".
                String currentSearchWords = editSearch.getText().toString().trim();
                String words = jsonObject.get("keywords").getAsString();
                if (!currentSearchWords.equals(words))
                    return;

                Gson gson = new Gson();
                page = new MotorcadePage();
                Map<String, Motorcade> motorcadeMap = page.getMotorcades();
                int group = 0;
                // "groups" may be absent and then counts as 0, while "cars" is read without a
                // presence check.
                if (jsonObject.has("groups")) {
                    JsonArray groups = jsonObject.getAsJsonArray("groups");
                    group = groups.size();
                    for (int i = 0; i < groups.size(); i++) {
                        Motorcade motorcade = gson.fromJson(groups.get(i), Motorcade.class);
                        motorcadeMap.put(motorcade.getId(), motorcade);
                    }
                }
                Map<String, Vehicle> vehicleMap = page.getVehicles();
                JsonArray cars = jsonObject.getAsJsonArray("cars");
                int car = cars.size();
                int searchCount = group + car;
                for (int i = 0; i < cars.size(); i++) {
                    Vehicle vehicle = gson.fromJson(cars.get(i), Vehicle.class);
                    vehicleMap.put(vehicle.getId(), vehicle);
                }
                if (currentSearchWords.length() > 0) {
                    setView(page);
                    progressBar.setVisibility(View.GONE);
                    // 50 or more entries in total add the footer; for example, 30 groups and 20
                    // cars make 50 and show it, while 49 do not.
                    if (searchCount > 49) {
                        listVehicle.addFooterView(footerView);
                    }
                }
            }

            @Override
            public void onError(String message, int errorCode) {
                super.onError(message, errorCode);
                page = new MotorcadePage();
                // After an error the empty result is shown only while the text still qualifies
                // for a search: longer than 3 characters, or holding a CJK character.
                String text = editSearch.getText().toString().trim();
                // Uses the same qualifying rule as afterTextChanged, so short text that has
                // already returned to the hint state is not covered by an empty list.
                if (text.length() > 3 || isContainsChinese(text)) {
                    setView(page);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        VehicleSearchRequest request = new VehicleSearchRequest(this);
        request.setWords(searchWords);
        request.setType(1);
        // The inline progress bar shows the wait instead of a progress dialog.
        callback.setShowProgressDialog(false);
        request.asyncExecute(callback);
    }

    private void setView(MotorcadePage page) {
        motorcades.clear();
        motorcades.addAll(page.getList());
        adapter.notifyDataSetChanged();
        // An empty result swaps the list for the empty hint; the next onSearch makes the list
        // visible again.
        if (page.getList().size() == 0) {
            listVehicle.setVisibility(View.GONE);
            tvEmptyHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the screen finishes.
        hideKeyboard();
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
