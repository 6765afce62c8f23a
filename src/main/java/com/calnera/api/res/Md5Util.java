/*
 * Computes MD5 digests as lowercase hex, for text and for whole files. One MessageDigest created
 * at class load serves every call; each call locks it for its update and final digest, and
 * digest() resets it for the next caller. If MD5 is unavailable, class loading fails with the
 * exception from the static block.
 */
package com.calnera.api.res;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;

public final class Md5Util {
	
	private static final String ALGORITHM_NAME = "MD5";
	
	private static final String ALGORITHM = "MD5";
	
	private static MessageDigest digest;
	static {
		try {
			digest = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			Log.e(ALGORITHM_NAME, "Get MD5 Digest failed.");
			throw new UnsupportedDigestAlgorithmException(ALGORITHM_NAME, e);
		}
	}
	
	private Md5Util() {
		//utility class
	}
	
	public static String md5File(File file) throws IOException {
	    FileInputStream fis = new FileInputStream(file);
	    try {
	    	// Maps the whole file read-only and hashes it in one update; the stream is closed even
	    	// if hashing throws.
	    	MappedByteBuffer buffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
	    	// one digest serves all threads: the signing of requests runs on other threads
	    	synchronized (digest) {
	    		digest.update(buffer);
	    		return toHex(digest.digest());
	    	}
	    } finally {
	    	fis.close();
	    }
	}
	
	public static String md5File(String file) throws IOException {
		return md5File(new File(file));
	}

	private static String toHex(byte[] data ) {
		return toHex(data, 0, data.length);
	}

	private static String toHex(byte[] bytes, int offset, int length) {
		StringBuffer result = new StringBuffer(length * 2);
		
		for (int i = offset, n = i + length; i < n; i++) {
			appendHexByte(bytes[i], result);
		}
		
		return result.toString();
	}

	private static void appendHexByte(byte value, StringBuffer buffer) {
		// Masking with 0xF0 before the shift drops the sign bits of a negative byte, e.g. 0xA3
		// gives 10 and 3, written as a3.
		char first = HEX_DIGITS[(value & 0xF0) >> 4];
		char second = HEX_DIGITS[value & 0x0F];
		
		buffer.append(first);
		buffer.append(second);
	}
	
	protected static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static final String md5(String text) {
		
		byte[] digesta;
		synchronized (digest) {
			// getBytes uses the platform default charset, so non-ASCII text hashes to whatever
			// bytes that charset produces.
			digesta = digest.digest(text.getBytes());
		}
		
		return DeviceInfo.toHex(digesta);
	} 
	

}
