/*
 * Holds the settings of one request as the clients read them: URL, method code, body text,
 * encoding, device credentials, and a header set.
 */
package com.renlator.videodetector.back.info;

import com.renlator.videodetector.back.tcp.HeaderFactory;
import com.renlator.videodetector.info.CameraDevice;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * TCP请求信息
 */
public class TcpRequestMsg {
	/**消息*/
	public String msg = "";
	/**链接*/
	public String url = "";
	/**
	 * 0:get, 1:post 默认0
	 */
	public int method = 0;
	/**
	 * 默认utf-8
	 */
	public String encode = "utf-8";
	/**设备信息*/
	public CameraDevice device;
	/**TCP请求头*/
	private HeaderFactory headerFactory;
	/**参数列表*/
	private ArrayList<BasicNameValuePair> params;

	/**
	 * 构造方法
	 */
	public TcpRequestMsg() {
		device = new CameraDevice();
	}

	/**
	 * 设置请求头
	 */
	public void setHeaderFactory(HeaderFactory factory) {
		this.headerFactory = factory;
	}

	/**
	 * 得到请求头
	 */
	public HeaderFactory getHeaderFactory() {
		// Created on first use, so a request with no factory set still gets the default headers.
		if (headerFactory == null) {
			headerFactory = new HeaderFactory();
		}
		return headerFactory;
	}

	public int writeFile = 0;
}
