/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** XML buffer: the document bytes in xmlarray, of which the first getSendSize() are sent. */
public class TypedXML extends TypedBufferBase
{
	public byte[] xmlarray;
	private int sendSize;

	public TypedXML()
	{
	}

	public TypedXML(int size)
	{
		xmlarray = new byte[size];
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
		return "XML";
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		if (xmlarray != null)
			out.write(xmlarray, 0, sendLength(xmlarray, sendSize));
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		body(in, len).readFully(xmlarray = new byte[len]);
		sendSize = len;
	}
}
