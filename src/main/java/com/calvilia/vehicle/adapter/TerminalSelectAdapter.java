/*
 * Lists items for single selection, marking the selected row with a check icon. isFocused holds
 * one flag per item with the first one set, and changeBg moves the mark by clearing the flag at
 * whichClick, setting it at the new position and redrawing. Rows show each item's toString text,
 * or a numbered label when the user lacks the terminal-display permission.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class TerminalSelectAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<?> terminals;
    /**
     * Sized once from the list in the constructor, so the list must not grow afterwards or getView
     * indexes past the end.
     */
    private boolean[] isFocused;
    /**
     * Index of the marked row; -1 is mapped to 0 when clearing in changeBg.
     */
    private int whichClick = 0;

    public TerminalSelectAdapter(List<?> terminals, Context context) {
        this.terminals = terminals;
        this.layoutInflater = LayoutInflater.from(context);
        isFocused = new boolean[terminals.size()];
        for (int i = 0; i < terminals.size(); i++) {
            if (i == 0) {
                isFocused[i] = true;
            } else {
                isFocused[i] = false;
            }
        }
    }

    @Override
    public int getCount() {
        return terminals.size();
    }

    @Override
    public Object getItem(int position) {
        return terminals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_vehicle_select, null, true);

        ImageView img_check = ViewLoader.get(convertView, R.id.img_check);
        TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);
        if (User.hasShowTerminalAuthority) {
            tv_name.setText(terminals.get(position).toString());
        } else {
            // Positions are zero-based, so the first row is labelled with 1.
            tv_name.setText("设备" + (position + 1));
        }

        if (isFocused[position]) {
            img_check.setVisibility(View.VISIBLE);
        } else {
            img_check.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setSearchWord(String searchWord) {

    }

    public void changeBg(int position) {
        // Position must be within the list; the old flag is cleared before the new one is set, so
        // selecting the marked row again keeps it marked.
        isFocused[whichClick == -1 ? 0 : whichClick] = false;
        whichClick = position;
        isFocused[whichClick] = true;
        notifyDataSetChanged();
    }
}
