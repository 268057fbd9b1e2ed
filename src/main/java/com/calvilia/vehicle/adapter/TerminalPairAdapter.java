/*
 * Binds terminals to rows with a checkbox icon and display name, the box being checked when the
 * terminal's mode reports "2". ZJ210 terminals use a register-style checkbox image and other types
 * a square one.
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
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class TerminalPairAdapter extends BaseAdapter {
	private List<Terminal> terminals;
	private LayoutInflater layoutInflater;
	private Context mContext;

	public TerminalPairAdapter(Context context, List<Terminal> terminals) {
		mContext = context;
		this.terminals = terminals;
		this.layoutInflater = LayoutInflater.from(context);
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
		// Inflated with a null root, so the attach flag has no effect.
		if(convertView == null) 
			convertView = layoutInflater.inflate(R.layout.list_item_terminal_pair, null, true);

		ImageView img_status = ViewLoader.get(convertView, R.id.img_status);
		TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);

		Terminal terminal = terminals.get(position);
		// Calling equals on the constant keeps a null type or mode string from throwing; a null
		// type falls to the square-checkbox branch.
		if ("ZJ210".equals(terminal.getType())) {
			if ("2".equals(terminal.getMode().getTerminalMode())) {
				img_status.setBackgroundResource(R.mipmap.cb_register_checked);
			} else {
				img_status.setBackgroundResource(R.mipmap.cb_register_unchecked);
			}
		} else {
			if ("2".equals(terminal.getMode().getTerminalMode())) {
				img_status.setBackgroundResource(R.mipmap.cb_checked_square);
			} else {
				img_status.setBackgroundResource(R.mipmap.cb_unchecked_square);
			}
		}
		// The display name is inserted into the terminal_whole_name format string.
		tv_name.setText(mContext.getString(R.string.terminal_whole_name, terminal.getOnShowName()));
		return convertView;
	}
}
