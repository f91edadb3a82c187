/*
 * Computes the MAC over the UTF-8 bytes of key and data with one SHA-1 MessageDigest, used first
 * for the inner hash and then for the outer one.
 */
package com.renlator.videodetector.sha1;

import java.security.MessageDigest;

/**
 * HMAC-SHA1 (RFC 2104) as lowercase hex. Written out on MessageDigest because the key may be
 * empty, which javax.crypto's SecretKeySpec refuses.
 */
public class Sha1 {

	private static final int BLOCK = 64;

	public static String hex_hmac_sha1(String key, String data) {
		try {
			byte[] k = key.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// A key longer than the 64-byte block is first hashed down to 20 bytes; a shorter one
			// is padded with zeros by the loop below.
			if (k.length > BLOCK) {
				k = md.digest(k);
			}
			byte[] ipad = new byte[BLOCK];
			byte[] opad = new byte[BLOCK];
			for (int i = 0; i < BLOCK; i++) {
				byte b = i < k.length ? k[i] : 0;
				ipad[i] = (byte) (b ^ 0x36);
				opad[i] = (byte) (b ^ 0x5c);
			}
			// digest also resets the digest object, so after the inner hash it starts empty for
			// the outer pass.
			md.update(ipad);
			byte[] inner = md.digest(data.getBytes("UTF-8"));
			md.update(opad);
			byte[] mac = md.digest(inner);
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				// Masking with 0xff keeps negative bytes from printing as ffffffxx, so the 20-byte
				// result is always 40 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
