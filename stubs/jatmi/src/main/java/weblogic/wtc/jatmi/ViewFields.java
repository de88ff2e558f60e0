/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Helper of this stand-in: what the view buffer kinds share.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A view buffer is an instance of an application's view class, whose instance fields (not static
 * or transient) are the view's members: short, int, long, char, float, double, String, byte[]
 * and arrays of these.
 */
abstract class ViewFields extends TypedBufferBase
{
	/** The name it was made under by ViewHelper; otherwise the class's simple name. */
	transient String viewName;

	public String getSubtype()
	{
		return viewName != null ? viewName : getClass().getSimpleName();
	}

	private ArrayList<Field> viewFields()
	{
		ArrayList<Field> list = new ArrayList<>();
		for (Class c = getClass(); c != ViewFields.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0
					&& !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
		list.sort(Comparator.comparing(Field::getName));
		return list;
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		ArrayList<Field> list = viewFields();
		out.writeInt(list.size());
		try {
			for (Field f : list) {
				out.writeUTF(f.getName());
				writeValue(out, f.getType(), f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new TPException(TPException.TPESYSTEM, e.toString());
		}
	}

	/** Fields the form names but the class lacks are skipped. */
	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		DataInputStream body = body(in, len);
		ArrayList<Field> list = viewFields();
		try {
			for (int n = body.readInt(); n > 0; n--) {
				String name = body.readUTF();
				Object v = readValue(body);
				for (Field f : list)
					if (f.getName().equals(name)) {
						f.set(this, v);
						break;
					}
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new TPException(TPException.TPEINVAL, e.toString());
		}
	}
}
