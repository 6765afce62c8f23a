/*
 * Downloads an update APK described by UpdateInfo and reports progress and the result in
 * status-bar notifications. The constructor runs init, which checks network and storage, fixes the
 * download URL and directory, and builds the ongoing progress notification. start then either
 * refuses with a toast if init failed, or creates the directory and launches UpdateThread. That
 * thread calls download, which streams the file, raises the progress notification in whole-percent
 * steps and finally posts MSG_CHECK_INSTALL, so that UpdateHandler verifies the hash and shows a
 * complete or warning notification. succeeded, state, downloadDir, apkName and notificationTag are
 * shared across these threads.
 */
package com.calnera.api.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calnera.api.Constants;
import com.calnera.api.cache.NetworkUtil;
import com.calnera.api.res.DeviceInfo;
import com.calnera.api.res.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager implements Constants {
	
	/**
	 * Extra free bytes required beyond the file itself when saving to internal storage: 3 * 1024 *
	 * 1024 = 3,145,728.
	 */
	private static final int MIN_FREE_SPACE = 3145728;

	/**
	 * Message code posted once the download ends; UpdateHandler acts only on this value.
	 */
	static final int MSG_CHECK_INSTALL = 100;
	
    /**
     * Set by checkEnvironment; SdcardError makes download save to internal storage instead of
     * downloadDir.
     */
    private UpdateState state = UpdateState.NONE;
    /**
     * Cleared by a failed init, a zero-length response or an exception during the install check;
     * start refuses to run while it is false.
     */
    boolean succeeded = true;
    
    private String downloadDir;
    private String downloadUrl;
    private String separator = File.separator;
    Context context;
    String apkName;
    private Notification notification;
    private NotificationManager notificationManager;
    String notificationTag;
    private int progressBarId;
    private int progressTextId;
    private Handler handler;
    
    UpdateInfo info;
    
    public UpdateManager(Context context, UpdateInfo info) {
        super();
        // Created first and with no looper argument, so it binds to the calling thread's looper;
        // that thread must have a looper, and handleMessage later runs there.
        this.handler = new UpdateHandler(this);
        this.progressTextId = 0;
        this.progressBarId = 0;
        // Exceptions from init are logged and turned into succeeded = false, so start stops a
        // partly built manager.
        try{
        	this.init(context, info);
        }catch(Exception e){
        	Log.e("exception", e.getMessage());
        	this.succeeded = false;
        }
    }
    
    /**
     * text is the name of a string resource, not display text, and is resolved through DeviceInfo.
     * Tapping the notification opens the downloaded file with the APK MIME type so the system
     * installer can handle it, and the notification clears itself when tapped.
     */
    final void showCompleteNotification(Context context, String tickerText,
            String text, String tag) {
        Notification statusNote = new Notification();
        statusNote.icon = DeviceInfo
                .getResourceId("drawable",
                        "eoesdk_update_stat_sys_download_complete");
        statusNote.when = System.currentTimeMillis();
        statusNote.flags |= Notification.FLAG_AUTO_CANCEL;
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                DeviceInfo.getResourceId("layout",
                        "eoesdk_update_status_bar_latest_event_content"));
        Time t = new Time();
        t.set(statusNote.when);
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_title"),
                tickerText);
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_text"), context
                        .getResources().getString(
                                DeviceInfo.getResourceId("string", text)));
        // Shows the post time as hours and minutes, for example 14:05.
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_times"),
                t.format("%H:%M"));
        contentView
                .setImageViewResource(
                        DeviceInfo.getResourceId("id", "eoesdk_update_icon"),
                        DeviceInfo
                                .getResourceId("drawable",
                                        "eoesdk_update_stat_sys_download_complete"));
        statusNote.contentView = contentView;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(
                Uri.parse((new StringBuilder("file://")).append(downloadDir)
                        .append("/").append(apkName).toString()),
                "application/vnd.android.package-archive");
        statusNote.contentIntent = PendingIntent.getActivity(this.context, 0,
                intent, 0);
        // Uses the same tag and id 0 as the progress notification, so it takes that notification's
        // slot.
        notificationManager.notify(tag, 0, statusNote);
    }

    /**
     * Uses the same layout as the complete notification but with the system warning icon; tapping
     * opens the component named by the context's own class instead of the file.
     */
    final void showWarningNotification(String tickerText, String text, String tag) {
        Notification statusNote = new Notification();
        statusNote.icon = android.R.drawable.stat_sys_warning;
        statusNote.when = System.currentTimeMillis();
        statusNote.flags |= Notification.FLAG_AUTO_CANCEL;
        Time t = new Time();
        t.set(statusNote.when);
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                DeviceInfo.getResourceId("layout",
                        "eoesdk_update_status_bar_latest_event_content"));
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_title"),
                tickerText);
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_text"), context
                        .getResources().getString(
                                DeviceInfo.getResourceId("string", text)));
        contentView.setTextViewText(
                DeviceInfo.getResourceId("id", "eoesdk_update_times"),
                t.format("%H:%M"));
        contentView.setImageViewResource(
                DeviceInfo.getResourceId("id", "eoesdk_update_icon"),
                android.R.drawable.stat_sys_warning);
        statusNote.contentView = contentView;
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getClass()
                .getName());
        statusNote.contentIntent = PendingIntent.getActivity(context, 0, intent,
                0);
        notificationManager.notify(tag, 0, statusNote);
    }

    private boolean hasEnoughSpace(int expectedLength) {
        // Free space must exceed the file size plus MIN_FREE_SPACE; for a 10,000,000-byte file
        // that means more than 13,145,728 bytes.
        return availableBytes() > MIN_FREE_SPACE + expectedLength;
    }

    private String resolveTitle(String title) {
        String unknown = context.getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_unknow"));
        // Falls back to a localized string resource when the update has no title.
        return title == null ? unknown : title;
    }
   
    /**
     * Network is checked before storage, so with no network the state is EnviromentError whatever
     * the SD card state.
     */
    private void checkEnvironment() {
        if (!NetworkUtil.isNetworkAvailable(this.context)) {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            DeviceInfo.getResourceId("string",
                                    "eoesdk_update_unknow")),
                    4).show();
            state = UpdateState.EnviromentError;
            return;
        } else {
            if (!this.isSdcardMounted()) {
                this.state = UpdateState.SdcardError;
                return;
            } else {
                this.state = UpdateState.NONE;
                return;
            }
        }

    }
    
    /**
     * Opens a blocking HTTP connection, so it runs on UpdateThread. Connection and stream errors
     * raised before the copy loop propagate to the caller and post no message.
     */
    final void download(String tag) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestMethod("GET");
        urlConn.setDoOutput(false);
        urlConn.setConnectTimeout(5000);
        urlConn.connect();
        InputStream is = urlConn.getInputStream();
        // Posts the ongoing 0% notification once the response stream is open.
        notificationManager.notify(tag, 0, notification);
        byte data[] = new byte[1024];
        int c;
        int total = 0;
        int percent = 0;
        int currentPercent = 0;
        // A length of 0 ends the download as a failure without writing a file or posting
        // MSG_CHECK_INSTALL.
        int fileLength = urlConn.getContentLength();
        if(fileLength==0){
        	succeeded = false;
        	is.close();
        	cancelNotification(tag);
        	return;
        }
        FileOutputStream fos=null;
        // Names the file by the current time in milliseconds, so each attempt writes a new file.
        apkName = String.valueOf(System.currentTimeMillis()) + ".apk";
        // Without a mounted SD card the APK goes to internal storage, if it fits
        if (state == UpdateState.SdcardError) {
            if (hasEnoughSpace(fileLength)) {
                // downloadDir is switched to the app's files directory so that later path building
                // matches. World-readable mode lets another process, such as the package
                // installer, read the file there.
                downloadDir = context.getFilesDir().getAbsolutePath();
                fos = this.context.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
            }
        } else {
        	// With the SD card mounted, the file goes into the directory that start created.
        	fos = new FileOutputStream(new File(downloadDir, apkName));
        }
        // fos is null only when internal storage lacks space; the notification is removed and no
        // install check is posted.
        if(fos==null){
        	is.close();
        	cancelNotification(tag);
        	return;
        }
        try {
            while ((c = is.read(data)) > 0) {
                fos.write(data, 0, c);
                total += c;
                // Float math avoids int overflow of total * 100; for example, 1,536 of 2,048 bytes
                // gives 75.
                percent = (int) (total * 100.0F / fileLength);
                // Updating only when the whole percent rises limits notification posts to at most
                // one per percent.
                if (percent > currentPercent) {
                    notification.contentView.setProgressBar(
                            progressBarId, 100, percent, false);
                    notification.contentView.setTextViewText(
                            progressTextId, (new StringBuilder())
                                    .append(percent).append("%").toString());
                    notificationManager.notify(tag, 0, notification);
                    currentPercent = percent;
                }
            }
        } catch (Exception e) {
		} finally {
			try{
				is.close();
			}catch(Exception e){
       	}
       	if (fos != null) {
	           try {
	               fos.close();
	           } catch (Exception e) {
	           }
			}

			// Runs after the copy loop whether it finished or failed, since read errors are
			// swallowed; the hash check in UpdateHandler decides the outcome.
			handler.sendEmptyMessage(MSG_CHECK_INSTALL);
		}

    }
    
    private boolean isSdcardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("deprecation")
    private long availableBytes() {
        // Measures the internal data partition, where the fallback copy is stored, as block size
        // times available blocks; 4,096-byte blocks with 1,000 free give 4,096,000.
        File root = Environment.getDataDirectory();
        StatFs statFs = new StatFs(root.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        return blockSize * availableBlocks;
    }


    /**
     * mkdirs also creates any missing parent directories.
     */
    private void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }



   /**
    * Removes downloadDir/apkName only when it is a regular file.
    */
   final void deleteApk() {
       String fileName = (new StringBuilder(String.valueOf(downloadDir))).append(separator).append(apkName).toString();
       File file = new File(fileName);
       if (file.exists()) {
           if (file.isFile()) {
               file.delete();
           }
       }
   }

    /**
     * A null or empty tag means no notification was posted under it, so nothing is cancelled.
     */
    final void cancelNotification(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            notificationManager.cancel(tag, 0);
        }
    }

   /**
    * Returns the Md5Util hash of downloadDir/apkName, or null when no directory is set or reading
    * fails; UpdateHandler treats null as unverifiable.
    */
   public String computeFileHash(String apkName) {
       if (downloadDir != null) {
           try {
				String fileName = new StringBuilder(String.valueOf(downloadDir))
						.append(separator).append(apkName).toString();
				File file = new File(fileName);
				return Md5Util.md5File(file);
           } catch (IOException e) {
           }
       }
       return null;
   }


	/**
	 * Refuses with a network-break toast if init failed or an earlier step cleared succeeded.
	 */
	public void start() {
		if (!this.succeeded) {
			Toast.makeText(
					context,
					context.getResources().getString(
							DeviceInfo.getResourceId("string",
									"eoesdk_update_netbreak")), Toast.LENGTH_LONG)
					.show();
			return;
		}
		ensureDirectory(downloadDir);
		UpdateThread thread = new UpdateThread(this);
		thread.start();
	}


	public void init(Context context, UpdateInfo updateInfo) {

		// context is stored before checkEnvironment, which needs it for the network check and the
		// toast.
		this.info = updateInfo;
		this.context = context;
		this.checkEnvironment();
		// Only a network failure blocks start; an SD card error is left for download to handle
		// with internal storage.
		if (this.state == UpdateState.EnviromentError) {
			this.succeeded = false;
		}
		File sdCardDir = Environment.getExternalStorageDirectory();
		// Resolves to <external storage>/download, for example /mnt/sdcard/download.
		downloadDir = sdCardDir.getParent() + separator + sdCardDir.getName()
				+ separator + "download";
		downloadUrl = updateInfo.uri;
		// The ongoing flag keeps the progress notification from being cleared by the user during
		// the download.
		notification = new Notification(android.R.drawable.stat_sys_download,
				updateInfo.title, 1);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		progressBarId = DeviceInfo.getResourceId("id",
				"eoesdk_update_progress_bar");
		progressTextId = DeviceInfo.getResourceId("id",
				"eoesdk_update_progress_text");
		int layoutId = DeviceInfo
				.getResourceId("layout",
						"eoesdk_update_status_bar_ongoing_event_progress_bar");
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				layoutId);
		contentView.setTextViewText(
				DeviceInfo.getResourceId("id", "eoesdk_update_title"),
				resolveTitle(updateInfo.title));

		// Progress starts at 0 of 100 with "0%", the same scale download updates.
		contentView.setProgressBar(progressBarId, 100, 0, false);
		contentView.setTextViewText(progressTextId, "0%");

		contentView.setImageViewResource(
				DeviceInfo.getResourceId("id", "eoesdk_update_appIcon"),
				android.R.drawable.stat_sys_download);

		notification.contentView = contentView;
		notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 1);
		// Fetched last, so if an earlier step throws it stays null and the constructor marks the
		// manager as failed.
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
