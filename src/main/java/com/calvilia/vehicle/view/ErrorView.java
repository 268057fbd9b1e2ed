/*
 * Shows an inline error over the first EditText of a given ViewGroup: this view is added into that
 * group with a tip text, the group gets a highlight background and the field's text turns white.
 * Any edit of the field, or a tap on the clean icon that empties it, calls dismissError, which
 * undoes those changes and tells the Listener. One ErrorView serves one field at a time, since
 * showError first dismisses any earlier error.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.R;

public class ErrorView extends FrameLayout implements TextWatcher,
        View.OnClickListener {
    private EditText editText;
    private ViewGroup displayView;
    private TextView contentsView, tibsView;
    private ImageView cleanView;
    private Listener listener;

    public interface Listener {
        void onDismiss();
    }

    public ErrorView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.error_view,this,true);
        contentsView = (TextView) findViewById(R.id.error_contents);
        tibsView = (TextView) findViewById(R.id.error_tibs);
        cleanView = (ImageView) findViewById(R.id.error_clean);
        cleanView.setOnClickListener(this);
    }

    /**
     * Does nothing unless an error is shown; otherwise restores the group and field, clears both
     * references so isShown turns false, and calls the listener, which must be non-null.
     */
    public void dismissError(){
        if (displayView != null) {
            displayView.removeView(this);
            // fully transparent white
            displayView.setBackgroundColor(0x00FFFFFF);
            // Removed once the text change that may be calling the watchers now is over: a watcher
            // removed while TextView goes through them makes it run past the end of its list.
            final EditText watched = editText;
            watched.post(new Runnable() {
                @Override
                public void run() {
                    watched.removeTextChangedListener(ErrorView.this);
                }
            });
            editText.setTextColor(Color.BLACK);
            displayView = null;
            editText = null;
            listener.onDismiss();
        }
    }

    @Override
    public boolean isShown() {
        // True only while attached to a group through showError, not the View visibility meaning.
        return displayView != null;
    }

    /**
     * 显示错误信息
     * @param displayView 错误显示在viewgroup第一编辑框
     * @param tibs 提示信息内容
     */
    public void showError(ViewGroup displayView,String tibs) {
        // Clears any earlier error, which also leaves editText null, so the search below starts
        // fresh and the null check after it is meaningful.
        dismissError();
        int subSize = displayView.getChildCount();
        if(subSize>0){
            for(int index = 0;index < subSize;index++){
                View sub = displayView.getChildAt(index);
                if(sub instanceof EditText){
                    editText = (EditText) sub;
                    break;
                }
            }
        }

        // No EditText among the direct children: nothing is shown and the view stays detached.
        if(editText == null){
            return;
        }

        this.displayView = displayView;
        this.displayView.setBackgroundColor(getContext().getResources().getColor(R.color.head_background));
        this.displayView.addView(this);
        tibsView.setText(tibs);
        editText.addTextChangedListener(this);
        editText.setTextColor(Color.WHITE);
        // 设置内容文字大小相同
        contentsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,editText.getTextSize());
        // Copies the field's padding so the tip lines up with the field's text.
        setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    public void showError(ViewGroup displayView,int tibsResid) {
        showError(displayView, getContext().getString(tibsResid));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change to the field's text ends the error.
        dismissError();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    @Override
    public void onClick(View v) {
        if(editText!=null){
            // Emptying the field fires afterTextChanged, which dismisses the error.
            editText.setText("");
        }
    }

}
