/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A typed buffer: a message body of one type family, named by getType() ("STRING", "CARRAY",
 * "FML", "FML32", "VIEW", "VIEW32", "XML", "X_OCTET", "MBSTRING", "X_COMMON", "X_C_TYPE");
 * getSubtype() gives the view name of view buffers and null for the others.
 * <p>
 * Byte form written by _tmpresend and read by _tmpostrecv (this stand-in's own design; the
 * stand-in native host and the message codec use the same form). The form holds the content only:
 * type and subtype travel beside it, and the reader builds an empty buffer of that type (a view
 * from its name through ViewHelper) and hands it the exact byte count. All numbers are big-endian,
 * as DataOutputStream writes them.
 * <ul>
 * <li>STRING: the text in UTF-8, then one 0 byte. The reader stops at the first 0 byte.</li>
 * <li>CARRAY, X_OCTET, XML: the first getSendSize() bytes of the array (no more than the array
 *     holds; none for a null array). The reader keeps all bytes it is given and sets the send size
 *     to their count.</li>
 * <li>MBSTRING: the encoding name as DataOutputStream.writeUTF writes it, then int n and n bytes
 *     (n = -1 and no bytes for a null array).</li>
 * <li>FML, FML32: int count of occurrences, then per occurrence, in ascending field id and
 *     occurrence order: int field id, tagged value.</li>
 * <li>VIEW, VIEW32, X_COMMON, X_C_TYPE: int count of fields, then per field of the view class
 *     (instance fields that are not static or transient, by name): field name as writeUTF
 *     writes it, tagged value.</li>
 * </ul>
 * A tagged value is one tag byte and its payload. Tags 0..6 are the FML field types:
 * 0 short (2 bytes), 1 long (int, 4 bytes), 2 char (2 bytes), 3 float (4 bytes), 4 double
 * (8 bytes), 5 string (int n, then n bytes of UTF-8; n = -1 for null), 6 carray (int n, then n
 * bytes; n = -1 for null); 7 is a Java long (8 bytes). A tag with bit 0x80 set is an array of the
 * element tag in its low bits: int n (-1 for null), then n payloads without tags.
 */
public interface TypedBuffer
{
	String getType();

	String getSubtype();

	/** Writes this buffer's byte form. */
	void _tmpresend(DataOutputStream out) throws TPException, IOException;

	/** Reads exactly len bytes of byte form into this (empty) buffer. */
	void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException;
}
