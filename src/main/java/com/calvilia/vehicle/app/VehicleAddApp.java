/*
 * Form for adding a vehicle, with an activation code, a VIN (bar code), a car number and one of
 * four icons. Either code field can be filled by scanning; typeId records which field the scan
 * result goes to. checkAll keeps trimmed copies of the fields and enables the add button.
 * addVehicle sends a TerminalAddRequest, and on error code 1510 it asks the user before resending
 * with the forced flag. When VIN permission is set, typing in the VIN field shows matching VINs
 * from VinDao in a pop-up list that closes on focus changes or touches outside it.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.adapter.SimpleAdapter;
import com.calvilia.vehicle.db.VinDao;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.TerminalAddRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.utils.Windows;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;
import com.calvilia.vehicle.view.HeightLimitListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@InjectContentView(layout = R.layout.app_vehicle_add)
public class VehicleAddApp extends BaseApp {

    @InjectView(id = R.id.edit_2d_code)
    private LineEditText edit2dCode;
    @InjectView(id = R.id.edit_bar_code)
    private LineEditText editBarCode;
    @InjectView(id = R.id.edit_car_num)
    private LineEditText editCarNum;
    @InjectView(id = R.id.btn_add)
    private LoginButton btnAdd;
    @InjectView(id = R.id.check_motorcycle)
    private ImageView checkMotorcycle;
    @InjectView(id = R.id.check_car)
    private ImageView checkCar;
    @InjectView(id = R.id.check_truck)
    private ImageView checkTruck;
    @InjectView(id = R.id.check_bus)
    private ImageView checkBus;

    //vin 提示列表
    @InjectView(id = R.id.list_vin)
    private HeightLimitListView listVin;

    /**
     * Trimmed snapshots of the three fields, refreshed by checkAll and read by addVehicle.
     */
    private String _2dCode;
    private String barCode;
    private String carNum;

    /**
     * Icon choice: 1 motorcycle, 2 car, 3 truck, 4 bus. It starts from the icon saved after the
     * last successful add.
     */
    private int iconId;
    /**
     * Set by clickListener before the scanner opens and read in onActivityResult: 1 fills the
     * activation code, 2 fills the VIN.
     */
    private int typeId;
    /**
     * An empty pid sends the user to the main screen after a successful add; otherwise result code
     * 2 is returned to the caller.
     */
    private String pid;

    private String[] data;

    //vin提示列表相关
    private boolean vinPermission;
    /**
     * Created only when vinPermission is true, so showVinList may only be reached behind that
     * flag.
     */
    private VinDao vinDao;
    /**
     * Backing list shared with adapter; showVinList changes it in place so the adapter sees the
     * new contents.
     */
    private List<String> vins = new ArrayList<>();
    private SimpleAdapter adapter;

    /**
     * Any edit re-checks the add button. VIN suggestions are queried only once the VIN text is
     * longer than two characters: "AB" hides the list, "ABC" looks up matches.
     */
    LineEditText.EditTextAction action = new LineEditText.EditTextAction() {
        @Override
        public void onTextChanged(View view, EditText editText, String content) {
            checkAll();
            //vin提示列表
            if (vinPermission && view.getId() == R.id.edit_bar_code) {
                if (content.length() > 2) {
                    showVinList(content);
                } else {
                    if (listVin.isShown()) {
                        listVin.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onFocusChange(View view, EditText editText, boolean hasFocus) {
            // Any focus change in any of the three fields closes the suggestion list.
            hideVinList();
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_2d_code:
                    typeId = 1;
                    Windows.getInstance().goQrCodeApp(VehicleAddApp.this);
                    break;
                case R.id.edit_bar_code:
                    typeId = 2;
                    Windows.getInstance().goQrCodeApp(VehicleAddApp.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        titleView.setText(R.string.terminal_add);
        init();
    }

    private void init() {
        pid = getIntent().getStringExtra("pid");
        iconId = Settings.getVehicleIcon();

        vinPermission = Settings.getVinPermission();
        if(vinPermission) {
            vinDao = new VinDao(this);
        }

        edit2dCode.setActionListener(action);
        editBarCode.setActionListener(action);
        editCarNum.setActionListener(action);

        edit2dCode.setImageBtn(R.drawable.two_d_code, clickListener);
        editBarCode.setImageBtn(R.drawable.bar_code, clickListener);

        data = getResources().getStringArray(R.array.vehicle_vin);

        // for vin hints
        listVin.setListViewHeight(Tools.dip2px(this, 270));
        adapter = new SimpleAdapter(this, vins);
        listVin.setAdapter(adapter);

        listVin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen VIN fills the VIN field, the caret moves to its end and the list
                // closes.
                String vin = vins.get(position);
                editBarCode.setText(vin);
                editBarCode.setSelection(vin.length());
                hideVinList();
            }
        });
        // end for vin hints
    }

    private void hideVinList() {
        if(listVin.isShown()){
            listVin.setVisibility(View.GONE);
        }
    }

    /**
     * Refills vins with matches for v; the list is shown only if there is at least one match,
     * otherwise it is hidden.
     */
    private void showVinList(String v) {
        vins.clear();
        vins.addAll(vinDao.getVins(v));
        if (vins.size() > 0) {
            adapter.notifyDataSetChanged();
            if (!listVin.isShown()) {
                listVin.setVisibility(View.VISIBLE);
            }
        } else {
            hideVinList();
        }
    }

    @InjectClick(id = R.id.btn_add)
    public void actionAdd(View view) {
        addVehicle(false);
    }

    /**
     * Builds the request from the current snapshots, so checkAll must have run since the last
     * edit. isForce is false for a user tap and true only for the retry confirmed in the dialog.
     */
    private void addVehicle(boolean isForce) {
        TerminalAddRequest request = new TerminalAddRequest(this);
        request.setMotorcadeId(pid);
        request.setActivateCode(_2dCode);
        request.setVin(barCode);
        request.setCnum(carNum);
        request.setIcon(iconId);
        request.setForced(isForce ? 0 : 1);

        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                showShortToast(R.string.terminal_add_success);
                Settings.setVehicleIcon(iconId);
                // Icon is saved only after success, so a failed add keeps the previous default.
                if (pid.length() == 0) {
                    Windows.getInstance().goMainApp(VehicleAddApp.this);
                } else {
                    VehicleAddApp.this.setResult(2);
                }
                finish();
            }

            @Override
            public void onError(String message, int code, String path) {
                // Forced attempts and any code other than 1510 get the base error handling. A
                // first 1510 closes the progress dialog and shows the server message in a confirm
                // dialog; the positive button resends with isForce true, so a second 1510 cannot
                // open another dialog.
                if (isForce || code != 1510) {
                    super.onError(message, code, path);
                } else {
                    progressDialog.dismiss();

                    ConfirmDialog dialog = new ConfirmDialog.Builder(VehicleAddApp.this).setMessage(message)
                            .setListener(addListener).build();
                    dialog.show();
                }
            }

            ConfirmDialog.OnClickListener addListener = new ConfirmDialog.OnClickListener() {
                @Override
                public void onClick(Dialog dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        addVehicle(true);
                    }
                }
            };
        };
        request.asyncExecute(callback);
    }

    @InjectClick(id = R.id.logo_motorcycle)
    public void checkMotorcycle(View view) {
        // Tapping the icon that is already selected changes nothing.
        if (iconId != 1) {
            iconId = 1;
            refreshCheck(checkMotorcycle);
        }
    }

    @InjectClick(id = R.id.logo_car)
    public void checkCar(View view) {
        if (iconId != 2) {
            iconId = 2;
            refreshCheck(checkCar);
        }
    }

    @InjectClick(id = R.id.logo_truck)
    public void checkTruck(View view) {
        if (iconId != 3) {
            iconId = 3;
            refreshCheck(checkTruck);
        }
    }

    @InjectClick(id = R.id.logo_bus)
    public void checkBus(View view) {
        if (iconId != 4) {
            iconId = 4;
            refreshCheck(checkBus);
        }
    }

    /**
     * Radio-style marks: all four checks are hidden, then only the chosen one is shown.
     */
    private void refreshCheck(ImageView check) {
        checkMotorcycle.setVisibility(View.GONE);
        checkCar.setVisibility(View.GONE);
        checkTruck.setVisibility(View.GONE);
        checkBus.setVisibility(View.GONE);
        check.setVisibility(View.VISIBLE);
    }

    /**
     * The button is enabled only with an activation code plus a VIN or a car number. Example: code
     * "A1", empty VIN and plate "X" enables it; an empty code disables it whatever else is filled.
     * setClick is called only when the state actually changes.
     */
    private void checkAll() {
        _2dCode = edit2dCode.getText().toString().trim();
        barCode = editBarCode.getText().toString().trim();
        carNum = editCarNum.getText().toString().trim();
        if ((_2dCode.length() > 0 && (this.barCode.length() > 0 || this.carNum.length() > 0))) {
            if (!btnAdd.clickable) {
                btnAdd.setClick(true);
            }
        } else if (btnAdd.clickable) {
            btnAdd.setClick(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the vertical position is tested, with strict bounds, so a touch on the exact top or
        // bottom edge counts as outside. A touch outside closes the list only on ACTION_UP, and
        // the event is still dispatched either way.
        if (listVin.isShown()) {
            // Screen coordinates on both sides of the comparison.
            int y = (int) event.getRawY();
            int[] location = new int[2];
            listVin.getLocationOnScreen(location);
            int lvH = listVin.getHeight();
            if (y > location[1] && y < location[1] + lvH) {
                return super.dispatchTouchEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                hideVinList();
            }

        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three fields are cleared, and the scanned text then fills only the field picked by
        // typeId. Any other typeId fills the car number field.
        if (resultCode == RESULT_OK) {
            edit2dCode.setText("");
            editBarCode.setText("");
            editCarNum.setText("");
            // The scanner returns its text in the "data" extra.
            String words = data.getStringExtra("data");
            if (typeId == 1) {
                edit2dCode.setText(words);
                edit2dCode.requestFocus();
            } else if (typeId == 2) {
                editBarCode.setText(words);
                editBarCode.requestFocus();
            } else {
                editCarNum.setText(words);
                editCarNum.requestFocus();
            }
            // Refreshes the snapshots and button state after the programmatic changes above.
            checkAll();
        }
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

    /**
     * Re-checks the button after each edit and caps the VIN and car number fields at 20 trimmed
     * characters. Example: 23 characters shows a warning toast and keeps the first 20, with the
     * caret at the end. The setText call re-enters afterTextChanged, but the text is then at most
     * 20 characters long, so it does not loop.
     */
    class MyTextWatcher implements TextWatcher {
        private EditText editText;

        public MyTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAll();
            int id = editText.getId();
            if (id != R.id.edit_2d_code) {
                String v = editText.getText().toString().trim();
                if (v.length() > 20) {
                    if (id == R.id.edit_bar_code) {
                        showLongToast(R.string.vin_illegal);
                    } else {
                        showLongToast(R.string.car_num_illegal);
                    }
                    v = v.substring(0, 20);
                    editText.setText(v);
                    editText.setSelection(v.length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

}
