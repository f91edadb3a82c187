/*
 * Encodes bytes, strings and whole streams to Base64 text with = padding, and can break the result
 * into fixed-width lines. The string and stream forms turn their input into bytes, run the byte
 * encoder, then read its output back as a String in the given charset.
 */
package com.renlator.videodetector.sha1;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**  

 * @filename:Base64Encode.java  

 * @description:Base64Encode功能模块
 *   

 */
public  final  class Base64Encode { 
	public static final byte[] base64encode(byte[] bytedata)
	{
		if(bytedata==null) return null;
		
		// Output is four characters per started group of three bytes; 5 input bytes give (5+2)/3*4
		// = 8.
		byte [] bytedest=new byte[(bytedata.length+2)/3*4];
		int isrcidx=0;
		int idestidx=0;
		// Each full group of three bytes becomes four 6-bit values; the masks after each shift
		// drop the sign bits that Java adds when a byte is widened.
		while(isrcidx<(bytedata.length-2)){
			bytedest[idestidx++]=(byte)((bytedata[isrcidx]>>>2) & 0x3F);
			bytedest[idestidx++]=(byte)(((bytedata[isrcidx]<<4) & 0x3F) | ((bytedata[isrcidx+1]>>>4) & 0x0F));
			bytedest[idestidx++]=(byte)(((bytedata[isrcidx+1]<<2) & 0x3F) | ((bytedata[isrcidx+2]>>>6) & 0x03));
			bytedest[idestidx++]=(byte)(bytedata[isrcidx+2] & 0x3F);
			isrcidx+=3;
			
		}
		// One or two bytes may be left over: one yields two values and two yield three, so 5 bytes
		// fill 7 slots and leave one for padding.
		if(isrcidx < bytedata.length)
		{
			bytedest[idestidx++]=(byte)((bytedata[isrcidx]>>>2) & 0x3F);
			if(isrcidx<(bytedata.length-1))
			{
				bytedest[idestidx++]=(byte)(((bytedata[isrcidx]<<4) & 0x3F) | ((bytedata[isrcidx+1]>>>4) & 0x0F));
				bytedest[idestidx++]=(byte)((bytedata[isrcidx+1]<<2) & 0x3F);
			}
			else
				bytedest[idestidx++]=(byte)((bytedata[isrcidx]<<4) & 0x3F);
		}
		// Maps 0-25 to A-Z, 26-51 to a-z, 52-61 to 0-9, 62 to + and 63 to /. The index ends at
		// idestidx, where the padding loop carries on with =.
		for(isrcidx=0;isrcidx<idestidx;isrcidx++)
		{
			if(bytedest[isrcidx]<26)
				bytedest[isrcidx]+='A';
			else if(bytedest[isrcidx]<52)
				bytedest[isrcidx]=(byte)(bytedest[isrcidx]+'a'-26);
			else if(bytedest[isrcidx]<62)
				bytedest[isrcidx]=(byte)(bytedest[isrcidx]+'0'-52);
			else if(bytedest[isrcidx]<63)
				bytedest[isrcidx]='+';
			else bytedest[isrcidx]='/';
		}
		while(isrcidx<bytedest.length)
		{
			bytedest[isrcidx]='=';
			isrcidx++;
		}
		return bytedest;
	}
		
		public static final String base64encode(String strinput) {
			if (strinput == null)
				return null;
			// Without a charset the string is encoded as gb2312. The two-argument form returns
			// null when the charset is not supported.
			return base64encode(strinput, "gb2312");
		}
		
		
		public static final String base64encode(String strinput, String charset)
		{
			String stroutput=null;
			
			if(strinput==null) return null;
			try {
				byte[] bytedata=strinput.getBytes(charset);
				stroutput=new String(base64encode(bytedata),charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return stroutput;
		}
		
		/**
		 * Reads the stream to its end and closes it; any exception gives an empty string.
		 */
		public static final String base64encode(InputStream in, String charset) {
			String s = "";
			try {
				byte[] buff = new byte[1024];
				ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
				int c;
				while ((c = in.read(buff, 0, 1024)) != -1)
					out.write(buff, 0, c);
				in.close();
				out.flush();
				byte[] tmp2 = base64encode(out.toByteArray());
				out.close();
				return new String(tmp2, charset);
			} catch (Exception e) {
				// 出错时返回空字符串
			}
			return s;
		}

		
		public static final String chunksplit(String strin)
		{
		return chunksplit(strin,76);	
		}

		/**
		 * Puts a newline after each full chunk except the last, so 10 characters split by 4 give
		 * abcd, efgh and ij with no trailing newline.
		 */
		public static final String chunksplit(String strin, int splitlen)
		{
			int index=0;
			String strout="";
			
			
			while((index+splitlen)<strin.length())
			{
				strout+=strin.substring(index, index+splitlen)+"\n";
				index+=splitlen;
			}
			
			if(index<strin.length())
				strout+=strin.substring(index);

			return strout;
		}		
		}
