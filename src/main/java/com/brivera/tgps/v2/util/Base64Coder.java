/*
 * Converts bytes to Base64 characters.
 */
package com.brivera.tgps.v2.util;

/**
 * Base64 (RFC 4648 standard alphabet, '=' padding, no line breaks).
 */
public class Base64Coder
{
	static final char[] map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static char[] encode(byte[] in)
	{
		// Four output characters per started group of three bytes: 5 bytes give (5 + 2) / 3 * 4 =
		// 8 characters.
		char[] out = new char[(in.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < in.length; i += 3) {
			int b = (in[i] & 0xff) << 16;
			if (i + 1 < in.length) b |= (in[i + 1] & 0xff) << 8;
			if (i + 2 < in.length) b |= in[i + 2] & 0xff;
			out[o++] = map[(b >> 18) & 63];
			out[o++] = map[(b >> 12) & 63];
			// A last group of one byte yields two '=' characters, and a group of two bytes yields
			// one.
			out[o++] = i + 1 < in.length ? map[(b >> 6) & 63] : '=';
			out[o++] = i + 2 < in.length ? map[b & 63] : '=';
		}
		return out;
	}
}
