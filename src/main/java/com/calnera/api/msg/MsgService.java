/*
 * Polls a message server and turns its answer into stored messages and notifications. Each start
 * builds a request URL from the stored sync marker and the message-type mask and hands it to
 * CacheManager as an XML fetch. The result comes back through onResponse. A successful tree
 * response updates the sync marker, deletes messages the server marks illegal, stores each msg
 * node with its optional intent action, posts a notification per message and prunes expired
 * messages. The error callback and the success path's finally block call stopSelf. The steps share
 * state through the prefs, msgDatabase and notificationManager fields.
 */
package com.calnera.api.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.calnera.api.Constants;
import com.calnera.api.EnhancedAgent;
import com.calnera.api.StatDatabase;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.DataFormat;
import com.calnera.api.cache.ResourceRequest;
import com.calnera.api.cache.ResponseListener;
import com.calnera.api.res.DeviceInfo;
import com.calnera.api.response.ErrorResponse;
import com.calnera.api.response.tree.TreeNode;
import com.calnera.api.response.tree.TreeResponse;

import java.util.ArrayList;

public class MsgService extends Service implements Constants, ResponseListener {

	private NotificationManager notificationManager;
	private StatDatabase msgDatabase = null;
	private SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Verification runs only while EnhancedAgent.verified is false; the fetch goes ahead
		// either way.
		if(!EnhancedAgent.verified){
			EnhancedAgent.verify(this);
		}
		String request = buildRequestUrl();
		fetchXml(request);
	}

	/**
	 * used to read the version_sync from local storage. if the value is not "0", the current
	 * time is stored under the key request_message_date.
	 * @return the stored version_sync, "0" if none
	 */
	private String getVersionSync(){
		prefs = getSharedPreferences("sdk_shared", MODE_PRIVATE);
		String versionSync = prefs.getString("ver_sync", "0");
		if(!"0".equals(versionSync)){
			prefs.edit().putLong("request_message_date", System.currentTimeMillis()).commit();
		}
		return versionSync;
	}

	/**
	 * used to save the version_sync of local machine
	 * @param versionSync
	 */
	private void saveVersionSync(String versionSync){
		// prefs is assigned by buildRequestUrl and getVersionSync, which run on every start before
		// a response can arrive, so it is set here.
		prefs.edit().putString("ver_sync", versionSync).commit();
	}
	
	/**
	 * used to get the type of messages which will be requested, as a bit mask ("15").
	 * @return
	 */
	private String getValidType(){
		int type = 0x01;
		type |= 0x02;
		type |= 0x04;
		type |= 0x08;
		return String.valueOf(type);
	}
	
	private String buildRequestUrl(){
		prefs = getSharedPreferences("sdk_shared", MODE_PRIVATE);
		String baseUrl = prefs.getString("msg_service_url", "https://sdk.msgserver.example/libs/apps/msg");
		StringBuffer url = new StringBuffer();
		// On a first run with no stored marker, the query reads "?timecode=0&validtype=15".
		String sync = getVersionSync();
		url.append(baseUrl)
		   .append("?timecode=")
		   .append(sync)
		   .append("&validtype=")
		   .append(getValidType());
		return url.toString();
	}
	
	/**
	 * msgDatabase must be open; onResponse calls this before closing it.
	 */
	public void removeExpiredMessages(){
		ArrayList ids = msgDatabase.getExpiredMessageIds(String.valueOf(System.currentTimeMillis()));
		for(int i = 0; i < ids.size(); i++){
			String overMsgId = (String) ids.get(i);
			msgDatabase.deleteActions("msgid", overMsgId);
			msgDatabase.deleteMessages("msgid", overMsgId);
		}
	}
	
	@Override
	public void onResponse(int responseCode, ResourceRequest reqObj,
			ErrorResponse response) {
		// A failed fetch stores nothing and just ends the service.
		this.stopSelf();
	}

	@Override
	public void onResponse(int responseCode, ResourceRequest reqObj, Object response) {
		// Set here because showNotification reads this field.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try{
				String messageId = null;
				String startTime = null;
				String overTime = null;
				String forceOver = null;
				String title = null;
				String content = null;
				String category = null;
				String mimetype = null;
				String action = null;
				String uri = null;
				StringBuffer names = new StringBuffer();
				StringBuffer values = new StringBuffer();
				String hasIntent = null;
				msgDatabase = new StatDatabase(this);
				msgDatabase.open();
				@SuppressWarnings("unchecked")
				TreeResponse treeResponse = (TreeResponse)response;
				// Nothing is stored or shown unless the response contains a version node; only the
				// first one is read.
				ArrayList versionSyncs = treeResponse.findNodesByName("version");
				if(versionSyncs != null && versionSyncs.size() > 0){
					TreeNode trackerNode = (TreeNode) versionSyncs.get(0);
					String versionSync = trackerNode.getAttribute("ver_sync");
					String illegalMsgId = trackerNode.getAttribute("illegal");
					// The new marker is saved before messages are processed, so it is kept even if
					// a later step throws.
					saveVersionSync(versionSync);
					
					/*remove illegal message*/
					if(illegalMsgId != null){
						// illegal holds comma-separated ids, e.g. "7,9" deletes the messages and
						// actions of ids 7 and 9.
						String[] illegalIds = illegalMsgId.split(",");
						for(int i = 0; i < illegalIds.length; i++){
							msgDatabase.deleteMessages("msgid", illegalIds[i]);
							msgDatabase.deleteActions("msgid", illegalIds[i]);
						}
					}
					
					ArrayList messages = treeResponse.findNodesByName("msg");
					for(int i = 0; i < messages.size(); i++){
						TreeNode msgNode = (TreeNode) messages.get(i);
						// Intent fields are reset per message so one message's intent does not
						// carry into the next. Title and content are replaced only when a content
						// child is present.
						category = mimetype = action = uri = null;
						names = new StringBuffer();
						values = new StringBuffer();
						ArrayList datas = new ArrayList();
						messageId = msgNode.getAttribute("id");
						startTime = msgNode.getAttribute("starttime");
						overTime = msgNode.getAttribute("overtime");
						forceOver = msgNode.getAttribute("forceover");
						// Only content and intent children are read; if several intent children
						// appear, the last one wins.
						for(int j = 0; j < msgNode.children.size(); j++){
							TreeNode subNode = (TreeNode) msgNode.children.get(j);
							if("content".equals(subNode.name)){
								title = subNode.getAttribute("title");
								content = subNode.text;
							}else if("intent".equals(subNode.name)){
								category = subNode.getAttribute("category");
								mimetype = subNode.getAttribute("mine_type");
								action = subNode.getAttribute("action");
								uri = subNode.getAttribute("uri");
								datas = subNode.children;
							}
						}
						// Each data child adds its name and text followed by the separator, e.g.
						// a=1 and b=2 give names "a#EOESDK#b#EOESDK#" and values
						// "1#EOESDK#2#EOESDK#". MsgManagerActivity and showNotification split this
						// form again.
						for(int k = 0; k < datas.size(); k++){
							TreeNode dataNode = (TreeNode) datas.get(k);
							names.append(dataNode.getAttribute("name")).append("#EOESDK#");
							values.append(dataNode.text).append("#EOESDK#");
						}
						// A non-empty action marks the message as having an intent and stores its
						// action row under the same id; otherwise only the message row is written.
						if(!TextUtils.isEmpty(action)){
							hasIntent = "true";
							msgDatabase.insertMessage(messageId, startTime, overTime, forceOver, title,
											content, hasIntent);
							msgDatabase.insertAction(messageId, category, mimetype, action, uri,
									names.toString(), values.toString());
						}else{
							hasIntent = "false";
							msgDatabase.insertMessage(messageId, startTime, overTime, forceOver, title,
											content, hasIntent);
						}
						// The message id doubles as the notification id, so it must parse as an
						// int. A non-numeric id throws, and the outer catch ends processing of the
						// remaining messages.
						showNotification(
								title,
								content,
								new MsgAction(messageId, category, mimetype, action, uri,
										names.toString(), values.toString()),
								Integer.parseInt(messageId), android.R.drawable.stat_sys_download);
					}
					
					//remove expired messages from local database
					removeExpiredMessages();
					
					msgDatabase.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The database is closed again and the service stopped once msgDatabase exists,
				// whether or not processing threw.
				if(msgDatabase != null){
					msgDatabase.close();
					this.stopSelf();
				}
			}
	}

	public void fetchXml(String reqStr) {
        ResourceRequest req = new ResourceRequest(
                DataFormat.xml,
                reqStr,
                3,
                null,
                null);
        // Action id 0, with this service as the listener for both outcomes.
        CacheManager.getInstance(this).fetch(0, req, this);
	}

	public void showNotification(String title, String summary, MsgAction action, int notificationId, int icon){
		Intent intent = null;
		PendingIntent pi = null;
		// When the action carries no intent action, the notification falls back to opening
		// MsgManagerActivity.
		if(action != null && !TextUtils.isEmpty(action.intentAction)){
			intent = new Intent(action.intentAction, Uri.parse(action.uri));
			if(!TextUtils.isEmpty(action.mimeType)){
				intent.setType(action.mimeType);
			}
			// extra names and values are joined with "#EOESDK#"
			String names[] = action.extraNames.split("#EOESDK#");
			String values[] = action.extraValues.split("#EOESDK#", -1);
			for(int i = 0; i < names.length; i++){
				if(!TextUtils.isEmpty(names[i])){
					intent.putExtra(names[i], values[i]);
				}
			}
		}
		int resId = DeviceInfo.getResourceId("string", "eoesdk_msg_choose");
		String choose = this.getResources().getString(resId);
		// The notification id also serves as the request code, keeping each message's
		// PendingIntent separate; FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
		pi = PendingIntent.getActivity(this, notificationId, intent == null ? new Intent(this, MsgManagerActivity.class) : Intent.createChooser(intent, choose),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(icon, title, System
				.currentTimeMillis());
		notification.setLatestEventInfo(this, title, summary, pi);
		// Reusing an id replaces the earlier notification with that id.
		notificationManager.notify(notificationId, notification);
	}
}
