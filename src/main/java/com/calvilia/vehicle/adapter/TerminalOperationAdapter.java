/*
 * Binds a list of Terminal models to rows that show status, an address or a countdown bar, and
 * turns taps on a row into requests that change the terminal's mode, GPS, Wi-Fi page, tracking,
 * finding and fuel supply. getView fills a recycled row from the model and stores the model on a
 * ViewHolder, which is also the click listener, so each tap acts on whatever terminal the row
 * currently shows. Request callbacks write the new state onto the shared Terminal objects and call
 * notifyDataSetChanged, so getView redraws from them. Fuel actions first store the chosen status
 * on the model. They are sent at once if a verification from the last hour is stored. Otherwise a
 * captcha is requested, a code dialog is shown, and the action is sent only after the code is
 * verified.
 */
package com.calvilia.vehicle.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.app.BaseApp;
import com.calvilia.vehicle.app.TerminalOperationApp;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.ChangeModeRequest;
import com.calvilia.vehicle.net.request.CheckFuelMessageRequest;
import com.calvilia.vehicle.net.request.FuelActionRequest;
import com.calvilia.vehicle.net.request.GetSmsCaptchaRequest;
import com.calvilia.vehicle.net.request.TerminalSwitchRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.TimeProgressView;
import com.jyn.vcview.VerificationCodeView;

import java.util.Calendar;
import java.util.List;

public class TerminalOperationAdapter extends BaseAdapter {
    /**
     * Row status icons indexed by Terminal.getOnShowStatus(), so that value must lie in 0 to 3 or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    private final int[] iconRes = {
            R.mipmap.terminal_offline, R.mipmap.terminal_online, R.mipmap.terminal_waiting,
            R.mipmap.terminal_urgency};
    private Context mContext;
    /**
     * The same list the caller passed in. Click handlers change flags on its elements (finding,
     * tracking, fuel status, mode) and rebinding reads them back, so the model objects carry all
     * row state between binds.
     */
    private List<Terminal> mTerminals;
    private LayoutInflater layoutInflater;
    /**
     * builder and dialog hold the current SMS code dialog; the close button, the verify callback
     * and the captcha error callback all reach it through the dialog field.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    /**
     * The inflater comes from the given context, and onClick later casts that same context to
     * BaseApp, so it has to be the host screen.
     */
    public TerminalOperationAdapter(Context context, List<Terminal> terminals) {
        this.mContext = context;
        this.mTerminals = terminals;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mTerminals.size();
    }

    @Override
    public Object getItem(int position) {
        return mTerminals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the row root's layout params are not resolved
            // against the ListView.
            convertView = layoutInflater.inflate(R.layout.list_item_terminal_operation, null);
            holder = new ViewHolder();
            holder.imgStatus = (ImageView) convertView.findViewById(R.id.img_status);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDescribe = (TextView) convertView.findViewById(R.id.tv_describe);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tvUrgencyOffline = (TextView) convertView
                    .findViewById(R.id.tv_urgency_offline);
            holder.timeProgress = (TimeProgressView) convertView
                    .findViewById(R.id.time_progress);
            holder.btnFind = (CheckBox) convertView.findViewById(R.id.btn_find);
            holder.btnUrgency = (ImageButton) convertView
                    .findViewById(R.id.btn_urgency);
            holder.btnTrack = (CheckBox) convertView.findViewById(R.id.btn_track);
            holder.btnGPS = (CheckBox) convertView.findViewById(R.id.btn_gps);
            holder.btnWifi = (CheckBox) convertView.findViewById(R.id.btn_wifi);
            holder.notifyLabel = (TextView) convertView.findViewById(R.id.notify);
            holder.btnCutFuel = (Button) convertView.findViewById(R.id.btn_cut_fuel);
            holder.btnForceCut = (Button) convertView.findViewById(R.id.btn_force_cut);
            holder.btnOn = (Button) convertView.findViewById(R.id.btn_on);
            holder.fuelActionLayout = (LinearLayout) convertView.findViewById(R.id.fuel_operation);
            // One ViewHolder serves as the click listener for every clickable view in the row,
            // branching on the view id in onClick.
            holder.btnCutFuel.setOnClickListener(holder);
            holder.btnForceCut.setOnClickListener(holder);
            holder.btnOn.setOnClickListener(holder);

            holder.tvAddress.setOnClickListener(holder);
            holder.btnFind.setOnClickListener(holder);
            holder.btnUrgency.setOnClickListener(holder);
            holder.btnTrack.setOnClickListener(holder);
            holder.btnGPS.setOnClickListener(holder);
            holder.btnWifi.setOnClickListener(holder);
            // The holder is attached as the tag so a recycled convertView reuses its looked-up
            // views instead of calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Terminal terminal = mTerminals.get(position);
        int deviceMode = terminal.getDeviceMode();
        // Rows are recycled, so mTerminal is rebound on each call; without it a tap would act on
        // the terminal the view showed before.
        holder.mTerminal = terminal;
        // The terminal is also stored on the address view under the key R.id.tv_address, apart
        // from the holder tag on the row root.
        holder.tvAddress.setTag(R.id.tv_address, terminal);
        holder.tvName.setText(mContext.getString(R.string.terminal_whole_name,
                terminal.getOnShowName()));
        holder.tvDescribe.setText(terminal.getWorkStatus());
        holder.imgStatus.setBackgroundResource(iconRes[terminal.getOnShowStatus()]);
        // Each bind first shows the address and hides the progress bar. The online branch below
        // swaps them for nonzero modes, and resetting here keeps a recycled row from showing the
        // previous terminal's bar.
        holder.tvAddress.setVisibility(View.VISIBLE);
        holder.timeProgress.setVisibility(View.GONE);
        holder.btnFind.setChecked(terminal.isOnFinding());
        if (terminal.getPosition().address != null) {
            holder.tvAddress.setText(terminal.getPosition().getOnShowAddress(User.hasShowLocationTypeAuthority));
        } else {
            holder.tvAddress.setText(R.string.location_null);
        }
        // Only ZJ300M terminals get the notice or the fuel buttons: the notice in mode 0, the cut,
        // force-cut and supply buttons in any other mode. So exactly one of the two shows for a
        // ZJ300M, and neither shows for other terminals.
        holder.notifyLabel.setVisibility(terminal.isZJ300M() && terminal.getDeviceMode() == 0? View.VISIBLE: View.GONE);
        holder.fuelActionLayout.setVisibility(terminal.isZJ300M() && terminal.getDeviceMode() != 0? View.VISIBLE: View.GONE);
        // For an operable terminal the mode picks the GPS and Wi-Fi drawables, and the authority
        // flags on User pick which of the urgency, GPS and Wi-Fi buttons are visible. The
        // authority checks further down set the final visibility of all three.
        if (terminal.isOperable()) {
            if (deviceMode != 0) {
                holder.btnGPS.setButtonDrawable(R.drawable.cb_menu_gps);
                holder.btnGPS.setChecked("1".equals(terminal.getMode().getGpsStatus()));
                if (terminal.isZJ300()) {
                    holder.btnWifi.setVisibility(View.VISIBLE);
                    holder.btnWifi.setChecked(terminal.getWifiStatus() == 1);
                    // A ZJ300 gets the usable Wi-Fi drawable only in mode 2; mode 1 gets the
                    // disabled one.
                    if(deviceMode != 2) {
                        holder.btnWifi.setButtonDrawable(R.mipmap.menu_wifi_disable);
                    } else {
                        holder.btnWifi.setButtonDrawable(R.drawable.cb_menu_wifi);
                    }
                } else {
                    holder.btnWifi.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.btnGPS.setButtonDrawable(R.mipmap.menu_gps_disable);
                if (terminal.isZJ300() && User.hasWifiAuthority) {
                    holder.btnWifi.setButtonDrawable(R.mipmap.menu_wifi_disable);
                } else {
                    holder.btnWifi.setVisibility(View.INVISIBLE);
                }
            }
            if (User.hasUrgencyAuthority) {
                holder.btnUrgency.setVisibility(View.VISIBLE);
            } else {
                holder.btnUrgency.setVisibility(View.INVISIBLE);
            }
            if (User.hasGPSAuthority) {
                holder.btnGPS.setVisibility(View.VISIBLE);
            } else {
                holder.btnGPS.setVisibility(View.INVISIBLE);
            }
            // Only ZJ300 terminals have Wi-Fi, so the button needs both the authority and a ZJ300.
            if (User.hasWifiAuthority && terminal.isZJ300()) {
                holder.btnWifi.setVisibility(View.VISIBLE);
            } else {
                holder.btnWifi.setVisibility(View.INVISIBLE);
            }
        } else {
            // Terminals that are not operable hide all three control buttons, whatever authority
            // the user has.
            holder.btnUrgency.setVisibility(View.INVISIBLE);
            holder.btnGPS.setVisibility(View.INVISIBLE);
            holder.btnWifi.setVisibility(View.INVISIBLE);
            holder.timeProgress.setVisibility(View.GONE);
        }
        // Trace visibility depends only on the authority, not on whether the terminal is operable
        // or online.
        if (User.hasTraceAuthority) {
            holder.btnTrack.setVisibility(View.VISIBLE);
        } else {
            holder.btnTrack.setVisibility(View.INVISIBLE);
        }

        // A positive login count counts as online. setupCheckBox enables the track, GPS and Wi-Fi
        // drawables and tags the buttons true, and the click handlers read that tag before acting.
        if (terminal.getLogin() > 0) {
            setupCheckBox(true, holder);
            holder.btnTrack.setChecked(terminal.isOnTracking());
            int percent;
            ProgressStyle style;
            // Seconds since the epoch, the unit the last-time and emergency-time arithmetic below
            // works in.
            long now = System.currentTimeMillis() / 1000;
            StringBuffer text = new StringBuffer();
            if (deviceMode == 0) {
                // In mode 0 the fuel status is reset to 0 on the model itself, so a fuel choice
                // made in another mode is dropped once the terminal shows in mode 0.
                terminal.setFuelStatus(0);
                // A paired terminal in mode 0 gets the disabled urgency icon. This matches the
                // click handler, which refuses urgency for paired terminals in mode 0.
                if(terminal.isPair()) {
                    holder.btnUrgency.setBackgroundResource(R.mipmap.menu_urgency_disable);
                } else {
                    holder.btnUrgency.setBackgroundResource(R.mipmap.menu_urgency_off);
                }
            } else {
                // Any nonzero mode replaces the address with the countdown bar.
                holder.timeProgress.setVisibility(View.VISIBLE);
                holder.tvAddress.setVisibility(View.GONE);
                // Mode 1 draws the orange waiting bar counting toward the emergency time; any
                // other nonzero mode draws the red bar for the running emergency window.
                if (deviceMode == 1) {
                    holder.btnUrgency.setBackgroundResource(R.mipmap.menu_urgency_waiting);
                    style = ProgressStyle.ORANGE;
                    if (now > terminal.getLastTime()) {
                        // The percentage is the elapsed share of the span from last time to
                        // emergency time, in seconds. For example, last 1000, emergency 1600 and
                        // now 1300 give percent = 300 / 600 * 100 = 50. If the span is zero, float
                        // division yields Infinity, the int cast gives Integer.MAX_VALUE, and the
                        // cap below brings it to 99.
                        percent = (int) ((float) (now - terminal.getLastTime())
                                / (terminal.getEmergencyTime() - terminal.getLastTime()) * 100);
                        if (percent < 90) {
                            text.append("约" + TimeFormatter.formatTime(mContext, terminal.getEmergencyTime() - now) + "后进入紧急模式");
                        } else {
                            text.append("待进入紧急模式");
                            // Past the emergency time percent can exceed 100. The waiting bar is
                            // held at 99 so it never looks finished before the mode actually
                            // changes.
                            if (percent > 99) percent = 99;
                        }
                        if ("1".equals(terminal.getMode().getGpsStatus())) {
                            text.append(",并开启GPS");
                        }
                        // The appended note names the pending fuel action: status 1 supply, 2 cut,
                        // and any other nonzero value (3 from the force-cut button) a forced cut.
                        if (terminal.isZJ300M() && terminal.getFuelStatus() != 0) {
                            if (terminal.getFuelStatus() == 1) {
                                text.append(", 并熄火后供油");
                            } else if(terminal.getFuelStatus() == 2) {
                                text.append(", 并熄火后断油");
                            } else {
                                text.append(",并且强制断油");
                            }
                        }
                    } else {
                        // If now is not after the last time, the bar stays at 0 with empty text.
                        percent = 0;
                    }
                } else {
                    holder.btnUrgency.setBackgroundResource(R.mipmap.menu_urgency_on);
                    style = ProgressStyle.RED;
                    // The emergency window is 1800 seconds and ends at the emergency time. For
                    // example, emergency time 10000 and now 9100 give diff = 9100 - 8200 = 900, so
                    // percent = 50 with 900 s left. A window that has not started is clamped to
                    // diff 0.
                    int duration = 1800;
                    int diff = (int) (now - (terminal.getEmergencyTime() - duration));
                    diff = diff < 0 ? 0 : diff;
                    percent = (int) ((float) diff / duration * 100);
                    // Once the window is overrun (percent over 100), the stored emergency time is
                    // rewritten on the model itself to end a full window from now, and the bar
                    // restarts at 0.
                    if (percent > 100) {
                        terminal.setEmergencyTime(now + duration);
                        percent = 0;
                        diff = 0;
                    }
                    if (percent < 90) {
                        text.append(mContext.getString(R.string.urgency_time_notice, TimeFormatter.formatTime(
                                mContext, duration - diff)));
                    } else {
                        text.append(mContext
                                .getString(R.string.urgency_time_notice_endmost));
                    }
                    // The red bar uses a different order: status 1 supply, 3 forced cut, and any
                    // other nonzero value, which is 2 from the cut button, the cut note.
                    if (terminal.isZJ300M() && terminal.getFuelStatus() != 0) {
                        if (terminal.getFuelStatus() == 1) {
                            text.append(",连接后熄火后供油");
                        } else if(terminal.getFuelStatus() == 3) {
                            text.append(",连接后强制断油");
                        } else {
                            text.append(",连接后恢复断油");
                        }
                    }
                }
                // Both styles share these steps. ProgressStyle supplies the four resource ids, so
                // only the colours differ between waiting and emergency.
                holder.timeProgress.setProgress(percent);
                holder.timeProgress.textView.setText(text.toString());
                holder.timeProgress.point.setBackgroundResource(style.circleColor);
                holder.timeProgress.textView.setBackground(
                        mContext.getResources().getDrawable(style.textBg));

                holder.timeProgress.imageAngle.setBackgroundResource(style.angleImg);
                holder.timeProgress.progressBar.setProgressDrawable(mContext
                        .getResources().getDrawable(style.progressRes));
            }
            // An online terminal never shows the offline urgency notice.
            holder.tvUrgencyOffline.setVisibility(View.GONE);
        } else {
            // Offline rows get disabled drawables and false tags, and the offline urgency notice
            // appears only when the terminal is still in mode 2.
            setupCheckBox(false, holder);
            if(deviceMode == 2) {
                holder.tvUrgencyOffline.setVisibility(View.VISIBLE);
            } else {
                holder.tvUrgencyOffline.setVisibility(View.GONE);
            }
        }
        // The selected state mirrors tracking for every row, including offline rows whose checked
        // state is not updated above.
        holder.btnTrack.setSelected(terminal.isOnTracking());
        return convertView;
    }

    /**
     * Called from both branches of getView, so every bound row has a Boolean tag on the track,
     * GPS, Wi-Fi and urgency buttons; onClick casts those tags to Boolean. The urgency background
     * is set here only for offline rows, while online rows get it per mode in getView.
     */
    private void setupCheckBox(boolean on, ViewHolder holder) {
        if(on) {
            holder.btnTrack.setButtonDrawable(R.drawable.cb_menu_track);
            holder.btnGPS.setButtonDrawable(R.drawable.cb_menu_gps);
            holder.btnWifi.setButtonDrawable(R.drawable.cb_menu_wifi);
        } else {
            holder.btnTrack.setButtonDrawable(R.mipmap.menu_track_disable);
            holder.btnGPS.setButtonDrawable(R.mipmap.menu_gps_disable);
            holder.btnWifi.setButtonDrawable(R.mipmap.menu_wifi_disable);
            holder.btnUrgency.setBackgroundResource(R.mipmap.menu_urgency_disable);
        }
        holder.btnTrack.setTag(on);
        holder.btnGPS.setTag(on);
        holder.btnWifi.setTag(on);
        holder.btnUrgency.setTag(on);
    }

    /**
     * Holds a row's views and the terminal it currently shows, and handles every click in that
     * row.
     */
    private class ViewHolder implements View.OnClickListener {
        ImageView imgStatus;
        TextView tvName;
        TextView tvUrgencyOffline;
        TextView tvDescribe;
        TextView tvAddress;
        TextView notifyLabel;
        TimeProgressView timeProgress;
        CheckBox btnFind;
        ImageButton btnUrgency;
        CheckBox btnTrack;
        CheckBox btnGPS;
        CheckBox btnWifi;
        Button btnCutFuel;
        Button btnForceCut;
        Button btnOn;
        LinearLayout fuelActionLayout;

        Terminal mTerminal;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_address:
                    // The address is fetched on tap only while the text still contains the request
                    // prompt, so an address already shown is not requested again.
                    if (tvAddress.getText().toString().contains(
                            mContext.getString(R.string.request_for_address))) {
                        TerminalInfoAdapter.getAddress(mContext, mTerminal, tvAddress);
                    }
                    break;
                case R.id.btn_find:
                    // Finding needs a usable point. Without one a toast shows and the checkbox,
                    // already toggled by the tap, is set back to unchecked.
                    if (Tools.isAvailablePoint(mTerminal.getPoint())) {
                        // Turning finding on for a terminal first clears the flag on every
                        // terminal in the list, so the new choice replaces any earlier one. When
                        // the flag was already on, the loop is skipped and the checked state
                        // overwrites it.
                        if (!mTerminal.isOnFinding()) {
                            for (Terminal t : mTerminals) {
                                t.setOnFinding(false);
                            }
                        }
                        mTerminal.setOnFinding(btnFind.isChecked());
                        TerminalOperationAdapter.this.notifyDataSetChanged();
                        // After a terminal is picked for finding, onBackPressed is called on the
                        // host. This casts mContext to BaseApp.
                        if (btnFind.isChecked()) {
                            ((BaseApp) mContext).onBackPressed();
                        }
                    } else {
                        Toast.makeText(mContext,
                                R.string.location_null,
                                Toast.LENGTH_SHORT)
                                .show();
                        btnFind.setChecked(false);
                    }
                    break;
                case R.id.btn_urgency:
                    // The urgency button has no checked state, so it reads the online tag from the
                    // GPS button, which setupCheckBox sets to the same value.
                    if (!(Boolean) btnGPS.getTag()) {
                        Toast.makeText(mContext,
                                R.string.terminal_status_offline_alert,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Mode 0 with a pair is refused. Otherwise mode 2 asks for confirmation before
                    // switching, and every other mode calls setUrgency directly.
                    if (mTerminal.getDeviceMode() == 0 && mTerminal.isPair()) {
                        Toast.makeText(mContext, R.string.urgency_forbidden, Toast.LENGTH_SHORT).show();
                    } else {
                        if (mTerminal.getDeviceMode() == 2) {
                            String message;
                            // The confirm text is chosen in order: reason 2, reason 3, then GPS
                            // "1" or Wi-Fi 1, and otherwise the default text with 3600 * 24
                            // seconds (one day) formatted into it.
                            if(mTerminal.getEmergencyReason() == 2) {
                                message = mContext.getString(R.string.urgency_turn_off_alert_with_pair);
                            } else if(mTerminal.getEmergencyReason() == 3) {
                                message = mContext.getString(R.string.urgency_turn_off_alert_with_light);
                            } else if ("1".equals(mTerminal.getMode().getGpsStatus()) || mTerminal.getWifi() == 1) {
                                message = mContext.getString(R.string.urgency_turn_off_alert_with_gps);
                            } else {
                                message = mContext.getString(
                                        R.string.urgency_turn_off_alert,
                                        TimeFormatter.formatTime(
                                                mContext, 3600 * 24));
                            }
                            new ConfirmDialog.Builder(mContext)
                                    .setMessage(message)
                                    .setListener(new ConfirmDialog.OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                setUrgency(mTerminal);
                                            }
                                        }
                                    }).build().show();
                        } else {
                            setUrgency(mTerminal);
                        }
                    }
                    break;
                case R.id.btn_track:
                    // An offline tap on track unchecks the box before the toast, so it never looks
                    // on.
                    if (!(Boolean) btnTrack.getTag()) {
                        btnTrack.setChecked(false);
                        Toast.makeText(mContext,
                                R.string.terminal_status_offline_alert,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Tracking is only a local flag on the model; no request is sent here.
                    mTerminal.setOnTracking(btnTrack.isChecked());
                    TerminalOperationAdapter.this.notifyDataSetChanged();
                    break;
                case R.id.btn_gps:
                    // A CheckBox flips its checked state before onClick runs. Flipping it back
                    // keeps the shown state equal to the model until a request succeeds and
                    // notifyDataSetChanged redraws from the model.
                    btnGPS.setChecked(!btnGPS.isChecked());
                    if (!(Boolean) btnGPS.getTag()) {
                        Toast.makeText(mContext,
                                R.string.terminal_status_offline_alert,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // GPS can be switched only outside mode 0.
                    if (mTerminal.getDeviceMode() == 0) {
                        Toast.makeText(mContext, R.string.can_not_use_until_waiting, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setTerminalLocation(mTerminal);
                    break;
                case R.id.btn_wifi:
                    btnWifi.setChecked(!btnWifi.isChecked());
                    if (!(Boolean) btnWifi.getTag()) {
                        Toast.makeText(mContext,
                                R.string.terminal_status_offline_alert,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The Wi-Fi page opens only in mode 2.
                    if (mTerminal.getDeviceMode() != 2) {
                        Toast.makeText(mContext, R.string.can_not_use_until_urgency, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Looks for any other ZJ300 terminal, compared by tid, whose Wi-Fi flag is 1,
                    // and passes the result to the Wi-Fi find page.
                    boolean hasOtherOn = false;
                    for (Terminal t : mTerminals) {
                        if(!mTerminal.getTid().equals(t.getTid()) && t.isZJ300() && t.getWifi() == 1) {
                            hasOtherOn = true;
                            break;
                        }
                    }
                    Windows.getInstance().goWifiFindCarApp(mContext, mTerminal, hasOtherOn);
                    break;
                case R.id.btn_cut_fuel:
                    // Each fuel button stores the wanted status on the model first (2 cut, 3
                    // forced cut, 1 supply), because the later request and its success text read
                    // it back from the terminal after the SMS check.
                    mTerminal.setFuelStatus(2);
                    checkNeedSendMsg(mTerminal);
                    break;
                case R.id.btn_force_cut:
                    mTerminal.setFuelStatus(3);
                    checkNeedSendMsg(mTerminal);
                    break;
                case R.id.btn_on:
                    mTerminal.setFuelStatus(1);
                    checkNeedSendMsg(mTerminal);
                    break;
            }
        }
    }

    /**
     * Toggles between mode 0 and mode 1: from 0 it asks for 1, and from any other mode it asks for
     * 0. For example, a terminal in mode 2 sends status 0. The model changes only in onSuccess, so
     * a failed request leaves the row as it was.
     */
    private void setUrgency(Terminal terminal) {
        final int status = terminal.getDeviceMode() == 0 ? 1 : 0;
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mContext) {

            @Override
            public void onSuccess(HttpResult result) {
                terminal.setDeviceMode(status);
                if (status == 1) {
                    Toast.makeText(context, R.string.request_emergency_on_successfully, Toast.LENGTH_SHORT).show();
                    // Switching into mode 1 asks the host to refresh its time only when the host
                    // is a TerminalOperationApp.
                    if(context instanceof TerminalOperationApp) {
                        ((TerminalOperationApp)context).refreshTime();
                    }
                } else {
                    Toast.makeText(context, R.string.request_emergency_off_successfully, Toast.LENGTH_SHORT).show();
                }
                TerminalOperationAdapter.this.notifyDataSetChanged();
            }
        };
        ChangeModeRequest request = new ChangeModeRequest(mContext);
        request.settId(terminal.getTid());
        request.setStatus(status);
        request.asyncExecute(callback);
    }

    /**
     * Sends the inverse of the current GPS status: "1" sends 0 and anything else sends 1. On
     * success the model status is flipped, and the toast is picked from the value before the flip,
     * so a terminal that had GPS off shows the turned-on notice.
     */
    private void setTerminalLocation(final Terminal terminal) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mContext) {
            @Override
            public void onSuccess(HttpResult result) {
                boolean on = "1".equals(terminal.getMode().getGpsStatus());
                if (!on)
                    Toast.makeText(context, R.string.gps_turn_on_successfully_notice,
                            Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, R.string.function_off,
                            Toast.LENGTH_SHORT).show();
                terminal.getMode().setGpsStatus(on ? "0" : "1");
                TerminalOperationAdapter.this.notifyDataSetChanged();
            }
        };
        TerminalSwitchRequest request = new TerminalSwitchRequest(mContext);
        request.setTid(terminal.getTid());
        int gpsSetting = "1".equals(terminal.getMode().getGpsStatus()) ? 0 : 1;
        request.setGpsSetting(gpsSetting);
        request.asyncExecute(callback);
    }

    /**
     * Builds and shows the SMS code dialog. It runs from sendMessageRequest's success callback, so
     * it appears only after a captcha request succeeded. Finishing the code calls
     * verifyMessageAuth. Resend clears the input and asks for a new captcha, and that request's
     * success opens a fresh dialog through this method again.
     */
    private void setCustomVerifyCodeDialog(final Terminal terminal) {
        builder = new AlertDialog.Builder(mContext);
        View view = layoutInflater.inflate(R.layout.verification_code_input, null);
        final VerificationCodeView input = (VerificationCodeView) view.findViewById(R.id.verificationCodeInput);
        input.setOnCodeFinishListener(new VerificationCodeView.OnCodeFinishListener() {
            @Override
            public void onTextChange(View view, String content) {

            }

            @Override
            public void onComplete(View view, String content) {
                verifyMessageAuth(terminal, content);
            }
        });

        Button closeBtn = (Button) view.findViewById(R.id.close_dialog);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView messageTipView = (TextView) view.findViewById(R.id.message_content);
        String oriMobile = Settings.getUser().getAccount();
        // The account is masked by keeping characters 0 to 2 and from index 7 to the end; an
        // 11-character account shows its first 3 and last 4 characters around four asterisks.
        messageTipView.setText("已下发至" + oriMobile.substring(0, 3) + "****" + oriMobile.substring(7, oriMobile.length()) + ",验证后1小时内无需再验证");
        final Button reSend = (Button) view.findViewById(R.id.resend);
        reSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               input.setEmpty();
               sendMessageRequest(terminal);
            }
        });

        builder.setView(view);
        builder.setCancelable(true);
        // Counts down 60 seconds in 1-second ticks on the resend label. The label only shows the
        // count; the resend listener is not disabled meanwhile.
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                reSend.setText("重新发送("+(millisUntilFinished / 1000) +")");
            }

            @Override
            public void onFinish() {
                reSend.setText("重新发送");
            }
        };
        timer.start();
        // Both cancel and dismiss end in onDismiss, so the timer stops however the dialog closes
        // and stops updating a label that is no longer shown.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });
        // The dialog is kept in a field so the close button and the verification callback can
        // cancel it. A new dialog dismisses the previous one and replaces the reference to it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    private void checkNeedSendMsg(Terminal terminal) {
        Long authTime = Settings.getRequestAuthMessageTime();
        Long nowTime = Calendar.getInstance().getTime().getTime();
        // authTime 0 means no verification has been stored. Times are in milliseconds, so a
        // verification from the last 3600 * 1000 ms (1 hour, as the dialog promises) skips the
        // SMS step.
        if (authTime != 0 && nowTime - 3600 * 1000 <= authTime) {
            //校验验证码剩余验证时间
            setFuelCutOrOn(terminal);
        } else {
            sendMessageRequest(terminal);
            //重新发送验证
        }
    }

    /**
     * Verifies the entered code. On success the current time in milliseconds is stored as the
     * verification time that checkNeedSendMsg compares against, the dialog is cancelled, and the
     * pending fuel action is sent. On error only a toast shows, and the dialog stays open for
     * another try.
     */
    private void verifyMessageAuth(final Terminal terminal, String code) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mContext) {
            @Override
            public void onSuccess(HttpResult result) {
                Long verifiedTime = Calendar.getInstance().getTime().getTime();
                Settings.setRequestAuthMessageTime(verifiedTime);
                dialog.cancel();
                setFuelCutOrOn(terminal);
            }

            @Override
            public void onError(String message, int errorCode) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        };
        CheckFuelMessageRequest request = new CheckFuelMessageRequest(mContext);
        request.setSmsCaptcha(code);
        request.asyncExecute(callback);
    }

    /**
     * Requests a captcha SMS for the logged-in account with type smspermission. Success opens a
     * new code dialog; an error dismisses any open one, so no dialog stays open after a failed
     * send.
     */
    private void sendMessageRequest(final Terminal terminal) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mContext) {
            @Override
            public void onSuccess(HttpResult result) {
                setCustomVerifyCodeDialog(terminal);
            }

            @Override
            public void onError(String message, int errorCode) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        };

        GetSmsCaptchaRequest request = new GetSmsCaptchaRequest(mContext);
        request.setMobile(Settings.getUser().getAccount());
        request.setType("smspermission");
        request.asyncExecute(callback);
    }

    /**
     * Sends the fuel status stored on the model minus one, so button values 1, 2 and 3 go out as
     * 0, 1 and 2; for example, the force-cut button stores 3 and the request carries 2. The
     * success toast is picked from the same stored status, with an empty string for any other
     * value.
     */
    private void setFuelCutOrOn(final Terminal terminal) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mContext) {
            @Override
            public void onSuccess(HttpResult result) {
                String message = terminal.getFuelStatus() == 1 ? "通讯后车辆将恢复供油" : terminal.getFuelStatus() == 2 ? "通讯后车辆将油会断油" : terminal.getFuelStatus() == 3 ? "通讯后车辆将油会强制断油" : "";
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                TerminalOperationAdapter.this.notifyDataSetChanged();
            }
        };
        FuelActionRequest request = new FuelActionRequest(mContext);
        request.setTid(terminal.getTid());
        request.setFuelStatus(terminal.getFuelStatus() - 1);
        request.asyncExecute(callback);
    }

    /**
     * Colour sets for the countdown bar: ORANGE for mode 1 and RED for the emergency window. Each
     * holds resources for the text background, the angle image, the progress drawable and the
     * point.
     */
    public enum ProgressStyle {
        ORANGE(R.drawable.btn_bg_orange_round, R.mipmap.progress_angle_orange,
                R.drawable.progress_orange, R.drawable.circle_orange),

        RED(R.drawable.btn_bg_red_round, R.mipmap.progress_angle_red,
                R.drawable.progress_red, R.drawable.circle_red);

        public int textBg;
        public int angleImg;
        public int progressRes;
        public int circleColor;

        ProgressStyle(int textBg, int angleImg, int progressRes, int circleColor) {
            this.textBg = textBg;
            this.angleImg = angleImg;
            this.progressRes = progressRes;
            this.circleColor = circleColor;
        }
    }
}
