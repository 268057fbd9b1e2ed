/*
 * Collects navigation between screens in one singleton. Each method builds an Intent for a target
 * activity, attaches the objects that screen needs as extras, and starts it either directly, for a
 * result, or from a fragment. goMainApp is the only method with logic of its own: when no vehicle
 * id is stored, it fetches one from the server and saves it in Settings. It then either signals an
 * open map screen by broadcast or moves on to the guide or main screen.
 */
package com.calvilia.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvilia.vehicle.app.AboutApp;
import com.calvilia.vehicle.app.AlertApp;
import com.calvilia.vehicle.app.AlertMapApp;
import com.calvilia.vehicle.app.CreateMotorcadeApp;
import com.calvilia.vehicle.app.GroupInfoApp;
import com.calvilia.vehicle.app.GuideApp;
import com.calvilia.vehicle.app.InjectFragment;
import com.calvilia.vehicle.app.InjectFragmentActivity;
import com.calvilia.vehicle.app.LogApp;
import com.calvilia.vehicle.app.LogListApp;
import com.calvilia.vehicle.app.LoginApp;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.ModifyPasswordApp;
import com.calvilia.vehicle.app.MotorcadeInfoApp;
import com.calvilia.vehicle.app.MotorcadeListApp;
import com.calvilia.vehicle.app.MotorcadeStatisticsListApp;
import com.calvilia.vehicle.app.NoticeApp;
import com.calvilia.vehicle.app.OfflineMapApp;
import com.calvilia.vehicle.app.PolicyApp;
import com.calvilia.vehicle.app.SearchApp;
import com.calvilia.vehicle.app.TerminalOperationApp;
import com.calvilia.vehicle.app.TimeSelectorApp;
import com.calvilia.vehicle.app.VehicleInfoApp;
import com.calvilia.vehicle.app.VehicleSearchApp;
import com.calvilia.vehicle.app.WifiFindCarApp;
import com.calvilia.vehicle.app.WifiMapApp;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.VehicleInfoRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Windows {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static Windows windows;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static Windows getInstance() {
        if (windows == null) {
            synchronized (Windows.class) {
                if (windows == null) {
                    windows = new Windows();
                }
            }
        }
        return windows;
    }

    public void goGuideApp(InjectFragmentActivity activity) {
        // The two int arguments are the slots that goVehicleSearchApp fills with R.anim resources;
        // zeros are passed here.
        activity.startActivity(GuideApp.class, 0, 0);
    }

    public void goPolicyApp(InjectFragmentActivity activity) {
        activity.startActivity(PolicyApp.class, 0, 0);
    }

    public void goLoginApp(Context context) {
        // The context must be an Activity, because the next line casts it in order to call
        // overridePendingTransition(0, 0), which opens the login screen without a transition
        // animation.
        context.startActivity(new Intent(context, LoginApp.class));
        ((Activity) context).overridePendingTransition(0, 0);
    }

    public void goMainApp(final InjectFragmentActivity activity) {
        // An empty stored id means no vehicle has been chosen yet, so one is requested from the
        // server. Otherwise the main screen opens at once and the caller is finished.
        if ("".equals(Settings.getVehicleId())) {
            HttpCallback callback = new HttpCallback<HttpResult>(activity) {

                @Override
                public void onSuccess(HttpResult result) {
                    try {
                        String vId = result.getData().get("id").getAsString();
                        Settings.setVehicleId(vId);
                        // When the caller is the main screen itself, judged by its toString, the
                        // new id goes out as a MAP_ACTION_SEARCH broadcast on BROADCAST_COMMON
                        // instead of starting another activity, and the caller stays open.
                        if (activity.toString().contains("MainApp")) {
                            Intent intent = new Intent(Constants.BROADCAST_COMMON);
                            intent.putExtra(Constants.MAP_ACTION, Constants.MAP_ACTION_SEARCH);
                            intent.putExtra(Constants.MAP_VEHICLE_ID, vId);
                            activity.sendBroadcast(intent);
                        } else {
                            // The guide shows once per build. With a stored code of 0 and a
                            // VERSION_CODE of 148, the guide opens and 148 is saved, so the next
                            // pass with 148 opens MainApp instead. Either way, the caller is
                            // finished.
                            if(Settings.getGuideVersionCode() != BuildConfig.VERSION_CODE){
                                Windows.getInstance().goGuideApp(activity);
                                Settings.setGuideVersionCode(BuildConfig.VERSION_CODE);
                            }else{
                                activity.startActivity(MainApp.class);
                            }
                            activity.finish();
                        }

                    } catch (Exception e) {
                        // Any failure while reading the id, such as a response without data or
                        // without an "id" field, closes the caller rather than leaving it waiting.
                        activity.finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String msg, int code) {
                    // Error code 1508 gets its own handling: the progress dialog is closed and a
                    // dialog with the login_vehicle_none message is shown. All other codes go to
                    // the default HttpCallback handling.
                    if (code == 1508) {
                        getProgressDialog().dismiss();
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.login_vehicle_none).build().show();
                    } else {
                        super.onError(msg, code);
                    }
                }
            };
            new VehicleInfoRequest(activity).asyncExecute(callback);
        } else {
            activity.startActivity(MainApp.class);
            activity.finish();
        }

    }

    public void goVehicleSearchApp(InjectFragmentActivity activity) {
        activity.startActivity(VehicleSearchApp.class, R.anim.zoomin, R.anim.zoomin_close);
    }

    public void goOfflineMapApp(InjectFragmentActivity activity) {
        activity.startActivity(OfflineMapApp.class);
    }

    public void goCreateMotorcadeApp(InjectFragmentActivity activity, String pid) {
        Intent intent = new Intent(activity, CreateMotorcadeApp.class);
        intent.putExtra("pid", pid);
        activity.startActivityForResult(intent, 0);
    }

    public void goMotorcadeListApp(InjectFragmentActivity activity, Motorcade parent,
                                   boolean hasUngrouped) {
        Intent intent = new Intent(activity, MotorcadeListApp.class);
        intent.putExtra("motorcade", parent);
        // The "none" extra is added only when hasUngrouped is true and holds an empty string, so
        // its presence alone is the signal.
        if (hasUngrouped) {
            intent.putExtra("none", "");
        }
        activity.startActivityForResult(intent, 0);
    }

    public void goMotorcadeStatisticsListApp(Context context, String type) {
        Intent intent = new Intent(context, MotorcadeStatisticsListApp.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public void goVehicleInfoApp(InjectFragmentActivity activity, Vehicle vehicle) {
        Intent intent = new Intent(activity, VehicleInfoApp.class);
        intent.putExtra("vehicle", vehicle);
        activity.startActivityForResult(intent, 0);
    }

    public void goGroupInfoApp(InjectFragmentActivity activity, Group group) {
        Intent intent = new Intent(activity, GroupInfoApp.class);
        intent.putExtra("group", group);
        activity.startActivityForResult(intent, 0);
    }

    public void goMotorcadeInfoApp(InjectFragmentActivity activity, Motorcade motorcade) {
        Intent intent = new Intent(activity, MotorcadeInfoApp.class);
        intent.putExtra("motorcade", motorcade);
        activity.startActivityForResult(intent, 0);
    }

    public void goModifyPasswordApp(InjectFragmentActivity activity) {
        activity.startActivity(ModifyPasswordApp.class);
    }

    public void goAboutApp(InjectFragmentActivity activity) {
        activity.startActivity(AboutApp.class);
    }

    public void goSearchApp(InjectFragmentActivity activity) {
        activity.startActivity(SearchApp.class);
    }

    public void goLogListApp(InjectFragmentActivity activity) {
        activity.startActivity(LogListApp.class);
    }

    public void goLogApp(InjectFragmentActivity activity, String path) {
        Intent intent = new Intent(activity, LogApp.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    public void goAlertMapApp(Context context, Alert alert) {
        Intent intent = new Intent(context, AlertMapApp.class);
        intent.putExtra("alert", alert);
        context.startActivity(intent);
    }

    public void goNoticeApp(Context context) {
        context.startActivity(new Intent(context, NoticeApp.class));
    }

    public void goTerminalOperationApp(InjectFragment fragment,
                                       ArrayList<Terminal> terminals) {
        Intent intent = new Intent(fragment.getActivity(), TerminalOperationApp.class);
        intent.putExtra("terminals", terminals);
        // Started from the fragment with request code 1, so the result returns to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, 1);
    }

    public void goWifiFindCarApp(Context context, Terminal terminal, boolean anotherOn) {
        Intent intent = new Intent(context, WifiFindCarApp.class);
        // The cast selects the Serializable overload of putExtra, so Terminal must implement
        // Serializable or the cast throws.
        intent.putExtra("terminal", (Serializable) terminal);
        intent.putExtra("another_on", anotherOn);
        context.startActivity(intent);
    }

    public void goWifiMapApp(Context context, Terminal terminal) {
        Intent intent = new Intent(context, WifiMapApp.class);
        intent.putExtra("terminal", (Serializable) terminal);
        context.startActivity(intent);
    }

    public void goAlertApp(Context context, List<Alert> list) {
        Intent intent = new Intent(context, AlertApp.class);
        // The list must be a Serializable implementation such as ArrayList; any list type that is
        // not Serializable makes this cast throw ClassCastException.
        intent.putExtra("alerts", (Serializable) list);
        context.startActivity(intent);
    }

    public void goTimeSelectorApp(InjectFragmentActivity activity, long min, long max,
                                  Integer selected, int requestCode) {
        Intent intent = new Intent(activity, TimeSelectorApp.class);
        intent.putExtra("start_time", min);
        intent.putExtra("end_time", max);
        // selected_id is added only for a non-null selection, so the receiving screen can detect
        // "nothing selected" by the extra's absence. min and max always go in, as start_time and
        // end_time.
        if (selected != null) {
            intent.putExtra("selected_id", selected);
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
