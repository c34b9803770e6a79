/*
 * Holds the app-wide constants, which are intent extra keys and actions, preference keys,
 * measurement bounds with their no-reading codes, Bluetooth request codes and handler message ids.
 * It also holds static helpers that turn epoch milliseconds into display strings. Each formatter
 * returns a single space for 0 instead of a formatted date.
 */
package com.garmera.spo2_bt_usb;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * These five keys travel together in one intent to describe one reading, as TestActivity's
	 * fake reading shows.
	 */
	public final static String INTENT_PARA_USER_ID = "user_id";
	public final static String INTENT_PARA_DATE = "date";
	public final static String INTENT_PARA_SPO2 = "spo2";
	public final static String INTENT_PARA_PR = "pr";
	public final static String INTENT_PARA_PI = "pi";
	
	
	public final static String INTENT_ACK_UPDATE_DATA = "update_data";
	public final static String INTENT_ACK_SHOW_DATA = "show_data";
	public final static String PREFERENCE_NAME = "pre";
	public static final String PRE_KEY_CURRENT_USER_ID = "current_id";
	public static final String PRE_KEY_CURRENT_USER_NAME = "current_name";
	public static final String PRE_KEY_CURRENT_GUILD = "guild";
	
	/**
	 * Each measure has a MIN/MAX pair and a NONE code. The SpO2 and PR NONE codes lie above their
	 * MAX, but PI_NONE (15) falls inside 0..20, so a range check alone cannot tell it apart from a
	 * real PI value.
	 */
	public static final int DATA_SPO2_MAX =  100;
	public static final int DATA_SPO2_MIN =  35;
	public static final int DATA_SPO2_NONE =  127;
	public static final int DATA_PR_MAX =  250;
	public static final int DATA_PR_MIN =  25;
	public static final int DATA_PR_NONE =  255;	
	public static final int DATA_PI_MAX =  20;
	public static final int DATA_PI_MIN =  0;
	public static final int DATA_PI_NONE =  15;
		
	public static final int BT_DISCOVER_TIME = 300;

	
	
	public static final int DB_RECORD_WINDOW = 1000;
	
	public static final String TAG1 = "btchecking";
	public static final String TAG2 = "btService";
	public static final String TAG3 = "medcheck";
	
	
	public static final String SPO2_DEVICE_NAME = "Bonzer";
	public static final String SPO2_DEVICE_PASSWORD = "0000";
	

	public static final String  INTENT_ACK_CHOOSE_BT_DONE="choose_bt_done";
	public static final String  INTENT_ACK_CHOOSE_BT_CANCEL="choose_bt_cancel";
	public static final String  INTENT_ACK_CLOSE_BT_SEARCH="close_bt_search";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";
	public static final int INTENT_RESULT_BTSEARCH = 3000;
	public static final int INTENT_RESULT_BTSETTING = 2000;
	public static final int INTENT_RESULT_BTDISCOVERTIME = 4000;
	

	public static final int GRAPHY_POINT_NUM = 100;
	public static final int HANDLE_MSG_EXPORT_DONE = 10;
	public static final int HANDLE_MSG_EXPORT_FAIL = 11;
	public static final int HANDLE_MSG_SHOW_TOAST = 12;
	
	
	
	/**
	 * The parameter is a boxed Long, so the comparison with 0 unboxes it, and a null argument
	 * throws NullPointerException.
	 */
	public static String getTime(Long time){
		String mFormat = "";;
		if (time == 0){
			mFormat = " ";
		} else {
		// A new SimpleDateFormat is built on every call, so no formatter instance is shared
		// between callers. It uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		mFormat = sdf.format(new java.util.Date(time));
		}
		return mFormat;
	}
	
	public static String getFullDate(Long time){
		String mFormat = "";;
		if (time == 0){
			mFormat = " ";
		} else {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mFormat = sdf.format(new java.util.Date(time));
		}
		return mFormat;
	}
	
	/**
	 * Produces eight digits with no separators, year then month then day, unlike the dashed
	 * patterns of the other helpers.
	 */
	public static String getYMD(Long time){
		String mFormat = "";
		if (time == 0){
			mFormat = " ";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			mFormat = sdf.format(new java.util.Date(time));
		}
		return mFormat;
	}
	
	/**
	 * Same as getFullDate but ends at minutes.
	 */
	public static String getYMD_HM(Long time){
		String mFormat = "";;
		if (time == 0){
			mFormat = " ";
		} else {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mFormat = sdf.format(new java.util.Date(time));
		}
		return mFormat;
	}
	
	
	
	/**
	 *  * 根据给定的毫秒数返回月份缩写
	 *   * @param dateValue 时间
	 *    * @return 月份
	 *     */  
	public static String getMonth(Long dateValue){
		String mMonth = "";
		if (dateValue == 0){
			mMonth = " ";
		} else {
			// "MMM" gives the abbreviated month name in the default locale, so the text changes
			// with the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
			mMonth = sdf.format(new java.util.Date(dateValue));
		}
		return mMonth;
	}
}
