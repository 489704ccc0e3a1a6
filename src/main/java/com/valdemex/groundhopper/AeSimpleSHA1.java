/*
 * Hashes a string with SHA-1 and returns the 20-byte digest as 40 lowercase hexadecimal
 * characters.
 */
package com.valdemex.groundhopper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

	/**
	 * The do-while runs twice per byte, first with the high nibble and then with the low one, so
	 * 0x3f gives "3f".
	 */
	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer(); 
		for (int i = 0; i < data.length; i++) { 
		int halfbyte = (data[i] >>> 4) & 0x0F; 
		int two_halfs = 0; 
		do { 
		if ((0 <= halfbyte) && (halfbyte <= 9)) {
		buf.append((char) ('0' + halfbyte)); 
		} else { 
			buf.append((char) ('a' + (halfbyte - 10))); 
		} 
		halfbyte = data[i] & 0x0F; 
		} while(two_halfs++ < 1); 
		} 
		return buf.toString(); 
	}
	
	/*
	 * SHA1 Hashing
	 */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
    	MessageDigest md; 
    	md = MessageDigest.getInstance("SHA-1"); 
    	byte[] sha1hash; 
    	// The text is encoded as ISO-8859-1, one byte per character.
    	md.update(text.getBytes("iso-8859-1"), 0, text.length()); 
    	sha1hash = md.digest(); 
    	return convertToHex(sha1hash); 
    }
}
