/*
 * Shows a date and time picker in a dialog and reports the chosen time in milliseconds. Builder
 * collects the start time, an optional format, button texts and a listener, and build fills in
 * default button texts before creating the dialog. OK passes the picker's time to the listener and
 * dismisses; Cancel only dismisses. A layout listener keeps the picker at least half the screen
 * wide.
 */
package com.calvilia.vehicle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.view.DateTimePicker;

@InjectContentView(layout = R.layout.timepicker_dialog)
public class TimePickerDialog extends InjectDialog {

    @InjectView(id = R.id.dialog_cancel)
    private Button leftBtn;

    @InjectView(id = R.id.dialog_ok)
    private Button rightBtn;

    @InjectView(id = R.id.dialog_datatimepicker)
    private DateTimePicker dateTimePicker;

    private OnClickListener listener;

    /**
     * Runs after each layout of the picker; on a 1080-pixel-wide screen, for example, a picker
     * narrower than 540 is widened to 540.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int minWidth = getContext().getResources().getDisplayMetrics().widthPixels / 2;
            if (dateTimePicker.getMeasuredWidth() < minWidth) {
                dateTimePicker.getLayoutParams().width = minWidth;
            }
        }

    };

    private TimePickerDialog(Context context, String leftStr, String rightStr,
            long millis, String format, OnClickListener listener) {
        super(context, R.style.MyDialog);
        // The injected views are used right after super, so they must already be bound when the
        // InjectDialog constructor returns.
        dateTimePicker.setDate(millis);
        // A null format keeps the picker's own default format.
        if (format != null) {
            dateTimePicker.setFormat(format);
        }
        this.listener = listener;
        dateTimePicker.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        rightBtn.setText(rightStr);
        leftBtn.setText(leftStr);
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOK(View v) {
        // Requires a listener set through the Builder; the dialog is dismissed only after the
        // callback returns.
        listener.onClick(this, dateTimePicker.getTimeInMillis());
        this.dismiss();
    }

    @InjectClick(id = R.id.dialog_cancel)
    public void actionCancel(View v) {
        this.dismiss();
    }

    public static class Builder {

        private Context context;
        /**
         * Stays 0 if setMillis is never called, and the picker then starts at that value.
         */
        private long millis;
        private String format;
        private String leftStr;
        private String rightStr;
        private OnClickListener listener;
        private boolean canceledOnTouchOutside = false;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMillis(long millis) {
            this.millis = millis;
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * @param canceledOnTouchOutside true 可以关闭，false 不能关闭
         * @return
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * @param cancelable true 可以关闭，false 不能关闭
         * @return
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setLeftButton(String text) {
            this.leftStr = text;
            return this;
        }

        public Builder setLeftButton(int resId) {
            this.leftStr = context.getString(resId);
            return this;
        }

        public Builder setRightButton(String text) {
            this.rightStr = text;
            return this;
        }

        public Builder setRightButton(int resId) {
            this.rightStr = context.getString(resId);
            return this;
        }

        public TimePickerDialog build() {
            // Missing button texts fall back to the app's cancel and OK strings, so both buttons
            // get text.
            if (leftStr == null) {
                leftStr = context.getString(R.string.dialog_bt_cancel);
            }

            if (rightStr == null) {
                rightStr = context.getString(R.string.dialog_bt_ok);
            }

            TimePickerDialog dialog = new TimePickerDialog(context, leftStr, rightStr, millis, format, listener);
            // The cancel flags are applied after construction; by default the dialog can be
            // cancelled with back but does not close on outside touches.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

    }

    /**
     * Receives the dialog and the picker's time in milliseconds when OK is tapped.
     */
    public interface OnClickListener {

        void onClick(Dialog dialog, long millis);

    }

}
