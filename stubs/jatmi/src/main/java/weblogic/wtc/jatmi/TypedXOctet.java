/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/** X_OCTET buffer: raw bytes in carray, of which the first getSendSize() are sent. */
public class TypedXOctet extends ByteArrayBuffer
{
	public byte[] carray;

	public TypedXOctet()
	{
	}

	public TypedXOctet(int size)
	{
		carray = new byte[size];
		setSendSize(size);
	}

	public String getType()
	{
		return "X_OCTET";
	}

	byte[] bytes()
	{
		return carray;
	}

	void setBytes(byte[] b)
	{
		carray = b;
	}
}
