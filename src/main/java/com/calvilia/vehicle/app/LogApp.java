/*
 * Shows the text of a file whose path arrives in the intent extra "path", as returned by
 * FileManager.readFromFile, and returns to the previous screen when the header back button is
 * tapped.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.utils.FileManager;

@InjectContentView(layout = R.layout.app_log)
public class LogApp extends BaseApp {

    @InjectView(id = R.id.head_title)
    private TextView titleView;
    @InjectView(id = R.id.tv_log)
    private TextView tvLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titleView is assigned only through its @InjectView annotation, so it is used only after
        // super.onCreate.
        titleView.setText(R.string.title_log);
        init();
    }

    private void init() {
        String path = getIntent().getStringExtra("path");
        tvLog.setText(FileManager.readFromFile(path));
    }

    @InjectClick(id = R.id.head_back_btn)
    public void actionBack(View v) {
        onBackPressed();
    }
}
