/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Helper of this stand-in: what every typed buffer shares, and the tagged values of the byte form
 * described in TypedBuffer.
 */
package weblogic.wtc.jatmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

abstract class TypedBufferBase implements TypedBuffer, java.io.Serializable
{
	static final int ARRAY_TAG = 0x80;

	/** Classes of tags 0..7; the primitive one where there is one. */
	private static final Class[] TAG_CLASSES = { short.class, int.class, char.class, float.class,
		double.class, String.class, byte[].class, long.class };
	private static final Class[] TAG_BOXES = { Short.class, Integer.class, Character.class,
		Float.class, Double.class, String.class, byte[].class, Long.class };

	public String getSubtype()
	{
		return null;
	}

	/** The byte form; buffers of one type are equal when their byte forms are. */
	byte[] form()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			_tmpresend(new DataOutputStream(bytes));
		} catch (TPException | IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		byte[] mine = form();
		return mine != null && Arrays.equals(mine, ((TypedBufferBase) o).form());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(form());
	}

	/** Reads exactly len bytes and returns a stream over them. */
	static DataInputStream body(DataInputStream in, int len) throws TPException, IOException
	{
		if (len < 0)
			throw new TPException(TPException.TPEINVAL, "negative buffer length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/** Bytes sent of an array with a send size: no more than it holds, none for null. */
	static int sendLength(byte[] a, int sendSize)
	{
		if (a == null)
			return 0;
		return Math.max(0, Math.min(sendSize, a.length));
	}

	/** Tag of a value class (primitive or boxed), -1 when the form has none. */
	static int tagOf(Class c)
	{
		for (int i = 0; i < TAG_CLASSES.length; i++)
			if (TAG_CLASSES[i] == c || TAG_BOXES[i] == c)
				return i;
		if (c != null && c.isArray()) {
			int t = tagOf(c.getComponentType());
			if (t >= 0)
				return ARRAY_TAG | t;
		}
		return -1;
	}

	/** Writes value, of the class type, as a tagged value. */
	static void writeValue(DataOutputStream out, Class type, Object value)
		throws TPException, IOException
	{
		int tag = tagOf(type);
		if (tag < 0)
			throw new TPException(TPException.TPEINVAL, "no byte form for " + type);
		out.writeByte(tag);
		if ((tag & ARRAY_TAG) == 0) {
			writePayload(out, tag, value);
			return;
		}
		if (value == null) {
			out.writeInt(-1);
			return;
		}
		int n = Array.getLength(value);
		out.writeInt(n);
		for (int i = 0; i < n; i++)
			writePayload(out, tag & ~ARRAY_TAG, Array.get(value, i));
	}

	private static void writePayload(DataOutputStream out, int tag, Object v) throws IOException
	{
		switch (tag) {
		case 0: out.writeShort(((Short) v).shortValue()); break;
		case 1: out.writeInt(((Integer) v).intValue()); break;
		case 2: out.writeChar(((Character) v).charValue()); break;
		case 3: out.writeFloat(((Float) v).floatValue()); break;
		case 4: out.writeDouble(((Double) v).doubleValue()); break;
		case 7: out.writeLong(((Long) v).longValue()); break;
		default:
			byte[] b = (tag == 5 && v != null) ? ((String) v).getBytes(StandardCharsets.UTF_8)
				: (byte[]) v;
			if (b == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(b.length);
				out.write(b);
			}
		}
	}

	/** Reads one tagged value; scalars come boxed, arrays with primitive elements where there are. */
	static Object readValue(DataInputStream in) throws TPException, IOException
	{
		int tag = in.readUnsignedByte();
		int t = tag & ~ARRAY_TAG;
		if (t >= TAG_CLASSES.length)
			throw new TPException(TPException.TPEINVAL, "unknown value tag " + tag);
		if ((tag & ARRAY_TAG) == 0)
			return readPayload(in, t);
		int n = in.readInt();
		if (n < 0)
			return null;
		Object a = Array.newInstance(TAG_CLASSES[t], n);
		for (int i = 0; i < n; i++)
			Array.set(a, i, readPayload(in, t));
		return a;
	}

	private static Object readPayload(DataInputStream in, int tag) throws IOException
	{
		switch (tag) {
		case 0: return Short.valueOf(in.readShort());
		case 1: return Integer.valueOf(in.readInt());
		case 2: return Character.valueOf(in.readChar());
		case 3: return Float.valueOf(in.readFloat());
		case 4: return Double.valueOf(in.readDouble());
		case 7: return Long.valueOf(in.readLong());
		default:
			int n = in.readInt();
			if (n < 0)
				return null;
			byte[] b = new byte[n];
			in.readFully(b);
			return tag == 5 ? new String(b, StandardCharsets.UTF_8) : b;
		}
	}
}
