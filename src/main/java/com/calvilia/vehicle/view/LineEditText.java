/*
 * Builds a compound text input from an inflated layout: an EditText with a clear button, an
 * underline image, a show/hide checkbox for passwords, an optional image button and an error
 * container. Layout attributes read in init set the length limit, hint, alert text, single-line
 * mode, numeric input and password style. Focus changes and the text watcher both update the clear
 * button, and both report to an optional EditTextAction set through setActionListener. A length
 * limit is enforced by an InputFilter when no alert text is given, or by the watcher, which
 * truncates and shows the alert as a Toast, when it is.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvilia.vehicle.R;

/**
 * 文件名 : LineEditText <br>
 * 描述 : 自定义EditText样式
 */
public class LineEditText extends LinearLayout {
    private EditText editText;
    private ImageButton btnClear;
    private CheckBox cbShow;
    private ImageView imgLine, btnImage;
    private FrameLayout layoutError;
    /**
     * A maxLength of 0 means no limit; an inputType of 1 selects numeric input, and any other
     * value leaves the layout's input type.
     */
    private int maxLength, inputType;
    private String hint, alert;
    private Context context;
    /**
     * Null until setActionListener is called; each callback checks for null before using it.
     */
    private EditTextAction action;
    /**
     * Set only by setPWStyle; the focus listener shows or hides the show checkbox only when this
     * is true.
     */
    private boolean isPassword;

    public LineEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true adds the layout's children to this LinearLayout and
        // returns this view, so the lookups in init search those children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_line_edittext, this, true);
        this.context = context;
        init(view, attrs);
    }

    private void init(View view, AttributeSet attrs) {
        editText = (EditText) view.findViewById(R.id.edittext);
        btnClear = (ImageButton) view.findViewById(R.id.btn_clear);
        cbShow = (CheckBox) view.findViewById(R.id.cb_show);
        imgLine = (ImageView) view.findViewById(R.id.img_line);
        layoutError = (FrameLayout) view.findViewById(R.id.layout_error);
        btnImage = (ImageView) view.findViewById(R.id.btn_image);

        btnClear.setOnClickListener(clickListener);
        editText.setOnFocusChangeListener(focusChangeListener);
        editText.addTextChangedListener(watcher);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineEdit);
        maxLength = a.getInteger(R.styleable.LineEdit_lineMaxLength, 0);
        hint = a.getString(R.styleable.LineEdit_lineHint);
        alert = a.getString(R.styleable.LineEdit_lineAlert);
        inputType = a.getInt(R.styleable.LineEdit_lineInputType, 0);
        boolean isSingleLine = a.getBoolean(R.styleable.LineEdit_lineSingleLine, false);
        editText.setSingleLine(isSingleLine);
        // setFilters() no alert
        if (maxLength > 0 && alert == null) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (hint != null)
            setHint(hint);

        // 1: numeric input
        if (inputType == 1) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Applied after setSingleLine, so a password field is single-line whatever lineSingleLine
        // says.
        if (a.getBoolean(R.styleable.LineEdit_linePassword, false)) {
            setPWStyle();
        }
        a.recycle();
    }

    // Configure the interface
    public interface EditTextAction {
        void onFocusChange(View view, EditText editText, boolean focus);

        void onTextChanged(View view, EditText editText, String msg);
    }

    public void setActionListener(EditTextAction action) {
        this.action = action;
    }

    // Set password style
    public void setPWStyle() {
        isPassword = true;
        // The checkbox gets its click listener only here.
        cbShow.setOnClickListener(clickListener);
        editText.setSingleLine(true);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Gives the image button this LineEditText's id, so v.getId() inside the passed listener
     * returns that id.
     */
    public void setImageBtn(int res, OnClickListener listener) {
        btnImage.setVisibility(VISIBLE);
        btnImage.setId(getId());
        btnImage.setBackgroundResource(res);
        btnImage.setOnClickListener(listener);
    }

    public Editable getText() {
        return editText.getText();
    }

    public ViewGroup getLayoutError() {
        return layoutError;
    }

    public void setText(String text) {
        editText.setText(text);
        // setText has already run the watcher, which shows the button for non-empty text. This
        // line overrides it by focus, so only a focused field with text shows it.
        if (editText.isFocused() && editText.getText().length() > 0)
            btnClear.setVisibility(VISIBLE);
        else
            btnClear.setVisibility(GONE);
    }

    /**
     * Unlike setText(String), this leaves the clear button as the watcher set it, so it can show
     * on an unfocused field.
     */
    public void setText(int resId) {
        editText.setText(resId);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    public void setSelection(int start) {
        editText.setSelection(start);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Shared by the clear button and, once setPWStyle runs, the show checkbox; it dispatches on
     * the clicked view's id.
     */
    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_clear:
                    // Clearing triggers the watcher, which hides the button and reports an empty
                    // string to the listener.
                    editText.setText("");
                    break;
                case R.id.cb_show:
                    // Checked shows plain text, unchecked masks it; either way the cursor is put
                    // back at the end of the text.
                    if (cbShow.isChecked()) {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        editText.setSelection(editText.getText().toString().length());
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        editText.setSelection(editText.getText().toString().length());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The underline's selected state follows focus; the clear button shows only while
            // focused with text, and the listener is called after that update.
            imgLine.setSelected(hasFocus);
            if (hasFocus) {
                if (editText.getText().toString().length() > 0) {
                    btnClear.setVisibility(VISIBLE);
                } else {
                    btnClear.setVisibility(GONE);
                }
            } else {
                btnClear.setVisibility(GONE);
            }

            if (action != null) {
                action.onFocusChange(LineEditText.this, editText, hasFocus);
            }

            if (isPassword)
                cbShow.setVisibility(hasFocus ? VISIBLE : GONE);
        }
    };

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button for non-empty text and trims it before the length check, so
            // the listener gets trimmed text while the field keeps its spaces unless truncated.
            String msg = editText.getText().toString();
            if (msg.length() > 0) {
                btnClear.setVisibility(VISIBLE);
                msg = msg.trim();
                if (maxLength > 0 && msg.length() > maxLength && alert != null) {
                    Toast.makeText(context, alert, Toast.LENGTH_SHORT).show();
                    msg = msg.substring(0, maxLength);
                    // This setText re-enters afterTextChanged with text at the limit, so the
                    // recursion stops after one level. Example: maxLength 4 and typed "abcde" give
                    // a toast, the field becomes "abcd", and the listener gets "abcd" twice, first
                    // from the nested call, then from this one.
                    editText.setText(msg);
                    editText.setSelection(msg.length());
                }
            } else {
                // Empty text hides the button and the listener receives an empty string.
                btnClear.setVisibility(GONE);
            }
            if (action != null) {
                action.onTextChanged(LineEditText.this, editText, msg);
            }
        }
    };
}
