/*
 * Keeps session and send state for the stats SDK, mostly in the sdk_shared preferences.
 * recordStartup and recordExit write "habit" rows marking a context's opening and its exit. When
 * usage stats show a new run, recordStartup also creates a session id and requests a hardware
 * upload. shouldSend, markSent and hasUseChanged decide and record when each upload kind is due;
 * EoeReceiver reads them and the upload callbacks write them.
 */
package com.calnera.api.stat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.calnera.api.Constants;
import com.calnera.api.StatDatabase;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.res.UsageInfo;
import com.calnera.api.res.UsageStatsReader;

import java.util.Date;

public class SessionTracker implements Constants {
	private Context context;
	private long startTime;
	private StatDatabase database = null;
	private String sessionId = null;
	private long lastUpdate;
	private int runCount;
     
	 /**
	  * Every preference key used here lives in this private file, which DeviceInfo's upt lookup
	  * and the upload callbacks also use.
	  */
	 public static SharedPreferences getPrefs(Context context) {
	        return context.getSharedPreferences("sdk_shared", Context.MODE_PRIVATE);
	 }
	/**
	 * A run is new when this instance has no count yet (runCount 0) or the current count has
	 * grown. Starting from 0 with a current count of 3, it returns true and keeps 3; a second call
	 * still at 3 returns false, and a count of 4 returns true. A null usage result counts as no
	 * new run.
	 */
	private boolean isNewRun(Context context) {
	         UsageInfo useInfo = UsageStatsReader.readUsageStats(context,null);
	         boolean flag = false;	 
	         if(useInfo != null){
                //获取当前运行次数
    	        int currentRunCount = useInfo.runCount;
    	        if(runCount == 0|| (currentRunCount > runCount)){
    	        	flag = true;
    	        	runCount = currentRunCount;
    	        }
	         }
	         return flag;
		}
	 private String createSessionId(Context context) {
	         // The id is the current epoch milliseconds as a string, also saved under session_id.
	         String sessionId = String.valueOf(System.currentTimeMillis());
	         getPrefs(context).edit().putString("session_id", sessionId).commit();
	         // Relies on the field this.context, which recordStartup assigns before calling here.
	         if(NetworkUtil.isNetworkAvailable(this.context)){
	 			Intent hardwareIntent = new Intent(context, EoeService.class);
	 			hardwareIntent.putExtra("hardwareOrfile", "hardWare");
	 			context.startService(hardwareIntent);		
	         }
	         return sessionId;
	  }	        
     public void recordStartup(Context context) {
	       this.context = context;  
		   // When the run is not new, sessionId keeps whatever this instance held before.
		   if(isNewRun(context)){
		       sessionId = createSessionId(context);
		       // fall back to "0" when no session id was created
			   if(TextUtils.isEmpty(sessionId)){
		    	   sessionId="0";
			   }   
		   }
		   startTime = new Date().getTime();
		   final String dateText = com.calnera.api.res.DeviceInfo.formatDate("yyyy-MM-dd HH:mm:ss");
		   final String className = context.getClass().getSimpleName();
		   StatRecord habitRecord = new StatRecord();
		   habitRecord.setMessage("habit");
		   habitRecord.setEventLabel(className);
		   habitRecord.setSessionId(context.getPackageName());
		   habitRecord.setEventKey(sessionId);
		   habitRecord.setTime(String.valueOf(startTime));
		   //0:打开activity  1:退出activity
           habitRecord.setExtra("0");
           habitRecord.setCategory(dateText);

           try {
           		database = new StatDatabase(this.context);
           		database.open();   
           		database.insertHabit(habitRecord);
           		
        	} catch (Exception e) {
        		Log.e("statSDK", e.getMessage());
        		// The return still runs the finally block, so the database is closed on failure
        		// too.
        		return;
        	}finally{
        		database.close();
           }	
		
	}
	
	public void saveEvent(Context context,String key,String eventType,String value){
		try {
			database = new StatDatabase(context);
			database.open();   
			database.insertEvent(key, value, eventType, null,
					null, com.calnera.api.res.DeviceInfo.formatDate("yyyyMMdd"));
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}finally{
			database.close();
		}
	}
	public boolean shouldSend(Context context,String dataType){
		boolean shouldSend = false;
		SharedPreferences prefs = getPrefs(context);


		if("file".equals(dataType)){
			// Six hours is 21,600,000 ms. With a last send at T, a check at T+21,600,001 gives
			// duration 1 and returns true, while T+21,600,000 gives 0 and returns false. Before
			// the first send (-1), the answer depends only on whether the database holds file
			// data.
			final long MAX_SEND_PERIOD = 6 * 60 * 60 * 1000;
			long lastSentDate = prefs.getLong("lastSendDate", -1);
			long nowDate = System.currentTimeMillis();
			if(lastSentDate == -1){
				database = new StatDatabase(context);
				database.open();
				if(database.hasData("file")){
					shouldSend = true;
				}
				database.close();
			}else{
				long duration = nowDate - (lastSentDate + MAX_SEND_PERIOD);
				if(duration>0){
					shouldSend = true;
				}
			}

		}else if("event".equals(dataType)){
			// Thirty minutes is 1,800,000 ms, and the same rules apply to event data and
			// lastSendEventData.
			final long MAX_SEND_PERIOD = 30 * 60 * 1000;
			long lastSentDate = prefs.getLong("lastSendEventData", -1);
			long nowDate = System.currentTimeMillis();
			if(lastSentDate == -1){
				database = new StatDatabase(context);
				database.open();
				if(database.hasData("event")){
					shouldSend = true;
				}
				database.close();
			}else{
				long duration = nowDate - (lastSentDate + MAX_SEND_PERIOD);
				if(duration>0){
					shouldSend = true;
				}
			}
		}
		// Any other dataType, such as "use", returns false; use uploads are gated by hasUseChanged
		// instead.
		return shouldSend;
	    }
		public void recordExit(Context context) {

			 final String dateText = com.calnera.api.res.DeviceInfo.formatDate("yyyy-MM-dd HH:mm:ss");
			 final String className = context.getClass().getSimpleName();
			 startTime = new Date().getTime();
			 StatRecord habitRecord = new StatRecord();
			 habitRecord.setMessage("habit");
			 habitRecord.setEventLabel(className);
			 habitRecord.setSessionId(context.getPackageName());
			 habitRecord.setEventKey(sessionId);
			 habitRecord.setTime(String.valueOf(startTime));
			 habitRecord.setExtra("1");
			 habitRecord.setCategory(dateText);
			 try {
				  // Opens the database with the context saved by recordStartup rather than the
				  // argument, so recordStartup must have run on this instance first. startTime is
				  // overwritten with the exit time.
				  database = new StatDatabase(this.context);
		          database.open();   
		          database.insertHabit(habitRecord);	
		        } catch (Exception e) {
		        	Log.e("statSDK", e.getMessage());
		        	return;
		    	}finally{
		    		if(database != null){
		    			database.close();
		    		}

		    }
		}
		public void markSent(Context context,String dataType){
			long lastTime = System.currentTimeMillis();
			SharedPreferences prefs = getPrefs(context);

			// These are the keys shouldSend reads; other types are ignored.
			if("file".equals(dataType)){
				prefs.edit().putLong("lastSendDate", lastTime).commit();
			}else if("event".equals(dataType)){
				prefs.edit().putLong("lastSendEventData", lastTime).commit();
			}
		}
		public void saveUpt(Context context,String upt) {
			getPrefs(context).edit().putString("upt", upt).commit();
		}
		public boolean hasUseChanged(Context context){
			boolean badYesterday = false;
			SharedPreferences prefs = getPrefs(context);

			// Returns true whenever the stored date is not yesterday's, including when nothing was
			// ever stored and the default "-1" is read.
			String sentDate = prefs.getString("use_un_ling", "-1");
			String yesterday = com.calnera.api.res.DeviceInfo.getYesterdayDate();
			
	
			
			if(!yesterday.equals(sentDate)){
				badYesterday = true;
			}
			return badYesterday;
		}

    public long getLastRequestDate(Context context){
        // Returns -1 when the key was never written; this class only reads it.
        return getPrefs(context).getLong("request_message_date",-1);
    }
}
