/*
 * Shows a two-button confirmation dialog with an optional title and a message held to the same
 * width band as the alert dialog. Builder gathers the texts, listener and cancel flags. build()
 * fills in missing button labels from string resources, calls the private constructor and then
 * applies the flags. Each button dismisses the dialog and reports which side was pressed through a
 * single listener callback.
 */
package com.calvilia.vehicle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;

@InjectContentView(layout = R.layout.dialog_confirm)
public class ConfirmDialog extends InjectDialog {
    @InjectView(id = R.id.dialog_message)
    private TextView messageView;
    @InjectView(id = R.id.dialog_ok)
    private Button rightBtn;
    @InjectView(id = R.id.dialog_cancel)
    private Button leftBtn;
    @InjectView(id = R.id.tv_title)
    private TextView tvTitle;
    @InjectView(id = R.id.layout_title)
    private LinearLayout layoutTitle;
    private OnClickListener listener;

    /**
     * Runs on every layout pass and subtracts a rounded 80dp. Example: a 720px screen at density 2
     * gives max 720 - 160 = 560 and min 480.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int maxWidth = dm.widthPixels - (int) (dm.density * 80 + 0.5f);
            messageView.setMaxWidth(maxWidth);
            messageView.setMinWidth(dm.widthPixels * 2 / 3);
        }
    };

    private ConfirmDialog(Context context, String title, String message, String leftStr,
                          String rightStr, OnClickListener listener) {
        // The injected views are read right after super(), so the superclass constructor must have
        // set them.
        super(context, R.style.MyDialog);
        // Without a title, the title bar keeps whatever visibility the layout gives it; only a
        // non-null title makes it visible.
        if (title != null) {
            layoutTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        messageView.setText(message);
        messageView.getViewTreeObserver().addOnGlobalLayoutListener(
                globalLayoutListener);
        this.listener = listener;
        // Both labels are non-null when the dialog comes from Builder, which substitutes default
        // strings.
        rightBtn.setText(rightStr);
        leftBtn.setText(leftStr);
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOK(View v) {
        dismiss();
        if (listener != null) {
            // The dialog is dismissed first, so the listener gets a dialog that is already closed.
            listener.onClick(this, OnClickListener.RIGHT);
        }
    }

    @InjectClick(id = R.id.dialog_cancel)
    public void actionCancel(View v) {
        dismiss();
        if (listener != null) {
            listener.onClick(this, OnClickListener.LEFT);
        }
    }

    /**
     * which is RIGHT (-1) for the OK button and LEFT (1) for the cancel button; this class calls
     * onClick only from those two button handlers.
     */
    public interface OnClickListener {
        int RIGHT = -1;
        int LEFT = 1;

        void onClick(Dialog dialog, int which);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String leftStr;
        private OnClickListener listener;
        private String rightStr;
        /**
         * By default a touch outside does not cancel the dialog, but the back key does.
         */
        private boolean canceledOnTouchOutside = false;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = context.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = context.getString(resId);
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

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ConfirmDialog build() {
            // The defaults are written back into the builder fields, so a second build() reuses
            // them instead of reading the resources again.
            if (leftStr == null) {
                leftStr = context.getString(R.string.dialog_bt_cancel);
            }
            if (rightStr == null) {
                rightStr = context.getString(R.string.dialog_bt_ok);
            }
            ConfirmDialog dialog = new ConfirmDialog(context, title, message,
                    leftStr, rightStr, listener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }
}
