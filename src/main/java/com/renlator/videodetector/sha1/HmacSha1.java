/*
 * Computes an HMAC-SHA1 of a message's default-charset bytes under a key generated fresh on each
 * call and not kept, so repeated calls give different results.
 */
package com.renlator.videodetector.sha1;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**  

 * @filename:HmacSha1.java  

 * @description:HmacSha1算法, 用随机生成的Key对信息作HMAC加密模块

 *   

 */
public class HmacSha1 {  
    private String algorithm="HmacSHA1";
      
    public byte[] hmacSha1(String msg)throws Exception{  
        KeyGenerator kg=KeyGenerator.getInstance(algorithm);  
        SecretKey sk=kg.generateKey();  
        Mac mac=Mac.getInstance(algorithm);  
        mac.init(sk,null);  
        return mac.doFinal(msg.getBytes());  
    }  
}
