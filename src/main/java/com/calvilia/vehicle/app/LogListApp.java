/*
 * Reads the log directory once, on create, and sorts its files newest first. It fills two lists in
 * the same order: the File objects kept here and their names given to the adapter. A row's
 * position therefore indexes both lists. A tap passes that file's absolute path to Windows to open
 * it.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.SimpleAdapter;
import com.calvilia.vehicle.utils.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the log files that LogManager writes, newest first; a tap opens the file in LogApp.
 */
@InjectContentView(layout = R.layout.app_log_list)
public class LogListApp extends BaseApp {

    @InjectView(id = R.id.list_log)
    private ListView listLog;

    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.title_log_list);
        // A missing directory, or a null from listFiles, leaves both lists empty and the screen
        // shows an empty list.
        File[] logs = LogManager.getLogDir() == null ? null : LogManager.getLogDir().listFiles();
        List<String> names = new ArrayList<String>();
        if (logs != null) {
            // File compares by pathname, so this is a reverse lexical sort on the names.
            Arrays.sort(logs, Collections.reverseOrder());
            for (File log : logs) {
                files.add(log);
                names.add(log.getName());
            }
        }
        listLog.setAdapter(new SimpleAdapter(this, names));
    }

    @InjectItemClick(id = R.id.list_log)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is valid for files because files and names were filled in the same loop.
        Windows.getInstance().goLogApp(this, files.get(position).getAbsolutePath());
    }
}
