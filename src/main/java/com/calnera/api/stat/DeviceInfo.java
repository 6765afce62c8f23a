/*
 * Takes a one-time snapshot of the device and app usage when constructed, and renders it as an
 * ampersand-joined key=value string for the hardware upload. The constructor reads screen size,
 * density, build fields, a device id, the current usage stats and the saved upt value from the
 * sdk_shared preferences. toQueryString only formats what the constructor stored, so each instance
 * reflects the moment it was built.
 */
package com.calnera.api.stat;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calnera.api.Constants;
import com.calnera.api.res.UsageInfo;
import com.calnera.api.res.UsageStatsReader;

class DeviceInfo implements Constants{
	private TelephonyManager telephony;
	private DisplayMetrics displayMetrics;
	private Context context;
	private int screenWidth;
	private int screenHeight;
	private String model;
	private String dpi;
	private String brand;
	private String board;
	private String sdkVersion;
	private String manufacturer;
	private String product;
	private String productId;
	private String uniCode;
	private String currentTime;
	private int runCount;
	private long totalRunTime;
	private String upt;
	public DeviceInfo(Context context){
		this.context = context;
		telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// Orientation 0 keeps the display's width and height, and any other value swaps them.
			// For example, a display reporting 1280 wide and 720 high at orientation 1 gives
			// screenWidth 720 and screenHeight 1280. If the window service lookup fails, both stay
			// 0 and the exception is only printed.
			int screenPosition = display.getOrientation();

			if(screenPosition == 0) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			} else {
				screenWidth = display.getHeight();
				screenHeight = display.getWidth();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		model = android.os.Build.MODEL;
		// An empty MODEL only produces a printed stack trace from a throwaway Throwable; the empty
		// value is kept and still sent. The same pattern follows for manufacturer, dpi and sdk.
		if(TextUtils.isEmpty(model)){
			try{
				throw new Throwable();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		manufacturer = android.os.Build.MANUFACTURER;
     	if(TextUtils.isEmpty(manufacturer)){
			try{
				throw new Throwable();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
     	dpi = String.valueOf(displayMetrics.densityDpi);
     	if(TextUtils.isEmpty(dpi)){
			try{
				throw new Throwable();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
     	board = android.os.Build.BOARD;
    	brand = android.os.Build.BRAND;
    	sdkVersion = android.os.Build.VERSION.SDK;
    	if(TextUtils.isEmpty(sdkVersion)){
			try{
				throw new Throwable();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
     	uniCode = com.calnera.api.res.DeviceInfo.getDeviceId(this.context);
     	product = Build.PRODUCT;
     	productId = Build.ID;

    	// A null date reads the current usage stats, the same call SessionTracker.isNewRun makes,
    	// rather than yesterday's as in the use upload.
    	UsageInfo useInfo = UsageStatsReader.readUsageStats(context,null );
    	//1,collect current times
    	currentTime = useInfo.currentTime;
    	//2,collect usage count
    	runCount = useInfo.runCount;
    	//3,collect totalRunTime
    	totalRunTime = useInfo.totalRunTime;
    	//4,read upt saved in sdk_shared
        upt = this.context.getSharedPreferences("sdk_shared", Context.MODE_PRIVATE).getString("upt","unknown");

	}
	/**
	 * Values are appended in a fixed order without encoding, and null fields become "null" through
	 * string concatenation. A result looks like model=X&wh=720*1280&dpi=320&...&upt=unknown, with
	 * upt last and no trailing ampersand.
	 */
	public String toQueryString(){
	    StringBuffer buffer = new StringBuffer();
		buffer.append("model="+model+"&")
							   .append("wh="+screenWidth+"*"+screenHeight+"&")
							   .append("dpi="+dpi+"&")
							   .append("brand="+brand+"&")
							   .append("board="+board+"&")
							   .append("sdk="+sdkVersion+"&")
							   .append("manufacturer="+manufacturer+"&")
							   .append("product="+product+"&")
							   .append("product_id="+productId+"&")
							   .append("uni_code="+uniCode+"&")
                               .append("currenttime="+currentTime+"&")
                               .append("runcount="+runCount+"&")
                               .append("totalruntime="+totalRunTime+"&")
                               .append("upt="+upt);
		return buffer.toString().trim();

	}

}
