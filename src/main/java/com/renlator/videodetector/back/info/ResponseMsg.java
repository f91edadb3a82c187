package com.renlator.videodetector.back.info;

import org.apache.http.Header;

/**
 * TCP应答信息
 */
public class ResponseMsg {
	/**正常结束*/
	public static final int OK = 0;
	/**超时*/
	public static final int TIME_OUT = 1;
	/**没有数据返回*/
	public static final int NO_DATA = 2;
	/**服务器已经移除*/
	public static final int SERVER_REMOVED = 3;
	/**401code*/
	public static final int NUM_401 = 401;
	/**
	 * 结果码
	 */
	public int ret;
	/**
	 * 数据编码，默认utf-8
	 */
	public String encode = "utf-8";
	/**
	 * location
	 */
	public String location;
	/**
	 * 数据
	 */
	public byte[] data;

	/**
	 * ret holds the OK to SERVER_REMOVED codes when set by HttpUrlClient, but the raw HTTP status
	 * when set by SocketTCPClient.
	 */
	public ResponseMsg() {

	}
	/**
	 * 得到tcp编码
	 * @param header
	 */
	public void setEncode(Header header) {
		// A null header keeps the current value, which defaults to utf-8.
		if(header != null){
			this.encode = header.getValue();	
		}
	}

}
