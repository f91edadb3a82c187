/*
 * Sends one HTTP POST to a device URL carrying a permition query parameter and answers the
 * device's challenge once. run first posts with a preset permition. On a 401 it takes the text
 * between the <Nonce> tags of the body, sets permition to an HMAC-SHA1 of "nonce:userId:password"
 * keyed with Constanst.KEYS_SHA1, and repeats the POST. It returns true only for a 200 on either
 * attempt.
 */
package com.renlator.videodetector.action;

import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.sha1.Sha1;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DeviceSetting {

	private String msg;
	private String url, userId, password;
	/**
	 * Overwritten by the computed value after a 401, so a later run() on the same object starts
	 * with the previous answer.
	 */
	private String permition = "gy+z6Wl5c89IdZHQSN+mvX8pW/c=";

	public DeviceSetting(String url, String msg, String userId, String password) {
		this.msg = msg;
		this.url = url;
		this.userId = userId;
		this.password = password;
	}

	public boolean run() throws Exception {
		String url = this.url + "?" + "permition=" + permition;
		HttpParams params = new BasicHttpParams();
		// Sets only the connect timeout, 3000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(url);
		post.addHeader("Connection", "Remain");
		HttpResponse httpResponse = client.execute(post);
		HttpEntity httpEntity = httpResponse.getEntity();

		int ret = httpResponse.getStatusLine().getStatusCode();
		if (ret == 401) {
			// 验证
			String response = EntityUtils.toString(httpEntity);
			if (response == null)
				return false;
			int startIndex = response.indexOf("<Nonce>");
			int endIndex = response.lastIndexOf("</Nonce>");
			String nonce = "";
			if (startIndex > -1 && endIndex > startIndex) {
				nonce = response.substring(startIndex + 7, endIndex);
			}
			// 用 nonce 重新计算认证后再次请求
			permition = Sha1.hex_hmac_sha1(
					new String(Constanst.KEYS_SHA1), nonce + ":"
							+ userId + ":"
							+ password);
			// The same post is reused; setHeader replaces the earlier Connection header rather
			// than adding a second one.
			post.setURI(URI
					.create(this.url + "?" + "permition=" + permition));
			post.setHeader("Connection", "Remain");
			httpResponse = client.execute(post);
			httpEntity = httpResponse.getEntity();
			ret = httpResponse.getStatusLine().getStatusCode();
			if (ret == 200) {
				return true;
			} else {
				return false;
			}
		} else if (ret == 200) {
			return true;
		} else {
			return false;
		}
	}
}
