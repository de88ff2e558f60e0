/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * What CARRAY, X_OCTET and XML share: a byte array of which the first getSendSize() bytes are
 * sent, and that is all their byte form holds.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class ByteArrayBuffer extends TypedBufferBase
{
	private int sendSize;

	/** The buffer's public byte array field. */
	abstract byte[] bytes();

	abstract void setBytes(byte[] b);

	public int getSendSize()
	{
		return sendSize;
	}

	public void setSendSize(int size)
	{
		sendSize = size;
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		byte[] b = bytes();
		if (b != null)
			out.write(b, 0, sendLength(b, sendSize));
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		byte[] b = new byte[len];
		body(in, len).readFully(b);
		setBytes(b);
		sendSize = len;
	}
}
