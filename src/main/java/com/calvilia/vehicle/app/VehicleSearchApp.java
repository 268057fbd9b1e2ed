/*
 * Lets the user find a vehicle by typing in a search box. An empty box lists stored history with a
 * clear-history footer. Typing more than 3 characters starts a background countdown, and once the
 * typing stops a network search runs whose results replace the list. A response whose keywords no
 * longer match the box is dropped. The vehicles list backs the adapter and holds either the
 * history or the results. The single footer view serves as both the clear-history button and the
 * "more" marker, and its label decides what a tap does. Picking a row broadcasts to the map screen
 * and closes the page.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.calvilia.vehicle.adapter.VehicleSearchAdapter;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.db.HistoryDao;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.VehicleSearchRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索车辆 页面
 */
@InjectContentView(layout = R.layout.app_vehicle_search)
public class VehicleSearchApp extends BaseApp {

    @InjectView(id = R.id.edit_search)
    private EditText editSearch;

    @InjectView(id = R.id.progress_bar)
    private ProgressBar progressBar;

    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;

    @InjectView(id = R.id.tv_empty_hint)
    private TextView tvEmptyHint;

    @InjectView(id = R.id.btn_clear)
    private ImageView btnClear;

    /**
     * A single footer view plays two roles. Its text, CLEAR or MORE, decides what a tap does, and
     * its on-screen state guards both showHistorySearch and afterSearch.
     */
    private View clearView;
    private TextView footerViewText;
    private VehicleSearchAdapter adapter;
    /**
     * The adapter's backing list is assigned once and only ever cleared and refilled, so the
     * adapter stays bound to the same instance.
     */
    private List<Vehicle> vehicles;
    /**
     * History is loaded from HistoryDao once in init. The clear tap empties both this list and the
     * database.
     */
    private List<Vehicle> vehiclesHistory;
    /**
     * Holds the trimmed box text, refreshed on every edit. onSearch reads it when the countdown
     * ends.
     */
    private String searchWords;
    private HistoryDao historyDao;
    private final String CLEAR = "清除历史记录";
    private final String MORE = "•••";
    /**
     * Shared between the UI thread and the countdown thread. While searching is true, at most one
     * countdown thread runs.
     */
    private volatile boolean searching;
    /**
     * Holds the milliseconds left before searching. Every edit resets it to 2000, and the thread
     * removes 200 per 200 ms sleep while it is above 200. From 2000 that takes 9 steps, about 1.8
     * s after the last edit.
     */
    private volatile int waitingTime = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        historyDao = new HistoryDao(this);
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit hides both the list and the empty hint until history or new results
                // are shown again.
                tvEmptyHint.setVisibility(View.GONE);
                listVehicle.setVisibility(View.GONE);
                searchWords = editSearch.getText().toString().trim();
                waitingTime = 2000;
                // An empty box brings back the history view and hides the clear button.
                if (searchWords.length() == 0) {
                    showHistorySearch();
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                    // Only text longer than 3 characters starts a search. For example, "ab12"
                    // searches and "ab1" does not.
                    if (searchWords.length() > 3) {
                        // If a countdown is already running, the edit has only reset waitingTime,
                        // which pushes the search back.
                        if (!searching) {
                            searching = true;
                            // 搜索防抖：输入停止后再发起搜索
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (waitingTime > 200) {
                                        waitingTime -= 200;
                                        SystemClock.sleep(200);
                                    }
                                    // Cleared before the search is posted, so an edit after that
                                    // search has run starts a new countdown.
                                    searching = false;
                                    // onSearch touches views, so it is posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onSearch();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
            }
        });
        vehicles = new ArrayList<>();
        adapter = new VehicleSearchAdapter(vehicles, this, true);
        listVehicle.setAdapter(adapter);
        // The footer is inflated without a parent and is added to or removed from the ListView as
        // needed.
        clearView = View.inflate(this, R.layout.footer_view_clear, null);
        clearView.setVisibility(View.GONE);
        footerViewText = (TextView) clearView.findViewById(R.id.text);
        clearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CLEAR wipes the stored and in-memory history and then redraws the empty history
                // view. MORE only shows a notice toast.
                if (footerViewText.getText().equals(CLEAR)) {
                    historyDao.deleteAll();
                    vehiclesHistory.clear();
                    showHistorySearch();
                } else {
                    showLongToast(R.string.search_more_notice);
                }
            }
        });
        // History must be loaded before showHistorySearch, which reads it.
        vehiclesHistory = historyDao.getHistory();
        showHistorySearch();
    }


    /**
     * 清除输入内容
     *
     * @param view
     */
    @InjectClick(id = R.id.btn_clear)
    public void actionDelete(View view) {
        // Setting empty text fires afterTextChanged, which shows the history and hides this
        // button.
        editSearch.setText("");
    }

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty box means the list shows history, and a non-empty box means search results. A
        // search pick is saved to history and sent with action MAP_ACTION_SHOW plus the vehicle. A history
        // pick sends action MAP_ACTION_SEARCH with only the id.
        String searchText = editSearch.getText().toString().trim();
        // position indexes vehicles directly. The footer is added as not selectable.
        Vehicle vehicle = vehicles.get(position);
        Intent intent;
        if (searchText.length() > 0) {
            historyDao.add(vehicle);
            intent = new Intent("com.calvilia.vehicle.map_common");
            intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SHOW);
            intent.putExtra("vehicle_e", vehicle);
            intent.putExtra("vehicle_id", vehicle.getId());
            sendBroadcast(intent);
            onBackPressed();
        } else {
            intent = new Intent("com.calvilia.vehicle.map_common");
            intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SEARCH);
            intent.putExtra("vehicle_id", vehicle.getId());
            sendBroadcast(intent);
            onBackPressed();
        }
    }

    /**
     * 异步搜索
     */
    private void onSearch() {
        // The length is checked again because the box may have been shortened during the
        // countdown.
        if (searchWords.length() <= 3) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (!listVehicle.isShown()) {
            listVehicle.setVisibility(View.VISIBLE);
            tvEmptyHint.setVisibility(View.GONE);
        }
        if (searchWords.length() > 0) {
            // Old rows and the footer are removed before the request. The progress bar then stays
            // visible until a response arrives.
            vehicles.clear();
            adapter.notifyDataSetChanged();
            clearView.setVisibility(View.GONE);
            listVehicle.removeFooterView(clearView);
            progressBar.setVisibility(View.VISIBLE);
            HttpCallback<HttpResult> httpResultHttpCallback = new HttpCallback<HttpResult>(this) {

                @Override
                public void onSuccess(HttpResult result) {
                    JsonObject data = result.getData();
                    // Stale responses are dropped. The returned "keywords" are compared with the
                    // box as it is now. For example, a reply for "abcd" that arrives after the
                    // user typed "abcde" is ignored.
                    String inputWords = editSearch.getText().toString().trim();
                    String words = data.get("keywords").getAsString();
                    if (!inputWords.equals(words)) {
                        return;
                    }
                    JsonArray arrayCar = data.getAsJsonArray("cars");
                    // This local list shadows the field. Each element is parsed by Gson and has
                    // init() called before it is handed to afterSearch.
                    List<Vehicle> vehicles = new ArrayList<>();
                    Gson gson = new Gson();
                    for (int i = 0; i < arrayCar.size(); i++) {
                        Vehicle vehicle = gson.fromJson(arrayCar.get(i), Vehicle.class);
                        vehicle.init();
                        vehicles.add(vehicle);
                    }
                    if (inputWords.length() > 0) {
                        afterSearch(inputWords, vehicles);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String error, int code) {
                    super.onError(error, code);
                    // On failure the list is hidden and the empty hint is shown instead.
                    progressBar.setVisibility(View.GONE);
                    listVehicle.setVisibility(View.GONE);
                    tvEmptyHint.setVisibility(View.VISIBLE);
                }
            };
            VehicleSearchRequest vehicleSearchRequest = new VehicleSearchRequest(this);
            vehicleSearchRequest.setWords(searchWords);
            vehicleSearchRequest.setType(1);
            // No dialog is shown; the inline progressBar is the only indicator.
            httpResultHttpCallback.setShowProgressDialog(false);
            vehicleSearchRequest.asyncExecute(httpResultHttpCallback);

        } else {
            adapter.setSearchWord("");
            showHistorySearch();
        }
    }

    /**
     * 请求后台之后
     *
     * @param searchWord
     * @param vehicles
     */
    private synchronized void afterSearch(String searchWord, List<Vehicle> vehicles) {
        // onSearch hides the footer before every request. A visible footer therefore means the
        // history view was shown again after the request was sent, and these results are not
        // applied.
        if (clearView.isShown()) {
            return;
        }
        this.vehicles.clear();
        this.vehicles.addAll(vehicles);
        adapter.setSearchWord(searchWord);
        adapter.notifyDataSetChanged();
        if (vehicles.size() == 0) {
            listVehicle.setVisibility(View.GONE);
            tvEmptyHint.setVisibility(View.VISIBLE);
            clearView.setVisibility(View.GONE);
        } else {
            // 50 or more results add the MORE footer, and tapping it only shows a notice. For
            // example, 50 rows get the footer and 49 do not.
            if (vehicles.size() > 49) { //显示更多按钮
                listVehicle.addFooterView(clearView, null, false);
                clearView.setVisibility(View.VISIBLE);
                footerViewText.setText(MORE);
            } else {
                clearView.setVisibility(View.GONE);
                listVehicle.removeFooterView(clearView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before finishing, then the zoom-out animation replaces the
        // default transition.
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.zoomout_open, R.anim.zoomout);
    }

    /**
     * Refills vehicles with the stored history and adds the CLEAR footer when there is any
     * history. For example, 3 stored vehicles give three rows plus the footer.
     */
    private void showHistorySearch() {
        vehicles.clear();
        if (vehiclesHistory.size() > 0) {
            vehicles.addAll(vehiclesHistory);
            listVehicle.setVisibility(View.VISIBLE);
            // If the footer is already on screen, the method returns before adding it again.
            if (clearView.isShown()) {
                return;
            }
            clearView.setVisibility(View.VISIBLE);
            footerViewText.setText(CLEAR);
            listVehicle.addFooterView(clearView, null, false);
        } else {
            // With no history the footer is hidden and detached, and the list is refreshed empty.
            clearView.setVisibility(View.GONE);
            listVehicle.removeFooterView(clearView);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, keyed by the simple class name
        // "VehicleSearchApp".
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
}
