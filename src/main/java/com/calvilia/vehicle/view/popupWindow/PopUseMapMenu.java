package com.calvilia.vehicle.view.popupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calvilia.vehicle.R;

/**
 * 文件名 : PopUseMapMenu <br>
 * 描述 : 选择导航地图应用的菜单
 * <p>
 * Two buttons, btn_baidu and btn_gaode, both handed to the listener given with
 * setOnClickListener, which tells them apart by id. A touch outside closes it.
 */
public class PopUseMapMenu extends PopupWindow {

    public PopUseMapMenu(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_use_map_menu, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnClickListener(View.OnClickListener listener) {
        getContentView().findViewById(R.id.btn_baidu).setOnClickListener(listener);
        getContentView().findViewById(R.id.btn_gaode).setOnClickListener(listener);
    }
}
