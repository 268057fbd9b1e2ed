/*
 * Shows the details of one Terminal passed as the serializable "terminal" extra, with its type as
 * the title. Terminals of type "ZJXX" show dashes for model and time and a not-booted status. All
 * others show type, work status and activation date. Page start and end are reported to Umeng
 * analytics on resume and pause.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

@InjectContentView(layout = R.layout.app_terminal_info)
public class TerminalInfoApp extends BaseApp {

    @InjectView(id = R.id.tv_model)
    private TextView tvModel;
    @InjectView(id = R.id.tv_sn)
    private TextView tvSN;
    @InjectView(id = R.id.tv_status)
    private TextView tvStatus;
    @InjectView(id = R.id.tv_time)
    private TextView tvTime;

    private Terminal terminal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        terminal = (Terminal) getIntent().getExtras().getSerializable("terminal");
        titleView.setText(terminal.getType());
        String type = terminal.getType();
        if("ZJXX".equals(type)){
            tvModel.setText("-");
            tvTime.setText("-");
            tvStatus.setText(R.string.terminal_no_boot);
        } else {
            tvModel.setText(type);
            tvStatus.setText(terminal.getWorkStatus());
            // The activation time is treated as seconds and scaled to milliseconds for Date; the
            // 1000L makes the product a long, so large second counts cannot overflow int.
            tvTime.setText(TimeFormatter.formatYMD(new Date(terminal.getActivate_time() * 1000L)));
        }
        tvSN.setText(terminal.getSn());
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
