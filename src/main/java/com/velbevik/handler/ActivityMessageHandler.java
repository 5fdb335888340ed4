/*
 * Turns integer message codes posted to this Handler into dialog actions on a main-screen
 * activity: showing and dismissing the waiting dialog, the login guide, the rate-app prompt, and
 * confirm dialogs built from a Bundle. The activity is held only through a WeakReference, so a
 * queued message never keeps it alive. Once the activity is collected, finishing, or released
 * through clearActivity, later messages are dropped. Codes not listed in the switch are ignored,
 * and any exception raised while showing a dialog is logged instead of reaching the looper.
 */
package com.velbevik.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.RateAppDialog;
import com.velbevik.view.fragment.login.LoginGuideDialog;

import java.lang.ref.WeakReference;

public final class ActivityMessageHandler extends Handler
{
	/**
	 * Set to null by clearActivity, which is why handleMessage checks the reference itself before
	 * calling get.
	 */
	private WeakReference<BaseMainMtripActivity> activityRef;
	
	public ActivityMessageHandler(
			final BaseMainMtripActivity pActivity) {
		
        activityRef = new WeakReference<>(pActivity);	
	}
	
	@Override
    public void handleMessage(Message msg) {
		
		try{
			if(activityRef == null)
				return;
			
			final BaseMainMtripActivity activity = activityRef.get();
			if(activity == null || activity.isFinishing())
				return;

			switch(msg.what)
			{
				// the message code is also used as the waiting animation type
				case 93 :
				
					WaitingDialog.show(
							activity.getSupportFragmentManager(),
							93);
					break;
					
				case 95 :
				
					WaitingDialog.show(
							activity.getSupportFragmentManager(),
							95);
					break;
					
				case 346 :
					WaitingDialog.dismiss(
							activity.getSupportFragmentManager());
					break;
					
				case 933:
					
					LoginGuideDialog.showDialog(activity.getSupportFragmentManager());
					break;
					
				case 1322:
					RateAppDialog.show(activity.getSupportFragmentManager());
					break;
					
				// Reads every field from the message Bundle; missing keys give Bundle defaults, so
				// an absent "cancelable" counts as false and takes the confirm-dialog path.
				case 310289 :
					
					final Bundle bundle = msg.getData();
					final boolean cancelable  = bundle.getBoolean("cancelable");

			    	// Only the non-cancelable path passes the "tag" value on; the cancelable path
			    	// uses BaseDialogFragment without a tag.
			    	if(!cancelable){
						final String cancelBtnTitle = bundle.getString("btnNegativeTxt"),
								confirmBtnTitle = bundle.getString("btnPositiveTxt"),
								message = bundle.getString("text");

						ConfirmDialogFragment.showWithTag(
								activity.getSupportFragmentManager(), 
								cancelBtnTitle, confirmBtnTitle, 
								message,
									bundle.getInt("id"), 
									bundle.getString("data"), 
									bundle.getString("tag"));
						
			    	}else{
			    		BaseDialogFragment.showDialog(
			    				activity.getSupportFragmentManager(),
			    				bundle.getString("btnNegativeTxt"), 
								bundle.getString("btnPositiveTxt"), 
			    				bundle.getString("text"),
			    				bundle.getInt("id"),
			    				bundle.getString("data"));
			    	}
					break;
			}
		}
		catch(Exception ex){
			AppUtils.logException(ex, false);
		}
    }
	
	/**
	 * Drops the activity reference; any message handled afterwards returns at the null check at
	 * the start of handleMessage.
	 */
	public void clearActivity(){
		
		if(activityRef != null){
			activityRef.clear();
			activityRef = null;
		}
	}

}
