/*
 * A pool task that sends one GET or POST through Apache HttpClient, with a permition query value
 * appended to the URL. On status 401 it reads a nonce from the response body and computes an
 * HMAC-SHA1 permition from the nonce, the device user id and the password. It then sends the same
 * request once more. The final status, body, encoding and redirect location go into a ResponseMsg
 * for the listener.
 */
package com.renlator.videodetector.back.tcp;

import com.renlator.videodetector.back.ITask;
import com.renlator.videodetector.back.info.ResponseMsg;
import com.renlator.videodetector.back.info.TcpRequestMsg;
import com.renlator.videodetector.back.pool.IAddTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.sha1.Sha1;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 采用HttpClient发送请求
 */
public class SocketTCPClient implements ITask {
	private TcpRequestMsg mRequestMsg;
	private OnTaskFinishedListener mOnTaskFinishedListener;
	private boolean stop = false;

	public SocketTCPClient() {

	}

	public SocketTCPClient(TcpRequestMsg requestMsg) {
		this.mRequestMsg = requestMsg;
	}

	@Override
	public void start() {
		// Value sent on the first attempt; the 401 path replaces it with a computed one.
		String permition = "gy+z6Wl5c89IdZHQSN+mvX8pW/c=";
		HttpUriRequest request = null;
		if (mRequestMsg.method == 1) {
			request = newPost();
		} else {
			request = newGet();
		}
		// Returns without calling the listener if no request object was built.
		if (request == null) {
			return;
		}
		// The parameter text is appended directly, so url must already end with '?' or '&' for it
		// to form a query parameter.
		setUrl(request, mRequestMsg.url + "permition=" + permition);
		// add header
		mRequestMsg.getHeaderFactory().initTcpCientHeader(request);
		ResponseMsg responseMsg = new ResponseMsg();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			int retcode = response.getStatusLine().getStatusCode();
			// ret holds the raw HTTP status, such as 200 or 404, unlike the codes HttpUrlClient
			// uses. An exception before this line leaves ret at 0.
			responseMsg.ret = retcode;
			if (retcode == HttpURLConnection.HTTP_OK) {
				if (entity != null) {
					// Passes the Content-Encoding header; if it is absent, setEncode keeps utf-8.
					responseMsg.setEncode(entity.getContentEncoding());
					responseMsg.data = EntityUtils.toByteArray(entity);
				}
			} else if (retcode == HttpURLConnection.HTTP_MOVED_PERM
					|| retcode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// On a 301 or 302 the redirect target is stored and no body is read.
				Header location = response.getFirstHeader("location");
				if (location != null) {
					responseMsg.location = location.getValue();
				}
			} else if (retcode == ResponseMsg.NUM_401) {
				responseMsg.data = EntityUtils.toByteArray(entity);
				// A null body ends the task here without calling the listener.
				if (responseMsg.data == null) {
					return;
				}
				String res = new String(responseMsg.data);
				String nonce = "";
				String node = "<Nonce>";
				String nodeEnd = "</Nonce>";
				int dataS = 0;
				int dataE = 0;
				dataS = res.indexOf(node);
				dataE = res.lastIndexOf(nodeEnd);
				// Example: for a body "<a><Nonce>abc</Nonce></a>", dataS is 3 and dataE is 16, so
				// the nonce is "abc". If either tag is missing, the nonce stays empty and the hash
				// is still computed and sent.
				if (dataS > -1 && dataE > dataS) {
					nonce = res.substring(dataS + node.length(), dataE);
				}
				// 计算sha1
				permition = (Sha1.hex_hmac_sha1(new String(
						Constanst.KEYS_SHA1), nonce + ":"
						+ mRequestMsg.device.getUserId() + ":"
						+ mRequestMsg.device.getPwd()));
				// The same request object is reused with the new permition; for POST, setUrl also
				// rebuilds the body.
				setUrl(request, mRequestMsg.url + "permition=" + permition);
				mRequestMsg.getHeaderFactory().initTcpCientHeader(request);
				// There is only one retry, so a second 401 is reported as it is, with its body.
				response = client.execute(request);
				entity = response.getEntity();
				retcode = response.getStatusLine().getStatusCode();
				responseMsg.ret = retcode;
				if (entity != null) {
					responseMsg.setEncode(entity.getContentEncoding());
					responseMsg.data = EntityUtils.toByteArray(entity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// As in HttpUrlClient, a stopped task completes its request but delivers nothing.
		if (mOnTaskFinishedListener != null && !stop) {
			mOnTaskFinishedListener.onTaskFinished(responseMsg);
		}
	}

	private HttpUriRequest newGet() {
		HttpGet get = null;
		try {
			get = new HttpGet();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return get;
	}

	private void setUrl(HttpUriRequest request, String url) {
		if (request instanceof HttpPost) {
			HttpPost post = (HttpPost) request;
			HttpEntity httpEntity = null;
			// A malformed URL makes URI.create throw IllegalArgumentException before the try
			// below, so that exception leaves setUrl.
			post.setURI(URI.create(url));
			try {
				// For POST, the body is rebuilt on every setUrl call from msg in
				// mRequestMsg.encode; a null msg or an unsupported encoding leaves no body.
				httpEntity = new StringEntity(mRequestMsg.msg,
						mRequestMsg.encode);
				post.setEntity(httpEntity);
			} catch (IllegalArgumentException e) {

			}
		} else if (request instanceof HttpGet) {
			HttpGet get = (HttpGet) request;
			// GET carries no body, so only the URI changes.
			get.setURI(URI.create(url));
		}
	}

	private HttpUriRequest newPost() {
		HttpPost post = null;
		try {
			post = new HttpPost();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return post;
	}

	public void setRequestMsg(TcpRequestMsg requestMsg) {
		this.mRequestMsg = requestMsg;
	}

	@Override
	public void setOnTaskFinishedListener(OnTaskFinishedListener l) {
		this.mOnTaskFinishedListener = l;
	}

	@Override
	public void addToPool(IAddTask pool) {
		pool.addTask(this);
	}

	@Override
	public void stopTask() {
		// Only suppresses the listener call; a request in progress still runs to the end.
		stop = true;
	}

}
