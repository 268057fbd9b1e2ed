/*
 * Feeds a ListView one row per string, reusing the row view the list hands back and inflating the
 * platform's single-line layout only when none is given.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A plain list of strings, one line each. The adapter holds the caller's list, so the caller
 * changes that list and calls notifyDataSetChanged.
 */
public class SimpleAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<String> items;

    public SimpleAdapter(Context context, List<String> items) {
        this.layoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes whenever items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is one this adapter inflated earlier, and that layout's root is a TextView,
        // which is what the cast below relies on.
        if (convertView == null)
            convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView).setText(items.get(position));
        return convertView;
    }
}
