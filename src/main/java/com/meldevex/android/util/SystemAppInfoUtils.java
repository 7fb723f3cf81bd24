/*
 * Reads process and memory figures by running system commands, and stops other packages' services
 * and processes through ActivityManager. All commands go through runCommand. procrank output is
 * parsed into a map from process name to AppMemory, and /proc/meminfo into a free-memory figure in
 * megabytes. The kill methods combine getComponentName, stopService and killProcess.
 * killAllService handles the running services of other packages, killAutoApps adds the packages
 * marked auto_end in the CategoryProvider data, and killAllApps adds the processes that procrank
 * lists.
 */
package com.meldevex.android.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.meldevex.android.data.AppMemory;
import com.raldadex.appmanager.security.database.CategoryProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemAppInfoUtils{
	/**
	 * Makes killAutoApps return at once if a run is already in progress. It is set back to false
	 * only after the kill loop ends.
	 */
	private static boolean mAutoEnding = false;
	/**
	 * Returns null when the command fails or prints nothing, and parseTaskMemoryInfo turns that
	 * into a null map.
	 */
	private static String readAllTaskMemoryInfo()
	{
		String rtnStr=null;
		try{
			String[] cmds = {"/system/xbin/procrank"};  
			rtnStr = runCommand(cmds, "/system/xbin/");
		}catch(IOException ex) {
		}
		return rtnStr;
	}
	
	private static HashMap<String, AppMemory> parseTaskMemoryInfo(String infoString)
	{
		HashMap<String, AppMemory> mdatas;
		if(TextUtils.isEmpty(infoString))
		{
			mdatas = null;
		}else
		{
			mdatas = new HashMap<String, AppMemory>();
			boolean memoryInfoBegin =false;
			// Lines are skipped up to and including the header that contains PID. After it, only
			// rows that split into exactly six space-separated tokens are used.
			String[] _meminfo = infoString.split("[\n]+");
			for (int i = 0; i < _meminfo.length; i++)
			{
				String temp=_meminfo[i];
				if(-1!=temp.indexOf("PID"))
					memoryInfoBegin=true;
				else if(memoryInfoBegin)
				{
					String[] _temp =temp.trim().split("[ ]+");
					if(_temp.length==6)
					{
						// The fourth token is read as a number followed by one suffix character,
						// divided by 1024 and formatted with at most two decimals. For example,
						// "1536K" gives 1536 / 1024 = 1.5, shown as "1.5".
						double _memsize =(Double.parseDouble(_temp[3].substring(0, _temp[3].length()-1)))/1024;
				        DecimalFormat df = new DecimalFormat("#.##");
				        // Keyed by the sixth token, with the first token stored next to the size.
				        // A repeated name overwrites the earlier row.
				        mdatas.put(_temp[5].trim(), new AppMemory(_temp[0], df.format(_memsize)));
					}
				}
			}
		}
		return mdatas;
	}
	
	public static  HashMap<String, AppMemory> getAllTaskMemoryInfo(){
		String info=readAllTaskMemoryInfo();
		return parseTaskMemoryInfo(info);
	}

	/**
	 * Synchronized on the class, so only one command runs at a time. Output is read in 1024-byte
	 * chunks with stderr merged in. The result is null if workdirectory is null, if the command
	 * prints nothing, or if anything throws.
	 */
	private synchronized static String runCommand(String[] cmd, String workdirectory) throws IOException {
		String result = null;
        try {  
            ProcessBuilder builder = new ProcessBuilder(cmd);  
            InputStream in = null; 
            if (workdirectory != null) {
	            builder.directory(new File(workdirectory));  
	            builder.redirectErrorStream(true);  
	            Process process = builder.start(); 
	            in = process.getInputStream();  
	            byte[] re = new byte[1024];
	            int count;
	            while((count = in.read(re)) != -1){  
	            	result = (result == null ? "" : result) + (new String(re, 0, count));  
	            }
            }
            if (in  != null) {
                in.close(); 
            } 
        }catch (Exception ex) {  
        	result = null;
        } 
        return result;
	}
	
	/**
	 * Sums MemFree, Buffers and Cached from the first four meminfo lines and converts kB to MB.
	 * For example, 102400 + 20480 + 182272 = 305152 kB, and 305152 / 1024 = 298. Lines after the
	 * fourth are never examined, and 0 is returned when the file could not be read.
	 */
	public static int getUsableMemoryInfo(Context context)
	{
		long MemFree = 0, Buffers = 0, Cached = 0;
		String memory = getMemoryInfo();
		if (!TextUtils.isEmpty(memory)) {
			String[] _meminfo = memory.split("[\n]+");
			for (int i = 0; i < 4; i++) {
				String[] _temp = _meminfo[i].trim().split("[ ]+");
				if (_temp[0].trim().equals("MemFree:")) {
					MemFree = Long.parseLong(_temp[1].trim());
				} else if (_temp[0].trim().equals("Buffers:")) {
					Buffers = Long.parseLong(_temp[1].trim());
				} else if (_temp[0].trim().equals("Cached:")) {
					Cached = Long.parseLong(_temp[1].trim());
				}
			}
			return (int)((MemFree + Buffers + Cached) / 1024);
		}
		return 0;
	}
	
	private static String getMemoryInfo()
	{
		String rtnStr=null;
		try{
			String[] cmds = {"/system/bin/cat", "/proc/meminfo"};  
			rtnStr = runCommand(cmds, "/system/bin/");
		}catch(IOException ex) {
		}
		return rtnStr;
	}
	
	public static void killProcess(Context context, String packageName)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(packageName);
	}
	
	/**
	 * Any exception is swallowed, so the kill loops go on to the next package.
	 */
	public static void stopService(Context context, ComponentName serviceName)
	{
		try
		{
			Intent stopIntent = new Intent();
			stopIntent.setComponent(serviceName);
			context.stopService(stopIntent);
		}catch(Exception e)
		{
		}
	}
	
	/**
	 * Looks through at most 100 running services and returns the first whose package name matches,
	 * ignoring case, or null when none matches.
	 */
	public static ComponentName getComponentName(Context context, String packageName)
	{
		ComponentName component = null;
		List<ActivityManager.RunningServiceInfo> tasks = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100);
		for(ActivityManager.RunningServiceInfo taskInfo : tasks)
		{
			if(packageName.toLowerCase().equals(taskInfo.service.getPackageName().toLowerCase()))
			{
				component = taskInfo.service;
				break;
			}
		}
		return component;
	}

	/**
	 * For every CategoryProvider row whose data3 is auto_end, appends the string at column index
	 * 3, which callers use as a package name. A null cursor adds nothing.
	 */
	private static void queryAutoEndApps(Context context, ArrayList<String> pkgs){
		Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
		String selection = "data3=?";
		String[] selectionArgs = new String[] { "auto_end" };
		
		Cursor c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (pkgs != null) {
					pkgs.add(c.getString(3));
				}
			}
			c.close();
		}
	}
	
	/**
	 * First stops every running service of other packages. Then, for each auto_end package, it
	 * stops that package's service if one is running and kills its process.
	 */
	public static void killAutoApps(Context context)
	{
		if(mAutoEnding) {
			return;
		}
		mAutoEnding = true;
		ArrayList<String> pkgs = new ArrayList<String>();
		queryAutoEndApps(context, pkgs);
		SystemAppInfoUtils.killAllService(context);
		for(String s : pkgs) {
			ComponentName name = getComponentName(context, s);
			if (name != null) {
				stopService(context, name);
			}
			killProcess(context, s);
		}
		mAutoEnding = false;
	}
	
	public static void killAllService(Context context)
	{
		List<ActivityManager.RunningServiceInfo> tasks = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100);
		for(ActivityManager.RunningServiceInfo taskInfo : tasks)
		{
			// Services that belong to this app's own package are skipped.
			if(!taskInfo.service.getPackageName().equals(context.getPackageName())) {
				ComponentName name = taskInfo.service;
				if (name != null) {
					stopService(context, name);
				}
				killProcess(context, taskInfo.service.getPackageName());
			}
		}
	}
	
	public static void killAllApps(Context context)
	{
		killAllService(context);
		// The procrank process names are treated as package names. A name whose running service
		// belongs to this app is skipped, and a null map from a failed read adds nothing.
		HashMap<String, AppMemory> apps = getAllTaskMemoryInfo();
		if(apps!=null){
			for(String p:apps.keySet())
			{
				ComponentName name = getComponentName(context, p);
				if (name != null) {
					if (name.getPackageName().equals(context.getPackageName())) {
						continue;
					}
				}
				stopService(context, name);
				killProcess(context,p);
			}
		}
	}
	
}
