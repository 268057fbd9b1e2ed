/*
 * Shows a vehicle passed in the launching intent, lets the user edit its bar code (vin), plate
 * number and one of four icon types, and submits the change to the server. init copies the
 * vehicle's values into barCode, carNum and iconId and into the widgets. The text listener, icon
 * handlers and scan result then keep those three fields current, and every change runs checkAll,
 * which enables the submit button only while some field differs from the passed vehicle. On a
 * successful request the screen shows a toast, calls removeActivity with this class and
 * VehicleInfoApp, and broadcasts the saved values.
 */
package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.ModifyVehicleRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.Windows;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_vehicle_info_detail)
public class VehicleInfoDetailApp extends BaseApp {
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

    /**
     * Baseline for checkAll and source of the car id sent in the request; init assigns it before
     * anything reads it.
     */
    private Vehicle vehicle;
    private String barCode = "";
    private String carNum = "";
    /**
     * Icon codes follow the switch in init and the click handlers: 1 motorcycle, 2 car, 3 truck, 4
     * bus.
     */
    private int iconId = 1;

    // 扫码类型 2为条形码
    private int typeId;


    /*
    *   输入内容变化时重新检查
    * */
    LineEditText.EditTextAction action = new LineEditText.EditTextAction() {
        @Override
        public void onTextChanged(View v, EditText editText, String text) {
            // Both fields are re-read and trimmed whichever one changed, so typing a trailing
            // space after an unchanged vin "A1" still compares equal and leaves the button off.
            barCode = editBarCode.getText().toString().trim();
            carNum = editCarNum.getText().toString().trim();
            checkAll();
        }

        @Override
        public void onFocusChange(View v, EditText editText, boolean focused) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.vehicle_info);
        init();
    }

    private void init() {
        // The launching intent must carry a Vehicle under the key "vehicle"; init dereferences it
        // and its vin and cnum without null checks.
        vehicle = (Vehicle) getIntent().getSerializableExtra("vehicle");
        barCode = vehicle.getVin();
        editBarCode.setText(barCode);
        // Puts the cursor after the last character of the prefilled bar code.
        editBarCode.setSelection(editBarCode.getText().length());
        carNum = vehicle.getCnum();
        if (carNum.length() > 0) {
            editCarNum.setText(carNum);
        }
        iconId = vehicle.getIcon();
        // An icon outside 1–4 leaves every check mark in its layout state and iconId at that
        // value.
        switch (iconId) {
            case 1:
                refreshCheck(checkMotorcycle);
                break;
            case 2:
                refreshCheck(checkCar);
                break;
            case 3:
                refreshCheck(checkTruck);
                break;
            case 4:
                refreshCheck(checkBus);
                break;

            default:
                break;
        }
        // Listeners are attached only after the fields are filled, so the setText calls above
        // cannot reach this action.
        editBarCode.setActionListener(action);
        editCarNum.setActionListener(action);
        // The image button shares clickListener, which reacts only when the clicked view's id is
        // edit_bar_code.
        editBarCode.setImageBtn(R.drawable.bar_code, clickListener);
    }

    /**
     * Example: vehicle vin "A1", cnum "", icon 2; choosing truck sets iconId 3 and enables the
     * button, choosing car again makes all three equal and disables it.
     */
    private void checkAll() {
        if (!barCode.equals(vehicle.getVin()) || !carNum.equals(vehicle.getCnum()) || iconId != vehicle.getIcon()) {
            btnAdd.setClick(true);
        } else {
            btnAdd.setClick(false);
        }
    }


    @InjectClick(id = R.id.btn_add)
    public void actionAdd(View v) {
        ModifyVehicleRequest request = new ModifyVehicleRequest(this);
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                showShortToast(R.string.reset_vehicle_info_success);
                removeActivity(VehicleInfoDetailApp.class, VehicleInfoApp.class);
                // MotorcadeListApp's map_common receiver reads the saved values under the keys
                // vin, num and icon. These are the local values sent in the request, not a reply
                // from the server.
                Intent intent = new Intent("com.calvilia.vehicle.map_common");
                intent.putExtra("vin", barCode);
                intent.putExtra("num", carNum);
                intent.putExtra("icon", iconId);
                sendBroadcast(intent);
            }
        };
        // The request carries the vehicle id plus the current trimmed strings and icon, all set
        // before asyncExecute.
        request.setCarId(vehicle.getId());
        request.setCNum(carNum);
        request.setVin(barCode);
        request.setIcon(iconId);
        request.asyncExecute(callback);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_bar_code:
                    // 条形码
                    typeId = 2;
                    // typeId is set to 2 before the scanner opens so onActivityResult routes the
                    // scan to the bar-code field.
                    Windows.getInstance().goQrCodeApp(VehicleInfoDetailApp.this);
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Each of the four icon handlers ignores a click on the icon already chosen; otherwise it
     * stores the new code and refreshCheck reruns checkAll.
     */
    @InjectClick(id = R.id.img_motorcycle)
    public void checkMotorcycle(View v) {
        if (iconId != 1) {
            iconId = 1;
            refreshCheck(checkMotorcycle);
        }
    }

    @InjectClick(id = R.id.img_car)
    public void checkCar(View v) {
        if (iconId != 2) {
            iconId = 2;
            refreshCheck(checkCar);
        }
    }

    @InjectClick(id = R.id.img_truck)
    public void checkTruck(View v) {
        if (iconId != 3) {
            iconId = 3;
            refreshCheck(checkTruck);
        }
    }

    @InjectClick(id = R.id.img_bus)
    public void checkBus(View v) {
        if (iconId != 4) {
            iconId = 4;
            refreshCheck(checkBus);
        }
    }

    /**
     * Hides all four marks before showing the chosen one, so exactly one mark is visible
     * afterwards.
     */
    private void refreshCheck(ImageView imageView) {
        checkMotorcycle.setVisibility(View.GONE);
        checkCar.setVisibility(View.GONE);
        checkTruck.setVisibility(View.GONE);
        checkBus.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        checkAll();
    }

    /**
     * Same resync as the text listener; it runs after a scan result is written into a field.
     */
    private void setEditView() {
        barCode = editBarCode.getText().toString().trim();
        carNum = editCarNum.getText().toString().trim();
        checkAll();
    }

    /*
         * 获取条形码结果
         */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan leaves both fields untouched. On success the result goes to the
        // bar-code field when typeId is 2, otherwise to the plate field; that field is cleared
        // first and the other keeps its text.
        if (resultCode == Activity.RESULT_OK) {
            (typeId == 2 ? editBarCode : editCarNum).setText("");
            // With RESULT_OK the scanner's text is read from the "data" extra; data is used
            // without a null check.
            String result = data.getStringExtra("data");
            if (typeId == 2) {
                editBarCode.setText(result);
                editBarCode.requestFocus();
            } else {
                editCarNum.setText(result);
                editCarNum.requestFocus();
            }
            setEditView();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page start here and page end in onPause are paired under the class's simple name so
        // Umeng records time spent on this screen.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

}
