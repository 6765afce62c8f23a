/*
 * Checks a server for a newer version of the host app and reports the result in dialogs.
 * checkUpdate sends the current version code through CacheManager with this object as listener,
 * shows a non-cancelable progress dialog and schedules handler message 0 for 30 seconds later.
 * Each onResponse callback cancels that dialog and shows an error alert, an up-to-date alert or an
 * update confirmation. All dialog text comes from host string resources found through
 * DeviceInfo.getResourceId, so DeviceInfo.loadResourceIds must have run first.
 */
package com.calnera.api.update;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.calnera.api.Constants;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.DataFormat;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.cache.ResourceRequest;
import com.calnera.api.cache.ResponseListener;
import com.calnera.api.res.DeviceInfo;
import com.calnera.api.response.ErrorResponse;
import com.calnera.api.response.tree.TreeNode;
import com.calnera.api.response.tree.TreeResponse;

import java.util.ArrayList;

public class UpdateChecker implements Constants, ResponseListener {

	/**
	 * Receives the delayed message 0; the success callback removes a pending one before showing
	 * its own dialog.
	 */
	Handler handler = new DialogTimeoutHandler(UpdateChecker.this);
	private Context context = null;
	private UpdateDialogs dialogs = null;
	private static boolean firstRun = true;

	/**
	 * Holds the progress dialog or the last dialog from the success callback; the error alert is
	 * not stored here.
	 */
	Dialog dialog = null;

	/**
	 * Adds the version code as the latestver query value, e.g. version 12 gives a URL ending in
	 * ?latestver=12.
	 */
	private static String buildCheckUrl(int appVersion) {

		StringBuilder url = new StringBuilder();
		url.append("https://sdk.appstore.example/libs/apps/check_version").append("?latestver=")
				.append(appVersion);
		return url.toString();
	}

	private Resources getResources() {
		return context.getResources();
	}

	public UpdateChecker(Context context) {
		this.context = context;
		dialogs = new UpdateDialogs(this.context);
	}

	/**
	 * Without a network, only the error dialog is shown and no request is sent.
	 */
	public void checkUpdate() {
		if (context != null) {
			int appVersion = DeviceInfo.getVersionCode(context);
			if (NetworkUtil.isNetworkAvailable(context)) {
				String url = buildCheckUrl(appVersion);
				ResourceRequest resReq = new ResourceRequest(DataFormat.xml,
						url, 3, null, null);
				CacheManager manager = CacheManager.getInstance(context);

				manager.fetch(0, resReq, this);
				dialog = dialogs.createDialog(UpdateDialogs.TYPE_PROGRESS,
						null, null);
				dialog.setCancelable(false);
				dialog.show();
				// dismiss the dialog after 30 seconds
				handler.sendEmptyMessageAtTime(
						0,
						SystemClock.uptimeMillis() + 30000L);
			} else {
				dialogs.createDialog(UpdateDialogs.TYPE_NETWORK_ERROR,
						null, null).show();
			}

		}
	}

	/**
	 * Shows the error's message, or a generic resource string when the error object is null, under
	 * an error title.
	 */
	@Override
	public void onResponse(int requestId, ResourceRequest request,
			ErrorResponse error) {
		if (dialog != null) {
			dialog.cancel();
		}

		firstRun = false;
		String errMsg;
		if (error != null) {
			errMsg = error.getMessage();
		} else {
			// generic message when the server gave no error details
			errMsg = getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_unknow"));
		}

		String errorTitle = context.getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_error"));
		dialogs.createDialog(UpdateDialogs.TYPE_ALERT, errorTitle, errMsg).show();

	}

	/**
	 * The response is cast to TreeResponse. A msg node wins: it shows the up-to-date resource
	 * string, not the node's text, and returns early. If neither msg nor update is present, no new
	 * dialog appears.
	 */
	@Override
	public void onResponse(int requestId, ResourceRequest request,
			Object response) {
		if (dialog != null) {
			dialog.cancel();
		}
		// the check's 30 second timeout must not cancel the dialog shown now
		handler.removeMessages(0);

		firstRun = false;
		{
			String msg = "";
			String title = "";
			TreeResponse parsedRsp = (TreeResponse) response;
			if (parsedRsp.containsAllNames(new String[] { "msg" })) {
				msg = ((TreeNode) parsedRsp.findNodesByName("msg").get(0)).text;
				Resources resource = getResources();
				title = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_attention"));
				msg = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_already_new"));
				
				dialog = dialogs.createDialog(UpdateDialogs.TYPE_ALERT,
						title, msg);
				
				dialog.setCancelable(false);
				dialog.show();
				handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + 30000L);
				return;
			}
			if (parsedRsp.containsAllNames(new String[] { "update" })) {

				ArrayList updateNodes = parsedRsp.findNodesByName("update");

				int ver = 0;
				String versionName = "";
				String pkg = "";
				String uri = "";
				boolean forceUpdate = false;
				int size = 0;
				String sizeString = "";
				String updateTitle = "";
				String md5 = "";
				long timestamp = 0L;
				// Only the first update node is used. ver, size and timestamp must be numeric or a
				// NumberFormatException leaves the callback, and force is true only for the text
				// true, ignoring case.
				ver = Integer.valueOf(((TreeNode) updateNodes.get(0))
						.getAttribute("ver"));
				versionName = (((TreeNode) updateNodes.get(0))
						.getAttribute("versionName"));
				pkg = ((TreeNode) updateNodes.get(0)).getAttribute("package");
				uri = ((TreeNode) updateNodes.get(0)).getAttribute("uri");
				forceUpdate = Boolean.valueOf(
						((TreeNode) updateNodes.get(0)).getAttribute("force"))
						.booleanValue();
				size = Integer.parseInt(((TreeNode) updateNodes.get(0))
						.getAttribute("size"));
				sizeString = ((TreeNode) updateNodes.get(0))
						.getAttribute("sizeString");
				updateTitle = ((TreeNode) updateNodes.get(0))
						.getAttribute("title");
				md5 = ((TreeNode) updateNodes.get(0)).getAttribute("md5");
				timestamp = Long.valueOf(
						((TreeNode) updateNodes.get(0)).getAttribute("timestamp"))
						.longValue();
				String content = ((TreeNode) parsedRsp
						.findNodesByName("update").get(0)).text;

				UpdateInfo updateInfo = new UpdateInfo();
				updateInfo.versionCode = Integer.valueOf(ver);
				updateInfo.versionName = versionName;
				updateInfo.uri = uri;
				updateInfo.packageName = pkg;
				updateInfo.force = Boolean.valueOf(forceUpdate);
				updateInfo.title = updateTitle;
				updateInfo.content = content;
				updateInfo.size = size;
				updateInfo.sizeString = sizeString;
				updateInfo.md5 = md5;
				updateInfo.timestamp = Long.valueOf(timestamp);

				Resources resource = getResources();
				// timestamp is in seconds and is scaled by 1000 to the milliseconds
				// DateFormat.format expects.
				String updatetime = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_updatetime"))
						+ String.valueOf(DateFormat.format("yyyy-MM-dd", 1000L * timestamp));
				String verName = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_versionname")) + versionName;
				String fileSize = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_filesize")) + sizeString;
				String updateMsg = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_updatemessage")) + content;

				// Four lines, each a resource label followed by its value: update time, version
				// name, file size and update message.
				msg = updatetime + "\n" + verName + "\n" + fileSize + "\n"
						+ updateMsg;
				title = resource.getString(DeviceInfo.getResourceId("string", "eoesdk_update_notify"));

				dialogs.setInfo(updateInfo);
				dialog = dialogs.createDialog(UpdateDialogs.TYPE_CONFIRM,
						title, msg);
				
				dialog.setCancelable(false);
				dialog.show();
				handler.sendEmptyMessageAtTime(0,
						SystemClock.uptimeMillis() + 30000L);
			}
		}

	}


}
