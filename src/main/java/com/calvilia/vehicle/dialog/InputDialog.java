/*
 * Shows a dialog with an editable text field and two buttons, plus an optional title, preset
 * content, hint and length cap. Builder collects these values, and build() defaults the button
 * labels to resource strings before it calls the private constructor and applies the cancel flags.
 * Either button dismisses the dialog and passes the listener its side together with the field's
 * current text.
 */
package com.calvilia.vehicle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;

@InjectContentView(layout = R.layout.dialog_input)
public class InputDialog extends InjectDialog {
    @InjectView(id = R.id.tv_title)
    private TextView tvTitle;
    @InjectView(id = R.id.ed_content)
    private EditText edContent;
    @InjectView(id = R.id.dialog_ok)
    private Button rightBtn;
    @InjectView(id = R.id.dialog_cancel)
    private Button leftBtn;
    private OnClickListener listener;

    private InputDialog(Context context, String title, String content, String hint, String leftStr,
                        String rightStr, OnClickListener listener, int length) {
        // The fields are used right after super(), so the superclass constructor must have
        // injected them.
        super(context, R.style.MyDialog);
        // A null title, content or hint leaves the layout's own value in place.
        if (title != null) {
            tvTitle.setText(title);
        }
        if (content != null) {
            edContent.setText(content);
        }

        if (hint != null) {
            edContent.setHint(hint);
        }

        // A length of 0, the builder default, means no limit; a length of 11 caps typing at 11
        // characters. The filter is set after the preset content, so it limits later edits and
        // does not cut that content.
        if (length != 0) {
            edContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }
        this.listener = listener;
        rightBtn.setText(rightStr);
        leftBtn.setText(leftStr);
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOK(View v) {
        dismiss();
        if (listener != null) {
            // The text is read after dismiss(), which leaves the field's contents in place, so the
            // listener receives what was typed.
            listener.onClick(this, OnClickListener.RIGHT, edContent.getText().toString());
        }
    }

    @InjectClick(id = R.id.dialog_cancel)
    public void actionCancel(View v) {
        dismiss();
        if (listener != null) {
            // Cancel also passes the current text, so a listener must check which to tell a
            // confirmed value from an abandoned one.
            listener.onClick(this, OnClickListener.LEFT, edContent.getText().toString());
        }
    }

    /**
     * which is RIGHT (-1) for OK and LEFT (1) for cancel; name carries the field text untrimmed.
     */
    public interface OnClickListener {
        int RIGHT = -1;
        int LEFT = 1;

        void onClick(Dialog dialog, int which, String name);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String hint;
        private String leftStr;
        private OnClickListener listener;
        private String content;
        private String rightStr;
        private int length;
        private boolean canceledOnTouchOutside = false;
        /**
         * By default a touch outside does not cancel the dialog, but the back key does.
         */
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

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = context.getString(resId);
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setHint(int resId) {
            this.hint = context.getString(resId);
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

        public Builder setLength(int length) {
            this.length = length;
            return this;
        }

        public Builder setRightButton(int resId) {
            this.rightStr = context.getString(resId);
            return this;
        }

        public Builder setRightButton(String text) {
            this.rightStr = text;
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

        public InputDialog build() {
            // Missing labels are filled from resources and stored back in the builder, so later
            // builds keep them.
            if (leftStr == null) {
                leftStr = context.getString(R.string.dialog_bt_cancel);
            }
            if (rightStr == null) {
                rightStr = context.getString(R.string.dialog_bt_ok);
            }
            InputDialog dialog = new InputDialog(context, title, content, hint,
                    leftStr, rightStr, listener, length);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }
}
