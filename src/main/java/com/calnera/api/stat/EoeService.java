/*
 * Runs one upload per start request as a Service. The hardwareOrfile extra selects zipped stats
 * files, zipped events, a hardware snapshot or yesterday's usage totals, and the request goes
 * through CacheManager with this service as listener. Success callbacks clear the sent files and
 * record send times, the returned upt or the use date in SessionTracker preferences. The service
 * stops from a response callback once a request was issued, or at the end of onStart when none
 * was.
 */
package com.calnera.api.stat;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.calnera.api.Constants;
import com.calnera.api.EnhancedAgent;
import com.calnera.api.cache.CacheManager;
import com.calnera.api.cache.DataFormat;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.cache.ResourceRequest;
import com.calnera.api.cache.ResponseListener;
import com.calnera.api.response.ErrorResponse;
import com.calnera.api.response.tree.TreeNode;
import com.calnera.api.response.tree.TreeResponse;
import com.calnera.api.res.UsageInfo;
import com.calnera.api.res.UsageStatsReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EoeService extends Service implements Constants,
		ResponseListener {

	/**
	 * Passed to fetch and handed back as type in onResponse, which is how the callbacks tell the
	 * four uploads apart.
	 */
	private static final int TYPE_FILE = 1;
	private static final int TYPE_HARDWARE = 2;
	private static final int TYPE_EVENT = 3;
	private static final int TYPE_USE = 4;
	private static final int TYPE_EVENT_RETRY = 3;

	StatManager fileManager = new StatManager(this);
	SessionTracker tracker = new SessionTracker();
	DeviceInfo deviceInfo = null;
	private String dataType;
	private int sendCount = 0;
    private String usageDate;
    private boolean enabled = true;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// a request sent stops the service from its response; without one it stops here
		boolean sent = false;
		// When verify returns false, no upload is tried and the service stops at the end of
		// onStart.
		if(!EnhancedAgent.verified){
			enabled = EnhancedAgent.verify(this);
		}
		if(enabled){
			CacheManager cacheManager = CacheManager.getInstance(this);
			Bundle b = intent.getExtras();
			dataType = b.getString("hardwareOrfile");
            //发送file数据
			if ("file".equals(dataType)) {
				// A request is made only when the zip path is non-empty, names an existing file
				// and the network is up; otherwise sent stays false.
				final String zipFilePath = fileManager.collectStatZip();
				if (!TextUtils.isEmpty(zipFilePath)
						&& new File(zipFilePath).exists()) {
					if (NetworkUtil.isNetworkAvailable(this)) {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("file",zipFilePath));
							ResourceRequest request = new ResourceRequest(
									DataFormat.xml, "http://sdk.stats.example/libs/logger/receive_file",
									3,params, null);

							cacheManager.fetch(TYPE_FILE, request, this);
							sent = true;

						} catch (Exception e) {
						}

					}
				}
				//发送硬件数据
			}else if("hardWare".equals(dataType) && NetworkUtil.isNetworkAvailable(this)){
				// "hardWare" with a capital W is the value SessionTracker.createSessionId puts in
				// the intent. A fresh DeviceInfo is built so the snapshot is current.
				deviceInfo = new DeviceInfo(this);
				try{
					String queryStr = deviceInfo.toQueryString();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("hardware",queryStr));
					ResourceRequest request = new ResourceRequest(
							DataFormat.xml, "http://sdk.stats.example/libs/logger/device",
							3,params, null);
					cacheManager.fetch(TYPE_HARDWARE, request, this);
					sent = true;
				}catch(Exception e){

				}
			}else if("event".equals(dataType)){
				final String zipFilePath = fileManager.zipEvents();
				if (!TextUtils.isEmpty(zipFilePath)
						&& new File(zipFilePath).exists()) {
					if(NetworkUtil.isNetworkAvailable(this)){
						try{
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("file",zipFilePath));
							ResourceRequest request = new ResourceRequest(
									DataFormat.xml, "http://sdk.stats.example/libs/logger/rev_event",
									3,params, null);
							cacheManager.fetch(TYPE_EVENT, request, this);
							sent = true;
						}catch(Exception e){

						}
					}
				}
			}else if("use".equals(dataType) && NetworkUtil.isNetworkAvailable(this)){
				 try{
					 // Yesterday is derived twice. date is now minus 86400000 ms (24 hours) and
					 // fills currenttime, while usageDate from getYesterdayDate picks the stats
					 // and is what onResponse saves. A run count of 5 and a total of 1200 give
					 // currenttime=<yyyy-MM-dd of 24 hours ago>&runcount=5&totalruntime=1200.
					 Date date = new Date(new Date().getTime()-86400000);
				     usageDate = com.calnera.api.res.DeviceInfo.getYesterdayDate();
				    	UsageInfo useInfo = UsageStatsReader.readUsageStats(this,usageDate );

				    	int runCount = useInfo.runCount;


				        long totalRunTime = useInfo.totalRunTime;


				        StringBuffer useBuffer = new StringBuffer();
				        useBuffer.append("currenttime="+(new SimpleDateFormat("yyyy-MM-dd").format(date)+"&"))
				        								  .append("runcount="+(runCount+"&"))
				        								  .append("totalruntime="+totalRunTime);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("usedata",useBuffer.toString()));
						ResourceRequest request = new ResourceRequest(
								DataFormat.xml, "http://sdk.stats.example/libs/logger/rev_usedata",
								3,params, null);
						cacheManager.fetch(TYPE_USE, request, this);
						sent = true;

				 }catch(Exception e){

				 }
			}
		}
		if(!sent){
			stopSelf();
		}
	}

	@Override
	public void onResponse(int type, ResourceRequest request,
			ErrorResponse error) {
    	// A failure still deletes the file or event zips but skips saveStatCursor and markSent, so
    	// shouldSend keeps measuring from the previous send time. Hardware and use failures need
    	// no cleanup.
    	if(type == TYPE_FILE){
    		Log.d("sdk", "To send file data failed");
    		fileManager.clearFiles("filePath", "zipPath");
    	}else if(type == TYPE_EVENT){
    		try {
				Log.d("sdk", "To send event data failed");
				fileManager.clearFiles("eventPath", "eventZipPath");

			} catch (Exception e) {

			}
    	}
		 stopSelf();
	}

	@Override
	public void onResponse(int type, ResourceRequest request, Object response) {
		if(type == TYPE_FILE){
			Log.d("statSDK", "Sending file data success");
			try {
				fileManager.clearFiles("filePath", "zipPath");
				// Each step runs only if the one before succeeded; an exception stops the chain
				// silently, so the send time may go unrecorded.
				fileManager.saveStatCursor();
				tracker.markSent(this, "file");

			} catch (Exception e) {
			}
		}else if(type == TYPE_EVENT){

				try {
					Log.d("statSDK", "Sending event data success");
					fileManager.clearFiles("eventPath", "eventZipPath");
					fileManager.saveEventCursor();
					tracker.markSent(this, "event");

				} catch (Exception e) {
				}


		}else if(type == TYPE_HARDWARE){

			try {
				Log.d("statSDK", "Sending data success");
				TreeResponse tree = (TreeResponse)response;
				String upt = null;
				// With several msg nodes, the loop keeps the upt of the last one, and upt stays
				// null when there are none. It is saved only while no upt is stored, so the first
				// value received is kept.
				ArrayList<TreeNode> msg = tree.findNodesByName("msg");
				for(int i=0;i<msg.size();i++){
					TreeNode node = msg.get(i);
					upt = node.getAttribute("upt");
				}
				//Save upt in sdk_shared file
				String uptS = SessionTracker.getPrefs(this).getString("upt", "");
				if("".equals(uptS)){
					tracker.saveUpt(this, upt);
				}

			} catch (Exception e) {
			}
		}
        else if(type == TYPE_USE){
				Log.d("statSDK", "Sending use un_ling data success");
				// Storing usageDate makes SessionTracker.hasUseChanged return false until
				// getYesterdayDate yields a new date, which stops the receiver from scheduling
				// further use uploads.
				SessionTracker.getPrefs(this).edit().putString("use_un_ling", usageDate).commit();


		}
		stopSelf();

	}




}
