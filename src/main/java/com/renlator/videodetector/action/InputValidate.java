/*
 * Static checks for numeric, port, IPv4 and file-name text. isNum stores its parsed number in the
 * shared resultInt, and isIp builds a normalized address in result, so callers read these statics
 * right after the call.
 */
package com.renlator.videodetector.action;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidate {
	
	public static String result = "";
	
	public static int resultInt = -1;

	public static boolean isNum(String num){
		boolean validate = true;
		if(num==null||"".equals(num)){
			validate = false;
		}else{
			try {
				resultInt = new Integer(num.trim());
			} catch (NumberFormatException e) {
				validate = false;
			}
		}
		return validate;
	}
	public static boolean isPort(String str){
		// The reset keeps an earlier value from counting if parsing fails. The accepted range is 1
		// to 65535.
		resultInt = -1;
		return isNum(str)&&resultInt>0&&resultInt<65536;
	}

	public static boolean isIp(String ip){
		result = "";
		boolean validate = true;
		if(ip==null||"".equals(ip)){
			validate = false;
		}else{
			String[] parts = ip.trim().split("\\.");
			if(parts.length==4){
				for(int i = 0;i<4;i++){
					if(parts[i]==null||"".equals(parts[i])){
						validate = false;
						break;
					}else if(!isNum(parts[i])){
						validate = false;
						break;
					}else{
						int ipInt = Integer.parseInt(parts[i].trim());
						// Each octet must be between 0 and 255.
						if(ipInt<=-1||ipInt>=256){
							validate = false;
							break;
						}
						if(i==3){
							result+=parts[i].trim();
						}else{
							result+=parts[i].trim()+".";
						}
					}
				}
			}else{
				validate = false;
			}
		}
		return validate;
	}
	
	/**
	 * 判断文件名是否合法
	 * @param str
	 * @return
	 */
	public boolean  isFileName(String str){
		// Allows letters, digits, underscore, slash and backslash. An empty string also matches.
		String regexStr =  "^[\\w\\\\/]*$";
	    Pattern pattern = Pattern.compile(regexStr);
	    Matcher matcher = pattern.matcher(str);
	    return matcher.find();
	}
	
}
