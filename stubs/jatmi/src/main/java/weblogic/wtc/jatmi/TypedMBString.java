/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/** MBSTRING buffer: bytes of text in a named encoding (by default this JVM's). */
public class TypedMBString extends TypedBufferBase
{
	private byte[] bytes;
	private String encoding = Charset.defaultCharset().name();

	public TypedMBString()
	{
	}

	public TypedMBString(String s)
	{
		bytes = s.getBytes(Charset.forName(encoding));
	}

	public TypedMBString(int size)
	{
		bytes = new byte[size];
	}

	public TypedMBString(TypedMBString b)
	{
		bytes = b.bytes == null ? null : b.bytes.clone();
		encoding = b.encoding;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] b)
	{
		bytes = b;
	}

	public String getMBEncoding()
	{
		return encoding;
	}

	public void setMBEncoding(String enc)
	{
		encoding = enc;
	}

	public String getType()
	{
		return "MBSTRING";
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		out.writeUTF(encoding == null ? "" : encoding);
		if (bytes == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		DataInputStream body = body(in, len);
		encoding = body.readUTF();
		int n = body.readInt();
		bytes = n < 0 ? null : new byte[n];
		if (bytes != null)
			body.readFully(bytes);
	}
}
