/*
 * Runs one download on its own background-priority thread under a fresh notification tag from
 * DeviceInfo.generateNonce. An empty tag skips the download, and any exception ends the thread
 * silently.
 */
package com.calnera.api.update;

import android.text.TextUtils;

import com.calnera.api.res.DeviceInfo;

class UpdateThread extends Thread{
	final UpdateManager manager;

	UpdateThread(UpdateManager manager) {
        super();
        this.manager=manager;
    }

	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            manager.notificationTag= DeviceInfo.generateNonce();
            if (!TextUtils.isEmpty(manager.notificationTag)) {
            	manager.download(manager.notificationTag);
            }
        } catch(Exception e) {
        }
	}
}
