package com.caldarel.library.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Strings in the packets' fixed, zero-padded fields.
 */
public class ByteArrayUtil {

	/** Copies s as ASCII into dst at offset, cut at the end of dst. */
	public static void StringToByte2(byte[] dst, int offset, String s) {
		byte[] src = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(src, 0, dst, offset, Math.min(src.length, dst.length - offset));
	}

	/** Writes s as a zero-padded field of size bytes (cut to size). */
	public static void PutString(ByteBuffer b, String s, int size) {
		byte[] field = new byte[size];
		StringToByte2(field, 0, s);
		b.put(field);
	}

	/** The text of a zero-padded field: the bytes before the first zero (UTF-8; ASCII reads the same). */
	public static String ByteToString(byte[] src, int offset, int size) {
		int end = offset;
		while (end < offset + size && src[end] != 0)
			end++;
		return new String(src, offset, end - offset, StandardCharsets.UTF_8);
	}
}
