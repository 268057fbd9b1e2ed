// Stand-in for the VerificationCodeView library's code-entry view: a row of one-digit boxes (four,
// the length of the platform's SMS codes). Typing a digit moves to the next box, delete on an empty
// box goes back; the listener hears every change and the whole code once all boxes are filled.
package com.jyn.vcview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class VerificationCodeView extends LinearLayout {

    /**
     * The box count is fixed at four in this stub, and the constructor never reads attrs. The
     * library instead takes the number of boxes, their input type, size and look from XML
     * attributes.
     */
    private static final int DIGITS = 4;

    private final EditText[] boxes = new EditText[DIGITS];
    private OnCodeFinishListener listener;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < DIGITS; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
            box.setGravity(Gravity.CENTER);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0 && index < DIGITS - 1) {
                        boxes[index + 1].requestFocus();
                    }
                    onCodeChanged();
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && boxes[index].length() == 0 && index > 0) {
                        boxes[index - 1].setText("");
                        boxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            boxes[i] = box;
            addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCodeFinishListener(OnCodeFinishListener listener) {
        this.listener = listener;
    }

    /** Clears every box and puts the cursor back in the first. */
    public void setEmpty() {
        for (int i = DIGITS - 1; i >= 0; i--) {
            boxes[i].setText("");
        }
        boxes[0].requestFocus();
    }

    private void onCodeChanged() {
        StringBuilder code = new StringBuilder();
        for (EditText box : boxes) {
            code.append(box.getText());
        }
        if (listener != null) {
            listener.onTextChange(this, code.toString());
            if (code.length() == DIGITS) {
                listener.onComplete(this, code.toString());
            }
        }
    }

    public interface OnCodeFinishListener {
        void onTextChange(View view, String content);

        void onComplete(View view, String content);
    }
}
