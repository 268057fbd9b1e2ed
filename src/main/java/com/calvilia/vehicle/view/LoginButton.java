/*
 * A TextView button that starts disabled and is switched by setClick, which keeps the public
 * clickable flag matching its enabled state.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 文件名 : LoginButton
 * 描述 : 登录按钮，初始不可用，通过setClick切换可用状态。
 */
public class LoginButton extends TextView {
    public boolean clickable;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
    }

    public void setClick(boolean clickable) {
        // Returns early when unchanged, so setEnabled runs only on a real change.
        if (this.clickable == clickable) return;
        this.clickable = clickable;
        setEnabled(clickable);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
