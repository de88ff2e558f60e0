/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/** XML buffer: the document bytes in xmlarray, of which the first getSendSize() are sent. */
public class TypedXML extends ByteArrayBuffer
{
	public byte[] xmlarray;

	public TypedXML()
	{
	}

	public TypedXML(int size)
	{
		xmlarray = new byte[size];
		setSendSize(size);
	}

	public String getType()
	{
		return "XML";
	}

	byte[] bytes()
	{
		return xmlarray;
	}

	void setBytes(byte[] b)
	{
		xmlarray = b;
	}
}
