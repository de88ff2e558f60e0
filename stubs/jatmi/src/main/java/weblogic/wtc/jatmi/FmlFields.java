/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Helper of this stand-in: the field store shared by TypedFML and TypedFML32.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fields by numeric id, each with its occurrences. The id carries the field type; type codes are
 * 0 short, 1 long (kept as Integer), 2 char, 3 float, 4 double, 5 string, 6 carray (byte[]).
 */
abstract class FmlFields extends TypedBufferBase
{
	private final TreeMap<Integer, ArrayList<Object>> fields = new TreeMap<>();
	private final FldTbl[] tables;

	FmlFields(FldTbl[] tables)
	{
		this.tables = tables;
	}

	FmlFields(FmlFields b)
	{
		tables = b.tables;
		for (Map.Entry<Integer, ArrayList<Object>> e : b.fields.entrySet()) {
			ArrayList<Object> occ = new ArrayList<>();
			for (Object v : e.getValue())
				occ.add(v instanceof byte[] ? ((byte[]) v).clone() : v);
			fields.put(e.getKey(), occ);
		}
	}

	/** Type code of a field id, or -1 when it is no valid id of this buffer's kind. */
	abstract int fieldType(int fldid);

	private int checkField(int fldid) throws Ferror
	{
		int type = fieldType(fldid);
		if (type < 0 || type > 6)
			throw new Ferror(Ferror.FBADFLD, "bad field id " + fldid);
		return type;
	}

	private static Object convert(int fldid, int type, Object v) throws Ferror
	{
		if (type == 5 && v instanceof String || type == 6 && v instanceof byte[]
			|| type == 2 && v instanceof Character)
			return v;
		if (v instanceof Number) {
			Number n = (Number) v;
			switch (type) {
			case 0: return Short.valueOf(n.shortValue());
			case 1: return Integer.valueOf(n.intValue());
			case 3: return Float.valueOf(n.floatValue());
			case 4: return Double.valueOf(n.doubleValue());
			}
		}
		throw new Ferror(Ferror.FTYPERR, "value " + v + " does not fit field " + fldid);
	}

	private static Object emptyValue(int type)
	{
		switch (type) {
		case 0: return Short.valueOf((short) 0);
		case 1: return Integer.valueOf(0);
		case 2: return Character.valueOf('\0');
		case 3: return Float.valueOf(0);
		case 4: return Double.valueOf(0);
		case 5: return "";
		default: return new byte[0];
		}
	}

	/**
	 * Sets occurrence oc of a field. An occurrence past the last one is added, with empty values
	 * for any between; a null value deletes the occurrence.
	 */
	public void Fchg(int fldid, int oc, Object value) throws Ferror
	{
		int type = checkField(fldid);
		if (oc < 0)
			throw new Ferror(Ferror.FEINVAL, "negative occurrence " + oc);
		ArrayList<Object> occ = fields.get(fldid);
		if (value == null) {
			if (occ != null && oc < occ.size()) {
				occ.remove(oc);
				if (occ.isEmpty())
					fields.remove(fldid);
			}
			return;
		}
		Object v = convert(fldid, type, value);
		if (occ == null)
			fields.put(fldid, occ = new ArrayList<>());
		while (occ.size() < oc)
			occ.add(emptyValue(type));
		if (oc < occ.size())
			occ.set(oc, v);
		else
			occ.add(v);
	}

	/** Value of occurrence oc of a field. */
	public Object Fget(int fldid, int oc) throws Ferror
	{
		checkField(fldid);
		ArrayList<Object> occ = fields.get(fldid);
		if (occ == null || oc < 0 || oc >= occ.size())
			throw new Ferror(Ferror.FNOTPRES, "field " + fldid + " occurrence " + oc + " not present");
		return occ.get(oc);
	}

	/** Number of occurrences of a field. */
	public int Foccur(int fldid) throws Ferror
	{
		checkField(fldid);
		ArrayList<Object> occ = fields.get(fldid);
		return occ == null ? 0 : occ.size();
	}

	/** The fields as {fldid=[occurrences], ...}. */
	@Override
	public String toString()
	{
		return fields.toString();
	}

	/** Field id of a name, from the field tables handed in. */
	public int Fldid(String name) throws Ferror
	{
		if (tables != null)
			for (FldTbl t : tables) {
				int id = t == null ? -1 : t.Fldid(name);
				if (id != -1)
					return id;
			}
		throw new Ferror(Ferror.FEINVAL, "no field named " + name);
	}

	/** Name of a field id, from the field tables handed in. */
	public String Fname(int fldid) throws Ferror
	{
		if (tables != null)
			for (FldTbl t : tables) {
				String name = t == null ? null : t.Fname(fldid);
				if (name != null)
					return name;
			}
		throw new Ferror(Ferror.FEINVAL, "no name for field " + fldid);
	}

	public void _tmpresend(DataOutputStream out) throws TPException, IOException
	{
		int count = 0;
		for (ArrayList<Object> occ : fields.values())
			count += occ.size();
		out.writeInt(count);
		for (Map.Entry<Integer, ArrayList<Object>> e : fields.entrySet())
			for (Object v : e.getValue()) {
				out.writeInt(e.getKey());
				writeValue(out, v.getClass(), v);
			}
	}

	public void _tmpostrecv(DataInputStream in, int len) throws TPException, IOException
	{
		DataInputStream body = body(in, len);
		fields.clear();
		for (int n = body.readInt(); n > 0; n--) {
			int fldid = body.readInt();
			Object v = readValue(body);
			try {
				Fchg(fldid, Foccur(fldid), v);
			} catch (Ferror e) {
				throw new TPException(TPException.TPEINVAL, e.getMessage());
			}
		}
	}
}
