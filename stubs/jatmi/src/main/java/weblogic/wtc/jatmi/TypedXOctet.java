/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** X_OCTET buffer: raw bytes in carray, of which the first getSendSize() are sent. */
public class TypedXOctet extends TypedBufferBase
{
	public byte[] carray;
	private int sendSize;

	public TypedXOctet()
	{
	}

	public TypedXOctet(int size)
	{
		carray = new byte[size];
		sendSize = size;
	}

	public int getSendSize()
	{
		return sendSize;
	}

	public void setSendSize(int size)
	{
		sendSize = size;
	}

	public String getType()
	{
		return "X_OCTET";
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		if (carray != null)
			out.write(carray, 0, sendLength(carray, sendSize));
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		body(in, len).readFully(carray = new byte[len]);
		sendSize = len;
	}
}
