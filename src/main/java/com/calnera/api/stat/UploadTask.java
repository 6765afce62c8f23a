/*
 * Performs one upload on a background thread that starts as soon as the object is constructed, so
 * callers such as EoeReceiver need not keep a reference. The intent's hardwareOrfile extra selects
 * zipped stats files, zipped events, a hardware snapshot or yesterday's usage totals. run builds
 * the request and passes it to CacheManager with this object as listener. The response callbacks
 * clear files and record send times, the upt or the use date through SessionTracker, then
 * interrupt the worker.
 */
package com.calnera.api.stat;

import android.content.Context;
import android.content.Intent;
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

public class UploadTask implements Constants,ResponseListener,Runnable {

	/**
	 * CacheManager hands these back as type in onResponse; they must stay distinct for the
	 * callbacks to tell uploads apart.
	 */
	private static final int TYPE_FILE = 1;
	private static final int TYPE_HARDWARE = 2;
	private static final int TYPE_EVENT = 3;
	private static final int TYPE_USE = 4;

	Context context;
	Intent intent;
	StatManager fileManager;
	SessionTracker tracker;
	Thread worker;

	DeviceInfo deviceInfo = null;
	private String dataType;
    private String usageDate;
    private boolean enabled = true;
	public UploadTask(Context context,Intent intent){
		this.context = context;
		this.intent = intent;
		fileManager = new StatManager(context);
		tracker = new SessionTracker();
		// The thread is started last, after every field is assigned, so run sees a fully
		// initialised object.
		worker = new Thread(this);
		worker.start();
	}
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// When verify returns false, enabled is false and run returns without sending anything.
		if(!EnhancedAgent.verified){
			enabled = EnhancedAgent.verify(context);
		}
		if(enabled){
			CacheManager cacheManager = CacheManager.getInstance(context);
			dataType = intent.getExtras().getString("hardwareOrfile");
            //发送file数据
			if ("file".equals(dataType)) {
				// Nothing is fetched, and so no callback follows, unless the zip path is
				// non-empty, names an existing file and the network is up.
				final String zipFilePath = fileManager.collectStatZip();
				if (!TextUtils.isEmpty(zipFilePath)
						&& new File(zipFilePath).exists()) {
					if (NetworkUtil.isNetworkAvailable(context)) {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("file",zipFilePath));
							ResourceRequest request = new ResourceRequest(DataFormat.xml, "http://sdk.stats.example/libs/logger/receive_file", 3,params, null);

							cacheManager.fetch(TYPE_FILE, request, this);

						} catch (Exception e) {
						}

					}
				}
				//发送硬件数据
			}else if("hardWare".equals(dataType) && NetworkUtil.isNetworkAvailable(context)){
				// The capitalised "hardWare" is the value SessionTracker.createSessionId sends.
				// DeviceInfo is built on this worker thread, including its usage-stats and
				// preference reads.
				deviceInfo = new DeviceInfo(context);
				try{
					String queryStr = deviceInfo.toQueryString();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("hardware",queryStr));
					ResourceRequest request = new ResourceRequest(
							DataFormat.xml, "http://sdk.stats.example/libs/logger/device",
							3,params, null);
					cacheManager.fetch(TYPE_HARDWARE, request, this);
				}catch(Exception e){

				}
			}else if("event".equals(dataType)){
				final String zipFilePath = fileManager.zipEvents();
				if (!TextUtils.isEmpty(zipFilePath)
						&& new File(zipFilePath).exists()) {
					if(NetworkUtil.isNetworkAvailable(context)){
						try{
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("file",zipFilePath));
							ResourceRequest request = new ResourceRequest(
									DataFormat.xml, "http://sdk.stats.example/libs/logger/rev_event",
									3,params, null);
							cacheManager.fetch(TYPE_EVENT, request, this);
						}catch(Exception e){

						}
					}
				}
			}else if("use".equals(dataType) && NetworkUtil.isNetworkAvailable(context)){
				 try{
					 // date is now minus 86,400,000 ms and fills currenttime, while usageDate from
					 // getYesterdayDate selects the stats and is saved under use_un_ling on
					 // success. For example, 5 runs totalling 1200 give currenttime=<yyyy-MM-dd of
					 // 24 hours ago>&runcount=5&totalruntime=1200.
					 Date date = new Date(new Date().getTime()-86400000);
				     usageDate = com.calnera.api.res.DeviceInfo.getYesterdayDate();
				    	UsageInfo useInfo = UsageStatsReader.readUsageStats(context,usageDate );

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

				 }catch(Exception e){

				 }
			}
		}
	}
	@Override
	public void onResponse(int type, ResourceRequest request,
			ErrorResponse error) {
    	// A failed file or event upload still deletes its zips but skips the cursor save and
    	// markSent, so the next shouldSend check still sees the old send time.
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
		// interrupt only sets the worker's interrupt flag; if run has already returned, it has no
		// effect.
		worker.interrupt();
	}

	@Override
	public void onResponse(int type, ResourceRequest request, Object response) {
		if(type == TYPE_FILE){
			Log.d("statSDK", "Sending file data success");
			try {
				// An exception in any step stops the remaining ones and is swallowed, so a cleared
				// upload can be left without its cursor or send time saved.
				fileManager.clearFiles("filePath", "zipPath");
				fileManager.saveStatCursor();
				tracker.markSent(context, "file");

			} catch (Exception e) {
			}
		}else if(type == TYPE_EVENT){

				try {
					Log.d("statSDK", "Sending event data success");
					fileManager.clearFiles("eventPath", "eventZipPath");
					fileManager.saveEventCursor();
					tracker.markSent(context, "event");

				} catch (Exception e) {
				}


		}else if(type == TYPE_HARDWARE){

			try {
				Log.d("statSDK", "Sending data success");
				TreeResponse tree = (TreeResponse)response;
				String upt = null;
				// The upt kept is the last msg node's, or null when there are none. It is stored
				// only while the saved upt is empty, so the first value received is kept.
				ArrayList<TreeNode> msg = tree.findNodesByName("msg");
				for(int i=0;i<msg.size();i++){
					TreeNode node = msg.get(i);
					upt = node.getAttribute("upt");
				}
				//Save upt in sdk_shared file
				String uptS = SessionTracker.getPrefs(context).getString("upt", "");
				if("".equals(uptS)){
					tracker.saveUpt(context, upt);
				}

			} catch (Exception e) {
			}
		}else if(type == TYPE_USE){

				Log.d("statSDK", "Sending use un_ling data success");
				// The saved date makes hasUseChanged false until the yesterday date changes, which
				// keeps EoeReceiver from starting another use upload before then.
				SessionTracker.getPrefs(context).edit().putString("use_un_ling", usageDate).commit();


		}
		worker.interrupt();
	}


}
