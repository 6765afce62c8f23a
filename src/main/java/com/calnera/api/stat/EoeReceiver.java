/*
 * Reacts to connectivity broadcasts by starting background uploads for data that is due and, once
 * the last message request has expired, the message service. Each upload kind needs the broadcast
 * to report an available network and SessionTracker to say that kind is due. A due kind is passed
 * to a new UploadTask, which runs on its own thread.
 */
package com.calnera.api.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calnera.api.Constants;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.msg.MsgService;

public class EoeReceiver extends BroadcastReceiver implements Constants {
	/**
	 * Each flag lets its kind start at most one UploadTask per receiver object; once cleared, it
	 * is never set back.
	 */
	private boolean fileSent = true;
	private boolean eventSent = true;
	private boolean useSent = true;

	private boolean isConnectivityChange(Context ctx,Intent intent){
		// isConnected is evaluated first, so the action check is reached only when a network is
		// reported.
		return isConnected(ctx, intent) && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION);
	}
	public boolean isConnected(Context ctx,Intent intent) {
		// The broadcast's no-connectivity extra returns false at once; otherwise NetworkUtil
		// decides.
		boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if(!noConn){
			return NetworkUtil.isNetworkAvailable(ctx);
		}
		return false;
	}

    @Override
    public void onReceive(Context context,Intent intent){
    	final SessionTracker sessionTracker = new SessionTracker();
    	// Read before any upload starts; the value is -1 when no request date has been saved.
    	long lastRequestDate = sessionTracker.getLastRequestDate(context);

    	//监听设备的状态去触发每天需要上传的数据
    	if(isConnectivityChange(context, intent) && sessionTracker.shouldSend(context, "file")){
    		if(fileSent){
    			fileSent = false;

    			Intent fileIntent = new Intent(context, EoeService.class);
    	    	fileIntent.putExtra("hardwareOrfile", "file");
    	    	new UploadTask(context,fileIntent);
    		}
    	}
    	if(isConnectivityChange(context, intent) && sessionTracker.shouldSend(context, "event")){
    		if(eventSent){
    			eventSent = false;

    			Intent eventIntent = new Intent(context, EoeService.class);
    	    	eventIntent.putExtra("hardwareOrfile", "event");
    	    	new UploadTask(context,eventIntent);
    		}
    	}

    	if(isConnectivityChange(context, intent) && sessionTracker.hasUseChanged(context)){
    		if(useSent){
    			useSent = false;

    			Intent useIntent = new Intent(context,EoeService.class);
    	    	useIntent.putExtra("hardwareOrfile", "use");
    	    	new UploadTask(context,useIntent);
    		}
    	}
     // start the message service once the last request date has expired
     if(isConnectivityChange(context, intent) && com.calnera.api.res.DeviceInfo.isExpired(lastRequestDate)){
         Intent it = new Intent(context,MsgService.class);
         it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startService(it);
     }
    }

}
