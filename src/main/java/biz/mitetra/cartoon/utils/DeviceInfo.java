/*
 * Keeps one shared record of screen size and density, with the longer side stored as height and
 * the shorter as width, and sorts the screen into a suffix string and a "small" or "big" bucket
 * when the record is built. init replaces the shared record. getInstance builds an 800 by 480
 * record at density 160 if init has not run yet. The class also caches the SDK level, builds a
 * readable device name from the Build fields and sets the landscape orientation request.
 */
package biz.mitetra.cartoon.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class DeviceInfo {
	
	private static volatile DeviceInfo instance;
	
	private static int osVersion = -1;    
		
	private int height, width, dpi;// store max and minimum sides
	private String screenModifieriOS;
	private String screenModifierApps;
	private String deviceName;
	
	public static DeviceInfo getInstance() {
		if (instance == null) {
			Log.e("", "DeviceInfo hasn't initialized");
			instance = new DeviceInfo(800, 480, 160);
		}
		return instance;
	}
	
	public static void init(int width, int height, int density) {
         // Passing the larger side first makes height the long side whatever the rotation, so a
         // 480 by 800 portrait screen is stored as height 800 and width 480.
         instance = new DeviceInfo(Math.max(width, height), Math.min(width, height), density);
	}
	
	private DeviceInfo(int height, int width, int density) {
		this.height = height;
		this.width = width;
		this.dpi = density;
        
		screenModifierApps = "big";
        // Worked cases: 1280x720 is within 2000x1400 but not under 961x700, so "~ipad" and "big".
        // 800x480 is under 961x700 but 800 is not under 700, so "@2x~iphone" and "big". 480x320
        // reaches the innermost branch, the only one that sets "small".
        if (this.height <= 2000 && this.width <= 1400) {
             if (this.height < 961 && this.width < 700) {
            	if (this.height < 700 && this.width < 400) {
                	screenModifieriOS = "~iphone";
                	screenModifierApps = "small";
            	}
                else
                	screenModifieriOS = "@2x~iphone";
             }
             else
            	 screenModifieriOS = "~ipad";
        }
        else
        	screenModifieriOS = "@2x~ipad";
         Log.v("DeviceInfo", "screenModifier_iOS = " + screenModifieriOS + ",w = " + width + ", h = " + height);
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getWidth() {
		return this.width;
	}
	
    public int getDensity() {
		return this.dpi;
	}

    public String getScreenModifieriOS() {
    	return screenModifieriOS;
    }    
    
    public String getScreenModifierForApps() {
    	return screenModifierApps;
    }

    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    public static final int ANDROID_BUILD_GINGERBREAD = 8;
    public static final int HONEYCOMB = 11;
    
	public static void configureScreen(Activity context) {
		// The orientation is requested only when the SDK level is above 8, so it is left alone on
		// level 8 and below.
		if (DeviceInfo.getOSVersion() > ANDROID_BUILD_GINGERBREAD)
			context.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	
	public String getDeviceName() {
        // The name is computed once and then returned from the field on later calls.
        if (!TextUtils.isEmpty(deviceName))
                return deviceName;
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The case-sensitive prefix check keeps the maker from being repeated: maker "vendor" with
        // model "vendor Z1" gives "Vendor Z1", while model "Z1" gives "Vendor Z1" too.
        if (model.startsWith(manufacturer)) {
                deviceName = capitalize(model);
        }
        else {
                deviceName = capitalize(manufacturer) + " " + model;
        }
        return deviceName;
	}

    /**
     * Returns "" for null or empty input and upper-cases only the first character, leaving the
     * rest as it is.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
                return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
                return str;
        }
        else {
                return Character.toUpperCase(first) + str.substring(1);
        }
    }   
	
	public static int getOSVersion() {
		// The value -1 marks the level as not read yet; the first call stores
		// Build.VERSION.SDK_INT for all later calls.
		if (osVersion < 0)
			osVersion = Build.VERSION.SDK_INT;
		return osVersion;
	}
	
	public static String getOSVersionName() {
		return "Android " + Build.VERSION.RELEASE;
	}
}
