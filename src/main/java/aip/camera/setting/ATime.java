/*
 * Holds a date and time as six plain int fields and renders them as a log line or as a string like
 * "2000-1-5 7:3:9", with no zero padding.
 */
package aip.camera.setting;

import android.util.Log;

public class ATime {
	public ATime() {
		year = 2000;
		second = 0;
		minute = 0;
		hour = 0;
		day = 0;
		month = 0;
	}
	
	public ATime(int y, int mo, int d, int h, int mi, int s) {
		year = y;
		month = mo;
		day = d;
		hour = h;
		minute = mi;
		second = s;
	}
	
	public void printTime() {
		String str = " " + year + "/" + month + "/" + day + "  " + hour + ":" + minute + ":" + second;
		Log.d("frame time:", str);
	}
	
	public String getTimeStr() {
		String str = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		return str;
	}

	int year = 2000;
	int month = 0;
	int day = 0;
	int hour = 0;
	int minute = 0;
	int second = 0;
}
