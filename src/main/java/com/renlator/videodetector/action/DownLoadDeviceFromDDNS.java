/*
 * Fetches camera device lists and addresses from a DDNS server over UDP, and each camera's stream
 * settings over HTTP, then stores the results locally and reports to an Android Handler. The UDP
 * jobs (region login, paged device download, domain lookup) each run as a MethodTask in the shared
 * thread pool. In each job, start() does the network work and fills a Message, and afterTask()
 * sends that Message to the caller's handler. Settings come from a two-request HTTP exchange: a
 * 401 reply carries a nonce, which is signed with the device credentials through
 * Sha1.hex_hmac_sha1. The second reply's key=value lines are written to DetectorParams and the
 * device. Every device downloaded in a batch queues its own background settings fetch.
 */
package com.renlator.videodetector.action;

import aip.camera.setting.AipcConfig;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.database.DeviceDao;
import com.renlator.videodetector.database.ParamsDao;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DDNSInfo;
import com.renlator.videodetector.info.DetectorParams;
import com.renlator.videodetector.sha1.Sha1;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownLoadDeviceFromDDNS{

	/**
	 * Used only to construct the DAOs that persist settings.
	 */
	private Context context;
	/**
	 * Both loginRegion and the batch download bind this same local UDP port. If another socket
	 * already holds it, the DatagramSocket constructor throws and the task reports the error code.
	 */
	public final int BIND_PORT = 1111;
	public final int DOMAIN_PORT = 1112;
	/**
	 * A batch of exactly this many devices means another page may follow. A shorter batch ends the
	 * paging loop in downLoadDDNS.
	 */
	public final int COUNTS_PER_BATCH = 6;
	/**
	 * Charset used to encode the region requests, to compute their Content-length, and to decode
	 * the replies. downLoadDomain uses the platform default instead.
	 */
	public String encode= "gb2312";
	public DownLoadDeviceFromDDNS(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * @param info 只按ip 和端口查询
	 */
	public void getDeviceSetting(AipcConfig.Info info){
		// Any exception is swallowed, so the caller gets no sign that the fetch failed.
		try {
			CameraDevice device = info.device;
			this.getDeviceSetting(device, "video");
			// The size value is kept and written to the vsize0_2 column only when it holds option
			// markup; otherwise the device's value is cleared to empty.
			if(device.vise0_2!=null&&device.vise0_2.contains("<option")){
				info.vise0_2 = device.vise0_2;
				DeviceDao dao = new DeviceDao(context,null);
				ContentValues values = new ContentValues();
				values.put("vsize0_2", device.vise0_2);
				dao.update(device, values);
			}else{
				device.vise0_2 = "";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only a 401 on the first request leads to the signed second request. Any other status leaves
	 * the device and the stored params untouched.
	 */
	public void getDeviceSetting(CameraDevice device,String fileName){
		String  defaultPermition = "gy+z6Wl5c89IdZHQSN+mvX8pW/c=";
		String url = 
				"http://" + device.getIp()+ ":"
				+ device.getPort() + "/rom/private/"+fileName+".asp?permition=" + defaultPermition;
		HttpParams params = new BasicHttpParams();
	    // Sets a 3000 ms connect timeout only; no read timeout is set here.
	    HttpConnectionParams.setConnectionTimeout(params, 3000);
	    HttpClient httpClient = new DefaultHttpClient(params);
		HttpGet getRequest = new HttpGet(url);
		try {
			/* 开始获取 */
			getRequest.addHeader("Connection", "Remain");
			HttpResponse response = httpClient.execute(getRequest);
			HttpEntity entity = response.getEntity();
			int retcode = response.getStatusLine().getStatusCode();
			if (retcode == 401) {
				/* 第二步 计算出返回报文中的Nonce*/
				String content = EntityUtils.toString(entity);
				String nonce = "";
				if (null != content) {
					int indexBegin = content.indexOf("<Nonce>");
					int indexEnd = content.lastIndexOf("</Nonce>");
					// The +7 skips the length of "<Nonce>". If either tag is missing, the nonce
					// stays empty and the signed text becomes ":user:pwd".
					if (indexBegin > -1 && indexEnd > indexBegin) {
						nonce = content.substring(
								indexBegin + 7, indexEnd);
					}
					// Example: nonce "abc", user "admin" and password "123" give "abc:admin:123"
					// as the text to sign.
					nonce += ":" + device.getUserId() + ":" + device.getPwd();
					/*  计算sha1值 */
					String permition = Sha1.hex_hmac_sha1(new String(
							Constanst.KEYS_SHA1), nonce);
					/* 发起第二次请求 */
					url = "http://" + device.getIp()+ ":"+ device.getPort() + "/rom/private/"+fileName+".asp?" +
							"permition=" + permition;
					// The same HttpGet is reused for the second request, with only its URI and
					// Connection header replaced.
					getRequest.setURI(URI.create(url));
					getRequest.setHeader("Connection", "Remain");
					response = httpClient.execute(getRequest);
					entity = response.getEntity();
					retcode = response.getStatusLine().getStatusCode();
					if (retcode == 200) {
						content = EntityUtils. toString(entity);
						ParamsDao pdao = new ParamsDao(context);
						DetectorParams param = pdao.queryDeviceParam(device);
						boolean add = false;
						// When no params are stored for the device, a new object is attached to
						// the device and later inserted instead of updated.
						if(param==null){
							param = new DetectorParams();
							param.setDevice(device);
							add=true;
							device.setSetting(param);
						}
						// The body is a list of key=value lines separated by CRLF, and each value
						// runs from after "key=" to the next CRLF. For example,
						// "vfps0_2=25\r\nvbitrate0_2=512" gives fPS 25 and kbites 512. The
						// presence of vsize0_2 selects the stream-2 keys.
						int index = content.indexOf("vsize0_2");
						if (index > -1) {					
							String temp = content.substring(index);
							String value = temp.split("\r\n")[0];
							if (value.contains("vsize0_2=")
									&& !"vsize0_2=".equalsIgnoreCase(value)) {
								value = value.substring("vsize0_2=".length());
								device.vise0_2 = value;
							}
							index = content.indexOf("vfps0_2");
							temp = content.substring(index);
							value = temp.split("\r\n")[0];
							if (value.contains("vfps0_2=")&& !"vfps0_2=".equalsIgnoreCase(value)) {
								value = value.substring("vfps0_2=".length());
								// A non-numeric value throws NumberFormatException here. The outer
								// catch handles it, so the remaining keys and the database write
								// are skipped.
								param.fPS = new Integer(value);
							}
							index = content.indexOf("vbitrate0_2");
							temp = content.substring(index);
							value = temp.split("\r\n")[0];
							if (value.contains("vbitrate0_2=")
									&& !"vbitrate0_2=".equalsIgnoreCase(value)) {
								value = value.substring("vbitrate0_2=".length());
								param.kbites = new Integer(value);
							}
							// An update writes only the fps and kpb columns.
							if(add){
								pdao.addParam(param);
							}else{
								ContentValues cValues = new ContentValues();
								cValues.put("fps", param.fPS);
								cValues.put("kpb", param.kbites);
								pdao.update(param,cValues);
							}
						}else if(content.contains("vsize0_1")){
							 int index_fps = content.indexOf("vfps0_1");
							 String params_fps = content.substring(index_fps);
							 String temp_fps = params_fps.split("\r\n")[0];
							 if (temp_fps.contains("vfps0_1=")
										&& !"vfps0_1=".equalsIgnoreCase(temp_fps)) {
									temp_fps = temp_fps.substring("vfps0_1=".length());
									param.fPS = new Integer(temp_fps);
								}
								// kpb解析
							 int index_kpb = content.indexOf("vbitrate0_1");
							String params_kpb = content.substring(index_kpb);
							String  temp_kpb = params_kpb.split("\r\n")[0];
							if (temp_kpb.contains("vbitrate0_1=")
									&& !"vbitrate0_1=".equalsIgnoreCase(temp_kpb)) {
								temp_kpb = temp_kpb.substring("vbitrate0_1="
										.length());
								param.kbites = new Integer(temp_kpb);
							}
							if(add){
								pdao.addParam(param);
							}else{
								ContentValues cValues = new ContentValues();
								cValues.put("fps", param.fPS);
								cValues.put("kpb", param.kbites);
								pdao.update(param,cValues);
							}
						}
						
						// 获得设备ID
						index = content.indexOf("deviceid");
						if (index > -1) {
							content = content.substring(index);
							String id = content.split("\r\n")[0];
							if (id.contains("deviceid=")
									&& !"deviceid=".equalsIgnoreCase(id)) {
								id = id.substring("deviceid=".length());
								device.idStr = id;
							}
						}
					}
					// Releases the connection. This is reached only on the 401 path.
					getRequest.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * 開啓線程獲取sys設置
	 * @param device
	 */
	public  synchronized  void getDeviceSettingInThread(final CameraDevice device){
		MethodTask getTask = new MethodTask(){
			@Override
			public void start() {
				DownLoadDeviceFromDDNS.this.getDeviceSetting(device, "sys");
				super.start();
			}

			@Override
			public void afterTask() {
				// The size is persisted only when device.saved is true. The flag is reset
				// afterward so later runs do not write again.
				if(device.saved){
					DeviceDao dao = new DeviceDao(context,null);
					ContentValues values = new ContentValues();
					values.put("vsize0_2", device.vise0_2);
					dao.update(device, values);
					device.saved = false;
				}
				super.afterTask();
			}
			
		};
		getTask.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
	/**
	 * 区域登陆
	 * @param handler
	 * @param what
	 * @param error
	 * @param ddns
	 * @param clientId
	 */
	public void loginRegion(final Handler handler,final int what, final int error, final DDNSInfo ddns, final String clientId){
		MethodTask task = new MethodTask(){
			// afterTask sends whatever start left in this Message, so start must run first.
			Message msg = new Message();
			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}
			@Override
			public void start() {
				DatagramSocket datagramSocket  = null;
				try {
					datagramSocket = new DatagramSocket(BIND_PORT);
					datagramSocket.setSoTimeout(3000);
					// One 2048-byte buffer serves both send and receive. A reply longer than this
					// is truncated.
					byte[] buf = new byte [2048];
					DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length );
					datagramPacket.setAddress(InetAddress.getByName(ddns.ip));
					datagramPacket.setPort(ddns.port);
					String getBodyMsg = "user=" +ddns.userId
							+ "&password=" + ddns.pwd
							+"&clientid=178BFBFF00100F630000000000000000";
					// The request is laid out like HTTP: a request line, headers, a blank line,
					// then the body. Content-length counts the encoded bytes of the body.
					String getHeaderMsg = "POST /login DDNS/1.0\r\n" +
							"Seq: 1\r\n" +
							"Content-length: "+getBodyMsg.getBytes(encode).length+"\r\n" +
							"Encryption: No\r\n" +
							"Nonce: 729665125F344EBF2E396DA61D3F6E89\r\n" +
							"\r\n";
					datagramPacket.setData((getHeaderMsg+getBodyMsg).getBytes(encode));
					datagramSocket.send(datagramPacket);
					datagramPacket = new DatagramPacket(buf, buf.length);
					datagramSocket.receive(datagramPacket);
					String result = new String(datagramPacket.getData(),encode);
					datagramSocket.close();
					// Success is any reply containing "200 OK". On failure, arg1 is 2 for the
					// wrong-credentials text and 1 for anything else.
					if(result==null||!result.contains("200 OK")){
						if(result.contains("User name or password is incorrect")){
							this.msg.what = error;
							this.msg.arg1 = 2;
						}else{
							this.msg.what = error;
							this.msg.arg1 = 1;
						}
					}else{
						this.msg.what = what;
					}
				} catch (Exception e) {
					if(datagramSocket!=null){
						datagramSocket.close();
					}
					this.msg.what = error;
					this.msg.arg1 = 1;
					e.printStackTrace();
				}
				super.start();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	/**
	 * 区域获取设备信息
	 * @param what
	 * @param error
	 * @param ddns
	 * @param handler
	 * @param clientid
	 */
	public void downLoadDDNS(final Handler handler, final int what, final int error, final DDNSInfo ddns,final String clientid){
		MethodTask task = new MethodTask(){
			private Message msg = new Message();
			private ArrayList<CameraDevice> deviceList ;
			@Override
			public void start() {
				try {
					 int initInt = 1;
					 ArrayList<CameraDevice> tempList = null;
					 tempList = downDevice(initInt);
					 if(deviceList==null){
						 deviceList = new ArrayList<CameraDevice>();
					 }
					 while(tempList!=null&&tempList.size()>0){
						 deviceList.addAll(tempList);
						 if(tempList.size()==COUNTS_PER_BATCH){
							 initInt++;
							 tempList = downDevice(initInt);
						 }else{
							 break;
						 }				 
					 }
					 msg.what =  what;
				} catch (Exception e) {
					msg.what =  error;
					e.printStackTrace();
				}
				// obj is set on both paths, so an error message still carries the devices gathered
				// before the failure.
				msg.obj = deviceList;
				super.start();
			}
			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}
			/**
			 * 每个批次下载的设备
			 * @param initInt
			 * @return
			 * @throws Exception
			 */
			public ArrayList<CameraDevice> downDevice(int initInt) throws Exception{
				ArrayList<CameraDevice> deviceList = null;
				DatagramSocket datagramSocket = new DatagramSocket( BIND_PORT);
				try {
					 datagramSocket.setSoTimeout(3000);
					 byte[] buf = new byte [2048];
					 DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length );
					 datagramPacket.setAddress(InetAddress.getByName(ddns.ip));
					 datagramPacket.setPort(ddns.port);
					 String getBodyMsg = "user=" +ddns.userId +"&password=" + ddns.pwd
							                          +"&clientid=178BFBFF00100F630000000000000000&deviceid=batch"+initInt;
					 String getHeaderMsg = "GET /deviceinfoandonlinestatus DDNS/1.0\r\n" +
								"Seq: 2\r\n" +
								"Content-length: "+getBodyMsg.getBytes(encode).length+"\r\n" +
								"Encryption: No\r\n" +
								"Nonce: 729665125F344EBF2E396DA61D3F6E89\r\n" +
								"\r\n";
					 datagramPacket.setData((getHeaderMsg+getBodyMsg).getBytes(encode));
					 datagramSocket.send(datagramPacket);
					 datagramPacket = new DatagramPacket(buf, buf.length );
					 datagramSocket.receive(datagramPacket);
					 String result = new String(datagramPacket.getData(),encode);
					 datagramSocket.close();
					 if(result==null||!result.contains("200 OK")){
						 return deviceList;
					 }
					 int index = result.indexOf("\r\n\r\n");
					 if(index<=-1){
						 return deviceList;
					 }
					 // The cut keeps the leading CRLFs. The empty entries produced by the split
					 // are dropped by the onlinestatus check.
					 result = result.substring(index);
					 String[] devices = result.split("\r\n");
					 if(devices==null||devices.length<=0){
						 return deviceList;
					 }
					 deviceList = new ArrayList<CameraDevice>();
					for (int i = 0;i<devices.length;i++) {
						// An exception on one line drops only that device.
						try {
							String device = devices[i];
							if (device != null && device.contains("onlinestatus")) {
								CameraDevice camera = new CameraDevice();// 此处必须new一个对象出来
								// 不然数组里的所有对象引用将是一个对象
								initDevice(camera, device);
								deviceList.add(camera);
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					datagramSocket.close();
					e.printStackTrace();
					throw e;
				}
				
				return deviceList;
			}
			/**
			 * 解析设备，并开启額外線程獲取设置
			 * @param device
			 * @param deviceStr
			 */
			private void initDevice(CameraDevice device,String deviceStr){
				if(device!=null){
					if(deviceStr!=null){
						String[] fields =  deviceStr.split("&");
						 for(int i = 0;i < fields.length;i++) {
							 String field = fields[i];
							 if(field.contains("deviceid")) {
								 device.idStr =  parseStr(subString(field,"="),"");
							 }else if(field.contains("module")) {
								device.module =  parseStr(subString(field,"="),"");
							 
							 }else if(field.contains("ipaddract")) {	
								 device.ipaddract =  parseStr(subString(field,"="),"");
							 }else if(field.contains("devicename")) {
								 device.setName(parseStr(subString(field,"="),""));
							 }else if(field.contains("tcp_port")) {
								 device.setPort(parseInt(subString(field,"="),80));
							 }else if(field.contains("udp_port")) {
								 device.udp_port = parseInt(subString(field,"="),80);
							 }else if(field.contains("lan_port")) {
								 device.lan_port = parseInt(subString(field,"="),-1);
							 }else if(field.contains("internetip")) {
								 device.setIp(parseStr(subString(field,"="),""));
							 }else if(field.contains("onlinestatus")) {
								 // Only the first character of the value is parsed, so "1"
								 // followed by any trailing text gives 1.
								 device.onlinestatus = parseInt(subString(field,"=").substring(0,1),0);
							 }
						 }
					}
					 getDeviceSettingInThread(device);
				}
			}
			
			// Returns def for any text that Integer cannot parse.
			private int parseInt(String str,int def){
				int result = def;
				try {
					result = new Integer(str);
				} catch (NumberFormatException e) {
				}
				return result;
			}
			// Both null and the literal text "null" (in any case) yield def.
			private String parseStr(String str,String def){
				String result = def;
				if(str!=null){
					if("null".equalsIgnoreCase(str)){
						result = def;
					 }else{
						 result = str;
					 }
				}
			   return result;
			}
			
			
			 // Returns the text after the first occurrence of c. The +1 assumes c is one
			 // character. Example: "tcp_port=8080" with "=" gives "8080".
			 public  String subString(String source,String c){
				   String s = null;
				   if(source!=null&&c!=null&&!"".equals(c)){
					   int pos = source.indexOf(c);
					   s = source.substring(pos+1);
				   }
				   return s;
			   }
			 
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
	/**
	 * 域名获取设备信息
	 * @param handler
	 * @param what
	 * @param error
	 * @param ddns
	 * @param device
	 */
	public void downLoadDomain(final Handler handler, final int what, final int error, final DDNSInfo ddns,final CameraDevice device){
		MethodTask task = new MethodTask(){
			private Message msg = new Message();
			@Override
			public void start() {
				try {
					// A reply without "200 OK" returns without throwing, so the job still reports
					// what, with the device unchanged.
					downDevice(); 	
					msg.what =  what;
					msg.obj = device;
				} catch (Exception e) {
					msg.what =  error;
					e.printStackTrace();
				}
				super.start();
			}
			
			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}
			
			private void downDevice() throws Exception{
				// Binds DOMAIN_PORT, a separate port from BIND_PORT, so a domain lookup does not
				// contend for the region jobs' port.
				DatagramSocket datagramSocket = new DatagramSocket(DOMAIN_PORT);
				byte[] data;
				try {
					datagramSocket.setSoTimeout(3000);
					 byte[] buf = new byte [1000];
					 DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length );
					 datagramPacket.setAddress(InetAddress.getByName(ddns.ip));
					 datagramPacket.setPort(ddns.port);
					 String getBodyMsg = "domainname=" +device.domain;
					 String getHeaderMsg = "GET /ipandport DDNS/1.0\r\n" +
								"Seq: 0\r\n" +
								"Content-length: "+getBodyMsg.getBytes().length+"\r\n" +
								"Encryption: No\r\n" +
								"Nonce: 2B0C11F45DD56AD45A9F4CD45FA42059\r\n" +
								"\r\n";
					 datagramPacket.setData((getHeaderMsg+getBodyMsg).getBytes());
					 datagramSocket.send(datagramPacket);
					 datagramPacket = new DatagramPacket(buf, buf.length );
					 datagramSocket.receive(datagramPacket);
					 data = datagramPacket.getData();
				} finally {
					datagramSocket.close();
				}
				 if(data==null){
					 return ;
				 }else{
					 String result = new String(data);
					 if(result==null||!result.contains("200 OK")){
						 return ;
					 }else{
						 // The header text ends up in the first field. Only fields containing
						 // internetip or tcp_port are applied.
						 String[] fields =  result.trim().split("&");
						 for(int i = 0;i < fields.length;i++) {
							 initDevice(device, fields[i]);
						 }
						 getDeviceSetting(device, "sys");
					 }
				 }
			}
			
			private void initDevice(CameraDevice device,String field){
				String[] fields =  field.split("=");
				 if(fields[0].contains("internetip")) {
					 device.setIp(fields[1].trim());
				 }else if(fields[0].contains("tcp_port")) {
					 String ports = fields[1].trim();
					 // The port falls back to 80 when the value is not numeric.
					 int port = 80;
					 try {
						port = Integer.parseInt(ports);
					} catch (Exception e) {
					}
					 device.setPort(port);
				 }
			}
			
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}
	
}
