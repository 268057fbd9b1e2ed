/*
 * Base Activity that sets its layout from the subclass's @InjectContentView, then passes itself to
 * com.calvilia.inject.Inject.init. It also offers shortcuts to start an activity by class and to
 * show toasts through one shared Toast. Because that Toast is reused, a new message replaces the
 * text of the one already showing rather than queuing a second toast.
 */
package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calvilia.inject.annotation.InjectContentView;

public class InjectActivity extends Activity{
	
	private Toast msgToast;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        // The layout is set before the injector runs, so views it looks up already exist in the
        // window.
        if (getClass().isAnnotationPresent(InjectContentView.class)) {
            setContentView(getClass().getAnnotation(InjectContentView.class).layout());
        }
        com.calvilia.inject.Inject.init(this);
    }
    
    public void startActivity(Class<?> clazz){
        startActivity(new Intent(this,clazz));
    }
    
    public void startActivity(Class<?> clazz,int enterAnim,int exitAnim){
        startActivity(new Intent(this,clazz));       
        // Called right after startActivity so the given enter and exit animations apply to that
        // transition.
        overridePendingTransition(enterAnim,exitAnim);
    }
    
    /**
     * msgToast is created in onCreate, so the toast helpers must not be called before then.
     */
    private void showToast(String msg){
        msgToast.setText(msg);
        msgToast.show();
    }
    
    public void showLongToast(int resId){
    	showLongToast(getString(resId));
    }
    
    public void showLongToast(String msg){
    	msgToast.setDuration(Toast.LENGTH_LONG);
        showToast(msg);
    }
    
    public void showShortToast(int resId){
    	showShortToast(getString(resId));
    }
    
    public void showShortToast(String msg){
    	msgToast.setDuration(Toast.LENGTH_SHORT);
        showToast(msg);
    }
}
