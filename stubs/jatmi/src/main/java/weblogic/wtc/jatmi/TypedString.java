/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** STRING buffer: text held in a StringBuffer that callers may append to. */
public class TypedString extends TypedBufferBase
{
	private StringBuffer text;

	public TypedString()
	{
		text = new StringBuffer();
	}

	public TypedString(String s)
	{
		text = new StringBuffer(s);
	}

	public TypedString(int capacity)
	{
		text = new StringBuffer(capacity);
	}

	/** The buffer's own text: changes to it change the buffer. */
	public StringBuffer getStringBuffer()
	{
		return text;
	}

	public String getType()
	{
		return "STRING";
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		out.writeByte(0);
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		DataInputStream body = body(in, len);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = body.read()) > 0)
			b.write(c);
		text = new StringBuffer(new String(b.toByteArray(), StandardCharsets.UTF_8));
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
