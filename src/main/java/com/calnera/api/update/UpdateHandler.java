/*
 * Runs the post-download check after the download thread posts MSG_CHECK_INSTALL, on the thread
 * whose looper this Handler was bound to when UpdateManager created it. It compares the server MD5
 * from the update info with the hash of the downloaded file, then replaces the progress
 * notification with either a complete or a warning notification.
 */
package com.calnera.api.update;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

class UpdateHandler extends Handler{
	final UpdateManager manager;
	
	UpdateHandler(UpdateManager manager) {
        super();
        this.manager=manager;
    }
	
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case UpdateManager.MSG_CHECK_INSTALL:
			try{
                String serverHash= this.manager.info.md5;
                String hash= manager.computeFileHash(manager.apkName);
                manager.cancelNotification(manager.notificationTag);
                // A missing hash on either side skips verification and shows the complete
                // notification; a mismatch, found after trimming the server value, deletes the
                // file and shows a warning.
                if(TextUtils.isEmpty(serverHash) || TextUtils.isEmpty(hash)) {
                	manager.showCompleteNotification(manager.context, manager.info.title, "eoesdk_update_successedclick", manager.notificationTag);
                }else if(!serverHash.trim().equals(hash)){
                    manager.deleteApk();
                    manager.showWarningNotification(manager.info.title, "eoesdk_update_failedclick", manager.notificationTag);
               }else{
            	   manager.showCompleteNotification(manager.context, manager.info.title, "eoesdk_update_successedclick", manager.notificationTag);
               }
			}catch(Exception e){
	    		// Any failure in this check, such as a missing resource, is logged and marks the
	    		// manager as not succeeded.
	    		Log.e("can not install", e.getMessage());
	    		this.manager.succeeded = false;
	    	}
			
            break;
        }
	}
}
