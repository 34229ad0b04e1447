/*
 * Hashes text with SHA-1 and returns the digest as lowercase hex, or null if hashing throws.
 */
package com.evvalor.apps.fuse.relay;

import java.security.MessageDigest;

public class Crypto {
	public static String toSHA1(String textToHash) {
		String hashedText = null;
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("sha-1");

			byte[] text = textToHash.getBytes();
			sha1Digest.update(text, 0, text.length);
			byte[] hashBytes = sha1Digest.digest();
			hashedText = bytesToHex(hashBytes);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return hashedText;
	}

	private static String bytesToHex(byte[] bytes) {
		String hexString = "";
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair,
			// e.g. byte 0x0a gives 266, then "10a", then "0a".
			hexString += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return hexString;
	}
}
