/*
 * Describes a remote endpoint given as a host name or IP plus port and credentials. init resolves
 * hostAddress into ip, and isHost, isDDNS and getHttp then work on that resolved ip. All five
 * fields are parceled in one fixed order.
 */
package com.renlator.videodetector.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlator.videodetector.action.InputValidate;

import java.net.InetAddress;

public class DDNSInfo implements Parcelable {
	
	public String hostAddress;
	public String ip;
	public int port;
	
	public String userId;
	public String pwd;
	
	/**
	 *  根据hostaddress ，初始化ip地址
	 * @return  true : 转换成功, false ： 未转换（hostaddress 已是ip，或解析失败）。
	 */
	public boolean init(){
		boolean result;
		// A literal IP is copied as is. Otherwise getAllByName does a blocking network lookup and
		// only the first address is used; on failure ip keeps whatever it held before.
		if (InputValidate.isIp(hostAddress)) {
			result = false;
			ip = hostAddress;
		}else{
			try {
				InetAddress[] addresses = InetAddress.getAllByName(hostAddress);
				ip = addresses[0].getHostAddress();
				result = true;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	public boolean isHost(){
		return InputValidate.isIp(ip) && InputValidate.isPort(port + "");
	}
	
	public boolean isDDNS(){
		// Only the empty string is rejected, so null credentials still pass this check.
		return isHost() && !"".equals(userId) && !"".equals(pwd);
	}
	
	public String getHttp(){
		return "http://"+ip+":"+port;
	}

	public DDNSInfo() {
		super();
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hostAddress);
		dest.writeString(ip);
		dest.writeInt(port);
		dest.writeString(userId);
		dest.writeString(pwd);
	}
	
	public static final Creator<DDNSInfo> CREATOR = new Creator<DDNSInfo>() {
		
		@Override
		public DDNSInfo[] newArray(int size) {
			return new DDNSInfo[size];
		}
		
		@Override
		public DDNSInfo createFromParcel(Parcel source) {
			DDNSInfo info = new DDNSInfo();
			info.hostAddress = source.readString();
			info.ip = source.readString();
			info.port = source.readInt();
			info.userId = source.readString();
			info.pwd = source.readString();
			return info;
		}
	};

}
