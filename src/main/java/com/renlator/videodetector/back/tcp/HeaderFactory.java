/*
 * Keeps an ordered list of request headers, seeded from the name and value pairs in
 * Constanst.HTTP_DEFAULT_HEADER. It copies them onto an Apache HttpUriRequest or an
 * HttpURLConnection. addHeader allows repeated names, while addSingleHeader replaces an entry of
 * the same name.
 */
package com.renlator.videodetector.back.tcp;

import com.renlator.videodetector.contanst.Constanst;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

/**
 * 请求头
 */
public class HeaderFactory {
	/**
	 * 默认http请求头
	 */
	private String[][] defaultHeaders = Constanst.HTTP_DEFAULT_HEADER ;
	public ArrayList<BasicHeader> headerList;
	/**
	 * 构造方法
	 */
	public HeaderFactory() {
		init();
	}

	private void init() {
		headerList = new ArrayList<BasicHeader>();
		//init default header
		int len = defaultHeaders.length;
		for(int i=0;i<len;i++){
			// Each row is read as name then value; addHeader skips rows whose name is null or
			// empty.
			addHeader(defaultHeaders[i][0], defaultHeaders[i][1]);
		}
	}
	
	public BasicHeader[] getHeaders(){
		int size = headerList.size();
		BasicHeader headers[] = new BasicHeader[size];
		// The array is sized to the list, so toArray fills it in place.
		headerList.toArray(headers);
		return headers;
	}
	/**
	 * 重置所有包头
	 */
	public void reset() {
		headerList.clear();
	}

	/**
	 * 添加请求头
	 * 
	 */
	public void addHeader(String key, String value) {
		// Null or empty names are dropped silently; a null value is kept.
		if (key == null || "".equals(key)) {
			return;
		}
		BasicHeader header = new BasicHeader(key, value);
		headerList.add(header);
	}

	/**
	 * 为某个请求初始化
	 */
	public void initTcpCientHeader(HttpUriRequest request) {
		int size = headerList.size();
		for(int i=0;i<size;i++){
			BasicHeader header = headerList.get(i);
			// setHeader overwrites a header of the same name, so when the list holds a name twice,
			// the later entry wins.
			request.setHeader(header.getName(), header.getValue());
		}
	}

	/**
	 * 为某个请求初始化
	 */
	public void initHttpHeader(HttpURLConnection urlConnection) {
		int size = headerList.size();
		for(int i=0;i<size;i++){
			BasicHeader header = headerList.get(i);
			urlConnection.setRequestProperty(header.getName(), header.getValue());
		}
	}

	public void addSingleHeader(String key, String value) {
		BasicHeader header = headerExists(key);
		// Only the first match is removed, so a name that addHeader added twice keeps one older
		// copy.
		if(header != null){
			headerList.remove(header);
		}
		addHeader(key, value);
	}
	/**
	 * 如果存在返回Header*/
	public BasicHeader headerExists(String key){
		if(key == null || "".equals(key)){
			return null;
		}
		int size = headerList.size();
		for(int i=0;i<size;i++){
			BasicHeader header = headerList.get(i);
			if(key.equals(header.getName())){
				return header;
			}
		}
		return null;
	}
}
