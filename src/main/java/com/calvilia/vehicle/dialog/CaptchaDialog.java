/*
 * Prompts for a captcha. The caller supplies the image through setImageCaptcha, OK dismisses the
 * dialog and hands back the typed text, and the reacquire link asks the listener for a new image
 * while the dialog stays open.
 */
package com.calvilia.vehicle.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectDialog;
import com.calvilia.vehicle.R;

@InjectContentView(layout = R.layout.dialog_captcha)
public class CaptchaDialog extends InjectDialog {
    @InjectView(id = R.id.iv_captcha)
    private ImageView ivCaptcha;
    @InjectView(id = R.id.et_captcha)
    private EditText etCaptcha;
    private OnClickListener listener;

    public CaptchaDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setImageCaptcha(Bitmap bitmap) {
        ivCaptcha.setImageBitmap(bitmap);
    }

    /**
     * Empties the input, for example after a new image arrives through setImageCaptcha.
     */
    public void clear() {
        etCaptcha.setText("");
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOK(View v) {
        dismiss();
        if (listener != null) {
            // Surrounding whitespace is trimmed, so " ab12 " reaches the listener as "ab12" and
            // blank input arrives as an empty string.
            listener.onClick(etCaptcha.getText().toString().trim());
        }
    }

    @InjectClick(id = R.id.tv_reacquire_captcha)
    public void actionReacquireCaptcha(View v) {
        if (listener != null) {
            listener.reacquireCaptcha();
        }
    }

    public interface OnClickListener {
        void onClick(String captcha);

        void reacquireCaptcha();
    }
}
