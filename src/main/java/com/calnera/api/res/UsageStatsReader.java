/*
 * Reads one day's launch count and foreground time for the host package from the output of dumpsys
 * usagestats. readUsageStats stores the day in targetDate and scans for the matching Date header,
 * then for the first following line containing the package name. parseUsageLine turns that line
 * into a UsageInfo tagged with targetDate. Null is returned when the day or package is not found
 * or any step throws.
 */
package com.calnera.api.res;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UsageStatsReader {
	
	/**
	 * Set on every call before parsing, because parseUsageLine reads the day from here instead of
	 * taking it as an argument.
	 */
	private static String targetDate;

	public static UsageInfo readUsageStats(Context context, String date) {
		Process process = null;
		try {
			String packageName = context.getPackageName();
			if(TextUtils.isEmpty(date)){
				UsageStatsReader.targetDate = DeviceInfo.formatDate("yyyyMMdd");
			}else{
				UsageStatsReader.targetDate = date;
			}
		
			List<String> cmdList = new ArrayList<String>();
			cmdList.add("dumpsys");
			cmdList.add("usagestats");
			
			process = Runtime.getRuntime().exec(
					cmdList.toArray(new String[cmdList.size()]));
			
			 BufferedReader in=new BufferedReader
		         (new InputStreamReader(process.getInputStream()),1024);
			 
			 
			 String line = in.readLine();
			 
			 // skip ahead to the section of the requested date
			 while(line != null){
				 if(line.equals("Date: "+UsageStatsReader.targetDate)){
					 break;
				 }
				 line = in.readLine();
				 
			 }

			 while(line != null){
				 int index = line.indexOf(packageName);
				 // index > 0 needs text before the package name, so a line that starts with the
				 // name is skipped.
				 if(index > 0){
					 return parseUsageLine(line);
				 }
				 line = in.readLine();
				 // the requested date's section ends where the next one starts
				 if(line != null && line.startsWith("Date: ")){
					 break;
				 }
			 }	
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(process != null){
				// also closes the process's streams
				process.destroy();
			}
		}
		return null;
	}

	/**
	 * Expects name: count word, time word. For example, " pkg: 3 times, 12345 ms" splits into " 3
	 * times" and " 12345 ms", whose second space-separated tokens give 3 and 12345. Any other
	 * layout throws, which the caller catches.
	 */
	private static UsageInfo parseUsageLine(String line) {
		String[] parts = line.split(":");
		
		String content = parts[1];
		String[] counts = content.split(",");
		String launch = counts[0].split(" ")[1];
		String foreGround = counts[1].split(" ")[1];
		int times = Integer.parseInt(launch);
		long timeOfUsage = Long.parseLong(foreGround);
		return new UsageInfo(times, timeOfUsage,targetDate);
	}

}
