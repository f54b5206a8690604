/*
 * Per-app helpers: init creates a recording directory on external storage, or in the cache
 * directory when none is mounted. The class also builds the recording path for the media type,
 * keeps one static screen-dim wake lock, maps display rotation to ActivityInfo orientation
 * constants, formats millisecond times, and reads the app version name. init(Context) must run
 * before the instance methods, and the orientation methods cast the context to Activity.
 */
package com.landeto.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.Locale;

public class Globals {

	public static final String DEFUALT_NAME = "recording";
	private File mDirRecordingApi;
	private Context mContext;
	/**
	 * Static, so every instance shares it; it is created lazily the first time sleep is blocked.
	 */
	static PowerManager.WakeLock sWakeLock;
	private String mFileName;

	public void init(Context context) {
		mContext = context;
		createDirectory();
	}

	@SuppressLint("Wakelock")
	public void blockSleepMode(boolean toBlock) {
		if (toBlock) 
		{
			if (sWakeLock == null)
			{
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tag");
			}
			// Acquired without a timeout, so it is held until blockSleepMode(false) releases it.
			sWakeLock.acquire();
		}
		else if (sWakeLock != null && sWakeLock.isHeld())
		{
			sWakeLock.release();
		}
	}

	private void createDirectory() {
        File dirRoot;
        // External storage is used only when mounted; otherwise the app's cache directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            dirRoot = Environment.getExternalStorageDirectory();
        }
        else //(use internal storage)
        {
            dirRoot = mContext.getCacheDir();
        }

		mDirRecordingApi = new File(dirRoot, "Recordingapi/");
		// The result of mkdirs is ignored, so a failed creation goes unnoticed here.
		if (!mDirRecordingApi.exists())
			mDirRecordingApi.mkdirs();
	}

	public File getDirectory(){
		return mDirRecordingApi;
	}
	
	public void setFileName(boolean isVideo)
	{
		// Each call gives the same path per type, for example "<dir>/recording.mp4" for video and
		// "<dir>/recording.m4a" for audio.
		mFileName = mDirRecordingApi + "/" + DEFUALT_NAME + (isVideo ? ".mp4" : ".m4a");
	}
	
	public String getName()
	{
		return mFileName;
	}	

	public boolean isTablet()
	{
		boolean xlarge;
		try {
			boolean normal = ((mContext.getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
			boolean small = ((mContext.getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL);
			boolean undefined = ((mContext.getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED);
			
			// True for any screen size other than small, normal or undefined, that is large or
			// xlarge.
			xlarge = (normal || small || undefined) ? false:  true;
		}
		catch (NullPointerException e)
		{
			xlarge = false;
			Log.e(mContext.getClass().getName(),"isTablet ",e);
		}
		return xlarge;
	}

	/**
	 * Infers the device's natural orientation by comparing pixel width and height with the
	 * rotation, then maps the rotation to an orientation constant.
	 */
	public int getScreenOrientationFromSize()  
	{  
		int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();  
		DisplayMetrics dm = new DisplayMetrics();   
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);     
		int width = dm.widthPixels;              
		int height = dm.heightPixels;            
		int orientation;                         
		// if the device's natural orientation is portrait:                      
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||   
				(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) 
		{  
			switch(rotation) {  
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
				break;  
			case Surface.ROTATION_90: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;  
				break;  
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;  
				break;  
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  
				break;  
			default:   
				Log.e(mContext.getClass().getName(),"Unknown screen orientation. Defaulting to " + "portrait");              
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;            
				break;              
			}        
		}   
		else 
		{  // if the device's natural orientation is landscape or if the device  is square:  
			switch(rotation) {  
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;  
			case Surface.ROTATION_90: 
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
				break;  
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  
				break;  
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;  
				break;  
			default:  
				Log.e(mContext.getClass().getName(),"Unknown screen orientation. Defaulting to " 
						+ "landscape");              orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;            
						break;              
			}        
		}
		// On tablets the two portrait results swap; landscape results are left as they are.
		if (isTablet())
		{
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return orientation;    
	}         

	/**
	 * Like getScreenOrientationFromSize, but infers the natural orientation from the
	 * configuration's orientation instead of pixel sizes.
	 */
	public int getScreenOrientation() {  
		int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();  
		Configuration config = ((Activity) mContext).getResources().getConfiguration(); 
		int naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
		// if the device's natural orientation is landscape:                      
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		if (naturalOrientation == Configuration.ORIENTATION_LANDSCAPE)
			rotation = ((rotation+1) % 4);
		int orientation;
		switch(rotation) {  
		case Surface.ROTATION_0: 
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
			break;  
		case Surface.ROTATION_90: 
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;  
			break;  
		case Surface.ROTATION_180: 
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;  
			break;  
		case Surface.ROTATION_270: 
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  
			break;  
		default:   
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;              
		}                
		return orientation;    
	}     

	/**
	 * Rounds to the nearest second: 1499 gives "00:01" and 3661000 gives "1:01:01". Integer
	 * division truncates toward zero, so -5000 becomes -4 seconds and shows "-00:04".
	 */
	public static String stringForTime(int timeMs) {
		// First get the nearest second.
		int totalSeconds = (timeMs + 500) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		// If appropriate, negate the time.
		if (minutes < 0 && seconds < 0) {
			seconds = -seconds;
		}
		int hours = totalSeconds / 3600;
		// Hours
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		else if (hours == 0 && minutes == 0 && seconds < 0)
			return String.format(Locale.US, "%s%02d:%02d", "-", minutes, -seconds);
		else
			return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	public String getVersion() {
		// Returned when the package lookup fails.
		String hostTypeVer = "0.0.0";
		try {
			// We use getPackageInfo to get the version name.
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			hostTypeVer = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException   e){}
		return hostTypeVer;
	}


}
