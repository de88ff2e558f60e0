/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.common), which no registry
 * serves. Written from this project's callers: big-endian and XDR helpers over byte arrays.
 * Ints are 4 bytes, most significant first; an XDR string is its byte count as an int, the bytes
 * (one per char, ISO-8859-1) and zero padding to a multiple of 4; XDR opaque data is the bytes and
 * zero padding to a multiple of 4. Each write returns the number of bytes it wrote and each opaque
 * read the number it consumed, padding included.
 */
package com.bea.core.jatmi.common;

import java.nio.charset.StandardCharsets;

public final class Utilities
{
	private Utilities()
	{
	}

	public static int roundup4(int n)
	{
		return (n + 3) & ~3;
	}

	public static int baWriteInt(int v, byte[] buf, int off)
	{
		buf[off] = (byte) (v >>> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
		return 4;
	}

	public static int baReadInt(byte[] buf, int off)
	{
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16)
			| ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
	}

	/** Encoded size of s as an XDR string (a null string is written as length 0). */
	public static int xdr_length_string(String s)
	{
		return 4 + (s == null ? 0 : roundup4(s.length()));
	}

	public static int baWriteXdrString(byte[] buf, int off, String s)
	{
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
		baWriteInt(b.length, buf, off);
		return 4 + baWriteXdrBOpaque(buf, off + 4, b, 0, b.length);
	}

	/** The XDR string at off; the caller advances by 4 + roundup4(length()). */
	public static String baReadXdrString(byte[] buf, int off)
	{
		int n = baReadInt(buf, off);
		if (n < 0 || off + 4 + n > buf.length)
			throw new IllegalArgumentException("bad XDR string length " + n + " at " + off);
		return new String(buf, off + 4, n, StandardCharsets.ISO_8859_1);
	}

	/** Copies len bytes of src at srcOff to dst at dstOff and zero-pads to a multiple of 4. */
	public static int baWriteXdrBOpaque(byte[] dst, int dstOff, byte[] src, int srcOff, int len)
	{
		System.arraycopy(src, srcOff, dst, dstOff, len);
		int padded = roundup4(len);
		for (int i = dstOff + len; i < dstOff + padded; i++)
			dst[i] = 0;
		return padded;
	}

	/** Copies len bytes of src at srcOff into dst at dstOff; returns len rounded up to 4. */
	public static int baReadXdrBOpaque(byte[] dst, int dstOff, byte[] src, int srcOff, int len)
	{
		System.arraycopy(src, srcOff, dst, dstOff, len);
		return roundup4(len);
	}
}
