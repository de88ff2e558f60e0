/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/** CARRAY buffer: raw bytes in carray, of which the first getSendSize() are sent. */
public class TypedCArray extends ByteArrayBuffer
{
	public byte[] carray;

	public TypedCArray()
	{
	}

	public TypedCArray(int size)
	{
		carray = new byte[size];
		setSendSize(size);
	}

	public String getType()
	{
		return "CARRAY";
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
