/*
 * A pool task that sends one GET or POST through HttpURLConnection. It uses the URL, body and
 * headers of its TcpRequestMsg and hands a ResponseMsg to the listener when done. Status 200
 * yields OK with the body, 301 or 302 yields SERVER_REMOVED, 401 yields NUM_401, and a socket
 * timeout yields TIME_OUT. The request message must be set before start().
 */
package com.renlator.videodetector.back.tcp;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.info.ResponseMsg;
import com.renlator.videodetector.back.info.TcpRequestMsg;
import com.renlator.videodetector.back.pool.IAddTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.message.BasicHeader;

/**
 * 采用hptturl的方式获得数据，支持摄像机Tcp操作，
 */
public class HttpUrlClient implements ITask {
	/** 读数据超时 **/
	public static final int READ_TIMEOUT = 60000;
	/** 连接超时 **/
	public static final int CONNECT_TIMEOUT = 3000;
	/** 请求信息 **/
	private TcpRequestMsg mRequestMsg;
	/** 结束标识 **/
	private boolean stop;
	/**结果回调*/
	private OnTaskFinishedListener mOnTaskFinishedListener;
	/**
	 * 设置请求信息
	 * 
	 * @param requestMsg
	 */
	public void setRequestMsg(TcpRequestMsg requestMsg) {
		mRequestMsg = requestMsg;
	}

	public HttpUrlClient() {

	}

	@Override
	public void stopTask() {
		// This does not interrupt a request in progress. start() checks the flag only before
		// calling the listener, so a stopped task finishes silently.
		this.stop = true;
	}

	@Override
	public void start() {
		ResponseMsg responseMsg = new ResponseMsg();
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			URL url = new URL(mRequestMsg.url);
			urlConnection = (HttpURLConnection) url.openConnection();
			// 设置请求参数
			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setDoInput(true);
			initHeaders(urlConnection);
			// A method of 1 means POST; any other value is sent as GET.
			if (mRequestMsg.method == 1) {
				// For POST, getOutputStream() inside initPost opens the connection and writes the
				// body, so no explicit connect() follows.
				initPost(urlConnection);
			} else {
				initGet(urlConnection);
				urlConnection.connect();
			}
			// Other status codes, and exceptions other than a timeout, leave ret at its default 0,
			// the same value as OK, with data still null.
			int retCode = 0;
			try{
				retCode = urlConnection.getResponseCode();
			}catch(IOException ioe){
				retCode = urlConnection.getResponseCode();
			}
			// 服务器返回正常
			if (retCode == HttpURLConnection.HTTP_OK) {
				responseMsg.ret = ResponseMsg.OK;
				in = urlConnection.getInputStream();
				responseMsg.data = readData(in);
			} else if (retCode == HttpURLConnection.HTTP_MOVED_PERM
					|| retCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// 服务器地址移除了
				responseMsg.ret = ResponseMsg.SERVER_REMOVED;
			} else if (retCode == ResponseMsg.NUM_401) {
				urlConnection.connect();
				responseMsg.ret = ResponseMsg.NUM_401;
			}
		} catch (SocketTimeoutException ste) {
			responseMsg.ret = ResponseMsg.TIME_OUT;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs on success and on failure, releasing the connection after the stream is closed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// The listener runs on the worker thread that called start(), not on the main thread.
		if(mOnTaskFinishedListener != null && !stop){
			mOnTaskFinishedListener.onTaskFinished(responseMsg);
		}
		
	}

	private byte[] readData(InputStream in) throws Exception {
		// 读数据
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte tempByte[] = new byte[1024];
		// Reads in 1 KB chunks until read() returns -1 at end of stream.
		int len = in.read(tempByte);
		while (len > 0) {
			baos.write(tempByte, 0, len);
			len = in.read(tempByte);
		}
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * 初始化头
	 */
	private void initHeaders(HttpURLConnection urlConnection) throws Exception {
		// Every header in the factory is copied; with no factory set, the request gets the default
		// headers.
		BasicHeader heads[] = mRequestMsg.getHeaderFactory().getHeaders();
		int len = heads.length;
		for(int i=0;i< len;i++)
		{
			urlConnection.setRequestProperty(heads[i].getName(), heads[i].getValue());
		}
	}

	/**
	 * 初始化GET
	 * 
	 */
	private void initGet(HttpURLConnection urlConnection) throws Exception {
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(false);
	}

	/**
	 * 初始化POST
	 * 
	 */
	private void initPost(HttpURLConnection urlConnection) throws Exception {
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		OutputStream ops = urlConnection.getOutputStream();
		if (mRequestMsg.msg != null) {
			// getBytes() uses the platform default charset, not mRequestMsg.encode.
			ops.write(mRequestMsg.msg.getBytes());
		}
		ops.flush();
		ops.close();
	}

	@Override
	public void setOnTaskFinishedListener(OnTaskFinishedListener l) {
		mOnTaskFinishedListener = l;
	}

	@Override
	public void addToPool(IAddTask pool) {
		pool.addTask(this);
	}
}
